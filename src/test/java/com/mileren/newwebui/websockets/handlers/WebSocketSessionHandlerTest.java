/*
 * Starts one app for all tests over a home holding REST answer files, writes read and heap rows
 * through its reporter, and only then opens the events client. Each test first awaits an event
 * that shows the starting state was sent, then replaces one manager answer through app.answer and
 * awaits the matching added, removed or updated events. The app, its answers and the client are
 * shared by every test in the class.
 */
package com.mileren.newwebui.websockets.handlers;

import com.google.gson.JsonObject;
import com.mileren.newwebui.UiTestSupport;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.mileren.metrics.hsqldb.SystemMetrics.JVM_MEMORY_HEAP_USED_BYTES;
import static com.mileren.metrics.hsqldb.SystemMetrics.SPACE_OPERATIONS_READ_MULTIPLE_TOTAL;
import static com.mileren.metrics.hsqldb.SystemMetrics.SPACE_OPERATIONS_READ_TOTAL;
import static com.mileren.newwebui.UiTestSupport.report;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * How the handler follows the manager's answers as they change, through the web app and a web
 * socket client, on metric rows written once before the client connects.
 */
class WebSocketSessionHandlerTest {
    /**
     * Milliseconds that each await waits for a matching event before giving up.
     */
    private static final long TIMEOUT = 10000;

    private static UiTestSupport.App app;
    private static UiTestSupport.Events events;

    @BeforeAll
    static void start() throws Exception {
        app = new UiTestSupport.App("");
        // The rows start a minute back and step 5 seconds apart, so each instance's second row is
        // the later one, and the heap rows come 20 seconds after the first read.
        long time = System.currentTimeMillis() - 60000;
        // Each row is an instance id, a read total and a read-multiple total. Instance 1 goes from
        // 100 to 160 and 20 to 25; instance 2 goes from 200 to 240 with no read-multiples.
        Object[][] reads = {{"1", 100, 20}, {"2", 200, 0}, {"1", 160, 25}, {"2", 240, 0}};
        for (Object[] read : reads) {
            Object[] tags = {"pu_name", "mx-space-pu", "pu_instance_id", read[0], "space_name", "mx-space", "space_active", true};
            report(app.reporter, SPACE_OPERATIONS_READ_TOTAL, time, (Integer) read[1], tags);
            report(app.reporter, SPACE_OPERATIONS_READ_MULTIPLE_TOTAL, time, (Integer) read[2], tags);
            time += 5000;
        }
        // Ids 1_1 and 2_1 are also written, but instancesUsedRam is expected to hold only ids 1
        // and 2, with 500 and 700.
        Object[][] ram = {{"1", 500}, {"1_1", 400}, {"2", 700}, {"2_1", 600}};
        for (Object[] instance : ram) {
            report(app.reporter, JVM_MEMORY_HEAP_USED_BYTES, time, (Integer) instance[1], "pu_name", "mx-space-pu", "pu_instance_id", instance[0]);
        }
        // The client connects after all rows exist, so the first space-added event already
        // reflects them.
        events = new UiTestSupport.Events(app.port());
    }

    @AfterAll
    static void stop() throws Exception {
        events.close();
        app.stop();
    }

    @Test
    void sendsReadCountDeltasPerPartitionAndTheUsedRamOfPrimaries() throws Exception {
        JsonObject space = events.await("space-added", data -> true, TIMEOUT);
        JsonObject deltas = space.getAsJsonObject("instancesReadOperationsDelta");
        // Reads 100 to 160 and read-multiples 20 to 25 on partition 1; reads 200 to 240 on 2.
        assertEquals(65, deltas.get("1").getAsLong());
        assertEquals(40, deltas.get("2").getAsLong());
        JsonObject usedRam = space.getAsJsonObject("instancesUsedRam");
        // Only two entries: the rows for 1_1 and 2_1 do not show up.
        assertEquals(2, usedRam.size());
        assertEquals(500, usedRam.get("1").getAsLong());
        assertEquals(700, usedRam.get("2").getAsLong());
    }

