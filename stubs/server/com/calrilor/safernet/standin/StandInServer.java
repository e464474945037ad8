// Stand-in for the SaferNet service: accounts, members, devices and settings kept in memory (seeded from seed.json) and served as the app's JSON calls on loopback.
package com.calrilor.safernet.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Every call is a POST to /api/NAME with a JSON body holding the call's arguments, "token" (from
 * doLogin) and "clientId" (the calling device). Answers are JSON in the app's response shapes;
 * refusals the app acts on by status (401, 403, 404, 409, 500, 601) come back with that HTTP status.
 */
public class StandInServer {

    static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    static final int PAGE = 20;

    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final JsonObject seed;
    private final JsonArray accounts;
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Map<String, byte[]> avatarFiles = new HashMap<>();
    private final List<String> answered = new ArrayList<>();
    private long lastId = 10000;
    private HttpServer http;
    private StandInDns dns;

    public StandInServer(JsonObject seed) {
        this.seed = seed;
        this.accounts = list(seed, "accounts");
        for (JsonElement a : accounts) {
            for (JsonElement p : list(a.getAsJsonObject(), "profiles")) {
                setRole(p.getAsJsonObject(), str(p.getAsJsonObject().getAsJsonObject("role"), "role_id"));
            }
        }
    }

    /**
     * Starts HTTP and DNS on 127.0.0.1; port 0 picks a free one. The seed file is "safernet.seed"
     * or stubs/server/seed.json.
     */
    public static StandInServer start(int httpPort, int dnsPort) throws IOException {
        String file = System.getProperty("safernet.seed", "stubs/server/seed.json");
        String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(JsonParser.parseString(text).getAsJsonObject());
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        server.http.createContext("/api/", server::exchange);
        server.http.start();
        server.dns = new StandInDns(loopback, dnsPort);
        return server;
    }

