// Stand-in for the SDK's backend (REST + XMPP + the agent), not the real service: its HTTPS REST
// side, B/a/<acctId>/api/mobile/<servId>/<name>, answering from the state its caller sets.
package com.jalverex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

final class RestServer {
    private static final String API = "/api/mobile/";

    private final BackendStandIn owner;
    private HttpsServer server;
    private ExecutorService executor;

    RestServer(BackendStandIn owner) {
        this.owner = owner;
    }

    int start(SSLContext ssl, int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-standin-rest");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> headers = new TreeMap<>();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), String.join(",", h.getValue()));
            }
            byte[] body = readAll(ex.getRequestBody());

            if (path.startsWith("/files/") && ex.getRequestMethod().equals("GET")) {
                BackendStandIn.HostedFile file = owner.hostedFile(path.substring("/files/".length()));
                if (file == null) {
                    answer(ex, 404, new JSONObject().put("error", "not found"));
                } else {
                    ex.getResponseHeaders().set("Content-Type", file.mimeType);
                    send(ex, 200, file.data);
                }
                return;
            }

            int api = path.indexOf(API);
            if (!path.startsWith("/a/") || api < 0 || path.indexOf('/', api + API.length()) < 0) {
                answer(ex, 404, new JSONObject().put("error", "unknown path"));
                return;
            }
            String name = path.substring(path.indexOf('/', api + API.length()) + 1);
            BackendStandIn.RestRequest req = new BackendStandIn.RestRequest(ex.getRequestMethod(), path, name,
                    ex.getRequestURI().getRawQuery(), headers, body);
            owner.restRequests.add(req);

            if (owner.refusing) {
                answer(ex, 503, new JSONObject().put("error", "refused"));
                return;
            }

            JSONObject[] event = new JSONObject[1];
            JSONObject reply = serve(req, event);
            if (reply == null) {
                answer(ex, 404, new JSONObject().put("error", "unknown service " + name));
            } else {
                answer(ex, 200, reply);
            }
            if (event[0] != null) {
                owner.afterUpload(req.param("cid"), event[0]);
            }
        } catch (JSONException | RuntimeException e) {
            try {
                answer(ex, 400, new JSONObject().put("error", String.valueOf(e)));
            } catch (JSONException ignored) {
                ex.close();
            }
        }
    }

    /** Answers one API call, or null when the name is not a service. */
    private JSONObject serve(BackendStandIn.RestRequest req, JSONObject[] event) throws JSONException {
        switch (req.name) {
            case "config":
                return owner.configAnswer();
            case "state":
                return new JSONObject().put("chat", owner.availableAgents);
            case "new_contact": {
                String id = UUID.randomUUID().toString().replace("-", "");
                owner.contacts.put(id, req.json() != null ? req.json() : new JSONObject());
                // No "key": messages go unencrypted.
                return new JSONObject().put("id", id).put("host", "localhost");
            }
            case "clear":
                if (req.param("cid") != null) {
                    owner.clearedContacts.add(req.param("cid"));
                }
                return new JSONObject();
            case "webrtc":
                return owner.newWebrtcSession();
            case "attach":
                return attach(req, event);
            case "log":
            case "set_token":
            case "clear_token":
            case "storeSurvey":
                return new JSONObject();
            default:
                return null;
        }
    }

    /**
     * Keeps the multipart part "file" and answers its URL. The attachment event for the contact
     * (same meta.ref) is handed back in event[0]; it goes out after the answer.
     */
    private JSONObject attach(BackendStandIn.RestRequest req, JSONObject[] event) throws JSONException {
        String contentType = req.header("content-type");
        String boundary = null;
        if (contentType != null) {
            for (String p : contentType.split(";")) {
                p = p.trim();
                if (p.startsWith("boundary=")) {
                    boundary = p.substring("boundary=".length()).replace("\"", "");
                }
            }
        }
        if (boundary == null) {
            throw new IllegalArgumentException("no multipart boundary");
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = req.body;
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            int next = indexOf(body, delim, start);
            if (next < 0 || body.length < start + 2 || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String partHeaders = new String(body, start, Math.max(0, headersEnd - start), StandardCharsets.UTF_8);
            String disposition = headerLine(partHeaders, "content-disposition");
            if (headersEnd > 0 && disposition != null && "file".equals(dispositionParam(disposition, "name"))) {
                int dataStart = headersEnd + 4;
                int dataEnd = next - 2; // the CRLF before the delimiter
                byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
                System.arraycopy(body, dataStart, data, 0, data.length);
                String filename = dispositionParam(disposition, "filename");
                String mime = headerLine(partHeaders, "content-type");
                if (mime == null) {
                    mime = "application/octet-stream";
                }
                String url = owner.hostFile(filename, mime, data);
                String ref = req.param("ref");
                JSONObject meta = new JSONObject()
                        .put("ref", ref)
                        .put("originalName", filename)
                        .put("mimetype", mime);
                if (req.param("desc") != null) {
                    meta.put("desc", req.param("desc"));
                }
                event[0] = new JSONObject()
                        .put("url", url)
                        .put("type", "attachment")
                        .put("agent", false)
                        .put("meta", meta);
                owner.uploads.add(new BackendStandIn.Upload(req.param("cid"), ref, req.param("desc"), filename, mime, data, url));
                return new JSONObject().put("url", url).put("ref", ref);
            }
            at = next;
        }
        throw new IllegalArgumentException("no multipart part named file");
    }

    private static String headerLine(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static String dispositionParam(String disposition, String name) {
        for (String p : disposition.split(";")) {
            p = p.trim();
            if (p.startsWith(name + "=")) {
                return p.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange ex, int status, JSONObject json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
