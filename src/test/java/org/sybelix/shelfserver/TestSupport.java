package org.sybelix.shelfserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.webapp.WebAppContext;
import org.sybelix.shelfserver.util.PathChecker;

/**
 * Shared test helpers. The configuration is static per JVM, so configure() must run before the
 * first project class loads; each test class runs in a JVM of its own.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Makes a fresh config dir holding shelfserver.properties with these lines and points config.dir at it. */
    public static File configure(String... p_lines) throws IOException {
        File dir = Files.createTempDirectory("shelfcfg").toFile();
        writeProps(dir, p_lines);
        System.setProperty("config.dir", dir.getAbsolutePath());
        return dir;
    }

    /** Rewrites shelfserver.properties in the config dir. */
    public static void writeProps(File p_dir, String... p_lines) throws IOException {
        write(new File(p_dir, "shelfserver.properties"), String.join("\n", p_lines) + "\n");
    }

    public static File write(File p_file, String p_text) throws IOException {
        return write(p_file, p_text.getBytes(StandardCharsets.UTF_8));
    }

    public static File write(File p_file, byte[] p_bytes) throws IOException {
        p_file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(p_file)) {
            os.write(p_bytes);
        }
        return p_file;
    }

    /** The hex path encoding the reading app sends in p. */
    public static String hex(String p_path) throws IOException {
        return PathChecker.encode(p_path);
    }

    /** Starts the server the way main does, on a free port, and returns the port. */
    public static int startServer() throws Exception {
        ShelfServerMain.getInstance().startServer(0);
        return ShelfConfiguration.getInstance().getRunningPort();
    }

    /** A port nothing listens on now. */
    public static int freePort() throws IOException {
        try (ServerSocket ss = new ServerSocket(0)) {
            return ss.getLocalPort();
        }
    }

    /**
     * Runs the web app as a container's webapps/ folder does: src/main/webapp copied to
     * webapps/shelfserver beside an empty webapps/ROOT, at /shelfserver and / on the port.
     */
    public static Server startWebApps(int p_port) throws Exception {
        File webapps = Files.createTempDirectory("webapps").toFile();
        Path src = Paths.get("src/main/webapp");
        Path app = new File(webapps, "shelfserver").toPath();
        try (Stream<Path> paths = Files.walk(src)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Files.copy(p, app.resolve(src.relativize(p).toString()));
            }
        }
        File root = new File(webapps, "ROOT");
        root.mkdir();
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        contexts.addHandler(new WebAppContext(app.toString(), "/shelfserver"));
        contexts.addHandler(new WebAppContext(root.getPath(), "/"));
        Server server = new Server();
        SocketConnector connector = new SocketConnector();
        connector.setHost("127.0.0.1");
        connector.setPort(p_port);
        server.addConnector(connector);
        server.setHandler(contexts);
        server.start();
        return server;
    }

    /** An HTTP answer. */
    public static final class Response {
        public int status;
        public byte[] body;
        public HttpURLConnection conn;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** GETs the URL; p_headers are name, value pairs. */
    public static Response get(String p_url, String... p_headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(p_url).openConnection();
        for (int i = 0; i + 1 < p_headers.length; i += 2) {
            conn.setRequestProperty(p_headers[i], p_headers[i + 1]);
        }
        Response r = new Response();
        r.conn = conn;
        r.status = conn.getResponseCode();
        InputStream is = r.status < 400 ? conn.getInputStream() : conn.getErrorStream();
        r.body = is == null ? new byte[0] : readAll(is);
        return r;
    }

    public static byte[] readAll(InputStream p_is) throws IOException {
        try (InputStream is = p_is) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            is.transferTo(bos);
            return bos.toByteArray();
        }
    }

    /** Serves the given paths (e.g. "/a.html") with the given bodies on a local port. */
    public static HttpServer serve(Map<String, byte[]> p_pages) throws IOException {
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/", ex -> {
            byte[] body = p_pages.get(ex.getRequestURI().getPath());
            String name = ex.getRequestURI().getPath();
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", name.endsWith(".html")
                        ? "text/html; charset=UTF-8" : name.endsWith(".txt") ? "text/plain" : "application/octet-stream");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        srv.start();
        return srv;
    }

    /** Collects every log4j message from now on. */
    public static List<String> captureLog() {
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        org.apache.log4j.Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent p_event) {
                lines.add(String.valueOf(p_event.getMessage()));
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        return lines;
    }
}
