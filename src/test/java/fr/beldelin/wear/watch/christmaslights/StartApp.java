/*
 * Boots the app under Robolectric the way a launcher would. It looks up the manifest's launcher
 * intent, builds and sets up that activity, draws its whole window into a bitmap and writes it as
 * target/start.png. main runs the class through JUnit, so the Robolectric runner prepares the
 * Android environment first.
 */
package fr.beldelin.wear.watch.christmaslights;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does (the application and the launcher activity of the manifest) and
 * saves the screen as target/start.png. Not a test: run it with `mvn -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp-mdpi")
public class StartApp {
    public static void main(String[] args) {
        // The exit status is 0 when the single test passed and 1 otherwise, so a build tool can
        // tell success from failure.
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class is resolved by name from the intent's component, so whichever
        // activity the manifest marks as launcher is started; setup drives it through create,
        // start and resume.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        View screen = activity.getWindow().getDecorView();
        // The size comes from the screen the qualifiers set: 400 by 1400 dp at mdpi, where one dp
        // is one pixel.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + RuntimeEnvironment.getApplication().getClass().getName() + " and "
                + activity.getClass().getName() + "; screen saved to " + file);
    }
}
