// Stand-in for the app's update server, which can't be had here; JDK only.
// Run: java stubs/UpdateServer.java PORT DIR
// DIR/release.properties (read at each request) names apkVersion, apkForce, apkFile,
// bundleVersion, bundleForce, bundleFile and updateInfo; the files it names are served from DIR.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class UpdateServer {

    public static final String UPDATE_PATH = "/app/update";

    public static HttpServer start(int port, final File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(dir, path.substring(1));
            if (path.equals(UPDATE_PATH)) {
                send(exchange, 200, answer(exchange, dir).getBytes(StandardCharsets.UTF_8));
            } else if (file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    static String answer(HttpExchange exchange, File dir) throws IOException {
        Properties release = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(dir, "release.properties")), StandardCharsets.UTF_8)) {
            release.load(reader);
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String apkVersion = release.getProperty("apkVersion");
        String data;
        if (compare(query.getOrDefault("version", ""), apkVersion) < 0) {
            data = offer(release, base, 0, "apk");
        } else if (compare(query.getOrDefault("resVersion", ""), release.getProperty("bundleVersion")) < 0) {
            data = offer(release, base, 1, "bundle");
        } else {
            data = "\"ifForce\":0";
        }
        String info = release.getProperty("updateInfo", "").replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        return "{\"status\":0,\"data\":{" + data + ",\"updateInfoStr\":\"" + info
                + "\",\"lastApkVersion\":\"" + apkVersion + "\"}}";
    }

    /** The data fields that offer the release's apk or bundle (kind) for download. */
    static String offer(Properties release, String base, int updateType, String kind) {
        return "\"updateType\":" + updateType + ",\"ifForce\":" + release.getProperty(kind + "Force")
                + ",\"downloadUrl\":\"" + base + release.getProperty(kind + "File")
                + "\",\"version\":\"" + release.getProperty(kind + "Version") + "\"";
    }

    /** Compares dotted version numbers part by part; a missing or empty part counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(part(x, i), part(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    static int part(String[] parts, int i) {
        return i < parts.length && !parts[i].isEmpty() ? Integer.parseInt(parts[i]) : 0;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Update server on http://localhost:" + args[0] + UPDATE_PATH + ", serving " + args[1]);
    }
}