    public static StandInServer start() throws IOException {
        return start(0, 0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("HTTP " + server.getApiBase());
        System.out.println("DNS " + server.getDnsAddress());
    }

    public String getApiBase() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public int getDnsPort() {
        return dns.getPort();
    }

    public String getDnsAddress() {
        return "127.0.0.1:" + getDnsPort();
    }

    public void stop() {
        http.stop(0);
        dns.close();
    }

    /**
     * For tests only: marks the account as paying for the plan. Nothing reachable over HTTP does.
     */
    public synchronized void setPaid(String email, String planId) {
        JsonObject acc = need(account(email), "Account");
        acc.addProperty("paid", true);
        acc.addProperty("plan_id", planId);
    }

    /**
     * For tests only: a copy of the account as the service holds it (devices, push tokens...).
     */
    public synchronized JsonObject getAccount(String email) {
        return need(account(email), "Account").deepCopy();
    }

    /**
     * For tests only: each call answered so far, as "path status".
     */
    public synchronized List<String> getAnswered() {
        return new ArrayList<>(answered);
    }

    //------------------------------------------------------------------------------- transport

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/api/".length());
        String type = "application/json";
        int status = 200;
        byte[] out;
        try {
            if (path.startsWith("avatar/")) {
                out = avatarFile(path.substring("avatar/".length()));
                type = "image/png";
            } else if (path.equals("pay")) {
                out = payPage(ex.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
                type = "text/html";
            } else {
                String in = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                JsonObject body = in.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(in).getAsJsonObject();
                out = handle(path, body).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            out = err(f.status, f.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            out = err(400, "Bad request: " + e).toString().getBytes(StandardCharsets.UTF_8);
        }
        synchronized (this) {
            answered.add(path + " " + status);
        }
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private synchronized byte[] avatarFile(String name) throws IOException {
        byte[] data = avatarFiles.get(name);
        if (data == null && Files.exists(Paths.get("stubs/server/avatars", name))) {
            // The seeded avatars: plain placeholder pictures beside the seed.
            data = Files.readAllBytes(Paths.get("stubs/server/avatars", name));
        }
        if (data == null) throw new Fail(404, "No picture " + name);
        return data;
    }

    private synchronized String payPage(String query) {
        JsonObject acc = need(find(accounts, "id", query != null ? query.replace("account=", "") : null), "Account");
        return "<html><body><h1>Payment</h1><p>" + str(acc, "email") + " is on the " + planId(acc)
                + " plan.</p><p>This stand-in takes no payments.</p></body></html>";
    }

    //------------------------------------------------------------------------------- calls

    synchronized JsonElement handle(String path, JsonObject b) {
        switch (path) {
            case "doLogin":
                return login(str(b, "email"), str(b, "password"));
            case "register":
                return register(b.getAsJsonObject("register"));
            case "validateEmail":
                return emailFree(str(b.getAsJsonObject("register"), "email")) ? ok() : err(409, "This e-mail cannot be used");
            case "isEmailValid":
                return emailFree(str(b, "email")) ? ok() : err(409, "This e-mail cannot be used");
            case "doResetPassword":
                // The app reads no body here, only the status.
                if (account(str(b, "email")) == null) throw new Fail(404, "No account uses this e-mail");
                return msg("A reset link was sent to " + str(b, "email"));
            case "getAppVersion":
                return with(ok(), "data", seed.get("app_version"));
            case "testOkHttp":
                return with(ok(), "data", b.get("data"));
        }

        JsonObject acc = tokens.get(str(b, "token"));
        if (acc == null) throw new Fail(401, "Please sign in again");
        String client = str(b, "clientId");
        JsonArray profiles = list(acc, "profiles");
        JsonArray devices = list(acc, "devices");
        JsonObject p = find(profiles, "profile_id", str(b, "profileId"));
        JsonObject d = find(devices, "device_id", str(b, "deviceId"));
        JsonObject mine = find(devices, "device_id", client);
        JsonObject r;

        switch (path) {
            //--------------------------------------------------------------- account
            case "doSignout":
                need(d, "Device").addProperty("enabled", "0");
                d.addProperty("enabled_device", 0);
                d.addProperty("removed_at", now());
                d.addProperty("signout_type", Objects.equals(client, str(d, "device_id")) ? "self" : "parent");
                if (Objects.equals(client, str(d, "device_id"))) tokens.remove(str(b, "loginToken"));
                return ok();
            case "doFirebaseTokenRegister":
                map(acc, "fcm").add(String.valueOf(str(b, "clientId")), with(with(new JsonObject(), "profileId", b.get("parentProfileId")), "token", b.get("fcmToken")));
                return ok();
            case "doUpdateLoginEmail":
                if (!emailFree(str(b, "email"))) return err(409, "This e-mail cannot be used");
                acc.addProperty("email", str(b, "email"));
                parent(acc).addProperty("email", str(b, "email"));
                return ok();
            case "doUpdatePassword":
                if (!Objects.equals(str(acc, "password"), str(b, "oldPassword"))) return err(401, "The current password is wrong");
                if (String.valueOf(str(b, "newPassword")).length() < 6) return err(400, "The new password is too short");
                acc.addProperty("password", str(b, "newPassword"));
                return ok();
            case "doUpdateUserInfo":
                acc.addProperty("first_name", str(b, "firstName"));
                acc.addProperty("last_name", str(b, "lastName"));
                acc.addProperty("phone_number", str(b, "phone"));
                return ok();
            case "doCheckPassword":
                return Objects.equals(str(acc, "password"), str(b, "password")) ? ok() : err(401, "Wrong password");
            case "getUserDetail":
                r = ok();
                r.add("user", user(acc));
                r.add("subscription", with(with(with(new JsonObject(), "id", new JsonPrimitive("sub_" + str(acc, "id"))), "plan_id", new JsonPrimitive(planId(acc))),
                        "status", new JsonPrimitive(paid(acc) ? "active" : "unpaid")));
                r.add("ads", with(new JsonObject(), "interval", acc.get("ads_interval")));
                return r;
            case "getUserDetails":
                return ok();

            //--------------------------------------------------------------- billing
            case "getPlanList": {
                JsonArray plans = new JsonArray();
                for (JsonElement e : list(seed, "plans")) {
                    JsonObject plan = e.getAsJsonObject().deepCopy();
                    plan.addProperty("active", str(plan, "id").equals(planId(acc)));
                    plan.addProperty("object", "plan");
                    plan.addProperty("amount", Math.round(dbl(plan, "amount") * 100));
                    plans.add(plan);
                }
                // Amounts go out in cents; "perdevice" prices each device over a plan's count.
                plans.add(with(with(with(new JsonObject(), "id", new JsonPrimitive("perdevice")), "device", new JsonPrimitive(1)),
                        "amount", new JsonPrimitive(Math.round(dbl(seed, "extra_device_price") * 100))));
                return with(ok(), "data", plans);
            }
            case "getCalculateSubscriptionPlan": {
                JsonObject plan = need(find(list(seed, "plans"), "id", str(b, "planId")), "Plan");
                int extra = Math.max(0, num(b, "extraDevices"));
                r = ok();
                r.addProperty("total_device", num(plan, "device") + extra);
                r.addProperty("current_plan", planId(acc));
                r.addProperty("selected_plan", str(plan, "id"));
                r.addProperty("monthly_pay", money(dbl(plan, "amount") + extra * dbl(seed, "extra_device_price")));
                r.addProperty("today_pay", str(r, "monthly_pay"));
                return r;
            }
            case "doChangeSubsPlan": {
                JsonObject plan = need(find(list(seed, "plans"), "id", str(b, "planId")), "Plan");
                if (!paid(acc)) return err(402, "Payment is required: add a payment method on the payment page first");
                acc.addProperty("plan_id", str(plan, "id"));
                acc.addProperty("extra_devices", Math.max(0, num(b, "extraDevices")));
                JsonObject charge = new JsonObject();
                charge.addProperty("id", "ch_" + nextId());
                charge.addProperty("object", "charge");
                charge.addProperty("created", now());
                charge.addProperty("amount", str(b, "todayPay"));
                charge.addProperty("currency", "usd");
                charge.addProperty("captured", "true");
                list(acc, "billing").add(charge);
                return ok();
            }
            case "getBillingHistory":
                return with(ok(), "billing_history", list(acc, "billing"));
            case "getBillingInfo": {
                JsonObject sub = new JsonObject();
                sub.addProperty("amount", monthly(acc));
                sub.addProperty("amount_formatted", money(monthly(acc)));
                sub.addProperty("description", planId(acc) + " plan");
                sub.addProperty("plan", planId(acc));
                sub.addProperty("corporate", "0");
                sub.addProperty("status", paid(acc) ? "active" : bool(acc, "cancelled") ? "canceled" : "unpaid");
                sub.addProperty("total_device", total(acc));
                sub.addProperty("active_device", active(acc));
                sub.addProperty("basic_device", num(plan(acc), "device"));
                JsonObject billing = new JsonObject();
                billing.addProperty("id", "bill_" + str(acc, "id"));
                billing.addProperty("name", str(acc, "first_name") + " " + str(acc, "last_name"));
                billing.addProperty("customer", str(acc, "customer_id"));
                billing.add("subscription", sub);
                return with(ok(), "billing", billing);
            }
            case "tryNowToPaid":
                return with(ok(), "url", new JsonPrimitive(getApiBase() + "pay?account=" + str(acc, "id")));
            case "doCancelSubscription":
                if (!paid(acc)) return err(400, "There is no paid subscription to cancel");
                acc.addProperty("paid", false);
                acc.addProperty("plan_id", "freemium");
                acc.addProperty("extra_devices", 0);
                acc.addProperty("cancelled", true);
                return ok();

            //--------------------------------------------------------------- this device
            case "sendDebug":
                list(acc, "debug").add(b.get("data"));
                return ok();
            case "sendLocation": {
                JsonArray row = new JsonArray();
                row.add(b.get("lat"));
                row.add(b.get("lng"));
                row.add(b.get("accuracy"));
                row.add(b.get("time"));
                row.add(b.get("isStop"));
                list(map(acc, "locations"), String.valueOf(str(b, "deviceId") != null ? str(b, "deviceId") : client)).add(row);
                return ok();
            }
            case "notifyHandDisconnection":
                need(mine, "Device").addProperty("signout_type", "hand");
                return ok();
            case "doGetOvpnCfg":
                return with(new JsonObject(), "content", seed.get("ovpn"));
            case "shouldContinueToVpnTunnel":
                return mine != null && "1".equals(str(mine, "enabled")) ? ok() : err(403, "This device was signed out");
            case "getDeviceUsable": {
                JsonObject dev = b.getAsJsonObject("device");
                JsonObject known = find(devices, "device_id", str(dev, "clientId"));
                if ((known == null || !"1".equals(str(known, "enabled"))) && active(acc) >= total(acc))
                    throw new Fail(601, "Device count is reached!");
                return ok();
            }
            case "doBind":
                bind(acc, b.getAsJsonObject("device"), client);
                return ok();
            case "doInform": {
                JsonObject member = d != null ? find(profiles, "profile_id", str(d, "profile_id")) : null;
                notify(acc, member, str(b, "title"), str(b, "message"));
                return ok();
            }
            case "getPauseInfo": {
                need(mine, "Device");
                if (!"waiting".equals(str(mine, "pause_status")) || num(mine, "minutes") <= 0)
                    throw new Fail(500, "The account password is needed to pause");
                int minutes = num(mine, "minutes");
                pause(mine, minutes, true);
                JsonObject data = new JsonObject();
                data.addProperty("profileId", str(mine, "profile_id"));
                data.addProperty("deviceId", client);
                data.addProperty("status", "paused");
                data.addProperty("minutes", minutes);
                return with(ok(), "data", data);
            }
            case "getPauseInfoWithPassword":
                if (!Objects.equals(str(acc, "password"), str(b, "password"))) return err(401, "Wrong password");
                pause(need(mine, "Device"), num(b, "minutes"), true);
                return ok();
            case "doPauseAndResume":
                pause(need(mine, "Device"), num(b, "minutes"), bool(b, "pause"));
                return ok();
            case "doSendNetUsage": {
                JsonObject usage = b.deepCopy();
                usage.remove("token");
                list(acc, "net_usage").add(usage);
                return ok();
            }

            //--------------------------------------------------------------- members and devices
            case "getProfiles":
                r = ok();
                r.addProperty("plan_id", planId(acc));
                r.add("profiles", profilesOut(acc));
                return r;
            case "getDailyUsages": {
                JsonObject usages = new JsonObject();
                for (JsonElement e : profiles) {
                    JsonObject member = e.getAsJsonObject();
                    JsonArray v = new JsonArray();
                    v.add(usage(acc, member));
                    v.add((long) (dbl(member, "daily_hours") * 3600));
                    usages.add(str(member, "profile_id"), v);
                }
                return usages;
            }
            case "getProfileDetail": {
                JsonObject detail = profileOut(acc, need(p, "Member"));
                detail.add("rules", filter(list(acc, "rules"), "profile_id", str(p, "profile_id")));
                return with(ok(), "profile", detail);
            }
            case "getProfileDevices":
                r = ok();
                r.add("devices", filter(devices, "profile_id", str(need(p, "Member"), "profile_id")));
                r.add("pause_options", seed.get("pause_options"));
                return r;
            case "getAvatarList": {
                JsonArray avatars = new JsonArray();
                for (JsonElement e : list(seed, "avatars")) avatars.add(avatarOut(e.getAsJsonObject(), null));
                for (JsonElement e : list(acc, "avatars")) avatars.add(avatarOut(e.getAsJsonObject(), str(acc, "id")));
                return with(ok(), "avatars", avatars);
            }
            case "doUploadAvatar": {
                if (str(b, "image") == null || str(b, "image").isEmpty()) return err(400, "No picture was sent");
                String id = nextId();
                String file = id + ".png";
                avatarFiles.put(file, Base64.getDecoder().decode(str(b, "image")));
                list(acc, "avatars").add(with(with(new JsonObject(), "id", new JsonPrimitive(id)), "file", new JsonPrimitive(file)));
                JsonObject avatar = new JsonObject();
                avatar.addProperty("id", id);
                avatar.addProperty("avatar", file);
                avatar.addProperty("full_path", getApiBase() + "avatar/" + file);
                return with(ok(), "avatar", avatar);
            }
            case "doRemoveAvatar":
                return removeIf(list(acc, "avatars"), a -> Objects.equals(str(a, "id"), str(b, "avatarId"))) > 0 ? ok()
                        : err(403, "Only pictures you uploaded can be removed");
            case "doAddMember":
            case "doUpdateMember": {
                boolean admin = bool(b, "isAdmin");
                boolean own = bool(b, "useMyInfo");
                JsonObject member = path.equals("doAddMember") ? new JsonObject() : need(p, "Member");
                String email = admin ? (own ? str(acc, "email") : String.valueOf(str(b, "email"))) : "";
                if (admin && !own && !email.equalsIgnoreCase(String.valueOf(str(member, "email"))) && !emailFree(email))
                    return err(409, "This e-mail cannot be used");
                if (member.size() == 0) {
                    member.addProperty("profile_id", nextId());
                    member.addProperty("user_id", str(acc, "id"));
                    member.addProperty("parent", 0);
                    member.addProperty("enabled", 1);
                    member.addProperty("internet", 1);
                    member.addProperty("unlimited_usage", "1");
                    member.addProperty("daily_hours", 0);
                    member.addProperty("pass_protected", 1);
                    member.addProperty("timezone", str(parent(acc), "timezone"));
                    member.addProperty("timezone_shift", str(parent(acc), "timezone_shift"));
                    profiles.add(member);
                }
                member.addProperty("title", str(b, "name"));
                member.addProperty("avatar", str(b, "avatarUrl"));
                member.addProperty("admin", admin ? 1 : 0);
                member.addProperty("email", email);
                member.addProperty("password", admin && !own ? str(b, "password") : "");
                if (!String.valueOf(num(b, "ageRangeId")).equals(str(member.getAsJsonObject("role"), "role_id")))
                    setRole(member, String.valueOf(num(b, "ageRangeId")));
                return ok();
            }
            case "doDeleteProfile": {
                if (num(need(p, "Member"), "parent") == 1) return err(403, "The account's own profile cannot be deleted");
                String id = str(p, "profile_id");
                profiles.remove(p);
                removeIf(devices, x -> id.equals(str(x, "profile_id")));
                removeIf(list(acc, "rules"), x -> id.equals(str(x, "profile_id")));
                removeIf(list(acc, "whitelist"), x -> id.equals(str(x, "profile_id")));
                removeIf(list(acc, "history"), x -> id.equals(str(x, "profile_id")));
                removeIf(list(acc, "notifications"), x -> id.equals(str(x, "c_member_profile_id")));
                return ok();
            }
            case "doDeleteDevice":
                devices.remove(need(d, "Device"));
                return ok();
            case "doUpdateDevice":
                need(d, "Device").addProperty("name", str(b, "name"));
                d.addProperty("name_canonical", String.valueOf(str(b, "name")).toLowerCase());
                return ok();
            case "doDeviceInetChange":
                need(d, "Device").addProperty("internet", bool(b, "internet") ? 1 : 0);
                return ok();
            case "setPausePermission":
                need(d, "Device").addProperty("pause_status", num(b, "minutes") > 0 ? "waiting" : "none");
                d.addProperty("minutes", String.valueOf(num(b, "minutes")));
                d.addProperty("device_paused", "0");
                return ok();
            case "doRequestLocation":
                need(d, "Device").addProperty("location_requested", now());
                return ok();
            case "getDeviceLocations":
                return list(map(acc, "locations"), String.valueOf(str(need(d, "Device"), "device_id")));
            case "getPolygons": {
                JsonObject all = map(acc, "polygons");
                JsonElement own = all.get(String.valueOf(str(b, "deviceId")));
                return with(ok(), "polygons", own != null ? own : all.has("") ? all.get("") : new JsonObject());
            }
            case "updatePolygons": {
                JsonElement polygons = b.get("polygons");
                map(acc, "polygons").add(str(b, "deviceId") != null ? str(b, "deviceId") : "", polygons);
                return with(with(new JsonObject(), "code", new JsonPrimitive(200)), "data", polygons);
            }

            //--------------------------------------------------------------- member settings
            case "doSetInternetProfile":
                need(p, "Member").addProperty("internet", num(b, "internet"));
                // The account's own profile switches the whole family (the panel's switch).
                if (num(p, "parent") == 1)
                    for (JsonElement e : profiles) e.getAsJsonObject().addProperty("internet", num(b, "internet"));
                return ok();
            case "doSetFilterLevel":
                setRole(need(p, "Member"), String.valueOf(num(b, "level")));
                return ok();
            case "doSetFilterLevelEx":
                return filterLevelEx(need(p, "Member"), b);
            case "getAgeRangeFilterList": {
                JsonArray ranges = new JsonArray();
                for (JsonElement e : list(seed, "age_ranges")) {
                    JsonObject range = e.getAsJsonObject();
                    ranges.add(with(with(with(new JsonObject(), "id", range.get("id")), "title", range.get("title")),
                            "categories", categories(range, false)));
                }
                return with(ok(), "age_ranges", ranges);
            }
            case "doSetProfileTimezone": {
                String zone = str(b.getAsJsonObject("timezone"), "full");
                JsonObject known = need(find(list(seed, "timezones"), "full", zone), "Time zone");
                need(p, "Member").addProperty("timezone", zone);
                p.addProperty("timezone_shift", str(known, "shift"));
                return ok();
            }
            case "doSetProfileConfig":
                need(p, "Member").addProperty("unlimited_usage", bool(b, "unlimited") ? "1" : "0");
                p.addProperty("daily_hours", dbl(b, "hours"));
                return ok();
            case "getTimezoneList":
                return with(ok(), "timezones", seed.get("timezones"));
            case "doSetProfileRule":
            case "doDelProfileRule":
            case "doUpdateProfileRule":
                return rule(acc, need(p, "Member"), b, path.equals("doSetProfileRule") ? -1 : path.equals("doDelProfileRule") ? 2 : num(b, "type"));
            case "getProfileWhilteList":
                return with(ok(), "data", filter(list(acc, "whitelist"), "profile_id", str(need(p, "Member"), "profile_id")));
            case "doAddDomain": {
                String domain = String.valueOf(str(b, "domain")).trim().toLowerCase();
                if (domain.isEmpty() || !domain.contains(".")) return err(400, "Please enter a domain such as example.com");
                JsonObject item = null;
                for (JsonElement e : filter(list(acc, "whitelist"), "profile_id", str(need(p, "Member"), "profile_id")))
                    if (domain.equals(str(e.getAsJsonObject(), "url"))) item = find(list(acc, "whitelist"), "id", str(e.getAsJsonObject(), "id"));
                if (item == null) {
                    item = new JsonObject();
                    item.addProperty("id", nextId());
                    item.addProperty("profile_id", str(p, "profile_id"));
                    item.addProperty("url", domain);
                    item.addProperty("createdAt", now());
                    list(acc, "whitelist").add(item);
                }
                item.addProperty("action", "block".equals(str(b, "action")) ? "block" : "allow");
                item.addProperty("updated_at", now());
                return with(ok(), "domain", item);
            }
            case "doRemoveWhiteListItem":
                return removeIf(list(acc, "whitelist"), x -> Objects.equals(str(x, "id"), str(b, "id"))
                        && Objects.equals(str(x, "profile_id"), str(b, "profileId"))) > 0 ? ok() : err(404, "No such entry");
            case "getAppsRestrictions":
                return apps(acc, need(p, "Member"), false);
            case "saveAppsRestrictions": {
                List<String> blocked = new ArrayList<>();
                for (JsonElement e : list(b, "blockedAppIds")) blocked.add(String.valueOf(e.getAsLong()));
                for (JsonElement e : list(seed, "apps"))
                    access(acc, need(p, "Member")).addProperty(str(e.getAsJsonObject(), "id"), blocked.contains(str(e.getAsJsonObject(), "id")) ? 0 : 1);
                return ok();
            }
            case "saveAppsRestrictionsMap":
                for (Map.Entry<String, JsonElement> e : map(b, "apps").entrySet())
                    access(acc, need(p, "Member")).addProperty(e.getKey(), e.getValue().getAsBoolean() ? 0 : 1);
                return apps(acc, p, false);
            case "doBlockOrBlockApp": {
                JsonObject app = find(list(seed, "apps"), "name", str(b, "appName"));
                if (app == null) throw new Fail(404, "Unknown app " + str(b, "appName"));
                access(acc, need(p, "Member")).addProperty(str(app, "id"), "block".equals(str(b, "action")) ? 0 : 1);
                return ok();
            }
            case "setUnnotifiedCategories":
                map(map(acc, "silent"), str(need(p, "Member"), "profile_id")).add("silent", b.get("silent"));
                map(map(acc, "silent"), str(p, "profile_id")).add("catIds", b.get("catIds"));
                return ok();
            case "getUnnotifiedCategories": {
                JsonObject silent = map(map(acc, "silent"), str(need(p, "Member"), "profile_id"));
                return with(with(new JsonObject(), "silent", new JsonPrimitive(bool(silent, "silent"))), "catIds", list(silent, "catIds"));
            }
            case "getSilentCatsAndAppBlockedList": {
                JsonObject silent = map(map(acc, "silent"), str(need(p, "Member"), "profile_id"));
                r = with(with(new JsonObject(), "silent", new JsonPrimitive(bool(silent, "silent"))), "silentCatIds", list(silent, "catIds"));
                return with(r, "apps", apps(acc, p, true));
            }
            case "doChangeProfilePasswordProtectionState":
                need(p, "Member").addProperty("pass_protected", bool(b, "enabled") ? 1 : 0);
                return ok();

            //--------------------------------------------------------------- history
            case "getProfileActivites":
            case "getProfileActivitesFiltered":
                return activities(acc, need(p, "Member"), b, false);
            case "getProfileActivityDetails":
                return activities(acc, need(p, "Member"), b, true);
            case "doRemoveActivity":
            case "doClearAllActivity": {
                need(p, "Member");
                List<String> ids = str(b, "ids") != null ? Arrays.asList(str(b, "ids").split(",")) : null;
                int n = removeIf(list(acc, "history"), h -> Objects.equals(str(h, "profile_id"), str(b, "profileId"))
                        && blocked(str(b, "type")) == (num(h, "c_status") != 1)
                        && (ids != null ? ids.contains(str(h, "c_id")) // grouped rows may span domains and days
                        : (str(b, "domain") == null || str(b, "domain").equals(str(h, "c_domain")))
                        && (str(b, "date") == null || String.valueOf(str(h, "c_date")).startsWith(str(b, "date")))));
                return msg(n + " entries removed");
            }

            //--------------------------------------------------------------- notifications
            case "getNotificationsList": {
                List<JsonObject> all = new ArrayList<>();
                for (JsonElement e : list(acc, "notifications")) {
                    JsonObject n = e.getAsJsonObject().deepCopy();
                    JsonObject member = find(profiles, "profile_id", str(n, "c_member_profile_id"));
                    n.addProperty("profile_title", member != null ? str(member, "title") : null);
                    n.addProperty("avatar", member != null ? abs(str(member, "avatar")) : null);
                    all.add(n);
                }
                all.sort((x, y) -> String.valueOf(str(y, "c_date")).compareTo(String.valueOf(str(x, "c_date"))));
                return with(ok(), "data", page(all, num(b, "page"), Math.max(1, num(b, "pageSize"))));
            }
            case "doRemoveNotification":
                return removeIf(list(acc, "notifications"), n -> Objects.equals(str(n, "c_id"), str(b, "id"))) > 0 ? ok()
                        : err(404, "No such notification");
            case "doClearAllNotifications":
                acc.add("notifications", new JsonArray());
                return ok();

            //--------------------------------------------------------------- dongles
            case "getRouters":
                return dongles(acc);
            case "doAddRouter": {
                String serial = String.valueOf(str(b, "serial")).trim();
                if (serial.isEmpty()) throw new Fail(400, "Please enter the serial number");
                if (find(list(acc, "routers"), "serial", serial) != null) throw new Fail(409, "'" + serial + "' is already added");
                JsonObject router = new JsonObject();
                router.addProperty("id", Long.parseLong(nextId()));
                router.addProperty("name", str(b, "name"));
                router.addProperty("serial", serial);
                router.addProperty("status", 1);
                list(acc, "routers").add(router);
                return dongles(acc);
            }
            case "doChangeRouter": {
                JsonObject router = need(find(list(acc, "routers"), "id", str(b, "routerId")), "Router");
                JsonObject other = find(list(acc, "routers"), "serial", str(b, "serial"));
                if (other != null && other != router) throw new Fail(409, "'" + str(b, "serial") + "' is already added");
                router.addProperty("name", str(b, "name"));
                router.addProperty("serial", str(b, "serial"));
                for (JsonElement e : filter(list(acc, "dongle_devices"), "routerId", str(router, "id")))
                    find(list(acc, "dongle_devices"), "id", str(e.getAsJsonObject(), "id")).addProperty("routerSerial", str(b, "serial"));
                return dongles(acc);
            }
            case "doDeleteRouter":
                list(acc, "routers").remove(need(find(list(acc, "routers"), "id", str(b, "routerId")), "Router"));
                removeIf(list(acc, "dongle_devices"), x -> Objects.equals(str(x, "routerId"), str(b, "routerId")));
                return dongles(acc);
            case "doDongleDeviceBind": {
                JsonObject dev = need(find(list(acc, "dongle_devices"), "id", str(b, "dongleDeviceId")), "Device");
                if (str(b, "profileId") == null) {
                    dev.remove("profileId");
                    dev.addProperty("status", 0);
                    return dongles(acc);
                }
                dev.addProperty("profileId", str(need(p, "Member"), "profile_id"));
                dev.addProperty("status", 1);
                return dongles(acc);
            }
            case "doDongleDeviceDelete":
                list(acc, "dongle_devices").remove(need(find(list(acc, "dongle_devices"), "id", str(b, "dongleDeviceId")), "Device"));
                return dongles(acc);
            case "doDongleWifiPasswordReset": {
                JsonObject router = need(find(list(acc, "routers"), "id", str(b, "routerId")), "Router");
                if (String.valueOf(str(b, "ssid")).trim().isEmpty()) return err(400, "Please enter the Wi-Fi name");
                if (String.valueOf(str(b, "password")).length() < 8) return err(400, "The Wi-Fi password needs 8 characters at least");
                router.addProperty("ssid", str(b, "ssid"));
                router.addProperty("wifi_password", str(b, "password"));
                return ok();
            }

            //--------------------------------------------------------------- MDM
            case "getMdmLicence":
                throw new Fail(403, "No MDM licence is available for this account");
            case "setMdmState":
            case "setMdmStateActive": {
                JsonObject info = mdm(acc, client).getAsJsonObject("deviceInfo");
                info.addProperty("supported", bool(b, "supported"));
                info.addProperty("enabled", bool(b, "enabled") && (!b.has("active") || bool(b, "active")));
                info.addProperty("safemodeOn", bool(b, "safeModeOn"));
                return ok();
            }
            case "syncApps": {
                JsonArray apps = list(mdm(acc, client), "apps");
                for (JsonElement e : list(b, "apps")) {
                    JsonObject app = e.getAsJsonObject().deepCopy();
                    JsonObject known = find(apps, "pkdId", str(app, "pkdId"));
                    if (known != null) apps.remove(known);
                    if (bool(app, "deleted")) continue;
                    app.addProperty("id", known != null ? known.get("id").getAsLong() : Long.parseLong(nextId()));
                    app.addProperty("deviceId", client);
                    if (known != null) {
                        app.add("blocked", known.get("blocked"));
                        app.add("pendingStatus", known.get("pendingStatus"));
                    }
                    apps.add(app);
                }
                return ok();
            }
            case "getMdmInformation":
                return mdm(acc, str(b, "deviceId") != null ? str(b, "deviceId") : client);
            case "setMdmStates": {
                JsonObject values = b.getAsJsonObject("values");
                JsonObject state = mdm(acc, str(need(d, "Device"), "device_id"));
                if (values.has("enabled")) state.getAsJsonObject("deviceInfo").add("enabled", values.get("enabled"));
                if (values.has("safeModeOn")) state.getAsJsonObject("deviceInfo").add("safemodeOn", values.get("safeModeOn"));
                for (Map.Entry<String, JsonElement> e : map(values, "apps").entrySet()) {
                    JsonObject app = find(list(state, "apps"), "id", e.getKey());
                    if (app != null) app.add("blocked", e.getValue());
                }
                return ok();
            }
            case "getAppLimits":
            case "loadAppLimitsResults": {
                String device = path.equals("getAppLimits") ? str(need(d, "Device"), "device_id") : client;
                JsonArray limits = filter(list(acc, "app_limits"), "deviceId", device);
                JsonArray results = new JsonArray();
                for (JsonElement e : limits)
                    results.addAll(filter(list(acc, "app_limit_results"), "limitId", str(e.getAsJsonObject(), "id")));
                return with(with(new JsonObject(), "limits", limits), "results", results);
            }
            case "saveAppLimit": {
                JsonObject limit = b.getAsJsonObject("limit").deepCopy();
                limit.remove("updatedAt");
                long id = limit.get("id").getAsLong();
                if (id != 0) removeIf(list(acc, "app_limits"), x -> x.get("id").getAsLong() == Math.abs(id));
                if (id >= 0) {
                    if (id == 0) limit.addProperty("id", Long.parseLong(nextId()));
                    list(acc, "app_limits").add(limit);
                }
                return limit;
            }
            case "sendAppAction": {
                JsonObject sent = b.getAsJsonObject("app");
                JsonObject params = b.getAsJsonObject("params");
                JsonObject app = need(find(list(mdm(acc, str(sent, "deviceId")), "apps"), "pkdId", str(sent, "pkdId")), "App");
                app.addProperty("pendingStatus", str(params, "action-type"));
                list(acc, "mdm_actions").add(with(with(new JsonObject(), "deviceId", sent.get("deviceId")), "params", params));
                return app;
            }
            case "sendActionBack": {
                JsonObject params = b.getAsJsonObject("params");
                JsonObject app = find(list(mdm(acc, client), "apps"), "pkdId", str(params, "pkg-id"));
                if (app != null) {
                    app.remove("pendingStatus");
                    if ("uninstall".equals(str(params, "action-type"))) list(mdm(acc, client), "apps").remove(app);
                }
                removeIf(list(acc, "mdm_actions"), x -> Objects.equals(str(x, "deviceId"), client)
                        && Objects.equals(str(x.getAsJsonObject("params"), "pkg-id"), str(params, "pkg-id")));
                return ok();
            }
            case "getAppIconInfo":
                return map(acc, "icons").has(String.valueOf(str(b, "packageName"))) ? ok() : err(404, "No icon yet");
            case "uploadIconData":
                if (str(b, "iconData") == null) return err(400, "No icon was sent");
                map(acc, "icons").add(str(b, "packageName"), b.get("iconData"));
                return ok();
        }
        throw new Fail(404, "Unknown call " + path);
    }

    //------------------------------------------------------------------------------- accounts

    private JsonObject account(String email) {
        for (JsonElement e : accounts)
            if (String.valueOf(str(e.getAsJsonObject(), "email")).equalsIgnoreCase(String.valueOf(email))) return e.getAsJsonObject();
        return null;
    }

    /**
     * The account owner, or an admin member with a password of its own, may sign in.
     */
    private JsonObject login(String email, String password) {
        JsonObject found = null;
        JsonObject acc = account(email);
        if (acc != null && Objects.equals(str(acc, "password"), password)) found = acc;
        for (JsonElement a : accounts)
            for (JsonElement e : list(a.getAsJsonObject(), "profiles")) {
                JsonObject member = e.getAsJsonObject();
                if (found == null && num(member, "admin") == 1 && String.valueOf(str(member, "email")).equalsIgnoreCase(String.valueOf(email))
                        && !String.valueOf(str(member, "password")).isEmpty() && Objects.equals(str(member, "password"), password))
                    found = a.getAsJsonObject();
            }
        if (found == null) return err(401, "Wrong e-mail or password");
        String token = UUID.randomUUID().toString();
        tokens.put(token, found);
        JsonObject r = ok();
        r.addProperty("token", token);
        r.addProperty("plan_id", planId(found));
        r.add("profiles", profilesOut(found));
        r.add("user_board", board(found));
        return r;
    }

    private JsonObject register(JsonObject dto) {
        String email = str(dto, "email");
        if (!emailFree(email)) return err(409, "This e-mail cannot be used");
        if (String.valueOf(str(dto, "password")).length() < 6) return err(400, "The password is too short");
        JsonObject acc = new JsonObject();
        acc.addProperty("id", nextId());
        acc.addProperty("email", email);
        acc.addProperty("password", str(dto, "password"));
        acc.addProperty("first_name", str(dto, "firstName"));
        acc.addProperty("last_name", str(dto, "lastName"));
        acc.addProperty("phone_number", str(dto, "phone"));
        acc.addProperty("customer_id", "cus_" + str(acc, "id"));
        acc.addProperty("plan_id", "freemium");
        acc.addProperty("paid", false);
        acc.addProperty("extra_devices", 0);
        acc.addProperty("ads_interval", 60);
        JsonObject owner = new JsonObject();
        owner.addProperty("profile_id", nextId());
        owner.addProperty("user_id", str(acc, "id"));
        owner.addProperty("title", str(dto, "firstName"));
        owner.addProperty("email", email);
        owner.addProperty("password", "");
        owner.addProperty("admin", 1);
        owner.addProperty("parent", 1);
        owner.addProperty("enabled", 1);
        owner.addProperty("internet", 1);
        owner.addProperty("unlimited_usage", "1");
        owner.addProperty("daily_hours", 0);
        owner.addProperty("pass_protected", 1);
        owner.addProperty("timezone", "UTC");
        owner.addProperty("timezone_shift", "+00:00");
        setRole(owner, "3");
        list(acc, "profiles").add(owner);
        accounts.add(acc);
        return ok();
    }

    private boolean emailFree(String email) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return false;
        if (account(email) != null) return false;
        for (JsonElement a : accounts)
            for (JsonElement e : list(a.getAsJsonObject(), "profiles"))
                if (email.equalsIgnoreCase(String.valueOf(str(e.getAsJsonObject(), "email")))) return false;
        return true;
    }

    private static boolean paid(JsonObject acc) {
        return bool(acc, "paid");
    }

    /**
     * An unpaid account is on the freemium plan whatever it asked for.
     */
    private static String planId(JsonObject acc) {
        return paid(acc) ? str(acc, "plan_id") : "freemium";
    }

    private JsonObject plan(JsonObject acc) {
        return need(find(list(seed, "plans"), "id", planId(acc)), "Plan");
    }

    private int total(JsonObject acc) {
        return num(plan(acc), "device") + (paid(acc) ? num(acc, "extra_devices") : 0);
    }

    private static int active(JsonObject acc) {
        return filter(list(acc, "devices"), "enabled", "1").size();
    }

    private double monthly(JsonObject acc) {
        return dbl(plan(acc), "amount") + (paid(acc) ? num(acc, "extra_devices") * dbl(seed, "extra_device_price") : 0);
    }

    private JsonObject board(JsonObject acc) {
        JsonObject board = new JsonObject();
        board.addProperty("user_id", str(acc, "id"));
        board.addProperty("id", str(acc, "id"));
        board.addProperty("corporate", "0");
        board.addProperty("basic_device", String.valueOf(num(plan(acc), "device")));
        board.addProperty("active_device", active(acc));
        board.addProperty("total_device", total(acc));
        return board;
    }

    private JsonObject user(JsonObject acc) {
        JsonObject user = new JsonObject();
        user.addProperty("id", str(acc, "id"));
        user.addProperty("user_id", str(acc, "id"));
        user.addProperty("username", str(acc, "email"));
        user.addProperty("username_canonical", String.valueOf(str(acc, "email")).toLowerCase());
        user.addProperty("email", str(acc, "email"));
        user.addProperty("email_canonical", String.valueOf(str(acc, "email")).toLowerCase());
        user.addProperty("first_name", str(acc, "first_name"));
        user.addProperty("last_name", str(acc, "last_name"));
        user.addProperty("phone_number", str(acc, "phone_number"));
        user.addProperty("customer_id", str(acc, "customer_id"));
        user.add("user_board", board(acc));
        user.add("boom", acc.get("boom"));
        return user;
    }

    private static JsonObject parent(JsonObject acc) {
        return need(find(list(acc, "profiles"), "parent", "1"), "Account profile");
    }

    //------------------------------------------------------------------------------- members

    private JsonArray profilesOut(JsonObject acc) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list(acc, "profiles")) out.add(profileOut(acc, e.getAsJsonObject()));
        return out;
    }

    private JsonObject profileOut(JsonObject acc, JsonObject member) {
        JsonObject out = member.deepCopy();
        out.addProperty("avatar", abs(str(member, "avatar")));
        out.add("devices", filter(list(acc, "devices"), "profile_id", str(member, "profile_id")));
        out.addProperty("usage_time", usage(acc, member));
        return out;
    }

    private static long usage(JsonObject acc, JsonObject member) {
        long sum = 0;
        for (JsonElement e : filter(list(acc, "devices"), "profile_id", str(member, "profile_id")))
            sum += num(e.getAsJsonObject(), "usage_time");
        return sum;
    }

    private JsonObject avatarOut(JsonObject avatar, String owner) {
        JsonObject out = avatar.deepCopy();
        out.addProperty("avatar", getApiBase() + "avatar/" + str(avatar, "file"));
        out.addProperty("user_id", owner);
        out.addProperty("enabled", "1");
        return out;
    }

    private String abs(String url) {
        return url == null || url.isEmpty() || url.startsWith("http") ? url : getApiBase() + url;
    }

    /**
     * The member's filter level becomes the age range's, with no customised categories yet.
     */
    private void setRole(JsonObject member, String rangeId) {
        JsonObject range = need(find(list(seed, "age_ranges"), "id", rangeId), "Age range");
        JsonObject role = new JsonObject();
        role.addProperty("role_id", rangeId);
        role.addProperty("title", str(range, "title"));
        role.addProperty("user_profile_id", str(member, "profile_id"));
        role.add("categories", new JsonArray());
        member.add("role", role);
    }

    private JsonArray categories(JsonObject range, boolean forRole) {
        JsonArray out = new JsonArray();
        int sort = 0;
        for (JsonElement e : list(seed, "categories")) {
            JsonObject cat = e.getAsJsonObject().deepCopy();
            String id = str(cat, "id");
            cat.addProperty("access", str(map(range, "access"), id));
            cat.addProperty("category_id", id);
            if (forRole) cat.remove("id");
            else cat.addProperty("sort", sort++);
            out.add(cat);
        }
        return out;
    }

    /**
     * Custom category access on top of the chosen range, kept in the role's categories; each sent
     * category carries its new access in tmpState (or keeps access), and permanent blocks stay.
     */
    private JsonObject filterLevelEx(JsonObject member, JsonObject b) {
        String rangeId = str(b.getAsJsonObject("role"), "role_id");
        JsonObject before = member.getAsJsonObject("role");
        if (!Objects.equals(rangeId, str(before, "role_id"))) setRole(member, rangeId);
        JsonArray own = list(member.getAsJsonObject("role"), "categories");
        JsonArray changed = new JsonArray();
        for (JsonElement e : list(b, "categories")) {
            JsonObject sent = e.getAsJsonObject();
            String catId = str(sent, "category_id") != null ? str(sent, "category_id") : str(sent, "id");
            JsonObject cat = find(own, "category_id", catId);
            if (cat == null) {
                cat = need(find(categories(find(list(seed, "age_ranges"), "id", rangeId), true), "category_id", catId), "Category");
                own.add(cat);
            }
            String access = str(sent, "tmpState") != null ? str(sent, "tmpState") : str(sent, "access");
            if (!"BLOCKED_PERMANENTLY".equals(str(cat, "access")))
                cat.addProperty("access", "ok".equalsIgnoreCase(access) ? "OK" : "BLOCKED");
            JsonObject out = new JsonObject();
            out.addProperty("c_access", str(cat, "access"));
            out.addProperty("c_cat_id", str(sent, "id"));
            out.addProperty("id", catId);
            out.addProperty("c_id", str(member, "profile_id") + "-" + catId);
            changed.add(out);
        }
        JsonObject role = member.getAsJsonObject("role");
        JsonObject r = ok();
        r.add("role", with(with(with(new JsonObject(), "id", role.get("role_id")), "title", role.get("title")), "categories", changed));
        return r;
    }

    /**
     * op: -1 add or update (by id), 0 add, 1 update, 2 delete. "day" lists the days the start and
     * end apply to; other days are cleared.
     */
    private JsonObject rule(JsonObject acc, JsonObject member, JsonObject b, int op) {
        JsonObject req = b.getAsJsonObject("rule");
        JsonArray rules = list(acc, "rules");
        JsonObject rule = find(rules, "id", str(req, "id"));
        if (rule != null && !Objects.equals(str(rule, "profile_id"), str(member, "profile_id"))) rule = null;
        if (op == -1) op = rule != null ? 1 : 0;
        if (op == 2) {
            rules.remove(need(rule, "Schedule"));
            return with(ok(), "config", rule);
        }
        if (op == 0) {
            rule = new JsonObject();
            rule.addProperty("id", nextId());
            rule.addProperty("profile_id", str(member, "profile_id"));
            rule.addProperty("title", "Off time");
            rule.addProperty("active", 1);
            rule.addProperty("enabled", 1);
            rule.addProperty("extend_rule", 0);
            rule.addProperty("created_at", now());
            rules.add(rule);
        }
        need(rule, "Schedule");
        if (str(req, "title") != null) rule.addProperty("title", str(req, "title"));
        if (req.has("active") && !req.get("active").isJsonNull()) rule.add("active", req.get("active"));
        if (req.has("enabled") && !req.get("enabled").isJsonNull()) rule.add("enabled", req.get("enabled"));
        if (str(req, "start") != null || str(req, "end") != null) {
            List<String> days = Arrays.asList(String.valueOf(str(req, "day")).toLowerCase().split(","));
            for (String day : DAYS) {
                rule.addProperty(day + "_start", days.contains(day) ? str(req, "start") : null);
                rule.addProperty(day + "_end", days.contains(day) ? str(req, "end") : null);
            }
            if (str(req, "day") == null) {
                rule.addProperty("default_start", str(req, "start"));
                rule.addProperty("default_end", str(req, "end"));
            }
        }
        rule.addProperty("updated_at", now());
        return with(ok(), "config", rule);
    }

    private JsonObject access(JsonObject acc, JsonObject member) {
        return map(map(acc, "app_access"), str(member, "profile_id"));
    }

    private JsonArray apps(JsonObject acc, JsonObject member, boolean blockedOnly) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list(seed, "apps")) {
            JsonObject app = e.getAsJsonObject();
            JsonElement access = access(acc, member).get(str(app, "id"));
            int value = access != null ? access.getAsInt() : 1;
            if (blockedOnly && value == 1) continue;
            JsonObject row = new JsonObject();
            row.add("id", app.get("id"));
            row.add("appId", app.get("id"));
            row.addProperty("access", value);
            row.add("type", app.get("type"));
            row.add("name", app.get("name"));
            row.add("categories", app.get("categories"));
            out.add(row);
        }
        return out;
    }

    //------------------------------------------------------------------------------- devices

    /**
     * A device joins (or rejoins) the member it names; a new active device must fit the plan.
     */
    private void bind(JsonObject acc, JsonObject dto, String client) {
        String clientId = str(dto, "clientId") != null ? str(dto, "clientId") : client;
        if (clientId == null) throw new Fail(400, "The device has no id");
        JsonObject member = need(find(list(acc, "profiles"), "profile_id", str(dto, "profileId")), "Member");
        JsonObject device = find(list(acc, "devices"), "device_id", clientId);
        if ((device == null || !"1".equals(str(device, "enabled"))) && active(acc) >= total(acc))
            throw new Fail(601, "Device count is reached!");
        if (device == null) {
            device = new JsonObject();
            device.addProperty("id", nextId());
            device.addProperty("device_id", clientId);
            device.addProperty("usage_time", 0);
            device.addProperty("internet", 1);
            device.addProperty("pause_status", "none");
            device.addProperty("device_paused", "0");
            device.addProperty("minutes", "0");
            list(acc, "devices").add(device);
        }
        String name = str(dto, "name");
        String vendor = str(dto, "vendor");
        device.addProperty("name", name);
        device.addProperty("name_canonical", String.valueOf(name).toLowerCase());
        device.addProperty("vendor", vendor);
        device.addProperty("type", "google".equalsIgnoreCase(String.valueOf(vendor).trim())
                && String.valueOf(name).toLowerCase().contains("chromebook") ? "chromebook" : "android");
        device.addProperty("os_version", str(dto, "osVersion"));
        device.addProperty("app_version", str(dto, "appVersion"));
        device.addProperty("profile_id", str(member, "profile_id"));
        device.addProperty("enabled", "1");
        device.addProperty("enabled_device", 1);
        device.addProperty("last_login", now());
        device.remove("signout_type");
    }

    private static void pause(JsonObject device, int minutes, boolean on) {
        device.addProperty("pause_status", on ? "paused" : "none");
        device.addProperty("device_paused", on ? "1" : "0");
        device.addProperty("minutes", String.valueOf(on ? minutes : 0));
    }

    private void notify(JsonObject acc, JsonObject member, String title, String body) {
        JsonObject n = new JsonObject();
        n.addProperty("c_id", nextId());
        n.addProperty("c_member_profile_id", member != null ? str(member, "profile_id") : null);
        n.addProperty("c_title", title);
        n.addProperty("c_body", body);
        n.addProperty("c_date", now());
        list(acc, "notifications").add(n);
    }

    private JsonObject dongles(JsonObject acc) {
        JsonObject r = new JsonObject();
        r.add("generalInfo", with(new JsonObject(), "defaultSSID", acc.get("wifi_ssid")));
        r.add("devices", list(acc, "dongle_devices"));
        r.add("routers", list(acc, "routers"));
        return r;
    }

    private JsonObject mdm(JsonObject acc, String deviceId) {
        JsonObject state = map(map(acc, "mdm"), String.valueOf(deviceId));
        if (!state.has("deviceInfo")) {
            JsonObject info = new JsonObject();
            info.addProperty("id", Long.parseLong(nextId()));
            info.addProperty("deviceId", deviceId);
            info.addProperty("enabled", false);
            info.addProperty("safemodeOn", false);
            info.addProperty("webBrowsersBlocked", false);
            info.addProperty("supported", false);
            state.add("deviceInfo", info);
            state.add("apps", new JsonArray());
        }
        return state;
    }

    //------------------------------------------------------------------------------- history

    private static boolean blocked(String type) {
        String t = String.valueOf(type).toLowerCase();
        return t.contains("block") || t.contains("protect");
    }

    /**
     * Rows of one member and kind, newest first, optionally matching a search text (domain or app
     * name) and any of the given category ids. The list groups rows per device, domain and day
     * (dtl_count rows each, 20 groups a page); "full" pages every row; details give the rows of one group.
     */
    private JsonObject activities(JsonObject acc, JsonObject member, JsonObject b, boolean details) {
        String kind = str(b, "type");
        String query = String.valueOf(str(b, "query") != null ? str(b, "query") : "").toLowerCase();
        List<String> cats = str(b, "categoryIds") != null && !str(b, "categoryIds").isEmpty() ? Arrays.asList(str(b, "categoryIds").split(",")) : null;
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : list(acc, "history")) {
            JsonObject h = e.getAsJsonObject();
            if (!Objects.equals(str(h, "profile_id"), str(member, "profile_id")) || blocked(kind) != (num(h, "c_status") != 1)) continue;
            if (str(b, "categoryId") != null && !Arrays.asList(String.valueOf(str(h, "c_cat_ids")).split(",")).contains(str(b, "categoryId"))) continue;
            if (str(b, "deviceId") != null && !str(b, "deviceId").isEmpty() && !str(b, "deviceId").equals(str(h, "c_device_id"))) continue;
            if (cats != null && java.util.Collections.disjoint(cats, Arrays.asList(String.valueOf(str(h, "c_cat_ids")).split(",")))) continue;
            if (!(str(h, "c_domain") + " " + str(h, "appname")).toLowerCase().contains(query)) continue;
            if (details && !(Objects.equals(str(b, "domain"), str(h, "c_domain")) && String.valueOf(str(h, "c_date")).startsWith(String.valueOf(str(b, "date"))))) continue;
            rows.add(h);
        }
        rows.sort((x, y) -> String.valueOf(str(y, "c_date")).compareTo(String.valueOf(str(x, "c_date"))));
        Map<String, JsonObject> groups = new LinkedHashMap<>();
        for (JsonObject h : rows) {
            JsonObject row = h.deepCopy();
            JsonObject device = find(list(acc, "devices"), "device_id", str(h, "c_device_id"));
            row.addProperty("profile_title", str(member, "title"));
            if (device != null) {
                row.addProperty("c_vendor", str(device, "vendor"));
                row.addProperty("c_name", str(device, "name"));
                row.addProperty("c_os_version", str(device, "os_version"));
                row.addProperty("c_app_version", str(device, "app_version"));
            }
            String key = details || bool(b, "full") ? str(h, "c_id") : str(h, "c_device_id") + "|" + str(h, "c_domain") + "|" + String.valueOf(str(h, "c_date")).substring(0, 10);
            JsonObject group = groups.computeIfAbsent(key, k -> row);
            group.addProperty("dtl_count", num(group, "dtl_count") + 1);
        }
        List<JsonObject> all = new ArrayList<>(groups.values());
        return with(ok(), "activities", details ? page(all, 1, Math.max(1, all.size())) : page(all, num(b, "page"), PAGE));
    }

    private static JsonArray page(List<JsonObject> all, int page, int size) {
        JsonArray out = new JsonArray();
        for (int i = (Math.max(1, page) - 1) * size; i < Math.min(all.size(), Math.max(1, page) * size); i++) out.add(all.get(i));
        return out;
    }

    //------------------------------------------------------------------------------- JSON helpers

    private String nextId() {
        return String.valueOf(++lastId);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String money(double v) {
        return String.format(java.util.Locale.US, "%.2f", v);
    }

    static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.addProperty("success", 1);
        r.addProperty("code", 200);
        r.addProperty("message", "OK");
        return r;
    }

    static JsonObject msg(String message) {
        JsonObject r = ok();
        r.addProperty("message", message);
        return r;
    }

    static JsonObject err(int code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("success", 0);
        r.addProperty("code", code);
        r.addProperty("message", message);
        return r;
    }

    static JsonObject with(JsonObject o, String key, JsonElement value) {
        o.add(key, value);
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o != null ? o.get(key) : null;
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static int num(JsonObject o, String key) {
        return (int) dbl(o, key);
    }

    static double dbl(JsonObject o, String key) {
        String s = str(o, key);
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    static boolean bool(JsonObject o, String key) {
        String s = str(o, key);
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    static JsonArray list(JsonObject o, String key) {
        if (!(o.get(key) instanceof JsonArray)) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    static JsonObject map(JsonObject o, String key) {
        if (!(o.get(key) instanceof JsonObject)) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    static JsonObject find(JsonArray a, String key, String value) {
        for (JsonElement e : a)
            if (value != null && e.isJsonObject() && value.equals(str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        return null;
    }

    static JsonArray filter(JsonArray a, String key, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : a)
            if (Objects.equals(value, str(e.getAsJsonObject(), key))) out.add(e);
        return out;
    }

    static int removeIf(JsonArray a, Predicate<JsonObject> test) {
        int n = 0;
        for (Iterator<JsonElement> i = a.iterator(); i.hasNext(); ) {
            if (test.test(i.next().getAsJsonObject())) {
                i.remove();
                n++;
            }
        }
        return n;
    }

    static JsonObject need(JsonObject o, String what) {
        if (o == null) throw new Fail(404, what + " not found");
        return o;
    }
}
