// Stand-in for Google Play billing (see BillingClient): a purchase as its original JSON.
package com.android.billingclient.api;

import org.json.JSONObject;

public class Purchase {
    private final JSONObject json;

    Purchase(JSONObject json) {
        this.json = json;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return json.toString();
    }
}
