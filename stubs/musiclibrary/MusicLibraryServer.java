// Stand-in for the music library server at https://music-library.example/ that MusicFragment's
// cloud dialog reads (not to be had here). It serves the audio files in its folder (--dir): the
// song list at "/" in the format com.beldeza.smartshine.util.Xmlparser reads, one song per file
// with the file name without its extension as the title, and each file's bytes at the path
// Util.UrlFormatter gives for its title. Put the songs (.mp3, .wav, .ogg, ...) into that folder;
// they are read again on each request.
//
// Run (as root for port 443, which the app's URL implies):
//   java stubs/musiclibrary/MusicLibraryServer.java [--port 443] [--dir target/musiclibrary]
// On first start it writes into --dir: server.p12 (its key, CN and SAN music-library.example, made
// with the JDK's keytool) and truststore.p12 (password "changeit") holding its certificate. The
// app's JVM is pointed at it with the hosts file beside this one (music-library.example ->
// 127.0.0.1) and that trust store:
//   -Djdk.net.hosts.file=stubs/musiclibrary/hosts -Djavax.net.ssl.trustStore=<dir>/truststore.p12
//   -Djavax.net.ssl.trustStorePassword=changeit
package musiclibrary;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * A tiny HTTPS server for the songs in one folder.
 */
public class MusicLibraryServer {
    public static final String HOST = "music-library.example";
    public static final String PASSWORD = "changeit";

    private static final Map<String, String> AUDIO_TYPES = Map.of("mp3", "audio/mpeg", "wav", "audio/wav",
            "ogg", "audio/ogg", "m4a", "audio/mp4", "aac", "audio/aac", "flac", "audio/flac");

    private final HttpsServer server;
    private final File dir;

    private MusicLibraryServer(HttpsServer server, File dir) {
        this.server = server;
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        int port = 443;
        File dir = new File("target/musiclibrary");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--dir")) {
                dir = new File(args[i + 1]);
            } else {
                throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        start(port, dir);
        System.out.println("music library of " + dir.getAbsolutePath() + " on https://" + HOST + ":" + port
                + "/ ; give the app's JVM");
        System.out.println("  -Djdk.net.hosts.file=stubs/musiclibrary/hosts"
                + " -Djavax.net.ssl.trustStore=" + new File(dir, "truststore.p12").getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }

    /**
     * Makes the key and trust store in dir when missing, then serves dir's songs on port until
     * stop.
     */
    public static MusicLibraryServer start(int port, File dir) throws Exception {
        makeFiles(dir);
        KeyStore keyStore = load(new File(dir, "server.p12"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        MusicLibraryServer library = new MusicLibraryServer(server, dir);
        server.createContext("/", library::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return library;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A socket factory that trusts this server's certificate, for a client in the same JVM that
     * was started without the trust store options.
     */
    public SSLSocketFactory trustingSocketFactory() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(new File(dir, "truststore.p12")));
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl.getSocketFactory();
    }

    /**
     * The audio files in the folder now, by title (file name without its extension), in name
     * order. Of two files with one title the first in name order is served.
     */
    private TreeMap<String, File> songs() {
        TreeMap<String, File> songs = new TreeMap<>();
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            int dot = file.getName().lastIndexOf('.');
            if (file.isFile() && dot > 0 && AUDIO_TYPES.containsKey(extension(file))) {
                songs.putIfAbsent(file.getName().substring(0, dot), file);
            }
        }
        return songs;
    }

    private static String extension(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private String songListXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<songs>\n");
        for (String title : songs().keySet()) {
            xml.append("  <song><title>").append(title.replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</title></song>\n");
        }
        return xml.append("</songs>\n").toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // getPath is already percent-decoded, so it holds the title itself.
            String path = exchange.getRequestURI().getPath();
            File song = path.equals("/") ? null : songs().get(path.substring(1));
            byte[] body;
            String type;
            if (path.equals("/")) {
                body = songListXml().getBytes(StandardCharsets.UTF_8);
                type = "application/xml; charset=utf-8";
            } else if (song != null) {
                body = Files.readAllBytes(song.toPath());
                type = AUDIO_TYPES.get(extension(song));
            } else {
                body = ("no song at " + path + "\n").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(404, body.length);
                exchange.getResponseBody().write(body);
                return;
            }
            System.out.println(exchange.getRequestMethod() + " " + path + " -> 200");
            exchange.getResponseHeaders().set("Content-Type", type);
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private static void makeFiles(File dir) throws IOException, InterruptedException {
        dir.mkdirs();
        File key = new File(dir, "server.p12");
        File trust = new File(dir, "truststore.p12");
        File cert = new File(dir, "server.cer");
        if (!key.exists() || !trust.exists()) {
            key.delete();
            trust.delete();
            keytool("-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                    "-keystore", key.getPath(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", HOST, "-keystore", key.getPath(),
                    "-storepass", PASSWORD, "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", HOST, "-file", cert.getPath(),
                    "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream output = process.getInputStream();
        String text = new String(output.readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + text);
        }
    }

    private static KeyStore load(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, PASSWORD.toCharArray());
            return store;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot read " + file, e);
        }
    }
}
