package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import io.reactivex.functions.BooleanSupplier;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.Parameter;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.TestResult;

/**
 * Takes the real measurements of the speed tests: TCP connect times, DNS resolve times and
 * download speeds. Each measurement runs its attempts one after another and stops early once
 * isStopped answers true. An attempt that errs or exceeds the time limit counts as failed.
 */
public class SpeedTester {

    /**
     * resource is "host:port".
     */
    public TestResult measureConnectionTime(String resource, long timeLimit, int attempts, BooleanSupplier isStopped) {
        int colon = resource.lastIndexOf(':');
        String host = resource.substring(0, colon);
        int port = Integer.parseInt(resource.substring(colon + 1));

        List<Long> times = new ArrayList<>();
        int failed = 0;
        for (int i = 0; i < attempts && !stopped(isStopped); i++) {
            // The name is resolved here, so only the connect itself is timed.
            InetSocketAddress address = new InetSocketAddress(host, port);
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(address, (int) timeLimit);
                times.add(elapsedMs(start));
            } catch (IOException e) {
                failed++;
            }
        }
        return timeResult(times, failed);
    }

    public TestResult measureResolveTime(String host, long timeLimit, int attempts, BooleanSupplier isStopped) {
        List<Long> times = new ArrayList<>();
        int failed = 0;
        for (int i = 0; i < attempts && !stopped(isStopped); i++) {
            // The lookup has no timeout of its own, so it runs aside and is waited for at most
            // timeLimit.
            FutureTask<InetAddress[]> lookup = new FutureTask<>(() -> InetAddress.getAllByName(host));
            long start = System.nanoTime();
            new Thread(lookup).start();
            try {
                lookup.get(timeLimit, TimeUnit.MILLISECONDS);
                times.add(elapsedMs(start));
            } catch (ExecutionException | TimeoutException e) {
                failed++;
            } catch (InterruptedException e) {
                // The run was disposed.
                break;
            }
        }
        return timeResult(times, failed);
    }

    /**
     * Reads up to numChunks chunks of chunkSize bytes from url (fewer when the file ends first).
     * Chunk speeds time each chunk's read; the file speed times the whole attempt from the request.
     */
    public TestResult measureDownloadSpeed(String url, long timeLimit, int attempts, int chunkSize, int numChunks,
                                           BooleanSupplier isStopped) {
        List<Long> chunkSpeeds = new ArrayList<>();
        List<Long> fileSpeeds = new ArrayList<>();
        int failed = 0;
        byte[] buffer = new byte[chunkSize];
        for (int i = 0; i < attempts && !stopped(isStopped); i++) {
            long start = System.nanoTime();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout((int) timeLimit);
                connection.setReadTimeout((int) timeLimit);
                List<Long> speeds = new ArrayList<>();
                long total = 0;
                try (InputStream in = connection.getInputStream()) {
                    for (int c = 0; c < numChunks; c++) {
                        long chunkStart = System.nanoTime();
                        int read = readChunk(in, buffer);
                        if (stopped(isStopped) || elapsedMs(start) > timeLimit) {
                            throw new IOException("stopped or out of time");
                        }
                        if (read > 0) {
                            speeds.add(kbitPerSecond(read, chunkStart));
                            total += read;
                        }
                        if (read < chunkSize) {
                            break;
                        }
                    }
                }
                chunkSpeeds.addAll(speeds);
                fileSpeeds.add(kbitPerSecond(total, start));
            } catch (IOException e) {
                failed++;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        Map<Parameter, Long> measurements = new EnumMap<>(Parameter.class);
        putStats(measurements, chunkSpeeds, Parameter.MIN_CHUNK_DOWNLOAD_SPEED, Parameter.AVG_CHUNK_DOWNLOAD_SPEED, null);
        putStats(measurements, fileSpeeds, Parameter.MIN_FILE_DOWNLOAD_SPEED, Parameter.AVG_FILE_DOWNLOAD_SPEED, null);
        return new TestResult(fileSpeeds.size(), failed, measurements);
    }

    private static TestResult timeResult(List<Long> times, int failed) {
        Map<Parameter, Long> measurements = new EnumMap<>(Parameter.class);
        putStats(measurements, times, Parameter.MIN_MS, Parameter.AVG_MS, Parameter.MAX_MS);
        return new TestResult(times.size(), failed, measurements);
    }

    private static void putStats(Map<Parameter, Long> measurements, List<Long> values,
                                 Parameter min, Parameter avg, Parameter max) {
        if (values.isEmpty()) {
            return;
        }
        long minValue = Long.MAX_VALUE;
        long maxValue = Long.MIN_VALUE;
        long sum = 0;
        for (long v : values) {
            minValue = Math.min(minValue, v);
            maxValue = Math.max(maxValue, v);
            sum += v;
        }
        measurements.put(min, minValue);
        measurements.put(avg, sum / values.size());
        if (max != null) {
            measurements.put(max, maxValue);
        }
    }

    /**
     * Fills buffer as far as the stream allows; returns the bytes read, fewer than its length
     * only at the end of the stream.
     */
    private static int readChunk(InputStream in, byte[] buffer) throws IOException {
        int read = 0;
        while (read < buffer.length) {
            int n = in.read(buffer, read, buffer.length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        return read;
    }

    private static boolean stopped(BooleanSupplier isStopped) {
        try {
            return isStopped.getAsBoolean();
        } catch (Exception e) {
            return true;
        }
    }

    private static long elapsedMs(long startNanos) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
    }

    private static long kbitPerSecond(long bytes, long startNanos) {
        long nanos = Math.max(1, System.nanoTime() - startNanos);
        return bytes * 8 * 1_000_000 / nanos;
    }
}
