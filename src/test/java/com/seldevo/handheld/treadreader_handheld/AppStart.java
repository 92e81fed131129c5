/*
 * Robolectric run that launches MainMenuActivity fully set up and follows the chain of activities
 * it starts. It prints the visible texts of each screen and saves a drawing of the last one to
 * target/start-screen.png. Each loop turn takes the next intent started by the current top
 * activity. An intent with a component becomes the new top, while any other intent is only printed
 * by its action.
 */
package com.seldevo.handheld.treadreader_handheld;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the app's start on this machine (README, "Start"). Opens the launcher activity under
 * Robolectric as a user would, follows the screens it opens, prints each one's texts and writes a
 * screenshot of the screen on top to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity top = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        show(top);
        Intent next;
        // getNextStartedActivity consumes the intent it returns, so each one is handled once, and
        // the loop ends when the top activity has started nothing more.
        while ((next = shadowOf(top).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                System.out.println("It asks the system for " + next.getAction());
                continue;
            }
            // The intent is passed on so the new activity sees its extras; setup takes the
            // activity through create, start and resume and makes it visible.
            top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            show(top);
        }
        View root = top.getWindow().getDecorView();
        // The decor view needs a non-zero laid-out size, because createBitmap throws on a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless and ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of " + top.getClass().getSimpleName() + ": " + png.getAbsolutePath());
    }

    private static void show(Activity activity) {
        System.out.println("Opened " + activity.getClass().getName());
        texts(activity.getWindow().getDecorView());
    }

    private static void texts(View view) {
        // Views that are invisible or gone are skipped along with their children, so only what a
        // user would see is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }
}
