/*
 * Shows a profile's activity history as a paged list with sticky day headers. onPostCreate reads
 * the profile JSON and type from the intent, builds the adapter and footer, then loads page 1.
 * Each footer tap bumps page and loads the next page, whose rows are appended to the adapter. The
 * swipe refresher only serves as a loading indicator and is enabled just while a request runs. The
 * footer switches between its spinner and its load button around each request.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ProfileActiviesResponse;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SafernetMgrHistoryLoadFullActivity extends SafernetBaseActivity {

    @Bind(android.R.id.list)
    StickyListHeadersListView lv;
    @Bind(R.id.refresher)
    SwipeRefreshLayout refresher;
    @Bind(R.id.txt_no_activity)
    TextView txtNoActivity;

    /**
     * Replaced in onPostCreate by the "type" extra, which is null if the intent lacks it.
     */
    String type = "normal";
    ProfileDto profile;
    private LoadFullAdapter adapter;
    @Bind(R.id.toolbar_title)
    TextView title;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_mgr_activity_safernet_mgr_history_load_full);
        DepInjector.bind(this);
        title.setGravity(Gravity.LEFT);
        title.setText("Entourage");
    }

    /**
     * Pages start at 1 and advance only through the footer loader; a failed page steps it back.
     */
    int page =1;
    FooterHolder footerHolder;
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        String profileJson = getIntent().getStringExtra("profile");
        type= getIntent().getStringExtra("type");
        profile = new Gson().fromJson(profileJson, ProfileDto.class);
        setup();
        load(page);


    }

    private void setup() {
        refresher.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        (adapter = new LoadFullAdapter(this,R.layout.z_mgr_activity_safernet_mgr_history_load_full_item,new ArrayList<ProfileActiviesResponse.ProfileActivity>()){
            @Override
            public void onDataChanged(int count) {
                // Called after every notifyDataSetChanged, so an empty list swaps in the "no
                // activity" text.
                lv.setVisibility(count>0?View.VISIBLE:View.GONE);
                txtNoActivity.setVisibility(count!=0?View.GONE:View.VISIBLE);

            }
        }).setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileActiviesResponse.ProfileActivity>() {
            private SimpleDateFormat src = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            private SimpleDateFormat dest = new SimpleDateFormat("hh:mm a");
            // A value like "yyyy-MM-dd HH:mm:ss" becomes "@ " plus a 12-hour time such as "@ 03:45
            // PM"; a string that fails to parse is returned unchanged.
            private String toShort(String srcStr){
                String destStr = srcStr;
                try {
                    Date date = src.parse(srcStr);
                    destStr = "@ "+dest.format(date);

                } catch (Exception e) {
                }
                return destStr;
            }
            @Override
            public int[] getViewIds(int position, ProfileActiviesResponse.ProfileActivity item, View inf) {
                // The array order sets the indexes used by getViewById: 0 is text1 (domain) and 1
                // is text2 (time).
                return new int[]{android.R.id.text1,android.R.id.text2,R.id.wr_device_info,R.id.ic_device_type,R.id.txt_device_name};
            }

            @Override
            public void doLabel(int i, UIArrayAdapter.UIViewHolder holder, View view, ViewGroup parent, ProfileActiviesResponse.ProfileActivity item, List<ProfileActiviesResponse.ProfileActivity> items) {
                ((TextView)holder.getViewById(0)).setText(item.domain);
                ((TextView)holder.getViewById(1)).setText(toShort(item.date));
                View wrDeviceInfo = holder.getViewByResId(R.id.wr_device_info);

                // Rows without a device type hide the whole device block. Otherwise it shows the
                // type icon and the device name followed by the vendor in parentheses.
                if(Utils.isEmptyString(item.type)){
                    wrDeviceInfo.setVisibility(View.GONE);
                }else{
                    int deviceIcon = Utils.getDeviceIcon(item.type);
                    ((ImageView)holder.getViewByResId(R.id.ic_device_type)).setImageResource(deviceIcon);
                    String deviceName = item.deviceName+" ("+Utils.cap(item.vendor)+")";
                    ((TextView)holder.getViewByResId(R.id.txt_device_name)).setText(deviceName);
                    wrDeviceInfo.setVisibility(View.VISIBLE);
                }



            }
        });
        View footer =getLayoutInflater().inflate(R.layout.z_mgr_lv_footer_loader,null,false);
        // The footer is added as a selectable row so that tapping it reaches the item click
        // listener below.
        lv.addFooterView(footer,null,true);
        footerHolder = new FooterHolder(new IAction() {
            @Override
            public void onAction() {
                // The field is bumped before the request; a failure in load steps it back.
                page++;
                load(page);
            }
        });
        // The footer starts in the spinner state, matching the first page that onPostCreate
        // requests right after setup.
        footerHolder.hold(footer);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Tapping anywhere on the footer row acts like tapping its button.
                if(view==footer){
                    footerHolder.onBtnLoaderClicked();
                }
            }
        });

        lv.setAdapter(adapter);
    }


    private void load(int page){
        // The parameter page shadows the field, so ctx is needed to write the field back on
        // failure.
        SafernetMgrHistoryLoadFullActivity ctx = this;
        RemoteEndpointFactory.create(this).getProfileActivites(profile, type, page,true, new IResponseHandler<ProfileActiviesResponse>() {
            @Override
            public void onStarted() {
                // The refresher is enabled only during a request, which keeps pull-to-refresh off
                // the rest of the time.
                refresher.setEnabled(true);
                refresher.setRefreshing(true);
            }

            private void onDone(){
                refresher.setRefreshing(false);
                refresher.setEnabled(false);
            }

            @Override
            public void onSuccess(ProfileActiviesResponse response) {
                // The footer button returns after any answer, whether or not it succeeded.
                if(footerHolder!=null){
                    footerHolder.complete();
                }

                if(response.isSuccessful()) {
                    onDone();
                    draw(response);
                }else{
                    onFailure(response.status,new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                onDone();
                // The button comes back, and its next tap asks for the failed page again.
                if(footerHolder!=null){
                    footerHolder.complete();
                }
                // If page 3 fails the field goes back to 2, and the next tap raises it to 3 again;
                // a failed first page leaves 0, so the next tap asks for 1.
                ctx.page = page-1;
                Toast.makeText(ctx,error.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }

    private void draw(ProfileActiviesResponse response) {
        // Rows are only ever appended, never replaced. The overridden notifyDataSetChanged then
        // updates the empty-state views.
        adapter.getData().addAll(response.activities);
        adapter.notifyDataSetChanged();
    }


    private interface IAction{
        void onAction();
    }

    /**
     * Holds the footer's load button and spinner; at most one of them is visible at a time.
     */
    public static class FooterHolder {
        private IAction action;
        @Bind(R.id.btn_loader)
        View btnLoader;
        @Bind(R.id.spin_kit)
        View uiLoader;
        FooterHolder(IAction action) {
            this.action = action;
        }

        void hold(View view){
            // Binds btnLoader and uiLoader from the footer view; the other methods need this call
            // first.
            DepInjector.bind(this,view);
            btnLoader.setVisibility(View.GONE);
            uiLoader.setVisibility(View.VISIBLE);
        }

        @OnClick(fromTouch = false, value = R.id.btn_loader)
        void onBtnLoaderClicked(){
            btnLoader.setVisibility(View.GONE);
            uiLoader.setVisibility(View.VISIBLE);
            action.onAction();
        }

        public void complete() {
            uiLoader.setVisibility(View.GONE);
            btnLoader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds date headers to the list adapter and reports the row count after each data change
     * through onDataChanged.
     */
    public static abstract class LoadFullAdapter extends UIArrayAdapter<ProfileActiviesResponse.ProfileActivity> implements StickyListHeadersAdapter{
        private Activity activity;

        public LoadFullAdapter(Activity activity, int resource, List<ProfileActiviesResponse.ProfileActivity> data) {
            super(activity, resource, data);
            this.activity=activity;

        }



        public abstract void onDataChanged(int size);

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // item.date must hold at least 10 characters, since both header methods take its first
            // 10.
            ProfileActiviesResponse.ProfileActivity item = getItem(position);

            if(convertView==null){
                convertView = activity.getLayoutInflater().inflate(R.layout.z_mgr_history_header,parent,false);
            }
            TextView tView= convertView.findViewById(android.R.id.title);
            // the date part of "yyyy-MM-dd HH:mm:ss"
            String dateStr = item.date.substring(0,10);
            SimpleDateFormat src = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                Date date = src.parse(dateStr);
                String destStr = new SimpleDateFormat("MMM d, yyyy",Locale.getDefault()).format(date);
                tView.setText(destStr);

            } catch (Exception e) {
                // If the date fails to parse, the raw first 10 characters are shown.
                tView.setText(dateStr);
            }

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            onDataChanged(getCount());
        }

        @Override
        public long getHeaderId(int i) {
            ProfileActiviesResponse.ProfileActivity item = getItem(i);

            // Rows with the same date prefix get the same id and so share one header.
            return item.date.substring(0,10).hashCode();
        }

        @Override
        public long getItemId(int position) {
            // Positions past the data, such as the footer row, get -1.
            if(position<getCount()){
                return position;
            }else{
                return -1;
            }
        }
    }
}
