/*
 * Holds one data collection field as public mutable values and turns it into a JSON object whose
 * keys appear only for values that are set.
 */
package com.jalverex.sdk.model.datacollection;

import com.jalverex.sdk.JalverexUtils;

import org.json.JSONObject;

/**
 * A field of the data collection JSON object
 */
public class JalverexDataCollectionField {
    public String name;
    public String type;
    public String value;
    public String description;
    public boolean visible;
    public boolean checked;

    public JalverexDataCollectionField() {
    }

    public JalverexDataCollectionField(String name,
                                      String type,
                                      String value,
                                      String description,
                                      boolean visible,
                                      boolean checked) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.description = description;
        this.visible = visible;
        this.checked = checked;
    }

    /**
     * Null strings and false flags are left out, so a field with only name "email" and visible
     * true gives an object with just the keys name and visible; a reader must treat a missing
     * "visible" or "checked" as false.
     */
    public JSONObject jsonRepresentation() {
        JSONObject json = new JSONObject();
        if (name != null) {
            JalverexUtils.putJSONString(json, "name", name);
        }
        if (type != null) {
            JalverexUtils.putJSONString(json, "type", type);
        }
        // The description goes under the shorter key "desc", not "description".
        if (description != null) {
            JalverexUtils.putJSONString(json, "desc", description);
        }
        if (value != null) {
            JalverexUtils.putJSONString(json, "value", value);
        }
        if (visible) {
            JalverexUtils.putJSONBoolean(json, "visible", visible);
        }
        if (checked) {
            JalverexUtils.putJSONBoolean(json, "checked", checked);
        }

        return json;
    }
}
