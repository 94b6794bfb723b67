/*
 * Runs a member-registration screen: a web view shows a server page beside a form with id, two
 * password, name, phone, leader and area fields. Tapping the insert button calls insert(), which
 * checks the fields in a fixed order and shows one non-cancelable alert for the first failure.
 * When every check passes, a worker thread posts the form and the device's Android ID through
 * ParsingPostManager. The raw reply goes back to the UI thread, where ParsingXML parses it and a
 * toast is chosen by its numeric code. Only code 1 closes the screen; back, the cancel button and
 * the left title text close it at once.
 */
package kr.co.dralevia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MemberActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Raw server reply, written by the worker thread in insert() and then read by the runnable
     * that thread posts to the UI thread; it holds the text of the latest submission.
     */
    private String post;
    /**
     * One poster reused for every submission; it is created in onCreate, so insert() must not run
     * before onCreate.
     */
    private ParsingPostManager pPost;
    /**
     * Task for the latest reply parse; insert() waits on it with get() and reads only the first
     * item.
     */
    AsyncTask<String, Void, ArrayList<DataCenter>> arrayReply;
    private WebView webView;

    private EditText editId;
    private EditText editPw1;
    private EditText editPw2;
    private EditText editName;
    private EditText editPhone;
    private EditText editLeader;
    private EditText editArea;
    private Button button1;
    private Button button2;
    private Button button3;
    private GlobalApplication globalApplication;

    private TextView textCenter;
    private TextView textLeft;

    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must contain every id looked up below; findViewById returns null for a
        // missing id, and the setOnClickListener calls that follow would then throw.
        setContentView(R.layout.activity_member);

        // Replaces the default bar contents with the shared custom layout, which supplies the
        // text_center and text_left_menu views found further down.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_sub);

        webView = (WebView) findViewById(R.id.webView_account);
        editId = (EditText)findViewById(R.id.send_id);
        editPw1 = (EditText)findViewById(R.id.send_pw1);
        editPw2 = (EditText)findViewById(R.id.send_pw2);
        editName = (EditText)findViewById(R.id.send_name);
        editPhone = (EditText)findViewById(R.id.send_phone);
        editLeader = (EditText)findViewById(R.id.send_leader);
        editArea = (EditText)findViewById(R.id.send_area);
        button1 = (Button)findViewById(R.id.mycancel);
        button2 = (Button)findViewById(R.id.myinsert);
        button3 = (Button)findViewById(R.id.mycheck);

        textCenter = (TextView)findViewById(R.id.text_center);
        textLeft = (TextView)findViewById(R.id.text_left_menu);

        // Every listener is this activity, so onClick dispatches by view id.
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        textLeft.setOnClickListener(this);
        button3.setOnClickListener(this);

        textCenter.setText("회원등록");
        globalApplication = (GlobalApplication) getApplication();
        pPost = new ParsingPostManager();
        intent = getIntent();

        // A plain WebViewClient keeps page navigation inside this view instead of handing links to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        // The page address is the configured server root plus /account.php, the same root that
        // insert() posts to.
        webView.loadUrl(getString(R.string.server_address) + "/account.php");

        WebSettings webSet = webView.getSettings();
        // setDisplayZoomControls exists only from API 11, hence the guard; it hides the on-screen
        // zoom buttons, while pinch zoom, enabled below, keeps working.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }
        webSet.setBuiltInZoomControls(true); //줌아웃,줌인 컨트롤기능 사용 하도록 true로 설정
        webSet.setSupportZoom(true);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back finishes the activity and returns true, so the key is consumed; every other key
        // gets the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }


    /**
     * Checks run in this order: id, both passwords, password match, name, phone. The first failure
     * stops the chain with a single-button alert that only closes. Leader and area are never
     * checked, so they may be sent empty. Example: id "kim" with passwords "a1" and "a2" passes
     * the first two checks and stops at the match alert.
     */
    public void insert() {
        if (editId.getText().toString().trim().equals("")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage("아이디를 입력하세요");
            alert.setCancelable(false);
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.show();

        } else if (editPw1.getText().toString().trim().equals("") || editPw2.getText().toString().trim().equals("")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage("비밀번호를 입력하세요");
            alert.setCancelable(false);
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.show();
        } else if (!editPw1.getText().toString().equals(editPw2.getText().toString())) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage("비밀번호가 일치하지 않습니다");
            alert.setCancelable(false);
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.show();
        } else if (editName.getText().toString().trim().equals("")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage("성함을 입력하세요");
            alert.setCancelable(false);
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.show();
        } else if (editPhone.getText().toString().trim().equals("")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage("휴대폰번호를 입력하세요");
            alert.setCancelable(false);
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.show();
        } else {
            // The network post runs off the UI thread; the UI work that follows is posted back
            // with runOnUiThread.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    String id = editId.getText().toString().trim();
                    String pw = editPw1.getText().toString().trim();
                    String phone = editPhone.getText().toString().trim();
                    String name = editName.getText().toString().trim();
                    String leader = editLeader.getText().toString().trim();
                    String area = editArea.getText().toString().trim();

                    // sendMediaItem takes exactly ten key/value slots: the six form fields plus
                    // udid fill seven, and the last three pairs are left empty. The password sent
                    // is the trimmed first field. On a network error sendMediaItem returns its
                    // empty result rather than throwing.
                    post = pPost.sendMediaItem(getString(R.string.server_address) + "/member_insert.php", "user_id", id, "user_pw", pw, "user_phone", phone, "user_name", name, "user_leader", leader, "user_area", area, "udid", getUdid(), "", "", "", "", "", "");

                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // get() waits for the parse to finish, so the reply code can be
                                // read in this same runnable.
                                arrayReply = new ParsingXML().execute(post, "reply");
                                ArrayList<DataCenter> items = arrayReply.get();

                                // The first item's number is the server's result code. Code 1 is
                                // the only one that finishes the screen, 3 reports a duplicate id,
                                // and any value outside 0 to 3 gets the generic error toast.
                                String no = items.get(0).getNo();
                                if (no.equals("0")) {
                                    Toast.makeText(getApplicationContext(), "System Error", Toast.LENGTH_LONG).show();
                                } else if (no.equals("1")) {
                                    Toast.makeText(getApplicationContext(), "등록되었습니다.", Toast.LENGTH_LONG).show();

                                    finish();
                                } else if (no.equals("2")) {
                                    Toast.makeText(getApplicationContext(), "등록되지 않았습니다", Toast.LENGTH_LONG).show();
                                } else if (no.equals("3")) {
                                    Toast.makeText(getApplicationContext(), "아이디가 중복됩니다, 다른 아이디를 입력하세요", Toast.LENGTH_LONG).show();
                                }else{
                                    Toast.makeText(getApplicationContext(), "System Error(-1)", Toast.LENGTH_LONG).show();
                                }

                            } catch (Exception e) {
                                // An empty result list makes get(0) throw and land here, as does
                                // any failure inside the parse task.
                                Toast.makeText(getApplicationContext(), "System Error(-1)", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        t.start();
        }
    }

    /**
     * Returns the Settings.Secure ANDROID_ID string, which is sent with each registration as the
     * udid field.
     */
    public String getUdid(){
        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return android_id;
    }

    @Override
    public void onClick(View view)
    {
        // The left title text and cancel both just finish; insert runs the validation and the
        // post. Other ids do nothing.
        switch (view.getId())
        {
            case R.id.text_left_menu:
                finish();
                break;
            case R.id.mycancel:
                finish();
                break;
            case R.id.myinsert:
                insert();
                break;

        }
    }
}
