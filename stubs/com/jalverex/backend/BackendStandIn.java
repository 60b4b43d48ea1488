// Stand-in for the SDK's backend (REST + XMPP + the agent), not the real service: a small working
// replacement started in-process by tests (or by main). It answers REST from the state its caller
// sets, keeps every request and stanza the SDK sends, and does what the agent does only when its
// caller says so; there is no canned conversation.
package com.jalverex.backend;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The backend the SDK talks to: HTTPS REST on a free port ({@link #server()} is what the plugin's
 * start gets as "server") and XMPP on port 5222, both with the localhost certificate in
 * {@link #KEYSTORE_FILE}. The test JVM trusts that certificate through
 * -Djavax.net.ssl.trustStore=&lt;KEYSTORE_FILE&gt; -Djavax.net.ssl.trustStorePassword=&lt;KEYSTORE_PASSWORD&gt;.
 */
public final class BackendStandIn {
    /** The PKCS12 keystore with the certificate for localhost (CN=localhost, SAN DNS:localhost, IP:127.0.0.1). */
    public static final String KEYSTORE_FILE = "stubs/com/jalverex/backend/localhost.p12";
    public static final String KEYSTORE_PASSWORD = "standin";
    /** System property naming another path for the keystore (default: KEYSTORE_FILE under user.dir). */
    public static final String KEYSTORE_PROPERTY = "jalverex.backend.keystore";
    public static final int XMPP_PORT = 5222;
    /** The agent's JID: what the agent's stanzas come from, and its from_id. */
    public static final String AGENT_JID = "agent@localhost/desk";

    private static final String NS = "http://jalverex.org/xmpp";

    private final RestServer rest = new RestServer(this);
    private final XmppServer xmpp = new XmppServer(this);
    private int restPort;

    // REST state, set by the caller and read by RestServer.
    volatile int availableAgents;
    volatile boolean refusing;
    private final JSONObject config = new JSONObject();
    private final JSONObject appearance = new JSONObject();
    final List<RestRequest> restRequests = new CopyOnWriteArrayList<>();
    final Map<String, JSONObject> contacts = new ConcurrentHashMap<>();
    final Set<String> clearedContacts = ConcurrentHashMap.newKeySet();
    final List<String> webrtcSessions = new CopyOnWriteArrayList<>();
    final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final Map<String, HostedFile> files = new ConcurrentHashMap<>();

    // XMPP state.
    final AtomicInteger failedLogins = new AtomicInteger();
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Map<String, JSONArray> protocolResponses = new ConcurrentHashMap<>();
    private volatile ProtocolHandler protocolHandler;
    private volatile boolean acceptMediaOffers = true;
    private volatile JSONObject agentCapabilities;
    private volatile JSONObject agentMedia;
    private volatile String agentNick;
    private volatile boolean agentIsBot;

    /**
     * Answers the SDK's protocol requests of a type the stand-in does not answer itself (not
     * Capabilities, MediaGet, MediaOffer or WebRTC), e.g. the WebRTC session id carrying SDP
     * ({@link #webrtcSessionIds()}). It answers with {@link #answerProtocol}, now or later.
     */
    public interface ProtocolHandler {
        /** Called on the XMPP reader thread; false has the request answered "unsupported". */
        boolean onRequest(String id, String type, Object payload);

        /** The SDK's answer to a protocol request the agent sent; called on the XMPP reader thread. */
        default void onResponse(String id, Object error, Object payload) {
        }
    }

    public BackendStandIn() {
        try {
            agentCapabilities = new JSONObject()
                    .put("Media", new JSONObject()
                            .put("Chat", new JSONObject().put("Engines", new JSONObject().put("Native", true)))
                            .put("Voice", new JSONObject().put("Engines", new JSONObject().put("WebRTC", true)))
                            .put("Video", new JSONObject().put("Engines", new JSONObject().put("WebRTC", true))));
            agentMedia = new JSONObject()
                    .put("Voice", new JSONObject().put("tx", false).put("rx", false))
                    .put("Video", new JSONObject().put("tx", false).put("rx", false));
            config.put("appearance", appearance);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ start / stop

    /** REST on a free port, XMPP on 5222. */
    public BackendStandIn start() throws IOException {
        return start(0, XMPP_PORT);
    }

    public BackendStandIn start(int restPort, int xmppPort) throws IOException {
        SSLContext ssl = sslContext();
        this.restPort = rest.start(ssl, restPort);
        try {
            xmpp.start(ssl, xmppPort);
        } catch (IOException e) {
            rest.stop();
            throw e;
        }
        return this;
    }

    public void stop() {
        rest.stop();
        xmpp.stop();
    }

    public int restPort() {
        return restPort;
    }

    /** "localhost:&lt;port&gt;", the plugin start's "server" value (the SDK puts https:// in front). */
    public String server() {
        return "localhost:" + restPort;
    }

    private static SSLContext sslContext() throws IOException {
        String path = System.getProperty(KEYSTORE_PROPERTY);
        File file = path != null ? new File(path) : new File(System.getProperty("user.dir"), KEYSTORE_FILE);
        try (InputStream in = new FileInputStream(file)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            // The default providers: under Robolectric that is Conscrypt, which also breaks the
            // JDK's own TLS there, so no provider is named.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            return ssl;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot load " + file, e);
        }
    }

    // ------------------------------------------------------------------ REST: state set by the caller

    /** state's "chat": agents available (0 = none). */
    public void setAvailableAgents(int count) {
        availableAgents = count;
    }

    /** While true every API call is answered 503. */
    public void setRefusing(boolean refuse) {
        refusing = refuse;
    }

    /** A flat config key (timeout, audio, video, autoStart, resume, mediaHook, baseURL, ...). */
    public void putConfig(String key, Object value) {
        synchronized (config) {
            try {
                config.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** A theme key (colour or position string) in config's object holding "theme". */
    public void putTheme(String key, String value) {
        putIn("theme", key, value);
    }

    /** A localized text in config's object holding "strings" ({lang:{key:text}}). */
    public void putString(String lang, String key, String text) {
        synchronized (config) {
            try {
                JSONObject strings = appearance.optJSONObject("strings");
                if (strings == null) {
                    strings = new JSONObject();
                    appearance.put("strings", strings);
                }
                JSONObject texts = strings.optJSONObject(lang);
                if (texts == null) {
                    texts = new JSONObject();
                    strings.put(lang, texts);
                }
                texts.put(key, text);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    private void putIn(String group, String key, String value) {
        synchronized (config) {
            try {
                JSONObject o = appearance.optJSONObject(group);
                if (o == null) {
                    o = new JSONObject();
                    appearance.put(group, o);
                }
                o.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    JSONObject configAnswer() throws JSONException {
        synchronized (config) {
            return new JSONObject(config.toString());
        }
    }

    // ------------------------------------------------------------------ REST: what the SDK sent

    /** One REST request as received. */
    public static final class RestRequest {
        public final String method;
        /** The raw path, /a/&lt;acctId&gt;/api/mobile/&lt;servId&gt;/&lt;name&gt;. */
        public final String path;
        /** The service name: config, state, log, new_contact, ... */
        public final String name;
        /** The raw query string, or null. */
        public final String query;
        /** Header values by lower-case name. */
        public final Map<String, String> headers;
        public final byte[] body;

        RestRequest(String method, String path, String name, String query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.name = name;
            this.query = query;
            this.headers = Collections.unmodifiableMap(headers);
            this.body = body;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** A query parameter, URL-decoded, or null. */
        public String param(String name) {
            if (query == null) {
                return null;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                if (k.equals(name)) {
                    try {
                        return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        return pair.substring(eq + 1);
                    }
                }
            }
            return null;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object, or null when it is not one. */
        public JSONObject json() {
            try {
                return body.length == 0 ? null : new JSONObject(bodyText());
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "");
        }
    }

    /** A file sent to attach. */
    public static final class Upload {
        public final String contactId;
        public final String ref;
        public final String description;
        public final String filename;
        public final String mimeType;
        public final byte[] data;
        /** Where the stand-in serves it. */
        public final String url;

        Upload(String contactId, String ref, String description, String filename, String mimeType, byte[] data, String url) {
            this.contactId = contactId;
            this.ref = ref;
            this.description = description;
            this.filename = filename;
            this.mimeType = mimeType;
            this.data = data;
            this.url = url;
        }
    }

    static final class HostedFile {
        final String mimeType;
        final byte[] data;

        HostedFile(String mimeType, byte[] data) {
            this.mimeType = mimeType;
            this.data = data;
        }
    }

    /** Every REST request, in arrival order. */
    public List<RestRequest> requests() {
        return new ArrayList<>(restRequests);
    }

    /** The requests to one service (config, state, log, new_contact, ...). */
    public List<RestRequest> requests(String name) {
        List<RestRequest> list = new ArrayList<>();
        for (RestRequest r : restRequests) {
            if (r.name.equals(name)) {
                list.add(r);
            }
        }
        return list;
    }

    /** The last request to one service, or null. */
    public RestRequest lastRequest(String name) {
        List<RestRequest> list = requests(name);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The contact ids new_contact gave out, with the body each was created with. */
    public Map<String, JSONObject> contacts() {
        return Collections.unmodifiableMap(contacts);
    }

    /** The session ids webrtc gave out (the protocol type of that session's SDP/ICE requests). */
    public List<String> webrtcSessionIds() {
        return new ArrayList<>(webrtcSessions);
    }

    /** A new WebRTC session: {id, servers:{username, password, urls}}, as webrtc answers it. */
    JSONObject newWebrtcSession() throws JSONException {
        String session = UUID.randomUUID().toString();
        webrtcSessions.add(session);
        JSONObject servers = new JSONObject()
                .put("username", "standin")
                .put("password", UUID.randomUUID().toString().replace("-", ""))
                .put("urls", new JSONArray().put("stun:localhost:3478"));
        return new JSONObject().put("id", session).put("servers", servers);
    }

    public List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    /** Serves data at https://localhost:&lt;port&gt;/files/&lt;n&gt;/&lt;filename&gt; and answers that URL. */
    public String hostFile(String filename, String mimeType, byte[] data) {
        String key = UUID.randomUUID().toString().replace("-", "") + "/" + (filename != null ? filename : "file");
        files.put(key, new HostedFile(mimeType, data));
        return "https://localhost:" + restPort + "/files/" + key;
    }

    HostedFile hostedFile(String key) {
        return files.get(key);
    }

    /** After attach: the attachment event (same meta.ref) to the contact that uploaded. */
    void afterUpload(String contactId, JSONObject event) {
        XmppServer.Session s = xmpp.forContact(contactId);
        if (s != null) {
            try {
                s.write(eventIq("set", id(), "attachment", null, null, event.toString()));
            } catch (IOException ignored) {
                // the contact went away
            }
        }
    }

    // ------------------------------------------------------------------ XMPP: what the SDK sent

    /** One stanza the SDK sent, as received. */
    public static final class Received {
        /** iq, message or presence. */
        public final String kind;
        public final String type;
        public final String id;
        /** The raw XML text. */
        public final String xml;
        public final Xml element;

        Received(Xml e) {
            kind = e.name();
            type = e.attr("type");
            id = e.attr("id");
            xml = e.raw();
            element = e;
        }

        /** A message's body, or null. */
        public String body() {
            Xml b = element.child("body");
            return b != null ? b.text() : null;
        }

        /** A message's &lt;raw&gt; JSON, or null. */
        public JSONObject raw() {
            Xml r = element.child("raw");
            try {
                return r != null ? new JSONObject(r.text()) : null;
            } catch (JSONException e) {
                return null;
            }
        }

        /** A message's chat state (composing, paused, ...), or null. */
        public String chatState() {
            for (Xml c : element.children()) {
                if ("http://jabber.org/protocol/chatstates".equals(c.namespace())) {
                    return c.name();
                }
            }
            return null;
        }

        public boolean isReceipt() {
            for (Xml c : element.children()) {
                if ("urn:xmpp:receipts".equals(c.namespace())) {
                    return true;
                }
            }
            return false;
        }

        private Xml request() {
            if (!kind.equals("iq")) {
                return null;
            }
            Xml r = element.child("request");
            return r != null ? r : element.child("event");
        }

        /** An event IQ's event name (the request element's type), or null. */
        public String eventType() {
            Xml r = request();
            return r != null ? r.attr("type") : null;
        }

        /** An event IQ's code (custom action name, vvcreq, vvcres), or null. */
        public String eventCode() {
            Xml r = request();
            return r != null ? r.attr("code") : null;
        }

        /** An event IQ's JSON (object or array), or null. */
        public Object eventData() {
            Xml r = request();
            Xml json = r != null ? r.child("json") : null;
            if (json == null) {
                return null;
            }
            try {
                return new JSONTokener(json.text()).nextValue();
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return xml;
        }
    }

    /** Every stanza the SDK sent after login (bind, pings and all), in arrival order. */
    public List<Received> received() {
        return new ArrayList<>(received);
    }

    /** The SDK's chat messages: messages that are not chat states or receipts. */
    public List<Received> messages() {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.kind.equals("message") && r.chatState() == null && !r.isReceipt()) {
                list.add(r);
            }
        }
        return list;
    }

    /** The SDK's chat states (composing, ...), one per message carrying one. */
    public List<String> chatStates() {
        List<String> list = new ArrayList<>();
        for (Received r : received) {
            if (r.kind.equals("message") && r.chatState() != null) {
                list.add(r.chatState());
            }
        }
        return list;
    }

    /** The SDK's event IQs (request element): close, answer, custom, attachment, vvcreq/vvcres, ... */
    public List<Received> events() {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.eventType() != null) {
                list.add(r);
            }
        }
        return list;
    }

    public List<Received> presences() {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.kind.equals("presence")) {
                list.add(r);
            }
        }
        return list;
    }

    /** True while a contact is logged in and bound. */
    public boolean isContactConnected() {
        return xmpp.current() != null;
    }

    /** The SASL user of the connected contact (x-vvc-u|SDK name|version), or null. */
    public String contactUser() {
        XmppServer.Session s = xmpp.current();
        return s != null ? s.user : null;
    }

    /** The contact id the connected contact logged in with, or null. */
    public String contactId() {
        XmppServer.Session s = xmpp.current();
        return s != null ? s.password : null;
    }

    /** Logins refused (wrong password, cleared contact, other mechanism). */
    public int failedLogins() {
        return failedLogins.get();
    }

    void onStanza(XmppServer.Session session, Xml e) throws IOException {
        if (e.name().equals("iq") && e.child("bind") != null && session.jid == null) {
            received.add(new Received(e));
            session.bind(e);
            return;
        }
        received.add(new Received(e));
        if (!e.name().equals("iq")) {
            return;
        }
        String type = e.attr("type");
        if (!"get".equals(type) && !"set".equals(type)) {
            return;
        }
        String id = Xml.esc(e.attr("id"));
        Xml child = e.children().isEmpty() ? null : e.children().get(0);
        String childName = child != null ? child.name() : "";
        String childNs = child != null ? child.namespace() : "";
        if (childName.equals("request") || childName.equals("event")) {
            session.write("<iq type='result' id='" + id + "'/>");
            onEvent(session, child);
        } else if (childName.equals("session") || childName.equals("ping")) {
            session.write("<iq type='result' id='" + id + "'/>");
        } else if ("jabber:iq:roster".equals(childNs)) {
            session.write("<iq type='result' id='" + id + "'><query xmlns='jabber:iq:roster'/></iq>");
        } else if ("http://jabber.org/protocol/disco#info".equals(childNs) && "get".equals(type)) {
            session.write("<iq type='result' id='" + id + "'><query xmlns='http://jabber.org/protocol/disco#info'>"
                    + "<identity category='server' type='im'/><feature var='urn:xmpp:ping'/></query></iq>");
        } else {
            session.write("<iq type='error' id='" + id + "'><error type='cancel'>"
                    + "<service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        }
    }

    /** The SDK's event IQs: protocol requests are answered, protocol responses kept. */
    private void onEvent(XmppServer.Session session, Xml request) throws IOException {
        if (!"custom".equals(request.attr("type"))) {
            return;
        }
        String code = request.attr("code");
        Xml json = request.child("json");
        JSONArray data;
        try {
            data = json != null ? new JSONArray(json.text()) : null;
        } catch (JSONException bad) {
            data = null;
        }
        if (data == null) {
            return;
        }
        if ("vvcres".equals(code)) {
            protocolResponses.put(data.optString(0), data);
            ProtocolHandler h = protocolHandler;
            if (h != null) {
                h.onResponse(data.optString(0), data.isNull(1) ? null : data.opt(1), data.isNull(2) ? null : data.opt(2));
            }
        } else if ("vvcreq".equals(code)) {
            onProtocolRequest(session, data.optString(0), data.optString(1), data.opt(2));
        }
    }

    private void onProtocolRequest(XmppServer.Session session, String id, String type, Object payload) throws IOException {
        try {
            switch (type) {
                case "Capabilities":
                    session.write(protocolIq("vvcres", id, null, agentCapabilities));
                    return;
                case "MediaGet":
                    session.write(protocolIq("vvcres", id, null, agentMedia));
                    return;
                case "MediaOffer":
                    if (!acceptMediaOffers || !(payload instanceof JSONObject)) {
                        session.write(protocolIq("vvcres", id, "rejected", null));
                        return;
                    }
                    // Accepting: the agent sends what the contact receives and receives what it sends.
                    JSONObject offer = (JSONObject) payload;
                    JSONObject answer = new JSONObject();
                    for (Iterator<String> keys = offer.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        JSONObject v = offer.optJSONObject(key);
                        if (v != null) {
                            answer.put(key, new JSONObject()
                                    .put("tx", !"off".equalsIgnoreCase(v.optString("rx", "off")))
                                    .put("rx", !"off".equalsIgnoreCase(v.optString("tx", "off"))));
                        }
                    }
                    agentMedia = answer;
                    session.write(protocolIq("vvcres", id, null, answer));
                    return;
                case "WebRTC":
                    session.write(protocolIq("vvcres", id, null, null));
                    return;
                default:
                    ProtocolHandler h = protocolHandler;
                    if (h == null || !h.onRequest(id, type, payload)) {
                        session.write(protocolIq("vvcres", id, "unsupported", null));
                    }
            }
        } catch (JSONException e) {
            session.write(protocolIq("vvcres", id, String.valueOf(e), null));
        }
    }

    // ------------------------------------------------------------------ the agent's actions

    public void setProtocolHandler(ProtocolHandler handler) {
        protocolHandler = handler;
    }

    /** Whether the agent accepts the SDK's MediaOffer requests (default true); false answers "rejected". */
    public void setAcceptMediaOffers(boolean accept) {
        acceptMediaOffers = accept;
    }

    /** The agent's capabilities, the answer to the SDK's Capabilities request. */
    public void setAgentCapabilities(JSONObject capabilities) {
        agentCapabilities = capabilities;
    }

    /** The agent's media ({Voice:{tx,rx},Video:{tx,rx}}, agent's side): the last accepted offer, the MediaGet answer. */
    public JSONObject agentMedia() {
        return agentMedia;
    }

    /** The agent joins: presence available with its nick, avatar (may be null) and bot flag. */
    public void agentJoin(String nick, String avatarUri, boolean bot) {
        agentNick = nick;
        agentIsBot = bot;
        StringBuilder b = new StringBuilder("<presence from='" + AGENT_JID + "' to='" + Xml.esc(session().jid) + "'>");
        b.append("<nick xmlns='http://jabber.org/protocol/nick'>").append(Xml.esc(nick)).append("</nick>");
        if (avatarUri != null) {
            b.append("<avatar xmlns='http://jalverex.org/xmpp/avatar' uri='").append(Xml.esc(avatarUri)).append("'/>");
        }
        if (bot) {
            b.append("<is_bot/>");
        }
        send(b.append("</presence>").toString());
    }

    /** The agent leaves: presence unavailable. */
    public void agentLeave() {
        send("<presence type='unavailable' from='" + AGENT_JID + "' to='" + Xml.esc(session().jid) + "'>"
                + (agentNick != null ? "<nick xmlns='http://jabber.org/protocol/nick'>" + Xml.esc(agentNick) + "</nick>" : "")
                + "</presence>");
    }

    /** The agent says a text; answers the message id. */
    public String agentSay(String body) {
        return agentSay(body, "chat", null);
    }

    /** The agent sends a message of a type, with an optional payload; answers the message id. */
    public String agentSay(String body, String type, String payload) {
        try {
            JSONObject raw = rawJson(body, false);
            raw.put("type", type);
            if (payload != null) {
                raw.put("payload", payload);
            }
            return sendRaw(body, raw);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A bot message: is_bot true, with content's keys (e.g. "quick_replies" or "template")
     * merged into the raw JSON; answers the message id.
     */
    public String botSay(String body, JSONObject content) {
        try {
            JSONObject raw = rawJson(body, true);
            raw.put("type", "chat");
            if (content != null) {
                for (Iterator<String> keys = content.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    raw.put(key, content.get(key));
                }
            }
            return sendRaw(body, raw);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private JSONObject rawJson(String body, boolean bot) throws JSONException {
        JSONObject raw = new JSONObject()
                .put("agent", true)
                .put("is_bot", bot)
                .put("_id", id())
                .put("from_id", AGENT_JID)
                .put("body", body)
                .put("ts", System.currentTimeMillis())
                .put("code", "message");
        if (agentNick != null) {
            raw.put("from_nick", agentNick);
        }
        return raw;
    }

    private String sendRaw(String body, JSONObject raw) throws JSONException {
        String id = raw.getString("_id");
        send("<message type='chat' id='" + id + "' from='" + AGENT_JID + "' to='" + Xml.esc(session().jid) + "'>"
                + (body != null ? "<body>" + Xml.esc(body) + "</body>" : "")
                + "<raw>" + Xml.esc(raw.toString()) + "</raw></message>");
        return id;
    }

    /** The agent is typing (composing) or stops (paused). */
    public void agentTyping(boolean composing) {
        send("<message type='chat' from='" + AGENT_JID + "' to='" + Xml.esc(session().jid) + "'><"
                + (composing ? "composing" : "paused") + " xmlns='http://jabber.org/protocol/chatstates'/></message>");
    }

    /** An event IQ of type set with no code; answers the IQ id. */
    public String sendEvent(String type, Object json) {
        return sendEvent("set", type, null, null, json);
    }

    /**
     * An event IQ: &lt;iq type=iqType&gt;&lt;request xmlns='http://jalverex.org/xmpp' type=type
     * [code] [freq]&gt;&lt;json xmlns='urn:xmpp:json:0'&gt;json&lt;/json&gt;...; json is a
     * JSONObject, JSONArray or JSON text. Answers the IQ id.
     */
    public String sendEvent(String iqType, String type, String code, String freq, Object json) {
        String id = id();
        send(eventIq(iqType, id, type, code, freq, json != null ? json.toString() : "{}"));
        return id;
    }

    /** A custom action (event "custom", code = the action name); answers the IQ id. */
    public String sendCustomAction(String name, Object json) {
        return sendEvent("set", "custom", name, null, json);
    }

    /**
     * The agent transfers the connected contact: a new contact id (created with the same
     * new_contact body) and the event "transferred" {old_id, new_id}; answers the new id.
     */
    public String transferContact() {
        String oldId = session().password;
        String newId = id();
        contacts.put(newId, contacts.get(oldId));
        try {
            sendEvent("transferred", new JSONObject().put("old_id", oldId).put("new_id", newId));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return newId;
    }

    /** The contact's connection drops: its socket is closed, the stream is not. */
    public void dropContact() {
        session().close();
    }

    /** A protocol request over vvcreq, data [id, type, payload]; answers the protocol id. */
    public String sendProtocolRequest(String type, Object payload) {
        String id = id();
        send(protocolIq("vvcreq", id, type, payload));
        return id;
    }

    /** The SDK's answer [id, error|null, payload] to a protocol request, or null while none came. */
    public JSONArray protocolResponse(String id) {
        return protocolResponses.get(id);
    }

    /** Answers one of the SDK's protocol requests: vvcres [id, error|null, payload]. */
    public void answerProtocol(String id, String error, Object payload) {
        send(protocolIq("vvcres", id, error, payload));
    }

    private String protocolIq(String code, String id, String second, Object payload) {
        JSONArray data = new JSONArray();
        data.put(id);
        data.put(second != null ? second : JSONObject.NULL);
        data.put(payload != null ? payload : JSONObject.NULL);
        return eventIq("set", id(), "custom", code, null, data.toString());
    }

    private String eventIq(String iqType, String id, String type, String code, String freq, String json) {
        XmppServer.Session s = session();
        return "<iq type='" + iqType + "' id='" + id + "' from='" + AGENT_JID + "' to='" + Xml.esc(s.jid) + "'>"
                + "<request xmlns='" + NS + "' type='" + Xml.esc(type) + "'"
                + (code != null ? " code='" + Xml.esc(code) + "'" : "")
                + (freq != null ? " freq='" + Xml.esc(freq) + "'" : "")
                + "><json xmlns='urn:xmpp:json:0'>" + Xml.esc(json) + "</json></request></iq>";
    }

    private XmppServer.Session session() {
        XmppServer.Session s = xmpp.current();
        if (s == null) {
            throw new IllegalStateException("no contact connected");
        }
        return s;
    }

    private void send(String xml) {
        try {
            session().write(xml);
        } catch (IOException e) {
            throw new IllegalStateException("contact went away", e);
        }
    }

    private static String id() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ------------------------------------------------------------------ standalone run

    /**
     * Standalone run: java com.jalverex.backend.BackendStandIn [restPort [agents]] from the
     * project root. It prints the server value for start, then takes lines from stdin:
     * agents N, join NICK, say TEXT, typing, leave, quit.
     */
    public static void main(String[] args) throws Exception {
        BackendStandIn b = new BackendStandIn();
        b.start(args.length > 0 ? Integer.parseInt(args[0]) : 0, XMPP_PORT);
        b.setAvailableAgents(args.length > 1 ? Integer.parseInt(args[1]) : 1);
        System.out.println("backend stand-in: server " + b.server() + ", XMPP localhost:" + XMPP_PORT);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split(" ", 2);
            String arg = w.length > 1 ? w[1] : "";
            try {
                switch (w[0]) {
                    case "agents": b.setAvailableAgents(Integer.parseInt(arg)); break;
                    case "join": b.agentJoin(arg.isEmpty() ? "Agent" : arg, null, false); break;
                    case "say": b.agentSay(arg); break;
                    case "typing": b.agentTyping(true); break;
                    case "leave": b.agentLeave(); break;
                    case "quit": b.stop(); return;
                    case "": break;
                    default: System.out.println("agents N | join NICK | say TEXT | typing | leave | quit");
                }
            } catch (RuntimeException e) {
                System.out.println(e.getMessage());
            }
        }
        // stdin closed (started in the background): serve until killed.
        Thread.currentThread().join();
    }
}
