/*
 * Wraps the in-app purchase details that an issue carries under the JSON key "default", so Gson
 * can parse that nested object and Room can store it. Its single ShopIssueInAppInfo field goes to
 * and from a Parcel as a nested Parcelable.
 */
package com.welnebex.digitalpublishingguide.model.issues.shopissues;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Embedded;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Wrapper class for in app details of single specific issue
 */
public class ShopIssueInApp implements Parcelable {

    @Expose
    @SerializedName("default")
    @Embedded
    private ShopIssueInAppInfo issueInAppInfo;

    public ShopIssueInApp() {}

    public ShopIssueInAppInfo getIssueInAppInfo() {
        return issueInAppInfo;
    }

    public void setIssueInAppInfo(ShopIssueInAppInfo issueInAppInfo) {
        this.issueInAppInfo = issueInAppInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.issueInAppInfo, flags);
    }

    protected ShopIssueInApp(Parcel in) {
        // The class loader lets the Parcel create the nested ShopIssueInAppInfo that
        // writeParcelable recorded, through that class's CREATOR.
        this.issueInAppInfo = in.readParcelable(ShopIssueInAppInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<ShopIssueInApp> CREATOR =
            new Parcelable.Creator<ShopIssueInApp>() {
        @Override
        public ShopIssueInApp createFromParcel(Parcel source) {
            return new ShopIssueInApp(source);
        }

        @Override
        public ShopIssueInApp[] newArray(int size) {
            return new ShopIssueInApp[size];
        }
    };
}
