/*
 * Shows the profiles of the active login, each with its avatar and title, and returns the tapped
 * row to the caller. Tapping sets RESULT_OK with the row position under "selected-index" and
 * closes the screen. The screen's layout comes from getContentLayoutResId.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;

import java.util.List;

public class ProfileChooserActivity extends AbstractBaseActivity implements AdapterView.OnItemClickListener {
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lv = findViewById(android.R.id.list);
        lv.setOnItemClickListener(this);
        setup();
    }

    /**
     * The adapter shows the profiles list of the active login response as it is, so rows appear in
     * list order.
     */
    private void setup() {
        List<ProfileDto> dtos = Space.storage.getActiveLoginResponse(this).profiles;
        UIArrayAdapter<ProfileDto> adapter = new UIArrayAdapter<>(this, R.layout.z_mgr_profile_chooser_list_item, dtos);

        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileDto>() {
            @Override
            public int[] getViewIds(int i, ProfileDto o, View view) {
                // The order of these ids sets the holder indexes used in doLabel: 0 is the icon
                // and 1 is the title.
                return new int[]{
                        android.R.id.icon,
                        android.R.id.title,
                };
            }

            @Override
            public void doLabel(int index, UIArrayAdapter.UIViewHolder holder, View ui, ViewGroup parent, ProfileDto dto, List<ProfileDto> dtos) {

                ImageView icon = holder.getViewById(0);
                TextView title = holder.getViewById(1);
                // The avatar is loaded into the row's ImageView from the profile's avatar URL.
                Utils.loadPic(dto.getAvatarUrl(), icon, ProfileChooserActivity.this);
                title.setText(dto.title);
            }
        });

        lv.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ProfileDto dto = (ProfileDto) adapterView.getItemAtPosition(position);
        int parent = dto.parent;
        Intent intent = new Intent();
        // The caller gets the list position under "selected-index". The adapter is built
        // straight from the profiles list, so the position is also the index into that list.
        intent.putExtra("selected-index", position);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public int getContentLayoutResId() {
        return R.layout.z_mgr_activity_profile_chooser;
    }
}
