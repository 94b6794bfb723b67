/*
 * Shows one page of the server (server_address + strUrl) under the title strTitle.
 */
package kr.co.dralevia.app;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class WebViewer extends AppCompatActivity implements View.OnClickListener {

    private WebView webView;
    private TextView textLeft, textCenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_sub);

        webView = (WebView) findViewById(R.id.webView);
        textLeft = (TextView) findViewById(R.id.text_left_menu);
        textCenter = (TextView) findViewById(R.id.text_center);

        textLeft.setOnClickListener(this);
        // The title comes from the starting screen's intent and sits in the custom action bar's
        // center text.
        textCenter.setText(getIntent().getStringExtra("strTitle"));

        // With a WebViewClient set, tapped links load inside this WebView instead of being handed
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        // WebView starts with JavaScript off, so the server's pages get it switched on here.
        webView.getSettings().setJavaScriptEnabled(true);
        // strUrl is appended directly to server_address, so it must start with the path:
        // "/page.php" gives server_address + "/page.php".
        webView.loadUrl(getString(R.string.server_address) + getIntent().getStringExtra("strUrl"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_left_menu:
                finish();
                break;
        }
        // Runs after every click, so the fade also covers the finish.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
