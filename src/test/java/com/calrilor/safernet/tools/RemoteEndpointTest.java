package com.calrilor.safernet.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.calrilor.safernet.StandIn;
import com.calrilor.safernet.model.DeviceDto;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.AppsRestrictionsResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.PauseCheckResponse;
import com.calrilor.safernet.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * The remote layer through RemoteEndpointFactory.create against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteEndpointTest {

    /**
     * Shared by all tests; bindFillsThePlanThenStatusesReachOnFailure replaces it, and the DNS
     * test reads its port.
     */
    private static StandInServer server;

    /** Records one call's outcome; every callback must come on the main thread. */
    static class Reply<T> implements IResponseHandler<T> {
        /**
         * Set by onStarted; await requires it to be true already.
         */
        boolean started;
        /**
         * True only after onSuccess; done is set by either outcome, status only by onFailure, so
         * it stays 0 on success.
         */
        boolean ok;
        boolean done;
        T value;
        int status;

        @Override
        public void onStarted() {
            started = true;
        }

        @Override
        public void onSuccess(T res) {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            value = res;
            ok = true;
            done = true;
        }

        @Override
        public void onFailure(int code, Throwable error) {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            assertNotNull(error);
            status = code;
            done = true;
        }

        Reply<T> await() throws InterruptedException {
            // onStarted must have run synchronously inside the call, before await is reached; the
            // wait then polls until a callback sets done.
            assertTrue("onStarted runs before the call returns", started);
            StandIn.await(() -> done);
            return this;
        }
    }

    @BeforeClass
    public static void settings() throws Exception {
        server = StandIn.fresh();
    }

    /** The app keeps its login in memory (Space.storage); each test starts logged out. */
    @Before
    @After
    public void forgetLogin() {
        // A new Storage drops any active login, so no token leaks from one test to the next.
        Space.storage = new Space.Storage();
    }

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    private static LoginResponse login(String password) throws InterruptedException {
        Reply<LoginResponse> r = new Reply<>();
        RemoteEndpointFactory.create(ctx()).doLogin("parent@example.com", password, r);
        // Only onSuccess is required here; a refused login still arrives there, so callers check
        // isSuccessful themselves.
        assertTrue(r.await().ok);
        return r.value;
    }

    /** Logs in and stores the login as the login screen does, so calls carry its token. */
    private static LoginResponse signIn() throws InterruptedException {
        LoginResponse login = login("secret12");
        // Storing the login as the active one is what makes later endpoint calls carry its token.
        Space.storage.setActiveLoginResponse(login, ctx());
        return login;
    }

    private static ProfileDto member(LoginResponse login, String id) {
        return Utils.findFirst(login.profiles, p -> id.equals(p.profileId));
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        // A refusal is still a 200 body: onSuccess gets it with its success flag off.
        LoginResponse wrong = login("wrong-password");
        assertFalse(wrong.isSuccessful());
        // The refusal's status lives in the body's code field, not in an HTTP failure.
        assertEquals(401, wrong.code);
        assertNull(wrong.token);

        LoginResponse login = login("secret12");
        assertTrue(login.isSuccessful());
        assertNotNull(login.token);
        assertEquals("freemium", login.planId);
        assertEquals(3, login.profiles.size());
        assertEquals("Sam", member(login, "102").title);
    }

    @Test
    public void listAndMapAnswersAreParsedIntoTheirTypes() throws Exception {
        LoginResponse login = signIn();

        Reply<List<AppsRestrictionsResponse.AppRestriction>> apps = new Reply<>();
        RemoteEndpointFactory.create(ctx()).getAppsRestrictions(member(login, "102"), apps);
        List<AppsRestrictionsResponse.AppRestriction> list = apps.await().value;
        assertEquals(3, list.size());
        AppsRestrictionsResponse.AppRestriction first = list.get(0);
        assertEquals("Video Player", first.name);
        assertEquals(Integer.valueOf(1), first.access);
        assertEquals("Streaming", first.toCategoryStr());

        // Per member: {today's usage in seconds, daily allowance in seconds}.
        Reply<Map<String, Object[]>> usages = new Reply<>();
        RemoteEndpointFactory.create(ctx()).getDailyUsages(member(login, "101"), usages);
        Map<String, Object[]> map = usages.await().value;
        assertEquals(3, map.size());
        // Parsed numbers may be any Number subtype, so longValue compares them uniformly; for
        // member 102, 3600 s of 7200 s means one hour used of a two-hour allowance.
        assertEquals(3600, ((Number) map.get("102")[0]).longValue());
        assertEquals(7200, ((Number) map.get("102")[1]).longValue());
        assertEquals(1200, ((Number) map.get("101")[0]).longValue());
    }

    @Test
    public void bindFillsThePlanThenStatusesReachOnFailure() throws Exception {
        // A fresh server resets the device count: with two active and three allowed, the first
        // bind fits and the next exceeds the plan.
        server = StandIn.fresh();
        // Robolectric's device has no ANDROID_ID; a real one always has.
        Settings.Secure.putString(ctx().getContentResolver(), Settings.Secure.ANDROID_ID, "this-phone");
        LoginResponse login = signIn();
        ProfileDto sam = member(login, "102");

        // Void: the answer is not parsed; two devices are active, the free plan allows three.
        Reply<Void> bound = new Reply<>();
        RemoteEndpointFactory.create(ctx()).doBind(Space.storage.createDeviceDto(sam, false, ctx()), bound);
        assertTrue(bound.await().ok);
        assertNull(bound.value);

        DeviceDto other = Space.storage.createDeviceDto(sam, false, ctx());
        other.clientId = "another-phone";
        Reply<Void> refused = new Reply<>();
        RemoteEndpointFactory.create(ctx()).doBind(other, refused);
        assertFalse(refused.await().ok);
        assertEquals(601, refused.status);

        // No parent allowed this device a pause: the password is needed (500).
        Reply<PauseCheckResponse> pause = new Reply<>();
        RemoteEndpointFactory.create(ctx()).getPauseInfo(15, pause);
        assertFalse(pause.await().ok);
        assertEquals(500, pause.status);
    }

    @Test
    public void callsGoOutAfterTheClientIsCleared() throws Exception {
        OkHttpClient old = OkHttpClientHolder.getClient(ctx());
        // clear shuts down the old client's dispatcher; the wait confirms the shutdown, and the
        // later login shows getClient builds a working client instead of reusing the stopped one.
        OkHttpClientHolder.clear();
        StandIn.await(() -> old.dispatcher().executorService().isShutdown());
        assertTrue(login("secret12").isSuccessful());
    }

    @Test
    public void lookupsGoOnlyToTheLoopbackResponder() throws Exception {
        List<InetAddress> found = new OkHttpClientHolder.DnsImpl().lookup("app.service.example");
        assertEquals(1, found.size());
        assertEquals("127.0.0.1", found.get(0).getHostAddress());

        Resolver[] chain = ((ExtendedResolver) Lookup.getDefaultResolver()).getResolvers();
        assertEquals(1, chain.length);
        InetSocketAddress to = ((SimpleResolver) chain[0]).getAddress();
        assertTrue(to.getAddress().isLoopbackAddress());
        assertEquals(server.getDnsPort(), to.getPort());

        // The API named by host: OkHttp resolves it through the same chain and reaches the stand-in.
        String api = System.getProperty("safernet.api");
        // Only the host changes; the port is kept from the numeric base, and finally restores it
        // so later tests still use that base.
        System.setProperty("safernet.api", "http://app.service.example:" + URI.create(api).getPort() + "/api/");
        try {
            assertTrue(login("secret12").isSuccessful());
        } finally {
            System.setProperty("safernet.api", api);
        }
    }
}
