/*
 * Hosts the layout's off-time fragment for one profile passed in as JSON, under a blank title.
 * onCreate hands the fragment a binder that parses the "profile-json" extra on each call and a
 * change listener whose handler does nothing; onStart then calls onSelected() each time the
 * activity becomes visible.
 */
package com.calrilor.safernet;

import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.ui.fr.AccountFragment;
import com.calrilor.safernet.ui.fr.OffTimeFragment;

/**
 * Off time list activity
 */
public class SafernetOfftimeListActivity extends SafernetBaseActivity {
    OffTimeFragment fr = null;

    @Bind(R.id.toolbar_title)
    TextView title;

    private ProfileDto getProfileDto() {
        String json = getIntent().getStringExtra("profile-json");
        // Each call yields a new object; a missing extra gives null from Gson.
        return new Gson().fromJson(json, ProfileDto.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safernet_offtime_list);
        DepInjector.bind(this);
        setTitle("");
        // The fragment comes from the layout, so it exists after setContentView and before onStart
        // uses it.
        fr = (OffTimeFragment)
                getSupportFragmentManager().findFragmentById(R.id.fr_offtime);
        fr.setBindings(new SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto>() {
            @Override
            public ProfileDto getBoundValue() {
                return getProfileDto();
            }
        }, new AccountFragment.IValueListener<ProfileDetailResponse.ProfileDetail>() {
            @Override
            public void onValueChanged(ProfileDetailResponse.ProfileDetail v) {
                _onValueChanged(v);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(fr != null) {
            fr.onSelected();
        }
    }

    private void _onValueChanged(ProfileDetailResponse.ProfileDetail v) {
    }

}
