/*
 * Parses a quick-replies template. It reads the "quick_replies" array from the top level of the
 * message and wraps each entry, in order, as a button kind. The message object itself is kept as
 * the original JSON for serialization, and getType reports "quick_replies".
 */
package com.jalverex.sdk.model.bot.templates;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotButtonKind;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JalverexBotMessageTemplateQuickReplies extends JalverexBotTemplate {
    private JSONObject originalJSON;
    private ArrayList<JalverexBotButtonKind> buttonElements;

    public JalverexBotMessageTemplateQuickReplies(JSONObject message) {
        super(message);
        originalJSON = message;
        // Unlike the generic template, the array is read directly from the message, not from a
        // nested "template" object.
        JSONArray quickReplies = JalverexUtils.getJSONArray(message, "quick_replies");
        ArrayList<JalverexBotButtonKind> buttonsTemp = new ArrayList<>();
        // With no array the list stays empty rather than null.
        if (quickReplies != null) {
            for(int i=0; i<quickReplies.length(); i++) {
                JSONObject eachButton = (JSONObject) JalverexUtils.getObjectFromJSONArray(quickReplies, i);
                buttonsTemp.add(new JalverexBotButtonKind(eachButton));
            }
        }
        buttonElements = buttonsTemp;
    }
    
    @Override
    public JSONObject getOriginalJSON() {
        return originalJSON;
    }

    @Override
    public String getType() {
        return templateIdentifier();
    }

    @Override
    public ArrayList getElements() {
        return buttonElements;
    }

    public static String templateIdentifier() {
        return "quick_replies";
    }
}
