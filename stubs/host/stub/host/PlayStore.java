// Stand-in for the device's store app, the other side of the app's in-app billing binding. It
// answers unpaid: nothing is owned and getBuyIntent says billing is unavailable. Only a test's own
// call (setPaid, own) changes that. Prices are the ones the run hands it (setPrice).
package stub.host;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Shadows;

public class PlayStore extends IInAppBillingService.Stub {
	public static final String PACKAGE = "com.android.vending";
	private final Context context;
	private final Map<String, String> prices = new LinkedHashMap<String, String>();
	private final Map<String, String> owned = new LinkedHashMap<String, String>();
	private boolean paid = false;

	public PlayStore(Context context) {
		this.context = context;
	}

	/** Binds this store to the app's billing intent, as the device's store app would be. */
	public static PlayStore install(Context app) {
		PlayStore store = new PlayStore(app);
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PACKAGE);
		Shadows.shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName(PACKAGE, PACKAGE + ".billing.InAppBillingService"), store);
		return store;
	}

	public void setPrice(String sku, String price) {
		prices.put(sku, price);
	}

	/** A test's own call: the next purchases go through. */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	/** A test's own call: the user owns sku. */
	public String own(String sku, String developerPayload) {
		String data = new JSONObject(map("orderId", "order." + (owned.size() + 1), "packageName", context.getPackageName(),
				"productId", sku, "purchaseTime", "" + System.currentTimeMillis(), "purchaseState", "0",
				"developerPayload", developerPayload == null ? "" : developerPayload, "purchaseToken", "token." + sku)).toString();
		owned.put(sku, data);
		return data;
	}

	public String purchaseData(String sku) {
		return owned.get(sku);
	}

	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku)) {
				details.add(new JSONObject(map("productId", sku, "type", type, "price", prices.get(sku), "title", sku, "description", sku)).toString());
			}
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		if (!paid) {
			b.putInt("RESPONSE_CODE", 3);
		} else if (owned.containsKey(sku)) {
			b.putInt("RESPONSE_CODE", 7);
		} else {
			own(sku, developerPayload);
			Intent result = new Intent(PACKAGE + ".billing.PURCHASE").setPackage(PACKAGE).putExtra("sku", sku);
			b.putInt("RESPONSE_CODE", 0);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, result, PendingIntent.FLAG_IMMUTABLE));
		}
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
		return b;
	}
}
