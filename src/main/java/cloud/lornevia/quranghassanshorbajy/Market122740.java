package cloud.lornevia.quranghassanshorbajy;

import android.content.Context;
import android.widget.Toast;

/**
 * Opens the page named by the Market122740_sublink string in the store that fits the device, then
 * records the visit in analytics.
 */
public class Market122740 {
	public void runIntent(Context context) {
		Context applicationContext;
		String packageId;
		final String MARKET_PREFIX;
		final String STORE_URL;
		String SUBLINK;
		String MARKET_LINK;
		String WEB_LINK;
				
		/*********************************************
		 * Market-specific section
		 *********************************************/
		
		final String ANALYTICS_TRACKER = "Market";
						
		// Resources come from the application context, but openLink and the Toast still get the
		// caller's context.
		applicationContext = context.getApplicationContext();

		/*********************************************
		 * Google Play link parts
		 *********************************************/

		MARKET_PREFIX = "market://";	
		STORE_URL = "http://play.google.com/store/";
		SUBLINK = applicationContext.getResources().getString(R.string.Market122740_sublink);

		/*********************************************
		 * Decide which store to open based upon the device.  Amazon and Samsung devices get
		 * their own links; every other device goes to Google Play.
		 *********************************************/
		
		if (MarketHelper.isAmazonDevice()) {
			/*
			 * Is kindle.  Expand only the packageId and store it in the variable.
			 */
			packageId = MarketHelper.getAmazonAppId(SUBLINK);
			// An empty id shows a toast and records no analytics for this branch.
			if (packageId.length() > 0) {
				/*
				 * Insert the packageId into the Amazon marketplace URI scheme.
				 */
				MARKET_LINK = "amzn://apps/" + packageId;
				
				/*
				 * Run the market intent!  The third parameter is the web URL to use in case
				 * the market link cannot be opened.
				 */
				MarketHelper.openMarketLink(context, MARKET_LINK, "http://www.amazon.com/gp/mas/dl/" + packageId);
				
				/*
				 * Submit analytics!
				 */
				Analytics.logEvent("Market", MARKET_LINK, null);
				Analytics.logEvent(ANALYTICS_TRACKER, "Amazon", null);
				Analytics.dispatch();
			}
			else {
				/*
				 * Error!  Tell the user!
				 */
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (MarketHelper.isSamsungDevice()) {
			/*
			 * Is galaxy.  Expand the link for Samsung Apps and open it.
			 */
			packageId = MarketHelper.expandSamsungLink(context, SUBLINK);
			// A null or empty result opens nothing and shows no message; only the common section
			// below still runs.
			if (packageId != null && !packageId.equals("")) {
				// The expanded link serves as both the market link and the web fallback.
				MarketHelper.openMarketLink(context, packageId, packageId);
				
				/*
				 * Submit analytics!
				 */
				Analytics.logEvent("Market", packageId, null);
				Analytics.logEvent(ANALYTICS_TRACKER, "Samsung Apps", null);
				Analytics.dispatch();
			}
		}
		else {
			/*
			 * All other devices go to Google Play.
			 */
			if (!SUBLINK.startsWith("details?") && !SUBLINK.startsWith("developer?")) {
				WEB_LINK = STORE_URL + SUBLINK;
			}
			else {
				/*
				 * App and developer pages live under apps/ on the web store.
				 */
				WEB_LINK = STORE_URL + "apps/" + SUBLINK;
			}

			MARKET_LINK = MARKET_PREFIX + SUBLINK;
			
			/*
			 * Run the market intent!
			 */
			MarketHelper.openMarketLink(context, MARKET_LINK, WEB_LINK);
			
			/*
			 * Submit analytics!
			 */
			Analytics.logEvent("Market", MARKET_LINK, null);
			Analytics.logEvent(ANALYTICS_TRACKER, "Google Play", null);
			Analytics.dispatch();
		}
		
		
		/*********************************************
		 * Common section
		 * 
		 * This is common across all markets.
		 *********************************************/
		
		Analytics.trackCategory(ANALYTICS_TRACKER);
		// Runs after every branch, failed ones included, and after all other tracking calls.
		Analytics.start();
	}
}
