/*
 * Shows one product entry passed in through Intent extras. The title, date and image header are
 * filled from those extras, while a WebView loads the server's content page for the entry number.
 * Clicks on the custom action bar either close the screen or open ReplyActivity for the same
 * number. The product button opens the entry's link in an external viewer. The content page is
 * loaded again on every resume.
 */
package kr.co.dralevia.app;

import android.content.Intent;
import android.net.Uri;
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

public class ContentProductView extends AppCompatActivity implements View.OnClickListener {
    private TextView textLeft,textRight,textCenter;
    private GlobalApplication globalApplication;
    private WebView webView;
    private Button product;
    private TextView mediaTitle,mediaDate;
    /**
     * All are read once in onCreate from the launching Intent; strNo keys both the content page
     * URL and the extra handed to ReplyActivity.
     */
    String strNo,strTitle,strDate,strUrl,strLink;
    Intent intent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contentproductview);

        //GlobalData
        globalApplication = (GlobalApplication)getApplication();

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_sub_reply);

        webView = (WebView)findViewById(R.id.webView);
        mediaTitle = (TextView)findViewById(R.id.media_title);
        mediaDate = (TextView)findViewById(R.id.media_date);
        textLeft = (TextView)findViewById(R.id.text_left_menu);
        textRight = (TextView)findViewById(R.id.text_right_menu);
        textCenter = (TextView)findViewById(R.id.text_center);
        webView = (WebView)findViewById(R.id.webView);
        product=(Button)findViewById(R.id.media_button);

        //ClickButtonEvent
        textLeft.setOnClickListener(this);
        textRight.setOnClickListener(this);
        product.setOnClickListener(this);

        //IntentData
        intent = getIntent();
        strNo = intent.getStringExtra("strNo");
        strTitle = intent.getStringExtra("strTitle");
        strDate = intent.getStringExtra("strDate");
        // The "strImage" extra carries the image address, which is handed to DownloadImage below
        // for the header ImageView.
        strUrl = intent.getStringExtra("strImage");
        strLink = intent.getStringExtra("strLink");

        //SetIntentData
        mediaTitle.setText(strTitle);
        mediaDate.setText(strDate);
        // DownloadImage receives the target ImageView in its constructor and the image address
        // through execute.
        new DownloadImage((ImageView)findViewById(R.id.media_image)).execute(strUrl);
        textCenter.setText("제품");

        //WebView
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // The page address is server_address plus "/content.php?no=" plus the entry number, so
        // entry "12" loads ".../content.php?no=12".
        webView.loadUrl(getString(R.string.server_address)+"/content.php?no="+strNo);

        WebSettings set = webView.getSettings();
        // setDisplayZoomControls only exists from API 11, hence the version guard; pinch zoom
        // stays enabled below without the on-screen buttons being hidden.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {// 3.0 이상에서만 가능
            webView.getSettings().setDisplayZoomControls(false); // 화면 확대 축소시 기본 버튼 제거
        }
        set.setBuiltInZoomControls(true); // 화면 확대 축소 가능 옵션
        set.setSupportZoom(true); // 웹사이트의 확대축소 기능 설정
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.media_button:
                // An empty link means the entry has no product page, so the click does nothing.
                if(!strLink.equals("")) {
                    // Each double backtick in the stored link is turned back into an ampersand
                    // before parsing, e.g. "a=1``b=2" becomes "a=1&b=2"; the result is written
                    // back to strLink.
                    strLink = strLink.replaceAll("``","&");
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strLink)));
                }
                break;
            case R.id.text_left_menu:
                finish();
                break;
            case R.id.text_right_menu:
                Intent intent = new Intent(this, ReplyActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a ReplyActivity already on the back stack
                // instead of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("media_no",strNo);
                startActivity(intent);
                break;
        }
        // The fade transition is applied after every click, including the finish and the external
        // link.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onResume(){
        super.onResume();
        // onResume also runs right after onCreate, so the first start repeats the onCreate load;
        // after that, the page is refreshed whenever the user comes back, for example from
        // ReplyActivity.
        webView.loadUrl(getString(R.string.server_address)+"/content.php?no="+strNo);
    }
}
