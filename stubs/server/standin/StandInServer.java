/*
 * Stand-in server (not a product of this project's makers, nor a copy of one): one small process
 * on 127.0.0.1 that plays the servers the app talks to, doing the real work on in-memory state
 * seeded from stubs/server/standin-data.json. Plain HTTP carries XSI, the device config and the
 * Hub; HTTPS (its own certificate, stubs/server/standin.p12) carries UMS, as the app writes that
 * scheme. What the app stores comes back, what it changes stays changed. A DNS responder for the
 * SRV lookup of the UMS address starts on first use (dnsAddress(); see DnsResponder).
 *
 * Start: mvn -q exec:java -Dexec.mainClass=standin.StandInServer -Dexec.args="8080 8443"
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** One part of the stand-in: answers the requests it knows and returns false for the rest. */
    public interface Routes {
        boolean handle(HttpExchange exchange, String method, String path) throws IOException;
    }

    public static final Charset UTF8 = Charset.forName("UTF-8");
    static final String STUBS_DIR = System.getProperty("standin.dir", "stubs/server");
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    private final JsonObject data;
    private final HttpServer http;
    private final HttpsServer https;
    private final List<Routes> httpRoutes = new ArrayList<Routes>();
    private final List<Routes> httpsRoutes = new ArrayList<Routes>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private DnsResponder dns;

    public StandInServer(int httpPort, int httpsPort) throws Exception {
        data = readJson(new File(STUBS_DIR, "standin-data.json"));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http.createContext("/", dispatcher(httpRoutes));
        https.createContext("/", dispatcher(httpsRoutes));
        http.setExecutor(Executors.newCachedThreadPool());
        https.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : httpPort + 363;
        StandInServer server = start(httpPort, httpsPort);
        System.out.println("Stand-in server: XSI, device config and Hub at " + server.httpUrl()
                + ", UMS at " + server.httpsUrl());
    }

    /** Starts the server with all its parts; port 0 picks a free port. */
    public static StandInServer start(int httpPort, int httpsPort) throws Exception {
        StandInServer server = new StandInServer(httpPort, httpsPort);
        server.addHttpsRoutes(new UmsRoutes(server));
        server.addHttpRoutes(new HubRoutes(server));
        server.addHttpRoutes(new SupportLinkRoutes(server));
        server.addHttpRoutes(new XsiRoutes(server));
        server.http.start();
        server.https.start();
        return server;
    }

    public void stop() {
        if (dns != null) {
            dns.stop();
        }
        http.stop(0);
        https.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
        ((java.util.concurrent.ExecutorService) https.getExecutor()).shutdownNow();
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String httpsUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    /** The address of the DNS responder (port 53), started on first use: see DnsResponder. */
    public synchronized String dnsAddress() throws IOException {
        if (dns == null) {
            dns = new DnsResponder(this);
        }
        return dns.address();
    }

    /** The state the server works on, seeded from the data file. */
    public JsonObject data() {
        return data;
    }

    /** "METHOD path" of every request so far, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    void addHttpRoutes(Routes routes) {
        httpRoutes.add(routes);
    }

    void addHttpsRoutes(Routes routes) {
        httpsRoutes.add(routes);
    }

    private HttpHandler dispatcher(final List<Routes> routes) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String method = exchange.getRequestMethod();
                String path = exchange.getRequestURI().getPath();
                requests.add(method + " " + path);
                try {
                    synchronized (data) {
                        for (Routes part : routes) {
                            if (part.handle(exchange, method, path)) {
                                return;
                            }
                        }
                    }
                    send(exchange, 404, "text/plain", "not found");
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        };
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(new File(STUBS_DIR, "standin.p12"));
        try {
            keyStore.load(in, KEYSTORE_PASSWORD);
        } finally {
            in.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    static JsonObject readJson(File file) throws IOException {
        InputStreamReader reader = new InputStreamReader(new FileInputStream(file), UTF8);
        try {
            return new JsonParser().parse(reader).getAsJsonObject();
        } finally {
            reader.close();
        }
    }

    // Helpers shared by the parts

    public static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), UTF8);
    }

    public static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    /**
     * The user name and password of the request's Basic credentials, or null (after a 401 with a
     * Basic challenge for the realm) when there are none.
     */
    public static String[] basicCredentials(HttpExchange exchange, String realm) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String decoded = new String(java.util.Base64.getDecoder().decode(header.substring(6).trim()), UTF8);
            int colon = decoded.indexOf(':');
            if (colon > 0) {
                return new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
            }
        }
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
        send(exchange, 401, "text/plain", "");
        return null;
    }
}
