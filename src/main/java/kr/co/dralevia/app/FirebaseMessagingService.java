/*
 * Receives Firebase push messages and, unless the user has turned push off, opens the GcmMessage
 * activity to show the text as a dialog.
 */
package kr.co.dralevia.app;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Firebase 푸시 수신
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";

    public FirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        /**
         * 들어온 메시지를 확인한다.
         * remoteMessage.getData().get("content")
         * remoteMessage.getData().get("title")
         */
        String title = remoteMessage.getData().get("title");
        String content = remoteMessage.getData().get("content");

        // A notification payload's body takes precedence; for data-only messages the data key
        // content is shown instead.
        sendNotification(remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : content);
    }

    private void sendNotification(String messageBody) {

        SharedPreferences setting = getSharedPreferences("pref", MODE_PRIVATE);
        String isPush = setting.getString("isPush", "");
        // Only the exact stored string false suppresses display; a missing key reads as the empty
        // default, so pushes are shown until the preference is written.
        if (isPush.equals("false")) return;

        // 푸시 메시지를 보여줄 Activity 실행
        Intent intent = new Intent(getApplicationContext(), GcmMessage.class);
        // NEW_TASK is needed because the activity is started from a service context rather than
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The dialog title is always the app name, not the title sent with the message.
        intent.putExtra("title", getString(R.string.app_name));
        intent.putExtra("msg", messageBody);
        startActivity(intent);
    }
}
