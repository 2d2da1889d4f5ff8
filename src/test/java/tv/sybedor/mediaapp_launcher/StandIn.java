package tv.sybedor.mediaapp_launcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInServer;

/**
 * Starts the stand-in server for a test, at the address stubs/hosts gives the launcher's server
 * names, and publishes files on it by their URL.
 */
public final class StandIn {
    private StandIn() {
    }

    public static StandInServer start(Path root, long clockOffsetSeconds) throws Exception {
        String address = InetAddress.getByName("time-server.example").getHostAddress();
        return new StandInServer(root, clockOffsetSeconds).start(address, 80, 443);
    }

    /** Serves data at url (http or https), from then on. */
    public static void publish(Path root, String url, byte[] data) throws IOException {
        URI uri = URI.create(url);
        Path file = root.resolve(uri.getHost()).resolve(uri.getPath().substring(1));
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }
}
