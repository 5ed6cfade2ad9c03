// Stand-in for the news site's server, which can't be had here: an HTTPS server on 127.0.0.1:443
// that serves what a data folder holds. The app's hosts point at it through a hosts file.
//   java stubs/SiteServer.java DATA_DIR KEYSTORE
// DATA_DIR/feed/ID.xml answers /feed.xml?tx_ltorss_pi1[artikel]=ID; any other path is the file
// at DATA_DIR/PATH, with index.html for a path ending in "/". Anything missing answers 404.
// KEYSTORE (PKCS12, password changeit) is made with keytool at start if it does not exist; it is
// also the trust store that the app's JVM names.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {

    static final String HOST = "www.lto.de";
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args[0]).toAbsolutePath();
        File keystore = new File(args[1]);
        if (!keystore.exists()) {
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "site",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                    "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                    "-storepass", new String(PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String prefix = "tx_ltorss_pi1[artikel]=";
            Path file;
            if (path.equals("/feed.xml") && query != null && query.startsWith(prefix)) {
                file = data.resolve("feed").resolve(query.substring(prefix.length()) + ".xml");
            } else {
                file = data.resolve(path.substring(1) + (path.endsWith("/") ? "index.html" : ""));
            }
            file = file.normalize();
            byte[] body = file.startsWith(data) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("site stand-in on https://" + HOST + "/ serving " + data);
    }
}
