/*
 * Small working replacement for the app's cloud server, https://cloud.portal.example,
 * which can't be had here. Over HTTPS (the JDK's com.sun.net.httpserver, on 127.0.0.1:443,
 * with the key store named by -Dcloud.keystore) it takes the app's form POSTs:
 * /activite/checkuser answers OK when user and pwd are one of its accounts (a properties
 * file of user=pwd), else KO; /activite/updatefcmtoken, /activite/notifread and
 * /activite/setconnectitem answer OK. Each call is recorded, and printed, as its path and
 * parameters, so that a run can read it back.
 * Start: java example.portal.cloud.CloudServer ACCOUNTS_FILE
 */
package example.portal.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    /** Each call received, as "path {name=value, ...}". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final Properties accounts = new Properties();
    private HttpsServer server;

    public CloudServer(String accountsFile) throws IOException {
        try (InputStream in = new FileInputStream(accountsFile)) {
            accounts.load(in);
        }
    }

    public static void main(String[] args) throws Exception {
        new CloudServer(args[0]).start();
    }

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("cloud.keystore"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/activite/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new TreeMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        received.add(path + " " + params);
        System.out.println("cloud server: " + path + " " + params);

        String answer = "OK";
        if (path.equals("/activite/checkuser")) {
            String pwd = accounts.getProperty(String.valueOf(params.get("user")));
            answer = pwd != null && pwd.equals(params.get("pwd")) ? "OK" : "KO";
        } else if (!List.of("/activite/updatefcmtoken", "/activite/notifread", "/activite/setconnectitem").contains(path)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
