/*
 * Describes one cover image of a shop issue by its file name, width and height. Gson fills it from
 * the file_name, width and height JSON keys, and it moves between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must stay in step: first the file name,
 * then, for each dimension, a presence marker followed by the value only when it is present.
 */
package com.welnebex.digitalpublishingguide.model.issues.shopissues;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Wrapper class for covers entries
 */
public class Covers implements Parcelable {

    @Expose
    @SerializedName("file_name")
    private String fileName;

    @Expose
    @SerializedName("width")
    private Integer width;

    @Expose
    @SerializedName("height")
    private Integer height;

    public Covers() {}

    public String getFileName() {
        return fileName;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.fileName);
        // A null Integer cannot go through writeInt, so each dimension gets a marker first. A null
        // writes only 0; a width of 800 writes 1 and then 800.
        if (this.width == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeInt(this.width);
        }

        if (this.height == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeInt(this.height);
        }
    }

    /**
     * Reads the values back in exactly the order writeToParcel wrote them, and any marker other
     * than 1 leaves that dimension null. Reordering either side would shift every later value.
     */
    protected Covers(Parcel in) {
        this.fileName = in.readString();
        if (in.readInt() == 1) {
            this.width = in.readInt();
        } else {
            this.width = null;
        }
        if (in.readInt() == 1) {
            this.height = in.readInt();
        } else {
            this.height = null;
        }
    }

    public static final Parcelable.Creator<Covers> CREATOR = new Parcelable.Creator<Covers>() {
        @Override
        public Covers createFromParcel(Parcel source) {
            return new Covers(source);
        }

        @Override
        public Covers[] newArray(int size) {
            return new Covers[size];
        }
    };
}
