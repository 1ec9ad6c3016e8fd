/*
 * Base for the screen tests. Before each test it builds a fresh Device, starts its stream host and
 * opens the screen; after each test it closes the screen and stops the host. Tests reach the list
 * through adapter, the context menu through groups and choose, the options through option, and
 * dialogs through dialogText and closeDialog. played and startedService read what MediaPlayer and
 * the application were given. The type bound lets each screen be called directly as an activity,
 * an item-click listener and a context-menu listener.
 */
package com.mivorio.dev341420.app412749;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** What the screen tests share: the device, the open screen and the ways into its list, menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest<T extends MivorioActivity & PlaylistAdapter.ItemClickListener & PlaylistAdapter.ContextMenuListener> {
    /**
     * Address the tests expect for the row at index 2, used in share text and as a cache key.
     */
    static final String TRACK3 = "http://localhost:8765/track1.wav";
    private final Class<T> type;
    private final int settle;
    Device device;
    ActivityController<T> controller;
    T screen;

    ScreenTest(Class<T> type) {
        // The default run after opening is 2500 ms of device time.
        this(type, 2500);
    }

    /** settle: how long the device runs after the screen opens */
    ScreenTest(Class<T> type, int settle) {
        this.type = type;
        this.settle = settle;
    }

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.startStreamHost();
        open();
    }

    @After
    public void tearDown() {
        // the screen's receivers stay registered with the process-wide LocalBroadcastManager until it stops
        if (controller != null) controller.pause().stop().destroy();
        device.stopStreamHost();
    }

    /**
     * Also called mid-test after the previous controller was destroyed, replacing both the
     * controller and the screen.
     */
    void open() {
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        device.run(settle);
    }

    PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    AudioService player() {
        return device.service(AudioService.class);
    }

    /** the groups of the row's context menu, e.g. "6 1 2 3 4 14" */
    String groups(int position) {
        StringBuilder groups = new StringBuilder();
        for (MenuItem item : menu(position)) {
            // The separator goes only before non-first ids, so groups 6 then 1 read "6 1".
            groups.append(groups.length() > 0 ? " " : "").append(item.getGroupId());
        }
        return groups.toString();
    }

    private List<MenuItem> menu(int position) {
        // A new menu is built on every call, so it reflects the row's state at that moment, for
        // example while a download runs.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, position);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    /**
     * Selects the first item whose group id matches. When none does, the error lists the row's
     * current groups.
     */
    void choose(int position, int group) {
        for (MenuItem item : menu(position)) {
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no group " + group + " in " + groups(position));
    }

    void option(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
    }

    String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    void closeDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it at every show
        screen.removeDialog(2);
    }

    /** the sources MediaPlayer is given from now on */
    List<DataSource> played() {
        List<DataSource> played = new ArrayList<>();
        // Every source is appended in order and reports a duration of Device.TRACK_MS, so the last
        // element is the most recent source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(Device.TRACK_MS, 0);
        });
        return played;
    }

    Intent startedService(Class<?> type) {
        Intent intent;
        // Intents are taken off the queue as they are read, so skipped ones are gone for later
        // checks. If none matches, the test fails.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        throw new AssertionError("not started: " + type);
    }
}
