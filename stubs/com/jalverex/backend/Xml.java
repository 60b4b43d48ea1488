// Stand-in for the SDK's backend (REST + XMPP + the agent), not the real service: the small XML
// element, stream reader and escaping the stand-in's XMPP side uses (plain JDK, no parser library).
package com.jalverex.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One XML element as read from the stream: local name, resolved namespace, attributes, children
 * and text. Top-level elements (stanzas) also keep their raw text as received.
 */
public final class Xml {
    static final String STREAM_OPEN = "stream:stream";
    static final String STREAM_END = "/stream:stream";

    final String qname;
    final Map<String, String> attributes = new LinkedHashMap<>();
    final List<Xml> children = new ArrayList<>();
    final StringBuilder text = new StringBuilder();
    Xml parent;
    String raw;

    Xml(String qname) {
        this.qname = qname;
    }

    /** The local name, e.g. "composing" for a chat state element. */
    public String name() {
        int colon = qname.indexOf(':');
        return colon < 0 ? qname : qname.substring(colon + 1);
    }

    /** The namespace: its own xmlns (or its prefix's), else the enclosing element's. */
    public String namespace() {
        int colon = qname.indexOf(':');
        String key = colon < 0 ? "xmlns" : "xmlns:" + qname.substring(0, colon);
        for (Xml e = this; e != null; e = e.parent) {
            String ns = e.attributes.get(key);
            if (ns != null) {
                return ns;
            }
        }
        return null;
    }

    public String attr(String name) {
        return attributes.get(name);
    }

    /** The text directly inside this element, entities decoded. */
    public String text() {
        return text.toString();
    }

    public List<Xml> children() {
        return Collections.unmodifiableList(children);
    }

    /** The first child with this local name, or null. */
    public Xml child(String name) {
        for (Xml c : children) {
            if (c.name().equals(name)) {
                return c;
            }
        }
        return null;
    }

    /** The first child with this local name and namespace, or null. */
    public Xml child(String name, String namespace) {
        for (Xml c : children) {
            if (c.name().equals(name) && namespace.equals(c.namespace())) {
                return c;
            }
        }
        return null;
    }

    /** The raw text of a stanza as it was received (null for inner elements). */
    public String raw() {
        return raw;
    }

    @Override
    public String toString() {
        return raw != null ? raw : "<" + qname + " " + attributes + ">" + text;
    }

