/*
 * Parses a generic card template. The constructor reads the "elements" array inside the message's
 * "template" member and wraps each entry, in order, as a generic element kind. The whole message
 * object is kept as the original JSON so the content message can write it back under "raw".
 */
package com.jalverex.sdk.model.bot.templates;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotGenericElementKind;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JalverexBotMessageTemplateGeneric extends JalverexBotTemplate {

    private JSONObject originalJSON;
    private ArrayList<JalverexBotGenericElementKind> elements;

    public JalverexBotMessageTemplateGeneric(JSONObject message) {
        super(message);
        originalJSON = message;
        JSONObject template = JalverexUtils.getJSONObject(message, "template");
        // A missing "elements" array leaves an empty list, so getElements does not return null
        // from this path.
        ArrayList<JalverexBotGenericElementKind> elementsTemp = new ArrayList<>();
        JSONArray templateElements = JalverexUtils.getJSONArray(template, "elements");
        if (templateElements != null) {
            for(int i=0; i<templateElements.length(); i++) {
                // Entries are wrapped in array order, which is the order the adapter shows the
                // cards in.
                JSONObject eachElement = (JSONObject) JalverexUtils.getObjectFromJSONArray(templateElements, i);
                elementsTemp.add(new JalverexBotGenericElementKind(eachElement));
            }
        }
        elements = elementsTemp;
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
        return elements;
    }

    /**
     * Hides the base class's static method; getType reports this value.
     */
    public static String templateIdentifier() {
        return "template_generic";
    }
}
