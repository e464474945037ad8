/*
 * Builds the app's client for its JSON web API. The factory hands out Endpoint objects, which
 * implement both the regular and the MDM remote interfaces, and it also hands out a command
 * executor for the background service. Every Endpoint method passes its arguments to call or send.
 * Those wrap the arguments, the stored login token and the client id into one JSON body, POST it
 * through OkHttp without blocking, and send the answer back through the caller's IResponseHandler.
 * Replies are parsed by the handler's own parser into the type each method names. A few methods
 * add an after-step that writes part of the reply to Space.storage before the caller is told.
 */
package com.calrilor.safernet.tools;

import android.content.Context;
import android.location.Location;

import androidx.core.util.Pair;

import com.calrilor.safernet.MgrAddMemberActivity;
import com.calrilor.safernet.SafernetCommandExecutorService;
import com.calrilor.safernet.ZSafernetMgrMdmCtrlActivity;
import com.calrilor.safernet.model.DeviceDto;
import com.calrilor.safernet.model.MdmLicense;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.mdm.AppLimitResponse;
import com.calrilor.safernet.model.request.RegisterDto;
import com.calrilor.safernet.model.request.SetProfileScheduleRuleReq;
import com.calrilor.safernet.model.response.AgeRangeFilterChangeResponse;
import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.AppVersionResponse;
import com.calrilor.safernet.model.response.AppsRestrictionsResponse;
import com.calrilor.safernet.model.response.AvatarListResponse;
import com.calrilor.safernet.model.response.BaseResponse;
import com.calrilor.safernet.model.response.BillingHistoryResponse;
import com.calrilor.safernet.model.response.BillingInformationResponse;
import com.calrilor.safernet.model.response.CalcResponse;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.model.response.DongleLoadResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.MdmInfoResponse;
import com.calrilor.safernet.model.response.NotificationListResponse;
import com.calrilor.safernet.model.response.OvpnCfgResponse;
import com.calrilor.safernet.model.response.PauseCheckResponse;
import com.calrilor.safernet.model.response.PlanListResponse;
import com.calrilor.safernet.model.response.PolygonsResponse;
import com.calrilor.safernet.model.response.ProfileActiviesResponse;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.model.response.ProfileListResponse;
import com.calrilor.safernet.model.response.ProfileWhilteListResponse;
import com.calrilor.safernet.model.response.ScheduleChangeResponse;
import com.calrilor.safernet.model.response.SilentCatsAndAppBlockedResponse;
import com.calrilor.safernet.model.response.SilentNotificationConfigResponse;
import com.calrilor.safernet.model.response.TimezoneListResponse;
import com.calrilor.safernet.model.response.TryNowToPaidResponse;
import com.calrilor.safernet.model.response.UploadAvatarResponse;
import com.calrilor.safernet.model.response.UserDetailResponse;
import com.calrilor.safernet.model.response.WhiteListItemAddResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Every remote call is a JSON POST to the API base plus the method's name; the body carries the
 * call's arguments, the stored login's token and this device's client id.
 */
public class RemoteEndpointFactory {

    /**
     * Used when the safernet.api property is unset. It ends in a slash because send appends the
     * bare path, so an override set through the property needs its own trailing slash: a base
     * ending in "api" joined with path "doLogin" would give "apidoLogin".
     */
    public static final String DEFAULT_API = "https://app.service.example/api/";

    /**
     * The system property "safernet.api" points the app at another service.
     */
    public static String getApiBase() {
        // The property is read on every request rather than cached, so setting it at run time
        // redirects later calls without making a new Endpoint.
        return System.getProperty("safernet.api", DEFAULT_API);
    }

    /**
     * Each call builds a new Endpoint with its own Gson. The login and client id are read from
     * Space.storage at request time, so an instance made before login still sends the later token.
     */
    public static IRemoteEndpoint create(Context ctx) {
        return new Endpoint(ctx);
    }

    /**
     * Same Endpoint class as create, seen through the MDM interface; both interfaces' methods
     * share the one send path.
     */
    public static IRemoteMdmController createMdmController(Context ctx) {
        return new Endpoint(ctx);
    }

    /**
     * Returns a new SafernetCommandExecutorService.Executor on every lookup; nothing here caches
     * it or starts the service.
     */
    public static ICommandExecutor lookup(Context ctx) {
        return new SafernetCommandExecutorService.Executor(ctx);
    }

    /**
     * One request path serves both the ordinary and the MDM calls. Overloaded interface methods
     * post to their own paths (getPauseInfoWithPassword, saveAppsRestrictionsMap,
     * setMdmStateActive, getProfileActivitesFiltered, doSetProfileTimezone), because a Java
     * overload shares its name with the other forms and the path must still tell them apart.
     */
    static class Endpoint implements IRemoteEndpoint, IRemoteMdmController {
        /**
         * Content type for every body; OkHttp encodes the body string with the utf-8 charset named
         * here.
         */
        private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        /**
         * Built once because type erasure leaves no List<AppRestriction>.class; the TypeToken
         * keeps the element type for the parser. Both restriction-list calls share it.
         */
        private static final Type RESTRICTIONS = new TypeToken<List<AppsRestrictionsResponse.AppRestriction>>() {}.getType();

        private final Context ctx;
        /**
         * Only turns argument values into JSON for the body; replies are parsed by each handler's
         * getParser, never by this instance.
         */
        private final Gson gson = new Gson();

