package com.ObleLix.tutor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Logs "Kill App" under the class's simple name, then calls closeActivity.
 */
public class            KillAppBroadCastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent arg1) {

        Log.i(KillAppBroadCastReceiver.class.getSimpleName(), "Kill App");
        InComingCall inComingCall = new InComingCall();
        inComingCall.closeActivity();
    }
}
