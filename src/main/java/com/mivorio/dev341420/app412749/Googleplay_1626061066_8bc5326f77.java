/*
 * Opens the store page named by a sublink string resource, using StoreLauncher to choose between
 * Amazon, an alternate store and Google Play, each with a URL to fall back on if the first cannot
 * be opened.
 */
package com.mivorio.dev341420.app412749;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Googleplay_1626061066_8bc5326f77 {

    public void runIntent(Context context) {

        Resources resources = context.getApplicationContext().getResources();
        String linkdata = resources.getString(R.string.Googleplay_1626061066_8bc5326f77_sublink);

        if (StoreLauncher.isAmazon()) {
            String amazonId = StoreLauncher.resolveAmazonId(linkdata);
            // An empty Amazon id shows a toast instead of opening anything.
            if (amazonId.length() > 0) {
                StoreLauncher.openWithFallback(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreLauncher.isAlternateStore()) {
            String storeId = StoreLauncher.resolveStoreId(context, linkdata);
            // A null or empty alternate-store id does nothing and shows no message.
            if (storeId != null && !storeId.equals("")) {
                StoreLauncher.openWithFallback(context, storeId, storeId);
            }
        } else {
            // open the normal market, fallback to browser if needed
            String marketUrl = "market://" + linkdata;
            String webUrl = "http://play.google.com/store/";
            if (linkdata.startsWith("details?") || linkdata.startsWith("developer?")) {
                webUrl += "apps/";
            } else if (linkdata.startsWith("dev?")) {
                webUrl = "https://play.google.com/store/apps/";
            }

            webUrl += linkdata;
            StoreLauncher.openWithFallback(context, marketUrl, webUrl);
        }

    }
}
