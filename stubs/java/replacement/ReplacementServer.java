// Stands in for the outside hosts the app reaches: its own API (AdConfig.nodesUrl, nodesFallbackUrl,
// serverCacheUrl), the public-IP services (checkip.amazonaws.com, ipinfo.io, whatismyip.akamai.com),
// the ip-api.com location look-up and the speed-test download (i.ytimg.com) and upload.
// AdConfig.host(url) turns "https://host/path" into "<base>/host/path" once start() has set
// "matrixvpn.hosts", so the first path segment here is the original host. Data: stubs/data/.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velvotor.matrixvpn.Ads_Module.AdConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ReplacementServer {

    /** Addresses that answer 503: a URL (plain or as AdConfig.host made it) or "host/path"; each is a prefix. */
    public static final Set<String> failing = ConcurrentHashMap.newKeySet();
    /** Top-level fields of servers.json replaced in the API's answer (e.g. "connect_status"; "[...]" is an array); a null value removes the field. */
    public static final Map<String, String> overrides = Collections.synchronizedMap(new HashMap<>());
    /** Sends the server list with one bit of its MAC flipped (for tests). */
    public static volatile boolean damagedMac;
    /** The form fields of the last API POST. */
    public static volatile Map<String, String> lastForm = Collections.emptyMap();

    private static final Path DATA = Paths.get("stubs", "data");
    private static final byte[] DOWNLOAD = new byte[3 << 20];
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        new Random(1).nextBytes(DOWNLOAD);
    }

    private static HttpServer server;
    private static ExecutorService executor;
    private static String base;
    private static int port;

    /** Starts the server once (on 127.0.0.1, at the port "matrixvpn.hosts" names if set, else a free one, the same on a restart), sets "matrixvpn.hosts" and returns it. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            String preset = System.getProperty("matrixvpn.hosts");
            if (port == 0 && preset != null) port = java.net.URI.create(preset).getPort();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            executor = Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "replacement-server");
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(executor);
            server.createContext("/", ReplacementServer::handle);
            server.start();
            port = server.getAddress().getPort();
            base = "http://127.0.0.1:" + port;
            // Before anything reads AdConfig, whose URLs are fixed when the class is first used.
            System.setProperty("matrixvpn.hosts", base);
        }
        return base;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            System.clearProperty("matrixvpn.hosts");
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String target = exchange.getRequestURI().getPath().substring(1);
            for (String url : failing) {
                if (target.startsWith(strip(url))) {
                    send(exchange, 503, "text/plain", "failing".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            String host = target.split("/", 2)[0];
            boolean post = exchange.getRequestMethod().equals("POST");
            if (host.equals("checkip.amazonaws.com") || host.equals("ipinfo.io") || host.equals("whatismyip.akamai.com")) {
                String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
                send(exchange, 200, "text/plain", caller.getBytes(StandardCharsets.UTF_8));
            } else if (target.startsWith("ip-api.com/json/")) {
                String ip = target.substring("ip-api.com/json/".length());
                send(exchange, 200, "application/json; charset=utf-8", location(ip).toString().getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("i.ytimg.com") && post) {
                long count = exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
                send(exchange, 200, "text/plain", String.valueOf(count).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("i.ytimg.com")) {
                send(exchange, 200, "application/octet-stream", DOWNLOAD);
            } else if (target.equals(strip(AdConfig.nodesUrl)) || target.equals(strip(AdConfig.nodesFallbackUrl))
                    || target.equals(strip(AdConfig.serverCacheUrl))) {
                if (post) {
                    lastForm = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                }
                send(exchange, 200, "text/plain; charset=utf-8", serverList().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // "<base>/host/path", "https://host/path" or "host/path" -> "host/path".
    private static String strip(String url) {
        return url.startsWith(base + "/") ? url.substring(base.length() + 1) : url.replaceFirst("^https?://", "");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    // ip-api's answer, from locations.tsv: ip, lat, lon, country, countryCode, regionName, city, zip, timezone.
    private static JSONObject location(String ip) throws Exception {
        JSONObject json = new JSONObject();
        for (String line : Files.readAllLines(DATA.resolve("locations.tsv"))) {
            String[] f = line.split("\t");
            if (!line.startsWith("#") && f.length == 9 && f[0].equals(ip)) {
                return json.put("status", "success").put("country", f[3]).put("countryCode", f[4])
                        .put("regionName", f[5]).put("city", f[6]).put("zip", f[7])
                        .put("lat", Double.parseDouble(f[1])).put("lon", Double.parseDouble(f[2]))
                        .put("timezone", f[8]).put("query", ip);
            }
        }
        return json.put("status", "fail").put("message", "invalid query").put("query", ip);
    }

    // servers.json as the API sends it: adunits as Base64 of its JSON, ipsec_certs and certs as
    // Base64 of the PEM of ca.pem (both of the app's readers decode it); then encrypted.
    private static String serverList() throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(DATA.resolve("servers.json")), StandardCharsets.UTF_8));
        json.remove("_comment");
        json.put("adunits", Base64.getEncoder().encodeToString(json.getJSONObject("adunits").toString().getBytes(StandardCharsets.UTF_8)));
        String pem = new String(Files.readAllBytes(DATA.resolve("ca.pem")), StandardCharsets.UTF_8);
        pem = pem.substring(pem.indexOf("-----BEGIN CERTIFICATE-----"));
        String certs = Base64.getEncoder().encodeToString(pem.getBytes(StandardCharsets.UTF_8));
        json.put("ipsec_certs", certs);
        json.put("certs", certs);
        synchronized (overrides) {
            for (Map.Entry<String, String> field : overrides.entrySet()) {
                String value = field.getValue();
                json.put(field.getKey(), value != null && value.startsWith("[") ? new JSONArray(value) : value);
            }
        }
        return encrypt(json.toString());
    }

    // Base64 of IV(16) | HMAC-SHA256 of the ciphertext (32; the app reads the first 16 as the MAC
    // and skips the rest) | AES/CBC/NoPadding of gzip(JSON), keyed with the UTF-8 bytes of
    // AdConfig.keyToEncrypt (what KeyEncryptor and AesHexCipher hand the app back).
    private static String encrypt(String json) throws Exception {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // No padding scheme: zero bytes up to the block size, which the app's GZIPInputStream
        // ignores after the end of the gzip data.
        byte[] plain = Arrays.copyOf(gzip.toByteArray(), (gzip.size() + 15) / 16 * 16);
        SecretKeySpec key = new SecretKeySpec(AdConfig.keyToEncrypt.getBytes(StandardCharsets.UTF_8), "AES");
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(plain);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        byte[] message = new byte[48 + data.length];
        System.arraycopy(iv, 0, message, 0, 16);
        System.arraycopy(mac.doFinal(data), 0, message, 16, 32);
        if (damagedMac) message[16] ^= 1;
        System.arraycopy(data, 0, message, 48, data.length);
        return Base64.getEncoder().encodeToString(message);
    }
}
