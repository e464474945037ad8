/*
 * Launches the app's launcher activity under Robolectric against a service chosen before the test
 * runs, lets the main looper run, then reads the result back. service() runs once before start()
 * and only fills in the two system properties when none was given. start() builds the activity,
 * idles one second, walks the view tree to print visible texts and draws the decor view into a
 * bitmap written as PNG.
 */
package com.calrilor.safernet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrilor.safernet.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start: does the host's part only. It opens the app's launcher activity (the Application
 * comes from the manifest), prints the texts on screen and saves the screen to target/start.png.
 * The service is the one that safernet.api / safernet.dns name, or else a stand-in started here.
 * Run: mvn -B -q test -Dtest=StartExample [-Dsafernet.api=... -Dsafernet.dns=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @BeforeClass
    public static void service() throws Exception {
        // A given safernet.api is used as is, so safernet.dns must then come from the command line
        // too; both are set here before any activity is built.
        if (System.getProperty("safernet.api") == null) {
            StandInServer server = StandInServer.start();
            System.setProperty("safernet.api", server.getApiBase());
            System.setProperty("safernet.dns", server.getDnsAddress());
        }
    }

    @Test
    public void start() throws Exception {
        System.out.println("Service: " + System.getProperty("safernet.api") + ", DNS " + System.getProperty("safernet.dns"));
        // The launcher class name comes from the package manager's launch intent, so the test
        // follows whichever activity the manifest marks as launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // the window is attached and laid out.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Robolectric's main looper is paused; idling it for one second runs posted work and
        // delayed tasks due within that second before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + launcher.getSimpleName() + ":");
        print(screen);
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png (" + png.getWidth() + "x" + png.getHeight() + ")");
    }

    /**
     * Prints depth-first in tree order; a hidden view skips its whole subtree, since isShown also
     * fails when any ancestor is not visible. An empty TextView prints its hint in brackets, or
     * "[null]" when it has none.
     */
    private static void print(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println("  " + (t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]"));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            print(((ViewGroup) v).getChildAt(i));
        }
    }
}
