/*
 * Shows the notification-handler layout; the base activity handles everything else.
 */
package com.calrilor.safernet;

import android.os.Bundle;

public class ZSafernetNotificationHandlerActivity extends SafernetBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zsafernet_notification_handler);
    }
}
