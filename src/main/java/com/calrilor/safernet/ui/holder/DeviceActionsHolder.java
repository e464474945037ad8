/*
 * Inflates the device options layout once per holder and sends every click on its action buttons
 * to one listener, passing the id of the view that was clicked. Later calls to getView return the
 * cached view, so the parent and listener given on those calls are ignored.
 */
package com.calrilor.safernet.ui.holder;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calrilor.safernet.R;

public class DeviceActionsHolder {
    private View mView;
    private Activity activity;

    public DeviceActionsHolder(Activity activity) {
        this.activity = activity;
    }

    public View getView(ViewGroup parent, final IClickListener listener) {
        if (mView != null) return mView;

        mView = activity.getLayoutInflater().inflate(R.layout.z_mgr_device_options, parent, false);
        setClicks(listener);
        return mView;
    }

    private void setClicks(final IClickListener listener) {
        int ids[] = {
                R.id.z_mgr_btn_edit,
                R.id.z_mgr_btn_remove,
                R.id.z_mgr_btn_pause,
                R.id.sb_device_inet,
                R.id.z_mgr_btn_mappin,
                R.id.z_mgr_btn_mdm,
                R.id.z_mgr_btn_geo_fence
        };

        for(final int id:ids){
            View v = mView.findViewById(id);
            // Ids that are missing from the inflated layout are skipped, so the listener only
            // receives ids of views that exist.
            if (v == null) continue;

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClicked(id);
                }
            });

        }

    }

    public interface IClickListener{
        void onClicked(int id);
    }
}
