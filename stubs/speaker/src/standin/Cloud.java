// Stand-in for the servers the app reaches by name (internet check, update version files, APK
// download), which cannot be had here: HTTP and HTTPS on 127.0.0.10 serving <folder>/<host>/<path>
// from the folder the run fills, with a certificate made on the first start.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

class Cloud implements HttpHandler {
    static final String ADDRESS = "127.0.0.10";
    /** Made by keytool on the first start; the run trusts truststore.p12 (password changeit). */
    static final File DIR = new File("target/standin");
    private static final String PASSWORD = "changeit";

    private final StandIn standIn;

    private Cloud(StandIn standIn) {
        this.standIn = standIn;
    }

    static List<HttpServer> start(StandIn standIn) throws IOException {
        File keys = new File(DIR, "server.p12");
        if (!keys.isFile() || !new File(DIR, "truststore.p12").isFile()) {
            DIR.mkdirs();
            keys.delete();
            new File(DIR, "truststore.p12").delete();
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=ota.example", "-ext", "SAN=dns:ota.example,dns:download.vendor.example,"
                            + "dns:benq.vtuner.com,dns:localhost,ip:" + ADDRESS,
                    "-storetype", "PKCS12", "-keystore", keys.getPath());
            keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keys.getPath(), "-file",
                    new File(DIR, "standin.crt").getPath());
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", new File(DIR, "standin.crt").getPath(),
                    "-storetype", "PKCS12", "-keystore", new File(DIR, "truststore.p12").getPath());
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(ADDRESS, 80), 16);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 16);
        try (InputStream in = new FileInputStream(keys)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        Cloud handler = new Cloud(standIn);
        for (HttpServer server : Arrays.asList(http, https)) {
            server.createContext("/", handler);
            server.setExecutor(StandIn.POOL);
            server.start();
        }
        return Arrays.asList(http, https);
    }

    private static void keytool(String... args) throws IOException {
        String[] command = new String[args.length + 3];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        command[args.length + 1] = "-storepass";
        command[args.length + 2] = PASSWORD;
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            byte[] out = p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + new String(out));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** GET http(s)://host/path gives <cloud folder>/host/path (index.html for a folder); 404 if absent. */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "");
        File file = new File(new File(standIn.cloud, host), exchange.getRequestURI().getPath());
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "text/xml"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "text/html");
        SpeakerHttp.reply(exchange, file.isFile() ? 200 : 404, body);
    }
}
