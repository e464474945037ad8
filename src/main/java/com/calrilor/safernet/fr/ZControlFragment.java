/*
 * Shows the control layout for a profile and keeps the value binder passed to create. The inflated
 * view is cached, so later onCreateView calls return the same view object.
 */
package com.calrilor.safernet.fr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivity;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.ui.fr.ProfileDetailFragment;

public class ZControlFragment extends ProfileDetailFragment {
    private SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> valueBinder;
    View mView;

    public static ZControlFragment create(SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> valueBinder) {
        ZControlFragment fragment = new ZControlFragment();
        fragment.valueBinder = valueBinder;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated only the first time; after that the cached view is returned
        // without using inflater or container.
        if (mView != null) {
            return mView;
        }else {
            mView = inflater.inflate(R.layout.z_mgr_fr_control, container, false);
        }
        return mView;
    }
}
