/*
 * Renders the photo page for one item in a WebView: the "strLink" extra, the item number sent by
 * ContentPhotoView, is appended to content_photo.php?no=. A private WebViewClient keeps links
 * inside the view and drives one ProgressDialog shared with the activity. The dialog is shown when
 * a page starts, hidden when it finishes and dismissed in onDestroy. The back label is the only
 * click target and it finishes with a fade.
 */
package kr.co.dralevia.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class ContentPhotoViewPlayer extends AppCompatActivity implements View.OnClickListener {

    private WebView webView;
    private GlobalApplication globalApplication;
    private TextView textLeft, textCenter;

    Intent intent;
    String strTitle, strUrl;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        getSupportActionBar().setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM );
        getSupportActionBar().setCustomView( R.layout.actionbar_sub);
        globalApplication = (GlobalApplication) getApplication();

        webView = (WebView) findViewById(R.id.webView);

        textLeft = (TextView) findViewById(R.id.text_left_menu);
        textCenter = (TextView) findViewById(R.id.text_center);

        webView = (WebView) findViewById(R.id.webView);

        textLeft.setOnClickListener(this);
        intent = getIntent();

        strUrl = intent.getStringExtra("strLink");
        strTitle = intent.getStringExtra("strTitle");

        // The label is fixed because ContentPhotoView sends no title extra.
        textCenter.setText("Photo");

        /* Webview 셋팅 */
        webView.setWebViewClient(new WebViewClientClass());
        webView.getSettings().setJavaScriptEnabled(true);
        // The custom client is set before this first load so the progress dialog covers it too.
        webView.loadUrl(getString(R.string.server_address)+"/content_photo.php?no="+strUrl);

        WebSettings webSettings = webView.getSettings();

        // setDisplayZoomControls needs API 11, so older versions skip it; it hides the zoom
        // buttons while pinch zoom stays on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.getSettings().setDisplayZoomControls(false);

        webSettings.setBuiltInZoomControls(true); // 돋보기 on
        webSettings.setSupportZoom(true); // 지원여부

        // Built after loadUrl; WebViewClient callbacks reach the main thread only after onCreate
        // returns, so progress exists before onPageStarted shows it.
        progress = new ProgressDialog(this);
        progress.setMessage("Loading..");
        // With cancel disabled the user cannot close it by hand; it stays until the page finishes
        // or the activity is destroyed.
        progress.setCancelable(false);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // hide() only hides the dialog for reuse on the next page; dismiss() here releases its
        // window with the activity.
        progress.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.text_left_menu:
                finish();
                break;

            default:
                break;

        }
        // Only text_left_menu is registered with this listener, so the fade always accompanies
        // finish().
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    private class WebViewClientClass extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in this view and returning true keeps navigation here, so each new
            // page passes through the progress callbacks.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Runs for every page start, including link navigations, paired with the hide in
            // onPageFinished.
            progress.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progress.hide();
        }

    }
}
