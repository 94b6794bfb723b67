/*
 * Shows a grid of fifteen image buttons and routes each tap to a destination chosen in onClick.
 * Most buttons open a list activity (MediaListView, MediaListView2 or CateListView) with two
 * extras, a relative URL path and a title, both read from string resources. Two buttons open a
 * server page in an external viewer, and one opens a share chooser for the app's store link. Every
 * click, including closing via the left title text, is followed by a fade transition, and back
 * closes the screen.
 */
package kr.co.dralevia.app;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Fifteen menu buttons, one per main_menuN id, each wired to onClick in onCreate.
     */
    private ImageButton mainMenu1;
    private ImageButton mainMenu2;
    private ImageButton mainMenu3;
    private ImageButton mainMenu4;
    private ImageButton mainMenu5;
    private ImageButton mainMenu6;
    private ImageButton mainMenu7;
    private ImageButton mainMenu8;
    private ImageButton mainMenu9;
    private ImageButton mainMenu10;
    private ImageButton mainMenu11;
    private ImageButton mainMenu12;
    private ImageButton mainMenu13;
    private ImageButton mainMenu14;
    private ImageButton mainMenu15;
    private ImageButton imageBanner;

    private TextView textCenter;
    private TextView textLeft;

    private GlobalApplication globalApplication;

    AsyncTask<String, Void, ArrayList<DataCenter>> arrayLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity_menu must contain all fifteen main_menu ids; a missing one leaves its field
        // null, and its setOnClickListener call then throws.
        setContentView(R.layout.activity_menu);

        // The custom action bar layout supplies the title and left-menu text views used below.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_sub);

        mainMenu1 = (ImageButton)findViewById(R.id.main_menu1);
        mainMenu2 = (ImageButton)findViewById(R.id.main_menu2);
        mainMenu3 = (ImageButton)findViewById(R.id.main_menu3);
        mainMenu4 = (ImageButton)findViewById(R.id.main_menu4);
        mainMenu5 = (ImageButton)findViewById(R.id.main_menu5);
        mainMenu6 = (ImageButton)findViewById(R.id.main_menu6);
        mainMenu7 = (ImageButton)findViewById(R.id.main_menu7);
        mainMenu8 = (ImageButton)findViewById(R.id.main_menu8);
        mainMenu9 = (ImageButton)findViewById(R.id.main_menu9);
        mainMenu10 = (ImageButton)findViewById(R.id.main_menu10);
        mainMenu11 = (ImageButton)findViewById(R.id.main_menu11);
        mainMenu12 = (ImageButton)findViewById(R.id.main_menu12);
        mainMenu13 = (ImageButton)findViewById(R.id.main_menu13);
        mainMenu14 = (ImageButton)findViewById(R.id.main_menu14);
        mainMenu15 = (ImageButton)findViewById(R.id.main_menu15);

        textCenter = (TextView)findViewById(R.id.text_center);
        textLeft = (TextView)findViewById(R.id.text_left_menu);

        mainMenu1.setOnClickListener(this);
        mainMenu2.setOnClickListener(this);
        mainMenu3.setOnClickListener(this);
        mainMenu4.setOnClickListener(this);
        mainMenu5.setOnClickListener(this);
        mainMenu6.setOnClickListener(this);
        mainMenu7.setOnClickListener(this);
        mainMenu8.setOnClickListener(this);
        mainMenu9.setOnClickListener(this);
        mainMenu10.setOnClickListener(this);
        mainMenu11.setOnClickListener(this);
        mainMenu12.setOnClickListener(this);
        mainMenu13.setOnClickListener(this);
        mainMenu14.setOnClickListener(this);
        mainMenu15.setOnClickListener(this);
        textLeft.setOnClickListener(this);

        // The title is fixed here; the left text acts as a close button through onClick.
        textCenter.setText("메뉴보기");
        globalApplication = (GlobalApplication) getApplication();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back finishes the activity and reports the key as handled; other keys get the default
        // handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onClick(View v)
    {
        // Assigned only in the branches that launch a list or share intent.
        Intent intent;

        switch (v.getId())
        {
            case R.id.text_left_menu:
                finish();
                break;
            // Menus 1 and 5 build a full address from server_address plus their path and let the
            // system pick an app for ACTION_VIEW; startActivity throws ActivityNotFoundException
            // if no installed app handles it.
            case R.id.main_menu1:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.server_address) + getString(R.string.menu1_url))));
                break;
            case R.id.main_menu2:
                // Menus 2, 4, 6, 7, 8, 10, 11, 12 and 14 all open MediaListView; only their string
                // resources differ. strUrl carries just the resource path, without the
                // server_address prefix that the ACTION_VIEW branches add.
                intent = new Intent(getApplicationContext(), MediaListView.class);
                // CLEAR_TOP removes any activities above an existing instance of the target in
                // this task instead of stacking another copy; NO_ANIMATION asks the system to skip
                // its launch animation.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("strUrl", getString(R.string.menu2_url));
                intent.putExtra("strTitle", getString(R.string.menu2_name));
                startActivity(intent);
                break;
            case R.id.main_menu3:
                // Menu 3 is the only entry that opens CateListView; it gets the same two extras
                // and flags.
                intent = new Intent(getApplicationContext(), CateListView.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("strUrl", getString(R.string.menu3_url));
                intent.putExtra("strTitle", getString(R.string.menu3_name));
                startActivity(intent);
                break;
            case R.id.main_menu4:
                intent = new Intent(getApplicationContext(), MediaListView.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("strUrl", getString(R.string.menu4_url));
                intent.putExtra("strTitle", getString(R.string.menu4_name));
                startActivity(intent);
                break;
            case R.id.main_menu5:
                // Same external-view path as menu 1, using menu5_url.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.server_address) + getString(R.string.menu5_url))));
                break;
            case R.id.main_menu6:
                intent = new Intent(getApplicationContext(), MediaListView.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("strUrl", getString(R.string.menu6_url));
                intent.putExtra("strTitle", getString(R.string.menu6_name));
                startActivity(intent);
                break;
            case R.id.main_menu7:
                intent = new Intent(getApplicationContext(), MediaListView.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("strUrl", getString(R.string.menu7_url));
                intent.putExtra("strTitle", getString(R.string.menu7_name));
                startActivity(intent);
                break;
            case R.id.main_menu8:
                intent = new Intent(getApplicationContext(), MediaListView.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("strUrl", getString(R.string.menu8_url));
                intent.putExtra("strTitle", getString(R.string.menu8_name));
                startActivity(intent);
                break;
            case R.id.main_menu9:
                // Menus 9 and 13 open MediaListView2 instead of MediaListView, with the same
                // extras and flags.
                intent = new Intent(getApplicationContext(), MediaListView2.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("strUrl", getString(R.string.menu9_url));
                intent.putExtra("strTitle", getString(R.string.menu9_name));
                startActivity(intent);
                break;
            case R.id.main_menu10:
                intent = new Intent(getApplicationContext(), MediaListView.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("strUrl", getString(R.string.menu10_url));
                intent.putExtra("strTitle", getString(R.string.menu10_name));
                startActivity(intent);
                break;
            case R.id.main_menu11:
                intent = new Intent(getApplicationContext(), MediaListView.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("strUrl", getString(R.string.menu11_url));
                intent.putExtra("strTitle", getString(R.string.menu11_name));
                startActivity(intent);
                break;
            case R.id.main_menu12:
                intent = new Intent(getApplicationContext(), MediaListView.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("strUrl", getString(R.string.menu12_url));
                intent.putExtra("strTitle", getString(R.string.menu12_name));
                startActivity(intent);
                break;
            case R.id.main_menu13:
                intent = new Intent(getApplicationContext(), MediaListView2.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("strUrl", getString(R.string.menu13_url));
                intent.putExtra("strTitle", getString(R.string.menu13_name));
                startActivity(intent);
                break;
            case R.id.main_menu14:
                intent = new Intent(getApplicationContext(), MediaListView.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("strUrl", getString(R.string.menu14_url));
                intent.putExtra("strTitle", getString(R.string.menu14_name));
                startActivity(intent);
                break;
            case R.id.main_menu15:
                // The share intent sends plain text: the Play Store details link with app_package
                // as the id, so an app_package of x.y gives ...details?id=x.y. createChooser makes
                // the system show the app picker every time, titled Share APP.
                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="+ getString(R.string.app_package));
                intent.setType("text/plain");
                Intent chooser = Intent.createChooser(intent, "Share APP");
                startActivity(chooser);
                break;
            // Unknown ids do nothing here but still reach the fade transition below.
            default:
                break;
        }

        // Runs after every branch, including finish from the left text, so closing this screen
        // also fades; it applies to whatever transition was just started.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
