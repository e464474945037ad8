/*
 * Declares the client-side contract for the app's server calls: login and account changes, billing
 * and plans, profiles with their filters, schedules, whitelists and activity logs, devices,
 * routers, locations, avatars and notifications. Every method returns void. Each one except
 * doFirebaseTokenRegister hands its outcome to an IResponseHandler whose type argument names the
 * expected response. Several calls take objects from earlier responses, such as
 * DeviceListResponse.Device or the router and device types nested in DongleLoadResponse, so reads
 * usually come before the writes that act on their items.
 */
package com.calrilor.safernet.tools;

import android.location.Location;

import androidx.core.util.Pair;

import com.calrilor.safernet.MgrAddMemberActivity;
import com.calrilor.safernet.model.DeviceDto;
import com.calrilor.safernet.model.ProfileDto;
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

import java.util.List;
import java.util.Map;

public interface IRemoteEndpoint {

    /**
     * LoginResponse is the handler type used only by this call. Email and password go in as plain
     * strings, in that order.
     */
    void doLogin(String email, String password, IResponseHandler<LoginResponse> rh);

    /**
     * Sign-out sends the profile id, the device's client id and the login token along with the
     * request.
     */
    void doSignout(String profileId, String deviceId, String loginToken, IResponseHandler<ApiBaseResponse> rh);

    /**
     * The payload is typed Object and the handler is typed Void, so onSuccess carries no data and
     * only signals that the call completed.
     */
    void sendDebug(Object data, IResponseHandler<Void> rh);

    /**
     * The isStop flag is sent together with the device id and the Location. The Void handler means
     * nothing comes back but success or failure.
     */
    void sendLocation(String deviceId, Location loc, boolean isStop, IResponseHandler<Void> rh);

    /**
     * No device or profile argument is taken, so the implementation must find out from its own
     * state which connection this concerns.
     */
    void notifyHandDisconnection(IResponseHandler<Void> responseHandler);

    void doGetOvpnCfg(IResponseHandler<OvpnCfgResponse> rh);

    void doResetPassword(String email, IResponseHandler<ApiBaseResponse> rh);

    /**
     * This is the only call without a handler, so its caller never learns whether it succeeded.
     * All three arguments are Strings, so swapping them still compiles.
     */
    void doFirebaseTokenRegister(String clientId, String parentProfileId, String fcmToken);

    /**
     * The handler is typed String, so the result arrives unparsed as text rather than as a model
     * object.
     */
    void testOkHttp(int data, IResponseHandler<String> responseHandler);

    /**
     * register and validateEmail take the same RegisterDto and both answer with ApiBaseResponse,
     * so only the method chosen tells the two requests apart.
     */
    void register(RegisterDto registerDto, IResponseHandler<ApiBaseResponse> responseHandler);

    void validateEmail(RegisterDto registerDto, IResponseHandler<ApiBaseResponse> responseHandler);

    void shouldContinueToVpnTunnel(IResponseHandler<ApiBaseResponse> responseHandler);

    /**
     * This checks a bare email string, while validateEmail sends the whole RegisterDto.
     */
    void isEmailValid(String email, IResponseHandler<ApiBaseResponse> responseHandler);


    void doUpdateLoginEmail(String email, IResponseHandler<ApiBaseResponse> rh);

    /**
     * Both arguments are Strings, with the old password first. Reversing them compiles without
     * complaint.
     */
    void doUpdatePassword(String oldPassword, String newPassword, IResponseHandler<ApiBaseResponse> rh);

    /**
     * Three String arguments in a fixed order (first name, last name, phone). A mix-up is not
     * caught by the compiler.
     */
    void doUpdateUserInfo(String firstName, String lastName, String phone, IResponseHandler<ApiBaseResponse> rh);

    void doCancelSubscription(IResponseHandler<ApiBaseResponse> rh);

    /**
     * getUserDetail and getUserDetails differ by one letter and by their result: this one answers
     * with UserDetailResponse, the other only with ApiBaseResponse.
     */
    void getUserDetail(IResponseHandler<UserDetailResponse> rh);

    void doCheckPassword(String password, IResponseHandler<ApiBaseResponse> rh);

    void getPlanList(IResponseHandler<PlanListResponse> rh);

