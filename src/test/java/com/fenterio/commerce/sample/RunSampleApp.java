package com.fenterio.commerce.sample;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Starts the sample app in Robolectric (the README's start command): starts the gateway stand-in, saves its
 * test credentials, grants the permissions, launches MainActivity and waits for its account, then prints the
 * texts its screen shows and writes a screenshot to target/sample-app.png. Not a test: run through main()
 * with -Djdk.net.hosts.file=stubs/java/com/fenterio/gatewaystub/gateway-stub.hosts (DEV's host name).
 * Simulator mode: -DcardReader=SimulatedCardReader [-DreaderOptions=FILE] [-DreaderMagCard=FILE] sets the
 * automation settings and enables USB, where the simulated card reader is found.
 */
public class RunSampleApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            String cardReader = System.getProperty("cardReader");
            if (cardReader != null) {
                Application app = RuntimeEnvironment.getApplication();
                app.getSharedPreferences("automation.preferences", Context.MODE_PRIVATE).edit()
                        .putString("cardReader", cardReader)
                        .putString("readerOptions", System.getProperty("readerOptions", ""))
                        .putString("readerMagCard", System.getProperty("readerMagCard", "")).commit();
                app.getSharedPreferences("connection.preferences", Context.MODE_PRIVATE).edit()
                        .putStringSet("enabledConnectionTypes", new HashSet<>(Arrays.asList("USB"))).commit();
            }
            MainActivity activity = AppTestSupport.startApp();
            AppTestSupport.waitFor(() -> activity.accountInfo != null, 20000,
                    () -> "account information not retrieved");
            View root = activity.getWindow().getDecorView();
            print(root, "");
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/sample-app.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/sample-app.png");
        }

        private static void print(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
