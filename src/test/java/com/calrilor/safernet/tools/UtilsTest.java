package com.calrilor.safernet.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calrilor.safernet.SafernetMainActivity;
import com.calrilor.safernet.StandIn;
import com.calrilor.safernet.ZSafernetFreemiumNoteActivity;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.ProfileListResponse;
import com.calrilor.safernet.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The Utils rules screens rest on: the plan gate, time and duration formats, the stored
 * password's cipher.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static StandInServer server;

    @BeforeClass
    public static void settings() throws Exception {
        server = StandIn.fresh();
    }

    /** The app keeps its login in memory (Space.storage); each test starts logged out. */
    @Before
    @After
    public void forgetLogin() {
        Space.storage = new Space.Storage();
    }

    @Test
    public void planGateStopsFreemiumAndPassesPaid() throws Exception {
        server = StandIn.fresh();
        SafernetMainActivity a = StandIn.login("parent@example.com", "secret12");
        ShadowActivity shadow = shadowOf(a);
        while (shadow.getNextStartedActivity() != null) {
            // earlier screens of the login route
        }
        List<String> ran = new ArrayList<>();

        Utils.checkPlan("Daily Usage Time", a, () -> ran.add("go"), () -> ran.add("undo"));
        Intent note = shadow.getNextStartedActivity();
        assertEquals(ZSafernetFreemiumNoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals("Daily Usage Time", note.getStringExtra("feature"));
        // A free feature (paidRequired false) passes on freemium too.
        Utils.checkPlan(false, "Range 7", a, () -> ran.add("free"));
        assertEquals(List.of("undo", "free"), ran);

        // The stored plan changes only when the app reloads the profiles.
        server.setPaid("parent@example.com", "family");
        assertTrue(Utils.isFreemium(a));
        ProfileListResponse[] got = new ProfileListResponse[1];
        RemoteEndpointFactory.create(a).getProfiles(new IResponseHandler<ProfileListResponse>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(ProfileListResponse res) {
                got[0] = res;
            }

            @Override
            public void onFailure(int code, Throwable error) {
                fail("getProfiles: " + code + " " + error);
            }
        });
        StandIn.await(() -> got[0] != null);
        assertFalse(Utils.isFreemium(a));
        ran.clear();
        Utils.checkPlan("Daily Usage Time", a, () -> ran.add("go"), () -> ran.add("undo"));
        assertEquals(List.of("go"), ran);
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void storedPasswordIsCipheredAndRoundTrips() throws Exception {
        StandIn.fresh();
        SafernetMainActivity a = StandIn.login("parent@example.com", "secret12");
        LoginResponse login = Space.storage.getActiveLoginResponse(a);
        assertFalse(login.getPassword(false).contains("secret12"));
        assertEquals("secret12", login.getPassword(true));

        // A random IV: the same text never gives the same stored form.
        assertNotEquals(Utils.encrypt("secret12"), Utils.encrypt("secret12"));
        assertEquals("pässwörd 12", Utils.decrypt(Utils.encrypt("pässwörd 12")));
        // A password stored as plain text (short or long) is re-stored enciphered.
        for (String plain : new String[]{"secret12", "AbCdEfGhIjKlMnOpQrStUvWxYz0123456789abcd"}) {
            LoginResponse lr = new LoginResponse();
            lr.setPassword(plain);
            assertNotEquals(plain, lr.getPassword(false));
            assertEquals(plain, lr.getPassword(true));
        }
    }

    @Test
    public void timeAndDurationFormats() {
        // "HH:mm" and minutes of the day, both ways.
        assertEquals("07:05", Utils.time(7, 5));
        assertEquals(425, Utils.time("07:05"));
        assertEquals("23:59", Utils.time(Utils.time("23:59")));
        // Seconds of the day; "24:00" closes a range that wraps past midnight.
        assertEquals(86400, Utils.timeToSec("24:00"));
        assertEquals(0, Utils.timeToSec("00:00"));
        assertEquals("01:30", Utils.secToTime(Utils.timeToSec("01:30")));
        assertEquals("00:00", Utils.secToTime(null));
        // 12-hour text; anything that is no time stays as it is.
        assertEquals("12:15 AM", Utils.time12("00:15"));
        assertEquals("12:00 PM", Utils.time12("12:00"));
        assertEquals("1:05 PM", Utils.time12("13:05"));
        assertEquals("~", Utils.time12("~"));
        // {hour, minute, 0 AM / 1 PM} for the time picker.
        assertArrayEquals(new int[]{0, 30, 0}, Utils.getTimeValues("00:30"));
        assertArrayEquals(new int[]{15, 45, 1}, Utils.getTimeValues("15:45"));
        // Durations.
        assertEquals("2h", Utils.toTimeFormat(7200));
        assertEquals("2h 5m", Utils.toTimeFormat(7500));
        assertEquals("0m", Utils.toTimeFormat(45));
        assertEquals("1h 2m", Utils.toTimeFormatShort(3725));
        assertEquals("2m 5s", Utils.toTimeFormatShort(125));
        assertEquals("45s", Utils.toTimeFormatShort(45));
    }
}
