// Stand-in for Google Play billing, which is not on Maven Central and is not rebuilt here: only the
// members that GooglePay calls. The store's catalogue is products.json in stubs/billing. A billing
// flow leaves the purchase unpaid (USER_CANCELED) unless a test's own call to setNextPurchasePaid
// has made the next one paid; a paid product stays owned until it is consumed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static boolean nextPurchasePaid;
    private static int purchaseCount;
    /** The purchase token of each product that is bought and not yet consumed, by product id. */
    private static final Map<String, String> owned = new HashMap<>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while the library uses it to bind to the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For a test's own call only: the next billing flow is paid. */
    public static void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // This calls back at once with OK, on the calling thread. The library connects
        // asynchronously and can later call onBillingServiceDisconnected, which this stub never
        // does.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("/products.json")) {
            JSONObject catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String sku : params.getSkusList()) {
                JSONObject product = catalogue.optJSONObject(sku);
                if (product != null) {
                    found.add(new SkuDetails(product.put("productId", sku)));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("the store catalogue can't be read", e);
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    /**
     * The library returns OK once the purchase screen opens and reports the outcome to the
     * listener later. This stub decides at once, calls the listener before returning and returns
     * that same result, and it ignores the activity.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        BillingResult result;
        List<Purchase> bought = null;
        if (owned.containsKey(sku)) {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
        } else if (!nextPurchasePaid) {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase.");
        } else {
            purchaseCount++;
            Map<String, Object> fields = new HashMap<>();
            fields.put("orderId", "GPA.0000-" + purchaseCount);
            fields.put("productId", sku);
            fields.put("purchaseToken", "token-" + purchaseCount);
            Purchase purchase = new Purchase(new JSONObject(fields));
            owned.put(sku, purchase.getPurchaseToken());
            bought = Collections.singletonList(purchase);
            result = new BillingResult(BillingResponseCode.OK, "");
        }
        nextPurchasePaid = false;
        listener.onPurchasesUpdated(result, bought);
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean consumed = owned.values().remove(params.getPurchaseToken());
        responseListener.onConsumeResponse(new BillingResult(consumed ? BillingResponseCode.OK
                : BillingResponseCode.ITEM_NOT_OWNED, ""), params.getPurchaseToken());
    }
}
