/*
 * Common contract for bot templates: original JSON for serialization, a type string, and the
 * elements the adapter displays.
 */
package com.jalverex.sdk.model.bot.templates;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class JalverexBotTemplate {
    public abstract JSONObject getOriginalJSON();
    public abstract String getType();
    public abstract ArrayList getElements();

    /**
     * The argument is ignored here; subclasses parse it themselves.
     */
    public JalverexBotTemplate(Object raw) {
    }
    public static String templateIdentifier() {
        return "";
    }
}
