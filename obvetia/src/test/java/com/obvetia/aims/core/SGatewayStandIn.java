package com.obvetia.aims.core;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Runs the stand-in gateway of stubs/sgateway for a test (reporting every interval seconds, and after a reboot, a
 * config or a job; interval 0: only then), and reads its config as the server would.
 */
final class SGatewayStandIn implements AutoCloseable {
    static final String KEY = "0123456789ABCDEF";

    private final Process process;
    private final int port;

    SGatewayStandIn(int port, int interval, String mac, String... labels) throws IOException, InterruptedException {
        this(port, interval, 2, mac, labels);
    }

    SGatewayStandIn(int port, int interval, int apiCompatibility, String mac, String... labels) throws IOException, InterruptedException {
        this.port = port;
        this.process = new ProcessBuilder("python3", Path.of("..", "stubs", "sgateway", "sgateway.py").toString(),
                "--port", Integer.toString(port), "--mac", mac, "--labels", String.join(",", labels), "--interval", Integer.toString(interval),
                "--api-compatibility", Integer.toString(apiCompatibility))
                .redirectErrorStream(true)
                .redirectOutput(Path.of("target", "sgateway-" + port + ".log").toFile())
                .start();
        // Polls up to 50 times, 100 ms apart (about 5 s), until the script answers. It returns
        // even if it never does, so a test fails on its first real call instead.
        for (int attempt = 0; attempt < 50 && config() == null; attempt++)
            Thread.sleep(100);
    }

    /**
     * @return the config it keeps, as JSON text, or null while it does not answer
     */
    String config() throws InterruptedException {
        try {
            // The key is sent as URL-encoded JSON in the data query parameter.
            String data = URLEncoder.encode("{\"key\":\"" + KEY + "\"}", StandardCharsets.UTF_8);
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/gw/config?data=" + data)).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException e) {
            // A refused connection while the script is still starting counts as no answer.
            return null;
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
