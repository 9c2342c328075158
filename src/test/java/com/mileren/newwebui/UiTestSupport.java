/*
 * Builds the fixtures the integration tests share and wires them the way a deployed UI finds them.
 * Ports are chosen by the OS, the REST sample answers are copied to a writable folder, Jetty
 * serves src/main/webapp, a reporter writes into the UI's metrics database, and a listener
 * collects web socket events. App ties these together: it sets JVM-wide system properties for
 * home, manager address, REST port, reporter and database port before either server starts, so
 * anything that reads them at startup sees them. Paths such as stubs/manager-rest and
 * src/main/webapp are relative, so the tests must run from the project folder.
 */
package com.mileren.newwebui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mileren.metrics.MetricRegistrySnapshot;
import com.mileren.metrics.MetricTags;
import com.mileren.metrics.hsqldb.HsqlDBReporterFactory;
import com.mileren.metrics.hsqldb.HsqlDbReporter;
import com.mileren.metrics.hsqldb.SystemMetrics;
import com.mileren.rest.standin.ManagerRestServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * What the tests share: free loopback ports, a copy of the REST sample folder, the web app on
 * Jetty, metric rows written through the HSQLDB reporter, and a web socket client.
 */
public class UiTestSupport {

    public static int freePort() throws IOException {
        // Binds port 0 on loopback so the OS picks a free port, then closes the socket and returns
        // the number, leaving the port for the caller to bind.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Copies the manager REST sample of stubs/ into the folder, so a test may change its answers.
     */
    public static Path copyRestSample(Path folder) throws IOException {
        Path sample = Paths.get("stubs/manager-rest");
        // Files.walk must be closed to release its directory handles, hence the
        // try-with-resources.
        try (Stream<Path> files = Files.walk(sample)) {
            // Files.walk yields each folder before its contents, so every folder exists before
            // files are copied into it; the sample root itself maps to folder.
            for (Path file : (Iterable<Path>) files::iterator) {
                // toString lets the relative path be resolved against folder even when folder
                // belongs to a different file system provider.
                Path target = folder.resolve(sample.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // Without REPLACE_EXISTING, Files.copy throws if the target exists, so folder
                    // must not already hold the sample's files.
                    Files.copy(file, target);
                }
            }
        }
        return folder;
    }

    /**
     * The web app of src/main/webapp, with its web.xml, on a free loopback port.
     */
    public static Server startWebApp() throws Exception {
        // Port 0 lets Jetty pick a free port when it starts; App.port reads the real number back.
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        // Loads classes from the test JVM's classpath before the web app's own, so the web app
        // runs the main classes already on the test classpath rather than separate copies.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        return server;
    }

    public static HsqlDbReporter reporter(int dbPort) {
        Properties properties = new Properties();
        // The reporter is pointed at the metricsdb database on localhost at the given port, as
        // user sa; no password property is set.
        properties.setProperty("dbname", "metricsdb");
        properties.setProperty("username", "sa");
        properties.setProperty("host", "localhost");
        properties.setProperty("port", String.valueOf(dbPort));
        HsqlDBReporterFactory factory = new HsqlDBReporterFactory();
        // load reads the properties, and create then builds the reporter from them.
        factory.load(properties);
        return factory.create();
    }

    /**
     * Reports one value of the metric at the time, with tags given as name and value pairs.
     */
    public static void report(HsqlDbReporter reporter, SystemMetrics metric, long time, double value, Object... tags) {
        Map<String, Object> tagMap = new HashMap<>();
        // Tags come as name and value pairs. An odd count throws ArrayIndexOutOfBoundsException on
        // the last name, a non-String name throws ClassCastException, and a repeated name keeps
        // the later value. Values stay Objects, so a Boolean such as space_active true is passed
        // on as a Boolean.
        for (int i = 0; i < tags.length; i += 2) {
            tagMap.put((String) tags[i], tags[i + 1]);
        }
        // Integral arguments arrive widened to double, for example 1200 becomes 1200.0; the
        // readers in the tests still return byte and count metrics as longs.
        MetricRegistrySnapshot.Sample sample = new MetricRegistrySnapshot.Sample(metric.getMetricName(), new MetricTags(tagMap), value);
        // Each call sends one snapshot holding one sample, stamped with the caller's time, so past
        // times can be written for back-filling.
        reporter.report(Collections.singletonList(new MetricRegistrySnapshot(time, Collections.singletonList(sample))));
    }

    /**
     * The UI as this machine's first manager, outside dev mode, with the HSQLDB reporter
     * configured: the manager REST stand-in on a copy of the sample, and the web app, whose
     * DbConfig starts the metrics DB.
     */
    public static class App {
        public final Path home;
        public final HttpServer rest;
        public final Server jetty;
        public final HsqlDbReporter reporter;

        public App(String thresholds) throws Exception {
            // Each App gets a fresh temporary home, so the files of one run never mix with
            // another's.
            home = Files.createTempDirectory("ui-home");
            // The thresholds file is written under config/ui before the web app starts, so it is
            // already there when the web app looks for it.
            Files.writeString(Files.createDirectories(home.resolve("config/ui")).resolve("thresholds.properties"), thresholds);
            int restPort = freePort();
            int dbPort = freePort();
            // System properties are JVM-wide; they are set before either server starts, and stop
            // does not clear them.
            System.setProperty("com.mileren.home", home.toString());
            System.setProperty("com.mileren.manager.servers", "localhost");
            System.setProperty("com.mileren.manager.admin-rest.port", String.valueOf(restPort));
            System.setProperty("com.mileren.metrics.reporters", HsqlDbReporter.class.getName());
            // The port the web app's metrics DB listens on; reporter(dbPort) below writes to the
            // same port.
            System.setProperty("com.gs.ui.metrics.db.port", String.valueOf(dbPort));
            // The REST server serves the copy in home/rest, so answer can change its files without
            // touching stubs/.
            rest = ManagerRestServer.start(restPort, copyRestSample(Files.createDirectory(home.resolve("rest"))));
            jetty = startWebApp();
            // Created only after the web app has started, because the web app is what starts the
            // metrics DB this reporter writes to.
            reporter = reporter(dbPort);
        }

        public int port() {
            // The first connector was built with port 0, so its real port is known only after
            // start; this reads it back.
            return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
        }

        /**
         * Replaces the manager's answer to the REST path.
         */
        public void answer(String path, String json) throws IOException {
            // For example, path "a/b" overwrites home/rest/a/b.json; the folder must already
            // exist, because writeString creates no folders.
            Files.writeString(home.resolve("rest").resolve(path + ".json"), json);
        }

        public void stop() throws Exception {
            // Stops the web app before the REST server it calls.
            jetty.stop();
            rest.stop(0);
        }
    }

    /**
     * A web socket client that keeps every event it receives.
     */
    public static class Events implements WebSocket.Listener {
        /**
         * The listener thread adds while test threads iterate, and each loop reads a snapshot, so
         * there is no ConcurrentModificationException. Events are never removed, so earlier ones
         * stay findable.
         */
        private final List<JsonObject> events = new CopyOnWriteArrayList<>();
        /**
         * Holds the parts of a message that arrives in several frames until the last part comes.
         */
        private final StringBuilder text = new StringBuilder();
        private final WebSocket webSocket;

        public Events(int port) {
            // join blocks until the handshake ends, so the constructor throws if nothing accepts a
            // socket at /ui-events.
            webSocket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://localhost:" + port + "/ui-events"), this).join();
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                // Each complete message must be a JSON object; parsing the joined parts rather
                // than each frame keeps split messages whole.
                events.add(JsonParser.parseString(text.toString()).getAsJsonObject());
                text.setLength(0);
            }
            // Asks for one more message; this web socket delivers nothing further until it is
            // requested.
            webSocket.request(1);
            // Returning null tells the web socket that data may be reused at once, since it was
            // already appended to text.
            return null;
        }

        /**
         * The data of the first event kept with this id that the predicate accepts. Fails when
         * none has come within the timeout.
         */
        public JsonObject await(String id, Predicate<JsonObject> predicate, long timeoutMillis) throws InterruptedException {
            long deadline = System.currentTimeMillis() + timeoutMillis;
            do {
                // Scans all kept events from the oldest, so an event that arrived before this call
                // still matches, and the first match in arrival order wins.
                for (JsonObject event : events) {
                    // Every event must carry an id string; a missing id throws
                    // NullPointerException.
                    if (id.equals(event.get("id").getAsString()) && predicate.test(event.getAsJsonObject("data"))) {
                        return event.getAsJsonObject("data");
                    }
                }
                // Polls every 50 ms; being a do-while, it scans at least once even with a timeout
                // of 0.
                Thread.sleep(50);
            } while (System.currentTimeMillis() < deadline);
            throw new AssertionError("No matching " + id + " event within " + timeoutMillis + " ms");
        }

        public JsonObject await(String id) throws InterruptedException {
            // Accepts any event with this id and waits up to 10 seconds.
            return await(id, data -> true, 10000);
        }

        public List<JsonObject> all(String id) {
            // Copies the data of the events with this id received so far, in arrival order; later
            // events are not included.
            List<JsonObject> data = new ArrayList<>();
            for (JsonObject event : events) {
                if (id.equals(event.get("id").getAsString())) {
                    data.add(event.getAsJsonObject("data"));
                }
            }
            return data;
        }

        public void close() {
            // Drops the connection without a closing handshake.
            webSocket.abort();
        }
    }
}
