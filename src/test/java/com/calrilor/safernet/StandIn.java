package com.calrilor.safernet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.calrilor.safernet.fr.ProfileChooserFragment;
import com.calrilor.safernet.standin.StandInServer;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.Space;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Test support: a fresh stand-in server per call of fresh(), on one DNS port for the whole run.
 * Call fresh() from @BeforeClass, so the settings are in place before the Application starts.
 */
public final class StandIn {

    private static StandInServer server;
    private static int dnsPort;

    public static synchronized StandInServer fresh() throws Exception {
        if (server != null) {
            server.stop();
        }
        // The stored login is cached in memory, across the tests of one run.
        Space.storage = new Space.Storage();
        server = StandInServer.start(0, dnsPort);
        dnsPort = server.getDnsPort();
        System.setProperty("safernet.api", server.getApiBase());
        System.setProperty("safernet.dns", server.getDnsAddress());
        return server;
    }

    /** fresh() on a copy of the seed with texts replaced, each given before its replacement. */
    public static StandInServer fresh(String... replacements) throws Exception {
        Path seed = Files.createTempFile("seed", ".json");
        String json = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            json = json.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(seed, json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("safernet.seed", seed.toString());
        try {
            return fresh();
        } finally {
            System.clearProperty("safernet.seed");
        }
    }

    /** Starts the app from its launcher and logs in through its login screen; ends on the profile chooser. */
    public static SafernetMainActivity login(String email, String password) throws InterruptedException {
        SafernetMainActivity a = Robolectric.buildActivity(SafernetMainActivity.class).setup().get();
        // 400 ms after its start the app opens its command handler when it is not in front (no task
        // list here): let that happen now and drop it, so that a test sees only what its own steps open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        shadowOf(a).clearNextStartedActivities();
        await(() -> a.findViewById(R.id.btnSignin) != null);
        ((EditText) a.findViewById(android.R.id.text1)).setText(email);
        ((EditText) a.findViewById(android.R.id.text2)).setText(password);
        a.findViewById(R.id.btnSignin).performClick();
        await(() -> a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileChooserFragment);
        return a;
    }

    /**
     * Delivers a pushed message as the push client does: the app's push service is started with
     * the message's data (key, value, ...) as extras; the exec service start it makes, if any, runs.
     */
    public static void push(String... data) {
        Application app = RuntimeEnvironment.getApplication();
        drainServices();
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int k = 0; k < data.length; k += 2) i.putExtra(data[k], data[k + 1]);
        Robolectric.buildService(SafernetMessagingService.class, i).create().startCommand(0, 1);
        Intent exec = shadowOf(app).getNextStartedService();
        if (exec != null) Robolectric.buildService(SafernetCommandExecutorService.class, exec).create().startCommand(0, 1);
    }

    /** Drops the service starts the app has made so far. */
    public static void drainServices() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
    }

    /** Runs the main looper until the condition holds; replies arrive on OkHttp's thread. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Makes one call through the app's remote layer and returns its reply, or the error it failed with. */
    @SuppressWarnings("unchecked")
    public static <T> T fetch(Consumer<IResponseHandler<T>> call) {
        List<Object> box = new ArrayList<>();
        call.accept(new IResponseHandler<T>() {
            public void onStarted() {
            }

            public void onSuccess(T r) {
                box.add(r);
            }

            public void onFailure(int code, Throwable e) {
                box.add(e);
            }
        });
        try {
            await(() -> !box.isEmpty());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return (T) box.get(0);
    }
}
