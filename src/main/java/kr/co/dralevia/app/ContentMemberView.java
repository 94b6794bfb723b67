/*
 * Shows one member-posted media item: intent extras fill the title, date and member labels, a
 * thumbnail is fetched, and a WebView renders the server's content.php page for item number strNo.
 * onClick handles the action bar and thumbnail taps. Back finishes, reply opens ReplyActivity for
 * strNo, and the thumbnail opens ContentMemberViewPlayer. Delete is shown only to the matching
 * member; it asks for confirmation and then sends a delete request. The values read in onCreate
 * are shared state that every later URL and intent uses, and onResume reloads the page each time
 * the screen comes back to the front.
 */
package kr.co.dralevia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ContentMemberView extends AppCompatActivity implements View.OnClickListener {

    private WebView webView;
    private GlobalApplication globalApplication;
    Intent intent;
    private TextView mediaTitle, mediaDate, mediaMember;
    private TextView textLeft, textRight, textCenter, textDelete;
    private ImageView media_image;

    /**
     * Filled once from the intent in onCreate and read by the click handlers; strUrl holds the
     * value of the "strImage" extra.
     */
    String strNo, strTitle, strDate, strUrl, strMember, strMember_no, strLink;
    /**
     * Keeps the ParsingXML task started when a delete is confirmed.
     */
    AsyncTask<String, Void, ArrayList<DataCenter>> arrayVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contentmemberview);
        getSupportActionBar().setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM );
        getSupportActionBar().setCustomView( R.layout.actionbar_sub_reply);
        globalApplication = (GlobalApplication) getApplication();

        webView = (WebView) findViewById(R.id.webView);
        mediaTitle  = (TextView) findViewById(R.id.media_title);
        mediaDate  = (TextView) findViewById(R.id.media_date);
        mediaMember  = (TextView) findViewById(R.id.media_member);
        textLeft = (TextView) findViewById(R.id.text_left_menu);
        textRight = (TextView) findViewById(R.id.text_right_menu);
        textCenter = (TextView) findViewById(R.id.text_center);
        media_image = (ImageView) findViewById(R.id.media_image);
        webView = (WebView) findViewById(R.id.webView);
        textDelete = (TextView) findViewById(R.id.text_right_menu_delete);

        textLeft.setOnClickListener(this);
        textRight.setOnClickListener(this);
        media_image.setOnClickListener(this);
        textDelete.setOnClickListener(this);

        intent = getIntent();

        strNo = intent.getStringExtra("strNo");
        strTitle = intent.getStringExtra("strTitle");
        strMember = intent.getStringExtra("strMember");
        strMember_no = intent.getStringExtra("strMember_no");
        strDate = intent.getStringExtra("strDate");
        strUrl = intent.getStringExtra("strImage");
        strLink = intent.getStringExtra("strLink");

        mediaTitle.setText(strTitle); // 제목
        // A TextView only runs a marquee while selected, so this lets a long title scroll if the
        // layout uses marquee ellipsizing.
        mediaTitle.setSelected(true);
        mediaDate.setText(strDate);
        mediaMember.setText(strMember);

        // The thumbnail URL from the "strImage" extra is handed to DownloadImage together with
        // media_image, the same view whose tap starts memberPlay.
        new DownloadImage((ImageView) findViewById(R.id.media_image)).execute(strUrl);

        textCenter.setText("Media");

        // Only the author of the post may delete it
        if(strMember_no.equals(globalApplication.getMemberNo())){
            textDelete.setVisibility(View.VISIBLE);
        }

        /* Webview 셋팅 */
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // strNo is appended unencoded; onResume always follows onCreate and requests this same URL
        // again.
        webView.loadUrl(getString(R.string.server_address)+"/content.php?no="+strNo);

        WebSettings webSettings = webView.getSettings();

        // setDisplayZoomControls exists from API 11, hence the guard; it hides the on-screen zoom
        // buttons while the built-in zoom enabled below still allows pinch zoom.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.getSettings().setDisplayZoomControls(false);

        webSettings.setBuiltInZoomControls(true); // 돋보기 on
        webSettings.setSupportZoom(true); // 지원여부
    }

    /**
     * Opens the player for this member: the member number goes in the "strLink" extra, which the
     * player appends to content_member.php, and the member name goes in "strTitle", which the
     * player shows as its title.
     */
    protected void memberPlay(){

        Intent i = new Intent(this, ContentMemberViewPlayer.class);
        i.putExtra("strLink", strMember_no);
        i.putExtra("strTitle", strMember);
        startActivity(i);
    }

    @Override
    public void onClick(View v) {
        Intent i = null;
        switch (v.getId()) {
            case R.id.media_image: memberPlay();
                break;
            case R.id.text_left_menu: finish();
                break;
            case R.id.text_right_menu:
                i = new Intent(this, ReplyActivity.class);
                // CLEAR_TOP brings an existing ReplyActivity in the task to the front and removes
                // activities above it, rather than stacking a second copy.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("media_no", strNo);
                startActivity(i);
                break;
            case R.id.text_right_menu_delete:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("삭제").setMessage("삭제하시겠습니까?");
                // Not cancelable, so the back key or an outside touch cannot close it; only the
                // positive or negative button does, and the negative one does nothing else.
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The delete request runs asynchronously and finish() follows at once
                        // without waiting for the task's result, so the screen closes whatever the
                        // server answers.
                        arrayVersion = new ParsingXML().execute(getString(R.string.server_address)+"/board_delete.php?media="+strNo, "login");
                        finish();
                    }
                }).setNegativeButton("취소", null);
                alertDialog.show();
                break;
            default:
                break;

        }

        // Runs after every click, including the delete case whose dialog is still open, so the
        // fade applies to whatever transition the chosen case started.
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on each resume brings the page up to date after returning from ReplyActivity
        // or the player.
        webView.loadUrl(getString(R.string.server_address)+"/content.php?no="+strNo);
    }
}
