/*
 * Maps the panel type strings from data to enum values, with EMPTY as the catch-all.
 */
package com.welnebex.digitalpublishingguide.model.enums;

public enum PanelTypes {

    STATIC("static"),
    TWITTER("twitter"),
    FACEBOOK("facebook"),
    /**
     * EMPTY's type is the literal text "null", so that string also resolves to EMPTY.
     */
    EMPTY("null"),
    HTML("html");

    private String type;

    PanelTypes(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * The match is case-sensitive, so "Twitter" resolves to EMPTY.
     */
    public static PanelTypes getPanelTypes(String searchValue) {
        if(searchValue == null || searchValue.isEmpty() ) return EMPTY;

        for (PanelTypes types : PanelTypes.values()) {
            if(searchValue.equals(types.getType())) {
                return types;
            }
        }
        return EMPTY;
    }

}