    /**
     * Returns a CalcResponse for a plan and an extra device count. Its figures are the kind of
     * values doChangeSubsPlan then takes as monthlyPay and todayPay.
     */
    void getCalculateSubscriptionPlan(int extraDevices, String planId, IResponseHandler<CalcResponse> rh);

    /**
     * The two pay amounts travel as Strings, not numbers, so their formatting is whatever the
     * caller passes. extraDevices and totalDevices are separate ints.
     */
    void doChangeSubsPlan(int extraDevices, int totalDevices, String monthlyPay, String todayPay, String planId, IResponseHandler<ApiBaseResponse> rh);

    void getBillingHistory(IResponseHandler<BillingHistoryResponse> rh);

    void getBillingInfo(IResponseHandler<BillingInformationResponse> rh);

    void tryNowToPaid(IResponseHandler<TryNowToPaidResponse> rh);

    void getUserDetails(IResponseHandler<ApiBaseResponse> responseHandler);

    /**
     * The result is a Map from String keys to untyped Object arrays, so readers must cast each
     * element themselves.
     */
    void getDailyUsages(ProfileDto activeProfile, IResponseHandler<Map<String, Object[]>> responseHandler);

    void getDeviceUsable(DeviceDto device, IResponseHandler<ApiBaseResponse> responseHandler);

    /**
     * The handler is typed Object, so the response has no fixed model type.
     */
    void doInform(String deviceId, String title, String message, IResponseHandler<Object> rh);

    /**
     * This overload takes the account password and answers with ApiBaseResponse. The one-argument
     * overload below answers with PauseCheckResponse instead.
     */
    void getPauseInfo(int minutes, String password, IResponseHandler<ApiBaseResponse> rh);

    /**
     * The time value is a long, sent alongside the checked flag, the usable network id and free
     * text.
     */
    void doSendNetUsage(boolean isChecked, String usableNetId, String text, long time, IResponseHandler<Object> rh);

    /**
     * Location data arrives as a List of Object arrays with no model type. Each entry's elements
     * need casting by the reader.
     */
    void getDeviceLocations(DeviceListResponse.Device device, IResponseHandler<List<Object[]>> responseHandler);

    void getPolygons(DeviceListResponse.Device device, IResponseHandler<PolygonsResponse> rh);

    /**
     * Each String key maps to an ordered list of Double pairs. The type does not fix which Double
     * comes first, so writers and getPolygons readers must agree.
     */
    void updatePolygons(DeviceListResponse.Device device, Map<String, List<Pair<Double,Double>>> polygons, IResponseHandler<BaseResponse> rh);

    /**
     * A single int level is set here. doSetFilterLevelEx instead sends a role with a category list
     * and answers with AgeRangeFilterChangeResponse.
     */
    void doSetFilterLevel(ProfileDto profileDto, int level, IResponseHandler<ApiBaseResponse> responseHandler);

    void getAppVersion(IResponseHandler<AppVersionResponse> rh);

    void getAvatarList(IResponseHandler<AvatarListResponse> rh);

    /**
     * The call answers with a DongleLoadResponse, and every router and dongle-device call below
     * answers with that same type. Callers can therefore refresh their whole router view from any
     * of those results.
     */
    void getRouters(IResponseHandler<DongleLoadResponse> responseHandler);

    /**
     * Deleting and renaming a device need both the owning profile and the device entry from a
     * DeviceListResponse.
     */
    void doDeleteDevice(ProfileDto profileDto, DeviceListResponse.Device device, IResponseHandler<ApiBaseResponse> rh);

    void doUpdateDevice(ProfileDto profileDto, DeviceListResponse.Device device, String name, IResponseHandler<ApiBaseResponse> rh);

    void doDeleteProfile(String id, IResponseHandler<ApiBaseResponse> rh);

    /**
     * This binds a DeviceDto, a different device type from the DeviceListResponse.Device used by
     * most device calls here.
     */
    void doBind(DeviceDto device, IResponseHandler<Void> responseHandler);

