/*
 * Binds to the OpenVPN service and, depending on the launching intent's extras, pauses, resumes or
 * stops the VPN, or first asks for the active user's password before stopping it and signing out.
 * Binding happens in onResume and unbinding in onPause, and the action is chosen only once the
 * service connection arrives. On the password path, the input dialog hands off to onPasswordInput,
 * then doCheck, which checks the password remotely and, on success, goes through onClick to
 * stopVpn(true). A remote failure falls back to the locally stored password, but a server
 * rejection does not.
 */
package com.calrilor.safernet.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calrilor.safernet.model.DeviceDto;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;


public class DisconnectVPN extends AppCompatActivity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * Null until the bind completes and again after a disconnect. Each action checks for null and
     * still finishes the activity without contacting the service.
     */
    private IOpenVPNServiceInternal mService;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
            Utils.log("OnService Connected");
            // Pause takes priority over resume, and resume over stop. An intent with none of these
            // falls through to showDisconnectDialog. Because binding is repeated in every
            // onResume, this dispatch runs again each time the activity returns to the foreground.
            if (isPauseRequested())
                doPause();
            else if (isResumeRequested())
                doResume();
            else if (isStopRequested())
                stopVpn(false);
            else
                showDisconnectDialog();
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };
    private boolean forsibleStopRequested = false;
    /**
     * Set once a non-empty password is submitted, so the dismiss listener does not treat the
     * closing of the input dialog as a cancel.
     */
    private boolean checking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Utils.log("CALLER: " + getIntent().getComponent());
        setTitle("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // Paired with unbindService in onPause, so each foreground period holds exactly one
        // binding.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        Utils.log("Disconnecting");
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Wrapped because Android throws if the connection is not currently bound, for example
            // when onPause runs before any bind succeeded.
            unbindService(mConnection);
        } catch (Exception e) {
            Utils.log("ERR", e);
        }
    }

    private boolean isStopRequested() {
        // Both extras must be true. With FORSIBLE_DISCONNECT=true and NO_PASS_INPUT=false, the
        // dispatch falls through to the password prompt. With NO_PASS_INPUT=true alone,
        // showDisconnectDialog still calls stopVpn(false), so it also stops without signing out.
        boolean forcible = getIntent().getBooleanExtra("FORSIBLE_DISCONNECT", false);
        boolean noPassInput = getIntent().getBooleanExtra("NO_PASS_INPUT", false);
        return forcible && noPassInput;
    }

    private boolean isPauseRequested() {
        return getIntent().getBooleanExtra("pause", false);
    }

    private boolean isResumeRequested() {
        return getIntent().getBooleanExtra("resume", false);
    }

    private void doResume() {
        if (mService != null) {
            try {
                // Passing false to userPause lifts the pause. RESULT_OK is set only if the remote
                // call did not throw.
                mService.userPause(false);
                setResult(RESULT_OK);
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
        }
        Utils.log("VPN RESUMED");
        finish();
    }

    private void doPause() {
        if (mService != null) {
            try {
                mService.userPause(true);
                setResult(RESULT_OK);
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
        }
        finish();
    }

    private void showDisconnectDialog() {
        boolean noPassInput = getIntent().getBooleanExtra("NO_PASS_INPUT", false);
        if (!noPassInput) {
            // The prompt text reads the username from the stored active login response.
            Utils.showInputDialog(this, "Enter " + Space.storage.getActiveLoginResponse(this).username + "'s password", new Utils.InputCallback() {
                @Override
                public void onInput(Utils.ICloseable dialog, String value) {
                    if (Utils.isEmptyString(value))
                        Toast.makeText(DisconnectVPN.this, "Enter a valid password!", Toast.LENGTH_LONG).show();
                    else {
                        checking = true;
                        onPasswordInput(dialog, value);
                    }
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Any dismissal before a valid password was submitted finishes the activity
                    // with RESULT_CANCELED.
                    if (!checking) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
            });
        } else stopVpn(false);
    }

    private void doCheck(final Context context, final String pass) {
        // The anonymous handler keeps per-request state: the progress dialog opened in onStarted,
        // and whether the server rejected the password. The close calls in onSuccess and onFailure
        // rely on onStarted having set dialog first.
        RemoteEndpointFactory.create(context).doCheckPassword(pass, new IResponseHandler<ApiBaseResponse>() {
            Utils.ICloseable dialog;
            boolean rejected;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(DisconnectVPN.this);
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    // A null dialog with BUTTON_POSITIVE makes onClick run stopVpn(true), so a
                    // verified password also signs the user out.
                    onClick(null, DialogInterface.BUTTON_POSITIVE);
                } else {
                    // Marking the rejection makes onFailure skip the local fallback. An
                    // unsuccessful server reply therefore always ends with the error dialog.
                    rejected = true;
                    this.onFailure(response.status, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                // Fall back to the locally stored password when the remote check fails, not when
                // the server rejected the password
                if (!rejected && doCheckLocal(pass)) {
                    // Re-enters onSuccess with a synthetic response of status 1. If isSuccessful
                    // accepts it, the flow continues as a server success. Otherwise rejected is
                    // set and the error dialog is shown.
                    ApiBaseResponse response = new ApiBaseResponse();
                    response.status = 1;
                    this.onSuccess(response);
                } else {
                    dialog.close();
                    Utils.showError(DisconnectVPN.this, "Bad Credentials!", new Utils.IDismissable() {
                        @Override
                        public void onDismiss() {
                            try {
                                setResult(RESULT_CANCELED);
                                finish();
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
        });
    }

    private boolean doCheckLocal(String pass) {
        String stored = Space.storage.getActiveLoginResponse(this).getPassword(true);
        return Utils.in(stored, new String[]{pass});
    }

    private void onPasswordInput(final Utils.ICloseable dialog, final String pass) {
        final Context context = getApplicationContext();
        // Closing the input dialog here fires its dismiss listener, which sees checking already
        // true. doCheck then runs 240 ms later on the looper of the thread that created this
        // Handler, using the application context.
        dialog.close();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doCheck(context, pass);
            }
        }, 240);
    }

    private void stopVpn(boolean signOut) {
        // Runs before the null check, so the profile is marked disconnected even when the service
        // is not bound.
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (mService != null) {
            try {
                mService.stopVPN(false);
                setResult(RESULT_OK);
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
            // Sign-out happens only when the service is bound. Profile, device and token are read
            // before clearLogin wipes them. The sign-out request's callbacks ignore the result,
            // and the login is cleared without waiting for a response.
            if (signOut) {
                IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getApplicationContext());
                ProfileDto dto = Space.storage.getProfileDto(getApplicationContext());
                DeviceDto deviceDto = Space.storage.createDeviceDto(dto, false, getApplicationContext());
                LoginResponse response = Space.storage.getActiveLoginResponse(getApplicationContext());
                endpoint.doSignout(dto.profileId, deviceDto.clientId, response.token, new IResponseHandler<ApiBaseResponse>() {
                    @Override public void onStarted() {}

                    @Override
                    public void onSuccess(ApiBaseResponse response) {
                    }

                    @Override
                    public void onFailure(int status, Throwable cause) {}
                });
                Space.storage.clearLogin(this);
            }
        }
        // Set even when the service was unbound or stopVPN threw.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Utils.log("On-NET", "disconnecting ...");
        // NEUTRAL relaunches the last connected profile through LaunchVPN. Any other button only
        // finishes the activity.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            stopVpn(true);
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            Intent intent = new Intent(this, LaunchVPN.class);
            intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", VpnStatus.getLastConnectedVPNProfile());
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
        }

        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Finishes without setting a result, so the caller receives the activity's default result.
        finish();
    }
}
