/*
 * Names the event types exchanged over the web sockets as string constants, which an interface
 * makes implicitly public, static and final. They fall into system, space and service events, and
 * most statistics events come in pairs whose values differ only by a -history suffix.
 */
package com.mileren.newwebui.websockets;

public interface WebSocketEventTypes {

    String SERVER_TIMESTAMP = "server-timestamp";

    String SYSTEM_VERSION = "version";

    String SERVICES_STATISTICS_HISTORY = "services-stats-history";

    String SERVICES_STATISTICS = "services-stats";

    String SPACE_OPERATIONS_THROUGHPUT_HISTORY = "space-operations-throughput-history";

    String SPACE_OPERATIONS_THROUGHPUT = "space-operations-throughput";

    String SERVICE_STATISTICS_HISTORY = "service-stats-history";

    String SERVICE_STATISTICS = "service-stats";

    /**
     * The value shortens "memory xtend" to "mx", so searching by value will not find the constant
     * name.
     */
    String SERVICE_MEMORY_XTEND_STATISTICS_HISTORY = "service-mx-stats-history";

    String SERVICE_MEMORY_XTEND_STATISTICS = "service-mx-stats";

    String SERVICE_HOSTS_UTILIZATION = "service-hosts-utilization";

    String SERVICE_SPACE_OPERATIONS_THROUGHPUT_HISTORY = "service-space-operations-throughput-history";

    String SERVICE_SPACE_OPERATIONS_THROUGHPUT = "service-space-operations-throughput";

    /**
     * Space added and removed events, followed by per-space update events whose values mostly end
     * in -updated or -deltas.
     */
    String SPACE_ADDED = "space-added";

    String SPACE_REMOVED = "space-removed";

    String SPACE_OBJECTS_UPDATED = "space-objects-updated";

    String SPACE_CACHE_HIT_UPDATED = "space-cache-hit-updated";

    String SPACE_INSTANCES_READ_COUNT_DELTAS = "space-instances-read-count-deltas";

    String SPACE_INSTANCES_USED_RAM= "space-instances-used-ram";

    String SPACE_TOTAL_MAX_HEAP_UPDATED = "space-total-max-heap-updated";


    /* Services */

    String SERVICE_ADDED = "service-added";
    String SERVICE_REMOVED = "service-removed";

    String SERVICE_UPDATED = "service-updated";

    /**
     * Instance-level service events mirror the service-level added, removed and updated names
     * above.
     */
    String SERVICE_INSTANCES_ADDED = "service-instances-added";
    String SERVICE_INSTANCES_REMOVED = "service-instances-removed";

    String SERVICE_INSTANCES_UPDATED = "service-instances-updated";

}
