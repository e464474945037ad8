/*
 * Keeps app state in one process-wide Storage object. Login, profile, device and pending-request
 * objects are cached in fields and backed by a private SharedPreferences file named "dump". In
 * that file strings are stored as they are, other objects as Gson JSON, and null as the empty
 * string. Reads treat an empty string as "nothing saved" and return null. Getters fill their
 * caches from preferences on demand, and setters write through to disk. clearLogin wipes the file
 * except for chosen keys, resets the cached state and broadcasts a logout through StateSender.
 */
package com.calrilor.safernet.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.calrilor.safernet.model.DeviceDto;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.tools.saved.SavedRequests;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class Space {
    /**
     * The single shared instance; the methods below reach their own fields through it as well as
     * through this.
     */
    public static Storage storage = new Storage();

    public static class Storage {
        /**
         * Held only in memory and never written to preferences, so these values are lost when the
         * process ends.
         */
        private Map<String, Object> extraValues = new HashMap<>();
        private LoginResponse activeLoginResponse;
        private String clientId;
        private SavedRequests requests = null;
        private DeviceDto deviceDto;
        private ProfileDto profileDto;

        public void putExtra(String key, Object value) {
            extraValues.put(key, value);
        }

        /**
         * The cast is unchecked, so a value of the wrong type fails with ClassCastException at the
         * caller's assignment, not here.
         */
        private <T> T getExtra(String key) {
            return (T) extraValues.get(key);
        }

        public Integer getIntExtra(String key) {
            return getExtra(key);
        }

        /**
         * Returns the value as it was before removal, or null when the key was absent.
         */
        public Integer removeIntExtra(String key) {
            Integer i = getIntExtra(key);
            extraValues.remove(key);
            return i;
        }

        public String getStringExtra(String key) {
            return getExtra(key);
        }

        public String tempStr;
        public AgeRangeFilterResponse ageRangeFilterResponse;

        /**
         * The ANDROID_ID lookup runs again only while the cached id is null or empty; after one
         * non-empty result it is reused.
         */
        public String getClientId(Context context) {
            if (Utils.isEmptyString(clientId)) {
                clientId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            return clientId;
        }

        /**
         * Keeps the listed keys across a full wipe. It reads them, clears the whole file with a
         * synchronous commit, then writes them back. A listed key that was missing comes back
         * holding "", because readData defaults to "".
         */
        public void clear(Context context, String... keys) {
            Map<String, String> map = new HashMap<>();
            for (String s : keys) {
                map.put(s, readData(context, s));
            }

            SharedPreferences.Editor e = context.getSharedPreferences("dump",
                    Context.MODE_PRIVATE).edit();
            e.clear();
            e.commit();

            for (String s : keys) {
                saveData(context, s, map.get(s));
            }
        }

        /**
         * For example, Integer 1 is stored as the JSON text "1", which read(..., Integer.class)
         * parses back. Null is stored as "", which read later reports as null. commit writes
         * synchronously before returning.
         */
        public void saveData(Context context, String key, Object value) {
            SharedPreferences.Editor e = context.getSharedPreferences("dump", Context.MODE_PRIVATE).edit();

            if (value != null) {
                if (value instanceof String) {
                    e.putString(key, (String) value);
                } else {
                    e.putString(key, new Gson().toJson(value));
                }
            } else {
                e.putString(key, "");
            }
            e.commit();
        }

        public String readData(Context context, String key) {
            SharedPreferences prefs = context.getSharedPreferences("dump", Context.MODE_PRIVATE);
            // A missing key and a key saved with a null value both give "", so callers cannot tell
            // them apart.
            return prefs.getString(key, "");
        }

        /**
         * Must be subclassed with a concrete type argument, as in new
         * GenWrapper<List<String>>(){}, so that getGenericSuperclass carries that argument. A raw
         * subclass makes the cast to ParameterizedType throw ClassCastException.
         */
        public static abstract class GenWrapper<T> {
            public Type getGenClass() {
                ParameterizedType superClass = (ParameterizedType) getClass().getGenericSuperclass();
                Type[] arguments = superClass.getActualTypeArguments();
                return arguments[0];
            }
        }

        /**
         * Does the same type-argument extraction as GenWrapper.getGenClass, but from outside the
         * instance.
         */
        private <T> Type getGenClass(GenWrapper<T> instance) {
            ParameterizedType superClass = (ParameterizedType) instance.getClass().getGenericSuperclass();
            Type[] arguments = superClass.getActualTypeArguments();
            return arguments[0];
        }

        private <T> T convert(String data, Class<T> cl) {
            return new Gson().fromJson(data, cl);
        }

        private <T> T convert(String data, Type type) {
            return new Gson().fromJson(data, type);
        }

        /**
         * Locking on this makes concurrent first callers load the saved set only once. It first
         * parses the JSON stored under "unsent.dt", and falls back to an empty SavedRequests when
         * nothing was saved.
         */
        private void initSavedRequests(Context context) {
            synchronized (this) {
                if (requests == null) {
                    requests = read(context, "unsent.dt", SavedRequests.class);
                }

                if (requests == null) {
                    requests = new SavedRequests();
                }
            }
        }

        public SavedRequests getSavedRequests(Context context) {
            initSavedRequests(context);
            return requests;
        }

        /**
         * Changes the in-memory set and then rewrites the whole set under "unsent.dt", so memory
         * and disk agree after each call.
         */
        public void removeFromUnsentRequest(Context context, String requestName) {
            initSavedRequests(context);
            requests.requests.remove(requestName);
            saveData(context, "unsent.dt", requests);
        }

        /**
         * Uses the same write-through as removeFromUnsentRequest; the request is stored under
         * requestName.
         */
        public void addUnsentRequest(Context context, String requestName, Object request) {
            initSavedRequests(context);
            requests.requests.put(requestName, request);
            saveData(context, "unsent.dt", requests);
        }

        /**
         * An empty or absent value returns null without calling Gson.
         */
        public <T> T read(Context context, String key, Class<T> clazz) {
            String data = readData(context, key);

            if (Utils.isEmptyString(data)) {
                return null;
            }

            return convert(data, clazz);
        }

        public <T> T read(Context context, String key, Type type) {
            String data = readData(context, key);

            if (Utils.isEmptyString(data)) {
                return null;
            }

            return convert(data, type);
        }

        /**
         * Updates the cache and preferences together. Passing null stores "", so later disk reads
         * return null.
         */
        public void setActiveLoginResponse(LoginResponse activeLoginResponse, Context context) {
            this.activeLoginResponse = activeLoginResponse;
            Space.storage.saveData(context, "active.login",
                    activeLoginResponse);
        }

        /**
         * The Gson round trip makes a separate copy, so changes to the result do not touch the
         * cached login. With no login, toJson gives "null" and fromJson turns that back into null.
         */
        public LoginResponse getCopyOfActiveLoginResponse(Context context) {
            LoginResponse activeLoginResponse = getActiveLoginResponse(context);
            String json = new Gson().toJson(activeLoginResponse);
            return new Gson().fromJson(json, LoginResponse.class);
        }

        /**
         * Prefers the cached object. Otherwise it reads from disk on every call, because the
         * parsed result is not stored in the field.
         */
        public LoginResponse getActiveLoginResponse(Context context) {
            if (activeLoginResponse != null) {
                return activeLoginResponse;
            }

            return Space.storage.read(context, "active.login",
                    LoginResponse.class);
        }

        /**
         * Always reads from disk and ignores the cached object.
         */
        public LoginResponse readActiveLoginResponse(Context context) {
            return Space.storage.read(context, "active.login",
                    LoginResponse.class);
        }

        /**
         * Without a cached device, it builds one from the profile. createDeviceDto with write true
         * also rewrites "active.profile" and caches both the profile and the device.
         */
        public DeviceDto getDeviceDto(Context context) {
            if (deviceDto != null) {
                return deviceDto;
            }
            ProfileDto profileDto = getProfileDto(context);
            if (profileDto != null) {
                return createDeviceDto(profileDto, context);
            }

            return null;
        }

        /**
         * A null result is not cached, so the next call reads preferences again.
         */
        public ProfileDto getProfileDto(Context context) {
            if (profileDto == null) {
                profileDto = Space.storage.read(context, "active.profile",
                        ProfileDto.class);
            }
            return profileDto;
        }

        /**
         * Stores "" under "active.profile" and drops both caches, so the next getProfileDto
         * returns null.
         */
        public void unsaveProfile(Context context) {
            Space.storage.saveData(context, "active.profile",
                    null);

            Space.storage.profileDto = null;
            Space.storage.deviceDto = null;
        }

        /**
         * Keeps only "un.dat" and sets "state.value" to 0, which StateSender.isRun treats as not
         * running. It then clears the login in memory and on disk and drops the profile and device
         * caches. Listeners are notified of LOGOUT only after all of this.
         */
        public void clearLogin(Context context) {
            Utils.log("clearing ...");
            clear(context, "un.dat");
            Space.storage.saveData(context, "state.value", 0);
            setActiveLoginResponse(null, context);
            Space.storage.profileDto = null;
            Space.storage.deviceDto = null;

            Utils.log("cleared ...");

            StateSender.sendLogout();
        }

        public DeviceDto createDeviceDto(ProfileDto dto, Context context) {
            return createDeviceDto(dto, true, context);
        }

        /**
         * With write false the profile is not persisted, but in both cases the cached profile and
         * device are replaced. The device fields come from Build constants and getClientId.
         */
        public DeviceDto createDeviceDto(ProfileDto dto, boolean write, Context context) {
            if (write) {
                Space.storage.saveData(context, "active.profile", dto);
            }

            DeviceDto deviceDto = new DeviceDto();
            deviceDto.appVersion = "1.0.70";
            deviceDto.name = Build.MODEL;
            deviceDto.osVersion = Build.VERSION.SDK_INT;
            deviceDto.vendor = Build.MANUFACTURER;
            deviceDto.profileId = dto.profileId;
            deviceDto.clientId = getClientId(context);

            this.deviceDto = deviceDto;
            this.profileDto = dto;
            return deviceDto;
        }
    }
}
