// Stand-in for the app's check-in server (the host that R.string.siteURL points at), which can't
// be had here. A small HTTP server on this machine, JDK com.sun.net.httpserver + org.json only;
// state lives in memory, seeded from stubs/server/seed.json at start.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lifecycle, routing and read-only accessors. Each area of the API registers its routes from its
 * own class (LoginRoutes, LogRoutes, ...); add one register line in start() per new area.
 */
public class CheckInServer {

    /** One endpoint. Throw Exchange.HttpError to answer an empty body with a status code. */
    public interface Handler {
        void handle(Exchange ex) throws Exception;
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    // key: "METHOD /path"
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());

    private CheckInServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "check-in-server");
            t.setDaemon(true);
            return t;
        });
    }

    /** Starts on 127.0.0.1; port 0 takes any free port (see getPort()). Seed: Store.findSeed(). */
    public static CheckInServer start(int port) {
        return start(port, Store.findSeed());
    }

    public static CheckInServer start(int port, Path seedFile) {
        try {
            Store store = Store.load(seedFile);
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            CheckInServer server = new CheckInServer(http, store);
            LoginRoutes.register(server);
            PosRoutes.register(server);
            LogRoutes.register(server);
            TicketRoutes.register(server);
            MembersVolunteersRoutes.register(server);
            ParticipantRoutes.register(server);
            http.createContext("/", server::dispatch);
            http.setExecutor(server.executor);
            http.start();
            System.out.println("[check-in server] listening on " + server.getUrl());
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Adds a POST route; areas call this from their register(server). */
    public void post(String path, Handler handler) {
        route("POST", path, handler);
    }

    /** The handler registered for "METHOD /path", or null; areas that share a path chain to it. */
    public Handler handler(String key) {
        return routes.get(key);
    }

    public void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    private void dispatch(HttpExchange httpExchange) {
        Exchange ex = new Exchange(httpExchange, store);
        String path = ex.path();
        try {
            Handler handler = routes.get(ex.method() + " " + path);
            if (handler != null) {
                handler.handle(ex);
            } else {
                boolean known = routes.keySet().stream().anyMatch(k -> k.endsWith(" " + path));
                ex.empty(known ? 405 : 404);
            }
        } catch (Exchange.HttpError e) {
            ex.empty(e.status);
        } catch (Exception e) {
            e.printStackTrace();
            ex.empty(500);
        } finally {
            String line = ex.method() + " " + path + " " + ex.status();
            requestLog.add(line);
            System.out.println("[check-in server] " + line);
            httpExchange.close();
        }
    }

    // Read-only accessors for hosts and tests

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Base URL to put in R.string.siteURL, e.g. http://127.0.0.1:PORT (no trailing slash). */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public boolean isTokenValid(String token) {
        return store.validToken(token) != null;
    }

    public int activeTokenCount() {
        return store.activeTokenCount();
    }

    public int uploadCount() {
        return store.uploadCount();
    }

    public List<Store.ReceivedFile> receivedFiles() {
        return store.receivedFiles();
    }

    public List<String> receivedFileNames() {
        List<String> names = new ArrayList<>();
        for (Store.ReceivedFile f : store.receivedFiles()) {
            names.add(f.name());
        }
        return names;
    }

    /** Lines "METHOD /path STATUS", oldest first. */
    public List<String> requestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    /** For a manual run: java server.CheckInServer [port] [seed.json] */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        if (args.length > 1) {
            start(port, Path.of(args[1]));
        } else {
            start(port);
        }
    }
}
