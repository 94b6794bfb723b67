/*
 * Registers each new Firebase instance ID token with the app's own push server. onTokenRefresh
 * fetches the current token and hands it to sendRegistrationToServer. That method builds one GET
 * URL from the server address and app id resources, the device's Android ID, the package version
 * name, the model and the SDK level, and sends it.
 */
package kr.co.dralevia.app;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        //Displaying token on logcat
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }

    public void sendRegistrationToServer(String token) {
        try {
            String uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The device model is URL-encoded because it can contain spaces, and the three push
            // flags are always sent as enabled. For example, SDK level 28 becomes
            // deviceversion=28.
            URL url = new URL(getString(R.string.server_address) + "/push/apns.php?task=register&appname=" + getString(R.string.app_id) + "&appversion=" + info.versionName + "&deviceuid=" + uid + "&devicetoken=" + token + "&devicename=" + URLEncoder.encode(Build.MODEL, "UTF-8") + "&devicemodel=android&deviceversion=" + Build.VERSION.SDK_INT + "&pushbadge=enabled&pushalert=enabled&pushsound=enabled");
            Log.d(String.valueOf(R.string.app_id), "GCM regiURL:" + url.toString());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Reading the response code is what makes HttpURLConnection actually send the request;
            // the status and body are ignored.
            conn.getResponseCode();
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error", "GCM Sever not reg");
        }
    }
}
