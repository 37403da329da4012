/*
 * Converts the panel_type JSON string to a PanelTypes value through PanelTypes.getPanelTypes, and
 * writes a value back as its toString text. StoreInfo attaches this adapter to its panelType
 * field.
 */
package com.welnebex.digitalpublishingguide.model.shop;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.welnebex.digitalpublishingguide.model.enums.PanelTypes;

import java.io.IOException;

public class PanelTypesTypeAdapter extends TypeAdapter<PanelTypes> {
    @Override
    public void write(JsonWriter out, PanelTypes value) throws IOException {
        out.value(value.toString());
    }

    @Override
    public PanelTypes read(JsonReader in) throws IOException {
        if (in == null) {
            return PanelTypes.EMPTY;
        }
        String type = in.nextString();
        return PanelTypes.getPanelTypes(type);
    }
}
