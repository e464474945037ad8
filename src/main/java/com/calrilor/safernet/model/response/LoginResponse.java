/*
 * Login result holding the token, profiles, plan and user board, plus a stored password. The
 * one-argument setPassword stores the value and then test-decrypts it. If that throws, it logs the
 * error and stores the value encrypted through Utils.encrypt. getPassword(true) returns
 * Utils.decrypt of the stored value, while getPassword() and getPassword(false) return it as
 * stored.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class LoginResponse extends ApiBaseResponse {

    public long loginTime = 0;

    /**
     * Private, but Gson still reads and writes private fields, so a password key in the JSON would
     * fill it.
     */
    private String password;

    public String token;

    public String username;

    @SerializedName("plan_id")
    public String planId = "";

    public String tmpPlanId = "";

    public List<ProfileDto> profiles = new ArrayList<>();

    @SerializedName("user_board")
    public UserBoard userBoard = new UserBoard();

    public static class UserBoard {

        @SerializedName("user_id")
        public String userId;

        public String id;

        /**
         * An Object, so it holds whatever JSON type arrives.
         */
        public Object corporate;

        @SerializedName("basic_device")
        public String basicDevice;

        @SerializedName("active_device")
        public int activeDevice;

        @SerializedName("total_device")
        public int totalDevice;

        public boolean isCorporate() {
            // True when Utils.in matches corporate against "1", the int 1 or the long 1.
            return Utils.in(corporate, "1", 1, 1L);
        }

    }

    /**
     * With encrypted true, the value is encrypted now, and any failure is rethrown as a
     * RuntimeException. With false, the call goes to the one-argument form, which decides whether
     * the value needs encrypting.
     */
    public void setPassword(String rawPassword, boolean encrypted) {
        if (encrypted) {
            try {
                this.password = Utils.encrypt(rawPassword);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else
            setPassword(rawPassword);
    }

    /**
     * An already-encrypted value decrypts without error and is kept as given. A plain value whose
     * decryption throws is logged and replaced by its encrypted form. A plain value that happens
     * to decrypt without error is kept as given.
     */
    public void setPassword(String rawPassword) {
        this.password = rawPassword;

        try {
            getPassword(true);
        } catch (Exception e) {
            Utils.log("ERR", e);

            setPassword(rawPassword, true);
        }
    }


    public String getPassword() {
        return password;
    }

    /**
     * Decryption failures surface as a RuntimeException wrapping the cause.
     */
    public String getPassword(boolean isEncrypted) {
        if (isEncrypted) {
            try {
                return Utils.decrypt(password);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return this.password;
    }
}
