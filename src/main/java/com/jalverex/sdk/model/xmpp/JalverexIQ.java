package com.jalverex.sdk.model.xmpp;

import com.jalverex.sdk.model.JalverexEvent;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;

/**
 * IQ carrying a Jalverex event. The type and optional code become attributes of the child element,
 * and the payload goes as JSON text inside a json element.
 */
public class JalverexIQ extends IQ implements ExtensionElement {
    private static String XMLNS = "http://jalverex.org/xmpp";
    private String NAME = "request";

    protected Object data;
    protected String name;
    protected String subname;
    protected String id;

    public JalverexEvent event;

    public JalverexIQ(String name) {
        super(name);
        // The element name comes from this argument. The copy constructor keeps the default of
        // request.
        NAME = name;
    }

    public JalverexIQ(IQ iq) {
        super(iq);
    }

    public void setEvent(JalverexEvent event) {
        this.event = event;
        // A null event stores the reference but leaves the earlier id, name, subname and data
        // unchanged.
        if (this.event != null) {
            this.id = event.packetID;
            this.name = event.eventName;
            this.subname = event.eventSubname;
            this.data = event.eventData;
        }
    }

    // Called on Smack serialization
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder content) {
        IQChildElementXmlStringBuilder xml = new IQChildElementXmlStringBuilder(this);
        xml.attribute("type", name);

        if (subname != null) {
            xml.attribute("code", subname);
        }
        xml.rightAngleBracket();

        xml.halfOpenElement("json").attribute("xmlns", "urn:xmpp:json:0").rightAngleBracket();

        // With no data the json element still holds an empty object. The JSON text is escaped for XML.
        xml.escape(data != null ? data.toString() : "{}");
        xml.closeElement("json");

        return xml;
    }

    @Override
    public String getNamespace() {
        return XMLNS;
    }

    @Override
    public String getElementName() {
        return NAME;
    }
}
