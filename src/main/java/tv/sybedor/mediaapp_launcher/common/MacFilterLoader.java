/*
 * Downloads a MAC filter file with OkHttp and feeds it to a callback one text line at a time,
 * stopping once the callback returns true or the body ends. Before the request the URL passes
 * through a replaceable QueryDecorator, which by default returns it unchanged, and a User-Agent
 * header is added when one is configured. call.execute() blocks the calling thread until the
 * server answers. Bad input and failed responses surface as IllegalArgumentException or
 * IOException.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class MacFilterLoader {

    private final OkHttpClient httpClient;
    private final String userAgent;
    private QueryDecorator queryDecorator;

    public MacFilterLoader(OkHttpClient httpClient, String userAgent) {
        this.httpClient = httpClient;
        this.userAgent = userAgent;

        // Identity default, so a loader with no decorator set still requests the URL exactly as
        // given.
        this.queryDecorator = s -> s;
    }

    public void setQueryDecorator(QueryDecorator queryDecorator) {
        this.queryDecorator = queryDecorator;
    }

    public void loadMacFilterFile(String url, LoadedLineCallback callback) throws IOException, IllegalArgumentException {
        if (TextUtils.isEmpty(url) || callback == null) {
            throw new IllegalArgumentException("one of the parameters is null or empty");
        }

        url = queryDecorator.addParameters(url);

        Request request;

        // OkHttp rejects malformed URLs with IllegalArgumentException; the NullPointerException
        // branch also converts a null URL, such as one returned by a decorator, into an
        // IllegalArgumentException.
        try {
            request = getRequestBuilder().url(url).build();
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("unexpected url: " + e);
        } catch (NullPointerException e) {
            throw new IllegalArgumentException("unexpected url: " + e);
        }

        Call call = httpClient.newCall(request);
        Response response = call.execute();

        if (!response.isSuccessful()) {
            // The unsuccessful response is closed before throwing so its connection is released.
            response.close();
            throw new IOException("Unexpected result: " + response.toString());
        }

        ResponseBody body = response.body();

        if (body == null) {
            throw new IOException("Unexpected result: response body is null");
        }

        // Closing the stream in try-with-resources closes the body, including after an early
        // break; bytes are decoded with the platform default charset.
        try (
                InputStream inputStream = body.byteStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))
        ) {
            String line;

            while ((line = br.readLine()) != null) {
                if (callback.onLineLoad(line)) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new IOException(e);
        }
    }

    private Request.Builder getRequestBuilder() {
        Request.Builder requestBuilder = new Request.Builder();

        if (userAgent != null && !"".equals(userAgent)) {
            requestBuilder.addHeader("User-Agent", userAgent);
        }

        return requestBuilder;
    }

    public interface QueryDecorator {
        String addParameters(String url);

        /**
         * Default no-op, so decorators need only implement addParameters.
         */
        default void setFreeSpace(String freeSpace) {
        }
    }

    public static interface LoadedLineCallback {
        /**
         * Return true to stop reading the rest of the file.
         */
        boolean onLineLoad(String line);
    }
}
