/*
 * Runs the whole UI against a local manager REST server and a feeder of synthetic metrics, then
 * checks each stream of web socket events and a few HTTP pages. The setup order matters. App
 * starts the web app and its metrics DB, 45 seconds of samples are back-filled so that history
 * events have full buckets, and the feeder then adds one set of samples per second. Only after
 * that does the web socket client connect, so its history events cover the back-filled data. Tests
 * run in any order against this one app and read one shared event list. Each test waits for the
 * event it needs with a predicate and a timeout, because events arrive asynchronously.
 */
package com.mileren.newwebui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mileren.metrics.hsqldb.SystemMetrics;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.mileren.newwebui.UiTestSupport.report;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The war's web app on Jetty outside dev mode, as this machine's first manager with the HSQLDB
 * reporter configured: DbConfig starts the metrics DB, the sample REST answers stand in for the
 * manager, a feeder reports metrics every second as the grid would, and a web socket client reads
 * what a browser would.
 */
class WebAppTest {
    /**
     * Waits up to 15 seconds for events that depend on the feeder and on the web app's periodic
     * pushes; await(id) alone waits 10.
     */
    private static final long TIMEOUT = 15000;

    private static UiTestSupport.App app;
    /**
     * A single thread, so two ticks never run at the same time.
     */
    private static final ScheduledExecutorService feeder = Executors.newSingleThreadScheduledExecutor();
    private static UiTestSupport.Events events;

    @BeforeAll
    static void start() throws Exception {
        // The thresholds file content: a 22% CPU limit that applies to web-pu only.
        app = new UiTestSupport.App("web-pu.cpu=22%\n");
        long now = System.currentTimeMillis();
        // Back-fills one tick per second from 45 seconds ago up to just before now, which gives
        // about nine 5-second buckets at once instead of waiting for the feeder.
        for (long time = now - 45000; time < now; time += 1000) {
            tick(time);
        }
        // With an initial delay of 0 the first live tick lands at about now, continuing the
        // back-fill without a gap.
        feeder.scheduleAtFixedRate(() -> tick(System.currentTimeMillis()), 0, 1, TimeUnit.SECONDS);
        // Connects last, so the history events it receives already cover the back-filled samples.
        events = new UiTestSupport.Events(app.port());
    }

