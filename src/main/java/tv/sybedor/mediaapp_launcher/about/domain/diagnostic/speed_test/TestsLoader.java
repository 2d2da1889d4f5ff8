/*
 * Fetches the speed-test parameters document with one blocking HTTP GET and returns its body as
 * raw text; parsing is left to the caller.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tv.sybedor.mediaapp_launcher.MediaAppUpdateSettings;

/**
 * Loads the speed-test parameters JSON from the frontend server.
 */
public class TestsLoader implements ITestsLoader {

    private static final String PARAMETERS_URL = MediaAppUpdateSettings.FRONTEND_SERVER + "/speed_tests.json";

    private final OkHttpClient httpClient;

    public TestsLoader(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public String loadParameters() throws IOException {
        Request request = new Request.Builder().url(PARAMETERS_URL).build();
        // execute() runs synchronously on the calling thread; try-with-resources closes the
        // response on every path, including the throw below.
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("Unexpected result: " + response);
            }
            // string() buffers the whole body and has to run before the response is closed at the
            // end of the try block.
            return body.string();
        }
    }
}
