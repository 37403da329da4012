/*
 * Holds the store product id of one issue, read by Gson from the product_id key and sent through a
 * Parcel as a single string. The read and write paths each move only that string, so any new field
 * must be added to both at the same position.
 */
package com.welnebex.digitalpublishingguide.model.issues.shopissues;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ShopIssueInAppInfo implements Parcelable {

    @Expose
    @SerializedName("product_id")
    private String productId;

    public ShopIssueInAppInfo() {}

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.productId);
    }

    /**
     * Restores the product id that writeToParcel wrote, and a null id comes back as null.
     */
    protected ShopIssueInAppInfo(Parcel in) {
        this.productId = in.readString();
    }

    public static final Parcelable.Creator<ShopIssueInAppInfo> CREATOR =
            new Parcelable.Creator<ShopIssueInAppInfo>() {
        @Override
        public ShopIssueInAppInfo createFromParcel(Parcel source) {
            return new ShopIssueInAppInfo(source);
        }

        @Override
        public ShopIssueInAppInfo[] newArray(int size) {
            return new ShopIssueInAppInfo[size];
        }
    };
}
