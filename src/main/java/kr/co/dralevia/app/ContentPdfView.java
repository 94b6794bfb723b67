/*
 * Shows one PDF item: intent extras fill the title and date, a thumbnail is fetched, and a WebView
 * renders content.php for item number strNo. Clicks are routed by view id. The play button opens
 * ContentPdfViewPlayer, the left label finishes, and the right label opens ReplyActivity for the
 * same item. The item number read in onCreate is shared state for every later URL and intent, and
 * onResume reloads the page whenever the screen returns to the front.
 */
package kr.co.dralevia.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ContentPdfView extends AppCompatActivity implements View.OnClickListener {

    private WebView webView;
    private GlobalApplication globalApplication;
    Intent intent;
    private Button buttonPlay;
    private TextView mediaTitle, mediaDate;
    private TextView textLeft, textRight, textCenter;
    /**
     * Filled once from the intent in onCreate; strUrl holds the "strImage" extra and is only used
     * for the thumbnail.
     */
    String strNo, strTitle, strDate, strUrl, strLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contentpdfview);
        getSupportActionBar().setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM );
        getSupportActionBar().setCustomView( R.layout.actionbar_sub_reply);
        globalApplication = (GlobalApplication) getApplication();

        buttonPlay = (Button) findViewById(R.id.media_button);
        webView = (WebView) findViewById(R.id.webView);
        mediaTitle  = (TextView) findViewById(R.id.media_title);
        mediaDate  = (TextView) findViewById(R.id.media_date);
        textLeft = (TextView) findViewById(R.id.text_left_menu);
        textRight = (TextView) findViewById(R.id.text_right_menu);
        textCenter = (TextView) findViewById(R.id.text_center);

        webView = (WebView) findViewById(R.id.webView);

        // media_button is the play control here; unlike the member screen, the thumbnail itself
        // has no click listener.
        buttonPlay.setOnClickListener(this);
        textLeft.setOnClickListener(this);
        textRight.setOnClickListener(this);

        intent = getIntent();

        strNo = intent.getStringExtra("strNo");
        strTitle = intent.getStringExtra("strTitle");
        strDate = intent.getStringExtra("strDate");
        strUrl = intent.getStringExtra("strImage");
        strLink = intent.getStringExtra("strLink");


        mediaTitle.setText(strTitle); // 제목
        // Selecting the TextView lets a long title run as a marquee if the layout asks for marquee
        // ellipsizing.
        mediaTitle.setSelected(true);
        mediaDate.setText(strDate);



        // The thumbnail URL and the media_image view are handed to DownloadImage, started with
        // execute.
        new DownloadImage((ImageView) findViewById(R.id.media_image)).execute(strUrl);

        textCenter.setText("PDF");

        /* Webview 셋팅 */
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // strNo is appended unencoded; onResume, which always follows onCreate, requests this URL
        // a second time.
        webView.loadUrl(getString(R.string.server_address)+"/content.php?no="+strNo);

        WebSettings webSettings = webView.getSettings();

        // The guard is needed because setDisplayZoomControls exists only from API 11; it hides the
        // zoom buttons while pinch zoom stays on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.getSettings().setDisplayZoomControls(false);

        webSettings.setBuiltInZoomControls(true); // 돋보기 on
        webSettings.setSupportZoom(true); // 지원여부


    }

    /**
     * Passes the item number under "strLink", which the player appends to content_pdf.php; no
     * title extra is sent, and the player shows a fixed "PDF" label.
     */
    protected void pdfPlay(){

        Intent i = new Intent(this, ContentPdfViewPlayer.class);
        i.putExtra("strLink", strNo);
        startActivity(i);
    }

    @Override
    public void onClick(View v) {
        Intent i = null;
        switch (v.getId()) {
            case R.id.media_button: pdfPlay();
                break;
            case R.id.text_left_menu: finish();
                break;
            case R.id.text_right_menu:
                i = new Intent(this, ReplyActivity.class);
                // CLEAR_TOP reuses an existing ReplyActivity in the task and clears the activities
                // above it, rather than stacking another one.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("media_no", strNo);
                startActivity(i);
                break;
            default:
                break;

        }

        // Runs after every click, so the fade covers opening the player, opening replies and
        // finishing alike.
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume shows the page's current state after coming back from
        // ReplyActivity or the player.
        webView.loadUrl(getString(R.string.server_address)+"/content.php?no="+strNo);
    }

}
