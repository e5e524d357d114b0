/*
 * Renders the settings screen to a PNG by following the real entry path: the secret-code broadcast
 * goes to the receiver, the intent it starts is used to build the activity, and the laid-out decor
 * view is drawn into a bitmap and written to runmky.png in the working directory. NATIVE graphics
 * mode makes drawing produce real pixels.
 */
package com.melrolia.tools.RunMkyActivity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does Android's part, dialling the secret code to the manifest's receiver, launching
 * the settings screen from the intent the receiver started, and saving that screen as a PNG.
 * Run with: mvn -B test -Dtest=RunMkyStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunMkyStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric drops the manifest filter's data scheme, so the receiver is named directly.
        Intent code = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://6659"));
        app.sendBroadcast(code.setClass(app, RunMkyBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        // setup() lays out the window, so the decor view has the non-zero size Bitmap.createBitmap
        // needs.
        RunMkyActivity activity = Robolectric.buildActivity(RunMkyActivity.class, started).setup().get();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("runmky.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Settings screen saved to " + png);
    }
}
