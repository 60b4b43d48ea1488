package com.jalverex.sdk.model.datacollection;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.JalverexValues;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The pre-chat data: a list of forms, sent as the text of a JSON array.
 */
public class JalverexDataCollection {
    private ArrayList<JalverexDataCollectionForm> forms;

    public JalverexDataCollection(ArrayList<JalverexDataCollectionForm> forms) {
        this.forms = forms;
    }

    /**
     * One object per form, in order. With no forms it is an empty array.
     */
    public JSONArray jsonRepresentation() {
        JSONArray json = new JSONArray();
        if (forms != null) {
            for (JalverexDataCollectionForm form : forms) {
                if (form != null) {
                    JalverexUtils.putObjectToJSONArray(json, form.jsonRepresentation());
                }
            }
        }
        return json;
    }

    /**
     * The value of the first field of nickname type that has one, or null.
     */
    public String getNickname() {
        if (forms != null) {
            for (JalverexDataCollectionForm form : forms) {
                if (form == null || form.fields == null) {
                    continue;
                }
                for (JalverexDataCollectionField field : form.fields) {
                    if (JalverexValues.JalverexDataCollectionFieldTypeNickname.equals(field.type) && field.value != null) {
                        return field.value;
                    }
                }
            }
        }
        return null;
    }
}
