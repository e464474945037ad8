/*
 * Declares the calls for device-management state, app lists, app limits, app actions and app icon
 * uploads. Each reports back through an IResponseHandler. Several calls carry an isLocalMdm flag
 * beside their data.
 */
package com.calrilor.safernet.tools;

import com.calrilor.safernet.ZSafernetMgrMdmCtrlActivity;
import com.calrilor.safernet.model.MdmLicense;
import com.calrilor.safernet.model.mdm.AppLimitResponse;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.model.response.MdmInfoResponse;

import java.util.List;
import java.util.Map;

public interface IRemoteMdmController {

    /**
     * Keep the booleans in their declared order, because a mix-up still compiles. The
     * four-argument overload below adds active before the safe mode flag.
     */
    void setMdmState(boolean supported, boolean enabled, boolean safeModeOn, IResponseHandler<Void> responseHandler);

    /**
     * The app list is sent as MdmInfoResponse.MdmApp items, the same type getMdmInformation
     * answers with inside MdmInfoResponse.
     */
    void syncApps(List<MdmInfoResponse.MdmApp> apps, boolean isLocalMdm, IResponseHandler<Void> responseHandler);

    void getMdmInformation(String deviceId, boolean isLocalMdm, IResponseHandler<MdmInfoResponse> responseHandler);

    void getMdmLicence(IResponseHandler<MdmLicense> responseHandler);

    void setMdmStates(DeviceListResponse.Device device, ZSafernetMgrMdmCtrlActivity.MdmSaveValues values, IResponseHandler<Void> responseHandler);

    /**
     * Limits are read for one device here, while loadAppLimitsResults takes no device argument.
     */
    void getAppLimits(DeviceListResponse.Device confDevice, IResponseHandler<AppLimitResponse> responseHandler);

    /**
     * The saved limit comes back as a single AppLimit, not as a full AppLimitResponse.
     */
    void saveAppLimit(AppLimitResponse.AppLimit newLimit, IResponseHandler<AppLimitResponse.AppLimit> responseHandler);

    void loadAppLimitsResults(IResponseHandler<AppLimitResponse> responseHandler);

    /**
     * params is an untyped String-to-Object map, so its keys and value types are not checked by
     * the compiler. The updated MdmApp is returned.
     */
    void sendAppAction(MdmInfoResponse.MdmApp app, Map<String, Object> params, IResponseHandler<MdmInfoResponse.MdmApp> responseHandler);

    void sendActionBack(Map<String, Object> params, IResponseHandler<Void> responseHandler);

    void setMdmState(boolean supported, boolean enabled, boolean active, boolean safeModeOn, IResponseHandler<Void> responseHandler);

    void getAppIconInfo(String deviceId, String packageName, boolean isLocalMdm, IResponseHandler<ApiBaseResponse> responseHandler);

    /**
     * Icon data is passed as a String keyed by package name, matching what getAppIconInfo looks up
     * by device and package.
     */
    void uploadIconData(String packageName, String iconData, boolean isLocalMdm, IResponseHandler<ApiBaseResponse> responseHandler);
}
