/*
 * Base class for the tabs of a profile screen, with hooks for selection, unselection, back press
 * and profile change that subclasses override. An activity given through setActivity takes the
 * place of the attached one. Otherwise getFragmentActivity takes the attached activity on its
 * first call and keeps it.
 */
package com.calrilor.safernet.ui.fr;

import android.app.Activity;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivityV1;

public class ProfileDetailFragment extends Fragment {
    private Activity mActivity;

    /**
     * By default, selection turns off the V1 activity's menu and installs a listener that handles
     * nothing.
     */
    public void onSelected() {
        AppCompatActivity activity = getFragmentActivity();
        if(activity instanceof SafernetMgrParentControlMemberPanelActivityV1){
            ((SafernetMgrParentControlMemberPanelActivityV1)activity).setHasMenu(false, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    return false;
                }
            });
        }
    }

    public void onUnSelected() {
    }

    public ProfileDetailFragment setActivity(Activity act) {
        mActivity = act;
        return this;
    }

    /**
     * The held activity is cast to AppCompatActivity, so an activity of any other type makes this
     * call throw.
     */
    public AppCompatActivity getFragmentActivity() {
        if (mActivity == null) {
            mActivity = super.getActivity();
        }
        return (AppCompatActivity) mActivity;
    }
    /**
     * false means this tab consumed nothing.
     */
    public boolean backHandled(){
        return false;
    }
    public void notifyProfileChanged(boolean selected) {

    }
}
