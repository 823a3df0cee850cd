// Stand-in for the iPay server: answers each payment posted to https://ipay.example:9145/mpesa.
package ipay;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IpayStub {

    static final String STORE = "/opt/applications/sec/key/keystore.jks";

    public static HttpsServer start() throws Exception {
        File store = new File(STORE);
        if (!store.exists()) {
            store.getParentFile().mkdirs();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                    "-validity", "3650", "-dname", "CN=ipay.example", "-ext", "SAN=dns:ipay.example",
                    "-storepass", "changeit", "-keystore", STORE).inheritIO().start().waitFor();
        }
        char[] pass = "changeit".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(store, pass), pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9145), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/mpesa", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            System.out.println("iPay stand-in got " + form);
            byte[] reply = ("ACCEPTED " + form.get("mpesa_code") + " " + form.get("mpesa_amt")
                    + " from " + form.get("mpesa_msisdn")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("iPay stand-in on port 9145");
    }
}
