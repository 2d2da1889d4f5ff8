package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import tv.sybedor.mediaapp_launcher.common.BaseLoader;
import tv.sybedor.mediaapp_launcher.common.MacFilterLoader;

/**
 * HTTP GETs of the firmware updater, with the query decorator's parameters added to each URL:
 * small files into memory (BaseLoader) and the firmware into a file, resuming a partial file
 * with a Range request and reporting the percentage loaded.
 */
public class Loader extends BaseLoader {
    private static final int BUFFER_SIZE = 64 * 1024;

    private final OkHttpClient httpClient;
    private final String userAgent;
    private QueryDecorator queryDecorator;
    private FirmwareLoaderListener listener;

    public Loader(OkHttpClient httpClient, String userAgent) {
        super(httpClient, userAgent);
        this.httpClient = httpClient;
        this.userAgent = userAgent;
        // URLs stay unchanged until setQueryDecorator is called.
        this.queryDecorator = url -> url;
    }

    public void setQueryDecorator(QueryDecorator queryDecorator) {
        this.queryDecorator = queryDecorator;
    }

    public void setFirmwareLoaderListener(FirmwareLoaderListener listener) {
        this.listener = listener;
    }

    @Override
    public byte[] loadData(String url) {
        return super.loadData(queryDecorator.addParameters(url));
    }

    /**
     * Loads url into file. A non-empty file is continued from its end when the server answers
     * 206; on 200 it is written anew, and 416 means it is already whole. The free space of the
     * file's folder is reported to the query decorator before the request.
     *
     * @return true when the file holds the whole answer
     */
    public boolean loadFile(String url, File file) throws IOException {
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null) {
            queryDecorator.setFreeSpace(String.valueOf(folder.getUsableSpace()));
        }

        long offset = file.exists() ? file.length() : 0;
        try (Response response = execute(url, offset)) {
            int code = response.code();
            if (offset > 0 && code == 416) {
                return true;
            }
            ResponseBody body = response.body();
            if (!(code == 200 || (offset > 0 && code == 206)) || body == null) {
                return false;
            }
            boolean append = code == 206;
            long loaded = append ? offset : 0;
            long length = body.contentLength();
            long total = length < 0 ? -1 : loaded + length;

            int lastPercent = -1;
            byte[] buffer = new byte[BUFFER_SIZE];
            try (InputStream in = body.byteStream();
                 OutputStream out = new FileOutputStream(file, append)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    loaded += read;
                    int percent = total > 0 ? (int) (loaded * 100 / total) : 0;
                    if (percent != lastPercent && listener != null) {
                        listener.onProgress(percent);
                    }
                    lastPercent = percent;
                }
            }
            return total < 0 || loaded == total;
        }
    }

    private Response execute(String url, long offset) throws IOException {
        Request.Builder builder = new Request.Builder().url(queryDecorator.addParameters(url));
        if (userAgent != null && !userAgent.isEmpty()) {
            builder.addHeader("User-Agent", userAgent);
        }
        if (offset > 0) {
            builder.addHeader("Range", "bytes=" + offset + "-");
        }
        return httpClient.newCall(builder.build()).execute();
    }

    public interface QueryDecorator extends MacFilterLoader.QueryDecorator {
    }

    public interface FirmwareLoaderListener {
        void onProgress(int percent);
    }
}
