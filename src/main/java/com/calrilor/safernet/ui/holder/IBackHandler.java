/*
 * Declares a single back-press hook that returns a boolean.
 */
package com.calrilor.safernet.ui.holder;

public interface IBackHandler {
    public boolean onBackPressed();
}
