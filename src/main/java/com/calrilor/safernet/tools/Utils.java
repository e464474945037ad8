package com.calrilor.safernet.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.callbacks.DialogCallbackExtKt;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.bumptech.glide.Glide;
import com.calrilor.safernet.R;
import com.calrilor.safernet.ZSafernetChangePackageActivity;
import com.calrilor.safernet.ZSafernetDongleMgmtActivity;
import com.calrilor.safernet.ZSafernetFreemiumNoteActivity;
import com.calrilor.safernet.ZSafernetMgrHelpMenuActivity;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.MdmInfoResponse;
import com.calrilor.safernet.model.response.OvpnCfgResponse;
import com.calrilor.safernet.ui.holder.MdmControllerHolder;
import com.google.gson.Gson;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Static helpers shared by the whole app: list predicates, text and time formats, the app log,
 * the plan gate, the stored password's cipher, dialogs and the VPN profile lookup.
 */
public class Utils {

    public interface IConfirmable {
        void onConfirm();
    }

    public interface ICloseable {
        void close();
    }

    public interface IDismissable {
        void onDismiss();
    }

    public interface IFilter<T> {
        boolean accept(T item);
    }

    public interface IFinder<T, K> {
        K find(T item);

        default Long convert(T item) {
            return null;
        }
    }

    public interface InputCallback {
        void onInput(ICloseable dialog, String input);
    }

    public interface ItemsListener {
        void onItemSelected(int itemId, CharSequence title);
    }

    public interface IVpnProfileFinder {
        void onFound(VpnProfile p);

        void onError(String msg);
    }

    /**
     * Set by the screen that asked for the Knox licence; the licence-result receiver calls it with
     * the result code (0 = accepted).
     */
    public static ItemsListener onMdmLicenceListener;

    private static final String TAG = "SAFERNET";
    private static final String FREEMIUM_ACTION = "com.calrilor.safernet.show.freemium.node";
    private static final long LOG_MAX_BYTES = 512 * 1024;
    private static final AtomicInteger loading = new AtomicInteger();
    private static final Object logLock = new Object();
    private static PrintWriter logWriter;

    // ---------------------------------------------------------------- collections and predicates

    /**
     * True when v equals one of vals. Numbers of different boxed types compare by value, so a
     * JSON number read as 1.0 matches 1 and 1L. A null v never matches.
     */
    public static boolean in(Object v, Object... vals) {
        if (v == null || vals == null) return false;
        for (Object o : vals) {
            if (Objects.equals(v, o)) return true;
            if (v instanceof Number && o instanceof Number
                    && ((Number) v).doubleValue() == ((Number) o).doubleValue()) return true;
        }
        return false;
    }

    public static <T> List<T> filter(List<T> list, IFilter<T> f) {
        List<T> out = new ArrayList<>();
        if (list == null) return out;
        for (T t : list) {
            if (f.accept(t)) out.add(t);
        }
        return out;
    }

    public static <T> T findFirst(List<T> list, IFilter<T> f) {
        int i = indexOf(list, f);
        return i < 0 ? null : list.get(i);
    }

    public static <T> int indexOf(List<T> list, IFilter<T> f) {
        if (list == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            if (f.accept(list.get(i))) return i;
        }
        return -1;
    }

    public static <T> void loop(List<T> list, IFilter<T> f) {
        if (list == null) return;
        for (T t : list) {
            f.accept(t);
        }
    }

    public static <T, K, V> Map<K, V> getAsMap(List<T> list, IFinder<T, Pair<K, V>> f) {
        Map<K, V> map = new LinkedHashMap<>();
        if (list == null) return map;
        for (T t : list) {
            Pair<K, V> p = f.find(t);
            if (p != null) map.put(p.first, p.second);
        }
        return map;
    }

    public static <T, K> Map<K, Long> toConvertedMap(List<T> list, IFinder<T, K> f) {
        Map<K, Long> map = new LinkedHashMap<>();
        if (list == null) return map;
        for (T t : list) {
            map.put(f.find(t), f.convert(t));
        }
        return map;
    }

