package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the launcher's servers (every *.example host of the code), not the real services.
 * It listens on 127.0.0.1 (HTTP and HTTPS with its own certificate) and tells the hosts apart by
 * the Host header:
 * - http://time-server.example/timestamp answers its clock in Unix seconds, shifted by the
 *   clock offset;
 * - any other GET serves ROOT/host/path (the query is ignored), with Range requests;
 * - for a served file X, X.sig is X signed (SHA256withRSA) with the stand-in's private key, whose
 *   public half is the launcher's asset hophop_public.der.
 *
 * Start: java stubs/server/StandInServer.java [--root DIR] [--clock-offset SECONDS]
 *        [--address 127.0.0.1] [--http-port 80] [--https-port 443]
 */
public class StandInServer {
    private static final String DIR = "stubs/server/";

    private final Path root;
    private final long clockOffsetSeconds;
    private final PrivateKey signingKey;
    private HttpServer http;
    private HttpsServer https;

    public StandInServer(Path root, long clockOffsetSeconds) throws Exception {
        this.root = root;
        this.clockOffsetSeconds = clockOffsetSeconds;
        byte[] key = Files.readAllBytes(Paths.get(DIR + "standin_private.der"));
        this.signingKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
    }

    public static void main(String[] args) throws Exception {
        Path root = Paths.get("stubs/www");
        long offset = 0;
        String address = "127.0.0.1";
        int httpPort = 80;
        int httpsPort = 443;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--root": root = Paths.get(args[i + 1]); break;
                case "--clock-offset": offset = Long.parseLong(args[i + 1]); break;
                case "--address": address = args[i + 1]; break;
                case "--http-port": httpPort = Integer.parseInt(args[i + 1]); break;
                case "--https-port": httpsPort = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        new StandInServer(root, offset).start(address, httpPort, httpsPort);
        System.out.println("stand-in serving " + root.toAbsolutePath() + " on " + address + ":" + httpPort
                + " and :" + httpsPort + ", clock offset " + offset + " s");
    }

    public StandInServer start(String address, int httpPort, int httpsPort) throws Exception {
        http = HttpServer.create(new InetSocketAddress(address, httpPort), 16);
        http.createContext("/", this::handle);
        http.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR + "standin.p12")) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(address, httpsPort), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            if (host.equals("time-server.example") && path.equals("/timestamp")) {
                long now = System.currentTimeMillis() / 1000 + clockOffsetSeconds;
                send(exchange, 200, String.valueOf(now).getBytes(StandardCharsets.US_ASCII));
                return;
            }
            Path file = root.resolve(host).resolve(path.substring(1)).normalize();
            Path signed = root.resolve(host).resolve(path.substring(1).replaceAll("\\.sig$", "")).normalize();
            if (!file.startsWith(root)) {
                send(exchange, 403, new byte[0]);
            } else if (Files.isRegularFile(file)) {
                sendFile(exchange, Files.readAllBytes(file));
            } else if (path.endsWith(".sig") && Files.isRegularFile(signed)) {
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(signingKey);
                signature.update(Files.readAllBytes(signed));
                send(exchange, 200, signature.sign());
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers "Range: bytes=FROM-[TO]" with 206 and that part, anything else with the whole file. */
    private void sendFile(HttpExchange exchange, byte[] data) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.matches("bytes=\\d+-\\d*")) {
            send(exchange, 200, data);
            return;
        }
        String[] bounds = range.substring(6).split("-", -1);
        int from = Integer.parseInt(bounds[0]);
        int to = bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
        if (from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(exchange, 416, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        byte[] part = new byte[to - from + 1];
        System.arraycopy(data, from, part, 0, part.length);
        send(exchange, 206, part);
    }

    private void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
