package com.jalverex.sdk.model.bot.templates.elementkinds;

import com.jalverex.sdk.JalverexUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An element (card) of a generic template of a chatbot: an optional image, title and subtitle and
 * its buttons.
 */
public class JalverexBotGenericElementKind {

    public String imageUrl; // The image shown on top of the card
    public String title; // The card title
    public String subtitle; // The text under the title
    private ArrayList<JalverexBotButtonKind> buttons;

    /**
     * Construct an element kind from a JSONObject ("image_url", "title", "subtitle" and a "buttons"
     * array, each entry parsed as a JalverexBotButtonKind)
     */
    public JalverexBotGenericElementKind(JSONObject elementJSONObject) {
        imageUrl = JalverexUtils.getJSONString(elementJSONObject, "image_url");
        title = JalverexUtils.getJSONString(elementJSONObject, "title");
        subtitle = JalverexUtils.getJSONString(elementJSONObject, "subtitle");
        JSONArray buttonsArray = JalverexUtils.getJSONArray(elementJSONObject, "buttons");
        if (buttonsArray != null && buttonsArray.length() > 0) {
            buttons = new ArrayList<>();
            for (int i = 0; i < buttonsArray.length(); i++) {
                JSONObject eachButton = (JSONObject) JalverexUtils.getObjectFromJSONArray(buttonsArray, i);
                buttons.add(new JalverexBotButtonKind(eachButton));
            }
        }
    }

    /**
     * The card's buttons in order, or null when it has none.
     */
    public ArrayList<JalverexBotButtonKind> getButtons() {
        return buttons;
    }
}
