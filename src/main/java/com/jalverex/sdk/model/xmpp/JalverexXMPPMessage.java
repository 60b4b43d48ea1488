/*
 * Presents a Smack Message as a Stanza whose serialized form carries a Jalverex message type, chat
 * by default, plus optional extra attributes. The constructor copies the wrapped message's
 * extensions onto this stanza, and addExtension keeps both sides in step. getBody and getExtension
 * read from the wrapped message. toXML serializes the wrapped message, removes its own type
 * attribute and rewrites the opening message tag. It returns null when no message was wrapped.
 */
package com.jalverex.sdk.model.xmpp;

import java.util.HashMap;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Wraps a Smack Message and rewrites the opening tag of its serialized form with a Jalverex type
 * and extra attributes.
 */
public class JalverexXMPPMessage extends Stanza {
    public JalverexXMPPMessage(Message message) {
        // A null type keeps the chat default.
        this(message, null);
    }

    public JalverexXMPPMessage(Message message, String type) {
        internalMessage = message;
        if(internalMessage != null) {
            for (ExtensionElement e: internalMessage.getExtensions()) {
                addExtension(e);
            }
        }
        if(type != null) {
            jalverexType = type;
        }
    }

    /**
     * Field initializers run before the constructor body whatever their position, so these
     * defaults are in place before the constructor assigns them.
     */
    private String jalverexType = "chat";
    private Message internalMessage = null;

    public String getBody() {
        return internalMessage != null ? internalMessage.getBody() : null;
    }

    @Override
    public ExtensionElement getExtension(String name) {
        return internalMessage != null ? internalMessage.getExtension(name) : null;
    }

    @Override
    public void addExtension(ExtensionElement ext) {
        // An extension whose element name and namespace are already present is not added again on
        // either side.
        if(!super.hasExtension(ext.getElementName(), ext.getNamespace())) {
            super.addExtension(ext);
        }
        if (internalMessage != null && !internalMessage.hasExtension(ext.getElementName(), ext.getNamespace())) {
            this.internalMessage.addExtension(ext);
        }
    }

    private HashMap<String, String> attributes;

    public void addAttribute(String name, String val) {
        if (attributes == null) {
            attributes = new HashMap<String, String>();
        }
        attributes.put(name, val);
    }

    @Override
    public CharSequence toXML(String enclosing) {
        if (internalMessage == null) {
            return null;
        }
        String xml = internalMessage.toXML(enclosing).toString();

        // For example, <message to='a' type='chat'> loses the wrapped message's type='chat' and
        // becomes <message type='chat' to='a' >.
        if (jalverexType != null) {
            // jalverexType starts as chat and is only ever replaced with a non-null value, so this
            // removal always runs. It matches only the single-quoted form.
            xml = xml.replace("type='" + internalMessage.getType() + "'", "");
        }

        String newHeader = "<message type='" + jalverexType + "' ";

        if (attributes != null) {
            for (String key : attributes.keySet()) {
                // Extra attributes use double quotes, their values go in as given, and they follow
                // HashMap iteration order.
                newHeader += (" " + key + "=\"" + attributes.get(key) + "\"");
            }
        }

        xml = xml.replace("<message ", newHeader);

        return xml;
    }

    @Override
    public String toString() {
        // With no wrapped message this falls back to an empty string.
        CharSequence xml = this.toXML(null);
        return xml != null ? xml.toString() : "";
    }
}
