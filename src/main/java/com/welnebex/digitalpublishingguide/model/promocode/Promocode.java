package com.welnebex.digitalpublishingguide.model.promocode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An activated promocode: a subscription until expires, or one issue.
 */
public class Promocode {

    @Expose
    @SerializedName("code")
    private String code;

    /**
     * "subscription" or "issue".
     */
    @Expose
    @SerializedName("type")
    private String type;

    /**
     * End of the subscription (a DateUtils date string); null for an issue.
     */
    @Expose
    @SerializedName("expires_at")
    private String expires;

    /**
     * The issue's id (not its product id); null for a subscription.
     */
    @Expose
    @SerializedName("issue_id")
    private String issueId;

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getExpires() {
        return expires;
    }

    public String getIssueId() {
        return issueId;
    }
}
