/*
 * Shows one profile's devices as a list with a reputation gauge, a device-slot summary and a usage
 * bar for today, and runs the per-device actions. Data comes in two steps: load() fetches the
 * device list into response, then loadUserBoard() fetches user detail and stores its user board in
 * the saved login response, and both outcomes of that second call end in draw(). draw() copies the
 * devices into the bound profile, tells changeListener, updates the gauge, rebuilds the adapter
 * and calls init() to fill the slot and usage text. Row actions (rename, disconnect or delete,
 * pause, internet switch, location, MDM) call the remote endpoint, often behind Utils.checkPlan,
 * and on success change the local Device and refresh the adapter. startInit() defers its work
 * through initAction until onCreateView has bound the views.
 */
package com.calrilor.safernet.fr;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.kyleduo.switchbutton.SwitchButton;
import com.tapadoo.alerter.Alerter;
import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivity;
import com.calrilor.safernet.ZSafernetMgrMdmCtrlActivity;
import com.calrilor.safernet.ZsafernetMapActivity;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.UserDetailResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.fr.AccountFragment;
import com.calrilor.safernet.ui.fr.ProfileDetailFragment;
import com.calrilor.safernet.ui.geo.ZSafernetGeoFenceActivity;
import com.calrilor.safernet.ui.holder.DeviceActionsHolder;
import com.calrilor.safernet.ui.holder.DeviceBottomMenuHolder;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Built through create() rather than the constructor, because the three callbacks are set there
 * and later code calls valueBinder, changeListener and onTryToCollapseListener without null
 * checks.
 */
public class ZMonitorFragment extends ProfileDetailFragment {

    @Bind(android.R.id.list)
    ListView lv;

    /**
     * Container of the reputation gauge; draw() fades it in when an average exists and fades it
     * out when none does.
     */
    @Bind(R.id.wr_wri_indicator)
    View wrWri;

    @Bind(R.id.refresher)
    SwipeRefreshLayout refresher;

    /**
     * Bar for today's usage against the daily allowance, set in init().
     */
    @Bind(R.id.pbProgress)
    MaterialProgressBar pbUsage;

    /**
     * Reputation gauge bar, tinted with the colour for the average score and animated to that
     * score.
     */
    @Bind(R.id.wri_color)
    MaterialProgressBar imgWriColor;

    @Bind(R.id.txt_active_device)
    TextView txtActiveDevice;

    @Bind(R.id.txt_total_device)
    TextView txtTotalDevice;

    @Bind(R.id.wri_indicator)
    TextView txtWriIndicator;

    @Bind(R.id.txt_usage)
    TextView txtUsage;



    /**
     * Kept so the click listener built in showDeviceOptions can dismiss the dialog that holds it.
     */
    MaterialDialog deviceOptionsDialog = null;

    /**
     * Last successful device list. It is replaced only by a successful load, set to null by
     * clear(), and read by draw(), getUsage() and the pause-option dialog; onSelected reloads when
     * it is null or has no devices.
     */
    private DeviceListResponse response;
    /**
     * Rebuilt on each draw(); handlers that change a Device locally call notifyDataSetChanged on
     * it so the rows rebind.
     */
    private UIArrayAdapter<DeviceListResponse.Device> adapter;

    /**
     * Supplies the current ProfileDto on every read, so each method works on whatever profile the
     * host has bound at that moment.
     */
    private SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> valueBinder;

    private int selectedPosition;
    /**
     * Receives the bound profile after draw() has put the freshly loaded devices into it.
     */
    private AccountFragment.IValueListener<ProfileDto> changeListener;
    /**
     * Called with true whenever the list starts a touch scroll or a fling.
     */
    private AccountFragment.IValueListener<Boolean> onTryToCollapseListener;

    /**
     * Created on first use in showDeviceBottomsSheet and reused for later calls.
     */
    private DeviceBottomMenuHolder bottmMenuHolder;
    private IAction initAction = null;

    /**
     * Sets the binder and both listeners directly on the new instance; all three are needed, since
     * later code calls them without checking for null.
     */
    public static ZMonitorFragment create(
            SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> valueBinder,
            AccountFragment.IValueListener<ProfileDto> changeListener,
            AccountFragment.IValueListener<Boolean> onTryToCollapseListener
            ) {
        ZMonitorFragment frag = new ZMonitorFragment();
        frag.changeListener = changeListener;
        frag.valueBinder = valueBinder;
        frag.onTryToCollapseListener = onTryToCollapseListener;
        return frag;
    }

    /**
     * Cached root view; once it is set, onCreateView returns it again without inflating or binding
     * anew.
     */
    View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A second call reuses the view whose fields and listeners were already set, so the
        // injection and refresher setup run only once.
        if(null != mView){
            return mView;
        }

