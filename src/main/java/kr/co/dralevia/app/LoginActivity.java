/*
 * Login screen. The login button first checks that both fields are filled. It then posts the id,
 * the password and the device's ANDROID_ID to the server's login.php on a worker thread. Back on
 * the UI thread it parses the answer, and on success it stores the member's number, name and level
 * in GlobalApplication and closes. The join button opens MemberActivity, and the left title text
 * closes the screen.
 */
package kr.co.dralevia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private GlobalApplication globalApplication;
    private ParsingPostManager pPost;
    private String post;
    /**
     * Holds the parsing task for the latest login answer, and the result is read from it with
     * get() in the same UI-thread step that starts it.
     */
    AsyncTask<String, Void, ArrayList<DataCenter>> arrayLogin;

    private EditText editId, editPw;
    private Button buttonLogin, buttonJoin;
    private TextView textLeft, textCenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_sub);

        editId = (EditText) findViewById(R.id.login_id);
        editPw = (EditText) findViewById(R.id.login_pw);
        buttonLogin = (Button) findViewById(R.id.login_button);
        buttonJoin = (Button) findViewById(R.id.login_join);
        textLeft = (TextView) findViewById(R.id.text_left_menu);
        textCenter = (TextView) findViewById(R.id.text_center);

        buttonLogin.setOnClickListener(this);
        buttonJoin.setOnClickListener(this);
        textLeft.setOnClickListener(this);

        textCenter.setText("로그인");
        globalApplication = (GlobalApplication) getApplication();
        pPost = new ParsingPostManager();
    }

    public void login() {
        // Both values are trimmed, so an id or password made only of spaces counts as empty: only
        // the alert shows and nothing is sent.
        if (editId.getText().toString().trim().equals("") || editPw.getText().toString().trim().equals("")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage("아이디와 비밀번호를 입력하세요");
            alert.setCancelable(false);
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.show();
        } else {
            // The POST runs on its own thread because Android refuses network calls on the main
            // thread. The raw answer is left in the field post for the UI step that follows.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String id = editId.getText().toString().trim();
                    String pw = editPw.getText().toString().trim();

                    // The id, password and device id go as name/value arguments, and the trailing
                    // empty strings fill the rest of sendMediaItem's argument list.
                    post = pPost.sendMediaItem(getString(R.string.server_address) + "/login.php", "user_id", id, "user_pw", pw, "udid", getUdid(), "", "", "", "", "", "", "", "", "", "", "", "", "", "");

                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // The first parsed entry carries the verdict in getNo(): "1" means
                                // success. On success its title, date and image fields hold the
                                // member number, name and level, which the next lines copy into
                                // GlobalApplication.
                                arrayLogin = new ParsingXML().execute(post, "login");
                                DataCenter member = arrayLogin.get().get(0);

                                if (member.getNo().equals("1")) {
                                    globalApplication.setMemberNo(member.getTitle());
                                    globalApplication.setMemberName(member.getDate());
                                    globalApplication.setMemberLevel(member.getImage());
                                    Toast.makeText(getApplicationContext(), "로그인되었습니다.", Toast.LENGTH_LONG).show();
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), "아이디 또는 비밀번호가 일치하지 않습니다.", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "System Error", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * ANDROID_ID identifies this device to the server, and SettingView sends the same value as
     * udid.
     */
    public String getUdid() {
        return Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                login();
                break;
            case R.id.login_join:
                startActivity(new Intent(this, MemberActivity.class));
                break;
            case R.id.text_left_menu:
                finish();
                break;
        }
        // Runs after every click, including the ones that called finish(), so leaving or opening a
        // screen fades instead of sliding.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
