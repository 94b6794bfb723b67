/*
 * Settings: push notices on/off and the mobile data warning on/off. Both are kept in the "pref"
 * preferences as "true"/"false" and in GlobalApplication; the push choice is also sent to the
 * server.
 */
package kr.co.dralevia.app;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SettingView extends AppCompatActivity implements View.OnClickListener {

    private GlobalApplication globalApplication;
    private CheckBox checkPush, checkLte;
    private TextView textLeft, textCenter;
    /**
     * Holds the latest setting.php parse, whose result onClick reads with get() right after
     * starting it.
     */
    AsyncTask<String, Void, ArrayList<DataCenter>> arraySetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_sub);

        checkPush = (CheckBox) findViewById(R.id.setting_push);
        checkLte = (CheckBox) findViewById(R.id.setting_lte);
        textLeft = (TextView) findViewById(R.id.text_left_menu);
        textCenter = (TextView) findViewById(R.id.text_center);

        textCenter.setText("설정");
        globalApplication = (GlobalApplication) getApplication();

        // The boxes start from the GlobalApplication values, not from the preferences directly.
        checkPush.setChecked(globalApplication.getIsPush());
        checkLte.setChecked(globalApplication.getIsLte());

        checkPush.setOnClickListener(this);
        checkLte.setOnClickListener(this);
        textLeft.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // An editor is opened on every click, but only the two checkbox cases commit it.
        SharedPreferences.Editor editor = getSharedPreferences("pref", MODE_PRIVATE).edit();

        switch (v.getId()) {
            case R.id.setting_push:
                // The box has already toggled when onClick runs, so isChecked() gives the new
                // choice.
                boolean isPush = checkPush.isChecked();
                // The boolean is stored as the text "true" or "false" through string
                // concatenation.
                editor.putString("isPush", isPush + "");
                editor.commit();
                globalApplication.setIsPush(isPush);

                // This is the same ANDROID_ID that LoginActivity sends as udid, so the server can
                // match the push choice to this device.
                String udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                // The choice goes into the query as plain text: clearing the box sends
                // ...&push=false.
                arraySetting = new ParsingXML().execute(getString(R.string.server_address) + "/setting.php?udid=" + udid + "&push=" + isPush, "setting");
                try {
                    // The preference and GlobalApplication keep the new value even when the server
                    // answers something other than "1" or the call fails; only a toast reports it.
                    if (!arraySetting.get().get(0).getNo().equals("1")) {
                        Toast.makeText(getApplicationContext(), "System Error", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "System Error", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.setting_lte:
                boolean isLte = checkLte.isChecked();
                editor.putString("isLte", isLte + "");
                editor.commit();
                // The data warning setting stays on the device, and nothing is sent for it.
                globalApplication.setIsLte(isLte);
                break;
            case R.id.text_left_menu:
                finish();
                break;
        }
    }
}
