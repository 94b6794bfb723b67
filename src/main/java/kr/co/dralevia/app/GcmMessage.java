/*
 * Shows a pushed message as a modal alert dialog, turning the screen on and appearing over the
 * lock screen. onCreate and onNewIntent both copy the title and msg extras into fields and then
 * call alert, which builds the dialog from those fields. The fields must therefore be set before
 * alert runs.
 */
package kr.co.dralevia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class GcmMessage extends Activity {
    public static final int NOTIFICATION_ID = 0x1111;
    String msg, title;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features must be requested before any content is added, so this call sits right
        // after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        Bundle bundle = getIntent().getExtras();
        title = bundle.getString("title");
        msg = bundle.getString("msg");

        alert();
    }

    public void alert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // Closing the dialog also finishes the activity, so no empty screen is left behind the
        // dialog.
        alertDialogBuilder.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                dialog.dismiss();
            }
        });
        // Back presses and outside taps cannot dismiss the dialog, so the close button is the only
        // way out.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(msg);

        alertDialogBuilder.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        title = intent.getStringExtra("title");
        msg = intent.getStringExtra("msg");

        alert();
    }
}
