/*
 * Wraps the server's promocode reply, whose only field is the nested promocode object that Gson
 * fills.
 */
package com.welnebex.digitalpublishingguide.model.promocode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to an activated promocode.
 */
public class DownloadedPromocode {

    @Expose
    @SerializedName("promocode")
    private Promocode promocode;

    public Promocode getPromocode() {
        return promocode;
    }
}
