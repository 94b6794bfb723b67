/*
 * Ends the whole process with System.exit(0) whenever NetworkUtil reports the status string "not"
 * on a received broadcast; other statuses are ignored.
 */
package kr.co.dralevia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        String status = NetworkUtil.getConnectivityStatusString(context);

        if(status.equals("not")){//연결X
            System.exit(0);
        }
    }
}
