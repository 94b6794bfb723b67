/*
 * Reports the kind of the active network as a short string, read from ConnectivityManager's active
 * network info.
 */
package kr.co.dralevia.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    // "wifi", "lte" (mobile data) or "not" (no connection)
    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return "not";
        }
        // Any connected type other than mobile, such as ethernet, also reports "wifi".
        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "lte";
        }
        return "wifi";
    }
}
