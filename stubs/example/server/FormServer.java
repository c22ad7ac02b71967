package example.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's two web services, which can't be had: the feedback server
 * (http://server.example/android/userFeedback.htm, posted by FeedBackActivity) and the upload
 * server (Constant.UPLOAD_URL, posted by UploadIntentService). It keeps the form fields of every
 * POST and answers {"data":{"code":100}} as they do. The app's URLs stay as they are: proxyHere()
 * points the JVM's standard http.proxyHost/http.proxyPort settings at this server on 127.0.0.1.
 */
public class FormServer {

    /** One POST: the path of its URL and its form fields. */
    public static class Post {
        public final String path;
        public final Map<String, String> fields;

        Post(String path, Map<String, String> fields) {
            this.path = path;
            this.fields = fields;
        }
    }

    private final HttpServer mServer;
    private final List<Post> mPosts = new CopyOnWriteArrayList<Post>();

    public FormServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if ("POST".equals(exchange.getRequestMethod())) {
                    mPosts.add(new Post(exchange.getRequestURI().getPath(), parseForm(exchange.getRequestBody())));
                }
                byte[] answer = "{\"data\":{\"code\":100}}".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        mServer.start();
    }

    /** Sends the JVM's plain HTTP requests to this server as their proxy. */
    public void proxyHere() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
    }

    public List<Post> getPosts() {
        return mPosts;
    }

    public void stop() {
        mServer.stop(0);
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1) {
            body.write(buffer, 0, length);
        }
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"),
                        URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
            }
        }
        return fields;
    }
}
