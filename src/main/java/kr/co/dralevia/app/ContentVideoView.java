/*
 * Shows one video entry from Intent extras and launches ContentVideoViewPlayer, either for its
 * video link (strLink) or for its second link (strLink2). Video playback looks up a position
 * stored in the "pref" preferences under "media_" plus the entry number and offers to resume when
 * it exceeds 10000. Both play paths first show a confirmation when GlobalApplication's getIsLte
 * flag is set and the connection string is "lte". The custom action bar closes the screen or opens
 * ReplyActivity. A share button, shown only when strOpen is "1", sends the title and a server
 * video address through a chooser.
 */
package kr.co.dralevia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class ContentVideoView extends AppCompatActivity implements View.OnClickListener {
    private TextView textLeft,textRight,textCenter;
    private GlobalApplication globalApplication;
    private WebView webView;
    private Button buttonPlay1,buttonPlay2;
    private TextView mediaTitle,mediaDate;
    private ImageButton share;
    /**
     * Extras read once in onCreate; strNo is the entry number used for the content page, the reply
     * screen, the share text and the preference key.
     */
    String strNo,strTitle,strDate,strUrl,strLink,strLink2,strOpen;
    Intent intent;
    /**
     * The stored position string read in onPlay and re-read in the positive resume handler.
     */
    String seek;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contentvideoview);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_sub_reply);

        buttonPlay1=(Button)findViewById(R.id.media_button1);
        buttonPlay2=(Button)findViewById(R.id.media_button2);
        webView = (WebView)findViewById(R.id.webView);
        mediaTitle = (TextView)findViewById(R.id.media_title);
        mediaDate = (TextView)findViewById(R.id.media_date);
        textLeft = (TextView)findViewById(R.id.text_left_menu);
        textRight = (TextView)findViewById(R.id.text_right_menu);
        textCenter = (TextView)findViewById(R.id.text_center);
        webView = (WebView)findViewById(R.id.webView);
        share = (ImageButton)findViewById(R.id.share);

        buttonPlay1.setOnClickListener(this);
        buttonPlay2.setOnClickListener(this);
        textLeft.setOnClickListener(this);
        textRight.setOnClickListener(this);
        share.setOnClickListener(this);

        intent = getIntent();
        strNo = intent.getStringExtra("strNo");
        strTitle = intent.getStringExtra("strTitle");
        strDate = intent.getStringExtra("strDate");
        strUrl = intent.getStringExtra("strImage");
        strLink = intent.getStringExtra("strLink");
        strLink2 = intent.getStringExtra("strLink2");
        strOpen = intent.getStringExtra("strOpen");

        // When strOpen is anything other than "1", the share button keeps the visibility the
        // layout gives it.
        if(strOpen.equals("1")){
            share.setVisibility(View.VISIBLE);
        }

        mediaTitle.setText(strTitle);
        // Selecting the title is what lets a TextView with marquee ellipsizing scroll; whether it
        // scrolls depends on the layout.
        mediaTitle.setSelected(true);
        mediaDate.setText(strDate);
        new DownloadImage((ImageView)findViewById(R.id.media_image)).execute(strUrl);
        textCenter.setText("Video");


        //WebView
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Same content page address as the product screen: server_address + "/content.php?no=" +
        // strNo.
        webView.loadUrl(getString(R.string.server_address)+"/content.php?no="+strNo);

        WebSettings set = webView.getSettings();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {// 3.0 이상에서만 가능
            webView.getSettings().setDisplayZoomControls(false); // 화면 확대 축소시 기본 버튼 제거
        }
        set.setBuiltInZoomControls(true); // 화면 확대 축소 가능 옵션
        set.setSupportZoom(true); // 웹사이트의 확대축소 기능 설정

    }

    /**
     * Reads the position the player saved in onPause, in milliseconds, and prompts only when it is
     * above 10000, i.e. more than ten seconds in. For example, "45000" shows the dialog, while
     * "8000" or the default "0" launches directly.
     */
    void onPlay(){
        SharedPreferences prefs = getSharedPreferences("pref", MODE_PRIVATE);
        seek = prefs.getString("media_"+strNo,"0");

        // The "0" check runs first, so the default value skips the parse.
        if(!seek.equals("0") && Integer.parseInt(seek)>10000){
            AlertDialog.Builder ad = new AlertDialog.Builder(ContentVideoView.this);
            ad.setTitle("안내");
            ad.setMessage("기존 시청부분부터 재생하시겠습니까?");
            ad.setCancelable(false);

            // Yes re-reads the stored position and passes it as strSeek. The player's strNo extra
            // is "v", which the player compares against "l" for live handling, and strMedia
            // carries the entry number so the player saves under the same key.
            ad.setPositiveButton("예", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences prefs = getSharedPreferences("pref", MODE_PRIVATE);
                    seek = prefs.getString("media_"+strNo,"0");

                    Intent intent = new Intent(ContentVideoView.this, ContentVideoViewPlayer.class);
                    intent.putExtra("strLink", strLink);
                    intent.putExtra("strLink2", strLink);
                    intent.putExtra("strRtsp", "false");
                    intent.putExtra("strNo", "v");
                    intent.putExtra("strMedia",strNo);
                    intent.putExtra("strSeek",seek);
                    startActivity(intent);
                }
            })
                    .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ContentVideoView.this, ContentVideoViewPlayer.class);

                            SharedPreferences prefs = getSharedPreferences("pref", MODE_PRIVATE);
                            SharedPreferences.Editor editor=prefs.edit();
                            editor.putString("media_"+strNo,"0");
                            editor.commit();

                            intent.putExtra("strLink", strLink);
                            intent.putExtra("strLink2", strLink);
                            intent.putExtra("strRtsp", "false");
                            intent.putExtra("strNo", "v");
                            intent.putExtra("strMedia",strNo);
                            intent.putExtra("strSeek","0");
                            startActivity(intent);
                        }
                    })
                    .show();
        }
        else{
            // This path sends strSeek "0" but leaves the stored value untouched. Since the player
            // seeks from the preference, a stored "8000" still starts about eight seconds in.
            Intent intent = new Intent(this, ContentVideoViewPlayer.class);
            intent.putExtra("strLink", strLink);
            intent.putExtra("strLink2", strLink);
            intent.putExtra("strRtsp", "false");
            intent.putExtra("strNo", "v");
            intent.putExtra("strMedia",strNo);
            intent.putExtra("strSeek","0");
            startActivity(intent);
        }
    }
    /**
     * Gates video playback behind a confirmation on mobile data when the app-wide flag asks for
     * it. OK continues into onPlay, and Cancel drops the request.
     */
    protected void videoPlay(){
        GlobalApplication globalApplication = (GlobalApplication) getApplication();
        String connectStatus = NetworkUtil.getConnectivityStatusString(this);

        if(globalApplication.getIsLte()&&connectStatus.equals("lte")){
            AlertDialog.Builder ad = new AlertDialog.Builder(ContentVideoView.this);
            ad.setTitle("안내");
            ad.setMessage(getString(R.string.lte_message));
            ad.setCancelable(false);

            ad.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onPlay();
                }
            })
                    .setNegativeButton("취소",null)
                    .show();
        }
        else {
            onPlay();
        }
    }
    /**
     * Plays the second link with the same mobile data gate but without strMedia or strSeek, so no
     * resume prompt is offered for this link.
     */
    protected void soundPlay(){
        GlobalApplication globalApplication = (GlobalApplication) getApplication();
        String connectStatus = NetworkUtil.getConnectivityStatusString(this);

        if(globalApplication.getIsLte()&&connectStatus.equals("lte")){
            AlertDialog.Builder ad = new AlertDialog.Builder(ContentVideoView.this);
            ad.setTitle("안내");
            ad.setMessage(getString(R.string.lte_message));
            ad.setCancelable(false);

            ad.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(ContentVideoView.this, ContentVideoViewPlayer.class);
                    intent.putExtra("strLink", strLink2);
                    intent.putExtra("strLink2", strLink2);
                    intent.putExtra("strRtsp", "false");
                    intent.putExtra("strNo", "v");
                    startActivity(intent);
                }
            })
                    .setNegativeButton("취소",null)
                    .show();
        }
        else {
            Intent intent = new Intent(this, ContentVideoViewPlayer.class);
            intent.putExtra("strLink", strLink2);
            intent.putExtra("strLink2", strLink2);
            intent.putExtra("strRtsp", "false");
            intent.putExtra("strNo", "v");
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.media_button1:
                videoPlay();
                break;
            case R.id.media_button2:
                soundPlay();
                break;
            case R.id.text_left_menu:
                finish();
                break;
            // Same reply navigation as the product screen, reusing an existing ReplyActivity
            // through CLEAR_TOP and SINGLE_TOP.
            case R.id.text_right_menu:
                Intent intent = new Intent(this, ReplyActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("media_no",strNo);
                startActivity(intent);
                break;
            // The notice dialog and the share chooser are both started in this one click; the
            // dialog's OK handler does nothing beyond the default dismissal.
            case R.id.share:
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle("안내");
                ad.setMessage("영상을 친구에게 공유할 수 있습니다.");
                ad.setCancelable(false);

                ad.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                        .show();


                //Share
                Intent msg 		= new Intent(Intent.ACTION_SEND);

                msg.setAction(Intent.ACTION_SEND);
                // The shared text looks like "[AppName] Title" followed by a new line and
                // server_address + "/video/12.mp4" for entry "12".
                msg.putExtra(Intent.EXTRA_TEXT, "["+getString(R.string.app_name)+"] "+strTitle+"\n"+getString(R.string.server_address)+"/video/"+strNo+".mp4");
                msg.setType("text/plain");
                startActivity(Intent.createChooser(msg, "Share Video"));

                break;
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs after onCreate too, repeating the initial load, and refreshes the page whenever the
        // screen returns to the front.
        webView.loadUrl(getString(R.string.server_address)+"/content.php?no="+strNo);
    }
}
