/*
 * Shows a device's details and actions in a bottom dialog and wires each control to an
 * IButtomCallback. show inflates the menu layout once, builds a new DialogPlus over it on each
 * call, then setValues fills in the name, icon and profile title. setValues also decides whether
 * the pause button, pause status, internet switch listener and map pin appear, based on the
 * device's enabled flag, pause state and type. The IDS array fixes the slot numbers that setValues
 * uses to read views back, and hide needs a prior show, which creates the dialog.
 */
package com.calrilor.safernet.ui.holder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivity;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceBottomMenuHolder {
    private View view;
    private Activity activity;
    DialogPlus dlg;
    SwitchButton _sbInet;
    /**
     * setValues registers each entry under its position in this array and reads views back by
     * those positions (0 name, 4 icon, 5 pause button, 6 pause status, 8 switch, 9 map pin), so
     * reordering the array changes which view each read gets.
     */
    private static int IDS[] = {
        android.R.id.text1,
        android.R.id.text2,
        R.id.z_mgr_btn_edit,
        R.id.z_mgr_btn_remove,
        android.R.id.icon,
        R.id.z_mgr_btn_pause,
        R.id.txt_pause_status,
        R.id.txt_usage,
        R.id.sb_device_inet,
        R.id.z_mgr_btn_mappin
    };

    /**
     * toggle receives the switch that show found in its view argument, together with the new
     * checked state.
     */
    public interface IButtomCallback {
        void edit();
        void requestLocation();
        void pause();
        void toggle(SwitchButton sbInet, boolean isChecked);
        void remove();
    }

    public DeviceBottomMenuHolder(Activity activity) {
        this.activity = activity;
    }

    /**
     * Inflated without a parent; show hands it to the dialog through a DialogPlus ViewHolder.
     */
    private void createView() {
        view = activity.getLayoutInflater().inflate(R.layout.z_safernet_device_bottom_mnu, null);
    }

    private Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null)
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        else
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }

    /**
     * Precondition: show must have run first, since dlg is only assigned there.
     */
    public void hide() {
        dlg.dismiss();
    }

    public void show(DeviceListResponse.Device device, View view, SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> valueBinder, IButtomCallback callback) {
        // The menu view is inflated once and reused across shows, so visibility and listeners set
        // by an earlier setValues remain until this call overwrites them.
        if (this.view == null) {
            createView();
        }

        DepInjector.bind(this, this.view.findViewById(R.id.wr_buttoms));
        setHeader(view);
        // The switch is looked up in the view argument, not in the menu view, and this is the
        // instance later passed to callback.toggle.
        this._sbInet = view.findViewById(R.id.sb_device_inet);
        // A new dialog is built on every show: cancelable, not expanded, with 200 as its default
        // content height.
        dlg = DialogPlus.newDialog(this.activity)
                .setCancelable(true)
                .setExpanded(false, 200)
                .setContentHolder(new ViewHolder(this.view))
                .create();

        dlg.show();

        setValues(device, valueBinder, callback);
    }

    private void setHeader(View view) {
    }

    private void setValues(final DeviceListResponse.Device device, SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> valueBinder, final IButtomCallback callback) {
        int deviceIcon = Utils.getDeviceIcon(device.type);
        UIArrayAdapter.UIViewHolder holder = new UIArrayAdapter.UIViewHolder();
        for(int i = 0, k = IDS.length; i < k; i++) {
            int id = IDS[i];
            holder.putView(i, id, this.view.findViewById(id));
        }

        // The icon is set only when Utils returns a non-zero resource and the layout contains the
        // icon view.
        ImageView img = holder.getViewById(4);
        if (deviceIcon != 0 && img != null) {
            img.setImageResource(deviceIcon);
        }

        ((TextView)holder.getViewById(0)).setText(device.nameCanonical);
        TextView txtDetails = holder.getViewById(1);
        // The profile title is the default subtitle; the disabled branch below replaces it with a
        // last-seen line.
        txtDetails.setText(valueBinder.getBoundValue().title);

        holder.getViewById(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.edit();
            }
        });

        holder.getViewById(3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.remove();
            }
        });

        ImageView imgPause = holder.getViewById(5);
        SwitchButton sbInet = holder.getViewById(8);
        
        // enabledDevice 0 hides the pause button, pause status and map pin, replaces the profile
        // title with a last-seen line and detaches the switch listener.
        if (device.enabledDevice == 0) {
            imgPause.setVisibility(View.GONE);
            imgPause.setOnClickListener(null);
            holder.getViewById(6).setVisibility(View.GONE);
            holder.getViewById(9).setVisibility(View.GONE);
            // removedAt is parsed as "yyyy-MM-dd HH:mm:ss" and reformatted as "MMM dd, yyyy". If
            // parsing fails for any reason, including a null value, the exception is swallowed and
            // the raw string is shown unchanged.
            String dt = device.removedAt;
            try {
                SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
                Date date = parser.parse(dt);
                dt = formatter.format(date);
            } catch (Exception e){}
            txtDetails.setText(MessageFormat.format("Last seen on {0}", dt));
            // In this branch the switch's checked state is left as it was; only its listener is
            // removed.
            sbInet.setOnCheckedChangeListener(null);
        }else {
            // Lowercased so the type list below matches regardless of case; an empty type becomes
            // "", so the later lookups never see null.
            String dtype = Utils.isEmptyString(device.type) ? "" : device.type.toLowerCase();
            boolean done = false;

            TextView txtPausedStatus = holder.getViewById(6);
            // For "waiting" the status line stays hidden, as on the first show.
            if (Utils.in(device.pauseStatus, new String[] { "waiting" })) {
                txtPausedStatus.setVisibility(View.GONE);
                imgPause.setVisibility(View.GONE);
                imgPause.setOnClickListener(null);
                done = true;
            }else if (Utils.in(device.pauseStatus, new String[] { "paused" }) && !Utils.in(device.devicePaused, new String[] { "0" })) {
                txtPausedStatus.setText(String.format("Protection Paused for %s Minute(s).", device.minutes));
                txtPausedStatus.setVisibility(View.VISIBLE);

                imgPause.setVisibility(View.GONE);
                imgPause.setOnClickListener(null);
                done = true;
            }else {
                txtPausedStatus.setVisibility(View.GONE);

                imgPause.setVisibility(View.GONE);
                imgPause.setOnClickListener(null);
            }

            // done is still false only when the device is neither waiting nor paused. In that case
            // the pause button is shown and wired to callback.pause only for the listed types. For
            // example, "Android_Phone" lowercases to "android_phone" and matches, while an
            // unlisted type hides the button.
            if (!done) {
                done = Utils.in(dtype, new String[] { 
                        "android",
                        "android_phone",
                        "android_tablet",
                        "win",
                        "windows",
                        "iphone",
                        "ipad",
                        "mac",
                        "imac"
                    });

                if (done) {
                    txtPausedStatus.setVisibility(View.GONE);
                    imgPause.setVisibility(View.VISIBLE);
                    imgPause.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.pause();
                        }
                    });
                } else {
                    imgPause.setVisibility(View.GONE);
                    imgPause.setOnClickListener(null);
                }
            }

            if (done != true)
                txtPausedStatus.setVisibility(View.GONE);

            // The listener is attached before the state is set. setCheckedImmediatelyNoEvent
            // changes the state without firing it, so opening the menu does not call
            // callback.toggle.
            sbInet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    callback.toggle(_sbInet, isChecked);
                }
            });

            // The switch is checked only when internet is non-null and equals 1; null or any other
            // value leaves it off.
            sbInet.setCheckedImmediatelyNoEvent(device.internet != null && Utils.in(device.internet, new Integer[] { 1 }));

            ImageView imgMapPin = holder.getViewById(9);
            imgMapPin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.requestLocation();
                }
            });

            // dtype is uppercased to match the uppercase list, so "android_tablet" shows the map
            // pin and "iphone" hides it.
            imgMapPin.setVisibility(
                Utils.in(
                    dtype.toUpperCase(), 
                    new String[] { "ANDROID_PHONE", "ANDROID", "ANDROID_TABLET" }
                )? View.VISIBLE: View.GONE
            );
        }
    }
}
