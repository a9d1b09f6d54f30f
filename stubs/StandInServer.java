// Stand-in for the two web sites the program reaches, for runs and tests on a machine without them:
// the update site (linux.txt naming the youtube-dl download, and that download, here the bytes of
// Debian's /usr/bin/yt-dlp) and the video site (search results and watch pages with HTML5 video).
// Run: java stubs/StandInServer.java [port]   (loopback only, port 8470 by default)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

    static File youtubedl = new File("/usr/bin/yt-dlp");
    static Map<String, String> queries = new ConcurrentHashMap<>();
    static int port;

    public static void main(String[] args) throws Exception {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8470;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("Stand-in server on http://localhost:" + port + "/");
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String type = "text/html; charset=utf-8";
        byte[] body;
        if (path.equals("/youtube-serial-downloader/main/linux.txt")) {
            // the link carries the file's time, so it changes when the served file changes
            body = ("http://localhost:" + port + "/youtube-dl?" + youtubedl.lastModified() + "\n").getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        } else if (path.equals("/youtube-dl")) {
            body = Files.readAllBytes(youtubedl.toPath());
            type = "application/octet-stream";
        } else if (path.equals("/results") && query != null && query.startsWith("search_query=")) {
            String q = URLDecoder.decode(query.substring("search_query=".length()), StandardCharsets.UTF_8);
            String id = videoId(q);
            queries.put(id, q);
            body = ("<html><head><title>" + q + " - results</title></head><body>"
                    + "<a href=\"/watch?v=" + id + "\">" + q + "</a></body></html>").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/watch") && query != null && query.startsWith("v=")) {
            String id = query.substring(2);
            StringBuilder page = new StringBuilder("<html><head><title>" + queries.getOrDefault(id, id)
                    + "</title></head><body><video controls>");
            for (int height : new int[]{360, 480, 720, 1080}) {
                page.append("<source src=\"/media/" + id + "-" + height + ".mp4\" type=\"video/mp4\" height=\"" + height + "\">");
            }
            page.append("<track kind=\"subtitles\" srclang=\"en\" src=\"/media/" + id + ".srt\"></video></body></html>");
            body = page.toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/media/") && path.endsWith(".srt")) {
            body = ("1\n00:00:00,000 --> 00:00:01,000\nSubtitle of " + path.substring(7) + "\n").getBytes(StandardCharsets.UTF_8);
            type = "application/x-subrip";
        } else if (path.startsWith("/media/")) {
            // The media body is one text line naming the file, sent with a video type, whereas a
            // real video site sends encoded video, so a download holds only this line.
            body = ("Video " + path.substring(7) + "\n").getBytes(StandardCharsets.UTF_8);
            type = "video/mp4";
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // eleven characters of the id alphabet, computed from the query
    static String videoId(String q) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        long h = q.hashCode() * 0x9E3779B97F4A7C15L + q.length();
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 11; i++) {
            id.append(alphabet.charAt((int) (h >>> 58)));
            h = h * 31 + 17 + i;
        }
        return id.toString();
    }
}
