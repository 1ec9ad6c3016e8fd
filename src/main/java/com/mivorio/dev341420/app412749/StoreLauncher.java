/*
 * Turns store links into view intents, trying a primary address and then a fallback address, and
 * reports whether either start took. openInStore cuts a mivorio: link down to its path. On Amazon
 * devices it maps that path to an amzn: app link and a web page; elsewhere it maps it to a market:
 * link and a Google Play page. openWithFallback launches a given pair and shows a toast when both
 * fail. viewUrl is the one place that starts activities.
 */
package com.mivorio.dev341420.app412749;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens store links: the app's own "mivorio:" links, market and web addresses, each with a fallback.
 */
public final class StoreLauncher {
    /** The package prefix of an alternate store; none is set. */
    private static final String ALTERNATE_STORE_PREFIX = "";

    private StoreLauncher() {
    }

    public static Intent createSendToIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /** Opens a "mivorio:" link in the store; true if a start succeeded. */
    public static boolean openInStore(Context context, Uri uri) {
        String linkdata = uri.getSchemeSpecificPart();
        while (linkdata.startsWith("/")) {
            linkdata = linkdata.substring(1);
        }
        if (isAmazon()) {
            String amazonId = resolveAmazonId(linkdata);
            // An empty id means the path was not a details link, so nothing is launched and the
            // result is false.
            return amazonId.length() > 0
                    && tryLaunch(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
        }
        return tryLaunch(context, "market://" + linkdata, "https://play.google.com/store/apps/" + linkdata);
    }

    /** Starts a view of the url; throws ActivityNotFoundException when no app takes it. */
    public static void viewUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity, such as a service or
            // the application, requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** "details?id=P[&...]" gives "android?p=P"; anything else gives "". */
    public static String resolveAmazonId(String linkdata) {
        if (linkdata == null || !linkdata.startsWith("details?id=")) {
            return "";
        }
        String id = linkdata.substring("details?id=".length());
        // Only the package up to the first '&' is kept, so "details?id=a.b&hl=x" gives
        // "android?p=a.b".
        int end = id.indexOf('&');
        return "android?p=" + (end >= 0 ? id.substring(0, end) : id);
    }

    public static void openWithFallback(Context context, String primary, String fallback) {
        if (!tryLaunch(context, primary, fallback)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isAlternateStore() {
        return ALTERNATE_STORE_PREFIX.length() > 0;
    }

    public static String resolveStoreId(Context context, String linkdata) {
        return isAlternateStore() ? ALTERNATE_STORE_PREFIX + context.getPackageName() : "";
    }

    private static boolean tryLaunch(Context context, String primary, String fallback) {
        try {
            viewUrl(context, primary);
            return true;
        } catch (ActivityNotFoundException e) {
            try {
                viewUrl(context, fallback);
                return true;
            } catch (ActivityNotFoundException e2) {
                return false;
            }
        }
    }
}
