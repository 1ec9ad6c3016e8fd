/*
 * Tests the HTML archive screen's WebView: which page it loads first, what refresh reloads, which
 * links leave the app as intents, what shows when no app can take a link, and the retry after a
 * failed load. setUp builds the activity, takes the WebViewClient the screen installed, and
 * reports the first load back to it, as a real WebView would.
 */
package com.mivorio.dev341420.app412749;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HtmlarchiveTest {
    private Htmlarchive_1626061645_000dbe1c6f activity;
    private WebView webView;
    private WebViewClient client;
    private String page;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Htmlarchive_1626061645_000dbe1c6f.class).setup().get();
        webView = activity.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
        page = shadowOf(webView).getLastLoadedUrl();
        // Robolectric's WebView does not call its client, so the start is reported by hand; the
        // screen learns its current page from these calls.
        client.onPageStarted(webView, page, null); // what the WebView reports for the load
    }

    @Test
    public void loadsTheShippedPlaceholderPage() throws Exception {
        assertEquals(activity.getString(R.string.Htmlarchive_1626061645_000dbe1c6f_webview_content), page);
        // Strips the asset prefix and opens the file, which throws if the page is not among the
        // shipped assets.
        activity.getAssets().open(page.substring("file:///android_asset/".length())).close();
    }

    @Test
    public void refreshReloadsTheCurrentPage() {
        // Reports a new page as started; refresh must reload that page, not the first one.
        client.onPageStarted(webView, "http://example.com/next", null);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals("http://example.com/next", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksGoOutAsTheirIntents() {
        // A plain web link returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.com/"));
        // Each row holds the clicked link, the expected intent action and the expected decoded
        // data. The tel number loses its hyphens, and the mivorio scheme goes out as a market
        // link.
        String[][] links = {
                {"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com"},
                {"tel:+1-555-0100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"sms:5550100", Intent.ACTION_SENDTO, "sms:5550100"},
                {"geo:48.85,2.29", Intent.ACTION_VIEW, "geo:48.85,2.29"},
                {"market://details?id=x.y", Intent.ACTION_VIEW, "market://details?id=x.y"},
                {"mivorio:details?id=x.y", Intent.ACTION_VIEW, "market://details?id=x.y"}};
        for (String[] link : links) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[0], link[1], intent.getAction());
            // Decoded because the intent's data string may hold percent-encoded characters.
            assertEquals(link[0], link[2], Uri.decode(intent.getDataString()));
        }
    }

    @Test
    public void linkWithNoAppShowsTheScreensMessage() {
        // Makes startActivity throw when no activity resolves the intent, so the screen's fallback
        // messages show.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, "tel:5550100");
        // A tel link with no app gets the dialer message, while the sms link below gets the
        // general one.
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(webView, "sms:5550100");
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLoadOffersRetry() {
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        // The failed page is replaced by a blank one, and a dialog offers to retry.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the click queued on the main looper before checking what was loaded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }
}
