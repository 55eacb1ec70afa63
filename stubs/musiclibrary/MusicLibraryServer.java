// Stand-in for the music library server at https://music-library.example/ that MusicFragment's
// cloud dialog reads (not to be had here). It serves the song list at "/" in the format
// com.beldeza.smartshine.util.Xmlparser reads, and each song's track at the path
// Util.UrlFormatter gives for its title: a short WAV of pulsing tones, made on the fly.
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * A tiny HTTPS server holding a fixed library of songs.
 */
public class MusicLibraryServer {
    public static final String HOST = "music-library.example";
    public static final String PASSWORD = "changeit";

    /**
     * The library, in list order. One title has characters that need encoding in a path.
     */
    public static final List<String> TITLES = Arrays.asList(
            "Morning Light", "City Lights", "Rock & Roll Night", "Slow Waves", "Dance Floor");

    private static final int SAMPLE_RATE = 22050;
    private static final int TRACK_SECONDS = 8;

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
        System.out.println("music library on https://" + HOST + ":" + port + "/ ; give the app's JVM");
        System.out.println("  -Djdk.net.hosts.file=stubs/musiclibrary/hosts"
                + " -Djavax.net.ssl.trustStore=" + new File(dir, "truststore.p12").getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }

    /**
     * Makes the key and trust store in dir when missing, then serves on port until stop.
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
        server.createContext("/", MusicLibraryServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return new MusicLibraryServer(server, dir);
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
     * The song list as served at "/".
     */
    public static String songListXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<songs>\n");
        for (String title : TITLES) {
            xml.append("  <song><title>").append(title.replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</title></song>\n");
        }
        return xml.append("</songs>\n").toString();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            // getPath is already percent-decoded, so it holds the title itself.
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            String type;
            if (path.equals("/")) {
                body = songListXml().getBytes(StandardCharsets.UTF_8);
                type = "application/xml; charset=utf-8";
            } else if (TITLES.contains(path.substring(1))) {
                body = track(TITLES.indexOf(path.substring(1)));
                type = "audio/wav";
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

    /**
     * Mono 16-bit PCM WAV: a tone (a different pitch per song) whose loudness pulses at a
     * per-song tempo, so a Visualizer on the player sees the level rise and fall.
     */
    static byte[] track(int index) {
        int samples = SAMPLE_RATE * TRACK_SECONDS;
        double pitch = 220 * Math.pow(2, index / 4.0);
        double beatsPerSecond = 1.5 + index * 0.5;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples * 2);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16);
        writeShort(out, 1); // PCM
        writeShort(out, 1); // mono
        writeInt(out, SAMPLE_RATE);
        writeInt(out, SAMPLE_RATE * 2);
        writeShort(out, 2);
        writeShort(out, 16);
        writeAscii(out, "data");
        writeInt(out, samples * 2);
        for (int i = 0; i < samples; i++) {
            double t = (double) i / SAMPLE_RATE;
            double beat = (t * beatsPerSecond) % 1.0;
            double level = 0.15 + 0.75 * Math.exp(-6 * beat);
            writeShort(out, (int) (level * 30000 * Math.sin(2 * Math.PI * pitch * t)));
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        out.write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        writeShort(out, v & 0xFFFF);
        writeShort(out, v >>> 16);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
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
