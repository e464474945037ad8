/*
 * Dialog content for editing off time. inflate loads the layout and binds a circular range
 * selector and seven weekday toggle buttons. The height is 60% of the member panel activity's
 * height, or 0 for any other context, and the dialog does not expand.
 */
package com.calrilor.safernet.ui.holder;

import android.view.LayoutInflater;

import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivity;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.comp.BtnToggle;
import com.calrilor.safernet.ui.comp.UICircleRangeSelector;
import com.calrilor.safernet.ui.fr.AccountFragment;

public class OffTimeHolder extends AccountFragment.DlgContentHolder {

    @Override
    protected void inflate() {
        view = LayoutInflater.from(context).inflate(R.layout.z_mgr_fr_off_time_editor, null, false);
        DepInjector.bind(this, view);
    }

    @Override
    public boolean ready() {
        return super.ready();
    }

    @Bind(R.id.ui_range_selector)
    UICircleRangeSelector selector;

    @Bind({R.id.btn_mon, R.id.btn_tue, R.id.btn_wed, R.id.btn_thu, R.id.btn_fri, R.id.btn_sat, R.id.btn_sun})
    BtnToggle[] btns;

    @Override
    protected int getViewHeight() {
        int height = 0;
        if (context instanceof SafernetMgrParentControlMemberPanelActivity) {
            height = ((SafernetMgrParentControlMemberPanelActivity) context).getHeight();
        }

        // Example: an activity height of 1000 gives 600.
        int in_height = (int) (.6d * height);
        Utils.log(in_height + ":" + height);
        return in_height;
    }

    @Override
    protected boolean expandable() {
        return false;
    }
}
