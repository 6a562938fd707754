// Stand-in for the loyalty backend, which can't be had here: a small HTTP server on 127.0.0.1 that
// answers the SDK's calls (POST /api/mobile/{appUuid}/context), serves the campaign session page
// (GET /api/session/{uuid}) and generated notification images (GET /images/{name}.png). State is
// seeded from seed.json on every start(); Backend holds it and computes each reply.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {

    private static final Pattern CONTEXT = Pattern.compile("/api/mobile/([^/]+)/context/?");
    private static final Pattern SESSION = Pattern.compile("/api/session/([^/]+)/?");
    private static final Pattern IMAGE = Pattern.compile("/images/([A-Za-z0-9_.-]+)\\.png");

    private final HttpServer server;
    private final ExecutorService pool;
    private final Backend backend;
    private final String baseUrl;
    private final Map<String, byte[]> pngs = new ConcurrentHashMap<>();

    private StubServer(HttpServer server, ExecutorService pool, Backend backend, String baseUrl) {
        this.server = server;
        this.pool = pool;
        this.backend = backend;
        this.baseUrl = baseUrl;
    }

    /** Binds 127.0.0.1:port (0 = any free port), seeds fresh state and starts serving. */
    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        String base = "http://localhost:" + http.getAddress().getPort();
        Backend backend;
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IOException("seed.json is not on the classpath next to StubServer");
            }
            String seed = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", base);
            backend = new Backend(new JSONObject(seed), base);
        } catch (JSONException e) {
            http.stop(0);
            throw new IOException("seed.json is malformed: " + e.getMessage(), e);
        }
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        StubServer stub = new StubServer(http, pool, backend, base);
        http.createContext("/", stub::serve);
        http.setExecutor(pool);
        http.start();
        return stub;
    }

    /** {@code http://localhost:<port>}, the base the seed's URLs point at. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /**
     * Accepted calls (after auth) as {"route":..,"body":..}, by route (status, info, update,
     * register, handle_user_details, integration, retrieve, get_user_coupons, retrieve_coupon,
     * add_product, share, sharing_history, shops, couponsets, tracking, get_pois,
     * beacon, batch) or by wrapper key (application, device, consumer_data, wallet, coupon,
     * geofencing).
     */
    public List<JSONObject> requests(String routeOrWrapper) {
        return backend.requests(routeOrWrapper);
    }

    /** Replaces the application's configuration (application_data); null sends none. */
    public void setApplicationData(JSONObject data) {
        backend.setApplicationData(data);
    }

    /** The main (seed) consumer's tags, as last rewritten by a "tags" rewrite_tags event. */
    public List<String> tags() {
        return backend.tags();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub loyalty backend on " + s.getBaseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Matcher m;
            if ((m = CONTEXT.matcher(path)).matches()) {
                if (!method.equals("POST")) {
                    send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Map<String, String> headers = new HashMap<>();
                ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Backend.Reply r = backend.handle(body, headers);
                send(ex, r.code, "application/json; charset=utf-8", r.body.toString().getBytes(StandardCharsets.UTF_8));
            } else if ((m = SESSION.matcher(path)).matches() && method.equals("GET")) {
                String title = backend.sessionTitle(m.group(1));
                if (title == null) {
                    send(ex, 404, "text/plain", "unknown session".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "text/html; charset=utf-8", sessionPage(m.group(1), title).getBytes(StandardCharsets.UTF_8));
                }
            } else if ((m = IMAGE.matcher(path)).matches() && method.equals("GET")) {
                String colour = backend.imageColour(m.group(1));
                if (colour == null) {
                    send(ex, 404, "text/plain", "unknown image".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "image/png", pngs.computeIfAbsent(colour, StubServer::png));
                }
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------- session page

    private static String sessionPage(String uuid, String title) {
        String t = title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>" + t + "</title>\n<script>\n"
                + "var sessionUuid = '" + uuid.replaceAll("[^A-Za-z0-9_-]", "") + "';\n"
                + "var sessionParams = null;\n"
                + "function show(id, text) { document.getElementById(id).textContent = text; }\n"
                + "function passParams(params) {\n"
                + "  sessionParams = (typeof params === 'string') ? JSON.parse(params) : params;\n"
                + "  show('params', JSON.stringify(sessionParams, null, 2));\n"
                + "  return true;\n}\n"
                + "function send(msg) {\n"
                + "  if (window.Cosmote && Cosmote.sendMessage) { Cosmote.sendMessage(msg); }\n"
                + "  document.getElementById('log').textContent += msg + '\\n';\n}\n"
                + "</script></head>\n<body>\n<h1 id=\"title\">" + t + "</h1>\n"
                + "<p>Session " + uuid.replaceAll("[^A-Za-z0-9_-]", "") + "</p>\n"
                + "<button id=\"close\" onclick=\"send('event:closeArtwork')\">Close</button>\n"
                + "<button id=\"coupon\" onclick=\"send('event:couponRetrieved')\">Get coupon</button>\n"
                + "<button id=\"steps-on\" onclick=\"send('event:steps:shortcutEnabled')\">Steps on</button>\n"
                + "<button id=\"steps-off\" onclick=\"send('event:steps:shortcutDisabled')\">Steps off</button>\n"
                + "<input id=\"tag\" value=\"stub_tag\">"
                + "<button id=\"add-tag\" onclick=\"send('event:addUserTag:' + document.getElementById('tag').value)\">Add tag</button>\n"
                + "<h2>Params</h2><pre id=\"params\">(none yet)</pre>\n"
                + "<h2>Sent</h2><pre id=\"log\"></pre>\n</body></html>\n";
    }

    // ---------------------------------------------------------------- PNG

    /** A 64x64 solid-colour RGB PNG for "#RRGGBB". */
    static byte[] png(String colour) {
        int rgb = Integer.parseInt(colour.replace("#", ""), 16);
        int size = 64;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < size; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(size).putInt(size)
                .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
