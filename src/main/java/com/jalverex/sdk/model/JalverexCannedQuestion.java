/*
 * Turns a canned-question packet into a form of fields and shows it as a modal dialog. The JSON
 * constructor fills name, label, description and fields. showAlert then shows every field except
 * the checkbox answer field as a text input, and takes the answer field's button texts for the
 * dialog buttons. On a button press it writes the inputs back into their fields and reports
 * through the callback. The answer field stays in the field list, whether it came from the packet
 * or was added by showAlert, so later jsonRepresentation calls carry the user's choice.
 */
package com.jalverex.sdk.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.internal.view.JalverexEditText;
import com.jalverex.sdk.model.datacollection.JalverexDataCollectionForm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JalverexCannedQuestion extends JalverexDataCollectionForm {

    /**
     * Exactly one of these methods is called per dialog, depending on which button is pressed;
     * neither is called when showAlert returns early.
     */
    public interface JalverexCannedQuestionResponseCallback {
        public abstract void onSuccess(JalverexCannedQuestion question);
        public abstract void onCancel(JalverexCannedQuestion question);
    }

    public String label;
    public String packetID;

    public JalverexCannedQuestion() {
    }

    /**
     * json must be a JSONObject or null; with null only packetID is set. Each element of the data
     * array becomes a field through fieldFromJSON, in array order.
     */
    public JalverexCannedQuestion(String packetID, Object json) {
        JSONObject jsonObject = (JSONObject)json;
        this.packetID = packetID;
        if (jsonObject != null) {
            this.name = JalverexUtils.getJSONString(jsonObject, "name");
            this.label = JalverexUtils.getJSONString(jsonObject, "label");
            this.description = JalverexUtils.getJSONString(jsonObject, "desc");
            JSONArray array = JalverexUtils.getJSONArray(jsonObject, "data");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JalverexCannedQuestionField field = JalverexCannedQuestionField.fieldFromJSON((JSONObject) JalverexUtils.getObjectFromJSONArray(array, i));
                    this.addField(field);
                }
            }
        }
    }

    public void showAlert(final JalverexCannedQuestionResponseCallback cb) {
        // With neither a label nor a description there is nothing to show, so no dialog appears
        // and cb is never called.
        if (this.label == null && this.description == null) {
            return;
        }
        // The label wins over the description: a label of "Rate us" is shown whatever the
        // description holds.
        String messageString = this.label != null ? this.label : this.description;
        final Activity activity = JalverexCore.manager().getCurrentActivity();
        final JalverexCannedQuestion self = this;
        AlertDialog.Builder alertBuilder;
        if (JalverexUtils.isApiLevelAtLeast(14)) {
            ContextThemeWrapper dv = new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
            alertBuilder = new AlertDialog.Builder(dv);
        }
        else {
            alertBuilder = new AlertDialog.Builder(activity);
        }
        alertBuilder.setTitle("");
        alertBuilder.setMessage(messageString);

        JalverexCannedQuestionField okCancelField = null;
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (this.fields != null) {
            // Every stored field must be a JalverexCannedQuestionField for this cast. If several
            // checkbox answer fields exist, the last one supplies the buttons, and none of them
            // gets an input.
            for (JalverexCannedQuestionField field : (ArrayList<JalverexCannedQuestionField>) (ArrayList) this.fields) {
                if (field.isCheckBoxField()) {
                    okCancelField = field;
                }
                else {
                    JalverexEditText editField = new JalverexEditText(activity);
                    editField.identifier = field.name;
                    editField.field = field;
                    layout.addView(editField);
                }
            }
        }

        // The synthesized answer field is added to the form, so a second call finds it here and
        // does not add another.
        if (okCancelField == null) {
            okCancelField = JalverexCannedQuestionField.okCancelField(this);
            this.addField(okCancelField);
        }

        final JalverexCannedQuestionField finalOkCancelField = okCancelField;
        alertBuilder.setView(layout);
        alertBuilder.setNegativeButton(okCancelField.cancelButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finalOkCancelField.checked = false;
                if (cb != null) {
                    cb.onCancel(self);
                }
            }
        });

        alertBuilder.setPositiveButton(okCancelField.okButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the inputs created above are read. Each input's text is copied into the
                // field it was made for, before checked is set and onSuccess runs.
                for (int i = 0; i < layout.getChildCount(); i++) {
                    View child = layout.getChildAt(i);
                    if (child instanceof JalverexEditText) {
                        JalverexEditText textView = (JalverexEditText) child;
                        String value = textView.getText().toString();
                        if (textView.field != null) {
                            textView.field.value = value;
                        }
                    }
                }
                finalOkCancelField.checked = true;
                if (cb != null) {
                    cb.onSuccess(self);
                }
            }
        });
        final AlertDialog.Builder alert = alertBuilder;
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = alert.create();
                // Both flags stop the back key and outside taps from dismissing the dialog, so it
                // closes only through its two buttons.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });

    }

    @Override
    public JSONObject jsonRepresentation() {
        return super.jsonRepresentation();
    }
}
