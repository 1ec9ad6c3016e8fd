/*
 * Tests how the launcher's store entry opens a link. It clicks the entry in the list, and it also
 * calls the entry's runIntent directly with no app, or only a web app, able to take the market
 * link. The expected fallback order is the market link, then the web address, then a toast.
 */
package com.mivorio.dev341420.app412749;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String DETAILS = "details?id=com.mivorio.dev341420.app412749";

    @Test
    public void choosingTheStoreEntryOpensTheMarketLink() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The entry's position is found from the class names array, which the test expects to
        // follow the list's order.
        int entry = java.util.Arrays.asList(activity.getParentClassNamesArray())
                .indexOf(Googleplay_1626061066_8bc5326f77.class.getName());
        assertEquals("Rate this app", list.getAdapter().getItem(entry));

        list.performItemClick(null, entry, entry);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://" + DETAILS), started.getData());
    }

    @Test
    public void withoutAStoreAppTheWebAddressIsOpened() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With this set, startActivity throws for any intent that no activity resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + DETAILS));
        // Only the web address resolves, so the market link must fail and the fallback must be
        // used.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName("web", "Web"));

        new Googleplay_1626061066_8bc5326f77().runIntent(activity);

        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void withNoAppAtAllTheScreenSaysSo() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity.getApplication()).checkActivities(true);

        // Nothing resolves, so both links fail and the screen shows a toast.
        new Googleplay_1626061066_8bc5326f77().runIntent(activity);

        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