    /** Escapes text and attribute values (both quote kinds). */
    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    static String unesc(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder b = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0 || semi - i > 10) {
                // Not an entity: kept as it is.
                b.append(c);
                i++;
                continue;
            }
            String ent = s.substring(i + 1, semi);
            String rep = null;
            if (ent.equals("lt")) rep = "<";
            else if (ent.equals("gt")) rep = ">";
            else if (ent.equals("amp")) rep = "&";
            else if (ent.equals("quot")) rep = "\"";
            else if (ent.equals("apos")) rep = "'";
            else if (ent.startsWith("#")) {
                try {
                    int cp = ent.startsWith("#x") ? Integer.parseInt(ent.substring(2), 16) : Integer.parseInt(ent.substring(1));
                    rep = new String(Character.toChars(cp));
                } catch (RuntimeException e) {
                    rep = null;
                }
            }
            if (rep == null) {
                b.append(c);
                i++;
            } else {
                b.append(rep);
                i = semi + 1;
            }
        }
        return b.toString();
    }

    /**
     * Reads an XMPP stream: each call gives the stream header (name STREAM_OPEN), one whole
     * top-level element, the stream's end (STREAM_END) or null at the end of input. It reads one
     * byte at a time, so nothing past the element is consumed (STARTTLS switches the socket
     * right after one).
     */
    static final class Reader {
        private final InputStream in;
        private Xml stream;
        private Xml current;
        private ByteArrayOutputStream rawBytes;

        Reader(InputStream in) {
            this.in = in;
        }

        Xml next() throws IOException {
            ByteArrayOutputStream piece = new ByteArrayOutputStream();
            while (true) {
                int b = in.read();
                if (b < 0) {
                    return null;
                }
                if (b != '<') {
                    piece.write(b);
                    continue;
                }
                int first = in.read();
                if (first < 0) {
                    return null;
                }
                if (current != null && !startsTag(first)) {
                    // A bare '<' in text: kept as text.
                    piece.write(b);
                    piece.write(first);
                    continue;
                }
                if (current != null && piece.size() > 0) {
                    current.text.append(unesc(piece.toString("UTF-8")));
                }
                if (rawBytes != null) {
                    piece.writeTo(rawBytes);
                }
                piece.reset();
                String tag = readTag(first);
                if (tag.startsWith("?") || tag.startsWith("!")) {
                    continue;
                }
                if (rawBytes != null) {
                    rawBytes.write('<');
                    rawBytes.write(tag.getBytes(StandardCharsets.UTF_8));
                    rawBytes.write('>');
                }
                if (tag.startsWith("/")) {
                    String name = tag.substring(1).trim();
                    if (current == null) {
                        if (name.equals(STREAM_OPEN)) {
                            return new Xml(STREAM_END);
                        }
                        continue;
                    }
                    Xml done = current;
                    current = current.parent == stream ? null : current.parent;
                    if (current == null) {
                        return finish(done);
                    }
                    continue;
                }
                boolean empty = tag.endsWith("/");
                Xml e = parseTag(empty ? tag.substring(0, tag.length() - 1) : tag);
                if (e.qname.equals(STREAM_OPEN)) {
                    // A new stream header (after STARTTLS or SASL) starts over.
                    stream = e;
                    current = null;
                    rawBytes = null;
                    return e;
                }
                if (current == null) {
                    rawBytes = new ByteArrayOutputStream();
                    rawBytes.write('<');
                    rawBytes.write(tag.getBytes(StandardCharsets.UTF_8));
                    rawBytes.write('>');
                    e.parent = stream;
                } else {
                    e.parent = current;
                    current.children.add(e);
                }
                if (empty) {
                    if (current == null) {
                        return finish(e);
                    }
                } else {
                    current = e;
                }
            }
        }

        private Xml finish(Xml e) {
            e.raw = new String(rawBytes.toByteArray(), StandardCharsets.UTF_8);
            rawBytes = null;
            return e;
        }

        private static boolean startsTag(int c) {
            return Character.isLetter(c) || c == '/' || c == '?' || c == '!' || c == '_' || c == ':';
        }

        /** Reads up to the '>' that ends the tag (not one inside a quoted value). */
        private String readTag(int first) throws IOException {
            ByteArrayOutputStream tag = new ByteArrayOutputStream();
            int quote = 0;
            int b = first;
            boolean have = true;
            while (true) {
                if (!have) {
                    b = in.read();
                }
                have = false;
                if (b < 0) {
                    throw new IOException("end of stream inside a tag");
                }
                if (quote == 0 && b == '>') {
                    String s = tag.toString("UTF-8");
                    // A comment may hold '>' before its end.
                    if (s.startsWith("!--") && !s.endsWith("--")) {
                        tag.write(b);
                        continue;
                    }
                    return s;
                }
                if (quote == 0 && (b == '\'' || b == '"')) {
                    quote = b;
                } else if (b == quote) {
                    quote = 0;
                }
                tag.write(b);
            }
        }

        private static Xml parseTag(String tag) {
            int i = 0;
            int n = tag.length();
            while (i < n && !Character.isWhitespace(tag.charAt(i))) {
                i++;
            }
            Xml e = new Xml(tag.substring(0, i));
            while (i < n) {
                while (i < n && Character.isWhitespace(tag.charAt(i))) {
                    i++;
                }
                int eq = tag.indexOf('=', i);
                if (eq < 0) {
                    break;
                }
                String name = tag.substring(i, eq).trim();
                int q = eq + 1;
                while (q < n && Character.isWhitespace(tag.charAt(q))) {
                    q++;
                }
                if (q >= n) {
                    break;
                }
                char quote = tag.charAt(q);
                int end = tag.indexOf(quote, q + 1);
                if (end < 0) {
                    break;
                }
                e.attributes.put(name, unesc(tag.substring(q + 1, end)));
                i = end + 1;
            }
            return e;
        }
    }
}