    @Test
    void followsServicesAsTheManagerListChanges() throws Exception {
        // web-pu must be seen first, or its later removal could not be told apart from it never
        // being sent.
        events.await("service-added", data -> data.get("name").getAsString().equals("web-pu"), TIMEOUT);
        String services = Files.readString(app.home.resolve("rest/services.json"));
        // Cutting the list where the web-pu entry starts drops that entry and all after it. The
        // remaining entries get an unhealthy partition count of 1, and a new-pu entry plus the
        // closing bracket ends the array.
        int webPu = services.indexOf("  {\n    \"name\": \"web-pu\"");
        app.answer("services", services.substring(0, webPu)
                .replace("\"unhealthyPartitionsCount\": 0", "\"unhealthyPartitionsCount\": 1")
                + "  {\"name\": \"new-pu\", \"processingUnitType\": \"stateless\", \"topology\": {\"instances\": 3}, \"instances\": []}\n]");

        events.await("service-removed", data -> data.get("name").getAsString().equals("web-pu"), TIMEOUT);
        JsonObject added = events.await("service-added", data -> data.get("name").getAsString().equals("new-pu"), TIMEOUT);
        // new-pu's topology has no partitions, so its planned count is its three instances.
        assertEquals(3, added.get("plannedInstances").getAsInt());
        assertEquals("ok", added.get("severity").getAsString());
        // An unhealthy partition makes the service severe.
        JsonObject updated = events.await("service-updated", data -> data.get("name").getAsString().equals("mx-space-pu"), TIMEOUT);
        assertEquals(1, updated.get("unhealthyPartitionsCount").getAsInt());
        assertEquals("severe", updated.get("severity").getAsString());
    }

    @Test
    void followsServiceInstancesAsTheyChange() throws Exception {
        // Waits for the starting instances of mx-space-pu before its answer is changed.
        events.await("service-instances-added", data -> data.get("serviceName").getAsString().equals("mx-space-pu"), TIMEOUT);
        String path = "pus/mx-space-pu/instances/utilization";
        String instances = Files.readString(app.home.resolve("rest/" + path + ".json"));
        // Renaming instance ~2_1 to ~3 on pid 4316 makes the old instance vanish and a new one
        // appear in one answer.
        app.answer(path, instances.replace("mx-space-pu~2_1", "mx-space-pu~3").replace("host-a~4315", "host-a~4316"));

        JsonObject removed = events.await("service-instances-removed", data -> true, TIMEOUT).getAsJsonArray("instances").get(0).getAsJsonObject();
        // Removed instances carry the id that the metrics tables hold.
        assertEquals("2_1", removed.get("id").getAsString());
        assertEquals("4315", removed.get("pid").getAsString());
        // The removed entry carries no utilization fields such as cpuUtilization.
        assertFalse(removed.has("cpuUtilization"));
        JsonObject added = events.await("service-instances-added",
                data -> data.getAsJsonArray("instances").get(0).getAsJsonObject().get("id").getAsString().equals("mx-space-pu~3"), TIMEOUT);
        assertEquals(1, added.getAsJsonArray("instances").size());
    }

    @Test
    void followsSpacesAsTheyChange() throws Exception {
        events.await("space-added", data -> true, TIMEOUT);
        String spaces = Files.readString(app.home.resolve("rest/spaces/utilization.json"));
        // One answer changes both Order's entry count from 1200 to 1500 and the space's max heap;
        // each change is expected as its own event.
        app.answer("spaces/utilization", spaces.replace("\"entries\": 1200", "\"entries\": 1500")
                .replace("\"spaceMaxHeapInBytes\": 4294967296", "\"spaceMaxHeapInBytes\": 8589934592"));

        JsonObject objects = events.await("space-objects-updated", data -> true, TIMEOUT).getAsJsonObject("objectTypes");
        // Only the changed type, and only its counts.
        assertEquals(1, objects.size());
        assertEquals(1500, objects.getAsJsonObject("com.example.Order").get("entries").getAsInt());
        assertFalse(objects.getAsJsonObject("com.example.Order").has("id"));
        // The new space max heap is expected as totalRamBytes.
        assertEquals(8589934592L, events.await("space-total-max-heap-updated", data -> true, TIMEOUT).get("totalRamBytes").getAsLong());

        // An empty array lists no spaces, so mx-space is expected to be reported removed.
        app.answer("spaces/utilization", "[]");
        assertEquals("mx-space", events.await("space-removed", data -> true, TIMEOUT).get("name").getAsString());
    }
}
