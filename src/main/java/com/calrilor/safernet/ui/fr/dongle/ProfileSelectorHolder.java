/*
 * Shows the active login's stored profiles in a selection dialog, leaving out any profile whose
 * parent field equals 1. Each row has an avatar, a title and an "Admin" label for admin profiles.
 * Tapping a row dismisses the dialog and then hands the chosen profile to the listener. hold is
 * the entry point: it stores the activity, dialog and listener before binding and setup, because
 * setup and the click handler both read them.
 */
package com.calrilor.safernet.ui.fr.dongle;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calrilor.safernet.R;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.fr.AccountFragment;

import java.util.List;

public class ProfileSelectorHolder {
    @Bind(android.R.id.list)
    ListView lv;

    private AppCompatActivity mActivity;
    private MaterialDialog dialog;
    private AccountFragment.IValueListener<ProfileDto> onSelectedListener;

    /**
     * The fields are assigned before setup runs, because setup loads the avatars with mActivity
     * and the click handler uses dialog and the listener.
     */
    void hold(AppCompatActivity activity, View view, MaterialDialog dialog, AccountFragment.IValueListener<ProfileDto> listener) {
        this.mActivity = activity;
        this.dialog = dialog;
        this.onSelectedListener = listener;
        DepInjector.bind(this, view);

        setup();
    }

    private void setup() {

        // Only profiles whose parent is not 1 are listed: a profile with parent 0 or 2 is kept,
        // one with parent 1 is left out.
        List<ProfileDto> profiles = Utils.filter(Space.storage.getActiveLoginResponse(mActivity).profiles,
                new Utils.IFilter<ProfileDto>() {
                    @Override
                    public boolean accept(ProfileDto item) {
                        return item.parent != 1;
                    }
                });

        final UIArrayAdapter<ProfileDto> adapter = new UIArrayAdapter<ProfileDto>(mActivity, R.layout.z_mgr_profile_chooser_list_item_sm, profiles);

        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileDto>() {
            @Override
            public int[] getViewIds(int position, ProfileDto item, View view) {
                // doLabel reads these by index, so the order sets their roles: 0 avatar, 1 title,
                // 2 role label.
                return new int[]{
                        android.R.id.icon,
                        android.R.id.title,
                        android.R.id.text1,
                };
            }

            @Override
            public void doLabel(int position, UIArrayAdapter.UIViewHolder holder, View convertView, ViewGroup parent, ProfileDto item, List<ProfileDto> allItems) {
                ImageView iv = holder.getViewById(0);
                Utils.loadPic(item.getAvatarUrl(), iv, mActivity);

                ((TextView) holder.getViewById(1)).setText(item.title);
                TextView tvRole = holder.getViewById(2);
                // The label is cleared for non-admins, so every row gets an explicit value.
                if (item.isAdmin()) {
                    tvRole.setText("Admin");
                } else
                    tvRole.setText("");
            }
        });

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked position is read from the filtered adapter, so it maps to the shown
                // profile, not to the unfiltered stored list.
                ProfileDto item = adapter.getItem(i);
                onItemClicked(item);
            }
        });
    }

    private void onItemClicked(ProfileDto item) {
        // The dialog is dismissed before the listener runs, so the listener gets control with the
        // selector already closed.
        dialog.dismiss();
        onSelectedListener.onValueChanged(item);
    }
}
