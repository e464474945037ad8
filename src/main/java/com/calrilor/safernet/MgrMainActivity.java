/*
 * Main screen that switches between a login form and a protection panel, based on whether the VPN
 * is active and on the login stored in Space.storage. A login goes through the remote endpoint and
 * is stored. A profile then comes from the chooser activity (request 100), or a parent profile
 * opens the control panel (request 11), whose OK result reopens the chooser. A non-parent profile
 * is bound as a device, and the VPN is started or its connected state is drawn. VPN state
 * callbacks pass through StatusUpdateHandler into updateState, which sets the button title, the
 * progress bar and the visible views, and records the last state in the static lastState.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.gson.Gson;
import com.kyleduo.switchbutton.SwitchButton;
import com.calrilor.safernet.model.DeviceDto;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.tools.ICommandExecutor;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.StartVpnFromStratchUtil;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.comp.BtnPrimary;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class MgrMainActivity extends AbstractBaseActivity implements VpnStatus.StateListener {

    /**
     * Request code for the forced-disconnect result; on RESULT_OK it clears the stored login and
     * profile and resets lastState.
     */
    private static final int DISCONNECT_FORCIBLY_REQ_CODE = 101;
    ProgressBar status;
    TextView notif;
    BtnPrimary btnToggle = null;

    /**
     * Static, so it is shared by every instance of this activity and outlives a recreated one; it
     * is reset to empty whenever the stored login is cleared in onActivityResult.
     */
    private static String lastState = "";
    private StatusUpdateHandler statusUpdateHandler;
    private boolean stopVpnRequested = false;

    /**
     * Handler created on the main thread in onCreate, so handleMessage runs there. what=100
     * carries the four updateState arguments packed in an Object array, and what=101 carries a
     * server string for setConnectedVPN.
     */
    public static class StatusUpdateHandler extends Handler {
        private VpnStatus.StateListener listener;

        public StatusUpdateHandler(VpnStatus.StateListener listener) {
            this.listener = listener;
        }

        public void handle(String profileName) {
            Message msg = new Message();
            msg.what = 101;
            msg.obj = profileName;
            this.sendMessage(msg);
        }

        /**
         * Packs the arguments in the order handleMessage unpacks them: state, log message, boxed
         * resource id, level.
         */
        public void handle(String state, String logmessage, int localizedResId, ConnectionStatus level) {
            Object[] params = new Object[]{state, logmessage, localizedResId, level};
            Message msg = new Message();
            msg.what = 100;
            msg.obj = params;
            this.sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                Object[] params = (Object[]) msg.obj;
                // The Intent argument of updateState is passed as null because it is not carried
                // in the message.
                listener.updateState((String) params[0], (String) params[1], (Integer) params[2], (ConnectionStatus) params[3], null);
            } else if (msg.what == 101) {
                listener.setConnectedVPN((String) msg.obj);
            }
        }

    }

    void updateUI(){
        updateUI(false);
    }

    /**
     * With forceOpen false, the login form shows only while no VPN is active. With true, the panel
     * shows regardless of VPN state; that is used once a login exists so the panel appears before
     * the VPN is up.
     */
    void updateUI(boolean forceOpen){
        final View wrLogin = findViewById(R.id.wr_login);
        final View container = findViewById(R.id.container);

        if(!VpnStatus.isVPNActive()&&!forceOpen) {
            notif.setVisibility(View.GONE);

            container.setVisibility(View.GONE);

            wrLogin.setVisibility(View.VISIBLE);
        }else{
            wrLogin.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Hides both the login form and the panel; updateState uses this while Utils.isLoading()
     * reports true.
     */
    void noViewDisplay() {
        final View wrLogin = findViewById(R.id.wr_login);
        final View container = findViewById(R.id.container);
        wrLogin.setVisibility(View.GONE);
        container.setVisibility(View.GONE);
    }

    private void saveUsername(String un){
        Space.storage.saveData(this, "un.dat", un);
    }

    private String getSaveUsername(){
        return Space.storage.readData(this, "un.dat");
    }

    private void saveRememberState(boolean state){
        // The flag is stored as "1" for true and an empty string for false; getRememberState
        // treats any non-empty stored value as true.
        Space.storage.saveData(this, "rmbr.dat", state?"1":"");
    }

    private boolean getRememberState(){
        return !Utils.isEmptyString(Space.storage.readData(this, "rmbr.dat"));
    }

    private SwitchButton sbRememberMe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        status = findViewById(R.id.txt_status);
        notif = findViewById(R.id.txt_profile_bound);

        final EditText edtUserName = findViewById(android.R.id.text1);

        String savedUsername = getSaveUsername();
        edtUserName.setText(savedUsername);

        // Each edit of the user name is written to storage at once, but only while the remember
        // switch exists and is checked.
        edtUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(sbRememberMe != null && sbRememberMe.isChecked()) {
                    String newUn = edtUserName.getText().toString();
                    saveUsername(newUn);
                }
            }
        });

        // When a saved user name was filled in, focus moves to the password field after a 300 ms
        // delay.
        if(!Utils.isEmptyString(savedUsername)){
            final EditText edtPass = findViewById(android.R.id.text2);

            edtPass.postDelayed(new Runnable() {
                @Override
                public void run() {
                    edtPass.requestFocus();
                }
            }, 300);
        }

        btnToggle = findViewById(android.R.id.button1);
        btnToggle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                MgrMainActivity.this.toggle();
            }
        });


        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();

            }
        });

        statusUpdateHandler = new StatusUpdateHandler(this);

        // The null check keeps this activity instance from registering a second global listener;
        // onDestroy removes the same listener.
        if (mListener == null) {
            // VPN state changes are forwarded to the UI thread through the handler
            VpnStatus.addStateListener(mListener = new VpnStatus.StateListener() {
                @Override
                public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
                    _updateState(state, logmessage, localizedResId, level);
                }

                public void _updateState(String state, String logmessage, int localizedResId, ConnectionStatus level){
                    statusUpdateHandler.handle(state, logmessage, localizedResId, level);
                }

                @Override
                public void setConnectedVPN(String connectedServerIP) {
                    statusUpdateHandler.handle(connectedServerIP);
                }
            });
        }

        // checkLogin runs after the handler and listener are set up, so any state callback it
        // triggers can reach the UI.
        checkLogin();

        ((TextView)findViewById(R.id.txt_version)).setText("Version: 1.0.70 (330)");

        // Makes sure the command executor exists early; all three callbacks ignore the outcome.
        RemoteEndpointFactory.lookup(this).createIfNotExist(this, new IResponseHandler<Boolean>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(Boolean aBoolean) {

            }

            @Override
            public void onFailure(int errorCode, Throwable error) {

            }
        });
    }


    private void drawActiveProfile(){
        onBound(false);
    }

    /**
     * Three cases. An active VPN draws the bound profile. No stored login, or one with an empty
     * user name, shows the login form. Otherwise the stored profile decides: a parent profile logs
     * in again with the saved credentials, no profile opens the chooser, and any other profile is
     * drawn and bound.
     */
    private void checkLogin(){
        LoginResponse lr = Space.storage.getActiveLoginResponse(this);

        if(VpnStatus.isVPNActive()){
            updateUI();
            drawActiveProfile();
        }else if(lr==null|| Utils.isEmptyString(lr.username)){
            Utils.log("Open login UI");
            updateUI(false);
        }else{
            Utils.log("Close login UI");

            ProfileDto dto = Space.storage.getProfileDto(this);
            Utils.log(new Gson().toJson(dto));

            // A parent profile repeats the login so onLoginSuccessful can route back into the
            // parent control panel.
            if(dto!=null&&dto.parent==1) {
                updateUI(true);
                String un = lr.username;
                String pw = lr.getPassword(true);
                doLogin(un, pw);
            }else if(dto==null) {
                // No profile was chosen yet: the chooser opens, as after a fresh login.
                updateUI(true);
                showProfileChooser(lr);
            }else {
                updateUI(true);
                drawActiveProfile();
            }
        }
    }

    /**
     * dialog is assigned in onStarted and closed in both outcomes, so these callbacks rely on
     * onStarted being called first.
     */
    private void doLogin(String un, String pw){
        RemoteEndpointFactory.create(this).doLogin(un, pw, new IResponseHandler<LoginResponse>() {
            Utils.ICloseable dialog;
            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(MgrMainActivity.this);
            }

            @Override
            public void onSuccess(LoginResponse loginResponse) {
                dialog.close();
                // A response the server marks unsuccessful is routed into onFailure, so its
                // message appears in the same error toast and the dialog is closed once.
                if(loginResponse.isSuccessful()) {
                    // The typed password and user name are written into the response before it is
                    // stored, which lets checkLogin later repeat the login from storage.
                    loginResponse.setPassword(pw, true);
                    loginResponse.username = un;
                    onLoginSuccessful(loginResponse);
                }else{
                    onFailure(-1, new Exception(loginResponse.message));
                }
            }

            @Override
            public void onFailure(int errorCode, Throwable error) {
                dialog.close();

                Toast.makeText(MgrMainActivity.this, "Error!: "+ error.getMessage(), Toast.LENGTH_LONG).show();
                Utils.log("ERR ON LOGIN", error);
            }
        });
    }

    /**
     * Validates both fields in order. The first empty one gets a toast and focus, and no request
     * is sent.
     */
    private void onLoginClick(){
        AppCompatEditText edtUserName = findViewById(android.R.id.text1);
        AppCompatEditText edtPassword = findViewById(android.R.id.text2);

        String un = edtUserName.getText().toString();
        if (Utils.isEmptyString(un)) {
            Toast.makeText(MgrMainActivity.this, "Enter e-mail address!", Toast.LENGTH_LONG).show();
            edtUserName.requestFocus();
            return;
        }
        String password = edtPassword.getText().toString();
        if (Utils.isEmptyString(password)) {
            Toast.makeText(MgrMainActivity.this, "Enter password!", Toast.LENGTH_LONG).show();
            edtPassword.requestFocus();
            return;
        }

        Utils.hideVirtualKeyBoard(edtPassword);

        doLogin(un, password);
    }

    @Override
    protected void onResume() {
        super.onResume();
        new Intent(MgrMainActivity.this, OpenVPNService.class).setAction("de.blinkt.openvpn.START_SERVICE");


    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        VpnStatus.removeStateListener(mListener);
        super.onDestroy();
    }

    /**
     * Clears the password field, shows the panel, and stores the login. A profile saved under
     * "active.profile" from an earlier session is reused directly instead of asking again.
     */
    private void onLoginSuccessful(LoginResponse loginResponse){
        ((AppCompatEditText) findViewById(android.R.id.text2)).setText("");

        updateUI(true);

        Space.storage.setActiveLoginResponse(loginResponse, this);

        ProfileDto prev = Space.storage.read(this, "active.profile", ProfileDto.class);
        if(prev!=null){
            onProfileSelected(prev);
        }else {
            showProfileChooser(loginResponse);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Utils.log("req: " + requestCode + ", res: " + resultCode);
        // Any non-OK result, from any request code, falls into the else branch: it erases the
        // stored login and profile and closes this activity.
        if (resultCode == RESULT_OK) {
            // 100 is the profile chooser, DISCONNECT_FORCIBLY_REQ_CODE (101) is the forced
            // disconnect, and 11 is the parent control panel.
            if (requestCode == 100) {
                // The chooser returns a position in the stored login's profiles list;
                // onProfileSelected(int) looks it up there.
                int selectedIndex = data.getIntExtra("selected-index", -1);
                onProfileSelected(selectedIndex);
            } else if(requestCode ==DISCONNECT_FORCIBLY_REQ_CODE){
                // Remove stored login and profile
                Space.storage.saveData(this, "active.login", null);
                Space.storage.saveData(this, "active.profile", null);
                Space.storage.setActiveLoginResponse(null, this);
                lastState="";

            }else if(requestCode==11){
                // Returning OK from the parent control panel sends the user back to the profile
                // chooser with the stored login.
                showProfileChooser(Space.storage.getActiveLoginResponse(this));
            }
        } else {

            Space.storage.saveData(this, "active.login", null);
            Space.storage.saveData(this, "active.profile", null);
            Space.storage.setActiveLoginResponse(null, this);
            lastState="";
            finish();
        }
    }
    /**
     * Reads the stored profile for its title and avatar, so a profile must already be stored. It
     * then starts the VPN, or, if one is already active, goes straight to the connected look.
     */
    private void onBound(boolean afterProfileSelection){
        status.setVisibility(View.VISIBLE);
        notif.setVisibility(View.VISIBLE); notif.setText(R.string.txt_on_bound_profile);

        ProfileDto profileDto = Space.storage.getProfileDto(this);

        ((TextView)findViewById(R.id.txt_profile_name)).setText(profileDto.title);
        ImageView avatar = findViewById(android.R.id.icon1);
        Utils.loadPic(profileDto.getAvatarUrl(), avatar, this);

        Utils.log("ON-BOUND: vpn: "+ VpnStatus.isVPNActive());
        if(!VpnStatus.isVPNActive()){
            this.startVpn();
        }else{
            onVpnConnected();
        }

    }

    /**
     * A device record is built from the profile before the parent check. A parent profile opens
     * the control panel instead of binding, and only non-parent profiles reach doBind.
     */
    private void onProfileSelected(ProfileDto profileDto){
        DeviceDto deviceDto = Space.storage.createDeviceDto(profileDto, this);
        if(profileDto.parent==1) {
            startActivityForResult(new Intent(MgrMainActivity.this, SafernetMgrParentControlPanelActivity.class), 11);
            return;
        }

        RemoteEndpointFactory.create(this).doBind(deviceDto, new IResponseHandler<Void>() {
            Utils.ICloseable dialog;
            @Override
            public void onStarted() {
                status.setVisibility(View.VISIBLE);
                // The button shows "Connecting ..." while the bind request runs; on failure it
                // returns to "Start Protection" and the progress bar is hidden.
                btnToggle.setTitle("Connecting ...");
            }

            @Override
            public void onSuccess(Void aVoid) {
                onBound(true);
            }

            @Override
            public void onFailure(int errorCode, Throwable error) {
                status.setVisibility(View.GONE);
                btnToggle.setTitle("Start Protection");
                Toast.makeText(MgrMainActivity.this, "Error!: "+ error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }

    private void onProfileSelected(int selectedIndex) {
        LoginResponse response = Space.storage.getActiveLoginResponse(this);
        onProfileSelected(response.profiles.get(selectedIndex));
    }

    private void showProfileChooser(LoginResponse response) {
        Intent intent = new Intent(this, ProfileChooserActivity.class);
        startActivityForResult(intent, 100);
    }

    /**
     * Ensures the command executor exists, then sends LOGOUT_PW through it. Failures only go to
     * the log (and the VPN log for execute errors); the screen changes later through VPN state
     * callbacks.
     */
    private void doDisconnect() {
        final ICommandExecutor executor =  RemoteEndpointFactory.lookup(this);
        executor.createIfNotExist(this, new IResponseHandler<Boolean>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(Boolean aBoolean) {
                try {
                    executor.execute(SafernetCommandExecutorService.CommandType.LOGOUT_PW, null);
                } catch (Exception e) {
                    Utils.log("ERR1", e);
                    VpnStatus.logException(e);
                }
            }

            @Override
            public void onFailure(int errorCode, Throwable error) {
                Utils.log("ERR2", error);
            }
        });

    }
    /**
     * One button serves both actions: with an active VPN it logs out, otherwise it starts the VPN.
     */
    private void toggle() {
        if (VpnStatus.isVPNActive()) {
            this.doDisconnect();
        } else {
            this.startVpn();
        }
    }

    private VpnStatus.StateListener mListener;

    private void startVpn() {
        StartVpnFromStratchUtil.create(this, "From Main Activity").startVPNFromStratch();
    }

    /**
     * Connected look: progress hidden, button enabled and titled "Log Out", informational notice
     * shown.
     */
    private void onVpnConnected() {
        status.setVisibility(View.GONE);
        btnToggle.setEnabled(true);

        btnToggle.setTitle("Log Out");
        notif.setVisibility(View.VISIBLE); notif.setText(R.string.txt_on_informed);
    }

    /**
     * Intentionally empty: server notices arriving through the handler's what=101 message end here
     * with no effect.
     */
    @Override
    public void setConnectedVPN(String s) {

    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        updateState(state, logmessage, localizedResId, level);
    }

    /**
     * Called on the main thread through StatusUpdateHandler. Not connected: if Utils.isLoading()
     * is true it hides both views and returns early, leaving lastState unchanged. If the stored
     * "vpn.state.value" is 1, it resets it to 0, shows the login form and focuses the password.
     * Connected draws the connected look, and any other level disables the button with " ... ".
     */
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        Utils.log("LOG:" +logmessage);

        // The logged boolean is true only for a move from a lastState of CONNECTED to a state of
        // NOPROCESS, for example CONNECTED then NOPROCESS gives true.
        Utils.log("STATE:"+state+','+lastState+','+level+","+(Utils.in(state, new String[]{"NOPROCESS"})
                &&Utils.in(lastState, new String[]{ "CONNECTED"}))
        );
        // Progress is shown first and hidden again below for no-network, not-connected and
        // connected levels, so it stays visible only for intermediate levels.
        status.setVisibility(View.VISIBLE);

        if(level==ConnectionStatus.LEVEL_NOTCONNECTED){
            final boolean vpnBlocking = Utils.isLoading();

            if(vpnBlocking){
                noViewDisplay();
                return;
            }

            Integer loginStatus = Space.storage.read(this, "vpn.state.value", Integer.class);

            if(loginStatus!=null) {
                if (loginStatus == 1) {
                    Space.storage.saveData(this, "vpn.state.value", 0);
                    // Without forceOpen, and with the VPN down at this level, updateUI shows the
                    // login form.
                    updateUI();
                    ((EditText) findViewById(android.R.id.text2)).requestFocus();
                }
            }
        }else if(level==ConnectionStatus.LEVEL_CONNECTED){
           onVpnConnected();
        }else {
            btnToggle.setEnabled(false);
            btnToggle.setTitle(" ... ");
        }
        // Recorded after the level handling, so the next call's log line compares against this
        // state.
        lastState = state;

        if(Utils.in(level, new ConnectionStatus[]{ConnectionStatus.LEVEL_NONETWORK, ConnectionStatus.LEVEL_NOTCONNECTED}))
            status.setVisibility(View.GONE);

        else if(Utils.in(level, new ConnectionStatus[]{ConnectionStatus.LEVEL_CONNECTED}))
            status.setVisibility(View.GONE);
    }

    private ProfileManager getPM() {
        return ProfileManager.getInstance(this);
    }

    /**
     * Layout for the base activity; every view id looked up in this class must exist in it.
     */
    @Override
    public int getContentLayoutResId() {
        return R.layout.z_mgr_activity_main;
    }
}
