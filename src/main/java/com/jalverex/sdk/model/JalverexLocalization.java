/*
 * Holds one language's translations as a code-to-text map that is created on the first set.
 */
package com.jalverex.sdk.model;

import java.util.ArrayList;
import java.util.HashMap;

public class JalverexLocalization {

    public HashMap<String, String> strings;
    private String language;

    public String getLanguage() { return language; }

    public JalverexLocalization(String language) {
        this.language = language;
    }

    public void setTranslatedString(String code, String text) {
        if (strings == null) {
            strings = new HashMap<String, String>();
        }
        // A null code or text is dropped silently, though the map is still created.
        if (code != null && text != null) {
            strings.put(code, text);
        }
    }

    public String getTranslation(String code) {
        if (code != null && strings != null) {
            return strings.get(code);
        }
        return null;
    }

    public ArrayList<String> getTranslatedKeys() {
        // Returns a copy of the keys in unspecified HashMap order, or null if setTranslatedString
        // was never called.
        if (strings != null) {
            return new ArrayList<String>(strings.keySet());
        }
        return null;
    }
}