        Endpoint(Context ctx) {
            // Only the application context is kept, so no Activity outlives the call.
            this.ctx = ctx.getApplicationContext();
        }

        /**
         * send with no after-step, for calls whose reply needs no local side effect.
         */
        private <T> void call(String path, IResponseHandler<T> rh, Type type, Object... kv) {
            send(path, rh, type, null, kv);
        }

        /**
         * kv holds body names and values in turn. A 200 is parsed into type and handed to
         * onSuccess whatever its success flag; any other status goes to onFailure as it is.
         */
        private <T> void send(String path, final IResponseHandler<T> rh, final Type type, final Consumer<T> after, Object... kv) {
            // Signalled before any argument handling, so it comes first even when building the
            // body throws further down.
            rh.onStarted();
            JsonObject body = new JsonObject();
            // Read when the request is built, so the token belongs to whichever login is stored
            // now. With no stored login the token goes out as JSON null rather than being left
            // out.
            LoginResponse login = Space.storage.getActiveLoginResponse(ctx);
            body.addProperty("token", login != null ? login.token : null);
            // Added to every body, also before anyone has logged in.
            body.addProperty("clientId", Space.storage.getClientId(ctx));
            // kv is read two at a time: for ("email", e, "password", p), i takes 0 and then 2,
            // adding email=e and password=p. An odd count throws ArrayIndexOutOfBoundsException
            // and a non-String name throws ClassCastException, both on the caller's thread. A name
            // that repeats "token" or "clientId" replaces that field, because JsonObject.add
            // overwrites an existing name.
            for (int i = 0; i < kv.length; i += 2) {
                // toJsonTree turns null into JSON null, boxed numbers and booleans into JSON
                // primitives, and objects such as RegisterDto into trees by Gson's default field
                // rules.
                body.add((String) kv[i], gson.toJsonTree(kv[i + 1]));
            }
            // The path is appended to the base unchanged, and every request is a POST, reads
            // included.
            Request request = new Request.Builder().url(getApiBase() + path)
                    .post(RequestBody.create(JSON, body.toString())).build();
            // Adapts OkHttp's raw outcome to rh: parsed bodies come in through the first onHandle,
            // errors through the second.
            final OkHttpResponseHandler handler = new OkHttpResponseHandler(true) {
                @Override
                public void onHandle(int status, Header[] headers, String responseBody) {
                    T res;
                    try {
                        // Void.class skips parsing and yields null, so a Void call succeeds even
                        // on an empty or non-JSON body. Every other type goes through the
                        // handler's own parser.
                        res = type == Void.class ? null : rh.getParser().parse(responseBody, type);
                    } catch (Exception ex) {
                        rh.onFailure(status, ex);
                        return;
                    }
                    // The after-step runs before onSuccess, so anything it stores is already
                    // visible when the caller reacts. It is skipped for Void calls and for replies
                    // parsed to null.
                    if (after != null && res != null) {
                        after.accept(res);
                    }
                    // res may be null here, either for Void calls or when the parser maps the body
                    // to null.
                    rh.onSuccess(res);
                }

                @Override
                public void onHandle(int status, Header[] headers, String responseBody, Exception err) {
                    // The after-step never runs on this path, so the stored login or ad settings
                    // stay as they were when a call fails.
                    rh.onFailure(status, err);
                }
            };
            // The call is created before enqueue so its cancel hook can be handed to rh first.
            Call c = OkHttpClientHolder.getClient(ctx).newCall(request);
            // Second start signal, now carrying c::cancel so the caller can abort. OkHttp then
            // reports the cancellation through onFailure with an IOException.
            rh.onStarted(c::cancel);
            // enqueue returns at once; the Callback methods run on an OkHttp worker thread, and
            // any move to the main thread is up to handler.
            c.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Covers no connection, timeouts and cancellation; there is no response, so
                    // only the exception is passed on.
                    handler.doHandle(e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Every HTTP status lands here, 4xx and 5xx included, because OkHttp treats
                    // those as completed exchanges.
                    handler.doHandle(response);
                }
            });
        }

        /**
         * A null profile sends a null profileId instead of throwing before the request starts.
         */
        private static String id(ProfileDto p) {
            return p != null ? p.profileId : null;
        }

        /**
         * Same rule for devices: id(null) is null, so the request still goes out.
         */
        private static String id(DeviceListResponse.Device d) {
            return d != null ? d.deviceId : null;
        }

        //--------------------------------------------------------------------------- account

        @Override
        public void doLogin(String email, String password, IResponseHandler<LoginResponse> rh) {
            // Goes out with the token of any earlier stored login, or null on a first sign-in;
            // nothing here saves the returned LoginResponse.
            call("doLogin", rh, LoginResponse.class, "email", email, "password", password);
        }

        /**
         * Callers pass the profile id, the device's client id and the login token.
         */
        @Override
        public void doSignout(String profileId, String deviceId, String loginToken, IResponseHandler<ApiBaseResponse> rh) {
            // send still adds the stored token as "token", next to the loginToken field given
            // here.
            call("doSignout", rh, ApiBaseResponse.class, "profileId", profileId, "deviceId", deviceId, "loginToken", loginToken);
        }

        @Override
        public void doResetPassword(String email, IResponseHandler<ApiBaseResponse> rh) {
            call("doResetPassword", rh, ApiBaseResponse.class, "email", email);
        }

        /**
         * Callers pass the client id, the parent profile id and the push token. No one waits for
         * the answer.
         */
        @Override
        public void doFirebaseTokenRegister(String clientId, String parentProfileId, String fcmToken) {
            // Passes its own clientId, which replaces the stored client id added by send, because
            // JsonObject.add overwrites a name. The inline handler ignores start and success.
            call("doFirebaseTokenRegister", new IResponseHandler<ApiBaseResponse>() {
                @Override
                public void onStarted() {
                }

                @Override
                public void onSuccess(ApiBaseResponse res) {
                }

                @Override
                public void onFailure(int code, Throwable error) {
                    // Failures are only logged; nothing here retries the registration.
                    Utils.log("ERR", error);
                }
            }, ApiBaseResponse.class, "clientId", clientId, "parentProfileId", parentProfileId, "fcmToken", fcmToken);
        }

        @Override
        public void testOkHttp(int data, IResponseHandler<String> rh) {
            // data is boxed and sent as a JSON number; the reply is parsed as a String.
            call("testOkHttp", rh, String.class, "data", data);
        }

        @Override
        public void register(RegisterDto registerDto, IResponseHandler<ApiBaseResponse> rh) {
            // register and validateEmail send the same DTO under the name "register"; only the
            // path differs.
            call("register", rh, ApiBaseResponse.class, "register", registerDto);
        }

        @Override
        public void validateEmail(RegisterDto registerDto, IResponseHandler<ApiBaseResponse> rh) {
            call("validateEmail", rh, ApiBaseResponse.class, "register", registerDto);
        }

        @Override
        public void isEmailValid(String email, IResponseHandler<ApiBaseResponse> rh) {
            call("isEmailValid", rh, ApiBaseResponse.class, "email", email);
        }

        @Override
        public void doUpdateLoginEmail(String email, IResponseHandler<ApiBaseResponse> rh) {
            call("doUpdateLoginEmail", rh, ApiBaseResponse.class, "email", email);
        }

        @Override
        public void doUpdatePassword(String oldPassword, String newPassword, IResponseHandler<ApiBaseResponse> rh) {
            call("doUpdatePassword", rh, ApiBaseResponse.class, "oldPassword", oldPassword, "newPassword", newPassword);
        }

        @Override
        public void doUpdateUserInfo(String firstName, String lastName, String phone, IResponseHandler<ApiBaseResponse> rh) {
            call("doUpdateUserInfo", rh, ApiBaseResponse.class, "firstName", firstName, "lastName", lastName, "phone", phone);
        }

        /**
         * Also stores the ad interval ("ads.int.dat", seconds) that the application reads.
         */
        @Override
        public void getUserDetail(IResponseHandler<UserDetailResponse> rh) {
            // The interval is stored only when the reply parsed, reports success and carries an
            // ads block, so a failed or ad-less reply keeps the previous interval.
            send("getUserDetail", rh, UserDetailResponse.class, res -> {
                if (res.isSuccessful() && res.ads != null) {
                    Space.storage.saveData(ctx, "ads.int.dat", res.ads.interval);
                }
            });
        }

        @Override
        public void getUserDetails(IResponseHandler<ApiBaseResponse> rh) {
            // Unlike getUserDetail, this form has no after-step and parses only to
            // ApiBaseResponse.
            call("getUserDetails", rh, ApiBaseResponse.class);
        }

        @Override
        public void doCheckPassword(String password, IResponseHandler<ApiBaseResponse> rh) {
            call("doCheckPassword", rh, ApiBaseResponse.class, "password", password);
        }

        @Override
        public void getAppVersion(IResponseHandler<AppVersionResponse> rh) {
            call("getAppVersion", rh, AppVersionResponse.class);
        }

        //--------------------------------------------------------------------------- billing

        @Override
        public void getPlanList(IResponseHandler<PlanListResponse> rh) {
            call("getPlanList", rh, PlanListResponse.class);
        }

        /**
         * Callers pass the number of extra devices and the plan id.
         */
        @Override
        public void getCalculateSubscriptionPlan(int extraDevices, String planId, IResponseHandler<CalcResponse> rh) {
            call("getCalculateSubscriptionPlan", rh, CalcResponse.class, "extraDevices", extraDevices, "planId", planId);
        }

        /**
         * Callers pass the extra and total device counts, the monthly and today's pay and the plan
         * id.
         */
        @Override
        public void doChangeSubsPlan(int extraDevices, int totalDevices, String monthlyPay, String todayPay, String planId, IResponseHandler<ApiBaseResponse> rh) {
            // The pay amounts are strings, so they go out as JSON strings exactly as the caller
            // formatted them.
            call("doChangeSubsPlan", rh, ApiBaseResponse.class, "extraDevices", extraDevices, "totalDevices", totalDevices,
                    "monthlyPay", monthlyPay, "todayPay", todayPay, "planId", planId);
        }

        @Override
        public void getBillingHistory(IResponseHandler<BillingHistoryResponse> rh) {
            call("getBillingHistory", rh, BillingHistoryResponse.class);
        }

        @Override
        public void getBillingInfo(IResponseHandler<BillingInformationResponse> rh) {
            call("getBillingInfo", rh, BillingInformationResponse.class);
        }

        @Override
        public void tryNowToPaid(IResponseHandler<TryNowToPaidResponse> rh) {
            call("tryNowToPaid", rh, TryNowToPaidResponse.class);
        }

        @Override
        public void doCancelSubscription(IResponseHandler<ApiBaseResponse> rh) {
            call("doCancelSubscription", rh, ApiBaseResponse.class);
        }

        //--------------------------------------------------------------------------- this device

        @Override
        public void sendDebug(Object data, IResponseHandler<Void> rh) {
            // data can be any object Gson can serialize; with Void the reply body is never parsed
            // and onSuccess gets null.
            call("sendDebug", rh, Void.class, "data", data);
        }

        @Override
        public void sendLocation(String deviceId, Location loc, boolean isStop, IResponseHandler<Void> rh) {
            // When loc is null, lat, lng, accuracy and time all go out as JSON null, while
            // deviceId and isStop are still sent. time is the fix's epoch milliseconds from
            // Location.getTime.
            call("sendLocation", rh, Void.class, "deviceId", deviceId, "isStop", isStop,
                    "lat", loc != null ? loc.getLatitude() : null, "lng", loc != null ? loc.getLongitude() : null,
                    "accuracy", loc != null ? loc.getAccuracy() : null, "time", loc != null ? loc.getTime() : null);
        }

        @Override
        public void notifyHandDisconnection(IResponseHandler<Void> rh) {
            call("notifyHandDisconnection", rh, Void.class);
        }

        @Override
        public void doGetOvpnCfg(IResponseHandler<OvpnCfgResponse> rh) {
            call("doGetOvpnCfg", rh, OvpnCfgResponse.class);
        }

        @Override
        public void shouldContinueToVpnTunnel(IResponseHandler<ApiBaseResponse> rh) {
            call("shouldContinueToVpnTunnel", rh, ApiBaseResponse.class);
        }

        @Override
        public void getDeviceUsable(DeviceDto device, IResponseHandler<ApiBaseResponse> rh) {
            call("getDeviceUsable", rh, ApiBaseResponse.class, "device", device);
        }

        @Override
        public void doBind(DeviceDto device, IResponseHandler<Void> rh) {
            call("doBind", rh, Void.class, "device", device);
        }

        @Override
        public void doInform(String deviceId, String title, String message, IResponseHandler<Object> rh) {
            // Object.class leaves the reply unbound to any model type, so its shape depends on the
            // handler's parser.
            call("doInform", rh, Object.class, "deviceId", deviceId, "title", title, "message", message);
        }

        @Override
        public void getPauseInfo(int minutes, IResponseHandler<PauseCheckResponse> rh) {
            call("getPauseInfo", rh, PauseCheckResponse.class, "minutes", minutes);
        }

        /**
         * The second argument is the account password, asked for when the pause needs it.
         */
        @Override
        public void getPauseInfo(int minutes, String password, IResponseHandler<ApiBaseResponse> rh) {
            // Posts to its own path so the server can tell a password-checked pause from the plain
            // getPauseInfo, and it answers ApiBaseResponse instead of PauseCheckResponse.
            call("getPauseInfoWithPassword", rh, ApiBaseResponse.class, "minutes", minutes, "password", password);
        }

        @Override
        public void doSendNetUsage(boolean checked, String netId, String text, long time, IResponseHandler<Object> rh) {
            call("doSendNetUsage", rh, Object.class, "checked", checked, "netId", netId, "text", text, "time", time);
        }

        @Override
        public void doPauseAndResume(ProfileDto profile, int minutes, boolean isPause, IResponseHandler<Object> rh) {
            // Resuming is the same call with pause false; minutes is still sent.
            call("doPauseAndResume", rh, Object.class, "profileId", id(profile), "minutes", minutes, "pause", isPause);
        }

        //--------------------------------------------------------------------------- members and devices

        /**
         * Also copies the plan id into the stored login, so plan checks see an upgrade.
         */
        @Override
        public void getProfiles(IResponseHandler<ProfileListResponse> rh) {
            // The stored login is read when the reply arrives, not when the request left, so a
            // login saved in between is the one updated. res.planId is copied unchanged, null
            // included: a successful reply with no planId clears the stored plan.
            send("getProfiles", rh, ProfileListResponse.class, res -> {
                LoginResponse login = Space.storage.getActiveLoginResponse(ctx);
                if (res.isSuccessful() && login != null) {
                    login.planId = res.planId;
                    Space.storage.setActiveLoginResponse(login, ctx);
                }
            });
        }

        @Override
        public void getDailyUsages(ProfileDto profile, IResponseHandler<Map<String, Object[]>> rh) {
            // A new TypeToken is built on each call so the parser keeps Object[] as the map's
            // value type.
            call("getDailyUsages", rh, new TypeToken<Map<String, Object[]>>() {}.getType(), "profileId", id(profile));
        }

        @Override
        public void getProfileDetail(ProfileDto profile, IResponseHandler<ProfileDetailResponse> rh) {
            call("getProfileDetail", rh, ProfileDetailResponse.class, "profileId", id(profile));
        }

        @Override
        public void getProfileDevices(ProfileDto profile, IResponseHandler<DeviceListResponse> rh) {
            call("getProfileDevices", rh, DeviceListResponse.class, "profileId", id(profile));
        }

        @Override
        public void getAvatarList(IResponseHandler<AvatarListResponse> rh) {
            call("getAvatarList", rh, AvatarListResponse.class);
        }

        /**
         * The caller passes the picture itself: PictureCropActivity's Base64 PNG text
         * (Space.storage.tempStr), which goes up without its line breaks.
         */
        @Override
        public void doUploadAvatar(String base64, IResponseHandler<UploadAvatarResponse> rh) {
            // replaceAll("\\s", "") drops every whitespace character, so a wrapped payload like
            // "AB\nCD" goes up as "ABCD"; a null picture sends a null image.
            call("doUploadAvatar", rh, UploadAvatarResponse.class, "image", base64 != null ? base64.replaceAll("\\s", "") : null);
        }

        @Override
        public void doRemoveAvatar(MgrAddMemberActivity.AvatarItem avatar, IResponseHandler<ApiBaseResponse> rh) {
            // avatar itself must not be null, because its item is read while the arguments are
            // built; a null item sends a null avatarId.
            call("doRemoveAvatar", rh, ApiBaseResponse.class, "avatarId", avatar.item != null ? avatar.item.id : null);
        }

        /**
         * Callers pass the name, the age range id, the avatar url, the admin flag, the admin's
         * e-mail and password, and whether the admin uses the account's own sign-in.
         */
        @Override
        public void doAddMember(String name, int ageRangeId, String avatarUrl, boolean isAdmin, String email, String password, boolean useMyInfo, IResponseHandler<ApiBaseResponse> rh) {
            // ageRangeId is an int, so a number is always sent; null string fields go out as JSON
            // null.
            call("doAddMember", rh, ApiBaseResponse.class, "name", name, "ageRangeId", ageRangeId, "avatarUrl", avatarUrl,
                    "isAdmin", isAdmin, "email", email, "password", password, "useMyInfo", useMyInfo);
        }

        @Override
        public void doUpdateMember(String profileId, String name, int ageRangeId, String avatarUrl, boolean isAdmin, String email, String password, boolean useMyInfo, IResponseHandler<ApiBaseResponse> rh) {
            // Same fields as doAddMember, plus the profileId that picks the member to change.
            call("doUpdateMember", rh, ApiBaseResponse.class, "profileId", profileId, "name", name, "ageRangeId", ageRangeId,
                    "avatarUrl", avatarUrl, "isAdmin", isAdmin, "email", email, "password", password, "useMyInfo", useMyInfo);
        }

        @Override
        public void doDeleteProfile(String profileId, IResponseHandler<ApiBaseResponse> rh) {
            call("doDeleteProfile", rh, ApiBaseResponse.class, "profileId", profileId);
        }

        @Override
        public void doDeleteDevice(ProfileDto profile, DeviceListResponse.Device device, IResponseHandler<ApiBaseResponse> rh) {
            call("doDeleteDevice", rh, ApiBaseResponse.class, "profileId", id(profile), "deviceId", id(device));
        }

        @Override
        public void doUpdateDevice(ProfileDto profile, DeviceListResponse.Device device, String name, IResponseHandler<ApiBaseResponse> rh) {
            call("doUpdateDevice", rh, ApiBaseResponse.class, "profileId", id(profile), "deviceId", id(device), "name", name);
        }

        @Override
        public void doDeviceInetChange(DeviceListResponse.Device device, boolean internet, IResponseHandler<ApiBaseResponse> rh) {
            call("doDeviceInetChange", rh, ApiBaseResponse.class, "deviceId", id(device), "internet", internet);
        }

        @Override
        public void setPausePermission(DeviceListResponse.Device device, int minutes, IResponseHandler<ApiBaseResponse> rh) {
            call("setPausePermission", rh, ApiBaseResponse.class, "deviceId", id(device), "minutes", minutes);
        }

        @Override
        public void doRequestLocation(DeviceListResponse.Device device, IResponseHandler<Void> rh) {
            call("doRequestLocation", rh, Void.class, "deviceId", id(device));
        }

        @Override
        public void getDeviceLocations(DeviceListResponse.Device device, IResponseHandler<List<Object[]>> rh) {
            // Each location arrives as an untyped Object[] row, whose element order comes from the
            // reply.
            call("getDeviceLocations", rh, new TypeToken<List<Object[]>>() {}.getType(), "deviceId", id(device));
        }

        @Override
        public void getPolygons(DeviceListResponse.Device device, IResponseHandler<PolygonsResponse> rh) {
            call("getPolygons", rh, PolygonsResponse.class, "deviceId", id(device));
        }

        @Override
        public void updatePolygons(DeviceListResponse.Device device, Map<String, List<Pair<Double, Double>>> polygons, IResponseHandler<BaseResponse> rh) {
            // Gson's default field rules turn each Pair into an object with first and second, not
            // into a two-number array.
            call("updatePolygons", rh, BaseResponse.class, "deviceId", id(device), "polygons", polygons);
        }

        //--------------------------------------------------------------------------- member settings

        @Override
        public void doSetInternetProfile(ProfileDto profile, int internet, IResponseHandler<ApiBaseResponse> rh) {
            call("doSetInternetProfile", rh, ApiBaseResponse.class, "profileId", id(profile), "internet", internet);
        }

        @Override
        public void doSetFilterLevel(ProfileDto profile, int level, IResponseHandler<ApiBaseResponse> rh) {
            call("doSetFilterLevel", rh, ApiBaseResponse.class, "profileId", id(profile), "level", level);
        }

        @Override
        public void doSetFilterLevelEx(ProfileDto profile, ProfileDetailResponse.Role role, List<AgeRangeFilterResponse.Category> categories, IResponseHandler<AgeRangeFilterChangeResponse> rh) {
            call("doSetFilterLevelEx", rh, AgeRangeFilterChangeResponse.class, "profileId", id(profile), "role", role, "categories", categories);
        }

        @Override
        public void getAgeRangeFilterList(IResponseHandler<AgeRangeFilterResponse> rh) {
            call("getAgeRangeFilterList", rh, AgeRangeFilterResponse.class);
        }

        @Override
        public void doSetProfileConfig(ProfileDto profile, TimezoneListResponse.Timezone timezone, IResponseHandler<ApiBaseResponse> rh) {
            // Posts to doSetProfileTimezone, not to the method's name, so the two
            // doSetProfileConfig overloads reach different server actions.
            call("doSetProfileTimezone", rh, ApiBaseResponse.class, "profileId", id(profile), "timezone", timezone);
        }

        @Override
        public void doSetProfileConfig(ProfileDto profile, boolean unlimited, double hours, IResponseHandler<ApiBaseResponse> rh) {
            // hours is a double, so a fraction such as 1.5 is sent as it is; unlimited is always
            // sent beside it.
            call("doSetProfileConfig", rh, ApiBaseResponse.class, "profileId", id(profile), "unlimited", unlimited, "hours", hours);
        }

        @Override
        public void getTimezoneList(IResponseHandler<TimezoneListResponse> rh) {
            call("getTimezoneList", rh, TimezoneListResponse.class);
        }

        /**
         * The rule's transient type (0 add, 1 update, 2 delete) is sent beside it.
         */
        @Override
        public void doSetProfileRule(ProfileDto profile, SetProfileScheduleRuleReq rule, IResponseHandler<ScheduleChangeResponse> rh) {
            // rule must not be null: rule.type is read while the arguments are built, so a null
            // rule throws before onStarted and no request is made.
            call("doSetProfileRule", rh, ScheduleChangeResponse.class, "profileId", id(profile), "rule", rule, "type", rule.type);
        }

        @Override
        public void doDelProfileRule(ProfileDto profile, SetProfileScheduleRuleReq rule, IResponseHandler<ScheduleChangeResponse> rh) {
            // Same body as doSetProfileRule; only the path chooses delete.
            call("doDelProfileRule", rh, ScheduleChangeResponse.class, "profileId", id(profile), "rule", rule, "type", rule.type);
        }

        @Override
        public void doUpdateProfileRule(ProfileDto profile, SetProfileScheduleRuleReq rule, IResponseHandler<ScheduleChangeResponse> rh) {
            // Same body again; the path chooses update.
            call("doUpdateProfileRule", rh, ScheduleChangeResponse.class, "profileId", id(profile), "rule", rule, "type", rule.type);
        }

        @Override
        public void getProfileWhilteList(ProfileDto profile, IResponseHandler<ProfileWhilteListResponse> rh) {
            call("getProfileWhilteList", rh, ProfileWhilteListResponse.class, "profileId", id(profile));
        }

        @Override
        public void doAddDomain(ProfileDto profile, ProfileWhilteListResponse.WhiteListItem item, IResponseHandler<WhiteListItemAddResponse> rh) {
            // Sends only the item's domain and action, not the whole item, so any id already on it
            // is ignored.
            call("doAddDomain", rh, WhiteListItemAddResponse.class, "profileId", id(profile), "domain", item.domain, "action", item.action);
        }

        @Override
        public void doRemoveWhiteListItem(ProfileDto profile, ProfileWhilteListResponse.WhiteListItem item, IResponseHandler<ApiBaseResponse> rh) {
            // Only item.id names the entry, and item must be non-null because it is read before
            // the call.
            call("doRemoveWhiteListItem", rh, ApiBaseResponse.class, "profileId", id(profile), "id", item.id);
        }

        /**
         * The ids are the apps to block; every other app is allowed.
         */
        @Override
        public void saveAppsRestrictions(ProfileDto profile, List<Long> blockedAppIds, IResponseHandler<ApiBaseResponse> rh) {
            call("saveAppsRestrictions", rh, ApiBaseResponse.class, "profileId", id(profile), "blockedAppIds", blockedAppIds);
        }

        /**
         * Maps app ids to their new blocked state and answers with the whole list.
         */
        @Override
        public void saveAppsRestrictions(ProfileDto profile, Map<Long, Boolean> apps, IResponseHandler<List<AppsRestrictionsResponse.AppRestriction>> rh) {
            // Long map keys become JSON object names as strings, so key 42 goes out as "42".
            call("saveAppsRestrictionsMap", rh, RESTRICTIONS, "profileId", id(profile), "apps", apps);
        }

        @Override
        public void getAppsRestrictions(ProfileDto profile, IResponseHandler<List<AppsRestrictionsResponse.AppRestriction>> rh) {
            // Parsed through RESTRICTIONS, the same list type the map overload answers with.
            call("getAppsRestrictions", rh, RESTRICTIONS, "profileId", id(profile));
        }

        @Override
        public void setUnnotifiedCategories(ProfileDto profile, boolean silent, List<Long> categoryIds, IResponseHandler<Void> rh) {
            // The ids go under the name catIds, not categoryIds.
            call("setUnnotifiedCategories", rh, Void.class, "profileId", id(profile), "silent", silent, "catIds", categoryIds);
        }

        @Override
        public void getSilentCatsAndAppBlockedList(ProfileDto profile, IResponseHandler<SilentCatsAndAppBlockedResponse> rh) {
            call("getSilentCatsAndAppBlockedList", rh, SilentCatsAndAppBlockedResponse.class, "profileId", id(profile));
        }

        @Override
        public void getUnnotifiedCategories(ProfileDto profile, IResponseHandler<SilentNotificationConfigResponse> rh) {
            call("getUnnotifiedCategories", rh, SilentNotificationConfigResponse.class, "profileId", id(profile));
        }

        @Override
        public void doChangeProfilePasswordProtectionState(ProfileDto profile, boolean enabled, IResponseHandler<Void> rh) {
            call("doChangeProfilePasswordProtectionState", rh, Void.class, "profileId", id(profile), "enabled", enabled);
        }

        /**
         * Callers pass "block" or "allow", the history row's id, the app name and the member.
         */
        @Override
        public void doBlockOrBlockApp(String action, long activityId, String appName, ProfileDto profile, IResponseHandler<Void> rh) {
            // action decides between blocking and allowing; the body carries both the history row
            // id and the app name.
            call("doBlockOrBlockApp", rh, Void.class, "action", action, "activityId", activityId, "appName", appName, "profileId", id(profile));
        }

        //--------------------------------------------------------------------------- history

        /**
         * type is the history kind ("normal" or "block"); the full-history screens pass true to get
         * every row, not one per device, domain and day.
         */
        @Override
        public void getProfileActivites(ProfileDto profile, String type, int page, boolean full, IResponseHandler<ProfileActiviesResponse> rh) {
            call("getProfileActivites", rh, ProfileActiviesResponse.class, "profileId", id(profile), "type", type, "page", page, "full", full);
        }

        /**
         * Callers pass the search text ("" for none) and comma-separated category ids ("" or null for all).
         */
        @Override
        public void getProfileActivites(ProfileDto profile, String type, int page, String query, AgeRangeFilterResponse.Category category, String categoryIds, IResponseHandler<ProfileActiviesResponse> rh) {
            // A null category sends a null categoryId. categoryIds is always sent beside it, so
            // either or both can narrow the search.
            call("getProfileActivitesFiltered", rh, ProfileActiviesResponse.class, "profileId", id(profile), "type", type, "page", page,
                    "query", query, "categoryId", category != null ? category.catId : null, "categoryIds", categoryIds);
        }

        /**
         * Callers pass the member, the device id, the domain, the day and the history kind.
         */
        @Override
        public void getProfileActivityDetails(ProfileDto profile, String deviceId, String domain, String date, String type, IResponseHandler<ProfileActiviesResponse> rh) {
            call("getProfileActivityDetails", rh, ProfileActiviesResponse.class, "profileId", id(profile), "deviceId", deviceId,
                    "domain", domain, "date", date, "type", type);
        }

        /**
         * Callers pass the profile id, the domain, the day, the history kind and comma-separated
         * row ids or null.
         */
        @Override
        public void doRemoveActivity(String profileId, String domain, String date, String type, String ids, IResponseHandler<ApiBaseResponse> rh) {
            // When ids is null it goes out as JSON null next to the domain, date and type.
            call("doRemoveActivity", rh, ApiBaseResponse.class, "profileId", profileId, "domain", domain, "date", date, "type", type, "ids", ids);
        }

        @Override
        public void doClearAllActivity(String profileId, String type, IResponseHandler<ApiBaseResponse> rh) {
            call("doClearAllActivity", rh, ApiBaseResponse.class, "profileId", profileId, "type", type);
        }

        //--------------------------------------------------------------------------- notifications

        @Override
        public void getNotificationsList(int page, int pageSize, IResponseHandler<NotificationListResponse> rh) {
            // page and pageSize are sent as given; nothing here checks that they are positive.
            call("getNotificationsList", rh, NotificationListResponse.class, "page", page, "pageSize", pageSize);
        }

        @Override
        public void doRemoveNotification(NotificationListResponse.NotificationData notification, IResponseHandler<ApiBaseResponse> rh) {
            // notification must be non-null; only its id is sent.
            call("doRemoveNotification", rh, ApiBaseResponse.class, "id", notification.id);
        }

        @Override
        public void doClearAllNotifications(IResponseHandler<ApiBaseResponse> rh) {
            call("doClearAllNotifications", rh, ApiBaseResponse.class);
        }

        //--------------------------------------------------------------------------- dongles

        @Override
        public void getRouters(IResponseHandler<DongleLoadResponse> rh) {
            call("getRouters", rh, DongleLoadResponse.class);
        }

        /**
         * Callers pass the router's serial and name.
         */
        @Override
        public void doAddRouter(String serial, String name, IResponseHandler<DongleLoadResponse> rh) {
            // Answers with the same DongleLoadResponse type as getRouters.
            call("doAddRouter", rh, DongleLoadResponse.class, "serial", serial, "name", name);
        }

        @Override
        public void doChangeRouter(String serial, String name, DongleLoadResponse.DongleRouterDto router, IResponseHandler<DongleLoadResponse> rh) {
            // router must be non-null; its id picks which router gets the new serial and name.
            call("doChangeRouter", rh, DongleLoadResponse.class, "serial", serial, "name", name, "routerId", router.id);
        }

        @Override
        public void doDeleteRouter(DongleLoadResponse.DongleRouterDto router, IResponseHandler<DongleLoadResponse> rh) {
            call("doDeleteRouter", rh, DongleLoadResponse.class, "routerId", router.id);
        }

        @Override
        public void doDongleDeviceBind(DongleLoadResponse.DongleDeviceDto device, ProfileDto profile, IResponseHandler<DongleLoadResponse> rh) {
            // A null profile sends a null profileId, but a null device throws before the request.
            call("doDongleDeviceBind", rh, DongleLoadResponse.class, "dongleDeviceId", device.id, "profileId", id(profile));
        }

        @Override
        public void doDongleDeviceDelete(DongleLoadResponse.DongleDeviceDto device, IResponseHandler<DongleLoadResponse> rh) {
            call("doDongleDeviceDelete", rh, DongleLoadResponse.class, "dongleDeviceId", device.id);
        }

        /**
         * Callers pass the Wi-Fi name, then its password, then the router.
         */
        @Override
        public void doDongleWifiPasswordReset(String ssid, String password, DongleLoadResponse.DongleRouterDto router, IResponseHandler<ApiBaseResponse> rh) {
            // router must be non-null, since its id is read before the call.
            call("doDongleWifiPasswordReset", rh, ApiBaseResponse.class, "ssid", ssid, "password", password, "routerId", router.id);
        }

        //--------------------------------------------------------------------------- MDM

        /**
         * Callers pass whether Knox is supported, whether device admin is on and safe mode.
         */
        @Override
        public void setMdmState(boolean supported, boolean enabled, boolean safeModeOn, IResponseHandler<Void> rh) {
            call("setMdmState", rh, Void.class, "supported", supported, "enabled", enabled, "safeModeOn", safeModeOn);
        }

        @Override
        public void setMdmState(boolean supported, boolean enabled, boolean active, boolean safeModeOn, IResponseHandler<Void> rh) {
            // The four-flag form posts to setMdmStateActive, so the server can tell whether active
            // was reported.
            call("setMdmStateActive", rh, Void.class, "supported", supported, "enabled", enabled, "active", active, "safeModeOn", safeModeOn);
        }

        @Override
        public void syncApps(List<MdmInfoResponse.MdmApp> apps, boolean isLocalMdm, IResponseHandler<Void> rh) {
            // The whole app list is sent, with isLocalMdm under the name "local".
            call("syncApps", rh, Void.class, "apps", apps, "local", isLocalMdm);
        }

        /**
         * Callers pass the device id whose apps are wanted.
         */
        @Override
        public void getMdmInformation(String deviceId, boolean isLocalMdm, IResponseHandler<MdmInfoResponse> rh) {
            call("getMdmInformation", rh, MdmInfoResponse.class, "deviceId", deviceId, "local", isLocalMdm);
        }

        @Override
        public void getMdmLicence(IResponseHandler<MdmLicense> rh) {
            call("getMdmLicence", rh, MdmLicense.class);
        }

        @Override
        public void setMdmStates(DeviceListResponse.Device device, ZSafernetMgrMdmCtrlActivity.MdmSaveValues values, IResponseHandler<Void> rh) {
            // values is serialized whole by Gson, so each of its fields that Gson reaches goes
            // out.
            call("setMdmStates", rh, Void.class, "deviceId", id(device), "values", values);
        }

        @Override
        public void getAppLimits(DeviceListResponse.Device device, IResponseHandler<AppLimitResponse> rh) {
            call("getAppLimits", rh, AppLimitResponse.class, "deviceId", id(device));
        }

        /**
         * A limit with a negative id is deleted, one with id 0 is added.
         */
        @Override
        public void saveAppLimit(AppLimitResponse.AppLimit limit, IResponseHandler<AppLimitResponse.AppLimit> rh) {
            call("saveAppLimit", rh, AppLimitResponse.AppLimit.class, "limit", limit);
        }

        @Override
        public void loadAppLimitsResults(IResponseHandler<AppLimitResponse> rh) {
            call("loadAppLimitsResults", rh, AppLimitResponse.class);
        }

        @Override
        public void sendAppAction(MdmInfoResponse.MdmApp app, Map<String, Object> params, IResponseHandler<MdmInfoResponse.MdmApp> rh) {
            // Answers with a single MdmApp rather than the whole list.
            call("sendAppAction", rh, MdmInfoResponse.MdmApp.class, "app", app, "params", params);
        }

        @Override
        public void sendActionBack(Map<String, Object> params, IResponseHandler<Void> rh) {
            // params is a free-form map, sent as one JSON object.
            call("sendActionBack", rh, Void.class, "params", params);
        }

        @Override
        public void getAppIconInfo(String deviceId, String packageName, boolean isLocalMdm, IResponseHandler<ApiBaseResponse> rh) {
            call("getAppIconInfo", rh, ApiBaseResponse.class, "deviceId", deviceId, "packageName", packageName, "local", isLocalMdm);
        }

        @Override
        public void uploadIconData(String packageName, String iconData, boolean isLocalMdm, IResponseHandler<ApiBaseResponse> rh) {
            // iconData is sent exactly as given, without the whitespace stripping that
            // doUploadAvatar applies.
            call("uploadIconData", rh, ApiBaseResponse.class, "packageName", packageName, "iconData", iconData, "local", isLocalMdm);
        }
    }
}
