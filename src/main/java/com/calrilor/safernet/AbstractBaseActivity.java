package com.calrilor.safernet;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the legacy screens: sets the layout named by the subclass, so views can be looked up
 * right after super.onCreate.
 */
public abstract class AbstractBaseActivity extends AppCompatActivity {

    public abstract int getContentLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentLayoutResId());
    }
}
