/*
 * Shows the user's notifications from the remote endpoint in a list grouped by day, 100 per page,
 * with pull-to-load-more, swipe-to-delete rows and a clear-all menu action. onCreate schedules
 * firstLoad, which fetches page 1 behind a blocking dialog; draw then builds the adapter, the pull
 * handlers and the footer, and later pulls go through loadMore and append. The page counter is
 * shared state: loadMore raises it before each request, and it is stepped back when a pull fails
 * or comes back empty. Clear-all and a top refresh set it to 0. Deleting a row stores its position
 * in removingPosition, closes the row's swipe layout, and the shared swipeListener removes the row
 * once closing finishes. Tapping a closed row opens the member panel activity, passing the parent
 * profile and the child's index as extras.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.NotificationListResponse;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;

import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandlerHook;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.indicator.PtrIndicator;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ZSafernetNotificationsActivity extends SafernetBaseActivity {
    @Bind(android.R.id.list)
    StickyListHeadersListView lv;

    @Bind(R.id.txt_no_activity)
    TextView txtNoNotification;

    @Bind(R.id.refresher)
    PtrFrameLayout refresher;

    @Bind(R.id.toolbar_title)
    TextView title;

    /**
     * Stays null until the first successful load reaches draw, so askToClearAll and append check
     * for null before using it.
     */
    StickyHeaderLvAdapter adapter = null;
    /**
     * A value of -1 means no delete is pending. removeNotif sets it and swipeListener.onClose
     * consumes it.
     */
    private int removingPosition = -1;
    /**
     * Shared by every row that had its delete button pressed. Only onClose does anything.
     */
    private SwipeLayout.SwipeListener swipeListener = new SwipeLayout.SwipeListener() {
        @Override
        public void onStartOpen(SwipeLayout swipeLayout) {

        }

        @Override
        public void onOpen(SwipeLayout swipeLayout) {

        }

        @Override
        public void onStartClose(SwipeLayout swipeLayout) {

        }

        @Override
        public void onClose(SwipeLayout swipeLayout) {
            // onClose also fires for ordinary closes, so the -1 check keeps those from removing a
            // row. Resetting to -1 stops a later close from removing a second row.
            if (removingPosition != -1) {
                adapter.getData().remove(removingPosition);
                adapter.notifyDataSetChanged();
                removingPosition = -1;
            }
        }

        @Override
        public void onUpdate(SwipeLayout swipeLayout, int leftOffset, int topOffset) {

        }

        @Override
        public void onHandRelease(SwipeLayout swipeLayout, float xvel, float yvel) {

        }
    };
    /**
     * Set to true when a pull starts and to false by the refresh-complete hooks in draw.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zsafernet_notifications);
        DepInjector.bind(this);

        title.setText("Notifications");
        // Posted on the title view, so firstLoad runs on the UI thread 250 ms after the screen is
        // created.
        title.postDelayed(new Runnable() {
            @Override
            public void run() {
                firstLoad();
            }
        }, 250);

        txtNoNotification.setVisibility(View.GONE);
        // Starts in load-more mode, so pulling at the bottom of the list asks for the next page.
        refresher.setMode(PtrFrameLayout.Mode.LOAD_MORE);
        // Stores 0 under the "ntf.cnt" key each time this screen is created.
        Space.storage.saveData(this, "ntf.cnt", 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.z_mgr_notif_mnu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, including ones other than clear-all.
        if (item.getItemId() == R.id.mnu_clear_all) {
            askToClearAll();
        }
        return true;
    }

    private void askToClearAll() {
        // Before the first page has loaded there is nothing to clear, so the menu action does
        // nothing.
        if (adapter == null) return;
        // An empty list shows the no-notification text as a toast, but the confirm dialog still
        // opens afterwards.
        if (adapter.getData().isEmpty()) {
            Toast.makeText(getApplicationContext(), txtNoNotification.getText(), Toast.LENGTH_LONG).show();
        }

        // Of the three callbacks, only the second does anything: it starts the server-side clear.
        Utils.showConfirmDialog(this, "", "Are you sure you want to clear all notifications?",
                R.color.z_mgr_text_color_normal, R.color.z_mgr_color_background,
                R.color.z_mgr_text_color_normal, "Yes", "No",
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
    }

    private void doClearAll() {
        RemoteEndpointFactory.create(getApplicationContext())
                .doClearAllNotifications(new IResponseHandler<ApiBaseResponse>() {

                    // Assigned in onStarted. onSuccess and onFailure both close it, so they rely
                    // on onStarted having run first.
                    Utils.ICloseable dialog = null;

                    @Override
                    public void onStarted() {
                        dialog = Utils.showProgressDialog(ZSafernetNotificationsActivity.this);
                    }

                    @Override
                    public void onSuccess(ApiBaseResponse resp) {
                        if (resp.isSuccessful()) {
                            dialog.close();
                            onAllNotificationsCleared();
                        } else {
                            // An unsuccessful response goes through onFailure, which closes the
                            // dialog and shows the server message as a toast.
                            onFailure(resp.code, new Exception(resp.message));
                        }
                    }

                    @Override
                    public void onFailure(int code, Throwable ex) {
                        dialog.close();
                        Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Only runs after the server reports success. Setting page to 0 means the next loadMore
     * increments it and requests page 1 again.
     */
    private void onAllNotificationsCleared() {
        adapter.getData().clear();
        adapter.notifyDataSetChanged();
        page = 0;
        txtNoNotification.setVisibility(View.VISIBLE);
    }

    /**
     * The tab index depends on the lowercased title. "Blocked Access" becomes "blocked access" and
     * matches, giving tab 2. A title such as "New device" gives tab 1, and so does an empty or
     * null title.
     */
    private void _onItemClicked(final NotificationListResponse.NotificationData item) {
        Intent i = new Intent(ZSafernetNotificationsActivity.this, SafernetMgrParentControlMemberPanelActivityV1.class);
        i.putExtra("from-notif", true);
        String lowerTitle = Utils.isEmptyString(item.title) ? "" : item.title.toLowerCase();
        Space.storage.putExtra("notif-tab-index", Utils.in(lowerTitle, new String[]{"blocked access", "Blocked Access"}) ? 2 : 1);

        // The parent is the first profile whose parent flag is 1.
        LoginResponse loginResponse = Space.storage.getActiveLoginResponse(this);
        ProfileDto parent = Utils.findFirst(loginResponse.profiles, new Utils.IFilter<ProfileDto>() {
            @Override
            public boolean accept(ProfileDto item) {
                return item.parent == 1;
            }
        });

        Utils.IFilter<ProfileDto> children = new Utils.IFilter<ProfileDto>() {
            @Override
            public boolean accept(ProfileDto item) {
                return item.parent == 0;
            }
        };

        // The "current" extra is the position of the notification's profile among the child
        // profiles (parent flag 0), in login order. For profiles [P(parent=1), A, B] and a
        // notification for B, the children are [A, B], so the index is 1.
        i.putExtra("current", Utils.indexOf(
                Utils.filter(loginResponse.profiles, children),
                new Utils.IFilter<ProfileDto>() {
                    @Override
                    public boolean accept(ProfileDto profile) {
                        return Utils.in(item.profileId, new String[]{profile.profileId});
                    }
                }));

        // The parent profile is passed as a JSON string, not as a Parcelable.
        i.putExtra("parentDto", new Gson().toJson(parent));

        startActivity(i);
    }

    private void draw(NotificationListResponse lr) {

        // Both pull directions end in loadMore. A top refresh first sets page to 0, so loadMore's
        // increment requests page 1.
        refresher.setPtrHandler(new PtrDefaultHandler2() {
            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                loading = true;
                loadMore();
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loading = true;
                page = 0;
                loadMore();
            }
        });

        // Clearing loading is hooked into both the refresh-complete hook and the indicator below.
        refresher.setRefreshCompleteHook(new PtrUIHandlerHook() {
            @Override
            public void run() {
                Utils.log("refresh completed");
                loading = false;
            }
        });

        // Assumes the layout's header view is a MaterialHeader, otherwise this cast throws.
        // Registering it as a UI handler lets it animate with the pull.
        final MaterialHeader header = (MaterialHeader) refresher.getHeaderView();
        final int[] colorsArr = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colorsArr);
        header.setPtrFrameLayout(refresher);
        refresher.addPtrUIHandler(header);

        // The footer is built in code with the same color scheme as the header. It is registered
        // as a UI handler so it animates during load-more.
        final MaterialHeader footer = new MaterialHeader(this);
        footer.setColorSchemeColors(colorsArr);
        // The footer is 30 dp high with 10 dp of bottom padding.
        footer.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PtrLocalDisplay.dp2px(30)));
        footer.setPadding(0, 0, 0, PtrLocalDisplay.dp2px(10));
        footer.setPtrFrameLayout(refresher);
        refresher.setFooterView(footer);
        refresher.addPtrUIHandler(footer);

        refresher.setPinContent(true);
        refresher.setForceBackWhenComplete(true);
        refresher.setPtrIndicator(new PtrIndicator() {
            @Override
            public void onUIRefreshComplete() {
                super.onUIRefreshComplete();
                Utils.log("refresh completed1");
                loading = false;
            }
        });

        // The adapter wraps the first page's data list. append and the delete flow later change
        // that same list through getData.
        adapter = new StickyHeaderLvAdapter(this, R.layout.activity_zsafernet_notifications_item, lr.data) {
            @Override
            public View getHeaderView(int position, View convertView, ViewGroup parent) {
                final NotificationListResponse.NotificationData current = getItem(position);
                if (convertView == null) {
                    convertView = ZSafernetNotificationsActivity.this.getLayoutInflater()
                            .inflate(R.layout.z_mgr_history_header, parent, false);
                }
                TextView title = convertView.findViewById(android.R.id.title);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                // Takes the first 10 characters of the date as the yyyy-MM-dd day. A date shorter
                // than 10 characters makes substring throw.
                String dt = current.date.substring(0, 10);

                // The list matches "Today" only when today's date, formatted the same way, equals
                // the item's day string.
                if (Utils.in(sdf.format(new Date()), new String[]{dt})) {
                    title.setText("Today");
                } else {
                    // Other days are shown as an abbreviated month, the day and the year. If
                    // parsing fails, the raw 10-character day string is shown instead.
                    try {
                        Date d = sdf.parse(dt);
                        sdf = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
                        title.setText(sdf.format(d));
                    } catch (Exception e) {
                        title.setText(dt);
                    }
                }
                return convertView;
            }

            @Override
            public long getHeaderId(int position) {
                // The header id is the hash of the day string, so consecutive items from the same
                // day share one sticky header.
                return getItem(position).date.substring(0, 10).hashCode();
            }
        };

        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<NotificationListResponse.NotificationData>() {
            @Override
            public int[] getViewIds(int position, NotificationListResponse.NotificationData item, View convertView) {
                // The order of this array sets the indexes used with getViewById in doLabel. Index
                // 0 is the icon, 1 to 4 are the text fields, 5 is the SwipeLayout and 7 is the
                // delete button.
                return new int[]{
                        android.R.id.icon,
                        R.id.txt_profile_name,
                        R.id.txt_date,
                        R.id.txt_title,
                        android.R.id.content,
                        R.id.wr_item,
                        R.id.wr_row,
                        R.id.btn_del
                };
            }

            @Override
            public void doLabel(final int position, UIArrayAdapter.UIViewHolder holder, View cv, ViewGroup parent,
                                final NotificationListResponse.NotificationData current,
                                final List<NotificationListResponse.NotificationData> list) {

                ImageView icon = holder.getViewById(0);
                Utils.loadPic(current.avatar, icon, ZSafernetNotificationsActivity.this);

                ((TextView) holder.getViewById(1)).setText(current.profileName);
                ((TextView) holder.getViewById(2)).setText(Utils.parseDate(current.date, "yyyy-MM-dd HH:mm:ss", "MMMM dd, h:mm a"));
                ((TextView) holder.getViewById(3)).setText(current.title);
                ((TextView) holder.getViewById(4)).setText(current.body);

                final View btnDel = holder.getViewById(7);
                final SwipeLayout swipeLayout = holder.getViewById(5);
                swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                swipeLayout.setClickToClose(true);

                btnDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the position captured when the row was bound. If rows are removed
                        // in between, it can point at a different item.
                        removeNotif(position, adapter, swipeLayout);
                    }
                });

                // Sets the row to match the item's swiped flag without animation, because recycled
                // views may still carry the previous item's open state.
                if (current.swiped) {
                    swipeLayout.open(false);
                } else {
                    swipeLayout.close(false);
                }

                // openClicked is nonzero only when the previous tap landed on the row while it was
                // open.
                swipeLayout.setOnClickListener(new View.OnClickListener() {

                    long openClicked = 0;

                    @Override
                    public void onClick(View v) {
                        if (swipeLayout.getOpenStatus() == SwipeLayout.Status.Open) {
                            openClicked = System.currentTimeMillis();
                        } else if (swipeLayout.getOpenStatus() == SwipeLayout.Status.Close) {
                            // a tap that only closes an opened row does not open the item
                            if (!current.swiped) {
                                if (openClicked == 0) {
                                    onItemClicked(current);
                                }
                            }
                            // Cleared after every tap on a closed row, so the next such tap opens
                            // the item.
                            openClicked = 0;
                        }
                    }
                });
            }
        });

        lv.setAdapter(adapter);
    }

    /**
     * If the initial load never built the adapter, the first pull that succeeds builds it here.
     */
    private void append(NotificationListResponse nlr) {
        if (adapter == null) {
            draw(nlr);
        } else {
            adapter.getData().addAll(nlr.data);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The server delete result is ignored. The row is removed locally in onClose once it finishes
     * closing.
     */
    private void removeNotif(int position, final UIArrayAdapter<NotificationListResponse.NotificationData> adapter, final SwipeLayout swipeLayout) {
        // The position is only recorded here. The actual removal waits for the swipe close to
        // finish in swipeListener.
        removingPosition = position;
        final NotificationListResponse.NotificationData nd = adapter.getItem(removingPosition);
        RemoteEndpointFactory.create(getApplicationContext()).doRemoveNotification(nd, new IResponseHandler<ApiBaseResponse>() {
            @Override
            public void onSuccess(ApiBaseResponse resp) {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onFailure(int code, Throwable ex) {

            }
        });

        // Removing before adding keeps the shared listener attached only once, even after repeated
        // deletes on the same recycled view.
        swipeLayout.removeSwipeListener(swipeListener);
        swipeLayout.addSwipeListener(swipeListener);
        swipeLayout.close();
    }

    interface OnData {
        void onLoaded(NotificationListResponse gl);
    }

    /**
     * Starts at 1, and firstLoad sets it to 1 again before the first request.
     */
    private int page = 1;

    private void onItemClicked(NotificationListResponse.NotificationData current) {
        _onItemClicked(current);
    }

    private void firstLoad() {
        page = 1;
        doLoad(new OnData() {
            @Override
            public void onLoaded(NotificationListResponse dl) {
                draw(dl);
            }
        }, true);
    }

    private void loadMore() {
        // The page is raised before the request. Both an empty result and a failed pull undo this.
        page++;
        doLoad(new OnData() {
            @Override
            public void onLoaded(NotificationListResponse dl) {
                append(dl);
                // An empty page gives the number back. For example, page 3 coming back empty drops
                // the counter to 2, so the next pull asks for page 3 again.
                if (dl.data == null || dl.data.isEmpty()) {
                    page--;
                }
            }
        }, false);
    }

    /**
     * needDialog shows a blocking progress dialog. Otherwise the closeable ends the pull animation
     * and shows the empty text when the list is empty.
     */
    private void doLoad(final OnData cb, final boolean needDialog) {
        // Requests the current page, 100 items at a time.
        RemoteEndpointFactory.create(this)
                .getNotificationsList(page, 100, new IResponseHandler<NotificationListResponse>() {

                    Utils.ICloseable dialog = null;

                    @Override
                    public void onStarted() {
                        // The empty text is hidden while a request is in flight, and shown again
                        // afterwards if the adapter is still empty.
                        txtNoNotification.setVisibility(View.GONE);
                        if (needDialog) {
                            dialog = Utils.showProgressDialog(ZSafernetNotificationsActivity.this);
                        } else {
                            dialog = new Utils.ICloseable() {
                                @Override
                                public void close() {
                                    refresher.refreshComplete();
                                    if (adapter != null && adapter.getData().isEmpty()) {
                                        txtNoNotification.setVisibility(View.VISIBLE);
                                    }
                                }
                            };
                        }
                    }

                    @Override
                    public void onSuccess(NotificationListResponse resp) {
                        // On success the dialog or pull animation is closed before cb runs, so
                        // draw or append works with the loader already gone.
                        if (resp.isSuccessful()) {
                            dialog.close();
                            cb.onLoaded(resp);
                        } else {
                            onFailure(resp.code, new Exception(resp.message));
                        }
                        // The empty check runs after cb, so a first page that builds an empty
                        // adapter still shows the empty text.
                        if (adapter != null && adapter.getData().isEmpty()) {
                            txtNoNotification.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(int code, Throwable ex) {
                        dialog.close();
                        // A failed pull gives its page back, so the next pull asks for it again.
                        if (!needDialog) {
                            // The blocking first load leaves page at 1 when it fails.
                            page--;
                        }
                        if (adapter != null && adapter.getData().isEmpty()) {
                            txtNoNotification.setVisibility(View.VISIBLE);
                        }
                        Toast.makeText(ZSafernetNotificationsActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Pairs UIArrayAdapter with the sticky-header interface. It is abstract, so each instance must
     * supply getHeaderView and getHeaderId, as draw does.
     */
    private abstract class StickyHeaderLvAdapter
            extends UIArrayAdapter<NotificationListResponse.NotificationData>
            implements StickyListHeadersAdapter {

        public StickyHeaderLvAdapter(Activity a, int layoutRes, List<NotificationListResponse.NotificationData> list) {
            super(a, layoutRes, list);
        }

        public StickyHeaderLvAdapter(Activity a, int layoutRes, NotificationListResponse.NotificationData[] data) {
            super(a, layoutRes, data);
        }
    }
}
