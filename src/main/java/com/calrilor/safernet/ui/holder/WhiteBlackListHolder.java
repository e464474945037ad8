/*
 * Dialog content with two tabs, one for allowed domains and one for blocked domains, each a
 * DomainActionFragment. inflate builds the view once, sizes it and connects a ViewPager to the tab
 * layout. _create gives each fragment its page index, a binder into that slot of the shared list
 * array, and an action listener. Add and remove requests go to the remote endpoint. On success
 * they notify valueListener with a Pair whose flag is true for an add and false for a remove, then
 * call the fragment's callback.
 */
package com.calrilor.safernet.ui.holder;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivity;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivityV1;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.ProfileWhilteListResponse;
import com.calrilor.safernet.model.response.WhiteListItemAddResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.adapter.ViewPagerFragmentAdapter;
import com.calrilor.safernet.ui.fr.AccountFragment;
import com.calrilor.safernet.ui.fr.DomainActionFragment;

import java.util.List;

public class WhiteBlackListHolder extends AccountFragment.DlgContentHolder {

    /**
     * Array of domain lists indexed by tab position. Each fragment reads only its own slot.
     */
    private SafernetMgrParentControlMemberPanelActivity.IValueBinder<List<ProfileWhilteListResponse.WhiteListItem>[]> binder = null;
    private SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> profileDtoBinder;
    private FragmentManager fm;
    /**
     * Receives a Pair: true with the added item, or false with the removed item.
     */
    AccountFragment.IValueListener<Pair<Boolean, ProfileWhilteListResponse.WhiteListItem>> valueListener;

    public WhiteBlackListHolder(FragmentManager fm, AccountFragment.IValueListener<Pair<Boolean, ProfileWhilteListResponse.WhiteListItem>> valueListener, SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> profileDto, SafernetMgrParentControlMemberPanelActivity.IValueBinder<List<ProfileWhilteListResponse.WhiteListItem>[]> binder) {
        this.binder = binder;
        this.profileDtoBinder = profileDto;
        this.fm = fm;
        this.valueListener = valueListener;
    }

    @Override
    protected View getView() {
        return view;
    }

    @Override
    protected void inflate() {
        // Repeated calls reuse the existing view, pager and fragments instead of inflating again.
        if (view != null) return;

        view = LayoutInflater.from(context).inflate(R.layout.z_mgr_fr_account_wb_list, null, false);
        int height = getViewHeight();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        view.setLayoutParams(lp);
        view.requestLayout();
        final ViewPager pager = view.findViewById(R.id.tab_content);
        final TabLayout layout = view.findViewById(android.R.id.tabs);
        pager.setAdapter(new ViewPagerFragmentAdapter(fm, 2) {
            @Override
            public Fragment create(int position) {
                return _create(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles are read by page index, so the string array needs one entry for each
                // page.
                String[] titles = context.getResources().getStringArray(R.array.z_mgr_white_black_list_title);
                return titles[position];
            }
        });
        layout.setupWithViewPager(pager);

        Utils.log("inflate called2: " + view);
    }

    /**
     * Acts only on a non-null, successful response. In that case it notifies valueListener, then
     * calls the callback with the removed item and a null callback. Otherwise nothing further
     * happens.
     */
    public  void _onRemove(final ProfileWhilteListResponse.WhiteListItem item, int position, final IActionListener cb) {
        RemoteEndpointFactory.create(context).doRemoveWhiteListItem(profileDtoBinder.getBoundValue(), item, new IResponseHandler<ApiBaseResponse>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(ApiBaseResponse resp) {
                if (resp == null || !resp.isSuccessful()) {
                    return;
                }
                valueListener.onValueChanged(new Pair<>(false, item));
                cb.onRemove(item,null);
            }

            @Override
            public void onFailure(int code, Throwable error) {
            }
        });
    }

    /**
     * On success the server's resp.item, not the passed item, goes to the listener and the
     * callback. A failure shows a toast such as "[ 404 ] " followed by the error message.
     */
    private void _onAddDomain(final ProfileWhilteListResponse.WhiteListItem item, int position, final IActionListener cb) {
        IRemoteEndpoint remote = RemoteEndpointFactory.create(context);
        // first tab holds allowed domains, second tab blocked ones
        item.action = (position == 0 ? "allow" : "block");
        remote.doAddDomain(profileDtoBinder.getBoundValue(), item, new IResponseHandler<WhiteListItemAddResponse>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(WhiteListItemAddResponse resp) {
                valueListener.onValueChanged(new Pair<>(true, resp.item));
                cb.onAdd(resp.item,null);
            }

            @Override
            public void onFailure(int code, Throwable error) {
                Toast.makeText(context, "[ " + code + " ] " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * position is captured so that the fragment's add and remove actions and its list binder all
     * refer to its own tab.
     */
    private Fragment _create(final int position) {
        return DomainActionFragment.create(new IActionListener() {
            @Override
            public void onRemove(final ProfileWhilteListResponse.WhiteListItem item, final IActionListener cb) {
                _onRemove(item, position, cb);
            }

            @Override
            public void onAdd(ProfileWhilteListResponse.WhiteListItem item, final IActionListener cb) {
                _onAddDomain(item, position, cb);
            }
        }, new SafernetMgrParentControlMemberPanelActivity.IValueBinder<List<ProfileWhilteListResponse.WhiteListItem>>() {
            @Override
            public List<ProfileWhilteListResponse.WhiteListItem> getBoundValue() {
                // Reads the shared array on each call, so the fragment always sees the current
                // list for its tab.
                return binder.getBoundValue()[position];
            }
        });
    }

    @Override
    protected int getViewHeight() {
        int height = 0;
        if (context instanceof SafernetMgrParentControlMemberPanelActivity) {
            height = ((SafernetMgrParentControlMemberPanelActivity) context).getHeight();
        }
        // This check runs second, so a V1 context decides the height. Example: 1200 gives 720.
        if (context instanceof SafernetMgrParentControlMemberPanelActivityV1) {
            height = ((SafernetMgrParentControlMemberPanelActivityV1) context).getHeight();
        }

        int in_height = (int) (.6d * height);
        Utils.log(in_height + ":" + height);
        return in_height;
    }

    @Override
    public boolean ready() {
        // The dialog is ready once the list array has been loaded into the binder.
        return binder.getBoundValue() != null;
    }

    @Override
    protected boolean expandable() {
        return false;
    }

    /**
     * Serves both as the fragment's action listener and as the callback handed back to it. After a
     * successful request the callback is called with a null callback argument.
     */
    public static interface IActionListener {
        void onRemove(ProfileWhilteListResponse.WhiteListItem item, IActionListener callback);

        void onAdd(ProfileWhilteListResponse.WhiteListItem item, IActionListener callback);
    }

}
