/*
 * Shows a profile's browsing history as a list grouped under day headers, with pull-down reload,
 * pull-up paging, a search box, a multi-category filter and swipe-open row actions. Every page
 * comes from the injected IHistoryDataBinder. firstLoad clears the list and asks for page 1, and
 * loadMore asks for the next page and appends it. Both send the search text only while the search
 * panel is open, along with the single and multi category selections. The flags loading,
 * skipLoaderResult and terminated decide what happens to responses still in flight when the
 * profile changes or the user leaves. Tapping a row slides it open to show allow/block and remove
 * buttons, tracked by swipedPosition, swipedRow and itemClicked, and expanding a row inserts
 * level-1 detail rows beneath it.
 */
package com.calrilor.safernet.ui.fr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetMgrHistoryLoadFullActivityV2;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivity;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivityV1;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.ProfileActiviesResponse;
import com.calrilor.safernet.model.response.ProfileWhilteListResponse;
import com.calrilor.safernet.model.response.WhiteListItemAddResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.adapter.StickyLVAdapter;
import com.calrilor.safernet.ui.comp.TextViewEx;

import de.hdodenhof.circleimageview.CircleImageView;

import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandlerHook;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.indicator.PtrIndicator;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.cachapa.expandablelayout.ExpandableLayout;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Overrides backHandled, notifyProfileChanged and onSelected from ProfileDetailFragment, and gets
 * its host activity through the inherited getFragmentActivity.
 */
public class HistoryFragment extends ProfileDetailFragment{
    /**
     * Receives the domain entry returned by the server after an allow or block request made
     * through doWhiteList.
     */
    private AccountFragment.IValueListener<ProfileWhilteListResponse.WhiteListItem> whiteListItemIValueListener;

    private UIArrayAdapter<AgeRangeFilterResponse.Category> catAdapter;
    /**
     * Set by backHandled and never cleared here; while true, every load callback returns before
     * touching views or starting another load.
     */
    private boolean terminated = false;
    /**
     * Set by notifyProfileChanged when a load is already running. The next load callback then
     * drops its response, clears the flag and starts firstLoad again, so rows for the previous
     * profile never reach the list.
     */
    private boolean skipLoaderResult = false;
    /**
     * Backing list handed to the sticky adapter; onClearedAll empties it together with the
     * adapter.
     */
    private List<ProfileActiviesResponse.ProfileActivity> dataStore = new ArrayList<>();
    public Utils.IFilter<ProfileActiviesResponse.ProfileActivity> getFilter() {
        return filter;
    }

    /**
     * True from the moment the refresher begins a refresh or load-more until either
     * refresh-complete hook runs; notifyProfileChanged and onSelected check it to avoid starting a
     * second load.
     */
    private boolean loading = false;
    /**
     * Last item picked through onCategorySelected, sent to every load as the single category; null
     * until the first pick.
     */
    private AgeRangeFilterResponse.Category selectedCategory = null;
    /**
     * History kind given to create; forwarded to the full-history screen and detail queries, and
     * mapped by _getType for the clear and remove calls.
     */
    private String type;
    /**
     * Read at the moment of each request, so every call uses whichever profile is bound then.
     */
    private SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> profileDtoBinder;
    private IHistoryDataBinder dataBinder;

    private View mView;
    /**
     * Start queued when a load is asked for before the view exists; the delayed task posted at the
     * end of setup runs it once and clears it.
     */
    private IInitLoader initLoader;
    private Utils.IFilter<ProfileActiviesResponse.ProfileActivity> filter = null;

    /**
     * Builds the fragment by setting its collaborators straight into fields; dataBinder supplies
     * every history page and filter is only handed back by getFilter.
     */
    public static HistoryFragment create(Activity activity, String type,
                                         AccountFragment.IValueListener<ProfileWhilteListResponse.WhiteListItem> whiteListItemIValueListener,
                                         SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> profileDtoBinder,
                                         Utils.IFilter<ProfileActiviesResponse.ProfileActivity> filter,
                                         IHistoryDataBinder dataBinder) {
        HistoryFragment historyFragment = new HistoryFragment();
        historyFragment.type = type;
        historyFragment.profileDtoBinder = profileDtoBinder;
        historyFragment.dataBinder = dataBinder;
        historyFragment.filter = filter;
        historyFragment.whiteListItemIValueListener = whiteListItemIValueListener;
        return historyFragment;
    }

    @Override
    public boolean backHandled() {
        // Once set, load responses that arrive later are ignored by their callbacks.
        terminated = true;
        return false;
    }

    @Override
    public void notifyProfileChanged(boolean reset) {
        // The list is emptied at once so rows of the old profile are never shown under the new
        // one.
        if(adapter != null){
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        // A running load belongs to the old profile; marking it skipped makes its callback start a
        // fresh firstLoad instead of showing its rows.
        skipLoaderResult = loading;
        if(reset) {
            // The text only reaches queries while the search panel is open.
            txt.setText("");
            if(catAdapter != null && catAdapter.getCount() > 0) {
                // clearSelection also reports an empty selection to its listener, which itself
                // calls firstLoad, so no second load is started here.
                spCategories.clearSelection();
            } else if(!loading) {
                // With no categories to clear and no load running, a load is started here; if one
                // is running, the skip flag set above already restarts it.
                forceStart();
            }
        }
    }

    private void forceStart() {
        // Reset here too, so the refresh triggered below starts from the first page.
        page = 1;
        if(refresher != null) {
            // autoRefresh drives the pull-to-refresh handler, whose onRefreshBegin sets loading
            // and calls firstLoad.
            refresher.autoRefresh( true, true);
        } else {
            // refresher is null until onCreateView binds it, so the refresh is queued and run by
            // the delayed task at the end of setup.
            initLoader = new IInitLoader() {
                @Override
                public void load() {
                    refresher.autoRefresh(true, true);
                }
            };
        }
    }


    /**
     * The views below are filled by DepInjector.bind from their ids in onCreateView and are null
     * before that.
     */
    @Bind(R.id.rv)
    StickyListHeadersListView lv;
    @Bind(R.id.refresher)
    in.srain.cube.views.ptr.PtrFrameLayout refresher;
    @Bind(R.id.txt_no_activity)
    TextViewEx txtNoActivity;
    @Bind(R.id.sp_categories)
    TextView tagView;
    /**
     * Search text; firstLoad and loadMore read it only while wrSearch is expanded.
     */
    @Bind(R.id.txt_search)
    EditText txt;
    /**
     * Collapsible search panel; whether it is expanded decides if the text is sent as the query.
     */
    @Bind(R.id.wr_item)
    ExpandableLayout wrSearch;

    /**
     * Multi-category picker built in setup on tagView; it has an adapter only after drawCategories
     * runs.
     */
    SpinnerHolder spCategories;
    /**
     * Comma-joined catId values from the picker, or empty for no category filter; sent to every
     * load.
     */
    private String selectedCategories = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in mView, so when the view is requested again the same tree is
        // returned without binding or running setup a second time.
        View mView = this.mView;
        if(mView != null) {
            return mView;
        }
        mView = inflater.inflate(R.layout.z_mgr_fr_account_history, container, false);
        this.mView = mView;
        // Binding has to come first because setup uses the bound views.
        DepInjector.bind(this, mView);
        setup();
        return mView;
    }



