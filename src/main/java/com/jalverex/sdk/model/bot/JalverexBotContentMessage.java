/*
 * Builds a bot template from a JSON object and holds it for display. setTemplateJSON tries a
 * "template" object of type "generic" first, and only when no "template" member exists does it
 * look for a "quick_replies" array. jsonObject writes the template's original JSON back under
 * "raw", the same member the constructor reads, so the serialized form can rebuild the message.
 */
package com.jalverex.sdk.model.bot;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.bot.templates.JalverexBotMessageTemplateGeneric;
import com.jalverex.sdk.model.bot.templates.JalverexBotMessageTemplateQuickReplies;
import com.jalverex.sdk.model.bot.templates.JalverexBotTemplate;
import com.jalverex.sdk.model.chat.JalverexMessage;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

//this class parses content messages such as buttons, carousels, etc.
public class JalverexBotContentMessage extends JalverexMessage {
    /**
     * Stays null when no recognised template was found, which is what hasTemplate and
     * JalverexBotMessage check.
     */
    private JalverexBotTemplate template;

    /**
     * Reads the template from the "raw" member of the given object. JalverexBotMessage passes null
     * here and then calls setTemplateJSON with its own object.
     */
    public JalverexBotContentMessage(JSONObject raw) {
        JSONObject rawJSON = JalverexUtils.getJSONObject(raw, "raw");
        setTemplateJSON(rawJSON);
    }

    public void setTemplateJSON(JSONObject templateJSON) {

        // Reset to now on every call; JalverexBotMessage overwrites it afterwards.
        timestamp = new Date();
        // A "template" member wins outright: quick_replies are then never examined, and a type
        // other than "generic" leaves the field as it was before this call.
        JSONObject generic = JalverexUtils.getJSONObject(templateJSON, "template");
        if (generic != null) {
            String type = JalverexUtils.getJSONString(generic, "type");
            if ((type != null) && (type.equalsIgnoreCase("generic"))) {
                // The whole object is passed, not the inner template, because the generic template
                // reads "template" itself and keeps this object as its original JSON.
                JalverexBotMessageTemplateGeneric template = new JalverexBotMessageTemplateGeneric(templateJSON);
                this.template = template;
            }
        } else {
            JSONArray buttons = JalverexUtils.getJSONArray(templateJSON, "quick_replies");

            if (buttons != null) {
                // The quick-replies template reads "quick_replies" from the top level of this same
                // object.
                JalverexBotMessageTemplateQuickReplies template = new JalverexBotMessageTemplateQuickReplies(templateJSON);
                this.template = template;
            }
        }
    }

    public boolean hasTemplate() {
        return (template != null);
    }

    public JalverexBotTemplate getContent() {
        return template;
    }

    public JSONObject jsonObject() {
        JSONObject json = super.jsonObject();
        if (json != null) {
            if (template != null) {
                // The instanceof test also skips a null original JSON, so "raw" is only written
                // when there is something to write.
                JSONObject rawJSON = template.getOriginalJSON();
                if (rawJSON instanceof JSONObject){
                    JalverexUtils.putJSONObject(json, "raw", rawJSON);
                }
            }
        }
        return json;
    }

}
