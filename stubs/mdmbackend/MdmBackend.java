// Stand-in for the messaging library's backend (the servers that
// br.com.quadevo.mdm.libs.android.core.Constants names under .mobilesdk.example): a small server on
// this machine's loopback, https on 127.0.0.1:443 and http on 127.0.0.1:80. The JVM reaches it
// through -Djdk.net.hosts.file=stubs/mdmbackend/hosts and trusts its certificate (made by keytool
// at build time, see pom.xml) through -Djavax.net.ssl.trustStore, which is also its key store.
package mdmbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Answers start with a new euid for the app id it gets, config with its settings file, device
 * init/behavior, the token endpoint (POST, DELETE), the report endpoints and the log endpoint;
 * every endpoint but start and log answers 401 to an euid it did not give.
 * <p>Everything it keeps is in files of its data directory: settings.json (the config it serves,
 * "{}" when absent), users.properties (euid=appId), received.jsonl (each request received, one JSON
 * object a line: method, url, euid, body) and failures.properties (url=status for the next request
 * to that url). So callers in other class loaders of the JVM (Robolectric sandboxes) share it.</p>
 */
public final class MdmBackend {

    private static final String DATA_DIR_PROPERTY = "mdmbackend.dataDir";
    private static final String START = "https://start.mobilesdk.example/init";
    private static final String CONFIG = "https://config.mobilesdk.example/";
    private static final String TOKEN = "https://notification.mobilesdk.example/token";
    private static final String LOG = "https://graylog.mobilesdk.example/gelf";

    private final File dataDir;

    private MdmBackend(File dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Starts the server once per JVM, with an empty received.jsonl; later calls return the running
     * one, whatever directory they pass.
     */
    public static MdmBackend start(File dataDir) throws Exception {
        // A string literal is one object for every class loader.
        synchronized (DATA_DIR_PROPERTY) {
            String running = System.getProperty(DATA_DIR_PROPERTY);
            if (running != null) {
                return new MdmBackend(new File(running));
            }
            dataDir.mkdirs();
            MdmBackend backend = new MdmBackend(dataDir);
            new File(dataDir, "received.jsonl").delete();
            backend.listen();
            System.setProperty(DATA_DIR_PROPERTY, dataDir.getAbsolutePath());
            return backend;
        }
    }

    public File getSettingsFile() {
        return new File(dataDir, "settings.json");
    }

    /**
     * Every request received, oldest first.
     */
    public List<Request> getRequests() throws IOException {
        List<Request> requests = new ArrayList<>();
        File file = new File(dataDir, "received.jsonl");
        if (!file.exists()) {
            return requests;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            try {
                JSONObject json = new JSONObject(line);
                requests.add(new Request(json.getString("method"), json.getString("url"),
                        json.optString("euid", null), json.getString("body")));
            } catch (Exception e) {
                // a line still being written
            }
        }
        return requests;
    }

    /**
     * The requests received for one endpoint (a Constants value), oldest first.
     */
    public List<Request> getRequests(String url) throws IOException {
        List<Request> requests = new ArrayList<>();
        for (Request request : getRequests()) {
            if (request.url.equals(url)) {
                requests.add(request);
            }
        }
        return requests;
    }

    /**
     * The next request to that endpoint gets this status.
     */
    public void failNext(String url, int status) throws IOException {
        synchronized (DATA_DIR_PROPERTY) {
            Properties failures = load("failures.properties");
            failures.setProperty(url, String.valueOf(status));
            store(failures, "failures.properties");
        }
    }

    /**
     * Forgets every euid given so far, so their requests get 401.
     */
    public void forgetUsers() {
        synchronized (DATA_DIR_PROPERTY) {
            new File(dataDir, "users.properties").delete();
        }
    }

    public static final class Request {
        public final String method;
        public final String url;
        public final String euid;
        public final String body;

        Request(String method, String url, String euid, String body) {
            this.method = method;
            this.url = url;
            this.euid = euid;
            this.body = body;
        }
    }

    private void listen() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = null;
        HttpServer http;
        // Another JVM on this machine (a concurrent build) may hold the ports: wait for it to end.
        for (int second = 0; ; second++) {
            try {
                https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                break;
            } catch (BindException e) {
                if (https != null) {
                    https.stop(0);
                    https = null;
                }
                if (second == 900) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", exchange -> handle(exchange, "https"));
        https.start();
        http.createContext("/", exchange -> handle(exchange, "http"));
        http.start();
    }

    private void handle(HttpExchange exchange, String scheme) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String url = scheme + "://" + host + exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String euid = exchange.getRequestHeaders().getFirst("euid");
        String body = read(exchange.getRequestBody());

        int status;
        String answer = "{}";
        synchronized (DATA_DIR_PROPERTY) {
            JSONObject line = new JSONObject();
            try {
                line.put("method", method).put("url", url).put("euid", euid).put("body", body);
            } catch (Exception e) {
                throw new IOException(e);
            }
            try (OutputStream out = new FileOutputStream(new File(dataDir, "received.jsonl"), true)) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }

            Properties failures = load("failures.properties");
            Properties users = load("users.properties");
            String failure = (String) failures.remove(url);
            if (failure != null) {
                store(failures, "failures.properties");
                status = Integer.parseInt(failure);
            } else if (url.equals(START) && method.equals("POST")) {
                String appId = "";
                try {
                    appId = new JSONObject(body).optString("appId");
                } catch (Exception e) {
                    // answered 400 below
                }
                if (appId.isEmpty()) {
                    status = 400;
                } else {
                    String newEuid = UUID.randomUUID().toString();
                    users.setProperty(newEuid, appId);
                    store(users, "users.properties");
                    status = 200;
                    answer = "{\"euid\":\"" + newEuid + "\"}";
                }
            } else if (url.equals(LOG) && method.equals("POST")) {
                status = 202;
            } else if (!isEndpoint(url, method)) {
                status = 404;
            } else if (euid == null || !users.containsKey(euid)) {
                status = 401;
            } else if (url.equals(TOKEN) && method.equals("POST") && !body.contains("\"token\"")) {
                status = 400;
            } else {
                status = 200;
                File settings = getSettingsFile();
                if (url.equals(CONFIG) && settings.exists()) {
                    answer = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
                }
            }
        }

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isEndpoint(String url, String method) {
        switch (url) {
            case CONFIG:
                return method.equals("GET");
            case TOKEN:
                return method.equals("POST") || method.equals("DELETE");
            case "https://device.mobilesdk.example/init":
            case "https://device.mobilesdk.example/behavior":
                return method.equals("POST");
            default:
                return url.startsWith("https://report.mobilesdk.example/") && method.equals("POST");
        }
    }

    private Properties load(String name) throws IOException {
        Properties properties = new Properties();
        File file = new File(dataDir, name);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    private void store(Properties properties, String name) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(dataDir, name))) {
            properties.store(out, null);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
