/*
 * Detail screen for one media item. It shows the title, date and image passed in the starting
 * intent, and renders the item's body from the server in a WebView addressed by the item's number.
 * The right header label opens ReplyActivity for the same number. onResume reloads the page
 * whenever the screen comes back to the front.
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
import android.widget.ImageView;
import android.widget.TextView;

public class ContentMediaView extends AppCompatActivity implements View.OnClickListener {

    private TextView textLeft,textRight, textCenter;
    Intent intent;
    private GlobalApplication globalApplication;
    private TextView mediaTitle, mediaDate;
    String strTitle;
    String strNo;
    String strLink;
    String strDate;
    String strUrl;
	private WebView webView;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contentmediaview);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
       
        getSupportActionBar().setCustomView(R.layout.actionbar_sub_reply);

        globalApplication = ((GlobalApplication) getApplication());
        webView = (WebView) findViewById(R.id.webView);
		mediaTitle = (TextView) findViewById(R.id.media_title);
		mediaDate= (TextView) findViewById(R.id.media_date);

		textLeft = (TextView) findViewById(R.id.text_left_menu);
		textRight = (TextView) findViewById(R.id.text_right_menu);
		textCenter = (TextView) findViewById(R.id.text_center);
		webView = (WebView) findViewById(R.id.webView);

		textLeft.setOnClickListener(this);
		textRight.setOnClickListener(this);

        intent = getIntent();
        strNo = intent.getStringExtra("strNo");
        strTitle = intent.getStringExtra("strTitle");
        strDate = intent.getStringExtra("strDate");
        strUrl = intent.getStringExtra("strImage");
        strLink = intent.getStringExtra("strLink");
        
        mediaTitle.setText(strTitle);
        // Selecting the title lets it scroll as a marquee when the layout sets that ellipsize
        // mode.
        mediaTitle.setSelected(true);
        mediaDate.setText(strDate);
        
        // The strImage extra is a picture address that DownloadImage loads into media_image
        // asynchronously.
        new DownloadImage( (ImageView) findViewById( R.id.media_image) ).execute(strUrl);

        textCenter.setText("미디어");


        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser. The page address is server_address + "/content.php?no=" + strNo, so number 12
        // gives /content.php?no=12.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getString(R.string.server_address)+"/content.php?no="+strNo);
		WebSettings webSettings = webView.getSettings();
		// Pinch and built-in zoom stay enabled. The on-screen zoom buttons are hidden where the
		// API offers that option, which is Honeycomb and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      	  webView.getSettings().setDisplayZoomControls(false);
        }
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);

    }

    @Override
    public void onClick(View v) {
        switch ( v.getId() ) {
            
            case R.id.text_left_menu:
                finish();
                break;
            case R.id.text_right_menu:
            	Intent intent = new Intent(this, ReplyActivity.class);
            	// The reply screen receives the item number as media_no.
            	intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP ) ;
                intent.putExtra("media_no", strNo);

                startActivity(intent);
                break;
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

	@Override
	public void onResume() {
		super.onResume();

        // Runs after onCreate and on every return to the front, such as coming back from
        // ReplyActivity, so the page is fetched again each time.
        webView.loadUrl(getString(R.string.server_address)+"/content.php?no="+strNo);
	}

}
