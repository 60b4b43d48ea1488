// Stand-in for the SDK's backend (REST + XMPP + the agent), not the real service: its XMPP side on
// port 5222 (STARTTLS required, SASL PLAIN against the contact ids given out, resource binding,
// pings), one session per connected contact.
package com.jalverex.backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

final class XmppServer {
    static final String DOMAIN = "localhost";
    private static final String TLS = "urn:ietf:params:xml:ns:xmpp-tls";
    private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String BIND = "urn:ietf:params:xml:ns:xmpp-bind";

    private final BackendStandIn owner;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private SSLContext ssl;
    private ServerSocket server;

    XmppServer(BackendStandIn owner) {
        this.owner = owner;
    }

    void start(SSLContext ssl, int port) throws IOException {
        this.ssl = ssl;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Session session = new Session(s);
                    sessions.add(session);
                    Thread t = new Thread(session, "backend-standin-xmpp");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "backend-standin-xmpp-accept");
        accept.setDaemon(true);
        accept.start();
    }

    void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
        for (Session s : sessions) {
            s.close();
        }
        sessions.clear();
    }

    /** The most recent bound session still open, or null. */
    Session current() {
        for (int i = sessions.size() - 1; i >= 0; i--) {
            Session s = sessions.get(i);
            if (s.jid != null && !s.closed) {
                return s;
            }
        }
        return null;
    }

    /** The open bound session that logged in with this contact id, else the current one. */
    Session forContact(String contactId) {
        for (Session s : sessions) {
            if (s.jid != null && !s.closed && s.password != null && s.password.equals(contactId)) {
                return s;
            }
        }
        return current();
    }

    final class Session implements Runnable {
        private Socket socket;
        private InputStream in;
        private OutputStream out;
        private boolean tls;
        private boolean authenticated;
        volatile boolean closed;
        volatile String user;
        volatile String password;
        volatile String jid;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.in = socket.getInputStream();
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try {
                Xml.Reader reader = new Xml.Reader(in);
                Xml e;
                while ((e = reader.next()) != null) {
                    if (e.qname.equals(Xml.STREAM_OPEN)) {
                        openStream();
                    } else if (e.qname.equals(Xml.STREAM_END)) {
                        write("</stream:stream>");
                        break;
                    } else if (!tls) {
                        if (!e.name().equals("starttls")) {
                            streamError("policy-violation");
                            break;
                        }
                        write("<proceed xmlns='" + TLS + "'/>");
                        SSLSocket s = (SSLSocket) ssl.getSocketFactory().createSocket(socket,
                                socket.getInetAddress().getHostAddress(), socket.getPort(), true);
                        s.setUseClientMode(false);
                        s.startHandshake();
                        socket = s;
                        in = s.getInputStream();
                        out = s.getOutputStream();
                        tls = true;
                        reader = new Xml.Reader(in);
                    } else if (!authenticated) {
                        if (!e.name().equals("auth")) {
                            streamError("not-authorized");
                            break;
                        }
                        auth(e);
                    } else {
                        owner.onStanza(this, e);
                    }
                }
            } catch (IOException e) {
                // the contact went away
            } finally {
                close();
            }
        }

        private void openStream() throws IOException {
            StringBuilder b = new StringBuilder();
            b.append("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'")
                    .append(" id='").append(UUID.randomUUID()).append("' from='").append(DOMAIN)
                    .append("' version='1.0' xml:lang='en'><stream:features>");
            if (!tls) {
                b.append("<starttls xmlns='").append(TLS).append("'><required/></starttls>");
            } else if (!authenticated) {
                b.append("<mechanisms xmlns='").append(SASL).append("'><mechanism>PLAIN</mechanism></mechanisms>");
            } else {
                b.append("<bind xmlns='").append(BIND).append("'/>")
                        .append("<session xmlns='urn:ietf:params:xml:ns:xmpp-session'><optional/></session>");
            }
            b.append("</stream:features>");
            write(b.toString());
        }

        /** SASL PLAIN: [authzid] NUL user NUL password; the password must be a contact id given out. */
        private void auth(Xml e) throws IOException {
            String failure = "not-authorized";
            String text = null;
            if (!"PLAIN".equals(e.attr("mechanism"))) {
                failure = "invalid-mechanism";
            } else {
                String decoded;
                try {
                    decoded = new String(Base64.getDecoder().decode(e.text().trim()), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException bad) {
                    decoded = "";
                }
                String[] parts = decoded.split("\u0000", -1);
                if (parts.length == 3) {
                    String id = parts[2];
                    if (owner.clearedContacts.contains(id)) {
                        text = "cleared";
                    } else if (owner.contacts.containsKey(id)) {
                        user = parts[1];
                        password = id;
                        authenticated = true;
                        write("<success xmlns='" + SASL + "'/>");
                        return;
                    }
                }
            }
            owner.failedLogins.incrementAndGet();
            write("<failure xmlns='" + SASL + "'><" + failure + "/>"
                    + (text != null ? "<text xml:lang='en'>" + text + "</text>" : "") + "</failure>");
        }

        /** Resource binding: the bound JID is user@localhost/resource. */
        void bind(Xml iq) throws IOException {
            Xml resource = iq.child("bind").child("resource");
            String res = resource != null && !resource.text().isEmpty() ? resource.text() : UUID.randomUUID().toString();
            jid = user + "@" + DOMAIN + "/" + res;
            write("<iq type='result' id='" + Xml.esc(iq.attr("id")) + "'><bind xmlns='" + BIND + "'><jid>"
                    + Xml.esc(jid) + "</jid></bind></iq>");
        }

        private void streamError(String condition) throws IOException {
            write("<stream:error><" + condition + " xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
        }

        void write(String xml) throws IOException {
            synchronized (this) {
                if (closed) {
                    throw new IOException("contact session closed");
                }
                out.write(xml.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }

        void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
