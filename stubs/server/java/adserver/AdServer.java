/*
 * Stand-in for the ad server and its CDN, which cannot be reached from here: a local HTTP server
 * that the JVM's http.proxyHost/http.proxyPort point Const's hosts at. It answers the ad request
 * endpoints with stubs/server/vast.xml, the media files with a placeholder, the button, equalizer
 * and end credit images from stubs/server/images, and every other URL (tracking, click-through)
 * with an empty 200, printing each request it receives.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {

    private static final Path ROOT = Paths.get("stubs", "server");

    private final HttpServer mServer;
    private final List<String> mRequests = new ArrayList<>();
    private final Map<String, String> mDocuments = new HashMap<>();

    /**
     * Starts on a free loopback port and routes the JVM's plain HTTP requests through it.
     */
    public AdServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Answers requests for the path with the given XML instead.
     */
    public synchronized void serve(String path, String xml) {
        mDocuments.put(path, xml);
    }

    /**
     * The URLs asked for so far, in order.
     */
    public synchronized List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String url = exchange.getRequestURI().toString();
        String path = exchange.getRequestURI().getPath();
        String document;
        synchronized (this) {
            mRequests.add(url);
            document = mDocuments.get(path);
        }
        System.out.println("[ad server] " + exchange.getRequestMethod() + " " + url);
        byte[] body = new byte[0];
        if (document != null) {
            body = document.getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("vast.xml.php") || path.endsWith("testing-vast-wrapper.xml.php")) {
            body = Files.readAllBytes(ROOT.resolve("vast.xml"));
        } else if (path.startsWith("/media/")) {
            body = Files.readAllBytes(ROOT.resolve("media/ad.mp4"));
        } else if (path.startsWith("/ui/")) {
            body = Files.readAllBytes(ROOT.resolve("images").resolve(Paths.get(path).getFileName()));
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
