package com.jalverex.sdk.model.datacollection;

import com.jalverex.sdk.JalverexUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A form of the data collection: a name, a description and its fields.
 */
public class JalverexDataCollectionForm {
    public String name;
    public String description;
    public ArrayList<JalverexDataCollectionField> fields;

    public JalverexDataCollectionForm() {
    }

    /**
     * The list is created on first add. A null field is skipped.
     */
    public void addField(JalverexDataCollectionField field) {
        if (field == null) {
            return;
        }
        if (fields == null) {
            fields = new ArrayList<JalverexDataCollectionField>();
        }
        fields.add(field);
    }

    /**
     * {"name":…, "desc":…, "data":[fields]}: the keys setDataCollection reads. Null strings are
     * left out; data is always written, empty when there are no fields.
     */
    public JSONObject jsonRepresentation() {
        JSONObject json = new JSONObject();
        if (name != null) {
            JalverexUtils.putJSONString(json, "name", name);
        }
        if (description != null) {
            JalverexUtils.putJSONString(json, "desc", description);
        }
        JSONArray data = new JSONArray();
        if (fields != null) {
            for (JalverexDataCollectionField field : fields) {
                JalverexUtils.putObjectToJSONArray(data, field.jsonRepresentation());
            }
        }
        JalverexUtils.putJSONArray(json, "data", data);

        return json;
    }
}
