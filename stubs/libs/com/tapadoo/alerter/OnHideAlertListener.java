// Stand-in for Alerter's OnHideAlertListener: told when the banner has gone.
package com.tapadoo.alerter;

public interface OnHideAlertListener {
    void onHide();
}
