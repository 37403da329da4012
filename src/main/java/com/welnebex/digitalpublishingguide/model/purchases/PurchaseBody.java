package com.welnebex.digitalpublishingguide.model.purchases;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body of consumePurchases: {"purchases": [ ...SinglePurchaseBody... ]}.
 */
public class PurchaseBody {

    @Expose
    @SerializedName("purchases")
    private JsonElement purchases;

    /**
     * json is the JSON array of SinglePurchaseBody objects; it is sent as an array, not as a
     * string.
     */
    public PurchaseBody(String json) {
        this.purchases = JsonParser.parseString(json);
    }

    public JsonElement getPurchases() {
        return purchases;
    }
}
