/*
 * Company information menu in which five image buttons each lead somewhere and the header's left
 * label closes the screen. Buttons 1, 2, 3 and 5 build a full web address from server_address plus
 * that button's path resource. They hand it to whatever app handles ACTION_VIEW. Button 4 stays
 * inside the app and opens MediaListView with its own list path and title. Every click ends with a
 * fade transition.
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

public class CompanyActivity extends AppCompatActivity implements View.OnClickListener{

    private ImageButton companyMenu1, companyMenu2, companyMenu3;
    private ImageButton companyMenu4, companyMenu5, imageBanner, companyMenu6;
    private TextView textLeft,textCenter;
    private GlobalApplication globalApplication;
    AsyncTask<String, Void, ArrayList<DataCenter>> arrayLogin;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_sub);

        companyMenu1 = (ImageButton) findViewById(R.id.main_company1);
        companyMenu2 = (ImageButton) findViewById(R.id.main_company2);
        companyMenu3 = (ImageButton) findViewById(R.id.main_company3);
        companyMenu4 = (ImageButton) findViewById(R.id.main_company4);
        companyMenu5 = (ImageButton) findViewById(R.id.main_company5);

        textCenter = (TextView) findViewById(R.id.text_center);
        textLeft = (TextView) findViewById(R.id.text_left_menu);

        companyMenu1.setOnClickListener(this);
        companyMenu2.setOnClickListener(this);
        companyMenu3.setOnClickListener(this);
        companyMenu4.setOnClickListener(this);
        companyMenu5.setOnClickListener(this);
        textLeft.setOnClickListener(this);

        // The header title reads "회사소개", meaning company introduction.
        textCenter.setText("회사소개");
    }

    /**
     * Back finishes the screen; other keys (volume and the like) get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch ( v.getId() ) {
            case R.id.main_company1 :
                // The address is absolute because the path resource is appended to server_address.
                // For example, a path "/a" becomes server_address + "/a".
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.server_address)+getString(R.string.company1_url)));                 
                startActivity(intent1);
                break;
            case R.id.main_company2 :
            	Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.server_address)+getString(R.string.company2_url)));                 
            	startActivity(intent2);
                break;
            case R.id.main_company3 :
            	Intent intent3 = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.server_address)+getString(R.string.company3_url)));                 
            	startActivity(intent3);
                break;
            case R.id.main_company4 :
            	// Unlike the other buttons, this passes company4_url as a list path rather than a
            	// web page. CLEAR_TOP reuses any MediaListView already in the task, and
            	// NO_ANIMATION suppresses the system's start transition.
            	Intent intent6 = new Intent(getApplicationContext(),MediaListView.class);
		 		intent6.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 		intent6.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		 		intent6.putExtra("strUrl", getString(R.string.company4_url));
		 		intent6.putExtra("strTitle", getString(R.string.company4_name));
		 		startActivity(intent6);
        		break;
            case R.id.main_company5 :
            	Intent intent4 = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.server_address)+getString(R.string.company5_url)));                 
            	startActivity(intent4);
            	break;
            case R.id.text_left_menu :
                finish();
                break;
        }
        // Applied after every case, including the left label that only finishes the screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
