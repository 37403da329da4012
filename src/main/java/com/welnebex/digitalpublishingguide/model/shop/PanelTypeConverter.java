/*
 * Lets Room store a PanelTypes value as its constant name and read it back, using EMPTY in place
 * of null or empty on both sides.
 */
package com.welnebex.digitalpublishingguide.model.shop;

import android.text.TextUtils;

import androidx.room.TypeConverter;

import com.welnebex.digitalpublishingguide.model.enums.PanelTypes;

public class PanelTypeConverter {

    @TypeConverter
    public static PanelTypes toPanelType(String panelType) {
        // Any non-empty text must match a constant name exactly, or valueOf throws
        // IllegalArgumentException, for example when a stored name no longer exists in the enum.
        return TextUtils.isEmpty(panelType) ? PanelTypes.EMPTY : PanelTypes.valueOf(panelType);
    }

    @TypeConverter
    public static String toString(PanelTypes panelType) {
        if (panelType == null) {
            return PanelTypes.EMPTY.toString();
        }
        return panelType.toString();
    }
}
