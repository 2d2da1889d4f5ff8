/*
 * Fetches a URL with the given OkHttp client, blocking the calling thread, and returns the body
 * bytes or null; failures are reported only to the optional logger.
 */
package tv.sybedor.mediaapp_launcher.common;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import tv.sybedor.mediaapp_launcher.common.interfaces.IBaseLoader;
import tv.sybedor.mediaapp_launcher.common.interfaces.ILogCallback;

/**
 * Downloads a whole file with a plain GET.
 */
public class BaseLoader implements IBaseLoader {
    private final OkHttpClient client;
    private final String userAgent;
    private ILogCallback logger;

    /** @param userAgent sent as User-Agent when not null */
    public BaseLoader(OkHttpClient client, String userAgent) {
        this.client = client;
        this.userAgent = userAgent;
    }

    @Override
    public byte[] loadData(String url) {
        Request.Builder request = new Request.Builder().url(url);
        if (userAgent != null) {
            request.header("User-Agent", userAgent);
        }
        // execute() blocks until the response arrives, and the response is closed on every path,
        // including the early return.
        try (Response response = client.newCall(request.build()).execute()) {
            // Only exactly 200 is accepted; any other status, 204 and 404 alike, gives null and a
            // log line.
            if (response.code() != 200) {
                log("load " + url + ": HTTP " + response.code());
                return null;
            }
            return response.body().bytes();
        } catch (IOException e) {
            log("load " + url + ": " + e);
            return null;
        }
    }

    @Override
    public void setLogger(ILogCallback logger) {
        this.logger = logger;
    }

    private void log(String message) {
        // Without a logger, failures are silent and show only as the null result.
        if (logger != null) {
            logger.onLog(message);
        }
    }
}
