/*
 * Shows a screen with a toolbar whose navigation icon animates into a back arrow and, when tapped,
 * returns to the previous screen.
 */
package com.calrilor.safernet;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;

public class SafernetParentLogActivity extends AppCompatActivity {

    @Bind(R.id.toolbar)
    Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safernet_parent_log);
        // Fills the @Bind toolbar field from the layout, so it must follow setContentView and come
        // before setSupportActionBar uses the toolbar.
        DepInjector.bind(this);


        setSupportActionBar(mToolbar);

        final MaterialMenuDrawable icon = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.EXTRA_THIN);
        mToolbar.setNavigationIcon(icon);

        // The icon starts in its default state and animates to the arrow 200 ms after creation.
        mToolbar.postDelayed(new Runnable() {
            @Override
            public void run() { icon.animateIconState(MaterialMenuDrawable.IconState.ARROW); }
        }, 200);

        // Tapping the navigation icon behaves like the system back button.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