    void doAddRouter(String serial, String name, IResponseHandler<DongleLoadResponse> responseHandler);
    /**
     * Takes the new serial and name together with the existing router entry they replace.
     */
    void doChangeRouter(String serial, String name, DongleLoadResponse.DongleRouterDto router, IResponseHandler<DongleLoadResponse> responseHandler);
    void doDeleteRouter(DongleLoadResponse.DongleRouterDto router, IResponseHandler<DongleLoadResponse> responseHandler);
    void doDongleDeviceBind(DongleLoadResponse.DongleDeviceDto device, ProfileDto profile, IResponseHandler<DongleLoadResponse> responseHandler);
    void doDongleDeviceDelete(DongleLoadResponse.DongleDeviceDto device, IResponseHandler<DongleLoadResponse> responseHandler);
    /**
     * Unlike the dongle calls around it, this answers with ApiBaseResponse and not with a
     * refreshed DongleLoadResponse.
     */
    void doDeviceInetChange(DeviceListResponse.Device device, boolean internet, IResponseHandler<ApiBaseResponse> responseHandler);
    void doDongleWifiPasswordReset(String ssid, String password, DongleLoadResponse.DongleRouterDto router, IResponseHandler<ApiBaseResponse> responseHandler);

    /**
     * The two overloads are chosen by their argument list: a boolean full flag here, or a
     * search text, category and category ids filter in the next one.
     */
    void getProfileActivites(ProfileDto profileDto, String type, int page, boolean full, IResponseHandler<ProfileActiviesResponse> responseHandler);

    void getProfileActivites(ProfileDto profileDto, String type, int page, String query, AgeRangeFilterResponse.Category category, String categoryIds, IResponseHandler<ProfileActiviesResponse> responseHandler);

    /**
     * Four String arguments follow the profile: device id, domain, date and type. A mix-up among
     * them still compiles.
     */
    void getProfileActivityDetails(ProfileDto profile, String deviceId, String domain, String date, String type, IResponseHandler<ProfileActiviesResponse> responseHandler);

    /**
     * ids is a single String, not a list, so several ids must already be packed into one value by
     * the caller.
     */
    void doRemoveActivity(String profileId, String domain, String date, String type, String ids, IResponseHandler<ApiBaseResponse> responseHandler);
    void doClearAllActivity(String profileId, String type, IResponseHandler<ApiBaseResponse> responseHandler);

    /**
     * The internet profile is chosen by an int id, not by an object.
     */
    void doSetInternetProfile(ProfileDto profileDto, int inetPrId, IResponseHandler<ApiBaseResponse> responseHandler);

    void getAgeRangeFilterList(IResponseHandler<AgeRangeFilterResponse> responseHandler);

    void getProfileDetail(ProfileDto profileDto, IResponseHandler<ProfileDetailResponse> responseHandler);

    /**
     * Unlike the two-argument overload, this one takes no password and answers with
     * PauseCheckResponse.
     */
    void getPauseInfo(int duration, IResponseHandler<PauseCheckResponse> responseHandler);
    void getProfileDevices(ProfileDto profileDto, IResponseHandler<DeviceListResponse> responseHandler);
    /**
     * One method serves both directions, and isPause selects which one. minutes is passed either
     * way.
     */
    void doPauseAndResume(ProfileDto profile, int minutes, boolean isPause, IResponseHandler<Object> responseHandler);

    /**
     * The List overload answers with ApiBaseResponse. The Map overload pairs each id with a
     * Boolean and answers with the updated AppRestriction list, the same type getAppsRestrictions
     * returns.
     */
    void saveAppsRestrictions(ProfileDto selectedProfile, List<Long> ids, IResponseHandler<ApiBaseResponse> responseHandler);
    void saveAppsRestrictions(ProfileDto selectedProfile, Map<Long, Boolean> ids, IResponseHandler<List<AppsRestrictionsResponse.AppRestriction>> responseHandler);

    void getAppsRestrictions(ProfileDto profile, IResponseHandler<List<AppsRestrictionsResponse.AppRestriction>> responseHandler);

    /**
     * The set call answers Void, while getUnnotifiedCategories reads the setting back as a
     * SilentNotificationConfigResponse.
     */
    void setUnnotifiedCategories(ProfileDto selectedProfile, boolean silent, List<Long> categoryIds, IResponseHandler<Void> responseHandler);

    void getSilentCatsAndAppBlockedList(ProfileDto profileDto, IResponseHandler<SilentCatsAndAppBlockedResponse> responseHandler);

    void getUnnotifiedCategories(ProfileDto profileDto, IResponseHandler<SilentNotificationConfigResponse> responseHandler);

