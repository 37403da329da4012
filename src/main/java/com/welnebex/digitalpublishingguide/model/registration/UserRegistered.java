package com.welnebex.digitalpublishingguide.model.registration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer to a registration or migration.
 */
public class UserRegistered {

    /**
     * The new customer id.
     */
    @Expose
    @SerializedName("customer")
    private String customer;

    public String getCustomer() {
        return customer;
    }
}
