/*
 * Serves the manager's REST paths from files copied into a temp dir through ManagerRestServer, and
 * points RestApiProvider at it with the manager host and admin-rest port properties. It then
 * checks that versions, services, space and instance utilization, and host info come back parsed.
 * A handler on RestApiProvider's logger collects warnings. This lets the test check that a 404
 * answer, and a call after the server is stopped, each give null and log a message with the error
 * code.
 */
package com.mileren.newwebui.websockets.handlers;

import com.mileren.newwebui.UiTestSupport;
import com.mileren.rest.client.java.model.ExtendedProcessingUnit;
import com.mileren.rest.client.java.model.ProcessingUnitInstanceUtilization;
import com.mileren.rest.client.java.model.SpaceUtilization;
import com.mileren.rest.standin.ManagerRestServer;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class RestApiProviderTest {

    @Test
    void readsTheManagerAndGivesNullWhereItHasNoAnswer(@TempDir Path dir) throws Exception {
        int port = UiTestSupport.freePort();
        // Both properties are set before the first RestApiProvider call, so every request goes to
        // this port.
        System.setProperty("com.mileren.manager.servers", "localhost");
        System.setProperty("com.mileren.manager.admin-rest.port", String.valueOf(port));
        // A copy-on-write list lets the handler append from whichever thread logs while the test
        // thread reads.
        List<LogRecord> logged = new CopyOnWriteArrayList<>();
        Handler warnings = new Handler() {
            public void publish(LogRecord record) {
                // isLoggable applies the WARNING level set below, so only warnings and more severe
                // records are kept.
                if (isLoggable(record)) {
                    logged.add(record);
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        warnings.setLevel(Level.WARNING);
        // The handler is added next to any existing ones, so the logger's usual output continues.
        Logger.getLogger(RestApiProvider.class.getName()).addHandler(warnings);
        HttpServer rest = ManagerRestServer.start(port, UiTestSupport.copyRestSample(dir));
        try {
            assertEquals("1.0.0-standin", RestApiProvider.getVersionFromRest().getVersion());
            ExtendedProcessingUnit service = RestApiProvider.getServicesFromRest().get(0);
            assertEquals(ExtendedProcessingUnit.ProcessingUnitTypeEnum.STATEFUL, service.getProcessingUnitType());
            // A partitioned topology from the files: two partitions for this stateful service.
            assertEquals(2, service.getTopology().getPartitions());
            SpaceUtilization space = RestApiProvider.getSpacesUtilizationFromRest().get(0);
            assertEquals(1200, space.getObjectTypes().get("com.example.Order").getEntries());
            assertEquals("orderId", space.getObjectTypesMetadata().get("com.example.Order").getId());
            List<ProcessingUnitInstanceUtilization> instances = RestApiProvider.getServiceInstancesUtilizationFromRest("mx-space-pu");
            assertEquals(ProcessingUnitInstanceUtilization.PartitionStatusEnum.HEALTHY, instances.get(0).getPartitionStatus());
            assertEquals("host-a~4312", RestApiProvider.getSpaceInstancesUtilizationFromRest("mx-space").get(0).getContainerId());
            // Host info for web-pu is expected as a single entry.
            assertEquals(1, RestApiProvider.retrieveServiceHostUtilizationInfoByRest("web-pu").size());

            // The files have no answer for this service, so the server replies 404, which
            // RestApiProvider logs as a warning and returns as null.
            assertNull(RestApiProvider.getServiceInstancesUtilizationFromRest("no-such-pu"));
            assertEquals(Level.WARNING, logged.get(0).getLevel());
            assertEquals("Error code: [404] couldn't retrieve instances utilization info for service [no-such-pu]", logged.get(0).getMessage());
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            rest.stop(0);
        }
        // With the server gone, no HTTP status comes back, and the logged error code is 0.
        assertNull(RestApiProvider.getServicesFromRest());
        assertEquals("Error code: [0] couldn't retrieve all services from REST", logged.get(1).getMessage());
    }
}
