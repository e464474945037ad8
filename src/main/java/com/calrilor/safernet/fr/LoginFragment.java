/*
 * Shows a login form that restores the last typed user name, checks both fields and sends the
 * credentials to the remote endpoint. On success the response is stored as the active login, the
 * listener is notified and the application looper is started. When a saved user name exists the
 * form asks the executor to stop the VPN, and each resume asks it to stop its service; both go
 * through runCmd, which first makes sure the executor exists. The typed user name is saved on
 * every edit, and an error message stored under a separate key is shown once on start and then
 * cleared. loginListener and creatorContext are set only by create, and onLoginSuccessful
 * dereferences both.
 */
package com.calrilor.safernet.fr;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetCommandExecutorService;
import com.calrilor.safernet.SafernetMainActivity;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.dep.OnTextChanged;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.tools.ICommandExecutor;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.tools.crash.Crashlytics;
import com.calrilor.safernet.vpn.SafernetVPNApplication;

import de.blinkt.openvpn.core.VpnStatus;

import java.lang.reflect.Type;

public class LoginFragment extends Fragment implements SafernetMainActivity.IToolbarBinder {

    /**
     * Activity passed to create; it may be null, in which case getmActivity fills it from
     * getActivity on first use.
     */
    private Activity mActivity;
    private ILoginListener loginListener;
    /**
     * Context passed to create; onLoginSuccessful resolves the SafernetVPNApplication through it,
     * so it must be non-null when a login succeeds.
     */
    private Context creatorContext;
    /**
     * Filled by DepInjector.bind in onCreateView; null until that call.
     */
    @Bind(android.R.id.text1)
    EditText edtUserName;
    /**
     * Storage key under which the typed user name is saved and later restored.
     */
    public static final String F_USERNAME_DATA = "un.dat";
    @Bind(android.R.id.text2)
    EditText edtPassword;

    //create an instance of fragment
    public static LoginFragment create(Activity activity,
                                       ILoginListener loginListener,
                                       Context context) {
        LoginFragment fr = new LoginFragment();
        fr.mActivity = activity;
        fr.loginListener = loginListener;
        fr.creatorContext = context;
        Utils.log("Creating Login Fragment ...");
        return fr;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.z_mgr_fr_login, container, false);
        // Binding must happen before the edit fields are read or written below.
        DepInjector.bind(this, v);