    /**
     * Deep copy through a JSON round trip; transient fields come back with their defaults.
     */
    @SuppressWarnings("unchecked")
    public static <T> T copy(T o) {
        if (o == null) return null;
        Gson gson = new Gson();
        return (T) gson.fromJson(gson.toJson(o), o.getClass());
    }

    /**
     * Copies every field of src into the same-named field of dst, in place. Static and transient
     * fields are left alone, as are fields whose types do not fit.
     */
    public static void fill(Object src, Object dst) {
        if (src == null || dst == null) return;
        Set<String> done = new HashSet<>();
        try {
            for (Class<?> c = src.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (skip(f) || !done.add(f.getName())) continue;
                    Field t = field(dst.getClass(), f.getName());
                    if (t == null || skip(t) || Modifier.isFinal(t.getModifiers())
                            || box(t.getType()) != box(f.getType()) && !t.getType().isAssignableFrom(f.getType())) {
                        continue;
                    }
                    f.setAccessible(true);
                    t.setAccessible(true);
                    Object value = f.get(src);
                    if (value == null && t.getType().isPrimitive()) continue;
                    t.set(dst, value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean skip(Field f) {
        int m = f.getModifiers();
        return Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic();
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return Character.class;
    }

    // ---------------------------------------------------------------- strings and numbers

    public static boolean isEmptyString(String s) {
        return s == null || s.isEmpty();
    }

    public static String cap(String s) {
        if (isEmptyString(s)) return s;
        return s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1);
    }

    /**
     * Text from attributes and format strings may carry an escaped "\n"; it becomes a line break.
     */
    public static String norm(String s) {
        if (s == null) return "";
        return s.replace("\\n", "\n").replace("\\t", "\t");
    }

    public static boolean isEmail(String s) {
        return s != null && s.trim().matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    }

    /**
     * At least 8 characters with a digit, an uppercase letter and a symbol.
     */
    public static boolean isPasswordEnough(String s) {
        return s != null && s.length() >= 8 && s.matches(".*\\d.*") && s.matches(".*[A-Z].*")
                && s.matches(".*[^A-Za-z0-9].*");
    }

    public static String formatMoney(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    public static String humanReadableByteCount(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    public static double round(double v, int places) {
        return BigDecimal.valueOf(v).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    // ---------------------------------------------------------------- time

    /**
     * Two numbers as "HH:mm" (hours and minutes, or minutes and seconds for a countdown).
     */
    public static String time(int h, int m) {
        return String.format(Locale.US, "%02d:%02d", h, m);
    }

    /**
     * "HH:mm" as a minute of the day.
     */
    public static int time(String t) {
        int[] v = time(t, ":");
        return v[0] * 60 + v[1];
    }

    /**
     * A minute of the day as "HH:mm".
     */
    public static String time(int minutes) {
        return time(minutes / 60, minutes % 60);
    }

    public static int[] time(String t, String sep) {
        String[] parts = t.trim().split(Pattern.quote(sep));
        int[] out = new int[parts.length < 2 ? 2 : parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = Integer.parseInt(parts[i].trim());
        }
        return out;
    }

    /**
     * "HH:mm" as {hour, minute, 0 for AM or 1 for PM}.
     */
    public static int[] getTimeValues(String t) {
        int[] v = time(t, ":");
        return new int[]{v[0], v[1], v[0] % 24 >= 12 ? 1 : 0};
    }

    /**
     * "HH:mm" as "h:mm AM|PM"; text that is no time is returned as it is.
     */
    public static String time12(String t) {
        try {
            int[] v = time(t, ":");
            int h = v[0] % 24;
            return String.format(Locale.US, "%d:%02d %s", h % 12 == 0 ? 12 : h % 12, v[1], h < 12 ? "AM" : "PM");
        } catch (Exception e) {
            return t;
        }
    }

    /**
     * "HH:mm" (or "HH:mm:ss") as seconds of the day; "24:00" gives 86400.
     */
    public static long timeToSec(String t) {
        int[] v = time(t, ":");
        return v[0] * 3600L + v[1] * 60L + (v.length > 2 ? v[2] : 0);
    }

    public static String secToTime(Long sec) {
        long s = sec == null ? 0 : sec;
        return time((int) (s / 3600), (int) (s % 3600 / 60));
    }

    /**
     * A duration as "2h 5m", "2h" or "5m"; under a minute gives "0m".
     */
    public static String toTimeFormat(long sec) {
        long h = sec / 3600;
        long m = sec % 3600 / 60;
        if (h > 0) return m > 0 ? h + "h " + m + "m" : h + "h";
        return m + "m";
    }

    /**
     * A duration as "1h 2m", "2m 3s" or "45s".
     */
    public static String toTimeFormatShort(long sec) {
        long h = sec / 3600;
        long m = sec % 3600 / 60;
        long s = sec % 60;
        if (h > 0) return h + "h " + m + "m";
        if (m > 0) return m + "m " + s + "s";
        return s + "s";
    }

    /**
     * The current time in the given zone. An empty zone is the device's own; a zone id Java does
     * not know may still carry a "GMT+hh:mm" part, which is used.
     */
    public static String now(String tz, String fmt) {
        SimpleDateFormat f = new SimpleDateFormat(fmt, Locale.US);
        f.setTimeZone(zone(tz));
        return f.format(new Date());
    }

    private static TimeZone zone(String tz) {
        if (isEmptyString(tz)) return TimeZone.getDefault();
        TimeZone z = TimeZone.getTimeZone(tz.trim());
        if (!"GMT".equals(z.getID()) || tz.trim().equals("GMT")) return z;
        Matcher m = Pattern.compile("(GMT|UTC)\\s*([+-]\\d{1,2}(:?\\d{2})?)").matcher(tz);
        return m.find() ? TimeZone.getTimeZone("GMT" + m.group(2)) : TimeZone.getDefault();
    }

    /**
     * Today's short day name ("Mon") in the given zone.
     */
    public static String getToday(String tz) {
        return now(tz, "EEE");
    }

    /**
     * Today's date ("yyyy-MM-dd", as in the device usage day) in the profile's zone.
     */
    public static String today(ProfileDto profile) {
        return now(profile == null ? null : profile.timezone, "yyyy-MM-dd");
    }

    public static String parseDate(String d, String inFmt, String outFmt) {
        try {
            Date date = new SimpleDateFormat(inFmt, Locale.US).parse(d);
            return new SimpleDateFormat(outFmt, Locale.US).format(date);
        } catch (Exception e) {
            return d == null ? "" : d;
        }
    }

    /**
     * Today's usage of a device, or "" when its usage day is not today in the profile's zone.
     */
    public static String getUsageStr(DeviceListResponse.Device device, ProfileDto profile) {
        if (device == null || !in(today(profile), device.usageDay)) return "";
        return toTimeFormat(device.usageTime);
    }

    // ---------------------------------------------------------------- colours and icons

    /**
     * {background ARGB, text colour resource} for a 0-100 reputation score (higher is safer).
     */
    public static int[] getReputationColor(int repu) {
        if (repu <= 20) return new int[]{Color.rgb(0xC6, 0x28, 0x28), R.color.mgr_white};
        if (repu <= 40) return new int[]{Color.rgb(0xEF, 0x6C, 0x00), R.color.mgr_white};
        if (repu <= 60) return new int[]{Color.rgb(0xFB, 0xC0, 0x2D), R.color.mgr_black};
        if (repu <= 80) return new int[]{Color.rgb(0x7C, 0xB3, 0x42), R.color.mgr_black};
        return new int[]{Color.rgb(0x2E, 0x7D, 0x32), R.color.mgr_white};
    }

    /**
     * The icon of a device type; the app carries one placeholder for every type.
     */
    public static int getDeviceIcon(String type) {
        return R.mipmap.ic_unknown;
    }

    public static int getColor(int colorRes, Context ctx) {
        return ContextCompat.getColor(ctx, colorRes);
    }

    public static void hideVirtualKeyBoard(View v) {
        if (v == null) return;
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void loadPic(String url, ImageView iv, Context ctx) {
        if (iv == null || ctx == null) return;
        if (ctx instanceof Activity && ((Activity) ctx).isDestroyed()) return;
        Glide.with(ctx).load(url).into(iv);
    }

    /**
     * An app icon given as a URL or as Base64 image data; without one the system app icon shows.
     */
    public static void loadPic(MdmInfoResponse.MdmApp app, ImageView iv, Activity activity, IConfirmable onDone) {
        if (iv != null) {
            String icon = app == null ? null : app.icon;
            if (isEmptyString(icon)) {
                iv.setImageResource(android.R.drawable.sym_def_app_icon);
            } else if (icon.startsWith("http")) {
                loadPic(icon, iv, activity);
            } else {
                Bitmap bmp = null;
                try {
                    byte[] data = Base64.decode(icon, Base64.DEFAULT);
                    bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (IllegalArgumentException e) {
                    log("ERR", e);
                }
                if (bmp != null) iv.setImageBitmap(bmp);
                else iv.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        }
        if (onDone != null) onDone.onConfirm();
    }

    public static void grayScale(ImageView iv, boolean gray) {
        if (iv == null) return;
        if (gray) {
            ColorMatrix m = new ColorMatrix();
            m.setSaturation(0);
            iv.setColorFilter(new ColorMatrixColorFilter(m));
        } else {
            iv.clearColorFilter();
        }
    }

    /**
     * Shows the count of unread notifications (storage "ntf.cnt") on the notifications item.
     */
    public static void setNotifCount(Menu menu, Activity activity) {
        if (menu == null || activity == null) return;
        Integer n = Space.storage.read(activity, "ntf.cnt", Integer.class);
        int count = n == null ? 0 : n;
        for (int id : new int[]{R.id.mnu_notifications, R.id.ic_notif_cnt}) {
            MenuItem item = menu.findItem(id);
            if (item != null) item.setTitle(count > 0 ? "Notifications (" + count + ")" : "Notifications");
        }
    }

    // ---------------------------------------------------------------- navigation

    public static void showHelp(Activity activity) {
        activity.startActivity(new Intent(activity, ZSafernetMgrHelpMenuActivity.class));
    }

    /**
     * Opens the package screen, which loads the current plan from the billing information.
     */
    public static void showManageSubs(Activity activity) {
        Intent i = new Intent(activity, ZSafernetChangePackageActivity.class);
        i.putExtra("load-billing-info", true);
        activity.startActivity(i);
    }

    public static void goToDongleMgmt(Activity activity) {
        activity.startActivity(new Intent(activity, ZSafernetDongleMgmtActivity.class));
    }

    // ---------------------------------------------------------------- logging

    public static void log(String msg) {
        log(TAG, msg, null);
    }

    public static void log(String tag, String msg) {
        log(tag, msg, null);
    }

    public static void log(String msg, Throwable t) {
        log(TAG, msg, t);
    }

    /**
     * Writes to logcat and, once prepareLogFile has run, appends the line to the app log file.
     */
    public static void log(String tag, String msg, Throwable t) {
        if (t == null) Log.d(tag, String.valueOf(msg));
        else Log.e(tag, String.valueOf(msg), t);
        synchronized (logLock) {
            if (logWriter == null) return;
            String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            logWriter.println(ts + " " + (t == null ? "D/" : "E/") + tag + ": " + msg);
            if (t != null) t.printStackTrace(logWriter);
            logWriter.flush();
        }
    }

    /**
     * Opens files/safernet.log for appending. A file past 512 KB is first moved to
     * safernet.log.1, which replaces the previous one.
     */
    public static void prepareLogFile(Context ctx) {
        synchronized (logLock) {
            try {
                File file = new File(ctx.getFilesDir(), "safernet.log");
                if (file.length() > LOG_MAX_BYTES) {
                    File old = new File(ctx.getFilesDir(), "safernet.log.1");
                    old.delete();
                    file.renameTo(old);
                }
                if (logWriter != null) logWriter.close();
                logWriter = new PrintWriter(new FileWriter(file, true));
            } catch (Exception e) {
                logWriter = null;
                Log.e(TAG, "log file", e);
            }
        }
        log("log file ready");
    }

    // ---------------------------------------------------------------- plan and state

    /**
     * True while a progress dialog is open.
     */
    public static boolean isLoading() {
        return loading.get() > 0;
    }

    /**
     * Freemium is the plan of the logged-in account; with no login it is false.
     */
    public static boolean isFreemium(Context ctx) {
        LoginResponse login = Space.storage.getActiveLoginResponse(ctx);
        return login != null && isFreemium(login.planId);
    }

    /**
     * An account counts as paid only with a plan id that names no free plan.
     */
    public static boolean isFreemium(String planId) {
        return isEmptyString(planId) || planId.toLowerCase(Locale.US).contains("free");
    }

    /**
     * The app carries no store billing, so no subscription is managed in-app.
     */
    public static boolean isInApp(Context ctx) {
        return false;
    }

    public static void checkPlan(String feature, Context ctx, IConfirmable... cbs) {
        checkPlan(true, feature, ctx, cbs);
    }

    /**
     * Runs cbs[0] when the feature is free or the account is paid. Otherwise it opens the upgrade
     * note for the feature and runs cbs[1], if given, so the caller can undo its UI change.
     */
    public static void checkPlan(boolean paidRequired, String feature, Context ctx, IConfirmable... cbs) {
        // With no stored login there is no paid plan either.
        if (!paidRequired || (Space.storage.getActiveLoginResponse(ctx) != null && !isFreemium(ctx))) {
            if (cbs.length > 0 && cbs[0] != null) cbs[0].onConfirm();
            return;
        }
        Intent i = new Intent(ctx, ZSafernetFreemiumNoteActivity.class);
        i.setAction(FREEMIUM_ACTION);
        i.putExtra("feature", feature);
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
        if (cbs.length > 1 && cbs[1] != null) cbs[1].onConfirm();
    }

    // ---------------------------------------------------------------- stored password cipher

    private static SecretKeySpec key() throws GeneralSecurityException {
        byte[] d = MessageDigest.getInstance("SHA-256").digest("com.calrilor.safernet.login".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(d, 16), "AES");
    }

    /**
     * AES-GCM with a random IV; the result is Base64 of IV and cipher text.
     */
    public static String encrypt(String plain) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Throws on anything encrypt did not produce, plain text included.
     */
    public static String decrypt(String enc) throws Exception {
        byte[] data = Base64.decode(enc, Base64.NO_WRAP);
        if (data.length < 12 + 16) throw new GeneralSecurityException("not encrypted");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
        return new String(c.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- dialogs

    private static MaterialDialog dialog(Context ctx, String title) {
        MaterialDialog d = new MaterialDialog(ctx, MaterialDialog.getDEFAULT_BEHAVIOR());
        if (!isEmptyString(title)) d.title(null, title);
        return d;
    }

    private static void message(MaterialDialog d, String msg, int color) {
        if (isEmptyString(msg)) return;
        final TextView[] tv = new TextView[1];
        d.message(null, msg, s -> {
            tv[0] = s.getMessageTextView();
            return Unit.INSTANCE;
        });
        if (color != 0 && tv[0] != null) tv[0].setTextColor(color);
    }

    /**
     * Adds a button when the label is not empty; color is an ARGB value, 0 for the theme's.
     */
    private static void button(MaterialDialog d, WhichButton which, String label, int color, final IConfirmable cb) {
        if (isEmptyString(label)) return;
        Function1<MaterialDialog, Unit> f = x -> {
            if (cb != null) cb.onConfirm();
            return Unit.INSTANCE;
        };
        if (which == WhichButton.POSITIVE) d.positiveButton(null, label, f);
        else if (which == WhichButton.NEGATIVE) d.negativeButton(null, label, f);
        else d.neutralButton(null, label, f);
        if (color != 0) DialogActionExtKt.getActionButton(d, which).updateTextColor(color);
    }

    private static int color(int colorRes, Context ctx) {
        return colorRes == 0 ? 0 : getColor(colorRes, ctx);
    }

    private static void onCancel(MaterialDialog d, final IConfirmable cb) {
        if (cb == null) return;
        DialogCallbackExtKt.onCancel(d, x -> {
            cb.onConfirm();
            return Unit.INSTANCE;
        });
    }

    private static ICloseable closer(final MaterialDialog d) {
        final AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            if (closed.compareAndSet(false, true) && d.isShowing()) d.dismiss();
        };
    }

    /**
     * A modal spinner; isLoading() is true until close() (safe to call twice).
     */
    public static ICloseable showProgressDialog(Context ctx) {
        loading.incrementAndGet();
        MaterialDialog d = null;
        if (ctx != null && !(ctx instanceof Activity && ((Activity) ctx).isFinishing())) {
            ProgressBar pb = new ProgressBar(ctx);
            pb.setIndeterminate(true);
            d = dialog(ctx, null);
            DialogCustomViewExtKt.customView(d, null, pb, false, false, false, true);
            d.cancelable(false);
            d.show();
        }
        final MaterialDialog dlg = d;
        final AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            if (!closed.compareAndSet(false, true)) return;
            loading.decrementAndGet();
            if (dlg != null && dlg.isShowing()) dlg.dismiss();
        };
    }

    /**
     * Two choices plus cancel. b runs on label1 (coloured c2), a on label2 (coloured c3), c on
     * cancel; c1 colours the message.
     */
    public static MaterialDialog showConfirmDialog(Context ctx, String title, String msg, int c1, int c2, int c3,
                                                   String label1, String label2, IConfirmable a, IConfirmable b, IConfirmable c) {
        MaterialDialog d = dialog(ctx, title);
        message(d, msg, color(c1, ctx));
        button(d, WhichButton.POSITIVE, label1, color(c2, ctx), b);
        button(d, WhichButton.NEGATIVE, label2, color(c3, ctx), a);
        onCancel(d, c);
        d.show();
        return d;
    }

    /**
     * Two choices and no cancel: b runs on label1 (coloured c2), a on label2 (coloured c1).
     */
    public static MaterialDialog showConfirmDialog(Context ctx, String title, String msg, int c1, int c2,
                                                   String label1, String label2, IConfirmable a, IConfirmable b) {
        return showConfirmDialog(ctx, title, msg, c1, c2, label1, label2, a, b, false);
    }

    /**
     * As above; with cancelable, back or a tap outside closes it without running either choice.
     */
    public static MaterialDialog showConfirmDialog(Context ctx, String title, String msg, int c1, int c2,
                                                   String label1, String label2, IConfirmable a, IConfirmable b,
                                                   boolean cancelable) {
        MaterialDialog d = dialog(ctx, title);
        message(d, msg, 0);
        button(d, WhichButton.POSITIVE, label1, color(c2, ctx), b);
        button(d, WhichButton.NEGATIVE, label2, color(c1, ctx), a);
        d.cancelable(cancelable);
        d.show();
        return d;
    }

    /**
     * "Yes" (in the given ARGB colour) runs onYes; "No" only closes.
     */
    public static MaterialDialog showConfirmDialog(Context ctx, String title, String msg, int colorInt, IConfirmable onYes) {
        MaterialDialog d = dialog(ctx, title);
        message(d, msg, 0);
        button(d, WhichButton.POSITIVE, "Yes", colorInt, onYes);
        button(d, WhichButton.NEGATIVE, "No", 0, null);
        d.show();
        return d;
    }

    /**
     * "Yes" runs yes; "No" or cancel runs no.
     */
    public static MaterialDialog showConfirmDialog(Context ctx, String title, String msg, IConfirmable yes, IConfirmable no) {
        MaterialDialog d = dialog(ctx, title);
        message(d, msg, 0);
        button(d, WhichButton.POSITIVE, "Yes", 0, yes);
        button(d, WhichButton.NEGATIVE, "No", 0, no);
        onCancel(d, no);
        d.show();
        return d;
    }

    /**
     * One button; the callback runs when the alert goes away, by the button or by back.
     */
    public static MaterialDialog showAlert(Context ctx, String title, String msg, String btn, final IConfirmable cb) {
        MaterialDialog d = dialog(ctx, title);
        message(d, msg, 0);
        button(d, WhichButton.POSITIVE, btn, color(R.color.z_mgr_dlg_active_btn_color, ctx), null);
        d.setOnDismissListener(x -> {
            if (cb != null) cb.onConfirm();
        });
        d.show();
        return d;
    }

    public static MaterialDialog showAlert(Context ctx, String title, String msg, IConfirmable cb) {
        return showAlert(ctx, title, msg, "OK", cb);
    }

    public static MaterialDialog showAlert(Context ctx, String msg, IConfirmable cb) {
        return showAlert(ctx, null, msg, "OK", cb);
    }

    public static MaterialDialog showError(Context ctx, String msg, final IDismissable cb) {
        MaterialDialog d = dialog(ctx, "Error");
        message(d, msg, color(R.color.mgr_red_2, ctx));
        button(d, WhichButton.POSITIVE, "Close", color(R.color.z_mgr_dlg_active_btn_color, ctx), null);
        d.setOnDismissListener(x -> {
            if (cb != null) cb.onDismiss();
        });
        d.show();
        return d;
    }

    /**
     * A text prompt. The button hands the text to the callback; the dialog then closes unless the
     * text was empty (or out of the length range, which the callback never sees).
     */
    private static MaterialDialog input(Context ctx, String title, String prefill, String hint, String btn,
                                        int inputType, final int minLen, final int maxLen, final InputCallback cb) {
        final EditText edit = new EditText(ctx);
        edit.setId(android.R.id.edit);
        edit.setInputType(inputType);
        edit.setSingleLine(true);
        if (maxLen > 0) edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
        if (prefill != null) edit.setText(prefill);
        if (hint != null) edit.setHint(hint);
        FrameLayout box = new FrameLayout(ctx);
        int pad = (int) (20 * ctx.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(edit);

        final MaterialDialog d = dialog(ctx, title);
        DialogCustomViewExtKt.customView(d, null, box, false, false, false, true);
        d.noAutoDismiss();
        final ICloseable closeable = closer(d);
        button(d, WhichButton.POSITIVE, btn, color(R.color.z_mgr_dlg_active_btn_color, ctx), () -> {
            String text = edit.getText().toString().trim();
            if (text.length() < minLen) {
                edit.setError("At least " + minLen + " characters");
                return;
            }
            cb.onInput(closeable, text);
            if (!isEmptyString(text)) {
                hideVirtualKeyBoard(edit);
                closeable.close();
            }
        });
        button(d, WhichButton.NEGATIVE, "Cancel", color(R.color.z_mgr_text_color_normal, ctx), () -> {
            hideVirtualKeyBoard(edit);
            closeable.close();
        });
        d.show();
        return d;
    }

    /**
     * A masked password prompt.
     */
    public static MaterialDialog showInputDialog(Context ctx, String title, InputCallback cb) {
        return input(ctx, title, null, "Password", "OK",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0, 0, cb);
    }

    public static MaterialDialog showInputDialog(Context ctx, String title, String prefill, String hint, String btn, InputCallback cb) {
        return input(ctx, title, prefill, hint, btn, InputType.TYPE_CLASS_TEXT, 0, 0, cb);
    }

    public static MaterialDialog showInputDialog(Context ctx, String title, String prefill, String hint,
                                                 int minLen, int maxLen, InputCallback cb) {
        return input(ctx, title, prefill, hint, "Save", InputType.TYPE_CLASS_TEXT, minLen, maxLen, cb);
    }

    /**
     * A list; tapping an item closes the dialog and reports the item's index and text.
     */
    public static MaterialDialog showOptionsDialog(Context ctx, String title, CharSequence[] items, String btn,
                                                   int btnColorRes, final ItemsListener l) {
        MaterialDialog d = dialog(ctx, title);
        DialogListExtKt.listItems(d, null, Arrays.asList(items), null, false, (dlg, index, text) -> {
            dlg.dismiss();
            if (l != null) l.onItemSelected(index, text);
            return Unit.INSTANCE;
        });
        button(d, WhichButton.NEGATIVE, btn, color(btnColorRes, ctx), null);
        d.show();
        return d;
    }

    /**
     * A view in a dialog; a button is shown only for a non-empty label.
     */
    public static MaterialDialog showCustomView(Context ctx, String title, View content, String posLabel, int posColorRes,
                                                IConfirmable onPos, String negLabel, int negColorRes, IConfirmable onNeg) {
        return showDialog(ctx, title, content, posLabel, posColorRes, onPos, null, 0, null, negLabel, negColorRes, onNeg);
    }

    /**
     * A view in a dialog with positive and neutral buttons.
     */
    public static MaterialDialog showDialog(Context ctx, String title, View root, String l1, int c1, IConfirmable a1,
                                            String l2, int c2, IConfirmable a2) {
        return showDialog(ctx, title, root, l1, c1, a1, l2, c2, a2, null, 0, null);
    }

    /**
     * A view in a dialog with positive, neutral and negative buttons.
     */
    public static MaterialDialog showDialog(Context ctx, String title, View root, String l1, int c1, IConfirmable a1,
                                            String l2, int c2, IConfirmable a2, String l3, int c3, IConfirmable a3) {
        MaterialDialog d = dialog(ctx, title);
        DialogCustomViewExtKt.customView(d, null, root, true, false, false, true);
        button(d, WhichButton.POSITIVE, l1, color(c1, ctx), a1);
        button(d, WhichButton.NEUTRAL, l2, color(c2, ctx), a2);
        button(d, WhichButton.NEGATIVE, l3, color(c3, ctx), a3);
        d.show();
        return d;
    }

    // ---------------------------------------------------------------- VPN and MDM

    public static ProfileManager getPM(Context ctx) {
        return ProfileManager.getInstance(ctx);
    }

    /**
     * Fetches the OpenVPN configuration for this account and parses it into a profile. When that
     * fails, the profile saved for the bound member ("[ title ]") is used if there is one.
     */
    public static void findVpnProfile(Context ctx, final IVpnProfileFinder finder) {
        final Context app = ctx.getApplicationContext();
        RemoteEndpointFactory.create(app).doGetOvpnCfg(new IResponseHandler<OvpnCfgResponse>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(OvpnCfgResponse res) {
                if (res == null || isEmptyString(res.content)) {
                    useSaved(app, finder, "Empty VPN configuration");
                    return;
                }
                VpnProfile p;
                try {
                    p = VpnProfile.fromConfig(savedName(app), res.content);
                    // A fresh config replaces the member's saved profile instead of adding one.
                    VpnProfile saved = ProfileManager.getInstance(app).getProfileByName(p.mName);
                    if (saved != null) p.setUUID(UUID.fromString(saved.getUUIDString()));
                } catch (Exception e) {
                    log("ERR", e);
                    useSaved(app, finder, "Bad VPN configuration: " + e.getMessage());
                    return;
                }
                finder.onFound(p);
            }

            @Override
            public void onFailure(int code, Throwable error) {
                useSaved(app, finder, error != null && error.getMessage() != null ? error.getMessage() : "Error " + code);
            }
        });
    }

    private static String savedName(Context ctx) {
        ProfileDto dto = Space.storage.getProfileDto(ctx);
        return dto == null ? "SaferNet" : "[ " + dto.title + " ]";
    }

    private static void useSaved(Context ctx, IVpnProfileFinder finder, String err) {
        log("ERR", "VPN profile lookup: " + err);
        VpnProfile saved = Space.storage.getProfileDto(ctx) == null ? null
                : ProfileManager.getInstance(ctx).getProfileByName(savedName(ctx));
        if (saved != null) finder.onFound(saved);
        else finder.onError(err);
    }

    /**
     * Launches the profile with the account password as its auth password and marks protection
     * as running ("state.value" = 1). The password is set after the profile is saved, so it stays
     * in memory only.
     */
    public static void startVPN(String reason, VpnProfile vp, Context ctx) {
        log("REASON", "startVPN: " + reason);
        ProfileManager.updateLRU(ctx, vp);
        LoginResponse login = Space.storage.getActiveLoginResponse(ctx);
        if (login != null && vp.mPassword == null) {
            try {
                vp.mPassword = login.getPassword(true);
            } catch (RuntimeException e) {
                log("ERR", e);
            }
        }
        Space.storage.saveData(ctx, "state.value", 1);
        VPNLaunchHelper.startOpenVpn(vp, ctx.getApplicationContext());
    }

    /**
     * The same-named fields of an installed app (name, version, blocked, uninstallable, icon),
     * its package as pkdId and this device's client id as deviceId.
     */
    public static MdmInfoResponse.MdmApp toMdmApp(MdmControllerHolder.App app) {
        MdmInfoResponse.MdmApp m = new MdmInfoResponse.MdmApp();
        fill(app, m);
        m.pkdId = app.packageName;
        m.deviceId = app.clientId;
        if (m.os == null) m.os = "android";
        return m;
    }
}
