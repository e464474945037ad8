/*
 * Passes every overridden call straight through to AccountFragment.DlgContentHolder without
 * change, giving the limit-editor dialog holders in this package a common base type that adds no
 * state or behaviour of its own.
 */
package com.calrilor.safernet.ui.fr.mdm.holder;

import android.view.View;

import com.calrilor.safernet.ui.fr.AccountFragment;

/**
 * The subclasses replace inflate, setup, getViewHeight and expandable; the other methods keep the
 * parent's behaviour.
 */
public class AbstractHolder extends AccountFragment.DlgContentHolder {

    @Override
    public void inflate() {
        super.inflate();
    }

    @Override
    public int getViewHeight() {
        return super.getViewHeight();
    }

    @Override
    public boolean expandable() {
        return super.expandable();
    }

    @Override
    public View getView() {
        return super.getView();
    }

    @Override
    public Object getValue() {
        return super.getValue();
    }

    @Override
    public boolean ready() {
        return super.ready();
    }

    @Override
    public String reasonForNotReady() {
        return super.reasonForNotReady();
    }

    @Override
    public void setup(View v) {
        super.setup(v);
    }
}