        String saveUsername = getSaveUsername();
        edtUserName.setText(saveUsername);
        // With a saved user name, onShown runs 300 ms later to focus the password, register the
        // token and stop an active VPN; without one, none of that happens here.
        if (!Utils.isEmptyString(saveUsername)) {
            edtPassword.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onShown();
                }
            }, 300);
        }

        // The toolbar is looked up in the host activity; if the activity's layout has no such
        // view, nothing changes.
        View toolbar = getActivity().findViewById(R.id.wr_toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Runs only from the delayed post in onCreateView; the stop request is sent only when
     * VpnStatus reports the VPN active, and its callbacks do nothing afterwards.
     */
    private void onShown() {
        edtPassword.requestFocus();
        registerFbToken();
        if (VpnStatus.isVPNActive()) {
            runCmd(SafernetCommandExecutorService.CommandType.STOP_VPN,
                    new ActiveProfileFragment.IAction() {
                @Override
                public void onPre() {

                }

                @Override
                public void onDone() {

                }
            });
        }
    }

    /**
     * Calls onPre at once and, if the activity is alive, looks up the executor and asks it to
     * exist before running cmd with a null argument. onDone follows the execute attempt whether it
     * threw or not, and also follows a failure; when the activity is null or finishing, onPre runs
     * but onDone never does.
     */
    private void runCmd(SafernetCommandExecutorService.CommandType cmd, ActiveProfileFragment.IAction iAction) {
        iAction.onPre();
        Activity a = getActivity();
        if (a != null && !a.isFinishing()) {
            final ICommandExecutor executor = RemoteEndpointFactory.lookup(a);
            executor.createIfNotExist(a,
                    new IResponseHandler<Boolean>() {
                        @Override
                        public void onStarted() {

                        }

                        @Override
                        public void onSuccess(Boolean isSuccess) {
                            // Errors from execute are logged to both logs and not rethrown, so
                            // onDone still runs.
                            try {
                                executor.execute(
                                        cmd,
                                        null
                                );
                            } catch (Exception ex) {
                                Utils.log("ERR1", ex);
                                VpnStatus.logException(ex);
                            }
                            iAction.onDone();
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable error) {
                            Utils.log("ERR2", error);
                            iAction.onDone();
                        }
                    }
            );
        }
    }

    /**
     * Sends the stored client id for token registration; any exception is swallowed, so a failure
     * here does not stop onShown from going on.
     */
    private void registerFbToken() {
        try {
            RemoteEndpointFactory.create(getmActivity()).doFirebaseTokenRegister(
                Space.storage.getClientId(getActivity()),
                    "",
                    ""
            );
        }catch (Exception ex) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume stops the command executor service.
        stopService();
    }

    /**
     * Sends STOP_SERVICE through runCmd, then stops the service again through an Intent on the
     * activity; an exception from that second stop is only logged.
     */
    private void stopService() {
        runCmd(SafernetCommandExecutorService.CommandType.STOP_SERVICE,
                new ActiveProfileFragment.IAction() {
                    @Override
                    public void onPre() {

                    }

                    @Override
                    public void onDone() {

                    }
                });
        try {
            Intent intent = new Intent(getmActivity(), SafernetCommandExecutorService.class);
            getmActivity().stopService(intent);
        }catch (Exception ex) {
            Utils.log("ERR", ex);
        }
    }

    @OnClick(R.id.btnSignin)
    void onLoginClick() {
        forceCrash();
        // The user name is checked before the password; the first empty field gets a toast and
        // focus, and no request is sent.
        String userName = edtUserName.getText().toString();
        if (Utils.isEmptyString(userName)) {
            Toast.makeText(getActivity(), "Enter e-mail address!", Toast.LENGTH_LONG).show();
            edtUserName.requestFocus();
            return;
        }
        String userPass = edtPassword.getText().toString();
        if (Utils.isEmptyString(userPass)) {
            Toast.makeText(getActivity(), "Enter password!", Toast.LENGTH_LONG).show();
            edtPassword.requestFocus();
            return;
        }
        // The keyboard is hidden before the request starts.
        Utils.hideVirtualKeyBoard(edtPassword);
        doLogin(userName, userPass);
    }

    /**
     * Opens the sign-up page in a browser; if no activity can handle the view intent, an alert
     * shows the same address with a close button that does nothing.
     */
    @OnClick(R.id.btnSignup)
    void onSignupClicked() {
        try {
            String url = "https://app.provider.example/signup";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }catch (android.content.ActivityNotFoundException ex) {
            String link = "https://app.provider.example/signup";
            Utils.showAlert(
                    getmActivity(),
                    "No Browser",
                    "No browser found! Please open " + link + " on a browser to sign up",
                    "Close",
                    new Utils.IConfirmable() {
                        @Override
                        public void onConfirm() {

                        }
                    }
            );
        }
    }

    /**
     * Saves the field on every text change, whatever the remember state is.
     */
    @OnTextChanged(android.R.id.text1)
    void onUserNameChanged(CharSequence text) {
        saveUsername(edtUserName.getText().toString());
    }

    /**
     * Prefills the dialog with the current user name field and passes whatever the user enters to
     * resetPassword.
     */
    @OnClick(R.id.btnForgotPassword)
    void onForgotPasswordClicked() {
        String email = edtUserName.getText().toString();
        Utils.showInputDialog(
                getActivity(),
                "Forgot your password?",
                email,
                "E-mail address",
                "Reset password",
                new Utils.InputCallback() {
                    @Override
                    public void onInput(Utils.ICloseable dialog, String text) {
                        resetPassword(text);
                    }
                }
        );
    }

    private void onResetPassword(String email) {
        Utils.showAlert(
                getActivity(),
                getString(R.string.reset_notif),
                new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {

                    }
                }
        );
    }

    /**
     * Requests a reset for the email; success, or a failure reported with status 200, shows the
     * reset notice, and any other status shows the error message in a toast.
     */
    private void resetPassword(final String email) {
        RemoteEndpointFactory.create(getActivity()).doResetPassword(
                email,
                new IResponseHandler<ApiBaseResponse>() {
                    @Override
                    public void onStarted() {

                    }

                    @Override
                    public void onSuccess(ApiBaseResponse apiBaseResponse) {
                        onResetPassword(email);
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        // For example onFailure(200, e) shows the notice, while onFailure(500, e)
                        // shows e's message.
                        if (statusCode == 200) {
                            onSuccess(null);
                        }else {
                            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public Parser<ApiBaseResponse> getParser() {
                        // The parser ignores the raw body and returns null, so onSuccess gets
                        // null; onResetPassword does not read it.
                        return new Parser<ApiBaseResponse>() {
                            @Override
                            public ApiBaseResponse parse(String serverRawResponse, Type type) {
                                return null;
                            }
                        };
                    }
                }
        );
    }

    /**
     * Unchecking stores an empty flag and an empty user name; checking stores "1" and the current
     * field text.
     */
    void onSbRememberMeCheckChanged(boolean b) {
        Utils.log("isChecked: " + b);
        saveRememberState(b);
        if (!b) {
            saveUsername("");
        }else {
            saveUsername(edtUserName.getText().toString());
        }
    }

    @Override
    public boolean hasToolbar() {
        return true;
    }

    private void forceCrash() {

    }

    /**
     * onStarted opens a progress dialog that both outcomes close. A response whose isSuccessful is
     * false is sent to onFailure with its status and message, so the toast reads "Error!: "
     * followed by that message.
     */
    private void doLogin(String userName, final String password) {
        RemoteEndpointFactory.create(getActivity()).doLogin(
                userName,
                password,
                new IResponseHandler<LoginResponse>() {
                    // Set in onStarted and closed in both outcomes, so onStarted has to run before
                    // either of them.
                    Utils.ICloseable dialog;
                    @Override
                    public void onStarted() {
                        dialog = Utils.showProgressDialog((AppCompatActivity) getActivity());
                    }

                    @Override
                    public void onSuccess(LoginResponse loginResponse) {
                        if (loginResponse.isSuccessful()) {
                            dialog.close();
                            // The password and the entered user name are copied onto the response
                            // before it is stored.
                            loginResponse.setPassword(password, true);
                            loginResponse.username = userName;
                            onLoginSuccessful(loginResponse);
                            return;
                        }
                        onFailure(loginResponse.status, new Exception(loginResponse.message));
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        dialog.close();
                        Toast.makeText(getActivity(), "Error!: " + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    /**
     * Stops the stored error from being shown twice while its dialog is open; the dialog's dismiss
     * callback resets it.
     */
    private boolean errShown = false;
    @Override
    public void onStart() {
        super.onStart();
        Utils.log("on-start: "+this);
        // The stored error is cleared before the 200 ms post, so each stored message is shown at
        // most once.
        final String err = Space.storage.readData(getActivity(), "login.show.err");
        final Context context = getmActivity();
        if (!Utils.isEmptyString(err)) {
            Space.storage.saveData(context, "login.show.err", "");
            edtPassword.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!errShown) {
                        errShown = true;
                        Utils.log("on-start-1");
                        Utils.showError(
                                context,
                                err, new Utils.IDismissable() {
                                    @Override
                                    public void onDismiss() {
                                        errShown = false;
                                    }
                                });
                        Utils.log("on-start-2");
                    }
                }
            }, 200);
        }
    }

    /**
     * Returns the activity passed to create, or caches the attached activity the first time it is
     * needed.
     */
    private Activity getmActivity() {
        if (mActivity == null) {
            mActivity = getActivity();
        }
        return mActivity;
    }

    /**
     * Clears the password field, stamps the login time in milliseconds, stores the response as
     * active and notifies the listener, all before the looper starts.
     */
    private void onLoginSuccessful(LoginResponse loginResponse) {
        edtPassword.setText("");
        loginResponse.loginTime = System.currentTimeMillis();
        Space.storage.setActiveLoginResponse(
                loginResponse,
                getmActivity()
        );
        loginListener.onSuccessfulLogin();

        SafernetVPNApplication app = null;
        // The creator's application context is tried first; if the creator is an Activity, its
        // getApplication result replaces it, and if neither is a SafernetVPNApplication the looper
        // is not started.
        Context appContext = creatorContext.getApplicationContext();
        if (appContext instanceof SafernetVPNApplication) {
            app = (SafernetVPNApplication) appContext;
        }

        Context creator = creatorContext;
        if (creator instanceof Activity) {
            Application activityApp = ((Activity) creator).getApplication();
            if (activityApp instanceof SafernetVPNApplication) {
                app = (SafernetVPNApplication) activityApp;
            }
        }
        if (app != null) {
            app.startLooper();
        }

        // Tags crash reports with the user name that doLogin copied onto the response.
        Crashlytics.setUserName(loginResponse.username);
    }

    private String getSaveUsername() {
        return Space.storage.readData(getActivity(), F_USERNAME_DATA);
    }

    private void saveUsername(String s) {
        Space.storage.saveData(getActivity(), F_USERNAME_DATA, s);
    }
    /**
     * Stored as "1" for on and as an empty string for off, under its own key.
     */
    private void saveRememberState(boolean b) {
        String s = b ? "1" : "";
        Space.storage.saveData(getActivity(), "rmbr.dat", s);
    }

    /**
     * Implemented by the host so it can react after a login response has been stored.
     */
    public interface ILoginListener {
        void onSuccessfulLogin();
    }
}
