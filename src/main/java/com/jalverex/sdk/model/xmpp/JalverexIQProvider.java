/*
 * Parses a Jalverex request or event IQ child element into a JalverexIQ that wraps a
 * JalverexEvent. The type, code and freq attributes are read from the opening tag. The parser then
 * advances to a closing request or event tag, turning the text of any json element in the
 * urn:xmpp:json:0 namespace into a JSONArray or JSONObject. type becomes the event name, code its
 * subname, freq an entry in its attributes, and the JSON its data. setEvent then copies these into
 * the IQ's fields.
 */
package com.jalverex.sdk.model.xmpp;

import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.model.JalverexEvent;

import java.util.HashMap;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class JalverexIQProvider extends IQProvider {
    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws Exception {
        String name = parser.getName();
        String nspace = parser.getNamespace();
        String type = null;
        String code = null;
        String freq = null;
        Object data = null;
        boolean done = false;

        // Only a request or event element in the Jalverex namespace has its attributes read;
        // otherwise type, code and freq stay null.
        if ((name.equals("request") || name.equals("event")) && nspace.equals("http://jalverex.org/xmpp")) {
            type = parser.getAttributeValue("", "type");
            code = parser.getAttributeValue("", "code");
            freq = parser.getAttributeValue("", "freq");
        }

        // Other elements are passed over. If several json elements appear, the last one that
        // parses supplies the data.
        while (!done) {
            int eventType = parser.next();
            String tagName = parser.getName();
            String tagNspace = parser.getNamespace();

            if (eventType == XmlPullParser.START_TAG) {
                if (tagName.equals("json") && tagNspace.equals("urn:xmpp:json:0")) {
                    // nextText leaves the parser on the json end tag, so the next loop pass
                    // continues after it.
                    String text = parser.nextText();
                    if (text != null) {
                        // A leading bracket selects a JSON array, anything else an object. Text
                        // that fails to parse is logged and leaves data as it was, null on the
                        // first json element.
                        boolean isArray = text.startsWith("[");
                        try {
                            data = isArray ? new JSONArray(text) : new JSONObject(text);
                        } catch (Exception e) {
                            JalverexLog.VDLog("JalverexSDK", "Error parsing json " + text);
                        }
                    } else {
                        JalverexLog.VDLog("JalverexSDK", "Error parsing json " + text);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // The first closing tag named request or event ends the loop.
                if (parser.getName().equals("request") || tagName.equals("event")) {
                    done = true;
                }
            }
        }
        JalverexEvent event = new JalverexEvent();
        event.eventName = type;
        event.eventSubname = code;
        // The map is created only when the event does not already have one.
        if (event.attributes == null) {
            event.attributes = new HashMap<String, Object>();
        }
        if (freq != null) {
            event.attributes.put("freq", freq);
        }
        event.eventData = data;

        // The opening element's name becomes the IQ's element name, so request and event IQs
        // serialize under their own names.
        JalverexIQ iq = new JalverexIQ(name);
        iq.setEvent(event);

        return iq;
    }
}
