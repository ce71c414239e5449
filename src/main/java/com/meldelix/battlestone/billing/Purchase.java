package com.meldelix.battlestone.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase that the store returned and whose signature was checked; the engine reads its fields.
 */
public class Purchase {
    public final String originalJson;
    public final String signature;
    public final String productId;
    public final String orderId;
    public final String purchaseToken;

    public Purchase(String originalJson, String signature) throws JSONException {
        // Only text that is not JSON throws here; optString gives "" for a missing field, so no
        // field is ever null.
        JSONObject json = new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.signature = signature;
        this.productId = json.optString("productId");
        this.orderId = json.optString("orderId");
        this.purchaseToken = json.optString("purchaseToken");
    }
}