    /**
     * One sample of every metric of every instance. The read totals grow by 10 and 20 a second
     * on the primaries of partitions 1 and 2.
     */
    private static void tick(long time) {
        // Each row holds pu_name, pu_instance_id, pid, CPU fraction and heap bytes used; all
        // instances share host-a.
        Object[][] instances = {
                {"mx-space-pu", "1", "4312", 0.3, 500}, {"mx-space-pu", "1_1", "4313", 0.8, 400},
                {"mx-space-pu", "2", "4314", 0.9, 700}, {"mx-space-pu", "2_1", "4315", 0.2, 600},
                {"web-pu", "1", "5120", 0.2, 300}, {"web-pu", "2", "5121", 0.25, 350}};
        for (Object[] instance : instances) {
            Object[] tags = {"host", "host-a", "pid", instance[2], "pu_name", instance[0], "pu_instance_id", instance[1]};
            report(app.reporter, SystemMetrics.PROCESS_CPU_USED_PERCENT, time, (Double) instance[3], tags);
            // Every instance reports 0.5 heap percent, so every RAM percent average is 0.5 however
            // the rows are grouped.
            report(app.reporter, SystemMetrics.JVM_MEMORY_HEAP_USED_PERCENT, time, 0.5, tags);
            report(app.reporter, SystemMetrics.JVM_MEMORY_HEAP_USED_BYTES, time, (Integer) instance[4], tags);
        }
        // Only the primaries 1 and 2 of mx-space-pu report space metrics, as active instances with
        // the same pids as their rows above.
        for (int partition = 1; partition <= 2; partition++) {
            Object[] tags = {"host", "host-a", "pid", partition == 1 ? "4312" : "4314", "pu_name", "mx-space-pu", "pu_instance_id", String.valueOf(partition),
                    "space_name", "mx-space", "space_instance_id", "mx-space~" + partition, "space_active", true};
            // time / 1000 is whole seconds by integer division, so the total grows by 10 a second
            // for partition 1 and 20 for partition 2; time 100000 gives 1000 and 2000.
            report(app.reporter, SystemMetrics.SPACE_OPERATIONS_READ_TOTAL, time, partition * 10 * (time / 1000), tags);
            report(app.reporter, SystemMetrics.SPACE_REPLICATION_REDO_LOG_USED_PERCENT, time, 0.1, tags);
            // With five samples from each of two primaries in a 5-second bucket, these rates add
            // up to write 100, read (4 + 1) × 10 = 50, take 20 and execute 30.
            report(app.reporter, SystemMetrics.SPACE_TP_WRITE, time, 10, tags);
            report(app.reporter, SystemMetrics.SPACE_TP_READ, time, 4, tags);
            report(app.reporter, SystemMetrics.SPACE_TP_READ_MULTIPLE, time, 1, tags);
            report(app.reporter, SystemMetrics.SPACE_TP_TAKE, time, 2, tags);
            report(app.reporter, SystemMetrics.SPACE_TP_EXECUTE, time, 3, tags);
            report(app.reporter, SystemMetrics.SPACE_BLOBSTORE_OFF_HEAP_USED_PERCENT, time, 0.2, tags);
            // Each primary reports 1000 off-heap bytes, which the service point adds up to 2000.
            report(app.reporter, SystemMetrics.SPACE_BLOBSTORE_OFF_HEAP_USED_BYTES_TOTAL, time, 1000, tags);
            report(app.reporter, SystemMetrics.SPACE_BLOBSTORE_CACHE_HIT_PERCENT, time, 0.75, tags);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // The feeder is stopped and awaited first, so no tick writes to the metrics DB while the
        // app shuts down.
        feeder.shutdownNow();
        feeder.awaitTermination(5, TimeUnit.SECONDS);
        events.close();
        app.stop();
    }

    private static HttpResponse<String> get(String path) throws Exception {
        // A new HttpClient for each request; callers use only the status and the body.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + app.port() + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static boolean named(JsonObject data, String key, String name) {
        // False when the key is missing, so predicates skip events of other shapes.
        return data.has(key) && data.get(key).getAsString().equals(name);
    }

    private static Map<String, JsonObject> byId(JsonArray array) {
        Map<String, JsonObject> map = new HashMap<>();
        for (JsonElement element : array) {
            // Keyed by each element's id; a repeated id keeps the later element.
            map.put(element.getAsJsonObject().get("id").getAsString(), element.getAsJsonObject());
        }
        return map;
    }

    @Test
    void pageAndHealth() throws Exception {
        assertEquals("Test passed!", get("/test").body());
        // Both the root and a client-side route such as /services/mx-space-pu return the page that
        // opens the /ui-events socket.
        assertTrue(get("/").body().contains("/ui-events"));
        assertTrue(get("/services/mx-space-pu").body().contains("/ui-events"));
        assertEquals(200, get("/assets/index.html").statusCode());
    }

    @Test
    void connect() throws Exception {
        // The version comes from the REST sample answers.
        assertEquals("1.0.0-standin", events.await("version").get("version").getAsString());
        assertTrue(events.await("server-timestamp").get("timestamp").getAsLong() > 0);
    }

    @Test
    void services() throws Exception {
        // Other services also send service-added, so the predicate picks out mx-space-pu.
        JsonObject service = events.await("service-added", data -> named(data, "name", "mx-space-pu"), TIMEOUT);
        assertEquals("stateful", service.get("type").getAsString());
        assertEquals("memoryxtend", service.get("label").getAsString());
        // 4 matches the four mx-space-pu instances the feeder reports for: two partitions with one
        // backup each.
        assertEquals(4, service.get("plannedInstances").getAsInt());
        assertEquals(4, service.get("actualInstances").getAsInt());
        // 0.8 is at the 80% limit and counts; 0.9 is over it.
        assertEquals(2, service.get("cpuAlertsCount").getAsInt());
        assertEquals(0, service.get("redologAlertsCount").getAsInt());
        assertEquals("warning", service.get("severity").getAsString());
        // (0.3 + 0.8 + 0.9 + 0.2) / 4 = 0.55, the mean CPU of its four instances; every heap
        // percent is 0.5.
        assertEquals(0.55, service.get("usedCpu").getAsDouble());
        assertEquals(0.5, service.get("usedRamPercent").getAsDouble());
    }

    @Test
    void serviceInstances() throws Exception {
        JsonObject added = events.await("service-instances-added", data -> named(data, "serviceName", "mx-space-pu"), TIMEOUT);
        // Keyed by the REST instance id, such as mx-space-pu~2, not by the table form "2".
        Map<String, JsonObject> instances = byId(added.getAsJsonArray("instances"));
        assertEquals(4, instances.size());
        // Instance 2 reports a CPU of 0.9, over the 80% limit.
        JsonObject hot = instances.get("mx-space-pu~2");
        assertEquals("4314", hot.get("pid").getAsString());
        assertEquals("primary", hot.get("spaceMode").getAsString());
        assertTrue(hot.get("cpuAlert").getAsBoolean());
        assertTrue(hot.get("ramAlert").getAsBoolean());
        // At the limit is no instance alert.
        assertFalse(instances.get("mx-space-pu~1_1").has("cpuAlert"));
        // An update for web-pu follows its added event.
        events.await("service-instances-updated", data -> named(data, "serviceName", "web-pu"), TIMEOUT);
    }

    @Test
    void spaces() throws Exception {
        // Waits for the mx-space space among any other spaces' added events.
        JsonObject space = events.await("space-added", data -> named(data, "name", "mx-space"), TIMEOUT);
        assertEquals("mx-space-pu", space.get("serviceName").getAsString());
        assertEquals("partitioned", space.get("clusterSchema").getAsString());
        assertEquals(2, space.get("numOfPartitions").getAsInt());
        assertEquals(1, space.get("backupsPerPartition").getAsInt());
        assertEquals(4294967296L, space.get("totalRamBytes").getAsLong());
        // Object types are keyed by class name; entries, routing and indexes come from the REST
        // sample answers.
        JsonObject order = space.getAsJsonObject("objectTypes").getAsJsonObject("com.example.Order");
        assertEquals(1200, order.get("entries").getAsInt());
        assertEquals("customerId", order.get("routing").getAsString());
        assertEquals(3, order.getAsJsonArray("indexes").size());
        // 0.75 is the cache hit percent that each primary reports.
        assertEquals(0.75, space.get("cacheHitPercent").getAsDouble());
        // Only the primaries, which report the read counts, give their partition's used RAM.
        JsonObject usedRam = space.getAsJsonObject("instancesUsedRam");
        // 500 and 700 are the heap bytes of instances 1 and 2; their backups' 400 and 600 do not
        // appear.
        assertEquals(500, usedRam.get("1").getAsLong());
        assertEquals(700, usedRam.get("2").getAsLong());
        JsonObject deltas = space.getAsJsonObject("instancesReadOperationsDelta");
        // Partition 2's total grows by 20 a second and partition 1's by 10, so over the same span
        // partition 2's delta is larger.
        assertTrue(deltas.get("1").getAsLong() > 0);
        assertTrue(deltas.get("2").getAsLong() > deltas.get("1").getAsLong());
        // The deltas also go out on their own event.
        events.await("space-instances-read-count-deltas", data -> named(data, "name", "mx-space"), TIMEOUT);
    }

    @Test
    void allServicesCpuAndRam() throws Exception {
        JsonArray history = events.await("services-stats-history").getAsJsonArray("history");
        assertFalse(history.isEmpty());
        long last = history.get(history.size() - 1).getAsJsonObject().get("timestamp").getAsLong();
        JsonObject point = history.get(0).getAsJsonObject();
        // The mean of all six instances' CPU, 2.65 / 6 ≈ 0.4417. Every sample of an instance has
        // the same value, so even a partly fed first bucket gives this mean.
        assertEquals((0.3 + 0.8 + 0.9 + 0.2 + 0.2 + 0.25) / 6, point.get("cpu").getAsDouble(), 1e-9);
        // The sum of the per-process averages.
        assertEquals(2850, point.get("ramBytes").getAsLong());
        assertEquals(0.5, point.get("ramPercent").getAsDouble(), 1e-6);
        // Each new point is newer than what this client already has.
        long next = events.await("services-stats", data -> true, TIMEOUT).get("timestamp").getAsLong();
        events.await("services-stats", data -> data.get("timestamp").getAsLong() > next, TIMEOUT);
        long previous = last;
        // Each live point kept so far must be newer than the last history point and than the point
        // before it.
        for (JsonObject stats : events.all("services-stats")) {
            assertTrue(stats.get("timestamp").getAsLong() > previous);
            previous = stats.get("timestamp").getAsLong();
        }
    }

    @Test
    void serviceCpuAndRam() throws Exception {
        JsonArray history = events.await("service-stats-history", data -> true, TIMEOUT).getAsJsonArray("history");
        JsonObject point = history.get(0).getAsJsonObject();
        String service = point.get("serviceName").getAsString();
        // The first service history to arrive may belong to either service, so the expected heap
        // maximum follows its name; both figures come from the REST answers, because the feeder
        // reports no heap maximum.
        long heapMax = "web-pu".equals(service) ? 1300 : 4400;
        assertEquals(heapMax, point.get("memoryHeapMax").getAsLong());
        // Live points follow the history for mx-space-pu.
        events.await("service-stats", data -> named(data, "serviceName", "mx-space-pu"), TIMEOUT);
    }

    @Test
    void spaceOperationsThroughput() throws Exception {
        // The second point, as the first bucket may be only partly fed: five samples from each of
        // the two primaries.
        JsonObject point = events.await("space-operations-throughput-history").getAsJsonArray("history").get(1).getAsJsonObject();
        // Write 10 per sample × 5 samples × 2 primaries = 100: the rates add up over the bucket
        // rather than average.
        assertEquals(100, point.get("write").getAsDouble());
        // (4 + 1) × 10 = 50, because the read figure includes read-multiple.
        assertEquals(50, point.get("read").getAsDouble());
        // Take 2 × 10 = 20, and execute below 3 × 10 = 30.
        assertEquals(20, point.get("take").getAsDouble());
        assertEquals(30, point.get("execute").getAsDouble());
        JsonArray serviceHistory = events.await("service-space-operations-throughput-history").getAsJsonArray("history");
        // Only mx-space-pu reports space metrics, so its points are the ones in the service
        // history.
        assertEquals("mx-space-pu", serviceHistory.get(0).getAsJsonObject().get("serviceName").getAsString());
        events.await("space-operations-throughput", data -> true, TIMEOUT);
        events.await("service-space-operations-throughput", data -> named(data, "serviceName", "mx-space-pu"), TIMEOUT);
    }

    @Test
    void memoryXtend() throws Exception {
        JsonObject point = events.await("service-mx-stats-history").getAsJsonArray("history").get(0).getAsJsonObject();
        assertEquals("mx-space-pu", point.get("serviceName").getAsString());
        // The percent averages to 0.2, while the bytes add 1000 from each primary to make 2000.
        assertEquals(0.2, point.get("percent").getAsDouble(), 1e-9);
        assertEquals(2000, point.get("bytes").getAsLong());
        events.await("service-mx-stats", data -> named(data, "serviceName", "mx-space-pu"), TIMEOUT);
    }

    @Test
    void hosts() throws Exception {
        // Waits for the web-pu entry among the per-service host events.
        JsonObject hosts = events.await("service-hosts-utilization", data -> named(data, "serviceName", "web-pu"), TIMEOUT);
        JsonObject host = hosts.getAsJsonArray("hosts").get(0).getAsJsonObject();
        // host-a matches the host tag of every sample the feeder reports.
        assertEquals("host-a", host.get("hostId").getAsString());
        assertEquals(0.37, host.get("cpuUsedPerc").getAsDouble());
    }

    @Test
    void thresholds() throws Exception {
        // web-pu.cpu=22% in thresholds.properties wins over the stateless default of 80%.
        JsonObject service = events.await("service-added", data -> named(data, "name", "web-pu"), TIMEOUT);
        // 0.25 is over 22% and 0.2 is not, so there is one alert.
        assertEquals(1, service.get("cpuAlertsCount").getAsInt());
        JsonObject instances = events.await("service-instances-added", data -> named(data, "serviceName", "web-pu"), TIMEOUT);
        Map<String, JsonObject> byId = byId(instances.getAsJsonArray("instances"));
        // web-pu~2 reports 0.25, over its 22% limit.
        assertTrue(byId.get("web-pu~2").get("cpuAlert").getAsBoolean());
        // web-pu~1 reports 0.2, under the limit, so no cpuAlert key is sent and get returns null.
        assertNull(byId.get("web-pu~1").get("cpuAlert"));
    }

    @Test
    void metricsDbServer() {
        // The UI's metrics DB is kept in files under home/work/db; the .script file exists once
        // that database has started.
        assertTrue(Files.exists(app.home.resolve("work/db/metricsdb.script")));
    }
}
