/*
 * Finds the launcher activity through the package manager, runs it to its resumed state and waits
 * for the view tagged spending_statement. It then prints the window's text and draws the decor
 * view into a bitmap saved under the working directory.
 */
package com.obvaria.v2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not part of the test suite: launches the manifest's launcher
 * activity as a phone's launcher would, prints the screen's visible text and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
public class AppStart {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity, which makes the next line fail.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws if the launcher's class is not an Activity.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        View screen = activity.getWindow().getDecorView();
        // The tagged view may not exist as soon as setup returns, so this polls through
        // TestSupport.await until it does.
        TestSupport.await(() -> screen.findViewWithTag("spending_statement") != null);
        System.out.println("== " + type.getSimpleName() + " ==\n" + TestSupport.text(screen));
        // Sized to the laid-out decor view, whose size comes from the w411dp-h914dp qualifier;
        // NATIVE graphics mode makes draw render real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // Resolved against the working directory; FileOutputStream throws if the target folder
        // does not exist there.
        File out = new File(System.getProperty("user.dir"), "target/start-screen.png");
        try (OutputStream stream = new FileOutputStream(out)) { picture.compress(Bitmap.CompressFormat.PNG, 100, stream); }
        System.out.println("Screen written to " + out);
    }
}
