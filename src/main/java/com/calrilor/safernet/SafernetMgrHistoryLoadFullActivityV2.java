/*
 * Shows a profile's activity history for one type as a paged list grouped by day, where each row
 * can expand to show its grouped entries and reveal a remove button. onPostCreate reads the
 * profile and type from the intent, builds the adapter and footer in setup, then loads page 1.
 * Each successful page is added as nodes to the shared root, flattened into data and handed to the
 * adapter, whose notifyDataSetChanged switches between the list and the empty message. The footer
 * loader moves page forward and fetches the next page, stepping back if the request fails.
 * Removing a row or clearing everything first asks for confirmation, then calls the remote
 * endpoint under a progress dialog, and changes the local lists only after a successful response.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ImageViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.ProfileActiviesResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.wr.Node;
import com.calrilor.safernet.wr.Root;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.cachapa.expandablelayout.ExpandableLayout;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SafernetMgrHistoryLoadFullActivityV2 extends SafernetBaseActivity {
    /**
     * Created in setup; load's callbacks check it for null before bringing back the loader button.
     */
    FooterHolder footerHolder;
    /**
     * Parses item timestamps in toShort; dest then formats the parsed time on a 12-hour clock with
     * an AM/PM marker, both in the default locale.
     */
    private SimpleDateFormat src = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat dest = new SimpleDateFormat("hh:mm a");

    @Bind(android.R.id.list)
    StickyListHeadersListView lv;
    @Bind(R.id.refresher)
    SwipeRefreshLayout refresher;
    ProfileDto profile;
    @Bind(R.id.toolbar_title)
    TextView title;
    @Bind(R.id.txt_no_activity)
    TextView txtNoActivity;
    private LoadFullAdapter adapter;
    /**
     * Adapter positions whose remove button is slid into view, so doLabel starts the slide only
     * when the expanded state changes, not on every rebind.
     */
    private Map<Integer, ProfileActivityNode> swipes = new HashMap<>();

    /**
     * Request type sent to the server, replaced in onPostCreate by the intent's "type" extra; when
     * isBlock holds it changes the remove and clear scope and the device icon tint.
     */
    String type = "normal";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_mgr_activity_safernet_mgr_history_load_full);
        DepInjector.bind(this);
        title.setGravity(Gravity.LEFT);
        title.setText("Entourage");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.z_mgr_notif_mnu,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the clear-all item is handled here; every item still goes on to the superclass.
        if(item.getItemId()==R.id.mnu_clear_all){
            askToClearAll();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks before clearing only when there is something to clear; with no adapter yet or an empty
     * list it just toasts the text of the empty-list label.
     */
    private void askToClearAll() {
        if(adapter!=null){
            if( !adapter.getData().isEmpty()){
                // Of the three callbacks, only the second acts, starting the server-side clear;
                // the first and third leave everything as it is.
                Utils.showConfirmDialog(this,"","Are you sure you want to clear all data?",R.color.z_mgr_text_color_normal,R.color.z_mgr_color_background,R.color.z_mgr_text_color_normal,
                        "Yes", "No",
                        new Utils.IConfirmable() {
                            @Override
                            public void onConfirm() {
                            }
                        },
                        new Utils.IConfirmable() {
                            @Override
                            public void onConfirm() {
                                doClearAll();
                            }
                        },
                        new Utils.IConfirmable() {
                            @Override
                            public void onConfirm() {
                            }
                        });

                // Returning here limits the empty-list toast to the cases where no dialog was
                // shown.
                return;
            }
        }
        Toast.makeText(getApplicationContext(),txtNoActivity.getText().toString(),Toast.LENGTH_LONG).show();
    }

    /**
     * Empties the adapter's list after the server has confirmed; root is not touched here.
     */
    private void onClearedAll() {
        adapter.getData().clear();
        adapter.notifyDataSetChanged();
    }

    private void doClearAll() {

        final SafernetMgrHistoryLoadFullActivityV2 ctx = this;

        // Clears the profile's activity for the scope from _getType on the server, with a progress
        // dialog open from onStarted until a response arrives.
        RemoteEndpointFactory.create(getApplicationContext()).doClearAllActivity(profile.profileId,_getType(), new IResponseHandler<ApiBaseResponse>() {
            Utils.ICloseable dialog;
            @Override
            public void onStarted() {
                dialog=Utils.showProgressDialog(ctx);
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                // An unsuccessful response is passed to onFailure with its code and message, so
                // both error paths close the dialog and show a toast in the same way.
                if(response.isSuccessful()){
                    dialog.close();
                    onClearedAll();
                }
                else
                    onFailure(response.code,new Exception(response.message));
            }

            @Override
            public void onFailure(int status, Throwable e) {
                dialog.close();
                Toast.makeText(ctx,e.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The profile arrives as JSON in the "profile" extra and is parsed with Gson; it must be
        // set before load, which passes it to the endpoint, and before any remove or clear call
        // reads profileId.
        String profileJson = getIntent().getStringExtra("profile");
        type = getIntent().getStringExtra("type");
        profile = new Gson().fromJson(profileJson,ProfileDto.class);
        setup();
        // Loads the first page; page still holds its initial 1 here.
        load(page);
        checkAd();
    }

    /**
     * Builds one child row per grouped element of an expanded node. Domain and time come from each
     * element, but indicator visibility and the device block come from the parent's item, so every
     * child shows the parent's device, and the icon here is not tinted.
     */
    private void drawRows(ProfileActivityNode current, ViewGroup container) {
        for(Node element : current.elements){
            final View child = getLayoutInflater().inflate(R.layout.z_mgr_activity_safernet_mgr_history_load_full_item_v22,container,false);
            final TextView txtName = child.findViewById(android.R.id.text1);
            txtName.setText(element.getDomain());

            final TextView txtDate = child.findViewById(android.R.id.text2);
            txtDate.setText(toShort(element.getDateTimeAsString()));

            final TextView txtWri = child.findViewById(R.id.wri_indicator);
            final CircleImageView indicator = child.findViewById(R.id.wri_color);

            // A repu of -1 hides the indicator; any other value shows it.
            child.findViewById(R.id.wri_indicator).setVisibility(current.item.repu==-1?View.GONE:View.VISIBLE);
            int repu = current.item.repu;

            View deviceContainer = child.findViewById(R.id.wr_device_info);
            if(Utils.isEmptyString(current.item.type)){
                deviceContainer.setVisibility(View.GONE);
            }else{
                int iconres = Utils.getDeviceIcon(current.item.type);

                ImageView dtype = deviceContainer.findViewById(R.id.ic_device_type);
                dtype.setImageResource(iconres);

                String name  = current.item.deviceName + " (" + Utils.cap(current.item.vendor) + ")";

                ((TextView)deviceContainer.findViewById(R.id.txt_device_name)).setText(name);
                deviceContainer.setVisibility(View.VISIBLE);
            }

            // The row was inflated with attachToRoot false, so it has to be added here.
            container.addView(child);
        }
    }

    /**
     * Turns a full timestamp into a short time; for example, a value ending in 14:05:00 becomes "@
     * 02:05 PM" in an English locale. Any parse failure, including null input, returns the input
     * unchanged.
     */
    private String toShort(String dateStr){
        try{
            Date date  = src.parse(dateStr);
            return "@ " + dest.format(date);
        }catch(Exception e){

        }
        return dateStr;
    }

    /**
     * Must run before load, because it creates the adapter that draw fills and the footerHolder
     * that load's callbacks restore.
     */
    private void setup() {
        refresher.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        // The adapter starts with an empty list; draw later passes in data through setData.
        adapter = new LoadFullAdapter(this,R.layout.z_mgr_activity_safernet_mgr_history_load_full_item_v2,new ArrayList<ProfileActivityNode>()) {
             @Override
            public void onDataChanged(int size) {
                // Runs on every notifyDataSetChanged, so exactly one of the list and the empty
                // message is visible.
                lv.setVisibility(size>0?View.VISIBLE:View.GONE);
                txtNoActivity.setVisibility(size==0?View.VISIBLE:View.GONE);
            }
        };

        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileActivityNode>() {
            @Override
            public int[] getViewIds(int position, ProfileActivityNode item, View child) {
                // doLabel fetches these views by their index in this array, so this order fixes
                // indexes 0 to 11 used below.
                return new int[]{
                        android.R.id.text1,
                        android.R.id.text2,
                        R.id.btn_arrow,
                        R.id.wr_item_expander,
                        R.id.wr_item,
                        R.id.btn_rm,
                        R.id.wri_indicator,
                        R.id.wri_color,
                        R.id.wr_wri_indicator,
                        R.id.wr_device_info,
                        R.id.ic_device_type,
                        R.id.txt_device_name
                };
            }

            @Override
            public void doLabel(final int position,UIArrayAdapter.UIViewHolder holder, View layer, ViewGroup parent, final ProfileActivityNode current, List<ProfileActivityNode> data) {
                final TextView txtName = holder.getViewById(0);
                final TextView txtDate = holder.getViewById(1);
                final ImageView iArrow = holder.getViewById(2);

                final TextView txtWri = holder.getViewById(6);
                final CircleImageView indicator = holder.getViewById(7);


                // Index 8, wr_wri_indicator, is hidden on every bind.
                holder.getViewById(8).setVisibility(View.GONE);
                final int repu = current.item.repu;

                final View btnRm = holder.getViewById(5);

                txtName.setText(current.item.domain);
                txtDate.setText(toShort(current.item.date));

                // The arrow toggles expansion just like a row tap; the rebind from
                // notifyDataSetChanged then applies the new state below.
                iArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        current.expanded = !current.expanded;
                        adapter.notifyDataSetChanged();
                    }
                });
                final ExpandableLayout expandable = holder.getViewById(3);
                final ViewGroup expanderContent = holder.getViewById(4);


                // Child rows are cleared and rebuilt on every bind so repeated binds don't stack
                // duplicates; expand(false) skips the layout's own animation.
                if(current.expanded){
                    expanderContent.removeAllViews();
                    drawRows(current, expanderContent);
                    expandable.expand(false);
                    iArrow.animate().setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).rotation(360).start();
                    // The remove button slides in only on the first bind after expanding; swipes
                    // records the position so later binds leave the slid view alone.
                    if(!swipes.containsKey(position)){
                        swipes.put(position,current);
                        showBtnRm(position, current, txtWri,btnRm);
                    }
                }

                // Collapsing reverses this: the arrow turns to 270 degrees, and if the button was
                // revealed at this position it slides back and its click goes back to toggling the
                // row.
                if(!current.expanded){
                    expandable.collapse(false);
                    expanderContent.removeAllViews();
                    iArrow.animate().setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).rotation(270).start();
                    if(swipes.containsKey(position)){
                        swipes.remove(position);
                        hideBtnRm(position, current, txtWri, btnRm);
                    }
                }

                // Rows with grouped elements get the down arrow and rows without them get the
                // circle icon, but the arrow toggles both kinds.
                if(current.elements != null && !current.elements.isEmpty())
                    iArrow.setImageResource(R.mipmap.ic_safer_arrow_down);
                else
                    iArrow.setImageResource(R.mipmap.ic_safer_w_circle);

                View deviceContainer = holder.getViewByResId(R.id.wr_device_info);
                if(Utils.isEmptyString(current.item.type)){
                    deviceContainer.setVisibility(View.GONE);
                }else{
                    // setDeviceIcon tints the icon red when isBlock holds and with the soft active
                    // color otherwise; the label is deviceName followed by Utils.cap of the vendor
                    // in parentheses.
                    setDeviceIcon((ImageView) holder.getViewByResId(R.id.ic_device_type), current.item.type);
                    String name  = current.item.deviceName + " (" + Utils.cap(current.item.vendor) + ")";

                    ((TextView)holder.getViewByResId(R.id.txt_device_name)).setText(name);
                    deviceContainer.setVisibility(View.VISIBLE);
                }

            }
        });

        // Inflated once and added before setAdapter; it holds the load-more button and the
        // spinner.
        final View footer = getLayoutInflater().inflate(R.layout.z_mgr_lv_footer_loader,null,false);
        lv.addFooterView(footer,null,true);
        // FooterHolder shows the spinner before it runs this action.
        footerHolder = new FooterHolder(
                new IAction() {
                    @Override
                    public void onAction() {
                        // Moves to the next page before loading it, so page holds the last page
                        // requested; a failed request steps it back.
                        SafernetMgrHistoryLoadFullActivityV2.this.page++;
                        load(page);
                    }
                }
        );
        // hold shows the spinner at once, matching the first page load started in onPostCreate.
        footerHolder.hold(footer);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(view == footer){
                    footerHolder.onBtnLoaderClicked();
                }
            }
        });
        lv.setAdapter(adapter);

        // Positions below the adapter count are data rows and toggle expansion; a tap on the
        // footer view loads the next page.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if(position<adapter.getCount()){
                    ProfileActivityNode current = adapter.getItem(position);
                    SafernetMgrHistoryLoadFullActivityV2.this.onItemClicked(position, current);
                }else if(view == footer){
                    footerHolder.onBtnLoaderClicked();
                }
            }
        });
    }

    /**
     * Toggles expansion and rebinds; the remove button follows through doLabel's swipes check.
     */
    private void onItemClicked(int position, ProfileActivityNode current) {
        current.expanded=!current.expanded;
        adapter.notifyDataSetChanged();
    }

    // Slides the row content left by the remove button's width to reveal it, or back to hide it.
    private void animateBtnRm(View toTransition, View btnRm,boolean show){
        // Uses the button's laid-out width; a button not yet laid out has width 0, so the slide
        // moves nothing.
        int width = btnRm.getWidth();
        TranslateAnimation animation=null;
        if(show)
            animation = new TranslateAnimation(0, -width ,0 ,0);
        else
            animation = new TranslateAnimation(-width , 0 ,0 ,0);

        // fillAfter keeps the content at its final offset after the 200 ms run, because a view
        // animation does not move the view's real layout position.
        animation.setFillAfter(true);
        animation.setDuration(200);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());

        toTransition.startAnimation(animation);

    }

    /**
     * Slides the content back and rebinds the remove button to toggle the row instead of asking to
     * remove.
     */
    private void hideBtnRm(final int position, final ProfileActivityNode current,final View toTransition, View btnRm) {
        btnRm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClicked(position,current);
            }
        });
        animateBtnRm(toTransition, btnRm, false);
    }
    /**
     * Slides the content left and makes the revealed button open the removal confirmation for this
     * node.
     */
    private void showBtnRm(final int position, final ProfileActivityNode current,final View toTransition,final View  btnRm) {
        btnRm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRemoveBtnClicked(position,current,toTransition,btnRm);
            }
        });
        animateBtnRm(toTransition, btnRm, true);
    }

    /**
     * Used when removal is declined: it forgets the revealed position and slides the button away,
     * while the row stays expanded.
     */
    private void swipeBack(int position, ProfileActivityNode current, View toTransition, View btnRm) {
        swipes.remove(position);
        hideBtnRm(position, current, toTransition, btnRm);
    }

    /**
     * The second callback removes the node; the other two only slide the button away.
     */
    private void onRemoveBtnClicked(final int position, final ProfileActivityNode current,final View toTransition,final View btnRm) {
        Utils.showConfirmDialog(this,"", "Are you sure to remove '" + current.getDomain() + "' from the list?",
                R.color.z_mgr_text_color_normal,
                R.color.mgr_red_2,
                R.color.z_mgr_text_color_normal,
                "Yes", "No",
                new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        swipeBack(position, current, toTransition, btnRm);
                    }
                },
                new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        doRemoveEntourage(position,current, toTransition, btnRm);
                    }
                },
                new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        swipeBack(position, current, toTransition, btnRm);
                    }
                });
    }

    /**
     * List node wrapping one server activity; expanded is the per-row state read by doLabel, and
     * the inherited elements hold the grouped entries that drawRows shows.
     */
    public static class ProfileActivityNode extends Node {
        public boolean expanded = false;
        public Boolean swiped;

        public ProfileActivityNode(ProfileActiviesResponse.ProfileActivity activityElement) {
            item = activityElement;
        }

        private ProfileActiviesResponse.ProfileActivity item;

        /**
         * Exchanges only the wrapped activities with another ProfileActivityNode; expanded, swiped
         * and elements stay in place, and any other Node type is ignored.
         */
        @Override
        public void swap(Node toClone) {
            if(toClone instanceof ProfileActivityNode){
                ProfileActivityNode target = (ProfileActivityNode) toClone;
                ProfileActiviesResponse.ProfileActivity item = this.item;
                this.item = target.item;

                target.item = item;
            }
        }

        @Override
        public long getId() {
            return item.id;
        }

        @Override
        public String getDomain() {
            return item.domain;
        }

        /**
         * Parses the same yyyy-MM-dd HH:mm:ss form in the default time zone into epoch
         * milliseconds; an unparsable date is logged and gives -1.
         */
        @Override
        public long getDateTime() {
            try {
                SimpleDateFormat src = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date utc = src.parse(item.date);
                return utc.getTime();
            } catch (Exception e) {
                Utils.log("ERR",e);
                return -1;
            }
        }

        @Override
        public String getDateTimeAsString() {
            return item.date;
        }

    }

    /**
     * Adapter base that reports the item count after every change through onDataChanged and
     * supplies the sticky day headers.
     */
    public static abstract class LoadFullAdapter extends UIArrayAdapter<ProfileActivityNode> implements StickyListHeadersAdapter {
         @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            onDataChanged(getCount());
        }

        public abstract  void onDataChanged(int size);

        private Activity activity;
        public LoadFullAdapter(Activity activity, int itemLayoutId, List<ProfileActivityNode> elements) {
            super(activity, itemLayoutId, elements);
            this.activity = activity;
        }

        /**
         * Shows the first ten characters of the item's date, its day part, reformatted as month
         * abbreviation, day and year in the default locale, or the raw day string if parsing
         * fails. A date shorter than ten characters makes substring throw.
         */
        @Override
        public View getHeaderView(int i, View convertView, ViewGroup viewGroup) {
            ProfileActivityNode item = getItem(i);
            View headerLayer = null;
            if(convertView != null)
                headerLayer = convertView;
            else
                headerLayer = activity.getLayoutInflater().inflate(R.layout.z_mgr_history_header,viewGroup, false);

            TextView txtHeader = headerLayer.findViewById(android.R.id.title);
            SimpleDateFormat src = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String day = item.item.date.substring(0,10);
            try {
                Date when = src.parse(day);
                src = new SimpleDateFormat("MMM d, yyyy",Locale.getDefault());
                day = src.format(when);
                txtHeader.setText(day);

            } catch (Exception e) {
                txtHeader.setText(day);
            }
            return headerLayer;
        }

        /**
         * Rows share a header when their day prefixes are equal, since equal strings give equal
         * hashCodes.
         */
        @Override
        public long getHeaderId(int i) {
            ProfileActivityNode item = getItem(i);
            return item.item.date.substring(0,10).hashCode();
        }

        /**
         * Data rows use their position as id; positions past the data, such as the footer, get -1.
         */
        @Override
        public long getItemId(int position) {
            if(position < getCount())
                return position;
            return -1;
        }
    }

    private interface IAction {
        void onAction();
    }

    /**
     * Switches the list footer between the load-more button and the spinner, and runs the load
     * action on a tap.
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

        /**
         * Binds the footer's views; it must run before onBtnLoaderClicked or complete, which use
         * them.
         */
        void hold(View footer) {
            DepInjector.bind(this,footer);
            btnLoader.setVisibility(View.GONE);
            uiLoader.setVisibility(View.VISIBLE);
        }

        @OnClick(fromTouch = false, value = R.id.btn_loader)
        void onBtnLoaderClicked() {
            btnLoader.setVisibility(View.GONE);
            uiLoader.setVisibility(View.VISIBLE);
            action.onAction();
        }

        /**
         * load's callbacks call this after every response, success or failure, so the button comes
         * back for the next page.
         */
        public void complete() {
            uiLoader.setVisibility(View.GONE);
            btnLoader.setVisibility(View.VISIBLE);
        }
    }

    private void setDeviceIcon(ImageView dtype, String typeId) {
        int iconres = Utils.getDeviceIcon(typeId);
        dtype.setImageResource(iconres);
        ImageViewCompat.setImageTintList(dtype,ColorStateList.valueOf(Utils.getColor(isBlock()?R.color.mgr_red_2:R.color.z_mgr_mgmt_soft_active,this)));
    }

    private boolean isBlock(){
        return Utils.in(type,new String[]{"block","BLOCK"});
    }

    /**
     * Scope sent with clear and remove calls: entourage_protect when isBlock holds,
     * entourage_activity otherwise.
     */
    private String _getType(){
        return isBlock()?"entourage_protect":"entourage_activity";
    }

    /**
     * Removes a node and all of its grouped entries on the server for that day and scope.
     */
    private void doRemoveEntourage(final int position,final ProfileActivityNode current,View toTransition, View btnRm) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        // The first ten characters of the timestamp, its day part, are sent as the day of the
        // removal.
        String day = current.getDateTimeAsString().substring(0,10);
        // Comma-separated ids of the item and all of its grouped elements
        String idList = current.item.id + ",";

        if(current.elements!=null){
            for(Node element : current.elements)
                idList += element.getId() + ",";
        }
        final String activityType = _getType();
        // Drops the trailing comma: item 7 with elements 8 and 9 builds "7,8,9," and sends
        // "7,8,9"; with no elements it sends just "7".
        String ids = idList.substring(0,idList.length()-1);
        final SafernetMgrHistoryLoadFullActivityV2 ctx = this;

        endpoint.doRemoveActivity(profile.profileId,current.item.domain,day,activityType,ids,new IResponseHandler<ApiBaseResponse>() {
            Utils.ICloseable dialog;
            @Override
            public void onStarted() {
                dialog=Utils.showProgressDialog(ctx);
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                // The row leaves the local lists only after the server reports success; otherwise
                // onFailure toasts, and the row and its revealed button stay as they are.
                if(response.isSuccessful()){
                    dialog.close();
                    onRemoved(position,current,toTransition,btnRm);
                }
                else
                    onFailure(response.code,new Exception(response.message));
            }

            @Override
            public void onFailure(int status, Throwable e) {
                dialog.close();
                Toast.makeText(ctx,e.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onRemoved(final  int position,ProfileActivityNode current, View toTransition, View btnRm) {
        // Runs 250 ms later, just after the 200 ms slide. The node also leaves its group in root,
        // which the next page's fill rebuilds data from.
        lv.postDelayed(new Runnable() {
            @Override
            public void run() {
                // getSuffix is the key of the node's group in root.nodes.
                root.nodes.get(current.getSuffix()).remove(current);
                data.remove(position);
                adapter.notifyDataSetChanged();
            }
        },250);
    }

    /**
     * Holds the last page requested; load's failure path sets it back.
     */
    int page = 1;
    /**
     * The parameter shadows the field, so the callbacks see the page this call asked for even if
     * the field changes in the meantime.
     */
    private void load(int page) {
        final SafernetMgrHistoryLoadFullActivityV2 ctx = this;
        RemoteEndpointFactory.create(this).getProfileActivites(profile,type,page,true, new IResponseHandler<ProfileActiviesResponse>() {
            @Override
            public void onStarted() {
                // The refresher is enabled only to show its spinner during a load; onDone disables
                // it again, so it can't be pulled between loads.
                refresher.setEnabled(true);
                refresher.setRefreshing(true);
                txtNoActivity.setVisibility(View.GONE);
            }

            private void onDone(){
                refresher.setRefreshing(false);
                refresher.setEnabled(false);
            }

            @Override
            public void onSuccess(ProfileActiviesResponse activites) {
                if(footerHolder!=null){
                    footerHolder.complete();
                }
                if(activites.isSuccessful()){
                    onDone();
                    draw(activites);
                }
                else
                    onFailure(activites.status,new Exception(activites.message));
            }

            @Override
            public void onFailure(int status, Throwable e) {
                onDone();
                // The button comes back, and its next tap asks for the failed page again.
                if(footerHolder!=null){
                    footerHolder.complete();
                }
                // Uses the parameter, not the field: a failed load(3) sets the field to 2.
                ctx.page = page-1;
                Toast.makeText(ctx,e.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Root collects the nodes of every loaded page, grouped by suffix in root.nodes; data is the
     * flat list the adapter shows, filled from root.
     */
    Root<ProfileActivityNode> root = new Root<ProfileActivityNode>();
    List<ProfileActivityNode> data = new LinkedList<>();

    private void createNodes(ProfileActiviesResponse activites) {
        for(ProfileActiviesResponse.ProfileActivity activity : activites.activities){
            ProfileActivityNode node  = new ProfileActivityNode(activity);
            // A node that root.add rejects is logged and skipped, so the rest of the page still
            // loads.
            try {
                root.add(node);
            } catch (Exception e) {
                Utils.log("ERR",e);
            }
        }
        root.fill(data);
    }

    /**
     * Adds the page to root, refills data and rebinds; the visibility switch below repeats what
     * onDataChanged already does.
     */
    private void draw(ProfileActiviesResponse activites) {
        createNodes(activites);
        adapter.setData(data);
        adapter.notifyDataSetChanged();
        if(adapter.getData().size()==0){
            lv.setVisibility(View.GONE);
            txtNoActivity.setVisibility(View.VISIBLE);
        }else{
            lv.setVisibility(View.VISIBLE);
            txtNoActivity.setVisibility(View.GONE);
        }
    }

    private void checkAd() {
        initAdMobIfPossible(true);
    }
}