    @OnClick(R.id.btn_load_full)
    void onBtnLoadFullClicked() {
        // The profile travels as JSON in an intent extra, next to the history type.
        String profileDto = new Gson().toJson(profileDtoBinder.getBoundValue());
        Intent intent = new Intent(getFragmentActivity(), SafernetMgrHistoryLoadFullActivityV2.class);
        intent.putExtra("profile", profileDto);
        intent.putExtra("type", type);
        startActivity(intent);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The fragment's own menu carries the clear-all item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.z_mgr_notif_mnu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.mnu_clear_all) {
            // Only clear-all is acted on here; every item still goes on to the superclass.
            askToClearAll();
        }
        return super.onOptionsItemSelected(item);
    }

    private void askToClearAll() {
        // With no rows, a toast shows the empty-list text; the confirmation dialog is shown after
        // it in either case.
        if(adapter  == null || adapter.getData().isEmpty()) {
            Toast.makeText(getFragmentActivity(), txtNoActivity.getText().toString(),
                    Toast.LENGTH_LONG).show();
        }

        // The callback in the second position runs doClearAll, the same position that carries the
        // confirming action in the other dialogs of this class; the first and third do nothing
        // here.
        Utils.showConfirmDialog(getFragmentActivity(), "", "Are you sure you want to clear all data?",
                R.color.z_mgr_text_color_normal, R.color.z_mgr_dlg_active_btn_color, R.color.z_mgr_text_color_normal, "Yes",
                "No", new Utils.IConfirmable() {
            @Override
            public void onConfirm() {

            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                doClearAll();
            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {

            }
        });
    }



    private String _getType() {
        // Maps the history type for the clear and remove endpoints: block or BLOCK gives protect,
        // and any other value, other casings included, gives activity.
        return  Utils.in(type, new String[]{"block", "BLOCK"})?
                "protect": "activity";
    }

    private void doClearAll() {

        String type = _getType();
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
        // The profile id is read when the request is made.
        String profileId = profileDtoBinder.getBoundValue().profileId;
        AppCompatActivity ctx = getFragmentActivity();
        endpoint.doClearAllActivity(profileId, type, new IResponseHandler<ApiBaseResponse>() {
            // Opened in onStarted and closed on success or failure.
            Utils.ICloseable dialog;
            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(ctx);
            }

            @Override
            public void onSuccess(ApiBaseResponse resp) {
                // A failing status is routed to onFailure, which closes the dialog and shows the
                // server message.
                if(resp.isSuccessful()) {
                    dialog.close();
                    onClearedAll();
                } else {
                    onFailure(resp.code, new Exception(resp.message));
                }
            }

            @Override
            public void onFailure(int code, Throwable e) {
                dialog.close();
                Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onClearedAll() {
         // Empties the backing list and the adapter; the notification then makes
         // onDataChangedNotified hide the toolbar menu and show the empty text.
         dataStore.clear();
         adapter.clear();
        adapter.notifyDataSetChanged();

    }

    private void onClearAllClicked() {

        askToClearAll();

    }

    private void setToolbarMenu(final boolean visible) {
        // Only the V1 member panel activity offers this toolbar menu; any other host is left
        // alone.
        if(getFragmentActivity() instanceof SafernetMgrParentControlMemberPanelActivityV1){
            SafernetMgrParentControlMemberPanelActivityV1 panelActivityV1 = (SafernetMgrParentControlMemberPanelActivityV1) getFragmentActivity();
            // visible follows the row count, as passed by onDataChangedNotified and onSelected;
            // the listener sends clear-all into the same confirmation flow as the options menu and
            // returns false for every item.
            panelActivityV1.setHasMenu(visible, new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if(item.getItemId() == R.id.mnu_clear_all) {
                           onClearAllClicked();
                        }
                        return false;
                    }
            });
        }
    }

    private int[] getReputationColor(int repu) {
        // Returns a pair: the first entry is used directly as a color value, and the second is a
        // color resource resolved through Utils.getColor in doLabel.
        return Utils.getReputationColor(repu);
    }

    private void setup() {


        txtNoActivity.setOnVisibilityChanged(new TextViewEx.VisibilityListener() {
            @Override
            public void onVisibilityChanged(TextViewEx view, int visibility, int current) {
            }
        });
        // Handler with both ends active: pulling down reloads from page one, pulling up fetches
        // the next page.
        refresher.setPtrHandler(new PtrDefaultHandler2() {

            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                // Set before the request goes out, so notifyProfileChanged can tell a load is
                // outstanding.
                loading = true;
                loadMore();
            }

            @Override
            public void onRefreshBegin(in.srain.cube.views.ptr.PtrFrameLayout frame) {
                loading = true;
                firstLoad();
            }



        });
        // This hook or the indicator below clears loading once a load callback calls
        // refreshComplete.
        refresher.setRefreshCompleteHook(new PtrUIHandlerHook() {
            @Override
            public void run() {
                Utils.log("refresh completed");
                loading = false;
            }
        });

        // The layout's header is cast to MaterialHeader, so the layout must declare one; it gets
        // the same colors as the footer.
        MaterialHeader header = (MaterialHeader) refresher.getHeaderView();
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        header.setPtrFrameLayout(refresher);
        refresher.addPtrUIHandler(header);

        // A second MaterialHeader serves as the pull-up footer for load-more.
        MaterialHeader footer = new MaterialHeader(getContext());
        footer.setColorSchemeColors(colors);
        // The footer is 30dp tall with 10dp of bottom padding.
        footer.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PtrLocalDisplay.dp2px(30.0f)));
        footer.setPadding(0, 0, 0, PtrLocalDisplay.dp2px(10.0f));
        footer.setPtrFrameLayout(refresher);
        refresher.setFooterView(footer);
        refresher.addPtrUIHandler(footer);
        refresher.setPinContent(true);
        refresher.setForceBackWhenComplete(true);
        // A custom indicator whose onUIRefreshComplete also clears loading, alongside the hook
        // above.
        refresher.setPtrIndicator(new PtrIndicator() {
            @Override
            public void onUIRefreshComplete() {
                super.onUIRefreshComplete();
                Utils.log("refresh completed1");
                loading = false;
            }
        });

        (adapter = new StickyLVAdapter<ProfileActiviesResponse.ProfileActivity>(getFragmentActivity(), R.layout.z_mgr_fr_account_history_rv_item, dataStore) {

            @Override
            public void onDataChangedNotified(int count) {
                // Called with the row count after each change: the toolbar menu appears only when
                // there are rows, and the empty text only when there are none.
                setToolbarMenu(count > 0);
                txtNoActivity.setVisibility(count == 0? View.VISIBLE: View.GONE);
            }

            @Override
            public View getHeaderView(int position, View convertView, ViewGroup parent) {
                ProfileActiviesResponse.ProfileActivity profileActivity = getItem(position);
                // Header views are recycled; only a missing one is inflated.
                if(convertView == null) {
                    convertView = getFragmentActivity().getLayoutInflater().inflate(R.layout.z_mgr_history_header, parent, false);


                }

                TextView txt = convertView.findViewById(android.R.id.title);


                // Only the yyyy-MM-dd part is parsed and shown as MMM d, yyyy in the default
                // locale; if it does not parse, the ten raw characters are shown instead.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                // substring throws for dates shorter than ten characters, so every row needs at
                // least a full yyyy-MM-dd prefix.
                String dateText = profileActivity.date.substring(0, 10);
                try {
                    Date date = sdf.parse(dateText);
                    SimpleDateFormat sdfo = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
                    String filteredDate = sdfo.format(date);
                    txt.setText(filteredDate);
                } catch (Exception e) {
                    txt.setText(dateText);
                }
                return convertView;
            }

            @Override
            public long getHeaderId(int position) {
                // Rows of the same day get the same id and therefore share one header; the id
                // hashes the same ten-character cut that getHeaderView displays.
                return getItem(position).date.substring(0, 10).hashCode();
            }

        }).setUseNewRowUi(true);


        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileActiviesResponse.ProfileActivity>() {
            // Shared by every row this provider labels: src reads full timestamps and dest prints
            // the clock time.
            SimpleDateFormat src = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat dest = new SimpleDateFormat("hh:mm a");

            // Turns a yyyy-MM-dd HH:mm:ss value into "@ " plus a 12-hour time, so 14:05:00 becomes
            // "@ 02:05 PM" in an English locale; text that does not parse is returned unchanged.
            private String toShort(String date){
                try {
                    Date d = src.parse(date);
                    date = "@ " + dest.format(d);
                } catch (Exception ignored) {

                }
                return date;
            }

            @Override
            public View doInflate(LayoutInflater inflater, int position, ProfileActiviesResponse.ProfileActivity model, int layoutId) {
                // Level-0 rows use the adapter's layout; rows of any other level use the level-2
                // detail layout.
                if (model.level == 0) {
                    return super.doInflate(inflater, position, model, layoutId);
                }
                return super.doInflate(inflater, position, model, R.layout.z_mgr_fr_account_history_rv_item_level_2);
            }

            @Override
            public int[] getViewIds(int position, ProfileActiviesResponse.ProfileActivity model, View convertView) {
                // Detail rows list only the views their layout has; top rows add the icon,
                // expander, reputation, reason, spacer and action wrapper.
                if (model.level != 0) {
                    return new int[]{R.id.txt_domain, R.id.txt_profile_name, R.id.txt_date, R.id.wr_item, R.id.wr_allowed, R.id.wr_blocked,
                            R.id.txt_category_name, R.id.txt_device_name};
                } else {
                    return new int[]{R.id.txt_domain, R.id.txt_profile_name, R.id.txt_date, R.id.wr_item, R.id.wr_allowed, R.id.wr_blocked,
                            android.R.id.icon, R.id.wr_expander, R.id.txt_category_name, R.id.wr_wri_indicator, R.id.wri_indicator,
                            R.id.wri_color, R.id.wr_txt_reason, R.id.txt_reason, R.id.wr_right_space, R.id.txt_device_name, R.id.wr_btn_action};

                }
            }
            @Override
            public void doLabel (final int position, UIArrayAdapter.UIViewHolder holder, View convertView, ViewGroup parent, final ProfileActiviesResponse.ProfileActivity current, List < ProfileActiviesResponse.ProfileActivity > datasource){
                ((TextView) holder.getViewByResId(R.id.txt_domain)).setText(current.domain);
                ((TextView) holder.getViewByResId(R.id.txt_device_name)).setText(current.deviceName);
                ((TextView) holder.getViewByResId(R.id.txt_date)).setText(toShort(current.date));


                final View wrAllowed = holder.getViewByResId(R.id.wr_allowed);
                final View wrBlocked = holder.getViewByResId(R.id.wr_blocked);
                ImageView imgView;
                // Status 1 means allowed; any other status shows the blocked pane, and the device
                // icon goes into whichever pane is visible.
                if (current.status != 1) {
                    wrAllowed.setVisibility(View.GONE);
                    wrBlocked.setVisibility(View.VISIBLE);
                    imgView = wrBlocked.findViewById(android.R.id.icon1);
                } else {
                    wrBlocked.setVisibility(View.GONE);
                    wrAllowed.setVisibility(View.VISIBLE);
                    imgView = wrAllowed.findViewById(android.R.id.icon1);
                }

                int iconPf = Utils.getDeviceIcon(current.type);
                // A result of 0 leaves the image as it is.
                if (iconPf != 0) {
                    imgView.setImageResource(iconPf);
                }
                // Detail rows stop here; everything below applies to level-0 rows only.
                if (current.level != 0) {
                    return;
                }
                TextView txtReason = holder.getViewByResId(R.id.txt_reason);

                View wrReason = holder.getViewByResId(R.id.wr_txt_reason);
                // The reason is shown only for rows that were not allowed.
                boolean isAllowed = Utils.in(current.status, new Integer[]{1});
                if (!isAllowed) {
                    wrReason.setVisibility(View.VISIBLE);
                    txtReason.setText(current.reason);
                } else {
                    wrReason.setVisibility(View.GONE);
                }


                ((TextView) holder.getViewByResId(R.id.txt_category_name)).setText(current.category);

                final View wrRightSpace = holder.getViewByResId(R.id.wr_right_space);

               final View wrItem = holder.getViewByResId(R.id.wr_item);

                View wrBtnAction = holder.getViewByResId(R.id.wr_btn_action);
                // Rows without the action wrapper skip this. The offset follows the row's swiped
                // flag, so a recycled view matches the row it now shows; before layout the width
                // is 0 and no offset applies.
                if (wrBtnAction != null) {
                    int maskW = wrBtnAction.getWidth();
                    if (current.swiped) {
                        wrItem.setTranslationX(maskW);
                    } else {
                        wrItem.setTranslationX(-maskW);
                    }
                }

                final View wrExpander = holder.getViewByResId(R.id.wr_expander);
                ImageView btnExpander = wrExpander.findViewById(R.id.btn_expander);


                // Only site rows, with no app name, that have at least two detail entries can
                // expand; a dtlCount of 1 or a set appName hides the expander.
                if (Utils.isEmptyString(current.appName) && current.dtlCount >= 2) {
                    wrExpander.setVisibility(View.VISIBLE);
                    // While the row is slid open its expander ignores clicks.
                    if (current.swiped) {
                        wrExpander.setOnClickListener(null);
                    } else {
                        wrExpander.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Slides the open row back first, clearing the swipe selection
                                // because reset is true.
                                if (current.swiped) {
                                    toggle(itemClicked, swipedRow, true);
                                }
                                // expanded flips as soon as the request is sent, so the minus icon
                                // shows while details load; collapsing removes the detail rows at
                                // once.
                                if (!current.expanded) {
                                    loadDetailItems(position, current);
                                } else {
                                    removeDetailItems(position, current);
                                }
                                current.expanded = !current.expanded;
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    wrExpander.setOnClickListener(null);
                    wrExpander.setVisibility(View.GONE);
                }

                // The spacer takes the expander's place so the row keeps its right margin when
                // there is no expander.
                wrRightSpace.setVisibility(wrExpander.getVisibility() == View.GONE? View.VISIBLE: View.GONE);

                final View wrIndicator = holder.getViewByResId(R.id.wr_wri_indicator);
                TextView wriIndicator = holder.getViewByResId(R.id.wri_indicator);
                CircleImageView wriColor = holder.getViewByResId(R.id.wri_color);
                int repu = current.repu;
                // A reputation of -1 or below means none; otherwise the badge shows the number on
                // its mapped color.
                if (repu > -1 && current.level == 0) {
                    int[] cs = getReputationColor(repu);
                    int color = cs[0];
                    int txtColor = Utils.getColor(cs[1], getFragmentActivity());
                    wriIndicator.setTextColor(txtColor);
                    wriIndicator.setText(repu + "");
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    wriColor.setImageDrawable(colorDrawable);
                } else {
                    wrIndicator.setVisibility(View.GONE);
                }


                // Minus when expanded, plus otherwise.
                btnExpander.setImageResource(current.expanded ? R.mipmap.ic_safer_minus_l : R.mipmap.ic_safer_add_l);


            }
        });

        lv.setAdapter(adapter);
        // Runs, 200 ms after setup, a load queued in initLoader before the view existed, then
        // clears it so it runs only once.
        lv.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(initLoader != null) {
                    initLoader.load();
                    initLoader = null;
                }
            }
        }, 200);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap slides the row open or closed; see onActivityItemClicked.
                onActivityItemClicked(position, view);
            }
        });
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                 // Any drag or fling collapses the host activity's slider panel if it is open.
                 if(scrollState != SCROLL_STATE_IDLE) {
                     tryToCollapse();
                 }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });


        // Each closed selection goes to onMultiCatsSelected, which stores the ids and reloads.
        spCategories = new SpinnerHolder(getFragmentActivity(), tagView, null, new IMultiCatSelectionListener() {
            @Override
            public void onSelection(String selectedIds, List<AgeRangeFilterResponse.Category> selectedItems) {
                onMultiCatsSelected(selectedIds, selectedItems);
            }
        });
    }

    private void onMaskClicked(View selected, float x, float y, ProfileActiviesResponse.ProfileActivity itemClicked) {
        if(selected.findViewById(R.id.wr_item) != swipedRow) {
            View v = selected.findViewById(R.id.wr_expander);
            Rect rect = new Rect();
            v.getGlobalVisibleRect(rect);

            boolean in = rect.contains((int)x, (int)y);

            Utils.log(rect.toString() + ",in:" + in + "x=" + (int)x + ",y=" + (int)y);
        }
    }

    private void tryToCollapse() {
        // Looks up the slider in the host activity rather than in this fragment's view; nothing
        // happens if it is missing or is not an ExpandableLayout.
        View view = getFragmentActivity().findViewById(R.id.slider);
        if(view instanceof ExpandableLayout) {
            ExpandableLayout expandableLayout = (ExpandableLayout) view;
            if(expandableLayout.isExpanded()) {
                expandableLayout.collapse(true);
            }
        }
    }


    private void loadCategories() {
        // A cached response is drawn directly. Otherwise it is fetched, and stored for later calls
        // when successful.
        if(Space.storage.ageRangeFilterResponse != null){
            drawCategories(Space.storage.ageRangeFilterResponse);
            return;
        }

        RemoteEndpointFactory.create(getFragmentActivity()).getAgeRangeFilterList(new IResponseHandler<AgeRangeFilterResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(AgeRangeFilterResponse ageRangeFilterResponse) {
                if (ageRangeFilterResponse.isSuccessful()) {
                    Space.storage.ageRangeFilterResponse = ageRangeFilterResponse;
                    drawCategories(ageRangeFilterResponse);
                } else {
                    onFailure(ageRangeFilterResponse.status, new Exception(ageRangeFilterResponse.message));
                }
            }

            // Failures are ignored; the picker stays without an adapter, and onSelected tries
            // again the next time it runs.
            @Override
            public void onFailure(int code, Throwable e) {

            }
        });
    }

    private void drawCategories(AgeRangeFilterResponse entries) {
        // Categories from every age range are gathered by id, so one listed in several ranges is
        // kept once, the last one seen winning; the list is then sorted by title.
        Map<String, AgeRangeFilterResponse.Category> cats = new HashMap<>();
        for(AgeRangeFilterResponse.Range range : entries.ranges) {
            for(AgeRangeFilterResponse.Category cat : range.categories) {
                cats.put(cat.id, cat);
            }
        }

        List<AgeRangeFilterResponse.Category> catList = new ArrayList<>(cats.size());

        for(String id : cats.keySet()) {
            catList.add(cats.get(id));
        }

        Collections.sort(catList, new Comparator<AgeRangeFilterResponse.Category>() {
            @Override
            public int compare(AgeRangeFilterResponse.Category c1, AgeRangeFilterResponse.Category c2) {
                return c1.title.compareTo(c2.title);
            }
        });

        (catAdapter = new UIArrayAdapter<>(getFragmentActivity(), R.layout.z_mgr_category_sel, catList))
                .setProvider(new UIArrayAdapter.UIAdapterProvider<AgeRangeFilterResponse.Category>() {
            // Slot 0 is the title; slot 1 is the check mark, shown only for selected categories.
            @Override
            public int[] getViewIds(int position, AgeRangeFilterResponse.Category model, View convertView) {
                return new int[]{android.R.id.title,  R.id.selected};
            }


            @Override
            public void doLabel(int position, UIArrayAdapter.UIViewHolder holder, View convertView, ViewGroup parent, AgeRangeFilterResponse.Category current, List<AgeRangeFilterResponse.Category> datasource) {
                TextView txt = holder.getViewById(0);
                txt.setText(current.title);
                txt.setGravity(Gravity.LEFT);

                View imageView = holder.getViewById(1);
                imageView.setVisibility(current.selected? View.VISIBLE: View.GONE);
            }
        });
        // From here on the picker has data, so clearSelection can be used.
        spCategories.setAdapter(catAdapter);
        // The search box listener is attached only once categories are drawn; before that,
        // keyboard actions start no search.
        txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the Enter key of a hardware keyboard, so Enter searches as well
                // as the soft-keyboard action keys.
                if(Utils.in(actionId, new Integer[]{EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_DONE
                , EditorInfo.IME_ACTION_SEND, EditorInfo.IME_NULL})) {
                    onTextSearch();
                    return true;
                }
                return false;
            }
        });
    }

    private void onMultiCatsSelected(String selectedIds, List<AgeRangeFilterResponse.Category> selectedItems) {

        // A null or empty list, as sent by clearSelection and the All Categories button, means no
        // category filter.
        if(selectedItems == null || selectedItems.isEmpty()) {
            selectedCategories = "";
        } else {
            selectedCategories = selectedIds;
        }
        // Every selection change restarts from page one.
        firstLoad();
    }

    private AdapterView.OnItemSelectedListener getCategorySpItemSelectedListener() {
        // Forwards a picked position to onCategorySelected; a cleared selection does nothing.
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onCategorySelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
    }

    private void onTextSearch() {
            // The keyboard is hidden first, and the load is posted 200 ms later.
            Utils.hideVirtualKeyBoard(txt);
            mView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    firstLoad();
                }
            }, 200);
    }

    @OnClick(R.id.btn_img_search)
    void onBtnSearchClicked() {

        // The search text takes part in queries only while this box is expanded. Opening it clears
        // the text, then resets the category selection (once the categories are drawn), which
        // reloads.
        wrSearch.toggle(true);
        if(wrSearch.isExpanded()) {
            txt.requestFocus();
            txt.setText("");
            if(catAdapter != null) {
                spCategories.clearSelection();
            }
        } else{
            // Collapsing does not reload, so rows fetched with the old query stay until the next
            // load.
            Utils.hideVirtualKeyBoard(txt);
        }
    }

    private void onCategorySelected(int pos) {
        Utils.hideVirtualKeyBoard(txt);
        // The first pick only records the category; later picks reload after 200 ms, and because
        // the field is assigned below before the posted task runs, that reload uses the new pick.
        if(selectedCategory != null){
            mView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    firstLoad();
                }
            }, 200);
        }

        // catAdapter must already exist, so this only works after drawCategories.
        selectedCategory = catAdapter.getItem(pos);
    }

    /**
     * Fetches the entries behind one row for its device, domain and day, and inserts them beneath
     * it.
     */
    private void loadDetailItems(final int position, final ProfileActiviesResponse.ProfileActivity current) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
        ProfileDto profileDto = profileDtoBinder.getBoundValue();
        // Only the yyyy-MM-dd part of the row's date is sent.
        String date = current.date.substring(0,10);
        endpoint.getProfileActivityDetails(profileDto, current.deviceId, current.domain, date, type, new IResponseHandler<ProfileActiviesResponse>() {
            Utils.ICloseable dialog = null;
            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(HistoryFragment.this.getFragmentActivity());
            }

            @Override
            public void onSuccess(ProfileActiviesResponse profileActiviesResponse) {
                // A failing status is handled like a transport failure: dialog closed, message
                // shown.
                if(profileActiviesResponse.isSuccessful()) {
                    dialog.close();
                    showDetailItems(position, current, profileActiviesResponse.activities);
                } else {
                    onFailure(profileActiviesResponse.status, new Exception(profileActiviesResponse.message));
                }
            }

            @Override
            public void onFailure(int code, Throwable e) {
                dialog.close();
                Toast.makeText(getFragmentActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void removeDetailItems(int position, ProfileActiviesResponse.ProfileActivity item) {
        // Works on the adapter's own list. It scans forward from the row after position and
        // collects every detail row up to the next level-0 row or the end: with A(0), a1(1),
        // a2(1), B(0) and position 0 it collects 1 and 2.
        List<ProfileActiviesResponse.ProfileActivity> data = adapter.getData();
        List<Integer> itemToRemove = new LinkedList<Integer>();
        for(int i = position + 1; i < data.size(); i++) {
            ProfileActiviesResponse.ProfileActivity activity = data.get(i);
            Utils.log(activity.domain + "," + i + ", " + activity.level);
            if(activity.level != 0) {
                itemToRemove.add(i);
            } else {
                break;
            }
        }
        // remove from the end so earlier indexes stay valid
        int last = itemToRemove.size() - 1;
        for(int i = 0; i < itemToRemove.size(); i++) {
            // intValue() makes this a removal by index; passing the Integer itself would call
            // remove(Object).
            data.remove(itemToRemove.get(last - i).intValue());
        }
        adapter.notifyDataSetChanged();
    }

    private void showDetailItems(int position, ProfileActiviesResponse.ProfileActivity current, List<ProfileActiviesResponse.ProfileActivity> activities) {
        List<ProfileActiviesResponse.ProfileActivity> data = adapter.getData();

        // Each fetched entry is marked level 1, so it gets the detail layout and is later found by
        // removeDetailItems.
        for(int i = 0; i < activities.size(); i++) {
            activities.get(i).level = 1;
        }
        try {
            // Inserted right after the parent row; an exception, such as for an index past the
            // end, is swallowed and nothing is shown.
            data.addAll(position + 1, activities);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {

        }

    }

    /**
     * Adds the clicked domain with action allow.
     */
    private Utils.IConfirmable confirmToWhilelist = new Utils.IConfirmable() {
        @Override
        public void onConfirm() {

            doWhiteList("allow");
        }
    };

    /**
     * Adds the clicked domain with action block.
     */
    private Utils.IConfirmable confirmToBlacklist = new Utils.IConfirmable() {
        @Override
        public void onConfirm() {
            doWhiteList("block");
        }
    };



    /**
     * Needs itemClicked to be set. A null or failing answer becomes a toast; a success hands the
     * returned entry to the listener.
     */
    private void doWhiteList(String action) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
        ProfileDto profileDto = profileDtoBinder.getBoundValue();
        ProfileWhilteListResponse.WhiteListItem item = new ProfileWhilteListResponse.WhiteListItem();

        item.domain = itemClicked.domain;
        item.action = action;
        endpoint.doAddDomain(profileDto, item, new IResponseHandler<WhiteListItemAddResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(WhiteListItemAddResponse whiteListItemAddResponse) {
                if (whiteListItemAddResponse == null || !whiteListItemAddResponse.isSuccessful()) {
                    onFailure(-1, new Exception(whiteListItemAddResponse == null ? "No response" : whiteListItemAddResponse.message));
                    return;
                }
                whiteListItemIValueListener.onValueChanged(whiteListItemAddResponse.item);
            }

            @Override
            public void onFailure(int code, Throwable e) {
                Toast.makeText(getFragmentActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * App rows carry an app name; site rows do not.
     */
    private boolean isAppItem() {
        return !Utils.isEmptyString(itemClicked.appName);
    }

    /**
     * Reads the id and app name of itemClicked when called; the answer only closes the progress
     * dialog and leaves the list unchanged.
     */
    private void doAppAction(String action) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
        long id = itemClicked.id;
        String appName = itemClicked.appName;
        ProfileDto profileDto = profileDtoBinder.getBoundValue();
        AppCompatActivity activity = getFragmentActivity();
        endpoint.doBlockOrBlockApp(action, id, appName, profileDto, new IResponseHandler<Void>() {
            Utils.ICloseable dialog = null;
            @Override
            public void onStarted() {
               dialog = Utils.showProgressDialog(activity);
            }

            @Override
            public void onSuccess(Void aVoid) {
                dialog.close();
            }

            @Override
            public void onFailure(int code, Throwable e) {
                dialog.close();
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void doBlockApp() {
        doAppAction("block");

    }

    private void doAllowApp() {
        doAppAction("allow");

    }




    /**
     * Offers the opposite of the clicked row's state: blocked rows (status not 1) get an Allow
     * prompt in the active color, allowed rows a Block prompt in red. App rows go to the app
     * endpoint and site rows to the domain list.
     */
    private void _onActivityItemMenuActionClicked() {
        Utils.IConfirmable onConfirm, onCancel;
        String msg;
        int color;
        if(itemClicked.status != 1) {
            onConfirm = new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                    if(isAppItem()) {
                        doAllowApp();
                    } else {
                        confirmToWhilelist.onConfirm();
                    }
                }
            };
            color = R.color.z_mgr_dlg_active_btn_color;
            msg = "Allow {0}?";
        } else {
            onConfirm = new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                    if(isAppItem()) {
                        doBlockApp();
                    } else {
                        confirmToBlacklist.onConfirm();
                    }
                }
            };
            msg = "Block {0}?";
            color = R.color.mgr_red_2;
        }

        // Declining clears the swipe selection.
        onCancel = new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                itemClicked = null;
                swipedRow = null;
                swipedPosition = -1;

            }
        };
        // {0} becomes the domain, so for a domain d the prompt reads Block d?.
        msg = MessageFormat.format(msg, itemClicked.domain);

        // onCancel is passed before onConfirm, matching the order of the three-callback dialogs in
        // this class.
        Utils.showConfirmDialog(getFragmentActivity(), "", msg, R.color.z_mgr_text_color_normal, color, "Yes", "No",
               onCancel, onConfirm);
    }


    private void onActivityItemMenuActionClicked() {
        // The label depends on the lower-cased type: blocked or block history offers adding to
        // allowed sites, any other type adding to blocked sites. The first callback goes on to the
        // allow/block prompt and the second clears the swipe selection.
        Utils.checkPlan(
                Utils.in(type.toLowerCase(), new String[] {"blocked", "block"} )?
                    "Add to Allowed Websites": "Add to Blocked Websites", getFragmentActivity(), new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                _onActivityItemMenuActionClicked();
            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                itemClicked = null;
                swipedRow = null;
                swipedPosition = -1;
            }
        });
    }

    private void onItemDeleteClicked() {
        if(itemClicked != null) {
            // Acts only while a row is selected.
            String msg = "Are you sure to remove '" + itemClicked.domain  + "' from the list?";
            // The second callback removes the domain; the first clears the selection.
            Utils.showConfirmDialog(getFragmentActivity(), "", msg, R.color.z_mgr_text_color_normal,
                    R.color.mgr_red_2, R.color.z_mgr_text_color_normal, "Yes", "No", new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                    itemClicked = null;
                    swipedRow = null;
                    swipedPosition = -1;
                }
            }, new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                    onDomainRmConfirmed();
                }
            }, new Utils.IConfirmable() {
                @Override
                public void onConfirm() {

                }
            });
        }

    }


    private void onRemoved() {
        // The detail rows go first. They sit after swipedPosition, so the parent's index stays
        // valid. Removing the parent first would shift its first detail row into that index, and
        // the scan from the next index would miss it.
        removeDetailItems(swipedPosition, itemClicked);
        adapter.getData().remove(swipedPosition);
        adapter.notifyDataSetChanged();
        itemClicked = null;
        swipedRow = null;
        swipedPosition = -1;
    }

    /**
     * Deletes the selected row's domain for its day on the server; the row leaves the list only
     * after a successful answer.
     */
    private void onDomainRmConfirmed() {
        ProfileDto profileDto = profileDtoBinder.getBoundValue();
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
        String type = _getType();
        String date = itemClicked.date.substring(0,10);
        endpoint.doRemoveActivity(profileDto.profileId, itemClicked.domain,  date, type, null, new IResponseHandler<ApiBaseResponse>() {
            Utils.ICloseable dialog = null;
            @Override
            public void onStarted() {

                dialog = Utils.showProgressDialog(getFragmentActivity());
            }

            @Override
            public void onSuccess(ApiBaseResponse apiBaseResponse) {
                if(apiBaseResponse.isSuccessful()){
                    dialog.close();
                    onRemoved();
                } else {
                    onFailure(apiBaseResponse.code, new Exception(apiBaseResponse.message));
                }
            }

            @Override
            public void onFailure(int code, Throwable e) {
                // The dialog is closed only if onStarted opened it.
                if(dialog != null) {
                    dialog.close();
                }
                Toast.makeText(getFragmentActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Slides a row's content to show or hide its action and remove buttons, depending on
     * current.swiped, and then flips that flag; with reset true, closing a row also clears the
     * swipe selection.
     */
    private void toggle(final ProfileActiviesResponse.ProfileActivity current, View v, boolean reset) {
        final View wrItem = v.findViewById(R.id.wr_item);
        final TextView btnAction = v.findViewById(R.id.btn_action);
        final View wrBtnAction = v.findViewById(R.id.wr_btn_action);
        final boolean noActionButton = btnAction == null;
        // Rows whose layout has no action button cannot be swiped, and their flag is left
        // unchanged.
        if (noActionButton) {
            return;
        }

        // The button offers the opposite of the row's status.
        if (current.status != 1) {
            btnAction.setText("Allow?");
            btnAction.setTextColor(Utils.getColor(R.color.z_mgr_color_background, getFragmentActivity()));
        } else {
            btnAction.setText("Block?");
            btnAction.setTextColor(Utils.getColor(R.color.mgr_red_2, getFragmentActivity()));
        }
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button first slides the open row back with reset false, keeping itemClicked
                // for the prompt that follows.
                toggle(current, swipedRow, false);
                onActivityItemMenuActionClicked();
            }
        });

        final View btnRm = v.findViewById(R.id.btn_rm);
        btnRm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(current, swipedRow, false);
                onItemDeleteClicked();
            }
        });


        TranslateAnimation anim = null;

        // The slide distance is the combined width of both buttons; for example, 120 px and 80 px
        // move the content 200 px to the left.
        int finalXTrans = btnRm.getWidth() + btnAction.getWidth();

        if (!current.swiped) {
            // Opening: the buttons become visible and the content moves left by the full distance.
            anim = new TranslateAnimation(0.0f, -finalXTrans, 0.0f, 0.0f);
            btnAction.setVisibility(View.VISIBLE);
            btnRm.setVisibility(View.VISIBLE);
        } else {
            // Closing: the content comes back from the left, and the buttons are hidden only when
            // the animation ends.
            anim = new TranslateAnimation(-finalXTrans, 0.0f, 0.0f, 0.0f);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    btnAction.setVisibility(View.GONE);
                    btnRm.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            if(reset) {
                swipedRow = null;
                swipedPosition = -1;
                itemClicked = null;
            }
        }

        // fillAfter keeps the content at its final offset after the 400 ms animation.
        anim.setFillAfter(true);
        anim.setDuration(400);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        wrItem.startAnimation(anim);
        // The flag flips as the animation starts, so a rebind during the animation already sees
        // the new state.
        current.swiped = !current.swiped;

    }

    /**
     * These three describe the single row that is slid open or being acted on; they are set
     * together in onActivityItemClicked and cleared together.
     */
    private int swipedPosition = -1;
    private View swipedRow = null;
    private ProfileActiviesResponse.ProfileActivity itemClicked = null;



    private void onActivityItemClicked(int position, View v) {
        // Another row is open. If it is on screen it slides back. If not, only its flag is
        // flipped, and doLabel applies the new state when that row is bound again.
        if(swipedRow != null){
            int first = lv.getFirstVisiblePosition();
            int last = lv.getLastVisiblePosition();
            boolean inScreen = (first <= swipedPosition && swipedPosition <= last);

            if(inScreen) {
                // A second tap on the open row skips this, leaving the toggle below to close it.
                if(swipedPosition != position) {
                    toggle(itemClicked, swipedRow, false);
                }
            } else {
                if(itemClicked != null) {
                    itemClicked.swiped = !itemClicked.swiped;
                }
            }

        }

        // Tapping row 3 with nothing open opens it. Tapping row 3 again reaches here with the same
        // values, and the toggle below closes it and, with reset true, clears these fields.
        swipedPosition = position;
        swipedRow = v;
        itemClicked = adapter.getItem(position);
        toggle(itemClicked, v, true);
    }




    /**
     * Created in setup; null before the view exists, which several methods check for.
     */
    StickyLVAdapter<ProfileActiviesResponse.ProfileActivity> adapter = null;

    /**
     * Last page in the list: firstLoad sets it to 1, and append moves it to the page just added.
     */
    private int page = 1;


    private void build(ProfileActiviesResponse response) {

        List<ProfileActiviesResponse.ProfileActivity> activities = response.activities;
        int count = 0;
        // Rows are added only when the view exists.
        if(mView != null) {
            refresher.refreshComplete();
            for(ProfileActiviesResponse.ProfileActivity activity : activities) {
                // Rows are added without a notification each, and the list is refreshed once after
                // the loop.
                adapter.add(activity, false);
            }
            adapter.notifyDataSetChanged();
            count = adapter.getData().size();
        }
        // Either the list or the empty text is shown, never both.
        if (count > 0) {
            txtNoActivity.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
        } else {
            lv.setVisibility(View.GONE);
            txtNoActivity.setVisibility(View.VISIBLE);
        }
    }


    /**
     * page advances only when the response has activities, so a page whose list is null is
     * requested again on the next load-more.
     */
    private void append(ProfileActiviesResponse response, int next) {
        if (response.activities != null) {
            for (ProfileActiviesResponse.ProfileActivity pfActivity : response.activities) {
                adapter.add(pfActivity, false);
            }
            page = next;
            adapter.notifyDataSetChanged();
            Utils.log("AdapterNotified");
        }
        int count = 0;
        if (adapter != null) {
            refresher.refreshComplete();
            count = adapter.getData().size();
        }

        if (count > 0) {
            txtNoActivity.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
        } else {
            lv.setVisibility(View.GONE);
            txtNoActivity.setVisibility(View.VISIBLE);
        }

    }


    private void loadMore() {
        // With no rows there is nothing to continue, so a pull-up starts from page one.
        if (adapter == null || adapter.getCount() == 0) {
            firstLoad();
            return;
        }

        // The next page, for example 2 after the first; it is stored only by append.
        int page = this.page + 1;
        String query = txt.getText().toString().trim();
        // The query is sent only while the search panel is open.
        if(!wrSearch.isExpanded()) {
            query = "";
        }
        dataBinder.load(page, query, selectedCategory, selectedCategories, new IResponseHandler<ProfileActiviesResponse>() {



            @Override
            public void onStarted() {
                txtNoActivity.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(ProfileActiviesResponse data) {
                Utils.log("terminated: " + terminated);
                if(terminated) {
                    return;
                }
                refresher.refreshComplete();
                Utils.log("skipLoaderResult: " + skipLoaderResult);
                // The profile changed during this request: the page is dropped and the list
                // reloads from page one, clearing the flag first so the retried result is shown.
                if(!skipLoaderResult) {
                    append(data, page);
                } else {
                    skipLoaderResult = false;
                    firstLoad();
                }

            }

            @Override
            public void onFailure(int code, Throwable e) {
                if(terminated) {
                    return;
                }
                refresher.refreshComplete();
                if(!skipLoaderResult) {
                    Toast.makeText(getFragmentActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    skipLoaderResult = false;
                    firstLoad();
                }
            }
        });


    }


    /**
     * Reloads from page one with the current query, single category and category ids; the list is
     * emptied when the request starts, and build fills it on success.
     */
    private void firstLoad() {
        page = 1;
        String query = txt.getText().toString().trim();
        if(!wrSearch.isExpanded()) {
            query = "";
        }

        dataBinder.load(page, query, selectedCategory, selectedCategories, new IResponseHandler<ProfileActiviesResponse>() {

            @Override
            public void onStarted() {
                if(adapter != null){
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                }
                txtNoActivity.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(ProfileActiviesResponse data) {
                if(terminated) {
                    return;
                }
                if(!skipLoaderResult) {
                    build(data);
                } else {
                    skipLoaderResult = false;
                    firstLoad();
                }
            }

            @Override
            public void onFailure(int code, Throwable e) {
                if(terminated) {
                    return;
                }
                if(!skipLoaderResult) {
                    // Only a failure that is shown ends the refresh animation here; a skipped one
                    // starts a new load instead.
                    refresher.refreshComplete();
                    Toast.makeText(getFragmentActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    skipLoaderResult = false;
                    firstLoad();
                }
            }
        });


    }

    /**
     * Starts a first load when the list is empty and nothing is loading, loads categories once,
     * and matches the toolbar menu to the row count.
     */
    @Override
    public void onSelected() {

        if( adapter == null || adapter.getCount() == 0 ) {
            if(!loading) {
                if(refresher != null) {
                    // Triggers onRefreshBegin, and through it firstLoad.
                    refresher.autoRefresh();
                } else {
                    // Before the view exists spCategories is null too, so the queued loader also
                    // loads the categories.
                    initLoader = new IInitLoader() {
                        @Override
                        public void load() {
                            refresher.autoRefresh();
                            __loadCategories();
                        }
                    };
                }
            }
        }
        if(spCategories != null && spCategories.getAdapter() == null) {
            __loadCategories();
        }
        if(adapter!=null) {
            setToolbarMenu(adapter.getCount() > 0);
        }

    }

    private void __loadCategories() {

        // A cache hit is copied through a Gson round trip, so selected flags changed in this
        // picker stay off the cached object. A null cache serializes to null and parses back to
        // null, which sends the request; on that path the fetched response itself is both cached
        // and drawn.
        String s = new Gson().toJson(Space.storage.ageRangeFilterResponse);
        AgeRangeFilterResponse response = new Gson().fromJson(s, AgeRangeFilterResponse.class);
        if(response == null) {
            loadCategories();
        } else {
            drawCategories(response);
        }
    }



    private void createAdapter(Activity activity){

    }

    /**
     * Deferred load, run by the delayed task in setup.
     */
    private interface IInitLoader{
        void load();
    }

    /**
     * Receives the comma-joined category ids and the chosen items, or an empty string and null for
     * no filter.
     */
    private interface IMultiCatSelectionListener{
        void onSelection(String selectedIds, List<AgeRangeFilterResponse.Category> selectedItems);
    }

    /**
     * Multi-select category picker. A tap on tagView opens a dialog listing the adapter's
     * categories, where taps toggle their selected flags; closing it writes the chosen titles into
     * tagView and reports the ids to the listener.
     */
    class SpinnerHolder {

        UIArrayAdapter<AgeRangeFilterResponse.Category> adapter;
        final TextView tagView;
        final TextView empty;
        private Context context;
        final IMultiCatSelectionListener listener;

        /**
         * Set by the button that closed the dialog: true for All Categories, false for Filter.
         */
        private boolean allSelected = false;

        SpinnerHolder(Context context, TextView view, TextView empty,
                      IMultiCatSelectionListener listener) {
            this.tagView = view;
            this.empty = empty;
            this.context = context;
            this.listener = listener;
            setup();
        }

        void setup() {
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSelector();
                }
            });
        }

        /**
         * Clears the flag of the first category whose title matches removedTag; nothing changes
         * when none matches.
         */
        private void onRemoved(String removedTag) {
            AgeRangeFilterResponse.Category cat = Utils.findFirst(adapter.getData(), new Utils.IFilter<AgeRangeFilterResponse.Category>() {
                @Override
                public boolean accept(AgeRangeFilterResponse.Category entry) {
                    return Utils.in(entry.title, new String[]{removedTag});
                }
            });
            if(cat != null) {
                cat.selected = false;
                adapter.notifyDataSetChanged();
            }
        }


        /**
         * The selected categories in adapter order, which is sorted by title.
         */
        private List<AgeRangeFilterResponse.Category> getSelectedItems(){

            return Utils.filter(adapter.getData(), new Utils.IFilter<AgeRangeFilterResponse.Category>() {
                @Override
                public boolean accept(AgeRangeFilterResponse.Category c) {
                    return c.selected;
                }
            });
        }

        private void onSelectorClosed() {
            // All Categories clears the label and reports no filter; the selected flags are not
            // changed here.
            if(allSelected) {
                tagView.setText("");
                listener.onSelection("", null);
            } else {
                List<AgeRangeFilterResponse.Category> categories = getSelectedItems();
                String catIds = "";
                String catTitles = "";
                // Two selected categories with catIds 3 and 7 and titles News and Games build
                // "3,7," and "News, Games, "; the cut below drops the trailing comma and
                // comma-space, giving 3,7 and News, Games.
                for(AgeRangeFilterResponse.Category category : categories) {
                    catIds += category.catId + ",";
                    catTitles += category.title + ", ";
                }
                // Both strings grow together, so an empty catIds means an empty catTitles and
                // nothing to cut; the listener then gets an empty string and an empty list.
                if(catIds.length() > 0) {
                    catIds = catIds.substring(0, catIds.length() - 1);
                    catTitles = catTitles.substring(0, catTitles.length() - 2);
                }
                tagView.setText(catTitles);
                listener.onSelection(catIds, categories);
            }
        }



        private void showSelector() {

            // A new list view is inflated each time the picker opens, bound to the same category
            // adapter, so selections carry over between openings.
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.z_mgr_lv, null, false);
            ListView lv = viewGroup.findViewById(android.R.id.list);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AgeRangeFilterResponse.Category category = adapter.getItem(position);
                    // Taps only toggle flags; nothing is reported until a dialog button closes the
                    // picker.
                    category.selected = !category.selected;
                    adapter.notifyDataSetChanged();
                }
            });

            Utils.showCustomView(context, "Categories", viewGroup, "Filter", R.color.z_mgr_dlg_active_btn_color, new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                    allSelected = false;
                    onSelectorClosed();
                }
            }, "All Categories", R.color.z_mgr_dlg_active_btn_color, new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                    Utils.log("All cat clicked");
                    allSelected = true;
                    onSelectorClosed();
                }
            });



        }

        public void setAdapter(UIArrayAdapter<AgeRangeFilterResponse.Category> catAdapter) {
            this.adapter = catAdapter;
        }

        public UIArrayAdapter<AgeRangeFilterResponse.Category> getAdapter() {
            return adapter;
        }

        /**
         * Needs the adapter to be set. Utils.filter is used only to visit every category: the
         * callback clears each flag and rejects the entry, and the result is dropped.
         */
        public void clearSelection() {
            Utils.filter(adapter.getData(), new Utils.IFilter<AgeRangeFilterResponse.Category>() {
                @Override
                public boolean accept(AgeRangeFilterResponse.Category entry) {
                    entry.selected = false;
                    return false;
                }
            });
            adapter.notifyDataSetChanged();
            tagView.setText("");
            // Reports no filter, in the same way as the All Categories button.
            listener.onSelection("", null);
        }
    }


    /**
     * Abstract adapter whose subclasses must supply each position's view type and the number of
     * view types.
     */
    abstract class ItemTypeAdapter<T> extends UIArrayAdapter<T> {

        public ItemTypeAdapter(Activity context, int layoutId, T[] objects) {
            super(context, layoutId, objects);
        }

        public ItemTypeAdapter(Activity context, int layoutId, List<T> objects) {
            super(context, layoutId, objects);
        }

        @Override
        public abstract int getItemViewType(int position);

        @Override
        public abstract int getViewTypeCount();

    }


    /**
     * Source of history pages. load gets a page number from 1, the search text (empty while search
     * is closed), the single category or null, and the comma-joined category ids or an empty
     * string, and answers through the handler's onStarted, onSuccess and onFailure.
     */
    public interface IHistoryDataBinder{
        void load(int page, String query,
                  AgeRangeFilterResponse.Category category,
                  String multiCats, IResponseHandler<ProfileActiviesResponse> handler);

    }


}
