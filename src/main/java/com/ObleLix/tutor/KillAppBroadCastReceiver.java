package com.ObleLix.tutor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Logs "Kill App" under the class's simple name, then closes the incoming-call screen that is open, if any.
 */
public class KillAppBroadCastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(KillAppBroadCastReceiver.class.getSimpleName(), "Kill App");
        InComingCall inComingCall = InComingCall.open;
        if (inComingCall != null) {
            inComingCall.closeActivity();
        }
    }
}