    /**
     * The avatar image is passed already encoded as a Base64 String.
     */
    void doUploadAvatar(String base64, IResponseHandler<UploadAvatarResponse> responseHandler);

    /**
     * Add, delete and update take the same SetProfileScheduleRuleReq and all answer with
     * ScheduleChangeResponse, so only the method chosen decides the action.
     */
    void doSetProfileRule(ProfileDto profileDto, SetProfileScheduleRuleReq rule, IResponseHandler<ScheduleChangeResponse> responseHandler);

    void doDelProfileRule(ProfileDto profileDto, SetProfileScheduleRuleReq rule, IResponseHandler<ScheduleChangeResponse> responseHandler);

    void doUpdateProfileRule(ProfileDto profileDto, SetProfileScheduleRuleReq rule, IResponseHandler<ScheduleChangeResponse> responseHandler);

    void getProfileWhilteList(ProfileDto profileDto, IResponseHandler<ProfileWhilteListResponse> rh);

    /**
     * Adding answers with a WhiteListItemAddResponse, while removal answers only with
     * ApiBaseResponse.
     */
    void doAddDomain(ProfileDto dto, ProfileWhilteListResponse.WhiteListItem item, IResponseHandler<WhiteListItemAddResponse> rh);

    void doRemoveWhiteListItem(ProfileDto dto, ProfileWhilteListResponse.WhiteListItem item, IResponseHandler<ApiBaseResponse> rh);

    /**
     * The two overloads differ in arity: a timezone here, or an unlimited flag plus the hours in
     * the next one.
     */
    void doSetProfileConfig(ProfileDto selectedProfile, TimezoneListResponse.Timezone timezone, IResponseHandler<ApiBaseResponse> responseHandler);

    void doSetProfileConfig(ProfileDto selectedProfile, boolean unlimited, double hours, IResponseHandler<ApiBaseResponse> responseHandler);

    void doSetFilterLevelEx(ProfileDto selectedProfile, ProfileDetailResponse.Role role, List<AgeRangeFilterResponse.Category> categories, IResponseHandler<AgeRangeFilterChangeResponse> responseHandler);

    /**
     * The pause allowance is set per device in minutes, unlike doPauseAndResume, which acts on a
     * whole profile.
     */
    void setPausePermission(DeviceListResponse.Device device, int minutes, IResponseHandler<ApiBaseResponse> responseHandler);

    void getProfiles(IResponseHandler<ProfileListResponse> responseHandler);

    void doChangeProfilePasswordProtectionState(ProfileDto profileDto, boolean isEnabled, IResponseHandler<Void> rh);

    /**
     * action is a free String, so its accepted values are not checked by the compiler. The
     * activity id is a long.
     */
    void doBlockOrBlockApp(String action, long activityId, String appName, ProfileDto selectedProfile, IResponseHandler<Void> responseHandler);

    void getTimezoneList(IResponseHandler<TimezoneListResponse> responseHandler);

    /**
     * Both add and update take this same long run of Strings and booleans in this order.
     * doUpdateMember only puts profileId first, so the order must stay in step between them.
     */
    void doAddMember(String name, int ageRangeId, String avatarUrl, boolean isAdmin, String email, String password, boolean useMyInfo, IResponseHandler<ApiBaseResponse> responseHandler);

    void doUpdateMember(String profileId, String name, int ageRangeId, String avatarUrl, boolean isAdmin, String email, String password, boolean useMyInfo, IResponseHandler<ApiBaseResponse> responseHandler);

    /**
     * Paging uses the current page number together with the size of the last page received.
     */
    void getNotificationsList(int currentPage, int lastPageSize, IResponseHandler<NotificationListResponse> responseHandler);

    void doRemoveNotification(NotificationListResponse.NotificationData selectedNotification, IResponseHandler<ApiBaseResponse> responseHandler);

    void doClearAllNotifications(IResponseHandler<ApiBaseResponse> responseHandler);

    /**
     * The handler is typed Void, so this call returns no location. Location data comes through
     * getDeviceLocations.
     */
    void doRequestLocation(DeviceListResponse.Device device, IResponseHandler<Void> responseHandler);
    /**
     * Takes the avatar item type nested in MgrAddMemberActivity instead of a model class.
     */
    void doRemoveAvatar(MgrAddMemberActivity.AvatarItem avatar, IResponseHandler<ApiBaseResponse> responseHandler);
}
