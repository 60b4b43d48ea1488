/*
 * Resolves the SDK's UI strings by merging up to four sources into one cached table for the
 * current language. The sources are strings from the configuration manager, localizations the app
 * registers, defaults parsed from a bundled JSON resource, and English defaults.
 * getLocalizedString drives everything: it asks getMergedLocalization, which loads the bundled
 * defaults on first use and then walks every key of the English default table, picking one value
 * per key by fixed precedence. The merged table stays cached until resetLocalization rebuilds it,
 * so later changes to language, remote or registered strings go unseen until then. All state lives
 * in the one shared instance from manager().
 */
package com.jalverex.sdk.internal;

import android.content.res.Resources;

import com.jalverex.sdk.R;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.JalverexLocalization;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class JalverexLocalizationManager {
    /**
     * Created lazily by manager(); the synchronized method keeps concurrent first callers from
     * creating two instances.
     */
    private static JalverexLocalizationManager sInstance;
    /**
     * Localizations registered by the app through addLocalization, keyed by their language code;
     * null until the first registration.
     */
    private HashMap<String,JalverexLocalization> localStrings;
    /**
     * Tables parsed from the bundled resource, keyed by the language codes found in the JSON; null
     * until loaded, and it stays null while loading fails, which makes getMergedLocalization retry
     * the load on every call.
     */
    private HashMap<String,JalverexLocalization> defaultStrings;
    /**
     * Cached result of the merge; null means it is rebuilt on the next access.
     */
    private JalverexLocalization mergedLocalization;

    public static synchronized JalverexLocalizationManager manager() {
        if (sInstance == null) {
            sInstance = new JalverexLocalizationManager();
        }
        return sInstance;
    }

    // loads the default languages from the bundled strings resource
    private void initDefaultStrings() {
        // A failed load leaves defaultStrings null; the log line is the only signal, and
        // getMergedLocalization tries again on its next call.
        defaultStrings = getDefaultLanguages();
        if (defaultStrings == null) {
            JalverexLog.VELog("Jalverex SDK - Failed to load default strings");
            return;
        }
    }

    /**
     * Builds an English table in code and stores it under "en" through setDefaultLocalization,
     * replacing any "en" table loaded from the resource; the keys it sets become the key set every
     * merge iterates.
     */
    private void setEnglish() {
        JalverexLocalization jalverexLocalization = new JalverexLocalization("en");
        jalverexLocalization.setTranslatedString("sidetab_text", "Live help");

        jalverexLocalization.setTranslatedString("button_ok", "OK");
        jalverexLocalization.setTranslatedString("button_no", "No");
        jalverexLocalization.setTranslatedString("button_cancel", "Cancel");

        jalverexLocalization.setTranslatedString("chat_connecting", "Connecting...");

        jalverexLocalization.setTranslatedString("agent", "Agent");
        jalverexLocalization.setTranslatedString("button_send", "Send");

        jalverexLocalization.setTranslatedString("agent_online", "is online");
        jalverexLocalization.setTranslatedString("agent_offline", "is offline");

        jalverexLocalization.setTranslatedString("agent_waiting_message", "Waiting for an agent");
        jalverexLocalization.setTranslatedString("button_minimize", "Minimize");
        jalverexLocalization.setTranslatedString("button_close", "End");
        jalverexLocalization.setTranslatedString("alert_chat_cleared_message", "The chat has been closed. Thank you.");
        jalverexLocalization.setTranslatedString("agent_waiting_transfer_message", "Transfer in progress");
        jalverexLocalization.setTranslatedString("alert_location_request_title", "Location Request");
        jalverexLocalization.setTranslatedString("alert_location_request_message", "Do you want to allow the agent to see your location?");
        jalverexLocalization.setTranslatedString("alert_location_settings_title", "Location Service is Disabled");
        jalverexLocalization.setTranslatedString("alert_location_settings_message", "To enable, please go to Settings and turn on Location Services.");
        jalverexLocalization.setTranslatedString("alert_location_settings_btn_settings", "Settings");

        jalverexLocalization.setTranslatedString("alert_screenshot_request_title", "Screenshot Request");
        jalverexLocalization.setTranslatedString("alert_screenshot_request_message", "Do you want to allow the agent to see your screen?");

        jalverexLocalization.setTranslatedString("alert_chat_unavailable_message", "The chat is not currently available.");
        jalverexLocalization.setTranslatedString("alert_chat_unavailable_button_ok", "Retry");
        jalverexLocalization.setTranslatedString("alert_chat_unavailable_button_cancel", "End");

        jalverexLocalization.setTranslatedString("alert_contact_creation_failure_message", "There was an error establishing the contact. Please try again later.");
        jalverexLocalization.setTranslatedString("alert_contact_dissuasion_title", "Sorry");
        jalverexLocalization.setTranslatedString("alert_contact_dissuasion_message", "There are no available agents at the moment. Please try again later.");

        jalverexLocalization.setTranslatedString("alert_media_incoming_video_title", "Incoming video call");
        jalverexLocalization.setTranslatedString("alert_media_incoming_video_message", "The agent wants to start a video call");
        jalverexLocalization.setTranslatedString("alert_media_incoming_audio_title", "Incoming audio call");
        jalverexLocalization.setTranslatedString("alert_media_incoming_audio_message", "The agent wants to start an audio call");
        jalverexLocalization.setTranslatedString("alert_media_incoming_media_ok", "Accept");
        jalverexLocalization.setTranslatedString("alert_media_incoming_media_no", "No, thanks");
        jalverexLocalization.setTranslatedString("alert_media_incoming_media_audio_only", "Audio only");

        jalverexLocalization.setTranslatedString("alert_media_incoming_media_agentrejected_message", "Rejected by the agent");
        jalverexLocalization.setTranslatedString("alert_media_incoming_media_audioinprogress_message", "Audio call in progress.");
        jalverexLocalization.setTranslatedString("alert_media_incoming_media_error_message", "An error has occurred");
        jalverexLocalization.setTranslatedString("alert_media_incoming_media_waitingagent_message", "Waiting for the agent");
        jalverexLocalization.setTranslatedString("alert_media_incoming_media_connecting_message", "Establishing connection...");

        jalverexLocalization.setTranslatedString("button_attachment_choice_title", "Send a photo");
        jalverexLocalization.setTranslatedString("button_attachment_camera_roll", "Photo Library");
        jalverexLocalization.setTranslatedString("button_attachment_camera_take", "Take Photo");
        jalverexLocalization.setTranslatedString("button_attachment_cancel", "Cancel");
        jalverexLocalization.setTranslatedString("button_attachment_resend_alert_title", "Do you want to try again?");
        jalverexLocalization.setTranslatedString("button_attachment_resend_button_title", "Resend");
        jalverexLocalization.setTranslatedString("button_attachment_open_alert_title", "Do you want to open the file?");

        setDefaultLocalization(jalverexLocalization, "en");
    }

    /**
     * Italian counterpart of setEnglish, stored under "it"; keys it lacks fall back to the English
     * default during a merge.
     */
    private void setItalian() {
        JalverexLocalization jalverexLocalization = new JalverexLocalization("it");
        jalverexLocalization.setTranslatedString("sidetab_text", "Aiuto");

        jalverexLocalization.setTranslatedString("button_ok", "OK");
        jalverexLocalization.setTranslatedString("button_no", "No");
        jalverexLocalization.setTranslatedString("button_cancel", "Annulla");

        jalverexLocalization.setTranslatedString("chat_connecting", "In connessione...");

        jalverexLocalization.setTranslatedString("agent", "L'agente");
        jalverexLocalization.setTranslatedString("button_send", "Invia");

        jalverexLocalization.setTranslatedString("agent_online", "è in linea.");
        jalverexLocalization.setTranslatedString("agent_offline", "si è disconnesso.");

        jalverexLocalization.setTranslatedString("agent_waiting_message", "In attesa di un agente");
        jalverexLocalization.setTranslatedString("button_minimize", "Riduci");
        jalverexLocalization.setTranslatedString("button_close", "Fine");
        jalverexLocalization.setTranslatedString("alert_chat_cleared_message", "La chat è conclusa. Grazie.");
        jalverexLocalization.setTranslatedString("agent_waiting_transfer_message", "Trasferimento in corso");
        jalverexLocalization.setTranslatedString("alert_location_request_title", "Richiesta di localizzazione");
        jalverexLocalization.setTranslatedString("alert_location_request_message", "Vuoi che l'agente veda la tua posizione?");
        jalverexLocalization.setTranslatedString("alert_location_settings_title", "Servizi di localizzazione disabilitati");
        jalverexLocalization.setTranslatedString("alert_location_settings_message", "Per abilitarli vai su Impostazioni e attiva il servizio di localizzazione.");
        jalverexLocalization.setTranslatedString("alert_location_settings_btn_settings", "Impostazioni");
        jalverexLocalization.setTranslatedString("alert_screenshot_request_title", "Richiesta di cattura schermo");
        jalverexLocalization.setTranslatedString("alert_screenshot_request_message", "Vuoi che l'agente veda lo schermo del tuo dispositivo?");
        jalverexLocalization.setTranslatedString("alert_chat_unavailable_message", "La chat non è al momento disponibile.");
        jalverexLocalization.setTranslatedString("alert_chat_unavailable_button_ok", "Riprova");
        jalverexLocalization.setTranslatedString("alert_chat_unavailable_button_cancel", "Annulla");
        jalverexLocalization.setTranslatedString("alert_contact_creation_failure_message", "Non è stato possibile creare un contatto. Riprova più tardi.");
        jalverexLocalization.setTranslatedString("alert_contact_dissuasion_title", "Ci dispiace");
        jalverexLocalization.setTranslatedString("alert_contact_dissuasion_message", "Non ci sono operatori disponibili al momento. Riprova più tardi.");

        jalverexLocalization.setTranslatedString("alert_media_incoming_video_title", "Videochiamata in ingresso");
        jalverexLocalization.setTranslatedString("alert_media_incoming_video_message", "L'agente vuole effettuare una videochiamata");
        jalverexLocalization.setTranslatedString("alert_media_incoming_audio_title", "Chiamata audio in ingresso");
        jalverexLocalization.setTranslatedString("alert_media_incoming_audio_message", "L'agente vuole effettuare una chiamata audio");
        jalverexLocalization.setTranslatedString("alert_media_incoming_media_ok", "Accetta");
        jalverexLocalization.setTranslatedString("alert_media_incoming_media_no", "No, grazie");
        jalverexLocalization.setTranslatedString("alert_media_incoming_media_audio_only", "Solo audio");
        jalverexLocalization.setTranslatedString("alert_media_incoming_media_agentrejected_message", "Rifiutata dall'agente");
        jalverexLocalization.setTranslatedString("alert_media_incoming_media_audioinprogress_message", "Chiamata audio in corso.");
        jalverexLocalization.setTranslatedString("alert_media_incoming_media_error_message", "Si è verificato un errore");
        jalverexLocalization.setTranslatedString("alert_media_incoming_media_waitingagent_message", "In attesa dell'agente");
        jalverexLocalization.setTranslatedString("alert_media_incoming_media_connecting_message", "Collegamento in corso...");

        jalverexLocalization.setTranslatedString("button_attachment_choice_title", "Invia una foto");
        jalverexLocalization.setTranslatedString("button_attachment_camera_roll", "Scegli foto esistente");
        jalverexLocalization.setTranslatedString("button_attachment_camera_take", "Scatta foto");
        jalverexLocalization.setTranslatedString("button_attachment_cancel", "Annulla");
        jalverexLocalization.setTranslatedString("button_attachment_resend_alert_title", "Vuoi provare nuovamente ad inviare il file?");
        jalverexLocalization.setTranslatedString("button_attachment_resend_button_title", "Riprova");
        jalverexLocalization.setTranslatedString("button_attachment_open_alert_title", "Vuoi aprire il file?");

        setDefaultLocalization(jalverexLocalization, "it");
    }

    /**
     * Exact code first, then its first two characters, so "it_IT" finds the "it" table when there
     * is no "it_IT" entry; returns null when nothing matches or the defaults are not loaded.
     */
    private JalverexLocalization getDefaultLocalization(String language) {
        if (defaultStrings != null) {
            JalverexLocalization jalverexLocalization = defaultStrings.get(language);

            // fall back to the two-letter language code
            if (jalverexLocalization == null) {
                // A code of two characters or fewer has no shorter form to try, so a missing "en"
                // simply yields null.
                if (language.length() > 2) {
                    String newLanguage = language.substring(0, 2);
                    jalverexLocalization =  defaultStrings.get(newLanguage);
                }
            }

            return jalverexLocalization;
        }
        return null;
    }

    /**
     * Same two-step lookup as getDefaultLocalization, over the tables the app registered.
     */
    private JalverexLocalization getLocalLocalization(String language) {
        if (localStrings != null) {
            JalverexLocalization jalverexLocalization = localStrings.get(language);

            // fall back to the two-letter language code
            if (jalverexLocalization == null) {
                if (language.length() > 2) {
                    String newLanguage = language.substring(0, 2);
                    jalverexLocalization =  localStrings.get(newLanguage);
                }
            }

            return jalverexLocalization;
        }
        return null;
    }

    /**
     * Creates the map on demand so it works before the resource load has run; a null table or
     * language is ignored, and an existing entry for the same code is replaced.
     */
    private void setDefaultLocalization(JalverexLocalization jalverexLocalization, String language) {
        if (defaultStrings == null) {
            defaultStrings = new HashMap<String, JalverexLocalization>();
        }

        if (jalverexLocalization != null && language != null) {
            defaultStrings.put(language, jalverexLocalization);
        }
    }

    /**
     * Stores an app-supplied table under its own language code, replacing one already registered
     * for that code; null tables and tables without a language are dropped. The cached merge is
     * not touched, so the new strings only appear after the next rebuild, such as one done by
     * resetLocalization.
     */
    public void addLocalization(JalverexLocalization jalverexLocalization) {
        if (localStrings == null) {
            localStrings = new HashMap<String, JalverexLocalization>();
        }

        if (jalverexLocalization != null && jalverexLocalization.getLanguage() != null) {
            localStrings.put(jalverexLocalization.getLanguage(), jalverexLocalization);
        }
    }

    /**
     * Returns the merged translation, or the key itself when the merged table has no entry, so a
     * missing "foo_title" displays as "foo_title"; a null key returns null.
     */
    public String getLocalizedString(String key) {
        String localizedString = null;
        // Builds and caches the merged table on the first call.
        JalverexLocalization currentLocalization = getMergedLocalization();
        if (currentLocalization != null) {
            if (key != null) {
                localizedString = currentLocalization.getTranslation(key);
                if (localizedString == null) {
                    localizedString = key;
                }
            }
        }
        return localizedString;
    }

    // read remote localization strings from configuration
    private JalverexLocalization getRemoteLocalization() {
        JalverexLocalization localization = null;
        // The full current code is passed as is; this method does no two-letter fallback of its
        // own.
        String lang = JalverexUtils.getCurrentLang();
        HashMap<String, String> remoteLocalization = JalverexConfigurationManager.manager().getLangStrings(lang);

        // A null or empty map yields null, which makes the merge skip this source.
        if (remoteLocalization != null && remoteLocalization.keySet().size() > 0) {
            localization = new JalverexLocalization(lang);
            // Only keys known from the English defaults are copied; remote entries under any other
            // key are ignored.
            Iterator<String> keys = allTranslationKeys().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                String translation = remoteLocalization.get(key);
                if (translation != null) {
                    localization.setTranslatedString(key, translation);
                }
            }
        }

        return localization;
    }

    /**
     * The English default table defines the complete key set; without it the list is empty, the
     * merged table ends up empty and every lookup returns its key.
     */
    private ArrayList<String> allTranslationKeys() {
        JalverexLocalization english = getDefaultLocalization("en");
        return english != null ? english.getTranslatedKeys() : new ArrayList<String>();
    }

    // drops the cached merged strings and rebuilds them
    public void resetLocalization() {
        // Nothing happens when no merge is cached yet, because the next getLocalizedString builds
        // one lazily anyway.
        if (mergedLocalization != null) {
            mergedLocalization = null;
            JalverexLocalization ret = getMergedLocalization(); // rebuilds and caches the merged strings
        }
    }

    /**
     * If the defaults are still unloaded, the load is retried and the cache dropped, so an empty
     * table built while loading failed is not kept once loading succeeds. Otherwise an existing
     * cache is returned unchanged.
     */
    private JalverexLocalization getMergedLocalization() {
        if (defaultStrings == null) {
            initDefaultStrings();
            mergedLocalization = null;
        }

        if (mergedLocalization == null) {

            // The language is read once per build, so a language change is picked up only on the
            // next rebuild.
            final String lang = JalverexUtils.getCurrentLang();
            mergedLocalization = new JalverexLocalization(lang);

            JalverexLocalization defLocalaization = getDefaultLocalization(lang);
            JalverexLocalization localLocalaization = getLocalLocalization(lang);
            JalverexLocalization remoteLocalaization = getRemoteLocalization();
            JalverexLocalization englishLocalaization = getDefaultLocalization("en");

            // Per key the precedence is remote string, then app-registered string, then the
            // bundled default for the language, then bundled English. Trace for "button_send" in
            // "it" with a bundled value "Invia": no remote map and no registered "it" table leave
            // "Invia"; a registered value "Manda" replaces it, and a remote value "Spedisci"
            // replaces both.
            for (String key : allTranslationKeys()) {
                String translation = defLocalaization != null ? defLocalaization.getTranslation(key) : null;

                if (translation == null) {
                    translation = englishLocalaization != null ? englishLocalaization.getTranslation(key) : key;
                }

                // The registered table is consulted only when the remote table has no entry for
                // this key.
                String remoteTranslation = remoteLocalaization != null ? remoteLocalaization.getTranslation(key) : null;
                if (remoteTranslation == null) {
                    remoteTranslation = localLocalaization != null ? localLocalaization.getTranslation(key) : null;
                    if (remoteTranslation != null) {
                        translation = remoteTranslation;
                    }
                } else {
                    translation = remoteTranslation;
                }

                if (translation != null) {
                    mergedLocalization.setTranslatedString(key, translation);
                }
            }
        }
        return mergedLocalization;
    }

    /**
     * Reads the whole bundled raw resource as text and parses it as a JSON array; returns null
     * when no Resources are available or when parsing throws, since the exception is swallowed.
     */
    private JSONArray getDefaultStrings() {
        Resources resources = JalverexUtils.getResources();
        if (resources != null) {
            InputStream in_s = resources.openRawResource(R.raw.jalverex_android_sdk_strings);

            Scanner scanner = new Scanner(in_s);
            // The \A delimiter matches only at the start of input, so next() returns the entire
            // stream as one token.
            String result = scanner.useDelimiter("\\A").next();
            scanner.close();
            JSONArray ret = null;
            try {
                ret = new JSONArray( result );
            } catch (Exception e) { }
            return ret;
        }
        return null;
    }

    /**
     * Builds one table per language from the bundled array. Each element carries an "id" (the
     * string key) and a "values" object that maps a language code to an object with a "value"
     * field. For example, {"id":"button_ok","values":{"en":{"value":"OK"}}} puts "OK" under
     * button_ok in the "en" table.
     */
    private HashMap<String,JalverexLocalization> getDefaultLanguages() {
        JSONArray defaultStrings = getDefaultStrings();
        if (defaultStrings == null) {
            JalverexLog.VELog("Jalverex SDK - getDefaultLanguages cannot load default strings");
            return null;
        }

        HashMap<String,JalverexLocalization> ret = new HashMap<String,JalverexLocalization>();

        for (int i=0; i < defaultStrings.length(); i++) {
            JSONObject localeStringJSON = (JSONObject) JalverexUtils.getObjectFromJSONArray(defaultStrings, i);
            String id = JalverexUtils.getJSONString(localeStringJSON, "id");
            JSONObject valuesJSON = JalverexUtils.getJSONObject(localeStringJSON, "values");

            if (valuesJSON != null) {
                for (Iterator it = valuesJSON.keys(); it.hasNext();) {
                    String language = (String) it.next();

                    // A language gets its table the first time any element names it, even when
                    // that element's value is empty.
                    if (!ret.containsKey(language)) {
                        ret.put(language, new JalverexLocalization(language));
                    }
                    JalverexLocalization locale = ret.get(language);
                    JSONObject localeValue = JalverexUtils.getJSONObject(valuesJSON, language);
                    String value = JalverexUtils.getJSONString(localeValue, "value");
                    // Null or empty values are skipped, so for a language other than English that
                    // key falls back to the English value during the merge.
                    if (value != null && !"".equals(value)) {
                        locale.setTranslatedString(id, value);
                    }
                }
            }
        }
        return ret;
    }
}
