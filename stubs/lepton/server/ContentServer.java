// Stand-in for the content CDN that Waters names in ContentManagerQS.BASE_URL: a static HTTPS file server on this
// machine (loopback, a free port) serving a content folder (stubs/content by default). Its certificate, for
// localhost, is self-signed and made at run time with the JDK's keytool; start() makes this JVM trust it.
// The app is pointed at it through its own setting: the QA deep link "<scheme>qa://localhost:<port>" (url()).
package lepton.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ContentServer
{
    private static SSLContext ssl; // one certificate for the whole run

    private final HttpsServer server;
    private final ExecutorService executor;
    private final File root;

    private ContentServer(HttpsServer server, ExecutorService executor, File root)
    {
        this.server = server;
        this.executor = executor;
        this.root = root;
    }

    /** Serves stubs/content (relative to the project folder, where Maven runs). */
    public static ContentServer start() throws Exception
    {
        return start(new File("stubs/content"));
    }

    /** Serves the folder; this JVM trusts the server's certificate from now on. */
    public static ContentServer start(File folder) throws Exception
    {
        trust();
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ContentServer");
            t.setDaemon(true);
            return t;
        });
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(executor);
        ContentServer content = new ContentServer(server, executor, folder.getCanonicalFile());
        server.createContext("/", content::serve);
        server.start();
        return content;
    }

    /** The content's root, e.g. https://localhost:43125 (no trailing slash, as BASE_URL). */
    public String url()
    {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Makes the certificate (once) and sets it as this JVM's default SSL trust, for HttpsURLConnection too. */
    public static synchronized void trust() throws Exception
    {
        if (ssl == null)
        {
            char[] password = new BigInteger(130, new SecureRandom()).toString(32).toCharArray();
            KeyStore keyStore = makeCertificate(password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trusted.init(keyStore);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), trusted.getTrustManagers(), null);
        }
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    // keytool -genkeypair into a temporary PKCS12 keystore: RSA, CN=localhost, SAN dns:localhost, 2 days
    private static KeyStore makeCertificate(char[] password) throws Exception
    {
        File dir = Files.createTempDirectory("contentserver").toFile();
        File file = new File(dir, "localhost.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", new String(password), "-keypass", new String(password), "-noprompt")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new IOException("keytool failed: " + out);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file))
        {
            keyStore.load(in, password);
        }
        file.delete();
        dir.delete();
        return keyStore;
    }

    // GET/HEAD of a file below the root; anything else is 404
    private void serve(HttpExchange exchange) throws IOException
    {
        try
        {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean head = exchange.getRequestMethod().equals("HEAD");
            if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()
                    || !(head || exchange.getRequestMethod().equals("GET")))
            {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.sendResponseHeaders(200, head ? -1 : file.length());
            if (!head)
            {
                try (OutputStream out = exchange.getResponseBody())
                {
                    Files.copy(file.toPath(), out);
                }
            }
        }
        finally
        {
            exchange.close();
        }
    }
}
