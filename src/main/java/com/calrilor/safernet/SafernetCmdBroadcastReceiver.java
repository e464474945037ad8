/*
 * Starts SafernetCommandExecutorService as a foreground service when Utils.in accepts the
 * broadcast's "type" extra against a list holding only "start-exec-service". In any other case the
 * broadcast is ignored.
 */
package com.calrilor.safernet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.calrilor.safernet.tools.Utils;

public class SafernetCmdBroadcastReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        if(Utils.in(type, new String[]{
                "start-exec-service"
        }))
        {
            // ContextCompat uses startForegroundService on platforms that have it and falls back
            // to startService on older ones.
            ContextCompat.startForegroundService(context, new Intent(context, SafernetCommandExecutorService.class));
        }
    }
}
