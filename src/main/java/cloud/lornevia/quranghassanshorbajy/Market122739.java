/*
 * Opens a store listing, named by a string-resource sublink, in the store that matches the device,
 * and logs the choice to analytics. Amazon devices get an Amazon app ID link, Samsung devices an
 * expanded Samsung link, and all other devices a market link paired with a Google Play web URL.
 */
package cloud.lornevia.quranghassanshorbajy;

import android.content.Context;
import android.widget.Toast;

public class Market122739 {

	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market122739_sublink);
		String url;
		String validUrl;
		if (MarketHelper.isAmazonDevice()) {
			String appId = MarketHelper.getAmazonAppId(sublink);
			// An empty Amazon ID shows a toast instead, while the Samsung branch below shows
			// nothing for a null or empty link.
			if (appId.length() > 0) {
				url = "amzn://apps/" + appId;
				validUrl = "http://www.amazon.com/gp/mas/dl/" + appId;
				MarketHelper.openMarketLink(context, url, validUrl);
				Analytics.logEvent("Market", url, null);
				Analytics.logEvent("Market", "Amazon", null);
				Analytics.dispatch();
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketHelper.isSamsungDevice()) {
			String appId = MarketHelper.expandSamsungLink(context, sublink);
			if (appId != null && !appId.equals("")) {
				MarketHelper.openMarketLink(context, appId, appId);
				Analytics.logEvent("Market", appId, null);
				Analytics.logEvent("Market", "Samsung Apps", null);
				Analytics.dispatch();
			}
		} else {
			url = "market://" + sublink;
			validUrl = (sublink.startsWith("details?") || sublink.startsWith("developer?")) ? ("http://play.google.com/store/apps/" + sublink) : ("http://play.google.com/store/" + sublink);
			MarketHelper.openMarketLink(context, url, validUrl);
			Analytics.logEvent("Market", url, null);
			Analytics.logEvent("Market", "Google Play", null);
			Analytics.dispatch();
		}
		// These run on every branch, including when no store link was opened.
		Analytics.trackCategory("Market");
		Analytics.start();
	}
}
