/*
 * Static helpers for the XMPP layer: they detect receipt and chat-state extensions by namespace,
 * build a delivery receipt answering a stanza and build a composing message. The connection's
 * listeners use them to decide which messages get receipts and which count as typing.
 */
package com.jalverex.sdk.internal;

import com.jalverex.sdk.model.xmpp.JalverexXMPPMessage;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

public class JalverexXMPPUtils {
    /**
     * from and to are swapped, and the original stanza id is set on both the receipt message and
     * its DeliveryReceipt so the sender can match it.
     */
    public static Message generateReceipt(Stanza stanza) {
        Message receipt = new Message();

        receipt.setFrom(stanza.getTo());
        receipt.setTo(stanza.getFrom());
        receipt.setStanzaId(stanza.getStanzaId());

        DeliveryReceipt dr = new DeliveryReceipt(stanza.getStanzaId());
        receipt.addExtension(dr);

        return receipt;
    }

    /**
     * A chat message carrying a "ts" attribute of current epoch milliseconds and a composing
     * state; no recipient is set here.
     */
    public static JalverexXMPPMessage generateIsTyping() {
        Message message = new Message();

        message.setType(Message.Type.chat);

        JalverexXMPPMessage xmppMsg = new JalverexXMPPMessage(message);

        xmppMsg.addAttribute("ts", "" + System.currentTimeMillis());
        ChatStateExtension chatStateExtension = new ChatStateExtension(ChatState.composing);

        xmppMsg.addExtension(chatStateExtension);

        return xmppMsg;
    }

    // is the packet a read receipt?
    public static boolean isReceipt(Stanza packet) {
        // Matches on namespace alone, so any extension in the receipts namespace counts.
        return (packet.getExtension("urn:xmpp:receipts") != null);
    }

    // does the packet have a chat state?
    public static boolean hasChatState(Stanza packet) {
        return (packet.getExtension("http://jabber.org/protocol/chatstates") != null);
    }

    // is the packet an typing state?
    public static boolean isTyping(Stanza packet) {
        String name = null;

        ExtensionElement chatStateExtension = packet.getExtension("http://jabber.org/protocol/chatstates");
        if (null != chatStateExtension) {
            name = chatStateExtension.getElementName();
        }

        // Only the composing state returns true; a "paused" element, for example, returns false.
        return (null != name && name.equals(ChatState.composing.name()));
    }

}
