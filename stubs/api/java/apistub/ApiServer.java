/*
 * Stand-in for DeHome's web API (http://backend.example/api/1.0/) and for its image hosts
 * (media.example, images.example), on the JDK's HTTP server. It serves, from a JSON data file, the
 * paths that Fetcher calls, and image files from the "images" folder beside that file (for any
 * host, by path); anything else is a 404. Views and likes are counted in memory. It also answers
 * as an HTTP proxy, so http.proxyHost=127.0.0.1 and http.proxyPort point the app at it.
 * Run alone: ApiServer <data.json> <port>
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ApiServer {

    private static final String API = "/api/1.0/";
    private static final int LIST_SIZE = 6;
    private static final int PAGE_SIZE = 4;

    private final HttpServer server;
    private final List<JSONObject> articles = new ArrayList<JSONObject>();
    private final File imagesDir;

    public ApiServer(File dataFile, int port) throws IOException, JSONException {
        JSONArray data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("articles");
        for (int i = 0; i < data.length(); i++) {
            articles.add(data.getJSONObject(i));
        }
        imagesDir = new File(dataFile.getAbsoluteFile().getParentFile(), "images");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "application/json";
        try {
            if (path.startsWith(API)) {
                JSONObject json = api(path.substring(API.length()), query(exchange.getRequestURI().getRawQuery()));
                body = json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                File file = new File(imagesDir, path);
                if (file.isFile() && file.getCanonicalPath().startsWith(imagesDir.getCanonicalPath())) {
                    body = Files.readAllBytes(file.toPath());
                    type = "image/jpeg";
                }
            }
        } catch (JSONException e) {
            body = null;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private synchronized JSONObject api(String call, Map<String, String> q) throws JSONException {
        switch (call) {
            case "last-articles.php":
                return list(sorted("date_added"), 0, LIST_SIZE);
            case "top-liked.php":
                return list(sorted("likes"), 0, LIST_SIZE);
            case "top-viewed.php":
                return list(sorted("views"), 0, LIST_SIZE);
            case "articles.php": {
                List<JSONObject> inCategory = new ArrayList<JSONObject>();
                for (JSONObject a : articles) {
                    if (a.getString("category").equals(q.get("cat"))) {
                        inCategory.add(a);
                    }
                }
                int page = Integer.parseInt(q.getOrDefault("page", "1"));
                return list(inCategory, (page - 1) * PAGE_SIZE, PAGE_SIZE)
                        .put("pages", (inCategory.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            }
            case "article.php": {
                JSONObject a = find(q.get("hash"));
                if (a == null) {
                    return null;
                }
                a.put("views", a.getInt("views") + 1);
                return new JSONObject(a, new String[]{"hash", "title", "category", "date_added", "content", "imgs", "likes", "views"})
                        .put("main_pic", a.getString("cover"));
            }
            case "like-set.php": {
                JSONObject a = find(q.get("hash"));
                if (a == null) {
                    return null;
                }
                a.put("likes", Math.max(0, a.getInt("likes") + ("1".equals(q.get("i")) ? 1 : -1)));
                return new JSONObject().put("likes", a.getInt("likes"));
            }
            case "likes.php": {
                JSONObject a = find(q.get("hash"));
                return a == null ? null : new JSONObject().put("likes", a.getInt("likes"));
            }
            default:
                return null;
        }
    }

    private JSONObject find(String hash) throws JSONException {
        for (JSONObject a : articles) {
            if (a.getString("hash").equals(hash)) {
                return a;
            }
        }
        return null;
    }

    /** The articles, highest value of the field first (dates compare as text). */
    private List<JSONObject> sorted(final String field) {
        List<JSONObject> copy = new ArrayList<JSONObject>(articles);
        copy.sort(Comparator.comparing((JSONObject a) -> a.optString(field),
                Comparator.comparing((String s) -> s.length()).thenComparing(s -> s)).reversed());
        return copy;
    }

    private static JSONObject list(List<JSONObject> from, int start, int count) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, start); i < Math.min(from.size(), start + count); i++) {
            JSONObject a = new JSONObject(from.get(i), new String[]{"title", "cover", "hash", "content"});
            out.put(a.put("content", a.getString("content").replace("||", " ")));
        }
        return new JSONObject().put("articles", out);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    public static void main(String[] args) throws Exception {
        ApiServer api = new ApiServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("API stand-in on 127.0.0.1:" + api.port());
    }
}
