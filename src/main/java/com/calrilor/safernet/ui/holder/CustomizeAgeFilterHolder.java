/*
 * Shows a centered dialog for choosing an age range for a profile's role and overriding access per
 * category, then saves the choice. hold must run first. show clears pending state, builds the
 * dialog, binds views and calls setup, which builds the empty category list, fills the range
 * spinner and selects the starting range. Picking a range goes through a plan check and then loads
 * that range's categories, seeding pending states from the role when the role already uses that
 * range. selectedCategories, keyed by category id, holds every pending state; rendering, toggling,
 * reset and save all read it. A successful save rewrites the role's categories and reports the
 * role to the listener.
 */
package com.calrilor.safernet.ui.holder;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.calrilor.safernet.R;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.AgeRangeFilterChangeResponse;
import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.fr.AccountFragment;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CustomizeAgeFilterHolder {

    /**
     * Fields marked Bind stay null until DepInjector.bind runs in show.
     */
    @Bind(R.id.mgr_filter_level_selector)
    Spinner spinner;

    @Bind(android.R.id.list)
    ListView lv;

    private DialogPlus dlg;

    private View mView;

    private Activity activity;

    /**
     * Holds either all ranges or, for admin profiles, only ids "5" and "6"; spinner positions
     * index into this adapter's data.
     */
    private UIArrayAdapter<AgeRangeFilterResponse.Range> rangeAdapter;

    private UIArrayAdapter<AgeRangeFilterResponse.Category> categoryUIArrayAdapter;

    /**
     * Set in setup from Utils.copy of the stored response; the range list and each range's
     * categories are read from here.
     */
    private AgeRangeFilterResponse ageRangeFilterResponse;

    /**
     * Set only in onRangeSelected. onBtnSaveClicked reads its id and title, so a range must have
     * been selected before saving.
     */
    private AgeRangeFilterResponse.Range selectedRange;

    /**
     * Maps category id to a category carrying a pending state. It is seeded from the role in
     * onRangeSelected, and the adapter's category replaces the entry when a row is toggled. Every
     * entry is sent on save, whether or not it was changed.
     */
    private Map<String, AgeRangeFilterResponse.Category> selectedCategories = new HashMap<>();

    private AccountFragment.IValueBinder<ProfileDto> profileDtoIValueBinder;

    private AccountFragment.IValueListener<ProfileDetailResponse.Role> roleChangeListener;

    private AccountFragment.IValueBinder<ProfileDetailResponse.Role> roleValueBinder;

    public void hold(Activity activity) {
        this.activity = activity;
        mView = activity
                .getLayoutInflater()
                .inflate(R.layout.z_mgr_customize_age_filter, null);
    }

    public void show(int position,
            final AccountFragment.IValueBinder<ProfileDto> profileDtoIValueBinder,
                     final AccountFragment.IValueBinder<ProfileDetailResponse.Role> roleValueBinder,
                     final AccountFragment.IValueListener<ProfileDetailResponse.Role> roleChangeListener) {

        // Pending states from a previous show are dropped before anything is rendered.
        selectedCategories.clear();
        this.profileDtoIValueBinder = profileDtoIValueBinder;
        this.roleChangeListener = roleChangeListener;
        this.roleValueBinder=roleValueBinder;

        int minimumHeight;
        View root = activity.findViewById(R.id.top_level_root);
        if (root != null) {
            // Dialog height is 80% of the root view, e.g. 1000 px gives 800 px; it is 0 without a
            // root.
            minimumHeight = (int) (root.getHeight() * 0.8);
        } else
            minimumHeight = 0;


        dlg = DialogPlus.newDialog(activity)
                .setContentHolder(new ViewHolder(mView))
                .setCancelable(true)
                .setExpanded(false, minimumHeight)
                .setContentHeight(minimumHeight)
                .setGravity(Gravity.CENTER)
                .setContentBackgroundResource(android.R.color.transparent)
                .create();
        dlg.show();
        // Binding must come before setup, which uses lv and spinner.
        DepInjector.bind(this, mView);
        setup(position);
    }

    private void setup(int position) {
        ageRangeFilterResponse = Utils.copy(Space.storage.ageRangeFilterResponse);
        // Starts empty; onRangeSelected fills it with the selected range's categories.
        categoryUIArrayAdapter = new UIArrayAdapter<AgeRangeFilterResponse.Category>(
                activity,
                R.layout.z_mgr_age_filter_item,
                new LinkedList<AgeRangeFilterResponse.Category>());

        categoryUIArrayAdapter.setProvider(new UIArrayAdapter.UIAdapterProvider<AgeRangeFilterResponse.Category>() {
            @Override
            public int[] getViewIds(int position, AgeRangeFilterResponse.Category category, View view) {
                return new int[]{
                        android.R.id.text1,
                        android.R.id.icon1,
                        android.R.id.icon2,
                        R.id.icon_no_change
                };
            }

            @Override
            public void doLabel(int position, UIArrayAdapter.UIViewHolder uiHolder, View view,
                    ViewGroup viewGroup, AgeRangeFilterResponse.Category data, List<AgeRangeFilterResponse.Category> coll) {
                TextView text = uiHolder.getViewById(0);
                text.setText(data.title);
                ImageView blocked = uiHolder.getViewById(1);
                ImageView allowed = uiHolder.getViewById(2);
                ImageView noChange = uiHolder.getViewById(3);

                // A pending entry with the same id replaces the row for the state check, so seeded
                // role states and toggles show instead of the range default. The entry's tmp state
                // wins over its access.
                AgeRangeFilterResponse.Category tmpCategory=selectedCategories.get(data.id);
                data=tmpCategory!=null?tmpCategory:data;
                String access = data.getTmpState();
                if(access==null)
                    access=data.access;

                // OK in any letter case shows the allowed icon, and exactly BLOCKED_PERMANENTLY
                // shows the no-change icon. Any other value, including a lowercase permanent
                // block, shows the blocked icon.
                if (Utils.in(access,"OK","ok","Ok","oK")) {
                    noChange.setVisibility(View.GONE);
                    blocked.setVisibility(View.GONE);
                    allowed.setVisibility(View.VISIBLE);
                } else if (Utils.in(access,"BLOCKED_PERMANENTLY")) {
                    blocked.setVisibility(View.GONE);
                    allowed.setVisibility(View.GONE);
                    noChange.setVisibility(View.VISIBLE);
                } else {
                    noChange.setVisibility(View.GONE);
                    allowed.setVisibility(View.GONE);
                    blocked.setVisibility(View.VISIBLE);
                }
            }
        });

        lv.setAdapter(categoryUIArrayAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Row clicks pass through the plan check in onStateChanged before any toggle
                // happens.
                onStateChanged(pos);
            }
        });

        rangeAdapter = new UIArrayAdapter<AgeRangeFilterResponse.Range>(activity,
                android.R.layout.simple_list_item_1,
                ageRangeFilterResponse.ranges
        );

        // Admin profiles get an adapter restricted to range ids "5" and "6" in place of the full
        // one, so range "7" is not offered to them.
        if(profileDtoIValueBinder.getValue().isAdmin()){
            List<AgeRangeFilterResponse.Range> adminRanges= Utils.filter(ageRangeFilterResponse.ranges, new Utils.IFilter<AgeRangeFilterResponse.Range>() {
                @Override
                public boolean accept(AgeRangeFilterResponse.Range o) {
                    return Utils.in(o.id,"5","6");
                }
            });
            rangeAdapter = new UIArrayAdapter<AgeRangeFilterResponse.Range>(activity,
                    android.R.layout.simple_list_item_1,
                    adminRanges);
        }

        rangeAdapter.setProvider(new UIArrayAdapter.UIAdapterProvider<AgeRangeFilterResponse.Range>() {
            @Override
            public int[] getViewIds(int position, AgeRangeFilterResponse.Range range, View view) {
                return new int[]{
                        android.R.id.text1
                };
            }

            @Override
            public void doLabel(int pos, UIArrayAdapter.UIViewHolder uiHolder, View view,
                    ViewGroup viewGroup, AgeRangeFilterResponse.Range data, List<AgeRangeFilterResponse.Range> coll) {
                TextView textView = uiHolder.getViewById(0);
                textView.setText(data.title);
            }
        });

        spinner.setAdapter(rangeAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                _onRangeSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // position is 1-based against the full range list. When the filtered list is shorter than
        // position, it becomes the 1-based place of that range in the filtered list. E.g. 7
        // ranges, ids 5 and 6 kept, position 6 gives 2, which selects index 1. This applies only
        // when the size is strictly below position.
        if(rangeAdapter.getData().size()<position){
            position=rangeAdapter.getData().indexOf(ageRangeFilterResponse.ranges.get(position-1))+1;
        }

                Utils.log("********");
                Utils.log(new Gson().toJson(roleValueBinder.getValue()));
                Utils.log("position: "+position);
                Utils.log("********");
        // Subtracting one turns the 1-based position into a spinner index; false selects without
        // animation.
        spinner.setSelection(position-1,false);
    }


    private void checkPlan(boolean fp,String title,Context activity, Utils.IConfirmable ...callbacks){
        // Forwards the fp flag, title and callbacks unchanged to Utils.checkPlan.
        Utils.checkPlan(fp,title,activity,callbacks);
    }
    private void _onRangeSelected(final int pos) {
        final AgeRangeFilterResponse.Range range = rangeAdapter.getItem(pos);
        // fp is false only for range id "7". The first callback applies the chosen range; the
        // second looks up range "7" in the spinner's data and moves the selection there.
        checkPlan(
                !Utils.in(range.id,"7"),
                range.title,
                activity,
                new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        onRangeSelected(pos, range);
                    }
                },
                new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        final AgeRangeFilterResponse.Range freemiun = Utils.findFirst(rangeAdapter.getData(), new Utils.IFilter<AgeRangeFilterResponse.Range>() {

                            // accept numbers each range it is called on. When ranges are checked
                            // in order, the match's position is its index in the adapter data;
                            // e.g. ids 3, 5, 7 give position 2 for range 7.
                            int pos=0;

                            @Override
                            public boolean accept(AgeRangeFilterResponse.Range o) {
                                o.position=pos++;
                                return Utils.in(o.id,"7");
                            }
                        });
                        // Admin profiles are not offered range "7", so nothing is reselected.
                        if (freemiun == null)
                            return;

                        // After 250 ms the spinner moves to that range with animation, and the
                        // range is applied directly through onRangeSelected.
                        spinner.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                spinner.setSelection(freemiun.position,true);
                                onRangeSelected(freemiun.position,freemiun);

                            }
                        },250);

                    }
                }
        );
    }

    /**
     * Update UI once a new Age Range is selected
     *
     * @param range
     */
    private void onRangeSelected(int position,AgeRangeFilterResponse.Range range) {

        selectedRange = range;
        categoryUIArrayAdapter.setData(selectedRange.categories);
        // onBtnUseDefaultClicked resets and clears all pending states, so switching ranges
        // discards toggles made under the previous range.
        onBtnUseDefaultClicked();

        //If the selected range is the profile's current role,
        //populate the category access state
        //from the role's categories list
        ProfileDetailResponse.Role role=  roleValueBinder.getValue();
        Utils.log(role.roleId+","+selectedRange.id);
        // When the role already uses this range, its categories become new Category objects with
        // setTmpState called, keyed by id. They are separate from the adapter's rows, and the
        // redraw picks them up through the lookup in doLabel.
        if(Utils.in( role.roleId,selectedRange.id)){
            if(role.categories!=null && !role.categories.isEmpty()){
                for (ProfileDetailResponse.Category cat :role.categories){
                    AgeRangeFilterResponse.Category tmp=new AgeRangeFilterResponse.Category();
                    tmp.id=cat.id;
                    tmp.access=cat.access;
                    tmp.title=cat.title;
                    tmp.setTmpState();
                    selectedCategories.put(cat.id,tmp);
                }
            }
            categoryUIArrayAdapter.notifyDataSetChanged();
        }

    }

    private void _onStateChanged(int pos) {
        AgeRangeFilterResponse.Category category = categoryUIArrayAdapter.getItem(pos);
        // The current state comes from the row's tmp state or its access. A pending entry for the
        // same id overrides both, so repeated clicks flip from the last shown state.
        String access = category.getTmpState()!=null?category.getTmpState():category.access;

        if(selectedCategories.containsKey(category.id)){
            access=selectedCategories.get(category.id).getTmpState();
        }


        // Categories marked as BLOCKED_PERMANENTLY doesn't allow access change
        if (Utils.in(access,"BLOCKED_PERMANENTLY" ))
            return;

        // Toggle rule: ok in any case becomes BLOCKED, and anything else becomes OK. For example,
        // a row shown as BLOCKED becomes OK, and a second click makes it BLOCKED again.
        category.setTmpState(Utils.in(access.toLowerCase(),"ok")?"BLOCKED":"OK");

        Utils.log("ACCESS: "+access+","+category.getTmpState());

        if (category.getTmpState()==null) {
           selectedCategories.remove(category.id);
        } else {
           // The adapter's own category replaces any seeded entry for this id, so the map now
           // holds the toggled object.
           selectedCategories.put(category.id, category);
        }
        categoryUIArrayAdapter.notifyDataSetChanged();
    }
    /*
    Allowed vs. Blocked manuver
     */
    private void onStateChanged(final int pos) {

        // Only the first callback toggles the row; the second does nothing.
        Utils.checkPlan("", activity, new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        _onStateChanged(pos);
                    }
                },
                new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {

                    }
                }
        );
    }


    @OnClick(R.id.tracto_btn_use_default)
    void onBtnUseDefaultClicked() {

        // Each pending entry's tmp state is set back to its own access before the map is cleared,
        // then the rows are redrawn with their defaults.
        for (String key : selectedCategories.keySet()) {
            AgeRangeFilterResponse.Category value = selectedCategories.get(key);
            value.setTmpState(value.access);
        }
        selectedCategories.clear();
        categoryUIArrayAdapter.notifyDataSetChanged();

    }


    private void onSaved(ProfileDetailResponse.Role role, AgeRangeFilterChangeResponse response){
        // role.categories is rebuilt only from the server response; the local pending map supplies
        // nothing but titles.
        final List<AgeRangeFilterChangeResponse.Category> newCategories=response.role.categories;
        role.categories.clear();

        Utils.log(new Gson().toJson(selectedCategories));

        Utils.log(new Gson().toJson(response));

        if(newCategories!=null)
            for (AgeRangeFilterChangeResponse.Category newCat : newCategories){
                ProfileDetailResponse.Category cat =new ProfileDetailResponse.Category();

               // Access "1" or "ok" in any case becomes "OK"; anything else becomes "blocked".
               if( Utils.in(newCat.access.toLowerCase(),"1","ok")){
                   cat.access="OK";
               }else
                   cat.access="blocked";

                cat.id=newCat.catId;
                // Titles are looked up in selectedCategories, so each returned catId is expected
                // to be a key there.
                cat.title=selectedCategories.get(newCat.catId).title;

                role.categories.add(cat);
            }

        // The same role object that was changed before the request is passed to the listener, and
        // the dialog is then dismissed.
        roleChangeListener.onValueChanged(role);

        onBtnCancelClicked();
    }

    @OnClick(value = R.id.button_save_filter_level, fromTouch = true)
    void onBtnSaveClicked() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(activity);
        List<AgeRangeFilterResponse.Category> list = new LinkedList<>();
        // Values are collected in HashMap iteration order, so the order of categories in the
        // request is not fixed.
        for (String key : selectedCategories.keySet()) {
            list.add(selectedCategories.get(key));
        }
        ProfileDto profile=profileDtoIValueBinder.getValue();
        final ProfileDetailResponse.Role role=roleValueBinder.getValue();
        // The role is updated in place before the request, so it carries the new range; a failed
        // save puts the old one back.
        final String oldRoleId=role.roleId, oldTitle=role.title;
        role.roleId=selectedRange.id;
        role.title=selectedRange.title;
        // onStarted does nothing, so no progress indicator is shown during the request.
        endpoint.doSetFilterLevelEx(profile, role,list, new IResponseHandler<AgeRangeFilterChangeResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(AgeRangeFilterChangeResponse ageRangeFilterChangeResponse) {
                // A response that reports failure is routed into onFailure with its status and
                // message. Both failure paths therefore restore the role, show the message and
                // close the dialog.
                if(ageRangeFilterChangeResponse.isSuccessful()){
                    onSaved(role,ageRangeFilterChangeResponse);
                }else{
                    onFailure(ageRangeFilterChangeResponse.status,new Exception(ageRangeFilterChangeResponse.message));
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable ex) {
                role.roleId=oldRoleId;
                role.title=oldTitle;
                Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
                onBtnCancelClicked();
            }
        });
    }

    @OnClick(R.id.button_cancel_filter_level)
    void onBtnCancelClicked() {
        // Dismisses only if the dialog is showing. Nothing is cleared here, because show clears
        // selectedCategories the next time it opens.
        if (dlg != null && dlg.isShowing())
            dlg.dismiss();
    }
}
