/*
 * Starts the app's launcher screen under Robolectric and prints its entries. When the entry
 * property names one, it clicks that entry and opens the activity the click starts. It then lets
 * the Device run for 3000 ms so services and loopers settle, and prints the title and the visible
 * texts and page addresses of the screen it opened. The stream host runs for the whole start, and
 * the finally block stops it even when the start throws.
 */
package com.mivorio.dev341420.app412749;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/**
 * The app's start under Robolectric, as Android would start it: opens the launcher and prints its entries;
 * with -Dentry=TITLE it chooses that entry and prints what it opens. Device does the device's part and runs
 * the stream-host stand-in meanwhile.
 * Run: mvn -q test -Dtest=Launcher [-Dentry="HTML archive"]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Device device = new Device();
        device.startStreamHost();
        try {
            start(device);
        } finally {
            device.stopStreamHost();
        }
    }

    private void start(Device device) {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = (ListView) launcher.get().findViewById(R.id.list);
        System.out.println("== " + launcher.get().getString(R.string.app_name));
        // With no entry given, the default empty title matches nothing and the method returns once
        // the list is printed.
        String entry = System.getProperty("entry", "");
        int chosen = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String title = String.valueOf(list.getAdapter().getItem(i));
            System.out.println("  " + title);
            if (title.equals(entry)) {
                chosen = i;
            }
        }
        if (entry.isEmpty()) {
            return;
        }
        if (chosen < 0) {
            System.out.println("no entry titled " + entry);
            return;
        }
        // The adapter position serves as both position and id; no item view is passed.
        list.performItemClick(null, chosen, chosen);
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        // An intent with no component is meant for another app, so it is printed rather than
        // opened.
        if (started == null || started.getComponent() == null) {
            System.out.println("-> " + (started == null ? "nothing" : started.getAction() + " " + started.getData()));
            return;
        }
        // Builds the chosen activity with the very intent the click produced, so its extras reach
        // onCreate.
        Activity screen = Robolectric.buildActivity(activityClass(started), started).setup().get();
        device.run(3000);
        System.out.println("== " + screen.getTitle());
        print(screen.getWindow().getDecorView(), "  ");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Walks the view tree depth first with one indent for every level. A view that is not visible
     * is skipped with all its children, a WebView prints its URL, and a TextView prints its text
     * only when the text is not empty.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "page: " + ((WebView) view).getUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
