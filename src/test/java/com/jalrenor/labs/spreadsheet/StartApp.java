/*
 * Runs the app once with a BillingServiceStandIn and reports the first screen: the page title,
 * rows and dialog texts go to standard output, and the drawn screen is saved as a PNG. NATIVE
 * graphics mode lets the decor view draw real pixels into the bitmap; nothing is asserted.
 */
package com.jalrenor.labs.spreadsheet;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start: run with `mvn -q test -Dtest=StartApp`. Prints what the screen shows and
 * writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.installPlayStore(new BillingServiceStandIn());
        ActivityMain activity = Host.start().get();
        System.out.println("Page: " + Host.title(activity));
        for (String row : Host.rows(activity)) System.out.println("  " + row);
        for (String text : Host.dialogTexts()) System.out.println("Dialog: " + text);

        View screen = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; createBitmap throws if either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Alpha 0x80 dims the screen to about half before the dialog is drawn over it.
            canvas.drawARGB(0x80, 0, 0, 0);
            // Centers the dialog: a 480-wide screen and a 400-wide dialog shift it right by 40.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The relative path resolves against the working directory; try-with-resources closes the
        // stream even if compress fails.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