        mView = inflater.inflate(R.layout.z_mgr_fr_monitor, container, false);
        // Must come before any use of refresher or the other bound views, since this call fills
        // them.
        DepInjector.bind(this, mView);

        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh runs the whole chain again: device list, user board, then
                // draw().
                load();
            }
        });

        refresher.setColorSchemeColors(getFragmentActivity().getResources().getIntArray(R.array.google_colors));

        // Runs work that startInit() queued while the view was missing, now that the views it uses
        // are bound.
        if(null != initAction){
            initAction.doAction();
        }

        return mView;
    }

    /**
     * Turns the current response into the screen. It needs response to be non-null, and it ends by
     * calling init(), which reads the stored user board.
     */
    private void draw(){
        ProfileDto profileDto = valueBinder.getBoundValue();
        // The profile now holds the same list object as response, so later changes to a Device
        // object show through both.
        profileDto.devices = response.devices;

        double total =0.0;
        int scored =0;
        // Only devices with a repuH value count toward the average; a null score adds nothing to
        // total or scored.
        for(DeviceListResponse.Device device: response.devices){
            if(null != device.repuH) {
                scored++;
                total += device.repuH;
            }
            Utils.log("repu-H: " + device.repuH+"," + total);
        }

        // The host hears of the new device list before any view is updated.
        changeListener.onValueChanged(profileDto);

        // total is above zero only if at least one device had a repuH, so scored is at least 1 and
        // the division is defined. For example, scores 80 and 90 plus one null give scored = 2 and
        // avg = 85.0. A list with no scores leaves total at 0 and takes the hide branch.
        if(total > 0.0) {
            double avg = total / scored;
            // Truncates toward zero, so an average of 84.7 gives 84 for the colour and the bar.
            int intAvg = Double.valueOf(avg).intValue();
            Utils.log("repu-H-avg: " + avg+"," + intAvg + ","+ total);
            // Only the first entry of the colour array is used, as the gauge tint.
            int colors[] = Utils.getReputationColor(intAvg);
            ColorStateList colorStateList = ColorStateList.valueOf(colors[0]);
            imgWriColor.setProgressTintList(colorStateList);
            setProgress(imgWriColor, intAvg);

            // The text shows the average passed through Utils.round with one decimal place, while
            // the bar uses the truncated whole number.
            double rounded = Utils.round(avg, 1);
            txtWriIndicator.setText(rounded + " of 100");

            // The show animation plays only when the gauge goes from hidden to shown, so refreshes
            // with a score do not replay it.
            if(wrWri.getVisibility() == View.GONE){
                wrWri.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.show);
                wrWri.startAnimation(anim);
            }

        }else{
            // The gauge is set to GONE in onAnimationEnd, so the fade-out plays before it
            // disappears; an already hidden gauge is left as it is.
            if(wrWri.getVisibility() == View.VISIBLE){
                Animation anim = AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.vanish_out);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        wrWri.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                wrWri.startAnimation(anim);
            }

        }

        // The adapter is made over response.devices, the same list now held by the profile.
        adapter = new UIArrayAdapter<>(getFragmentActivity(), R.layout.z_mgr_fr_devices_list_item, response.devices);
        adapter.setUseNewRowUi(true);
        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<DeviceListResponse.Device>() {
            @Override
            public int[] getViewIds(int pos, DeviceListResponse.Device device, View root) {
                // Ids the row holder resolves, so each later getViewByResId lookup in doLabel
                // needs its id in this list.
                return new int[]{
                        android.R.id.text1, android.R.id.text2, R.id.z_mgr_btn_edit,
                        R.id.z_mgr_btn_remove, android.R.id.icon, R.id.z_mgr_btn_pause,
                        R.id.txt_pause_status, R.id.txt_usage, R.id.sb_device_inet, R.id.z_mgr_btn_mappin
                        , R.id.z_mgr_btn_mdm
                };
            }

            @Override
            public View doInflate(LayoutInflater inflater, int position, DeviceListResponse.Device data, int viewType) {
                // Disconnected devices (enabledDevice 0) use their own row layout; the others use
                // the viewType passed in.
                if(data.enabledDevice == 0){
                    return super.doInflate(inflater, position, data, R.layout.z_mgr_fr_devices_list_item_disconnected);
                }else {
                    return super.doInflate(inflater, position, data, viewType);
                }
            }

            @Override
            public void doLabel(int pos, UIArrayAdapter.UIViewHolder holder, View element, ViewGroup parent,
                    DeviceListResponse.Device item, List<DeviceListResponse.Device> dataset) {
                // The icon is set only when Utils.getDeviceIcon gives a non-zero resource and the
                // row has an icon view.
                int deviceIconResId = Utils.getDeviceIcon(item.type);
                ImageView img = holder.getViewByResId(android.R.id.icon);

                if(0 != deviceIconResId && null != img) {
                    img.setImageResource(deviceIconResId);
                }

                final TextView text1 = holder.getViewByResId(android.R.id.text1);
                text1.setText(item.nameCanonical);
                final TextView txtSubtitle = holder.getViewByResId(android.R.id.text2);
                // The subtitle starts as the profile title; disconnected rows replace it below
                // with the last-seen text.
                ProfileDto profileDto = valueBinder.getBoundValue();
                txtSubtitle.setText(profileDto.title);



                View btnEdit = holder.getViewByResId(R.id.z_mgr_btn_edit);
                btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _edit(item);
                    }
                });

                View btnRemove = holder.getViewByResId(R.id.z_mgr_btn_remove);
                btnRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        askToRemove(pos, item);
                    }
                });



                ImageView btnPause = holder.getViewByResId(R.id.z_mgr_btn_pause);

                final SwitchButton sbDeviceInet = holder.getViewByResId(R.id.sb_device_inet);

                // Says whether the pause button may be shown; the admin check after the branches
                // reads it.
                boolean pauseBtnVisibility  = true;

                // A disconnected row has no pause action, and its subtitle shows when the device
                // was removed.
                if(item.enabledDevice == 0){
                    //item is disconnected
                    btnPause.setVisibility(View.GONE);
                    btnPause.setOnClickListener(null);
                    String removedAt = item.removedAt;
                    // Reformats removedAt from "yyyy-MM-dd HH:mm:ss" to "MMM dd, yyyy". Any parse
                    // failure is caught, so the raw value is shown instead.
                    SimpleDateFormat srcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    SimpleDateFormat destFormat = new SimpleDateFormat("MMM dd, yyyy");
                    try{
                        removedAt = destFormat.format(srcFormat.parse(removedAt));
                    }catch (Exception ex){

                    }
                    txtSubtitle.setText(String.format("Last seen on %s", removedAt));
                    // Rows are recycled, so a listener left by an earlier connected item is
                    // removed before this disconnected row shows the switch.
                    sbDeviceInet.setOnCheckedChangeListener(null);
                    pauseBtnVisibility = false;

                }else {
                    // A tap on the row expands or collapses the action buttons and stores the
                    // result in item.expanded, so a rebind restores that state.
                    final View wrItem = element.findViewById(R.id.wr_item);
                    final ExpandableLayout wrButtons = element.findViewById(R.id.wr_buttons);
                    wrItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            wrButtons.toggle(true);
                            item.expanded = wrButtons.isExpanded();
                        }
                    });

                    // Restores the stored state without animation so a recycled row shows its
                    // state at once instead of animating.
                    if (item.expanded) {
                        if (!wrButtons.isExpanded()) {
                            wrButtons.expand(false);
                        }

                    } else {
                        if (wrButtons.isExpanded()) {
                            wrButtons.collapse(false);
                        }
                    }


                    // Stays empty when the device has no type, so none of the type lists below
                    // match and the pause and map buttons stay hidden.
                    String sType = "";

                    if (!Utils.isEmptyString(item.type)) {
                        sType = item.type.toLowerCase();
                    }

                    TextView txtPauseStatus = holder.getViewByResId(R.id.txt_pause_status);
                    boolean statusImposed = false;

                    // "waiting" shows the waiting text. "paused" with devicePaused other than "0"
                    // shows the paused minutes. Any other status hides the text. statusImposed
                    // marks the first two cases, where the status text stands in for the pause
                    // button.
                    if (Utils.in(item.pauseStatus, new String[]{"waiting"})) {
                        btnPause.setVisibility(View.GONE);
                        btnPause.setOnClickListener(null);
                        txtPauseStatus.setVisibility(View.VISIBLE);
                        txtPauseStatus.setText("Waiting for response to pause protection.");
                        statusImposed = true;
                    } else if (Utils.in(item.pauseStatus, new String[]{"paused"})
                            && !Utils.in(item.devicePaused, new String[]{"0"})) {
                        txtPauseStatus.setText(String.format("Protection Paused for %s Minute(s).", item.minutes));
                        txtPauseStatus.setVisibility(View.VISIBLE);
                        btnPause.setVisibility(View.GONE);
                        btnPause.setOnClickListener(null);
                        statusImposed = true;
                    } else {

                        txtPauseStatus.setVisibility(View.GONE);
                        btnPause.setVisibility(View.GONE);
                        btnPause.setOnClickListener(null);
                    }


                    // The pause button appears only when no status text is shown and the type is
                    // one of the nine listed types; otherwise it is hidden and has no click
                    // handler.
                    if (!statusImposed && Utils.in(sType, new String[]{
                            "android", "android_phone"
                            , "android_tablet", "win", "windows", "iphone",
                            "ipad", "mac", "imac"
                    })
                            ) {
                        txtPauseStatus.setVisibility(View.GONE);
                        pauseBtnVisibility = true;
                        btnPause.setVisibility(View.VISIBLE);
                        btnPause.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showPauseOptions(item);
                            }
                        });
                    } else {
                        btnPause.setVisibility(View.GONE);
                        btnPause.setOnClickListener(null);
                        pauseBtnVisibility = false;
                    }
                    if (!statusImposed && txtPauseStatus.getVisibility() == View.VISIBLE) {
                        txtPauseStatus.setVisibility(View.GONE);
                    }

                    // The listener is attached first; the no-event setter then shows the stored
                    // state without firing it, so binding a row sends no request. internet 1 shows
                    // on, while 0 or null shows off.
                    sbDeviceInet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            onDeviceInetChanged(sbDeviceInet, isChecked, item);
                        }
                    });

                    sbDeviceInet.setCheckedImmediatelyNoEvent((null != item.internet) && Utils.in(item.internet, new Integer[]{1}));

                    ImageView btnMapPin = holder.getViewByResId(R.id.z_mgr_btn_mappin);
                    btnMapPin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            _requestLocation(item);
                        }
                    });
                    // The map pin appears for six mobile types. sType is already lower case and is
                    // upper-cased again here to match these names.
                    btnMapPin.setVisibility(Utils.in(sType.toUpperCase(), new String[]{"ANDROID_PHONE", "ANDROID"
                    , "ANDROID_TABLET", "IPHONE", "IPAD", "IPOD"}) ? View.VISIBLE : View.GONE);

                    //btnMdm
                    View btnMdm = holder.getViewByResId(R.id.z_mgr_btn_mdm);
                    // Every connected row shows the MDM button; its click still passes through the
                    // plan check in onBtnMdmClicked.
                    btnMdm.setVisibility(View.VISIBLE);
                    btnMdm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onBtnMdmClicked(pos, item);
                        }
                    });
                }




                // Admin profiles never see the pause button. For other profiles the earlier
                // decision holds; disconnected rows set it to false, so their button stays hidden.
                if(valueBinder.getBoundValue().isAdmin()){
                    btnPause.setVisibility(View.GONE);
                }else{
                    if(pauseBtnVisibility){
                        btnPause.setVisibility(View.VISIBLE);
                    }
                }

                TextView txtDeviceUsage = holder.getViewByResId(R.id.txt_usage);
                // An empty usage string is shown as "0m".
                String dailyUsageStr = getUsageStr(item);
                txtDeviceUsage.setText("Usage: " + (Utils.isEmptyString(dailyUsageStr) ? "0m" : dailyUsageStr));
            }



        });
        lv.setAdapter(adapter);
        // Row taps are handled by the wr_item listener inside each row, so the list-level item
        // click does nothing.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Touch scrolling and flinging both ask the host to collapse; going idle does not.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        tryToCollapse();
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        tryToCollapse();
                        break;

                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Updates the slot and usage summary after onUserDetailLoaded has stored the new user
        // board.
        init();
    }

    /**
     * Maps an action-sheet button id to the same handler the row buttons use; an id not listed
     * here does nothing.
     */
    private void handleDeviceOption(int position, DeviceListResponse.Device device, int optionId){
        switch(optionId){
            case R.id.z_mgr_btn_edit:
                _edit(device);
                break;
            case R.id.z_mgr_btn_geo_fence:
                goToGeoFence(position, device);
                break;
            case R.id.z_mgr_btn_mappin:
                _requestLocation(device);
                break;
            case R.id.z_mgr_btn_mdm:
                onBtnMdmClicked(position, device);
                break;
            case R.id.z_mgr_btn_pause:
                showPauseOptions(device);
                break;
            case R.id.z_mgr_btn_remove:
                askToRemove(position, device);
                break;
        }
    }

    /**
     * Sends the device to the geofence screen as JSON in the "json" extra.
     */
    private void goToGeoFence(int position, DeviceListResponse.Device device){
        Intent intent = new Intent(getFragmentActivity(), ZSafernetGeoFenceActivity.class);
        intent.putExtra("json", new Gson().toJson(device));
        startActivity(intent);
    }

    /**
     * The dialog title is the name followed by the vendor in parentheses. A click on an action
     * closes the dialog before running the action. deviceOptionsDialog is assigned before any
     * click can occur.
     */
    private void showDeviceOptions(int position, DeviceListResponse.Device item){
        DeviceActionsHolder actionsHolder = new DeviceActionsHolder(getFragmentActivity());
        View v = actionsHolder.getView(null, new DeviceActionsHolder.IClickListener() {
            @Override
            public void onClicked(int btnId) {
                // Dismissed first so the dialog is gone before handleDeviceOption opens whatever
                // comes next.
                deviceOptionsDialog.dismiss();
                handleDeviceOption(position, item, btnId);
            }
        });

        deviceOptionsDialog = Utils.showCustomView(getFragmentActivity(), item.name + "(" + item.vendor + ")",
                v, "Close", R.color.z_mgr_dlg_active_btn_color, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {

            }
        }, "", R.color.z_mgr_divider_2, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {

            }
        });
    }

    /**
     * Opens the MDM control screen with the device and the bound profile as JSON in the
     * "device-json" and "profile-json" extras.
     */
    private void _onBtnMdmClicked(int position, DeviceListResponse.Device item){
        String json          = new Gson().toJson(item);
        Intent intent        = new Intent(getFragmentActivity(), ZSafernetMgrMdmCtrlActivity.class);
        intent.putExtra("device-json", json);
        ProfileDto profileDto = valueBinder.getBoundValue();
        intent.putExtra("profile-json", new Gson().toJson(profileDto));
        startActivity(intent);
    }

    /**
     * The MDM screen opens only through the confirm callback of Utils.checkPlan for the "MDM app
     * control" feature.
     */
    private void onBtnMdmClicked(final int position,final DeviceListResponse.Device item){
        Utils.checkPlan(true, "MDM app control", getFragmentActivity(), new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                _onBtnMdmClicked(position, item);
            }
        });
    }

    /**
     * Sends true to the host's collapse listener.
     */
    private void tryToCollapse() {
        onTryToCollapseListener.onValueChanged(true);
    }

    /**
     * Each callback hides the sheet before it runs the matching action; remove passes
     * selectedPosition as the row position.
     */
    private void showDeviceBottomsSheet(final DeviceListResponse.Device device, View elemLastClicked) {

        if (null == bottmMenuHolder) {
            bottmMenuHolder = new DeviceBottomMenuHolder(getFragmentActivity());
        }

        bottmMenuHolder.show(device, elemLastClicked, valueBinder, new DeviceBottomMenuHolder.IButtomCallback() {
            @Override
            public void edit() {
                bottmMenuHolder.hide();
                _edit(device);
            }

            @Override
            public void remove() {
                bottmMenuHolder.hide();
                askToRemove(selectedPosition, device);
            }

            @Override
            public void pause() {
                bottmMenuHolder.hide();
                showPauseOptions(device);
            }

            @Override
            public void toggle(SwitchButton sb, boolean checked) {
                bottmMenuHolder.hide();
                onDeviceInetChanged(sb, checked, device);
            }

            @Override
            public void requestLocation() {
                bottmMenuHolder.hide();
                _requestLocation(device);
            }
        });
    }

    /**
     * A progress dialog opens in onStarted and closes on either outcome. On success the map screen
     * opens for this device; on failure the error message is shown as a toast.
     */
    private void requestLocation(DeviceListResponse.Device device) {
        IRemoteEndpoint ep = RemoteEndpointFactory.create(getFragmentActivity());

        final AppCompatActivity activity = getFragmentActivity();
        ep.doRequestLocation(device, new IResponseHandler<Void>() {

            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(activity);
            }

            @Override
            public void onSuccess(Void responseData) {
                dialog.close();
                onLocationRequested(device);
            }

            @Override
            public void onFailure(int errorCode, Throwable t) {
                dialog.close();
                Toast.makeText(activity, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Asking for this phone's own location is refused with a "This is you" toast when the stored
     * client id equals the device id. Otherwise the request goes through the plan check, and its
     * second callback does nothing.
     */
    private void _requestLocation(final DeviceListResponse.Device device) {

        String clientId = Space.storage.getClientId(getFragmentActivity());

        // Utils.in against a one-element array acts as an equality test between the client id and
        // the device id.
        if(Utils.in(clientId,new String[]{device.deviceId})){
            Toast.makeText(getFragmentActivity(), "This is you", Toast.LENGTH_LONG).show();
            return;
        }

        Utils.checkPlan(true, "Request Location", getFragmentActivity(), new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                requestLocation(device);
            }

        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {

            }
        });
    }

    /**
     * Opens the map screen with the device as JSON in the "json" extra.
     */
    private void onLocationRequested(DeviceListResponse.Device device) {
        Intent intent = new Intent(getFragmentActivity(), ZsafernetMapActivity.class);
        intent.putExtra("json", new Gson().toJson(device));
        startActivity(intent);
    }

    /**
     * Sends the new internet state to the server behind a progress dialog and changes the local
     * state only after the server confirms it.
     */
    private void _onDeviceInetChanged(
            final boolean isChecked,
            final SwitchButton sb,
            final DeviceListResponse.Device device
    )
    {
        RemoteEndpointFactory.create(getFragmentActivity()).doDeviceInetChange(device, isChecked, new IResponseHandler<ApiBaseResponse>() {

            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(getFragmentActivity());
            }

            @Override
            public void onSuccess(ApiBaseResponse responseData) {
                if(responseData.isSuccessful()){
                    dialog.close();
                    // Takes the state the server confirmed: 1 for on and 0 for off, also for a
                    // device whose flag was missing. The local copy is changed only after the
                    // server confirms, so the row shows the confirmed state.
                    device.internet = isChecked ? 1 : 0;
                    adapter.notifyDataSetChanged();
                    onValueUpdated();
                }else{
                    // A reply that is not successful goes through onFailure, which closes the
                    // dialog, shows the message and sets the switch back.
                    onFailure(responseData.code, new Exception(responseData.message));
                }
            }

            @Override
            public void onFailure(int errorCode, Throwable t) {
                dialog.close();
                Toast.makeText(getFragmentActivity(), t.getMessage(), Toast.LENGTH_LONG).show();
                // Reverts the switch without firing its listener, so no second request is sent.
                sb.setCheckedNoEvent(!isChecked);
            }
        });
    }

    /**
     * On a declined plan check the switch is set back quietly after 250 ms; on confirm the change
     * goes to the server.
     */
    private void onDeviceInetChanged(final SwitchButton sb,
                                     final boolean isChecked,
                                     final DeviceListResponse.Device device)
    {
        Utils.checkPlan(true, "Device Internet On/Off", getFragmentActivity(), new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                _onDeviceInetChanged(isChecked, sb, device);
            }

        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                sb.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sb.setCheckedNoEvent(!isChecked);
                    }
                }, 250);
            }
        });
    }

    /**
     * Gets the usage text for one device from Utils, using the bound profile.
     */
    private String getUsageStr(DeviceListResponse.Device d){
        return Utils.getUsageStr(d, valueBinder.getBoundValue());
    }

    /**
     * Titles are kept in the order of response.pauseOptions, so the index picked in the dialog
     * maps back to the same option.
     */
    private CharSequence[] getPauseOptionsAsArrays(){
        CharSequence[] items = new CharSequence[response.pauseOptions.size()];
        int index=0;
        for(DeviceListResponse.PauseOption option: response.pauseOptions) {
            items[index++] = option.title;
        }
        return items;
    }

    /**
     * The choice is applied 200 ms later, on the UI thread through a view's message queue, using
     * the minutes of the option at the picked index.
     */
    private void _showPauseOptions(final DeviceListResponse.Device device){

        CharSequence[] items = getPauseOptionsAsArrays();
        Utils.showOptionsDialog(getActivity(), "Pause SaferNet VPN for:", items, "Close"
                , R.color.z_mgr_text_color_normal, new Utils.ItemsListener() {
                    @Override
                    public void onItemSelected(final int pos, final CharSequence item) {
                        txtActiveDevice.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setPausePermission(device, response.pauseOptions.get(pos).minutes);
                            }
                        }, 200);


                    }
                });
    }

    /**
     * Single entry point for the row, action-sheet and bottom-sheet pause buttons.
     */
    private void showPauseOptions(final DeviceListResponse.Device device) {
        _showPauseOptions(device);
    }

    /**
     * Shows a green, swipe-to-dismiss banner saying the profile was updated.
     */
    private void onValueUpdated(){
        Alerter.create(getFragmentActivity()).setText("Profile configuration has been updated successfully.")
                .setBackgroundColorRes(R.color.mgr_green_selected)
                .setIcon(R.mipmap.ic_safer_check_w)
                .setTextAppearance(R.style.AlertText)
                .enableSwipeToDismiss()
                .show();
    }

    /**
     * Asks the server to pause protection for count minutes behind a progress dialog. A reply that
     * is not successful is routed to onFailure, like a transport error.
     */
    private void _setPausePermission(final DeviceListResponse.Device device, int count){
        RemoteEndpointFactory.create(getFragmentActivity()).setPausePermission(device, count, new IResponseHandler<ApiBaseResponse>() {

            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(getFragmentActivity());
            }

            @Override
            public void onSuccess(ApiBaseResponse responseData) {
                if(responseData.isSuccessful()) {
                    dialog.close();
                    onSetPausePermission(device);
                }else{
                    onFailure(responseData.code, new Exception(responseData.message));
                }
            }

            @Override
            public void onFailure(int errorCode, Throwable t) {
                dialog.close();
                Toast.makeText(getFragmentActivity(), t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setPausePermission(final DeviceListResponse.Device device, final int count) {
        _setPausePermission(device, count);
    }

    /**
     * Marks the device "waiting" locally so its row shows the waiting text until a later load
     * brings the server's status.
     */
    private void onSetPausePermission(DeviceListResponse.Device device) {
        onValueUpdated();
        device.pauseStatus = "waiting";
        adapter.notifyDataSetChanged();
    }

    /**
     * The stored login response gets the new user board only when the reply, the user and the
     * board are all present; draw() runs either way.
     */
    private void onUserDetailLoaded(UserDetailResponse responseData) {
        if(null != responseData && null != responseData.user && null != responseData.user.userBoard){
            LoginResponse loginResponse = Space.storage.getActiveLoginResponse(getFragmentActivity());
            loginResponse.userBoard = responseData.user.userBoard;
            Space.storage.setActiveLoginResponse(loginResponse, getFragmentActivity());
        }
        draw();
    }

    /**
     * Second step of a load. Both outcomes stop the refresh spinner and call draw(), so the list
     * shows even when the user board cannot be fetched.
     */
    private void loadUserBoard() {

        RemoteEndpointFactory.create(getActivity()).getUserDetail(new IResponseHandler<UserDetailResponse>() {
            @Override
            public void onSuccess(UserDetailResponse responseData) {
                refresher.setRefreshing(false);
                onUserDetailLoaded(responseData);
            }

            @Override
            public void onFailure(int errorCode, Throwable t) {
                // The device list is drawn with the user board stored before.
                refresher.setRefreshing(false);
                Toast.makeText(getFragmentActivity(), t.getMessage(), Toast.LENGTH_LONG).show();
                draw();
            }

            @Override
            public void onStarted() {

            }
        });
    }

    /**
     * First step of a load. The spinner starts in onStarted, and a successful device list goes on
     * to loadUserBoard().
     */
    private void load(){

        RemoteEndpointFactory.create(getActivity()).getProfileDevices(valueBinder.getBoundValue(), new IResponseHandler<DeviceListResponse>() {
            @Override
            public void onStarted() {
                refresher.setRefreshing(true);
            }

            @Override
            public void onSuccess(DeviceListResponse responseData) {
                if(null != responseData && responseData.isSuccessful()) {
                    // response is replaced only by a successful reply, so a failed load leaves the
                    // earlier list and gauge as they were.
                    response = responseData;
                    loadUserBoard();
                }else{
                    // Failure replies, and a reply without a body, go through onFailure so the
                    // spinner stops and the message is shown.
                    onFailure(null != responseData ? responseData.status : -1,
                            new Exception(null != responseData ? responseData.message : "Network error"));
                }
            }

            @Override
            public void onFailure(int errorCode, Throwable t) {
                refresher.setRefreshing(false);
                Toast.makeText(getFragmentActivity(), t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Renames the device locally after the server has confirmed the new name.
     */
    private void onEdited(String newName, DeviceListResponse.Device device){
        device.nameCanonical = newName;
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends the new name for the device under the bound profile; onEdited runs only on a
     * successful reply.
     */
    private void doEdit(final String newName, final DeviceListResponse.Device device){
        ProfileDto profileDto = valueBinder.getBoundValue();
        RemoteEndpointFactory.create(getFragmentActivity()).doUpdateDevice(profileDto, device, newName, new IResponseHandler<ApiBaseResponse>() {
            @Override
            public void onSuccess(ApiBaseResponse responseData) {
                // Only a confirmed rename changes the row; anything else is shown as an error.
                if(null != responseData && responseData.isSuccessful()){
                    onEdited(newName, device);
                }else{
                    onFailure(null != responseData ? responseData.code : -1,
                            new Exception(null != responseData ? responseData.message : "Network error"));
                }
            }

            @Override
            public void onFailure(int errorCode, Throwable t) {
                Toast.makeText(getFragmentActivity(), t.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onStarted() {

            }
        });
    }


    /**
     * Opens a name dialog prefilled with the current name; an empty entry sends nothing.
     */
    private void _edit(final DeviceListResponse.Device device){
        Utils.showInputDialog(getFragmentActivity(), "Edit device name", device.nameCanonical, "Enter device name here",
                3, 100, new Utils.InputCallback() {
                    @Override
                    public void onInput(Utils.ICloseable closeable, String text) {
                        if(!Utils.isEmptyString(text)){
                            doEdit(text, device);
                        }
                    }
                });
    }



    /**
     * Removes the row at position, lowers the stored active-device count when a user board exists,
     * saves the login response, then reruns init(). With a total of 5 and 3 active, the count
     * drops to 2 and the text shows 3 free slots.
     */
    private void onRemoved(int position, DeviceListResponse.Device device){
        List<DeviceListResponse.Device> items = adapter.getData();
        items.remove(position);
        adapter.notifyDataSetChanged();

        LoginResponse loginResponse = Space.storage.getActiveLoginResponse(getActivity());
        if(null != loginResponse.userBoard) {
            loginResponse.userBoard.activeDevice--;
        }
        Space.storage.setActiveLoginResponse(loginResponse, getActivity());
        init();
    }

    /**
     * Disconnects the device with the profile id, the device id and the stored session token; the
     * row goes away only after a successful reply.
     */
    private void doRemove(final int position, final DeviceListResponse.Device device){
        IRemoteEndpoint ep = RemoteEndpointFactory.create(getFragmentActivity());
        ProfileDto profileDto = valueBinder.getBoundValue();
        LoginResponse loginResponse = Space.storage.getActiveLoginResponse(getFragmentActivity());
        ep.doSignout(profileDto.profileId, device.deviceId, loginResponse.token, new IResponseHandler<ApiBaseResponse>() {
            @Override
            public void onSuccess(ApiBaseResponse responseData) {
                // Only a confirmed sign-out removes the row; anything else is shown as an error.
                if(null != responseData && responseData.isSuccessful()){
                    onRemoved(position, device);
                }else{
                    onFailure(null != responseData ? responseData.code : -1,
                            new Exception(null != responseData ? responseData.message : "Network error"));
                }
            }

            @Override
            public void onFailure(int errorCode, Throwable t) {
                Toast.makeText(getFragmentActivity(), t.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onStarted() {

            }
        });
    }

    /**
     * Reloads the whole list instead of removing the row locally.
     */
    private void onDeviceDeleted(int pos){
        load();
    }

    /**
     * Deletes a disconnected device. Any reply that reaches onSuccess reloads the list, whatever
     * its status; only a transport failure shows a toast.
     */
    private void doDeleteDevice(final int position, final DeviceListResponse.Device device){
        RemoteEndpointFactory.create(getFragmentActivity()).doDeleteDevice(valueBinder.getBoundValue(), device, new IResponseHandler<ApiBaseResponse>() {
            @Override
            public void onSuccess(ApiBaseResponse responseData) {
                onDeviceDeleted(position);
            }

            @Override
            public void onFailure(int errorCode, Throwable t) {
                Toast.makeText(getFragmentActivity(), t.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onStarted() {

            }
        });
    }

    /**
     * Disconnected devices get a delete prompt, and its confirm runs doDeleteDevice. Connected
     * devices get a disconnect prompt with "Yes" and "no", where only the second callback runs
     * doRemove.
     */
    private void askToRemove(final int position, final DeviceListResponse.Device device){
        int redColor = Utils.getColor(R.color.mgr_red_2, getFragmentActivity());
        if(device.enabledDevice==0){
            Utils.showConfirmDialog(getFragmentActivity(), "Device remove",
                    "Are you sure want to remove this device from your device list?",
                    redColor, new Utils.IConfirmable() {
                        @Override
                        public void onConfirm() {
                            doDeleteDevice(position, device);
                        }
                    });
        }else {
            Utils.showConfirmDialog(getFragmentActivity(), "", "Are you sure you want to disconnect this device?"
                    , R.color.z_mgr_text_color_normal, R.color.z_mgr_dlg_active_btn_color
                    , R.color.z_mgr_text_color_normal, "Yes", "no", new Utils.IConfirmable() {
                        @Override
                        public void onConfirm() {

                        }
                    }, new Utils.IConfirmable() {
                        @Override
                        public void onConfirm() {
                            doRemove(position, device);
                        }
                    }, new Utils.IConfirmable() {
                        @Override
                        public void onConfirm() {

                        }
                    });
        }
    }

    /**
     * A deferred unit of work, stored by startInit() and run by onCreateView.
     */
    private interface IAction{
        void doAction();
    }

    /**
     * Loads data when there is none yet. The summary is refreshed only when the views are bound,
     * and a non-null txtUsage shows that they are.
     */
    @Override
    public void onSelected() {

        if(null == response || response.devices.isEmpty()){
            startInit();
        }
        if(null != this.txtUsage){
            init();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Treats an empty unlimitedUsage value, or the value "1", as unlimited.
     */
    private boolean isUnlimited(){
        return Utils.isEmptyString(valueBinder.getBoundValue().unlimitedUsage)
                || Utils.in(valueBinder.getBoundValue().unlimitedUsage, new String[]{"1"});
    }

    /**
     * Sums today's usage in seconds over devices whose usageDay matches today in the profile's
     * timezone. Each device is cut to whole minutes first, so 125 s counts as 120 s; it returns 0
     * when no list is loaded.
     */
    private long getUsage(){
        long usage = 0;
        if(null != response && null != response.devices) {
            ProfileDto profileDto = valueBinder.getBoundValue();
            String today = Utils.today(profileDto);
            for (DeviceListResponse.Device device : response.devices) {
                Utils.log("getUsage: date: " + today + "," + device.usageDay+","+profileDto.timezone);
                if(Utils.in(today, new String[]{device.usageDay})){
                    // truncate to whole minutes
                    long mins = TimeUnit.SECONDS.toMinutes(device.usageTime);
                    usage += TimeUnit.MINUTES.toSeconds(mins);
                }
            }
        }
        return usage;
    }



    /**
     * Fills the slot text and the usage bar. It needs a stored login response with a user board,
     * which load and removal keep up to date.
     */
    private void init(){

        LoginResponse.UserBoard userBoard = null;

        LoginResponse loginResponse = Space.storage.getActiveLoginResponse(getActivity());

        userBoard = loginResponse.userBoard;


        String total = String.format("Total devices in package: %s", userBoard.totalDevice);
        // With a total of 5 and 5 active, remaining is 0 and the "no room" text is shown; any
        // value below 1 gives that same text.
        int remaining = (userBoard.totalDevice - userBoard.activeDevice);

        String availability = remaining > 0 ? String.format("You have %s slot(s) remaining", remaining)
                : "You have no room to protect a device";


        txtTotalDevice.setText(total);
        txtActiveDevice.setText(availability);

        // Converts the daily allowance from hours to seconds, so 1.5 hours gives 5400 s.
        long dailyUsage = (long) (valueBinder.getBoundValue().dailyHours * 3600.0);
        Utils.log("b-usage: " + valueBinder.getBoundValue().usage);
        long currentUsage = getUsage();

        Utils.log("d-usage: " + currentUsage);

        // The larger of the profile's usage and today's summed device usage is shown.
        currentUsage = Math.max(valueBinder.getBoundValue().usage, currentUsage);

        String dailyUsageStr = Utils.toTimeFormat(dailyUsage);
        String currentUsageStr = Utils.toTimeFormat(currentUsage);

        float progress = 0.0f;
        String outPut = String.format("%s of %s", currentUsageStr, dailyUsageStr);

        // Percentage of the allowance used, so 2700 of 5400 s gives 50.0, rounded to 50 for the
        // bar.
        progress = (float) ((double) currentUsage / (double) dailyUsage * 100.0);

        int color = 0;

        // An unlimited profile shows "Unlimited" as the limit, a green tint and a full bar,
        // whatever the ratio.
        if(isUnlimited()){
            outPut = String.format("%s of %s", currentUsageStr, "Unlimited");
            color = Utils.getColor(R.color.mgr_green_selected, getFragmentActivity());
            progress = 100;
        }else{
            color = Utils.getColor(R.color.z_mgr_color_background, getFragmentActivity());
        }

        ColorStateList colorStateList = ColorStateList.valueOf(color);
        pbUsage.setProgressTintList(colorStateList);
        setProgress(pbUsage, Math.round(progress));
        txtUsage.setText(outPut);
    }

    /**
     * Animates the bar from 0 to the target over 200 ms, so every call replays the fill from
     * empty.
     */
    private void setProgress(ProgressBar pb, int progress){
        ObjectAnimator animation = ObjectAnimator.ofInt (pb, "progress", 0, progress);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration (200); //in milliseconds
        animation.start ();
    }

    /**
     * Without a view the work waits in initAction for onCreateView, and only the latest request is
     * kept. With a view it refreshes the summary and starts a load at once.
     */
    private void startInit() {

        if(null == mView) {
            initAction = new IAction() {
                @Override
                public void doAction() {
                    init();
                    ZMonitorFragment.this.load();
                }
            };
        }else{
            init();
            load();
        }
    }

    /**
     * An active profile starts a load; an inactive one drops the cached list.
     */
    @Override
    public void notifyProfileChanged(boolean isActive) {
        if(isActive){
            startInit();
        }else{
            clear();
        }
    }

    /**
     * With response null, the next onSelected starts a fresh load.
     */
    private void clear() {
        this.response = null;
    }

}
