package com.calrilor.safernet;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Map;

/**
 * The app's push service. MDM and location messages go on to SafernetCommandExecutorService
 * ("type", "json"); any other message is one of the parent's notifications: it raises the unread
 * count "ntf.cnt" and is posted, its tap opening SafernetMainActivity with "from-notification"
 * and the data as JSON in "dataStr".
 */
public class SafernetMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String type = data.get("type");
        Utils.log("PUSH", type + ": " + data);
        if (Utils.in(type, "mdm-sync", "mdm-action", "mdm-app-limit", "device-location-request")) {
            Intent exec = new Intent(this, SafernetCommandExecutorService.class);
            exec.putExtra("type", type);
            exec.putExtra("json", data.get("json"));
            ContextCompat.startForegroundService(this, exec);
        } else {
            notifyParent(data);
        }
    }

    private void notifyParent(Map<String, String> data) {
        Integer count = Space.storage.read(this, "ntf.cnt", Integer.class);
        Space.storage.saveData(this, "ntf.cnt", (count == null ? 0 : count) + 1);
        String dataStr = new Gson().toJson(data);
        Intent open = new Intent(this, SafernetMainActivity.class);
        open.putExtra("from-notification", true);
        open.putExtra("dataStr", dataStr);
        // Each notification keeps its own data: the request code tells the PendingIntents apart.
        PendingIntent pi = PendingIntent.getActivity(this, dataStr.hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new NotificationCompat.Builder(this, "openvpn_newstat")
                .setSmallIcon(R.mipmap.ic_safer_check_w)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        NotificationManagerCompat.from(this).notify(dataStr.hashCode(), n);
    }
}
