/*
 * Shows the profiles of the stored active login response in a list, one row per profile with
 * title, role, avatar and a password-protection switch. Flipping a switch sends the new state to
 * the server through the remote endpoint and shows a progress dialog while it runs. On success the
 * profile's flag is toggled, the adapter's list is written back into the stored login response and
 * the list is redrawn. On failure the switch is set back without firing its listener. The adapter
 * is built once in setup, and the ProfileDto objects it holds are the ones later toggled and
 * saved.
 */
package com.calrilor.safernet.ui.fr.dongle;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.kyleduo.switchbutton.SwitchButton;
import com.calrilor.safernet.R;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;

import java.util.List;

public class DongleProfilesTabFragment extends Fragment {
    private View mView;
    @Bind(android.R.id.list)
    private ListView lv;
    private UIArrayAdapter<ProfileDto> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so binding and setup run only on the first call and later
        // calls reuse the same list and adapter.
        if (mView != null)
            return mView;
        this.mView = inflater.inflate(R.layout.z_activity_safernet_dongle_mgmt_fr_profiles, container, false);
        // Binding has to come before setup because lv is filled in by the @Bind injection.
        DepInjector.bind(this, mView);

        setup();

        return mView;
    }

    private void setup() {
        //setup list views
        List<ProfileDto> profiles = Space.storage.getActiveLoginResponse(getActivity()).profiles;

        final Activity ctx = getActivity();
        // The adapter is built over the profiles list read from storage, and
        // onPasswordProtectionSaved later saves adapter.getData() back to storage.
        this.adapter = new UIArrayAdapter<>(getActivity(), R.layout.z_activity_safernet_dongle_mgmt_fr_profiles_item, profiles);

        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileDto>() {
            @Override
            public int[] getViewIds(int position, final ProfileDto current, View view) {
                // These ids are the views the holder can look up by resource id in doLabel, so any
                // view used there must be listed here.
                return new int[]{
                        android.R.id.icon,
                        android.R.id.icon1,
                        android.R.id.text1,
                        android.R.id.text2,
                        R.id.sb_password_protected
                };
            }

            @Override
            public void doLabel(int position, UIArrayAdapter.UIViewHolder holder, View convertView, final ViewGroup parent, final ProfileDto current, List<ProfileDto> allItems) {
                //set role
                TextView txtTitle = holder.getViewByResId(android.R.id.text1);
                TextView txtRole = holder.getViewByResId(android.R.id.text2);

                //======================================================================
                //FILL Data
                //======================================================================
                txtRole.setText("~");
                // The "~" placeholder is written first, so the role field always gets a value even
                // when the profile has no role.
                if (current.role != null)
                    txtRole.setText(current.role.title);

                txtTitle.setText(current.title);

                //======================================================================
                //FILL Avatar
                //======================================================================
                ImageView ivAvatar = holder.getViewByResId(android.R.id.icon);
                Utils.loadPic(current.getAvatarUrl(), ivAvatar, ctx);

                //set pass protect
                final SwitchButton sw = holder.getViewByResId(R.id.sb_password_protected);
                //noinspection ResourceType
                final boolean isProtected = Utils.in(current.passProtected, 1);
                // Setting the state without an event means labeling a row never calls
                // onSwCheckChanged; only a user flip reaches the server.
                sw.setCheckedImmediatelyNoEvent(isProtected);

                // The icon1 marker is visible only on protected rows and is removed from the
                // layout otherwise.
                holder.getViewByResId(android.R.id.icon1).setVisibility(isProtected ? View.VISIBLE : View.GONE);

                // A fresh listener is attached on every bind, so it carries this row's switch and
                // profile.
                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        onSwCheckChanged(sw, isChecked, current);
                    }
                });
            }
        });

        lv.setAdapter(adapter);
    }

    /**
     * The progress dialog is created in onStarted and closed in both outcomes, so onStarted must
     * run before onSuccess or onFailure, because dialog starts out null.
     */
    private void onSwCheckChanged(final SwitchButton sw, final boolean isChecked, final ProfileDto dto) {
        //save 2 server
        final AppCompatActivity ctx = (AppCompatActivity) getActivity();
        RemoteEndpointFactory.create(ctx).doChangeProfilePasswordProtectionState(dto, isChecked, new IResponseHandler<Void>() {
            private Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(ctx);
            }

            @Override
            public void onSuccess(Void data) {
                dialog.close();
                // The server call reports no data, so the local model is only updated after
                // success.
                onPasswordProtectionSaved(dto);
            }

            @Override
            public void onFailure(int code, Throwable t) {
                // Closing the dialog comes first, so the progress view is gone before the switch
                // is set back.
                dialog.close();
                //revert the switch to its previous state
                sw.setCheckedNoEvent(!isChecked);
            }
        });
    }

    private void onPasswordProtectionSaved(ProfileDto dto) {
        // This toggles the flag instead of copying isChecked, which relies on the stored value
        // matching the switch before the flip: 1 gives abs(0) = 0 and 0 gives abs(-1) = 1.
        dto.passProtected = Math.abs(dto.passProtected - 1);

        //update local settings
        LoginResponse loginResponse = Space.storage.getActiveLoginResponse(getActivity());
        // The stored response takes the adapter's list, which holds the profile just toggled, and
        // the whole response is then saved again.
        loginResponse.profiles = adapter.getData();
        Space.storage.setActiveLoginResponse(loginResponse, getActivity());

        //refresh the situation
        adapter.notifyDataSetChanged();
    }

}
