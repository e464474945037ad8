/*
 * Hosts one fragment at a time in the content frame and moves the user between login, profile
 * choosing and the active-profile view. Transitions come from the IStateCallback handed to
 * stateSender on each resume, from LOGOUT events (through onHandleEvent and the listener
 * registered in onResume), and from the listeners given to the fragments themselves. Choosing a
 * profile either starts the parent control panel for a result or pushes a single, reused
 * ActiveProfileFragment. Each resume also asks the server for the app version unless the stored
 * check time is under ten minutes old. Notification data read in onPostResume opens the parent
 * control panel for the named profile.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.fr.ActiveProfileFragment;
import com.calrilor.safernet.fr.LoginFragment;
import com.calrilor.safernet.fr.ProfileChooserFragment;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.AppVersionResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.IStateCallback;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.tools.evt.Event;
import com.calrilor.safernet.tools.evt.IEventListener;
import com.calrilor.safernet.ui.holder.IBackHandler;

import de.blinkt.openvpn.core.ConnectionStatus;

import java.util.HashMap;
import java.util.Map;

public class SafernetMainActivity extends SafernetBaseActivity  {
    /**
     * Filled by DepInjector.bind in onCreate and null before that call.
     */
    @Bind(R.id.txt_version)
    TextView txtVersion;
    /**
     * The last fragment given to pushFragments. It is set right after commitAllowingStateLoss, so
     * it can name a fragment whose transaction has not run yet. Back handling, result forwarding
     * and the login and active-view checks all read it.
     */
    private Fragment currentFragment;

    /**
     * Only LOGOUT is acted on; other event types are ignored here.
     */
    @Override
    public void onHandleEvent(Event event) {
        if(event.type == Event.Type.LOGOUT){
            _onNeedForLogin();
        }
    }

    /**
     * Fragments that implement this decide whether wr_toolbar is shown; pushFragments shows it for
     * every other fragment.
     */
    public interface IToolbarBinder{
        boolean hasToolbar();
    }
    /**
     * LOGOUT can arrive by two paths, and the instanceof check keeps a second LoginFragment from
     * replacing one already on screen.
     */
    private void _onNeedForLogin() {
        Utils.log("SAFER","Need login");
        if(!(currentFragment instanceof LoginFragment)) {
            pushFragments(LoginFragment.create(this, new LoginFragment.ILoginListener() {
                @Override
                public void onSuccessfulLogin() {
                    // Reset on each successful login before the profile chooser is shown.
                    loginHandleCount = 0;
                    _onLoginDone();
                }
            },this));
        }


    }


    private void _onLoginDone() {
        // A new ProfileChooserFragment is built on every call; its selection and logout callbacks
        // go to the same handlers the active view uses.
        pushFragments(ProfileChooserFragment.create(new ProfileChooserFragment.IProfileSelectionListener() {
            @Override
            public void onProfileSelected(int index, final ProfileDto profile) {
                _onProfileSelected(index,profile);
            }

            @Override
            public void onLogout() {
                _onLogout();
            }



        }));

    }


    private  void _onLogout(){
        // The stored login is cleared first, so the login screen pushed through iStateCallback
        // starts without saved credentials.
        Space.storage.clearLogin(this);
        iStateCallback.onNeedForLogin();
    }

    private void _onProfileSelected(int index, ProfileDto profile) {
        // Because of the short-circuit, profile is only read when index is not -1, so a null
        // profile is tolerated with index -1. An index of -1 or a parent == 1 profile opens the
        // control panel with request code 11; any other profile goes to the active view.
        if(index==-1 || profile.parent==1){
            startActivityForResult(new Intent(this,SafernetMgrParentControlPanelActivity.class),11);
        }else{
            goToActiveProfileView();
        }

    }


    /**
     * Created once, lazily, by goToActiveProfileView and pushed again on later visits. VPN
     * callbacks and events reach it whenever it exists, even when another fragment is on screen.
     */
    private ActiveProfileFragment activeProfileFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is handed to whichever fragment is current, including results from the
        // control panel started in _onProfileSelected.
        super.onActivityResult(requestCode, resultCode, data);
        Utils.log("RESULT: "+requestCode+","+resultCode+","+data);
        if(getCurrentFragment()!=null){
            getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    private void goToActiveProfileView() {
        // The listeners are attached only when the fragment is first created; cancelling returns
        // to the profile chooser.
        if(activeProfileFragment==null){
            activeProfileFragment = ActiveProfileFragment.create(this, new ActiveProfileFragment.ICancellable() {
                @Override
                public void onCancel() {
                    _onLoginDone();
                }
            },new ProfileChooserFragment.IProfileSelectionListener() {
                @Override
                public void onProfileSelected(int index, final ProfileDto profile) {
                    _onProfileSelected(index,profile);
                }

                @Override
                public void onLogout() {
                    _onLogout();
                }

            });
        }
        pushFragments(activeProfileFragment);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onPostResume reads the notification's data from getIntent().
        setIntent(intent);
        Utils.log("ON-New Intent-1: "+intent.getStringExtra("dataStr"));
        Utils.log("ON-New Intent-2: "+getIntent().getStringExtra("dataStr"));

    }

    /**
     * Notification data arrives either as a JSON map under "dataStr" (with "from-notification") or
     * as plain extras; the map is built from the extras only when no JSON map was parsed.
     */
    protected void onPostResume() {
        super.onPostResume();
        Map<String,String> data = null;
        Utils.log("ON-Post-Resim: "+getIntent().getStringExtra("dataStr"));
        // A null dataStr makes Gson return null, and a null data here lets the plain-extras branch
        // below take over.
        if(getIntent().hasExtra("from-notification")){
            String dataStr = getIntent().getStringExtra("dataStr");
            data = new Gson().fromJson(dataStr, new TypeToken<HashMap<String, String>>(){}.getType());

        }
        Bundle extras = getIntent().getExtras();
        if(extras!=null && data==null){
            // onDirectedFromNotification has an empty body, so this call currently changes
            // nothing.
            if(!Utils.isEmptyString(extras.getString("type"))){
                onDirectedFromNotification();
            }
            Utils.log("BUNDLE: "+extras.toString());
            data = new HashMap<>();
            for (String k : extras.keySet()) {
                // Bundle.getString yields null for values that are not strings, so such keys land
                // in the map with null values.
                String v = extras.getString(k);
                data.put(k,v);
                Utils.log("K: "+k+" = "+v);
            }
        }
        Utils.log("Data: "+new Gson().toJson(data));
        // Emptying the extras keeps a later resume from handling the same notification again. On
        // that resume getExtras returns the empty Bundle, the loop adds nothing, and the empty map
        // is skipped below.
        getIntent().replaceExtras(new Bundle());
        if(data!=null && !data.isEmpty()){
            onNotificationData(data);
        }
    }

    private void onDirectedFromNotification() {
    }


    /**
     * Matches profileId against the profiles of the active login response and returns the first
     * hit, or null when no login response is stored.
     */
    private ProfileDto find(final String profileId) {
        LoginResponse loginResponse = Space.storage.getActiveLoginResponse(this);
        if(loginResponse!=null){
            return Utils.findFirst(loginResponse.profiles, new Utils.IFilter<ProfileDto>() {
                @Override
                public boolean accept(ProfileDto profileDto) {
                    return Utils.in(profileDto.profileId,profileId);
                }
            });
        }
        return null;
    }

    private void onNotificationData(Map<String, String> data) {
        String type = data.get("type");
        // The type "blocked-access" stores tab index 2; any other type, including a missing one,
        // stores 1.
        Space.storage.putExtra("notif-tab-index", Utils.in(type,"blocked-access")?2:1);
        onBtnManageProfileClicked(data.get("profile-id"));
    }

    void onBtnManageProfileClicked(String profileId){
        // A null or empty id opens nothing, so notification data without "profile-id" only sets
        // the tab index.
        if(!Utils.isEmptyString(profileId)){
            Intent intent = new Intent(getApplicationContext(),SafernetMgrParentControlPanelActivity.class);
            intent.putExtra("from-active-vpn",true);
            intent.putExtra("from-notif",true);
            intent.putExtra("profile-id",profileId);
            startActivity(intent);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safernet_main);
        // Must run before txtVersion is touched, since it fills the @Bind fields.
        DepInjector.bind(this);

        txtVersion.setText("Version: 1.0.70 (330)");
        
        Intent serviceIntent = new Intent(this, SafernetCommandExecutorService.class);
        // The command executor service is started on every creation of this activity.
        startService(serviceIntent);

        Utils.log("*****************************");
        Utils.log("ACTION: "+getIntent().getAction());
        Utils.log("DATA: "+getIntent().getData());
        Utils.log("DATA-STR: "+getIntent().getDataString());
        Uri data = getIntent().getData();
        // With no intent data the scheme is "", which never equals "safernet", so the freemium
        // note only opens for deep links with that scheme.
        String schema = data!=null? data.getScheme():"";
        Utils.log("Schema: "+schema);
        Utils.log("*****************************");
        if(Utils.in(schema,"safernet")){
            // The note is started 400 ms later, posted on the label view, rather than inside
            // onCreate itself.
            txtVersion.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SafernetMainActivity.this,ZSafernetFreemiumNoteActivity.class));
                }
            },400);
        }

    }






    @Override
    protected void onResume() {
        super.onResume();
        if(activeProfileFragment!=null){
            // The reused fragment gets this activity again after each resume.
            activeProfileFragment.injectCtx(this);
        }
        // The callback and listener are handed to stateSender on every resume, and the listener
        // passes each event to the active fragment before the LOGOUT check.
        stateSender.doState(iStateCallback);
        stateSender.doEventListner(new IEventListener() {
            @Override
            public void onEvent(Event event) {
                if(activeProfileFragment!=null){
                    activeProfileFragment.onEvent(event);
                }
                if(event.type == Event.Type.LOGOUT){
                    _onNeedForLogin();
                }
            }
        });
        checkVersion();
    }


    private void checkVersion(){
        String chLong =Space.storage.readData(this,"r-version.ch");
        // An empty stored value counts as 0, so the difference is huge and the check runs. A value
        // from 5 minutes ago gives 300000 ms, which is under 600000, so it returns early. Nothing
        // in this class writes that value.
        long lastChecked = Utils.isEmptyString(chLong)?0:Long.valueOf(chLong);
        long difference = System.currentTimeMillis()-lastChecked;
        if(difference<60*10*1000){ //10 min
            return;
        }else{
            doCheckVersion();
        }
    }


    private void doCheckVersion(){
        // Without a stored login no request is made.
        LoginResponse loginResponse = Space.storage.readActiveLoginResponse(this);
        if(loginResponse==null){
            return;
        }
        RemoteEndpointFactory.create(getApplicationContext()).getAppVersion(new IResponseHandler<AppVersionResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(AppVersionResponse response) {
                if(response.isSuccessful()){
                    onVersionResponse(response);
                }else{
                    // Unsuccessful answers are routed to onFailure, whose body is empty, so
                    // version-check failures show nothing.
                    onFailure(response.code,new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {

            }
        });
    }

    private void onVersionResponse(AppVersionResponse response) {
        // As the help menu's check does for a newer version; an up-to-date answer shows nothing here.
        if (330 < response.version.versionCode) {
            Intent intent = new Intent(this, ShowUpdateMessageActivity.class);
            // The whole version object goes to the update screen as JSON under "json".
            intent.putExtra("json", new Gson().toJson(response.version));
            startActivity(intent);
        }
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public void  pushFragments(Fragment fragment) {
        // The chooser is shown with no navigation icon on the toolbar.
        if(fragment instanceof  ProfileChooserFragment){
            ((Toolbar) findViewById(R.id.toolbar)).setNavigationIcon(null);
        }
        hideVirtualKeyBoard();


        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replacing means at most one fragment sits in content_frame. commitAllowingStateLoss lets
        // pushes from async callbacks run after state has been saved, at the cost of that
        // transaction being lost on restore.
        transaction.replace(R.id.content_frame, fragment);
        transaction.commitAllowingStateLoss();
        currentFragment = fragment;
        View wr = findViewById(R.id.wr_toolbar);
        // Toolbar visibility follows the pushed fragment: an IToolbarBinder decides, anything else
        // shows it.
        if(fragment instanceof IToolbarBinder){
            IToolbarBinder binder = (IToolbarBinder)fragment;
            if(binder.hasToolbar()){
                wr.setVisibility(View.VISIBLE);
            }else{
                wr.setVisibility(View.GONE);
            }
        }else{
            wr.setVisibility(View.VISIBLE);
        }


    }



    @Override
    public void onBackPressed() {
        if(currentFragment instanceof IBackHandler){
            // A fragment returning true has consumed back; otherwise the default handling, such as
            // finishing the activity, runs.
            if(((IBackHandler)currentFragment).onBackPressed()){
                return;
            }
        }
        super.onBackPressed();
    }

    public void hideVirtualKeyBoard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View currentFocusedView = getCurrentFocus();
        // With no focused view there is no window token to hide from, so nothing happens.
        if (currentFocusedView != null) {
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
                    InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }
    }


    /**
     * Passed to stateSender on each resume; its methods turn VPN and login states into the screen
     * changes above.
     */
    private  IStateCallback iStateCallback = new IStateCallback(){
        @Override
        public void onProfileSelected(final ProfileDto profile) {
            // The index is the position of the profile whose profileId matches, in the stored
            // login response's profile list.
            int index = Utils.indexOf(Space.storage.getActiveLoginResponse(getApplicationContext()).profiles, new Utils.IFilter<ProfileDto>(){
                @Override
                public boolean accept(ProfileDto item) {
                    return Utils.in(item.profileId,profile.profileId);
                }
            });
            _onProfileSelected(index,profile);
        }

        @Override
        public void onNeedForLogin() {
            _onNeedForLogin();
        }

        @Override
        public void onSavedLoginFound() {
            _onLoginDone();
        }

        @Override
        public void onVpnNotConnected(ConnectionStatus key) {
            if(activeProfileFragment !=null) {
                activeProfileFragment.onVpnNotConnected(key);
            }
        }

        @Override
        public void onVpnPaused() {
            Utils.log("VPN paused");
            // A paused VPN brings back the active view, creating it if needed.
            goToActiveProfileView();

        }

        @Override
        public void onVpnConnected() {
            Utils.log("SAFER","VPN connected");
            ProfileDto activeProfile = Space.storage.getProfileDto(SafernetMainActivity.this);
            // Only a parent == 0 profile changes the screen; otherwise the connection is only
            // logged.
            if(activeProfile!=null && activeProfile.parent==0) {
                // The active view on screen (pushed last) is told directly. Otherwise the view is
                // pushed, and that creates the fragment if needed.
                if (activeProfileFragment != null && currentFragment == activeProfileFragment) {
                    activeProfileFragment.onVpnConnected();
                } else {
                    goToActiveProfileView();
                }
            }else{
                Utils.log("Parent started VPN");
            }
        }

        @Override
        public void onVpnDisconnected() {
            Utils.log("VPN disconnected");
            if (activeProfileFragment != null) {
                activeProfileFragment.onVpnDisconnected();
            }

        }
    };
    private int loginHandleCount =0;
}
