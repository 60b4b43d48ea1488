/*
 * Describes one field of a canned question and how it reads from and writes to JSON. The
 * checkbox-type field named vvc_answer is treated as the question's answer: it carries the OK and
 * Cancel button texts, and its checked state holds the user's choice. okCancelField builds this
 * field when the packet has none.
 */
package com.jalverex.sdk.model;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.JalverexValues;
import com.jalverex.sdk.internal.JalverexLocalizationManager;
import com.jalverex.sdk.model.datacollection.JalverexDataCollectionField;

import org.json.JSONObject;

public class JalverexCannedQuestionField extends JalverexDataCollectionField {
    public String okButtonText;
    public String cancelButtonText;
    /**
     * fieldFromJSON replaces this default with the inverse of the edit key.
     */
    public boolean readOnly = true;
    public String label;

    public JalverexCannedQuestionField(String fieldName, String fieldType, String fieldValue, String description, boolean visible, boolean checked) {
        super(fieldName,fieldType,fieldValue, description, visible, checked);
    }

    /**
     * Returns null for a null object. Missing keys take whatever defaults the JalverexUtils getters
     * return.
     */
    public static JalverexCannedQuestionField fieldFromJSON(JSONObject json) {
        if (json != null) {
            String name = JalverexUtils.getJSONString(json, "name");
            String type = JalverexUtils.getJSONString(json, "type");
            String title = JalverexUtils.getJSONString(json, "desc");
            boolean visible = JalverexUtils.getJSONBoolean(json, "visible");
            boolean checked = JalverexUtils.getJSONBoolean(json, "checked");
            JalverexCannedQuestionField f = new JalverexCannedQuestionField(name, type, null, title, visible, checked);
            // The wire format says whether editing is allowed, so the value is inverted here: edit
            // true gives readOnly false.
            f.readOnly = !JalverexUtils.getJSONBoolean(json, "edit");
            f.okButtonText = JalverexUtils.getJSONString(json, "ok_label");
            f.cancelButtonText = JalverexUtils.getJSONString(json, "cancel_label");
            f.label = JalverexUtils.getJSONString(json, "label");
            return f;
        }
        return null;
    }

    @Override
    public JSONObject jsonRepresentation() {
        JSONObject json = super.jsonRepresentation();
        if (json != null) {
            JalverexUtils.putJSONBoolean(json, "edit", !this.readOnly);
            // Only the answer field reports checked under value, as a boolean, so OK is sent as
            // true and Cancel as false.
            if (isCheckBoxField()) {
                JalverexUtils.putJSONBoolean(json, "value", this.checked);
            }
        }
        return json;
    }

    public boolean isCheckBoxField() {
        // Type and name must be non-null here. Besides testing the field, this fills missing
        // button texts with the localized button_ok and button_cancel strings, so showAlert can
        // rely on both texts after the check.
        if (this.type.equals(JalverexValues.JalverexDataCollectionFieldTypeCheckbox) && this.name.equals("vvc_answer")) {
            if (this.okButtonText == null) {
                this.okButtonText = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
            }
            if(this.cancelButtonText == null) {
                this.cancelButtonText = JalverexLocalizationManager.manager().getLocalizedString("button_cancel");
            }
            return true;
        }
        return false;
    }

    public static JalverexCannedQuestionField okCancelField(JalverexCannedQuestion question) {
        // The field starts visible and unchecked, and copies the question's description and label
        // so it describes the same question.
        JalverexCannedQuestionField okCancelField = new JalverexCannedQuestionField("vvc_answer", JalverexValues.JalverexDataCollectionFieldTypeCheckbox, null, question.description, true, false);
        okCancelField.label = question.label;
        okCancelField.okButtonText = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
        okCancelField.cancelButtonText = JalverexLocalizationManager.manager().getLocalizedString("button_cancel");
        return okCancelField;
    }
}
