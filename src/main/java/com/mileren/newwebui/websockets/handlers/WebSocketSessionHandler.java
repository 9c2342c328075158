/*
 * Pushes cluster state and metrics to browser WebSocket clients as JSON, combining REST lookups of
 * services, spaces and their instances with metric history read over one shared HSQLDB connection.
 * On each connect it opens that connection if needed, sends version and server time, then a
 * snapshot and history of everything. The first connect also starts three scheduled pollers. The
 * pollers diff fresh REST data against the cached servicesMap and spacesMap and broadcast added,
 * removed and updated events to every registered session. Each session wrapper keeps its own
 * latest-sent timestamps, so metric polls query from the oldest of them and then filter per
 * session.
 */
package com.mileren.newwebui.websockets.handlers;

import com.mileren.cli.commands.utils.CliManagerUtils;
import com.mileren.newwebui.HsqlDbDataHandler;
import com.mileren.newwebui.config.ThresholdSettings;
import com.mileren.newwebui.utils.Constants;
import com.mileren.newwebui.utils.WebUiUtils;
import com.mileren.newwebui.websockets.Message;
import com.mileren.newwebui.websockets.events.ServerTimestampMessage;
import com.mileren.newwebui.websockets.events.SystemVersionMessage;
import com.mileren.newwebui.websockets.events.dashboard.ServiceMessage;
import com.mileren.newwebui.websockets.events.dashboard.ServicesStatisticsUsageHistoryMessage;
import com.mileren.newwebui.websockets.events.dashboard.ServicesStatisticsUsageMessage;
import com.mileren.newwebui.websockets.events.dashboard.SpaceStatisticsThroughputOperationsHistoryMessage;
import com.mileren.newwebui.websockets.events.dashboard.SpaceStatisticsThroughputOperationsMessage;
import com.mileren.newwebui.websockets.events.instances.MemoryXtendStatisticsHistoryMessage;
import com.mileren.newwebui.websockets.events.instances.MemoryXtendStatisticsMessage;
import com.mileren.newwebui.websockets.events.instances.ServiceHostsUtilization;
import com.mileren.newwebui.websockets.events.instances.ServiceInstanceMessage;
import com.mileren.newwebui.websockets.events.instances.ServiceInstancesMessage;
import com.mileren.newwebui.websockets.events.instances.ServiceSpaceStatisticsThroughputOperationsMessage;
import com.mileren.newwebui.websockets.events.instances.ServiceStatisticsUsageMessage;
import com.mileren.newwebui.websockets.events.spaces.SpaceMessage;
import com.mileren.newwebui.websockets.events.spaces.SpaceTypeStatistics;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedProcessingUnitWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedSpaceWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.ServiceUtilizationAlertsWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.SpaceInstanceReadOperationsCountWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.WebSocketSessionWrapper;
import com.mileren.rest.client.java.model.EnvironmentInfo;
import com.mileren.rest.client.java.model.ExtendedProcessingUnit;
import com.mileren.rest.client.java.model.ObjectTypeMetadata;
import com.mileren.rest.client.java.model.ObjectsTypesMetadata;
import com.mileren.rest.client.java.model.ProcessingUnitHostUtilization;
import com.mileren.rest.client.java.model.ProcessingUnitInstanceUtilization;
import com.mileren.rest.client.java.model.ProcessingUnitTopology;
import com.mileren.rest.client.java.model.SpaceInstance;
import com.mileren.rest.client.java.model.SpaceTypesStatistics;
import com.mileren.rest.client.java.model.SpaceUtilization;
import com.mileren.start.SystemBoot;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.j_spaces.kernel.JSpaceUtilities;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.sql.DataSource;

import org.eclipse.jetty.websocket.api.Session;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.adapter.jetty.JettyWebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * Spring's TextWebSocketHandler supplies the connect, close and error callbacks overridden here.
 * The caches, connection and schedulers are per instance, while the session map, the Gson instance
 * and the send lock are static and so shared by every instance of this class.
 */
public class WebSocketSessionHandler extends TextWebSocketHandler {
    @Resource
    private DataSource dataSource;

    private static Logger _logger = Logger.getLogger(WebSocketSessionHandler.class.getName());// Java logger instance

    /**
     * Static, so every handler instance sees the same sessions, keyed by the WebSocket session id.
     * Entries are added on connect and removed on close while the poller threads iterate the
     * values; ConcurrentHashMap allows that without extra locking, and an iteration may or may not
     * see a session added during it.
     */
    private static Map<String, WebSocketSessionWrapper> sessions = new ConcurrentHashMap<>();
    /**
     * Every Date is written and read as its epoch-millisecond number instead of a formatted
     * string, so a Date one second after the epoch travels as 1000. The instance is static and
     * used by sendMessage from connect threads and all poller threads.
     */
    private static Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonDeserializer) (json, typeOfT, context) -> new Date(json.getAsJsonPrimitive().getAsLong()))
            .registerTypeAdapter(Date.class, (JsonSerializer) (date, type, context) -> new JsonPrimitive(((Date) date).getTime())
            ).create();

    /**
     * The single JDBC connection used by every HsqlDbDataHandler query, both in connect handling
     * and in all three poller threads. It is opened lazily by the first successful connect, stays
     * null while opening fails, and is closed only by the shutdown hook registered with the
     * pollers.
     */
    private Connection connection;
    /**
     * Guards the one-time start of the pollers and the shutdown hook; compareAndSet lets exactly
     * one connection perform that start even when several connect at the same moment.
     */
    private AtomicBoolean isMetricsPollingFromDbInvoked = new AtomicBoolean(false);
    /**
     * Cache of the latest known state of each service, keyed by service name. It stays null until
     * a connect gets a non-null service list from REST. After that, later connects replay it
     * instead of querying again, and the services poller adds, replaces and removes its entries.
     */
    private Map<String, ExtendedProcessingUnitWrapper> servicesMap = null;
    /**
     * Cache of each space's latest state, keyed by space name. It is built on the first connect
     * with a non-null REST result, replayed to later connects, and kept current by the spaces
     * poller.
     */
    private Map<String, ExtendedSpaceWrapper> spacesMap = null;
    /**
     * The pollers' schedulers, shut down in destroy.
     */
    private final List<ScheduledExecutorService> schedulers = Collections.synchronizedList(new ArrayList<>());

    /**
     * Used both as the initial delay and as the period, in seconds, of the services and spaces
     * pollers; the metrics poller uses its own fixed 5 seconds instead.
     */
    private static final int GS_SERVICES_LIFECYCLE_TIMEOUT_IN_SECONDS = 3;

    /**
     * Static monitor taken by sendMessage, so only one frame at a time is handed to Jetty across
     * all sessions, connect threads and poller threads.
     */
    private static final Object _lock = new Object();
    /**
     * Loaded once when the class initialises. postConstruct and destroy start and stop its watch
     * for modifications, and getLimitFraction consults it on every call.
     */
    private static final ThresholdSettings thresholdSettings = new ThresholdSettings(ThresholdSettings.loadProperties());

    //--------------------------------------------------------------------------------------------------------------
    // Implementation of AbstractWebSocketHandler methods
    //--------------------------------------------------------------------------------------------------------------

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        if (_logger.isLoggable(Level.FINE))
            _logger.fine("afterConnectionEstablished, connect from " + session.getRemoteAddress() + ", session id=" + session.getId() +
                    ", sessions list size=" + sessions.size());
        // Anything thrown by the steps below that is not caught closer in is logged by the outer
        // catch, so a failure while sending the snapshot never reaches the WebSocket container.
        try {
            // Holding the data source's monitor makes the null check and the open a single step,
            // so concurrent first connects end up sharing one connection.
            synchronized (dataSource) {
                if (connection == null) {
                    try {
                        connection = dataSource.getConnection();
                        if (_logger.isLoggable(Level.FINE))
                            _logger.fine("Connection to DB created");
                    } catch (Throwable t) {
                        // Returning here leaves the session unregistered, so no poller ever sends
                        // to it. The connection field stays null, so the next connect tries to
                        // open it again.
                        if (_logger.isLoggable(Level.SEVERE)) {
                            _logger.log(Level.SEVERE, "Failed to create connection to HSQLDB using datasource [" + dataSource + "] due to:" + t.toString(), t);
                        }
                        // DB is not operational, no need to continue.
                        return;
                    }
                }
            }

            // The version goes out before the session is added to sessions, so no poller broadcast
            // can reach this client ahead of it. A null result from REST only logs at info level
            // and the connect carries on.
            EnvironmentInfo environmentInfo = RestApiProvider.getVersionFromRest();
            if (environmentInfo != null) {
                try {
                    sendMessage(new Message("version", new SystemVersionMessage(environmentInfo.getVersion())), session);
                } catch (Throwable t) {
                    if (_logger.isLoggable(Level.SEVERE)) {
                        _logger.log(Level.SEVERE, "Exception thrown while sending system version message due to " + t.toString(), t);
                    }
                }
            } else {
                _logger.info("Could not extract the product's version information");
            }

            // Registration comes before the snapshot, so a poller run may already broadcast to
            // this session while the history below is still being sent. The timestamps stored on
            // the wrapper afterwards decide which later metric points this session still gets.
            WebSocketSessionWrapper webSocketSessionWrapper = new WebSocketSessionWrapper(session);
            sessions.put(session.getId(), webSocketSessionWrapper);

            try {
                sendMessage(new Message("server-timestamp", new ServerTimestampMessage(System.currentTimeMillis())), session);
            } catch (Throwable t) {
                if (_logger.isLoggable(Level.SEVERE)) {
                    _logger.log(Level.SEVERE, "Exception thrown while sending server timestamp message due to " + t.toString(), t);
                }
            }

            // Snapshot and history are sent only when the HSQLDB metrics reporter is defined.
            // Otherwise the client gets just the version and timestamp messages, and
            // retrieveNewDataPeriodically schedules nothing.
            if (HsqlDbDataHandler.isHsqlDbMetricsReporterDefined()) {
                // send all existing services when active UI web socket will be initialized
                retrieveExistingServicesAndSendEvent(session);

                // Spaces are loaded after services because getCacheHitPercent looks each space's
                // service up in servicesMap, which the services step creates on the first connect.
                retrieveExistingSpacesUtilizationAndSendEvent(session);

                // Replays each cached service's instances from servicesMap, so it depends on the
                // services step having created that map.
                retrieveExistingServiceInstancesAndSendEvent(session);

                // The returned value is the timestamp of the last point in the aggregate
                // throughput history just sent. Storing it makes the metrics poller send this
                // session only later points. When there was no history it stays unset, and
                // getMinSpaceOperationsTpTimestamp falls back to the default window.
                Long latestSpaceOperationTpTimestamp =
                        retrieveExistingAllServicesSpaceOperationsThroughputAndLatency(session);
                if (latestSpaceOperationTpTimestamp != null) {
                    webSocketSessionWrapper.setLatestSpaceOperationTpTimestamp(latestSpaceOperationTpTimestamp);
                }

                // Each per-service history step stores its last sent timestamp on every registered
                // session, which already includes this one, not just on the connecting session.
                retrieveExistingAllServicesSpaceOperationsThroughputAndLatencyPerService(session);

                retrieveExistingAllServicesMetricsAndSendEventPerService(session);

                retrieveExistingAllServicesBlobStoreMemoryXtendMetricsAndSendEventPerService(session);

                retrieveExistingServicesHostUtilizationInfoPerService(session);

                // The generic latest-metric timestamp and the CPU/RAM timestamp start at the same
                // value. The metrics poller queries from the minimum CPU/RAM timestamp across
                // sessions, and retrieveNewAllServicesMetrics then filters each session by its
                // latest-metric timestamp.
                Long latestAllServiceCpuAndRamTimestamp = retrieveExistingAllServicesMetricsAndSendEvent(session);
                if (latestAllServiceCpuAndRamTimestamp != null) {
                    webSocketSessionWrapper.setLatestRetrievedMetricTimestamp(latestAllServiceCpuAndRamTimestamp);
                    webSocketSessionWrapper.setLatestAllServicesCpuAndRamTimestamp(
                            latestAllServiceCpuAndRamTimestamp);
                }
            }

            // Starts the pollers only for the first connection that gets this far. A connect that
            // returned early on a DB failure never reaches this point.
            if (isMetricsPollingFromDbInvoked.compareAndSet(false, true)) {
                retrieveNewDataPeriodically();
                // The hook closes the shared JDBC connection when the process shuts down. It reads
                // the field when it runs, so it closes whatever connection exists at that moment.
                SystemBoot.addShutdownHook(new Thread(WebSocketSessionHandler.class.getName()) {
                    public void run() {
                        if (connection != null) {
                            try {
                                connection.close();
                            } catch (SQLException e) {
                                if (_logger.isLoggable(Level.WARNING)) {
                                    _logger.log(Level.WARNING, "Caught exception while closing the web socket connection", e);
                                }
                            }
                        }
                    }
                });
            }
        } catch (Throwable e) {
            if (_logger.isLoggable(Level.SEVERE)) {
                _logger.log(Level.SEVERE, "Exception thrown while establishing connection message due to " + e.toString(), e);
            }
        }
    }

    /**
     * Schedules the metrics poller and the services and spaces pollers on three separate
     * single-thread executors, so the three run in parallel with each other. Nothing is scheduled
     * when the metrics reporter is not defined, and the flag in afterConnectionEstablished is set
     * anyway, so later connects do not retry.
     */
    private void retrieveNewDataPeriodically() {
        if (HsqlDbDataHandler.isHsqlDbMetricsReporterDefined()) {
            // retrieve new service metrics and send event periodically
            retrieveNewMetricsAndSendEventPeriodically();

            // retrieve new service metrics and send event periodically
            retrieveServicesMetricsAndSendEventPeriodically();

            // retrieve new space metrics and send event periodically
            retrieveSpacesMetricsAndSendEventPeriodically();
        }
    }

    /**
     * Starts watching the threshold settings once the bean is constructed. getLimitFraction
     * consults them on every call, so limits are read again at each poll rather than cached here.
     */
    @PostConstruct
    public void postConstruct()
    {
        thresholdSettings.registerWatchForModifications();
    }

    /**
     * Stops the settings watch and calls shutdownNow on every poller scheduler, which cancels
     * pending runs and interrupts running ones. The JDBC connection is not closed here; only the
     * shutdown hook closes it.
     */
    @PreDestroy
    public void destroy()
    {
        thresholdSettings.unRegisterWatchForModifications();
        schedulers.forEach(ScheduledExecutorService::shutdownNow);
    }
    /**
     * Retrieve all existing services and send event
     *
     * @param session current web socket session
     */
    private void retrieveExistingServicesAndSendEvent(WebSocketSession session) {
        try {
            // On the first connect this builds servicesMap from REST plus five DB utilization
            // maps, which are read once and shared across all services. Later connects only replay
            // the cached wrappers, which the services poller keeps current. If REST returns null,
            // servicesMap stays null and the next connect tries again.
            if (servicesMap == null) {// get all only on connect
                List<ExtendedProcessingUnit> responseData = RestApiProvider.getServicesFromRest();
                if (responseData != null) {
                    // A ConcurrentHashMap, because the services poller later reads and writes this
                    // map from its own thread while connect threads iterate it.
                    servicesMap = new ConcurrentHashMap<>();

                    Map<String, ServiceUtilizationAlertsWrapper> cpuUtilizationInfoFromHsqlDb = HsqlDbDataHandler.getCpuUtilizationInfoFromHsqlDb(connection);
                    Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationPercentInfoFromHsqlDb = HsqlDbDataHandler.getRamUtilizationPercentInfoFromHsqlDb(connection);
                    Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationBytesInfoFromHsqlDb = HsqlDbDataHandler.getRamUtilizationBytesInfoFromHsqlDb(connection);
                    Map<String, ServiceUtilizationAlertsWrapper> replicationRedologUsedPercentUtilizationInfoFromHsqlDb = HsqlDbDataHandler.getReplicationRedologUsedPercentUtilizationInfoFromHsqlDb(connection);
                    Map<String, ServiceUtilizationAlertsWrapper> replicationRedologSizeUtilizationInfoFromHsqlDb = HsqlDbDataHandler.getReplicationRedologSizeUtilizationInfoFromHsqlDb(connection);

                    for (ExtendedProcessingUnit processingUnit : responseData) {
                        String serviceName = processingUnit.getName();
                        // One REST call per service fetches its instance utilization. These become
                        // the wrapper's initial instance set, which
                        // retrieveServiceInstancesAndSendEvents later diffs against.
                        List<ProcessingUnitInstanceUtilization> serviceInstances = RestApiProvider.getServiceInstancesUtilizationFromRest(serviceName);
                        ExtendedProcessingUnitWrapper extendedProcessingUnitWrapper =
                                populateProcessingUnitWithDataFromDb(processingUnit,
                                        cpuUtilizationInfoFromHsqlDb,
                                        ramUtilizationPercentInfoFromHsqlDb,
                                        ramUtilizationBytesInfoFromHsqlDb,
                                        replicationRedologUsedPercentUtilizationInfoFromHsqlDb,
                                        replicationRedologSizeUtilizationInfoFromHsqlDb,
                                        serviceInstances);

                        servicesMap.put(serviceName, extendedProcessingUnitWrapper);
                        // The event goes only to the connecting session; sessions already
                        // connected learned of this service earlier.
                        sendServiceMessage("service-added", extendedProcessingUnitWrapper, session);
                    }
                }
            } else {
                Collection<ExtendedProcessingUnitWrapper> existingServices = servicesMap.values();
                for (ExtendedProcessingUnitWrapper processingUnitWrapper : existingServices) {
                    sendServiceMessage("service-added", processingUnitWrapper, session);
                }
            }

        } catch (Throwable t) {
            if (_logger.isLoggable(Level.SEVERE)) {
                _logger.log(Level.SEVERE, "Exception thrown while retrieving existing services and sending event due:" + t.toString(), t);
            }
        }
    }

    private void retrieveExistingSpacesUtilizationAndSendEvent(WebSocketSession session) {
        try {
            // Same first-connect rule as for services: the map is built once from REST, together
            // with DB read metrics and instance RAM, and is then replayed from spacesMap on later
            // connects.
            if (spacesMap == null) {// get all only on connect
                List<SpaceUtilization> responseData = RestApiProvider.getSpacesUtilizationFromRest();
                if (responseData != null) {
                    spacesMap = new ConcurrentHashMap<>();

                    Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> spaceInstancesReadMetrics = HsqlDbDataHandler.getSpaceInstancesReadMetrics(connection);
                    Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> spaceInstancesReadMultipleMetrics = HsqlDbDataHandler.getSpaceInstancesReadMultipleMetrics(connection);
                    Map<String, ServiceUtilizationAlertsWrapper> spaceInstancesRamUtilizationBytesInfoFromHsqlDb = HsqlDbDataHandler.getSpaceInstancesRamUtilizationBytesInfoFromHsqlDb(connection);

                    for (SpaceUtilization spaceUtilization : responseData) {
                        String spaceName = spaceUtilization.getName();
                        String serviceName = spaceUtilization.getServiceName();
                        // getCacheHitPercent dereferences servicesMap, so this line depends on the
                        // services step having run earlier in the same connect.
                        Double cacheHitPercent = getCacheHitPercent(serviceName);
                        List<SpaceInstance> spaceInstances = RestApiProvider.getSpaceInstancesUtilizationFromRest(spaceName);

                        Map<String, List<SpaceInstanceReadOperationsCountWrapper>> readCounts = spaceInstancesReadMetrics.get(spaceName);
                        Map<String, List<SpaceInstanceReadOperationsCountWrapper>> readMultipleCounts = spaceInstancesReadMultipleMetrics.get(spaceName);
                        // Gives per-partition read totals over the records the DB returned. A
                        // space with no recorded reads has null readCounts, which yields an empty
                        // map.
                        Map<String, Long> readCountsDelta = handleReadMetricsFromDb(readCounts, readMultipleCounts);
                        // Instance RAM is looked up by the space's service name, not by the space
                        // name.
                        ServiceUtilizationAlertsWrapper instancesRamUtilizationInBytes = spaceInstancesRamUtilizationBytesInfoFromHsqlDb.get(serviceName);

                        // The per-partition RAM map is built only when both instance RAM and read
                        // counts exist, because partitions are tied to instances through the
                        // read-count records. Otherwise the wrapper gets null.
                        ExtendedSpaceWrapper spaceWrapper = new ExtendedSpaceWrapper(spaceUtilization,
                                spaceInstances,
                                readCountsDelta,
                                instancesRamUtilizationInBytes != null && readCounts != null ? getPrimaryInstancesOnlyRamUtilization(instancesRamUtilizationInBytes.getInstancesAvgUtilization(), readCounts.values()) : null,
                                cacheHitPercent);

                        spacesMap.put(spaceName, spaceWrapper);
                        sendSpaceMessage("space-added",
                                spaceWrapper,
                                session);
                    }
                }
            } else {
                Collection<ExtendedSpaceWrapper> existingSpaces = spacesMap.values();
                for (ExtendedSpaceWrapper spaceWrapper : existingSpaces) {
                    sendSpaceMessage("space-added",
                            spaceWrapper,
                            session);
                }
            }

        } catch (Throwable t) {
            if (_logger.isLoggable(Level.SEVERE)) {
                _logger.log(Level.SEVERE, "Exception thrown while retrieving existing spaces and sending event due to " + t.toString(), t);
            }
        }
    }

    /**
     * Returns the latest blob store cache hit percent for a service whose label is MEMORYXTEND. It
     * returns null when the service is not cached, has another label, or the DB returned no
     * values. The latest is taken as the value iterated last, which is the newest only if the
     * returned map keeps time order.
     */
    private Double getCacheHitPercent(String serviceName) {
        Double cacheHitPercent = null;
        ExtendedProcessingUnitWrapper extendedProcessingUnitWrapper = servicesMap.get(serviceName);
        if (extendedProcessingUnitWrapper != null) {
            ExtendedProcessingUnit.ProcessingUnitLabelEnum serviceLabel = extendedProcessingUnitWrapper.getProcessingUnit().getProcessingUnitLabel();
            if (serviceLabel == ExtendedProcessingUnit.ProcessingUnitLabelEnum.MEMORYXTEND) {// show only for MX service
                Map<Long, Number> existingAvgSpaceBlobStoreCacheHitPercentMetricsFromHsqlDbPerService =
                        HsqlDbDataHandler.getAvgBlobStoreCacheHitPercentMetricsFromHsqlDbPerService(connection, serviceName);
                if (_logger.isLoggable(Level.FINE)) {
                    _logger.fine("> content existingAvgSpaceBlobStoreCacheHitPercentMetricsFromHsqlDbPerService=" +
                            Arrays.toString(existingAvgSpaceBlobStoreCacheHitPercentMetricsFromHsqlDbPerService.entrySet().toArray(
                                    new Map.Entry[existingAvgSpaceBlobStoreCacheHitPercentMetricsFromHsqlDbPerService.size()])));
                }
                if (!existingAvgSpaceBlobStoreCacheHitPercentMetricsFromHsqlDbPerService.isEmpty()) {
                    // send only latest
                    Iterator<Number> iterator =
                            existingAvgSpaceBlobStoreCacheHitPercentMetricsFromHsqlDbPerService.values().iterator();
                    Number cacheHitPercentLocal = null;
                    while (iterator.hasNext()) {
                        cacheHitPercentLocal = iterator.next();
                    }
                    // The cast requires the stored values to be Double; any other Number subtype
                    // would throw ClassCastException.
                    cacheHitPercent = (Double) cacheHitPercentLocal;
                }
            }
        }
        return cacheHitPercent;
    }

    /**
     * For each partition, adds how much the read counter grew (last record minus first) to how
     * much the read-multiple counter grew, over the records returned from the DB. For example,
     * reads going from 100 to 160 and read-multiples from 20 to 30 give 60 + 10 = 70. A null read
     * map yields an empty map, and partitions that appear only in the read-multiple map are
     * ignored.
     */
    private Map<String, Long> handleReadMetricsFromDb(Map<String, List<SpaceInstanceReadOperationsCountWrapper>> spaceInstancesReadMetricsMap,
                                                      Map<String, List<SpaceInstanceReadOperationsCountWrapper>> spaceInstancesReadMultipleMetricsMap) {
        Map<String, Long> retMap = new HashMap<>();
        if (spaceInstancesReadMetricsMap != null) {
            Set<String> partitionsIds = spaceInstancesReadMetricsMap.keySet();
            for (String partitionId : partitionsIds) {
                List<SpaceInstanceReadOperationsCountWrapper> spaceInstanceReadOperationsCountWrappers =
                        spaceInstancesReadMetricsMap.get(partitionId);
                List<SpaceInstanceReadOperationsCountWrapper> spaceInstanceReadMultipleOperationsCountWrappers =
                        spaceInstancesReadMultipleMetricsMap != null ?
                                spaceInstancesReadMultipleMetricsMap.get(partitionId) :
                                null;
                long totalReadDelta = 0;
                // Each read list must be non-null, since only emptiness is checked. An empty list
                // contributes 0, and a single record gives a delta of 0.
                if (!spaceInstanceReadOperationsCountWrappers.isEmpty()) {
                    SpaceInstanceReadOperationsCountWrapper spaceInstanceReadOperationsCountWrapperFirst =
                            spaceInstanceReadOperationsCountWrappers.get(0);
                    SpaceInstanceReadOperationsCountWrapper spaceInstanceReadOperationsCountWrapperLast =
                            spaceInstanceReadOperationsCountWrappers.get(spaceInstanceReadOperationsCountWrappers.size() - 1);
                    long readCountDelta = spaceInstanceReadOperationsCountWrapperLast.getReadTotalCount() -
                            spaceInstanceReadOperationsCountWrapperFirst.getReadTotalCount();
                    totalReadDelta += readCountDelta;
                }
                // A partition with no read-multiple list, or a null read-multiple map, counts
                // plain reads only.
                if ((spaceInstanceReadMultipleOperationsCountWrappers != null) &&
                        (!spaceInstanceReadMultipleOperationsCountWrappers.isEmpty())) {
                    SpaceInstanceReadOperationsCountWrapper spaceInstanceReadMultipleOperationsCountWrapperFirst =
                            spaceInstanceReadMultipleOperationsCountWrappers.get(0);
                    SpaceInstanceReadOperationsCountWrapper spaceInstanceReadMultipleOperationsCountWrapperLast =
                            spaceInstanceReadMultipleOperationsCountWrappers.get(spaceInstanceReadMultipleOperationsCountWrappers.size() - 1);
                    long readMultipleCountDelta =
                            spaceInstanceReadMultipleOperationsCountWrapperLast.getReadTotalCount() -
                                    spaceInstanceReadMultipleOperationsCountWrapperFirst.getReadTotalCount();
                    totalReadDelta += readMultipleCountDelta;
                }
                retMap.put(partitionId, totalReadDelta);
            }
        }
        return retMap;
    }

    /**
     * Retrieve all existing service instances and send events
     *
     * @param session current web socket session
     */
    private void retrieveExistingServiceInstancesAndSendEvent(WebSocketSession session) {
        // Sends one service-instances-added batch per cached service with that service's current
        // instances. sendServiceInstancesMessage skips services with no instances, and a failure
        // for one service is logged while the remaining services still go out.
        Collection<ExtendedProcessingUnitWrapper> serviceWrappers = servicesMap.values();
        for (ExtendedProcessingUnitWrapper processingUnitWrapper : serviceWrappers) {
            try {
                String serviceName = processingUnitWrapper.getProcessingUnit().getName();
                sendServiceInstancesMessage("service-instances-added",
                        serviceName,
                        processingUnitWrapper.getProcessingUnit().getProcessingUnitType(),
                        processingUnitWrapper.getInstancesCollection(),
                        session);
            } catch (Throwable t) {
                if (_logger.isLoggable(Level.SEVERE)) {
                    _logger.log(Level.SEVERE, "Exception thrown while sending instance added event due:" + t.toString(), t);
                }
            }
        }
    }

    /**
     * Builds a service wrapper from the REST service plus DB utilization maps keyed by service
     * name. CPU and RAM percent are averaged over instances, RAM bytes are summed, and alert
     * counts are taken per metric against the configured upper limits. A service missing from a DB
     * map gets 0 for that metric. serviceInstances may be null, as the services poller passes,
     * which leaves instances to the reconciliation pass.
     */
    private ExtendedProcessingUnitWrapper populateProcessingUnitWithDataFromDb(ExtendedProcessingUnit processingUnit,
                                                                               Map<String, ServiceUtilizationAlertsWrapper> cpuUtilizationInfoFromHsqlDb,
                                                                               Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationPercentInfoFromHsqlDb,
                                                                               Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationBytesInfoFromHsqlDb,
                                                                               Map<String, ServiceUtilizationAlertsWrapper> replicationRedologUsedPercentUtilizationInfoFromHsqlDb,
                                                                               Map<String, ServiceUtilizationAlertsWrapper> replicationRedologSizeUtilizationInfoFromHsqlDb,
                                                                               List<ProcessingUnitInstanceUtilization> serviceInstances) {
        String serviceName = processingUnit.getName();
        ServiceUtilizationAlertsWrapper cpuUtilizationAlertsWrapper = cpuUtilizationInfoFromHsqlDb.get(serviceName);
        ServiceUtilizationAlertsWrapper ramUtilizationPercentAlertsWrapper = ramUtilizationPercentInfoFromHsqlDb.get(serviceName);
        ServiceUtilizationAlertsWrapper ramUtilizationBytesAlertsWrapper = ramUtilizationBytesInfoFromHsqlDb.get(serviceName);
        ServiceUtilizationAlertsWrapper replicationRedoLogUsedPercentAlertsWrapper = replicationRedologUsedPercentUtilizationInfoFromHsqlDb.get(serviceName);
        ServiceUtilizationAlertsWrapper replicationRedoLogSizeAlertsWrapper = replicationRedologSizeUtilizationInfoFromHsqlDb.get(serviceName);

        double cpuUtilization = calculateServiceUtilizationInPercent(cpuUtilizationAlertsWrapper);
        double ramUtilizationInPercent = calculateServiceUtilizationInPercent(ramUtilizationPercentAlertsWrapper);
        long ramUtilizationInBytes = calculateServiceRamUtilizationInBytes(ramUtilizationBytesAlertsWrapper);

        // The CPU and RAM counts use the same rule: instances at or above the limit fraction for
        // that service and metric.
        int cpuUtilizationSeverityCounts = getUtilizationSeverityCounts(cpuUtilizationAlertsWrapper, getLimitFraction(serviceName, processingUnit.getProcessingUnitType(), "cpu"), true);
        int ramUtilizationSeverityCounts = getUtilizationSeverityCounts(ramUtilizationPercentAlertsWrapper, getLimitFraction(serviceName, processingUnit.getProcessingUnitType(), "ram"), false);

        // -1 marks a service type without a redo log. calculateServiceSeverityState only tests for
        // counts above 0, so -1 never raises a warning.
        int replicationRedologUtilizationUsedPercentSeverityCounts = -1;
        if (processingUnit.getProcessingUnitType().equals(ExtendedProcessingUnit.ProcessingUnitTypeEnum.STATEFUL)) {// only stateful services have redo log
            replicationRedologUtilizationUsedPercentSeverityCounts =
                    getUtilizationSeverityCounts(replicationRedoLogUsedPercentAlertsWrapper, getLimitFraction(serviceName, processingUnit.getProcessingUnitType(), "redolog"), false);
        }

        // The two percentages are formatted with WebUiUtils.decimalFormatter and parsed back, so
        // the wrapper holds values rounded to that formatter's pattern rather than raw averages.
        ExtendedProcessingUnitWrapper wrapper = new ExtendedProcessingUnitWrapper(processingUnit, cpuUtilizationSeverityCounts,
                ramUtilizationSeverityCounts,
                replicationRedologUtilizationUsedPercentSeverityCounts,
                Double.parseDouble(WebUiUtils.decimalFormatter.format(cpuUtilization)),
                Double.parseDouble(WebUiUtils.decimalFormatter.format(ramUtilizationInPercent)),
                ramUtilizationInBytes,
                cpuUtilizationAlertsWrapper,
                ramUtilizationPercentAlertsWrapper,
                ramUtilizationBytesAlertsWrapper,
                replicationRedoLogUsedPercentAlertsWrapper,
                replicationRedoLogSizeAlertsWrapper,
                serviceInstances);
        if (_logger.isLoggable(Level.FINER)) {
            _logger.log(Level.FINER, "Create ExtendedProcessingUnitWrapper:" + wrapper + ", cpuUtilization="
                    + cpuUtilization + ", ramUtilizationInPercent=" + ramUtilizationInPercent);
        }
        return wrapper;
    }


    /**
     * Mean of the per-instance averages; for example 0.2 and 0.4 give 0.3. A null wrapper or an
     * empty map returns 0, which also avoids dividing by zero. Every value must be a Double for
     * the cast.
     */
    private double calculateServiceUtilizationInPercent(ServiceUtilizationAlertsWrapper serviceUtilizationAlertsWrapper) {
        double retValue = 0;
        if (serviceUtilizationAlertsWrapper != null) {
            Map<String, Number> instancesUsagePerc = serviceUtilizationAlertsWrapper.getInstancesAvgUtilization();
            Collection<Number> values = instancesUsagePerc.values();
            double sum = 0;
            for (Number val : values) {
                sum += ((Double) val).doubleValue();
            }
            if (!values.isEmpty()) {
                retValue = sum / values.size();
            }
        }
        return retValue;
    }

    /**
     * Sum of per-instance RAM bytes; for example 100 and 300 give 400. A null wrapper returns 0,
     * and every value must be a Long for the cast.
     */
    private long calculateServiceRamUtilizationInBytes(ServiceUtilizationAlertsWrapper serviceUtilizationAlertsWrapper) {
        long retValue = 0;
        if (serviceUtilizationAlertsWrapper != null) {
            Map<String, Number> instancesUsagePerc = serviceUtilizationAlertsWrapper.getInstancesAvgUtilization();
            Collection<Number> values = instancesUsagePerc.values();
            for (Number val : values) {
                retValue += ((Long) val).longValue();
            }
        }
        return retValue;
    }

    /**
     * For space-removed only the name is sent; any other id sends the full space description.
     * Missing topology counts default to 0 backups and 1 partition, and a missing schema is sent
     * as null. Object types are built from the metadata keys, so a type that has statistics but no
     * metadata is left out.
     */
    private void sendSpaceMessage(String messageId,
                                  ExtendedSpaceWrapper spaceWrapper,
                                  WebSocketSession session) {
        SpaceUtilization spaceUtilization = spaceWrapper.getSpaceUtlization();
        String spaceName = spaceUtilization.getName();

        SpaceMessage message = null;
        if (messageId.equals("space-removed")) {
            message = new SpaceMessage(spaceName);
        } else {
            String serviceName = spaceUtilization.getServiceName();
            Boolean persistent = spaceUtilization.isPersistent();
            Boolean secured = spaceUtilization.isSecured();
            ProcessingUnitTopology topology = spaceUtilization.getTopology();
            // The topology itself must be non-null; only its individual values have null defaults.
            Integer backupsPerPartition = topology.getBackupsPerPartition() != null ? topology.getBackupsPerPartition() : 0;
            Integer partitions = topology.getPartitions() != null ? topology.getPartitions() : 1;

            // mirror space doesn't have partitions value
            String clusterSchema = topology.getSchema() != null ? topology.getSchema().getValue() : null;
            Double cacheHitPercent = spaceWrapper.getCacheHitPercent();

            // Retrieve new added object types data
            Map<String, SpaceTypeStatistics> retObjectTypes = new HashMap<>();
            ObjectsTypesMetadata objectTypesMetadata = spaceUtilization.getObjectTypesMetadata();
            SpaceTypesStatistics objectTypes = spaceUtilization.getObjectTypes();
            // Both the metadata and the statistics maps must be present and non-empty. Otherwise
            // the message carries an empty type map.
            if (objectTypesMetadata != null && !objectTypesMetadata.isEmpty() &&
                    objectTypes != null && !objectTypes.isEmpty()) {
                Set<String> types = objectTypesMetadata.keySet();
                for (String type : types) {
                    ObjectTypeMetadata objectTypeMetadata = objectTypesMetadata.get(type);
                    com.mileren.rest.client.java.model.SpaceTypeStatistics spaceTypesStatistics = objectTypes.get(type);
                    // A metadata key may map to null and a statistics entry may be missing; each
                    // absent part becomes null fields in that type's entry instead of skipping the
                    // type.
                    String id = objectTypeMetadata != null ? objectTypeMetadata.getId() : null;
                    String routing = objectTypeMetadata != null ? objectTypeMetadata.getRouting() : null;
                    List<String> indexes = objectTypeMetadata != null ? objectTypeMetadata.getIndexes() : null;
                    String[] indexesArray = indexes != null ? indexes.toArray(new String[indexes.size()]) : null;
                    Integer entriesCount = spaceTypesStatistics != null ? spaceTypesStatistics.getEntries() : null;
                    Integer notifyTemplatesCount = spaceTypesStatistics != null ? spaceTypesStatistics.getNotifyTemplates() : null;
                    retObjectTypes.put(type, new SpaceTypeStatistics(entriesCount,
                            notifyTemplatesCount,
                            id,
                            routing,
                            indexesArray));
                }
            }

            message = new SpaceMessage(
                    spaceName,
                    serviceName,
                    persistent,
                    secured,
                    clusterSchema,
                    partitions,
                    backupsPerPartition,
                    cacheHitPercent,
                    spaceUtilization.getSpaceMaxHeapInBytes(),
                    retObjectTypes,
                    spaceWrapper.getReadCountsDelta(),
                    spaceWrapper.getRamUtilization());
        }

        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("Existing space before send:" + message);
        }

        try {
            sendMessage(new Message(messageId, message), session);
        } catch (Throwable e) {
            if (_logger.isLoggable(Level.SEVERE)) {
                _logger.log(Level.SEVERE, "Exception thrown while sending space [" + spaceName + "] details message due to " + e.toString(), e);
            }
        }
    }

    /**
     * Sends only the changed object types of one space, using the SpaceMessage form where every
     * other field is null. An empty map sends nothing, which happens when the space changed only
     * in other fields, since the spaces poller records a type map for every changed space.
     */
    private void sendSpaceObjectsTypesUpdatedMessage(String spaceName,
                                                     Map<String, SpaceTypeStatistics> updatedObjectTypes,
                                                     WebSocketSession session) {
        if (!updatedObjectTypes.isEmpty()) {
            SpaceMessage message = new SpaceMessage(spaceName,
                    null,
                    null,
                    updatedObjectTypes,
                    null,
                    null);

            if (_logger.isLoggable(Level.FINER)) {
                _logger.finer("Space objects updated before send:" + message);
            }

            try {
                sendMessage(new Message("space-objects-updated", message), session);
            } catch (Throwable e) {
                if (_logger.isLoggable(Level.SEVERE)) {
                    _logger.log(Level.SEVERE, "Exception thrown while sending space [" + spaceName + "] objects updated message due to " + e.toString(), e);
                }
            }
        }
    }

    /**
     * Sends the per-partition read deltas of one space, with the other SpaceMessage fields null.
     * An empty map sends nothing.
     */
    private void sendSpaceReadDeltasUpdatedMessage(String spaceName,
                                                   Map<String, Long> readDeltasMetrics,
                                                   WebSocketSession session) {
        if (!readDeltasMetrics.isEmpty()) {
            SpaceMessage message = new SpaceMessage(spaceName,
                    null,
                    null,
                    null,
                    readDeltasMetrics,
                    null);

            if (_logger.isLoggable(Level.FINER)) {
                _logger.finer("Space instances read count before send:" + message);
            }

            try {
                sendMessage(new Message("space-instances-read-count-deltas", message), session);
            } catch (Throwable e) {
                if (_logger.isLoggable(Level.SEVERE)) {
                    _logger.log(Level.SEVERE, "Exception thrown while sending space [" + spaceName + "] read counts delta message due to " + e.toString(), e);
                }
            }
        }
    }

    /**
     * Sends the per-partition used RAM of one space, with the other fields null. An empty map
     * sends nothing.
     */
    private void sendSpaceInstancesUsedRamUpdatedMessage(String spaceName,
                                                         Map<String, Number> instancesUsedRam,
                                                         WebSocketSession session) {
        if (!instancesUsedRam.isEmpty()) {
            SpaceMessage message = new SpaceMessage(spaceName,
                    null,
                    null,
                    null,
                    null,
                    instancesUsedRam);

            if (_logger.isLoggable(Level.FINER)) {
                _logger.finer("Space instances used ram before send:" + message);
            }

            try {
                sendMessage(new Message("space-instances-used-ram", message), session);
            } catch (Throwable e) {
                if (_logger.isLoggable(Level.SEVERE)) {
                    _logger.log(Level.SEVERE, "Exception thrown while sending space [" + spaceName + "] instances used ram message due to " + e.toString(), e);
                }
            }
        }
    }

    /**
     * Sends the cache hit percent with no emptiness or null check here; the spaces poller only
     * passes values that changed and are non-null.
     */
    private void sendSpaceCacheHitPercentUpdatedMessage(String spaceName,
                                                        Double cacheHitPercent,
                                                        WebSocketSession session) {
        SpaceMessage message = new SpaceMessage(spaceName,
                cacheHitPercent,
                null,
                null,
                null,
                null);

        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("Space cache hits before send:" + message);
        }

        try {
            sendMessage(new Message("space-cache-hit-updated", message), session);
        } catch (Throwable e) {
            if (_logger.isLoggable(Level.SEVERE)) {
                _logger.log(Level.SEVERE, "Exception thrown while sending space [" + spaceName + "] cache hit percent updated message due to " + e.toString(), e);
            }
        }
    }

    /**
     * Sends the space's total max heap whenever the spaces poller saw it change. That includes a
     * change to null, which is sent as null.
     */
    private void sendSpaceTotalMaxHeapUpdatedMessage(String spaceName,
                                                     Long totalMaxHeapInBytes,
                                                     WebSocketSession session) {
        SpaceMessage message = new SpaceMessage(spaceName,
                null,
                totalMaxHeapInBytes,
                null,
                null,
                null);

        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("Space total max heap before send:" + message);
        }

        try {
            sendMessage(new Message("space-total-max-heap-updated", message), session);
        } catch (Throwable e) {
            if (_logger.isLoggable(Level.SEVERE)) {
                _logger.log(Level.SEVERE, "Exception thrown while sending space [" + spaceName + "] total max heap updated message due to " + e.toString(), e);
            }
        }
    }

    /**
     * For service-removed only the name is sent; other ids send counts, alert counts, severity and
     * usage. Null partition counts are sent as -1, and a missing label or label type as an empty
     * string. Enum names go out lower-cased, so STATEFUL becomes stateful.
     */
    private void sendServiceMessage(String serviceMessageId,
                                    ExtendedProcessingUnitWrapper processingUnitWrapper,
                                    WebSocketSession session) {
        ExtendedProcessingUnit processingUnit = processingUnitWrapper.getProcessingUnit();
        String name = processingUnit.getName();

        ServiceMessage message = null;
        if (serviceMessageId.equals("service-removed")) {
            message = new ServiceMessage(name);
        } else {
            double usedCpu = processingUnitWrapper.getUsedCpu();
            double usedRamPercent = processingUnitWrapper.getUsedRamPercent();
            long usedRamInBytes = processingUnitWrapper.getUsedRamInBytes();

            ExtendedProcessingUnit.ProcessingUnitTypeEnum processingUnitType = processingUnit.getProcessingUnitType();
            ExtendedProcessingUnit.ProcessingUnitLabelEnum processingUnitLabel = processingUnit.getProcessingUnitLabel();
            ExtendedProcessingUnit.ProcessingUnitLabelTypeEnum processingUnitLabelType = processingUnit.getProcessingUnitLabelType();
            ProcessingUnitTopology topology = processingUnit.getTopology();

            // The planned count comes from the topology through CliManagerUtils and the actual
            // count from the REST instance list, so the client can show, for example, 2 running of
            // 4 planned.
            int plannedNumberOfInstances = CliManagerUtils.getPlannedInstances(topology);

            List<String> instances = processingUnit.getInstances();
            // getInstances must return a non-null list here.
            int actualNumberOfInstances = instances.size();

            Integer disconnectedPartitionsCountInteger = processingUnit.getDisconnectedPartitionsCount();
            Integer naPartitionsCountInteger = processingUnit.getNotAvailablePartitionsCount();
            Integer unhealthyPartitionsCountInteger = processingUnit.getUnhealthyPartitionsCount();

            int ramAlertsCount = processingUnitWrapper.getRamAlertsCount();
            int cpuAlertsCount = processingUnitWrapper.getCpuAlertsCount();
            int redologAlertsCount = processingUnitWrapper.getRedologAlertsCount();
            if (_logger.isLoggable(Level.FINE)) {
                if (cpuAlertsCount > 0) {
                    _logger.fine(" service name:" + name + ", cpuAlertsCount=" + cpuAlertsCount);
                }
                _logger.fine("disconnectedPartitionsCountInteger:" + disconnectedPartitionsCountInteger +
                        ", naPartitionsCountInteger:" + naPartitionsCountInteger + ", unhealthyPartitionsCountInteger:" + unhealthyPartitionsCountInteger
                        + ", ramAlertsCount:" + ramAlertsCount + ", cpuAlertsCount:" + cpuAlertsCount + ", redologAlertsCount:" + redologAlertsCount);
            }
            // -1 tells the client a partition count was not reported, which is different from 0
            // partitions affected.
            int disconnectedPartitionsCount = disconnectedPartitionsCountInteger == null ? -1 : disconnectedPartitionsCountInteger.intValue();
            int naPartitionsCount = naPartitionsCountInteger == null ? -1 : naPartitionsCountInteger.intValue();
            int unhealthyPartitionsCount = unhealthyPartitionsCountInteger == null ? -1 : unhealthyPartitionsCountInteger.intValue();

            // Severity is derived from the same wrapper values that are sent, so the state agrees
            // with the counts in this message.
            Constants.Severity severityState = calculateServiceSeverityState(processingUnitWrapper);

            message = new ServiceMessage(
                    name,
                    processingUnitType.name().toLowerCase(),
                    processingUnitLabel == null ? "" : processingUnitLabel.name().toLowerCase(),
                    processingUnitLabelType == null ? "" : processingUnitLabelType.name().toLowerCase(),
                    plannedNumberOfInstances,
                    actualNumberOfInstances,
                    disconnectedPartitionsCount,
                    naPartitionsCount,
                    unhealthyPartitionsCount,
                    ramAlertsCount,
                    cpuAlertsCount,
                    redologAlertsCount,
                    severityState.name().toLowerCase(),
                    usedCpu,
                    usedRamPercent);
        }

        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("Existing pu before send:" + message);
        }

        try {
            sendMessage(new Message(serviceMessageId, message), session);
        } catch (Throwable e) {
            if (_logger.isLoggable(Level.SEVERE)) {
                _logger.log(Level.SEVERE, "Exception thrown while sending service [" + name + "] details message due to " + e.toString(), e);
            }
        }
    }

    /**
     * Builds one batched message with a service's instances for a single session. An empty
     * collection sends nothing, and the three limits are read once per call. An instance that
     * fails to convert is logged and left out, so the batch can be smaller than the input.
     */
    private void sendServiceInstancesMessage(String messageId,
                                             String serviceName,
                                             ExtendedProcessingUnit.ProcessingUnitTypeEnum serviceType,
                                             Collection<ProcessingUnitInstanceUtilization> instances,
                                             WebSocketSession session) {
        if (instances.isEmpty()) return;

        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("Send service instance messages, service:" + serviceName);
        }

        double cpuLimitFraction = getLimitFraction(serviceName, serviceType, "cpu");
        double ramLimitFraction = getLimitFraction(serviceName, serviceType, "ram");
        double redoLogLimitFraction = getLimitFraction(serviceName, serviceType, "redolog");

        List<ServiceInstanceMessage> instanceMessages = new ArrayList<>(instances.size());
        for (ProcessingUnitInstanceUtilization instance : instances) {
            try {
                String hostId = instance.getHostId();
                String hostAddress = instance.getHostAddress();
                // Takes what follows the host id and one separator character as the pid. For
                // example, container id h1-4321 with host id h1 gives 4321. A container id shorter
                // than that throws, and the instance is dropped by the catch below.
                String pidStr = instance.getContainerId().substring(hostId.length() + 1);// get pid string value

                ServiceInstanceMessage serviceInstanceMessage;
                // Removed instances carry the id WebUiUtils builds for HSQLDB, while added and
                // updated ones carry instance.getId().
                if (messageId.equals("service-instances-removed")) {
                    String instanceIdFromHsqldb = WebUiUtils.createHsqlDbInstanceId(instance);
                    serviceInstanceMessage = new ServiceInstanceMessage(instanceIdFromHsqldb,
                            hostId, hostAddress, pidStr, null);
                } else {
                    // Mode and redo-log values are filled only for stateful services and stay null
                    // otherwise.
                    String spaceMode = serviceType == ExtendedProcessingUnit.ProcessingUnitTypeEnum.STATEFUL ? instance.getMode() : null;

                    Double cpuUtilization = instance.getCpuUsedPerc();
                    Double ramUtilizationPercent = instance.getMemoryHeapUsedPerc();
                    Long ramUtilizationBytes = instance.getMemoryHeapUsedInBytes();

                    Double replicationRedoLogUsedPercent = null;
                    Long replicationRedoLogSize = null;
                    Long maxRedoLogCapacity = null;
                    if (serviceType == ExtendedProcessingUnit.ProcessingUnitTypeEnum.STATEFUL) {
                        // only stateful services have redo log
                        replicationRedoLogUsedPercent = instance.getRedoLogSizePercent();
                        replicationRedoLogSize = instance.getRedoLogSize();
                        maxRedoLogCapacity = instance.getMaxRedoLogCapacity();
                    }
                    // Alerts are true or null, never false, and Gson leaves null fields out by
                    // default, so only raised alerts appear in the JSON. An alert needs the value
                    // strictly above the limit: with limit 0.8, 0.85 alerts and 0.8 does not. A
                    // missing value gives no alert.
                    Boolean cpuAlert = cpuUtilization == null ? null :
                            cpuUtilization.doubleValue() > cpuLimitFraction ? true : null;// alert if more than limit
                    Boolean ramAlert = ramUtilizationPercent == null ? null :
                            ramUtilizationPercent.doubleValue() > ramLimitFraction ? true : null;// alert if more than limit
                    Boolean replRedologAlert = replicationRedoLogUsedPercent == null ? null :
                            replicationRedoLogUsedPercent.doubleValue() > redoLogLimitFraction ? true : null;// alert if more than limit
                    serviceInstanceMessage = new ServiceInstanceMessage(instance.getId(),
                            hostId, hostAddress, pidStr, instance.getMemoryHeapMaxInBytes(),
                            spaceMode, ramUtilizationPercent, ramUtilizationBytes,
                            cpuUtilization, replicationRedoLogUsedPercent,
                            replicationRedoLogSize, maxRedoLogCapacity, ramAlert, cpuAlert,
                            replRedologAlert, instance.getPartitionStatus() != null ? instance.getPartitionStatus().name() : null, instance.getPartitionStatusDescription());
                }
                if (_logger.isLoggable(Level.FINER)) {
                    _logger.finer("message:" + serviceInstanceMessage);
                }
                instanceMessages.add(serviceInstanceMessage);
            } catch (Exception e) {
                if (_logger.isLoggable(Level.SEVERE)) {
                    _logger.log(Level.SEVERE, e.toString(), e);
                }
            }
        }
        // The batch is sent even if every instance failed to convert, and then it has an empty
        // list.
        ServiceInstancesMessage message = new ServiceInstancesMessage(serviceName, instanceMessages);

        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("Existing pu before send:" + message);
        }

        try {
            sendMessage(new Message(messageId, message), session);
        } catch (Throwable e) {
            if (_logger.isLoggable(Level.SEVERE)) {
                _logger.log(Level.SEVERE, "Exception thrown while sending service [" + serviceName + "] instances statistics message due to " + e.toString(), e);
            }
        }
    }

    /**
     * Reads the upper bound for one metric, giving thresholdSettings a service key such as
     * orders.cpu and a type key built from the lower-cased type value plus the metric. The bound
     * is a percent, so 80 becomes 0.8. With no bound the limit is 0.0, so every instance with a
     * value of 0 or more counts toward the severity counts.
     */
    private double getLimitFraction(String serviceName, ExtendedProcessingUnit.ProcessingUnitTypeEnum serviceType, String metricName)
    {
        String setting = thresholdSettings.get(serviceName.concat(".").concat(metricName), serviceType.getValue().toLowerCase().concat(".").concat(metricName));
        String limitPercent = thresholdSettings.parse(setting, ThresholdSettings.Bounds.UPPER);
        if (limitPercent == null)
            return 0.0;

        return Double.parseDouble(limitPercent) / 100;// the value is in percent -> convert to double
    }

    /**
     * SEVERE when any disconnected, unhealthy or unavailable partition count is above 0. Otherwise
     * WARNING when any CPU, RAM or redo-log alert count is above 0, and OK in all other cases.
     * Null counts and the -1 redo-log marker never count.
     */
    private Constants.Severity calculateServiceSeverityState(ExtendedProcessingUnitWrapper extendedProcessingUnitWrapper) {
        ExtendedProcessingUnit processingUnit = extendedProcessingUnitWrapper.getProcessingUnit();
        Integer disconnectedPartitionsCount = processingUnit.getDisconnectedPartitionsCount();
        Integer unhealthyPartitionsCount = processingUnit.getUnhealthyPartitionsCount();
        Integer notAvailablePartitionsCount = processingUnit.getNotAvailablePartitionsCount();

        if ((disconnectedPartitionsCount != null && disconnectedPartitionsCount > 0) ||
                (unhealthyPartitionsCount != null && unhealthyPartitionsCount > 0) ||
                (notAvailablePartitionsCount != null && notAvailablePartitionsCount > 0)) {
            return Constants.Severity.SEVERE;
        } else if (extendedProcessingUnitWrapper.getCpuAlertsCount() > 0 ||
                extendedProcessingUnitWrapper.getRamAlertsCount() > 0 ||
                extendedProcessingUnitWrapper.getRedologAlertsCount() > 0) {
            return Constants.Severity.WARNING;
        }
        return Constants.Severity.OK;
    }

    /**
     * Decides whether a polled service differs enough from the cached one to send service-updated.
     * It compares RAM percent exactly, the three alert counts, the instance count and the
     * partition counts, plus planned instances for stateless services only. CPU usage and RAM
     * bytes are not compared, so a change in those alone leaves the two equal.
     */
    private boolean isProcessingUnitsEqual(ExtendedProcessingUnitWrapper processingUnitWrapper1, ExtendedProcessingUnitWrapper processingUnitWrapper2) {
        if (processingUnitWrapper1 == null && processingUnitWrapper2 == null) {
            return true;
        }
        if (processingUnitWrapper1 == null || processingUnitWrapper2 == null) {
            return false;
        }

        // check used ram percent and ram, cpu, and redo log alert counts
        if (processingUnitWrapper1.getUsedRamPercent() != processingUnitWrapper2.getUsedRamPercent())
            return false;
        if (!(JSpaceUtilities.isObjectEquals(processingUnitWrapper1.getCpuAlertsCount(),
                processingUnitWrapper2.getCpuAlertsCount()))) {
            return false;
        }
        if (!(JSpaceUtilities.isObjectEquals(processingUnitWrapper1.getRamAlertsCount(),
                processingUnitWrapper2.getRamAlertsCount()))) {
            return false;
        }
        if (!JSpaceUtilities.isObjectEquals(processingUnitWrapper1.getRedologAlertsCount(), processingUnitWrapper2.getRedologAlertsCount()))
            return false;

        ExtendedProcessingUnit processingUnit1 = processingUnitWrapper1.getProcessingUnit();
        ExtendedProcessingUnit processingUnit2 = processingUnitWrapper2.getProcessingUnit();
        // Two wrappers with null services count as equal once their alert values match.
        if (processingUnit1 == null && processingUnit2 == null)
            return true;
        if (processingUnit1 == null || processingUnit2 == null)
            return false;

        // Compares only how many instances there are, not which ones; instance identity is handled
        // by the instance reconciliation pass.
        if (processingUnit1.getInstances().size() != processingUnit2.getInstances().size())
            return false;

        if (!JSpaceUtilities.isObjectEquals(processingUnit1.getDisconnectedPartitionsCount(), processingUnit2.getDisconnectedPartitionsCount()))
            return false;

        if (!JSpaceUtilities.isObjectEquals(processingUnit1.getNotAvailablePartitionsCount(), processingUnit2.getNotAvailablePartitionsCount()))
            return false;

        if (!JSpaceUtilities.isObjectEquals(processingUnit1.getUnhealthyPartitionsCount(), processingUnit2.getUnhealthyPartitionsCount()))
            return false;

        // For stateful services the planned count is not compared, so a topology change there has
        // to show up in another compared value to be noticed.
        if (processingUnit1.getProcessingUnitType().equals(ExtendedProcessingUnit.ProcessingUnitTypeEnum.STATELESS)) {// planned instances compared for stateless only
            if (CliManagerUtils.getPlannedInstances(processingUnit1.getTopology()) !=
                    CliManagerUtils.getPlannedInstances(processingUnit2.getTopology()))
                return false;
        }
        return true;
    }

    /**
     * Compares cache hit percent, per-partition RAM, read deltas, object type statistics and total
     * max heap. For each pair both sides must be null, or both non-null and equal. Instance lists
     * are not compared here; the instance pass handles them.
     */
    private boolean isSpacesEqual(ExtendedSpaceWrapper spaceWrapper1, ExtendedSpaceWrapper spaceWrapper2) {
        if (spaceWrapper1 == null && spaceWrapper2 == null) {
            return true;
        }
        if (spaceWrapper1 == null || spaceWrapper2 == null) {
            return false;
        }
        SpaceUtilization spaceUtilization1 = spaceWrapper1.getSpaceUtlization();
        SpaceUtilization spaceUtilization2 = spaceWrapper2.getSpaceUtlization();
        // For the SpaceUtilization pair only the null state is checked; the fields read from it
        // are compared one by one further down.
        if (spaceUtilization1 == null && spaceUtilization2 == null ||
                spaceUtilization1 != null && spaceUtilization2 != null) {
            // OK
        } else {
            return false;
        }

        // check cache hit
        Double cachePercent1 = spaceWrapper1.getCacheHitPercent();
        Double cachePercent2 = spaceWrapper2.getCacheHitPercent();
        if (cachePercent1 == null && cachePercent2 == null ||
                cachePercent1 != null && cachePercent2 != null) {
            // OK
        } else {
            return false;
        }
        if (cachePercent1 != null && !cachePercent1.equals(cachePercent2)) {
            return false;
        }

        // check ram utilization per partition
        Map<String, Number> ramUtilization1 = spaceWrapper1.getRamUtilization();
        Map<String, Number> ramUtilization2 = spaceWrapper2.getRamUtilization();
        if (ramUtilization1 == null && ramUtilization2 == null ||
                ramUtilization1 != null && ramUtilization2 != null) {
            // OK
        } else {
            return false;
        }
        if (ramUtilization1 != null && !ramUtilization1.equals(ramUtilization2)) {
            return false;
        }


        // check read counts
        Map<String, Long> readCountsDelta1 = spaceWrapper1.getReadCountsDelta();
        Map<String, Long> readCountsDelta2 = spaceWrapper2.getReadCountsDelta();
        if (readCountsDelta1 == null && readCountsDelta2 == null ||
                readCountsDelta1 != null && readCountsDelta2 != null) {
            // OK
        } else {
            return false;
        }
        if (readCountsDelta1 != null && !readCountsDelta1.equals(readCountsDelta2)) {
            return false;
        }


        // check space types statistics
        SpaceTypesStatistics objectTypes1 = spaceUtilization1 != null ? spaceUtilization1.getObjectTypes() : null;
        SpaceTypesStatistics objectTypes2 = spaceUtilization2 != null ? spaceUtilization2.getObjectTypes() : null;
        if (objectTypes1 == null && objectTypes2 == null ||
                objectTypes1 != null && objectTypes2 != null) {
            // OK
        } else {
            return false;
        }
        if (objectTypes1 != null && !objectTypes1.equals(objectTypes2)) {
            return false;
        }

        // check total max heap in bytes size
        Long maxHeapInBytes1 = spaceUtilization1 != null ? spaceUtilization1.getSpaceMaxHeapInBytes() : null;
        Long maxHeapInBytes2 = spaceUtilization2 != null ? spaceUtilization2.getSpaceMaxHeapInBytes() : null;
        if (maxHeapInBytes1 == null && maxHeapInBytes2 == null ||
                maxHeapInBytes1 != null && maxHeapInBytes2 != null) {
            // OK
        } else {
            return false;
        }
        if (maxHeapInBytes1 != null && !maxHeapInBytes1.equals(maxHeapInBytes2)) {
            return false;
        }
        return true;
    }

    /**
     * Retrieve new services and send events periodically
     */
    private void retrieveServicesMetricsAndSendEventPeriodically() {
        // Runs one services poll: fetch all services from REST, rebuild each wrapper from fresh DB
        // utilization, sort the results into new, updated, unchanged and removed, apply that to
        // servicesMap, broadcast events to every session, then reconcile instances. Any exception
        // is logged and the next scheduled run tries again.
        Runnable servicesFetchTask = () -> {
            if (_logger.isLoggable(Level.FINEST)) _logger.finest("Services Task invoked");
            try {
                Map<String, ExtendedProcessingUnitWrapper> newServices = new HashMap<>();
                List<ExtendedProcessingUnitWrapper> updatedServices = new ArrayList<>();
                // Every cached service starts as a removal candidate and is struck off when REST
                // still lists it. This needs servicesMap to exist already; if no connect has built
                // it, the copy throws and the run is only logged.
                Map<String, ExtendedProcessingUnitWrapper> servicesForRemove = new HashMap<>(servicesMap);// initially set all

                // A null REST result skips the whole run, so a failed call never removes services.
                List<ExtendedProcessingUnit> responseData = RestApiProvider.getServicesFromRest();
                if (responseData != null) {
                    Map<String, ServiceUtilizationAlertsWrapper> cpuUtilizationInfoFromHsqlDb = HsqlDbDataHandler.getCpuUtilizationInfoFromHsqlDb(connection);
                    if (_logger.isLoggable(Level.FINE)) {
                        _logger.fine("cpuUtilizationInfoFromHsqlDb = " + cpuUtilizationInfoFromHsqlDb);
                    }
                    Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationPercentInfoFromHsqlDb = HsqlDbDataHandler.getRamUtilizationPercentInfoFromHsqlDb(connection);
                    Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationBytesInfoFromHsqlDb = HsqlDbDataHandler.getRamUtilizationBytesInfoFromHsqlDb(connection);
                    Map<String, ServiceUtilizationAlertsWrapper> replicationRedologUsedPercentUtilizationInfoFromHsqlDb =
                            HsqlDbDataHandler.getReplicationRedologUsedPercentUtilizationInfoFromHsqlDb(connection);
                    Map<String, ServiceUtilizationAlertsWrapper> replicationRedologSizeUtilizationInfoFromHsqlDb =
                            HsqlDbDataHandler.getReplicationRedologSizeUtilizationInfoFromHsqlDb(connection);

                    for (ExtendedProcessingUnit pu : responseData) {
                        String serviceName = pu.getName();

                        // Instances are passed as null because the instance pass below fills them
                        // in for new services.
                        ExtendedProcessingUnitWrapper extendedProcessingUnitWrapper =
                                populateProcessingUnitWithDataFromDb(pu,
                                        cpuUtilizationInfoFromHsqlDb,
                                        ramUtilizationPercentInfoFromHsqlDb,
                                        ramUtilizationBytesInfoFromHsqlDb,
                                        replicationRedologUsedPercentUtilizationInfoFromHsqlDb,
                                        replicationRedologSizeUtilizationInfoFromHsqlDb,
                                        null);

                        ExtendedProcessingUnitWrapper foundProcessingUnitWrapper = servicesMap.get(serviceName);
                        if (foundProcessingUnitWrapper == null) {
                            newServices.put(serviceName, extendedProcessingUnitWrapper);
                        } else {
                            servicesForRemove.remove(serviceName);// process only updated
                            // A changed service gets a new wrapper that takes over the cached
                            // instances, so the instances the client already knows survive the
                            // replacement.
                            if (!isProcessingUnitsEqual(foundProcessingUnitWrapper, extendedProcessingUnitWrapper)) {
                                extendedProcessingUnitWrapper.addInstances(foundProcessingUnitWrapper.getInstances());
                                updatedServices.add(extendedProcessingUnitWrapper);
                            } else {
                                // the service was not updated but instances may be changed -> get them
                                if (servicesMap.containsKey(serviceName)) {
                                    ExtendedProcessingUnitWrapper existingServiceWrapper = servicesMap.get(serviceName);
                                    // An unchanged service keeps its cached wrapper and only takes
                                    // in data from the fresh wrapper through updateWrappers; no
                                    // service-updated event is sent for it.
                                    existingServiceWrapper.updateWrappers(extendedProcessingUnitWrapper);
                                }
                            }
                        }
                    }
                    // servicesMap is updated before broadcasting so that
                    // retrieveServiceInstancesAndSendEvents below sees the new services and no
                    // longer sees the removed ones.
                    servicesMap.putAll(newServices);
                    for (String removedPuName : servicesForRemove.keySet()) {
                        servicesMap.remove(removedPuName);
                        // remove prev metrics info
                        for (WebSocketSessionWrapper webSocketWrapper : sessions.values()) {
                            // Every session wrapper is told to drop the removed service, so
                            // per-service state kept for it does not outlive the service.
                            webSocketWrapper.removeService(removedPuName);
                        }
                    }
                    for (ExtendedProcessingUnitWrapper extendedProcessingUnitWrapper : updatedServices) {
                        servicesMap.put(extendedProcessingUnitWrapper.getProcessingUnit().getName(), extendedProcessingUnitWrapper);
                    }


                    Collection<WebSocketSessionWrapper> sessionWrappers = sessions.values();
                    if (_logger.isLoggable(Level.FINER)) {
                        _logger.finest("sessions count=" + sessions.size());
                        _logger.finest("existing pu count=" + responseData.size());
                    }
                    // Each session gets removed events first, then added, then updated, for this
                    // poll.
                    for (WebSocketSessionWrapper wrapper : sessionWrappers) {
                        WebSocketSession session = wrapper.getSession();

                        // send removed
                        for (ExtendedProcessingUnitWrapper removedService : servicesForRemove.values()) {
                            sendServiceMessage("service-removed", removedService, session);
                        }

                        // send added
                        for (ExtendedProcessingUnitWrapper newService : newServices.values()) {
                            sendServiceMessage("service-added", newService, session);
                        }

                        // send updated
                        for (ExtendedProcessingUnitWrapper updatedService : updatedServices) {
                            sendServiceMessage("service-updated", updatedService, session);
                        }
                    }

                    // the new services info from rest may not be in web socket handler at this stage
                    // therefore perform instances retrieval in separate method
                    retrieveServiceInstancesAndSendEvents();
                }
            } catch (Throwable e) {
                if (_logger.isLoggable(Level.SEVERE)) {
                    _logger.log(Level.SEVERE, "Failed to retrieve services and to send event due " + e.toString(), e);
                }
            }
        };

        // The executor is added to schedulers so destroy can shut it down.
        ScheduledExecutorService scheduledExecutorService =  Executors.newSingleThreadScheduledExecutor();
        schedulers.add(scheduledExecutorService);
        // First run after GS_SERVICES_LIFECYCLE_TIMEOUT_IN_SECONDS seconds, then at that period.
        // The single-thread executor keeps runs of this task from overlapping, but it runs in
        // parallel with the spaces and metrics tasks.
        scheduledExecutorService.scheduleAtFixedRate(servicesFetchTask, GS_SERVICES_LIFECYCLE_TIMEOUT_IN_SECONDS, GS_SERVICES_LIFECYCLE_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Retrieve new spaces and send events periodically
     */
    private void retrieveSpacesMetricsAndSendEventPeriodically() {
        // Runs one spaces poll with the same diff as the services task. A changed space is split
        // into targeted events for object types, read deltas, per-partition RAM, cache hit and max
        // heap, and these are sent only for spaces that differ from the cache. Instance
        // reconciliation follows, and any exception is logged.
        Runnable spacesFetchTask = () -> {
            if (_logger.isLoggable(Level.FINEST)) _logger.finest("Spaces Task invoked");
            try {
                Map<String, ExtendedSpaceWrapper> newSpaces = new HashMap<>();
                List<ExtendedSpaceWrapper> updatedSpaces = new ArrayList<>();
                Map<String, Map<String, SpaceTypeStatistics>> updatedSpaceObjectTypesMetadataMap = new HashMap<>();
                Map<String, Double> updatedCacheHitPercentMap = new HashMap<>();
                Map<String, Map<String, Number>> instancesRamUtilizationMap = new HashMap<>();
                Map<String, Map<String, Long>> updatedSpaceReadMetricsDeltasMap = new HashMap<>();
                // Every cached space starts as a removal candidate. As with services, this needs
                // spacesMap built by an earlier connect, or the copy throws and the run is only
                // logged.
                Map<String, ExtendedSpaceWrapper> spacesForRemove = new HashMap<>(spacesMap);// initially set all
                Map<String, Long> totalMaxHeapInBytesMap = new HashMap<>();

                // Unlike the services task, the three DB reads happen even when REST returns null.
                // Their result maps must be non-null for the lookups below.
                List<SpaceUtilization> responseData = RestApiProvider.getSpacesUtilizationFromRest();
                Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> spaceInstancesReadMetrics = HsqlDbDataHandler.getSpaceInstancesReadMetrics(connection);
                Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> spaceInstancesReadMultipleMetrics = HsqlDbDataHandler.getSpaceInstancesReadMultipleMetrics(connection);
                Map<String, ServiceUtilizationAlertsWrapper> spaceInstancesRamUtilizationBytesInfoFromHsqlDb = HsqlDbDataHandler.getSpaceInstancesRamUtilizationBytesInfoFromHsqlDb(connection);

                if (responseData != null) {
                    for (SpaceUtilization spaceUtilization : responseData) {
                        String spaceName = spaceUtilization.getName();
                        String serviceName = spaceUtilization.getServiceName();
                        // Looks the service up in servicesMap, which the services task maintains
                        // on its own thread, so a space may see its service's previous or current
                        // wrapper.
                        Double cacheHitPercent = getCacheHitPercent(serviceName);

                        Map<String, List<SpaceInstanceReadOperationsCountWrapper>> readCounts = spaceInstancesReadMetrics.get(spaceName);
                        Map<String, List<SpaceInstanceReadOperationsCountWrapper>> readMultipleCounts = spaceInstancesReadMultipleMetrics.get(spaceName);
                        Map<String, Long> readCountsDelta = handleReadMetricsFromDb(readCounts, readMultipleCounts);
                        ServiceUtilizationAlertsWrapper instancesRamUtilizationInBytes = spaceInstancesRamUtilizationBytesInfoFromHsqlDb.get(serviceName);

                        ExtendedSpaceWrapper extendedSpaceWrapper = new ExtendedSpaceWrapper(spaceUtilization,
                                null, // on process instances will be added
                                readCountsDelta,
                                instancesRamUtilizationInBytes != null && readCounts != null ? getPrimaryInstancesOnlyRamUtilization(instancesRamUtilizationInBytes.getInstancesAvgUtilization(), readCounts.values()) : null,
                                cacheHitPercent);

                        ExtendedSpaceWrapper foundSpaceWrapper = spacesMap.get(spaceName);
                        if (foundSpaceWrapper == null) {
                            newSpaces.put(spaceName, extendedSpaceWrapper);
                        } else {
                            spacesForRemove.remove(spaceName);// process only updated
                            if (!isSpacesEqual(foundSpaceWrapper, extendedSpaceWrapper)) {
                                // The fresh wrapper takes over the cached instances before it
                                // replaces the cached one, so instance data survives.
                                extendedSpaceWrapper.addInstances(foundSpaceWrapper.getInstances());
                                updatedSpaces.add(extendedSpaceWrapper);

                                // consider only object type metadata/statistics as updates here
                                Map<String, SpaceTypeStatistics> changedSpaceTypes = compareAndReturnChangedDataTypes(extendedSpaceWrapper.getSpaceUtlization(),
                                        foundSpaceWrapper.getSpaceUtlization());
                                // A type map is stored for every changed space, even when only
                                // other fields changed; sendSpaceObjectsTypesUpdatedMessage then
                                // sends nothing for an empty map.
                                updatedSpaceObjectTypesMetadataMap.put(spaceName, changedSpaceTypes);

                                // check cache hit changes
                                if (!JSpaceUtilities.isObjectEquals(foundSpaceWrapper.getCacheHitPercent(),
                                        extendedSpaceWrapper.getCacheHitPercent())) {
                                    // A cache hit percent that became null produces no event, so
                                    // the client keeps its last value.
                                    if (extendedSpaceWrapper.getCacheHitPercent() != null) {// send only non null values
                                        updatedCacheHitPercentMap.put(spaceName, extendedSpaceWrapper.getCacheHitPercent());
                                    }
                                }

                                // check whether total max heap is changed
                                if (!JSpaceUtilities.isObjectEquals(extendedSpaceWrapper.
                                                getSpaceUtlization().getSpaceMaxHeapInBytes(),
                                        foundSpaceWrapper.getSpaceUtlization().getSpaceMaxHeapInBytes())) {
                                    // A max heap that changed to null is still recorded and is
                                    // sent as null.
                                    totalMaxHeapInBytesMap.put(spaceName,
                                            extendedSpaceWrapper.getSpaceUtlization().getSpaceMaxHeapInBytes());
                                }

                                // check whether read metrics are changed
                                Map<String, Long> changedReadMetricsDelta = compareAndReturnChangedDataTypes(extendedSpaceWrapper.getReadCountsDelta(),
                                        foundSpaceWrapper.getReadCountsDelta());

                                // The map overload of compareAndReturnChangedDataTypes returns
                                // null when the deltas are equal, so only changed deltas are sent.
                                if (changedReadMetricsDelta != null) {
                                    updatedSpaceReadMetricsDeltasMap.put(spaceName, changedReadMetricsDelta);
                                }

                                // check whether ram utilization per space partition is changed
                                if (extendedSpaceWrapper.getRamUtilization() != null) {// only non null values is important here
                                    instancesRamUtilizationMap.put(spaceName,
                                            extendedSpaceWrapper.getRamUtilization());
                                }
                            }
                        }
                    }
                    // The map is updated before broadcasting so that
                    // retrieveSpaceInstancesAndSendEvents sees new spaces and no longer sees
                    // removed ones.
                    spacesMap.putAll(newSpaces);
                    for (String removedSpaceName : spacesForRemove.keySet()) {
                        spacesMap.remove(removedSpaceName);
                    }
                    for (ExtendedSpaceWrapper extendedSpaceWrapper : updatedSpaces) {
                        spacesMap.put(extendedSpaceWrapper.getSpaceUtlization().getName(), extendedSpaceWrapper);
                    }


                    Collection<WebSocketSessionWrapper> sessionWrappers = sessions.values();
                    // Each session receives removed and added spaces first, then the targeted
                    // updates in a fixed order.
                    for (WebSocketSessionWrapper wrapper : sessionWrappers) {
                        WebSocketSession session = wrapper.getSession();

                        // send removed
                        for (ExtendedSpaceWrapper removedSpace : spacesForRemove.values()) {
                            sendSpaceMessage("space-removed", removedSpace, session);
                        }

                        // send added
                        for (ExtendedSpaceWrapper newSpace : newSpaces.values()) {
                            sendSpaceMessage("space-added", newSpace, session);
                        }

                        // send space object type update
                        for (Map.Entry<String, Map<String, SpaceTypeStatistics>> entry :
                                updatedSpaceObjectTypesMetadataMap.entrySet()) {
                            String spaceName = entry.getKey();
                            Map<String, SpaceTypeStatistics> changedSpaceTypes = entry.getValue();
                            sendSpaceObjectsTypesUpdatedMessage(spaceName, changedSpaceTypes, session);
                        }

                        // send space instances read metrics count update
                        for (Map.Entry<String, Map<String, Long>> entry :
                                updatedSpaceReadMetricsDeltasMap.entrySet()) {
                            String spaceName = entry.getKey();
                            Map<String, Long> readDeltasMetrics = entry.getValue();
                            sendSpaceReadDeltasUpdatedMessage(spaceName, readDeltasMetrics, session);
                        }

                        // send space instances used ram update
                        for (Map.Entry<String, Map<String, Number>> entry : instancesRamUtilizationMap.entrySet()) {
                            String spaceName = entry.getKey();
                            Map<String, Number> instancesRam = entry.getValue();
                            sendSpaceInstancesUsedRamUpdatedMessage(spaceName, instancesRam, session);
                        }

                        // send cache hit percent updates
                        for (Map.Entry<String, Double> entry : updatedCacheHitPercentMap.entrySet()) {
                            String spaceName = entry.getKey();
                            Double cacheHitPercent = entry.getValue();
                            sendSpaceCacheHitPercentUpdatedMessage(spaceName, cacheHitPercent, session);
                        }

                        // send max heap changes
                        for (Map.Entry<String, Long> entry : totalMaxHeapInBytesMap.entrySet()) {
                            String spaceName = entry.getKey();
                            Long totalMaxHeapInBytes = entry.getValue();
                            sendSpaceTotalMaxHeapUpdatedMessage(spaceName, totalMaxHeapInBytes, session);
                        }
                    }

                    // the new spaces info from rest may not be in web socket handler at this stage
                    // therefore perform instances retrieval in separate method
                    retrieveSpaceInstancesAndSendEvents();
                }
            } catch (Throwable e) {
                if (_logger.isLoggable(Level.SEVERE)) {
                    _logger.log(Level.SEVERE, "Failed to retrieve services and to send event due to " + e.toString(), e);
                }
            }
        };

        // This runs on its own single-thread executor with the same delay and period as the
        // services poller, so the two polls run independently and in parallel.
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        schedulers.add(scheduledExecutorService);
        scheduledExecutorService.scheduleAtFixedRate(spacesFetchTask, GS_SERVICES_LIFECYCLE_TIMEOUT_IN_SECONDS, GS_SERVICES_LIFECYCLE_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);

    }

    /**
     * Maps each partition to the RAM of the instance named in that partition's latest read-count
     * record. For example, if partition 1's last record names instance x and x has 500 bytes, the
     * result holds 1 mapped to 500. Partitions with no records, or whose instance has no RAM
     * value, are left out.
     */
    private Map<String, Number> getPrimaryInstancesOnlyRamUtilization(Map<String, Number> instancesAvgUtilization,
                                                                      Collection<List<SpaceInstanceReadOperationsCountWrapper>> readCounts) {
        Map<String, Number> retVal = new HashMap<>();
        for (List<SpaceInstanceReadOperationsCountWrapper> spaceInstanceReadOperationsCountWrappersList : readCounts) {
            if (!spaceInstanceReadOperationsCountWrappersList.isEmpty()) {
                SpaceInstanceReadOperationsCountWrapper lastSpaceInstanceReadOperationsCountWrapper =
                        spaceInstanceReadOperationsCountWrappersList.get(spaceInstanceReadOperationsCountWrappersList.size() - 1);
                String puInstanceId = lastSpaceInstanceReadOperationsCountWrapper.getPuInstanceId();
                if (instancesAvgUtilization.containsKey(puInstanceId)) {
                    String partitionId = lastSpaceInstanceReadOperationsCountWrapper.getPartitionId();
                    retVal.put(partitionId, instancesAvgUtilization.get(puInstanceId));
                }
            }
        }
        return retVal;
    }

    /**
     * Copies the values for the given instance ids into a new map. An id with no value gets a null
     * entry, which HashMap allows.
     */
    private Map<String, Number> getInstanceRamUtilizationForPrimaryInstancesOnly(Map<String, Number> instancesAvgUtilization,
                                                                                 Set<String> primarySpaceInstancesIds) {
        Map<String, Number> retValue = new HashMap<>();
        for (String primarySpaceInstanceId : primarySpaceInstancesIds) {
            retValue.put(primarySpaceInstanceId, instancesAvgUtilization.get(primarySpaceInstanceId));
        }
        return retValue;
    }

    /**
     * Returns object types that are new or whose entries or notify-template counts changed. New
     * types carry id, routing and indexes from the new metadata, while changed types carry only
     * the two counts. Types that disappeared are not reported. Both object-type maps must be
     * non-null, as must the metadata map when a type is new.
     */
    private Map<String, SpaceTypeStatistics> compareAndReturnChangedDataTypes(SpaceUtilization newSpaceUtilization, SpaceUtilization currentSpaceUtilization) {
        Map<String, SpaceTypeStatistics> retMap = new HashMap<>();
        SpaceTypesStatistics newSpaceTypesStatistics = newSpaceUtilization.getObjectTypes();
        Set<Map.Entry<String, com.mileren.rest.client.java.model.SpaceTypeStatistics>> newDataTypeEntries = newSpaceTypesStatistics.entrySet();
        for (Map.Entry<String, com.mileren.rest.client.java.model.SpaceTypeStatistics> entry : newDataTypeEntries) {
            String newTypeName = entry.getKey();
            com.mileren.rest.client.java.model.SpaceTypeStatistics newTypeStatistics = entry.getValue();

            // The current statistics are re-read on each loop pass; each read gives the same map
            // for the current space.
            SpaceTypesStatistics currentSpaceTypesStatistics = currentSpaceUtilization.getObjectTypes();
            com.mileren.rest.client.java.model.SpaceTypeStatistics currentSpaceTypeStatistics = currentSpaceTypesStatistics.get(newTypeName);
            if (currentSpaceTypeStatistics == null) {// add new data type
                ObjectTypeMetadata newObjectTypeMetadata = newSpaceUtilization.getObjectTypesMetadata().get(newTypeName);

                String id = newObjectTypeMetadata != null ? newObjectTypeMetadata.getId() : null;
                String routing = newObjectTypeMetadata != null ? newObjectTypeMetadata.getRouting() : null;
                List<String> indexes = newObjectTypeMetadata != null ? newObjectTypeMetadata.getIndexes() : null;
                String[] indexesArray = indexes != null ? indexes.toArray(new String[indexes.size()]) : null;

                retMap.put(newTypeName, new SpaceTypeStatistics(newTypeStatistics.getEntries(),
                        newTypeStatistics.getNotifyTemplates(),
                        id,
                        routing,
                        indexesArray));
            } else {// update existing
                if (JSpaceUtilities.isObjectEquals(newTypeStatistics.getEntries(), currentSpaceTypeStatistics.getEntries()) &&
                        JSpaceUtilities.isObjectEquals(newTypeStatistics.getNotifyTemplates(), currentSpaceTypeStatistics.getNotifyTemplates())) {
                    // Only entries and notify templates decide whether an existing type changed;
                    // metadata changes to an existing type are not reported.
                    continue;// don't update
                }
                retMap.put(newTypeName, new SpaceTypeStatistics(newTypeStatistics.getEntries(),
                        newTypeStatistics.getNotifyTemplates()));
            }
        }
        return retMap;
    }

    /**
     * Returns the new deltas when they differ from the current ones, otherwise null.
     * newReadMetricsDeltas must be non-null; handleReadMetricsFromDb always returns a map.
     */
    private Map<String, Long> compareAndReturnChangedDataTypes(Map<String, Long> newReadMetricsDeltas, Map<String, Long> currentReadMetricsDeltas) {
        return (!newReadMetricsDeltas.equals(currentReadMetricsDeltas)) ? newReadMetricsDeltas : null;
    }

    /**
     * Retrieve all existing service instances and send events
     */
    private void retrieveServiceInstancesAndSendEvents() {
        try {
            // Three maps per service name, each keyed by instance key from createKey: instances to
            // add, instances to refresh and instances to remove.
            Map<String/*serviceName*/, Map<String/*uid*/, ProcessingUnitInstanceUtilization>> newServiceInstances = new HashMap<>();
            Map<String/*serviceName*/, Map<String/*uid*/, ProcessingUnitInstanceUtilization>> updatedServiceInstances = new HashMap<>();
            Map<String/*serviceName*/, Map<String/*uid*/, ProcessingUnitInstanceUtilization>> serviceInstancesForRemove = new HashMap<>();
            // The first pass seeds every known instance of every service as a removal candidate
            // and creates empty new and updated maps, so the lookups by service name below always
            // find a map.
            for (ExtendedProcessingUnitWrapper serviceWrapper : servicesMap.values()) {
                Map<String, ProcessingUnitInstanceUtilization> instancesForRemove = new HashMap<>();
                String serviceName = serviceWrapper.getProcessingUnit().getName();
                serviceInstancesForRemove.put(serviceName, instancesForRemove);
                newServiceInstances.put(serviceName, new HashMap<>());
                updatedServiceInstances.put(serviceName, new HashMap<>());
                for (ProcessingUnitInstanceUtilization puInstance : serviceWrapper.getInstancesCollection()) {
                    instancesForRemove.put(ExtendedProcessingUnitWrapper.createKey(puInstance), puInstance);
                }
            }
            Collection<ExtendedProcessingUnitWrapper> serviceWrappers = servicesMap.values();
            for (ExtendedProcessingUnitWrapper serviceWrapper : serviceWrappers) {
                String serviceName = serviceWrapper.getProcessingUnit().getName();
                // A failure for one service is logged, and the remaining services are still
                // reconciled.
                try {
                    List<ProcessingUnitInstanceUtilization> serviceInstancesUtilizationFromRest =
                            RestApiProvider.getServiceInstancesUtilizationFromRest(serviceName);
                    // With a null REST list nothing is new or updated, and every known instance
                    // stays a removal candidate, so the update call below removes all of them.
                    if (serviceInstancesUtilizationFromRest != null) {
                        for (ProcessingUnitInstanceUtilization instanceUtilization : serviceInstancesUtilizationFromRest) {
                            String serviceInstanceId = ExtendedProcessingUnitWrapper.createKey(instanceUtilization);
                            // An instance already known goes to updated whether or not its values
                            // changed, so each poll re-sends all current instances as
                            // service-instances-updated.
                            if (!serviceWrapper.containsServiceInstance(serviceInstanceId)) {// new
                                newServiceInstances.get(serviceName).put(serviceInstanceId, instanceUtilization);
                            } else {// updated or unchanged
                                serviceInstancesForRemove.get(serviceName).remove(serviceInstanceId);
                                updatedServiceInstances.get(serviceName).put(serviceInstanceId, instanceUtilization);
                            }
                        }
                    }
                    // finally update service instances
                    updateServiceWrapperWithInstancesAndSendInstancesMessage(serviceWrapper,
                            newServiceInstances,
                            updatedServiceInstances,
                            serviceInstancesForRemove);
                } catch (Throwable e) {
                    if (_logger.isLoggable(Level.SEVERE)) {
                        _logger.log(Level.SEVERE, "Failed to retrieve service instances due " + e.toString(), e);
                    }
                }
            }
        } catch (Throwable e) {
            if (_logger.isLoggable(Level.SEVERE)) {
                _logger.log(Level.SEVERE, "Failed to retrieve service instances and to send event due " + e.toString(), e);
            }
        }
    }

    /**
     * Retrieve all existing space instances and update the space wrappers
     */
    private void retrieveSpaceInstancesAndSendEvents() {
        try {
            // initialize containers in space wrappers
            Map<String/*spaceName*/, Map<String/*uid*/, SpaceInstance>> newSpaceInstances = new HashMap<>();
            Map<String/*spaceName*/, Map<String/*uid*/, SpaceInstance>> updatedSpaceInstances = new HashMap<>();
            Map<String/*spaceName*/, Map<String/*uid*/, SpaceInstance>> spaceInstancesForRemove = new HashMap<>();
            // Seeds every known space instance as a removal candidate and creates empty new and
            // updated maps per space name, exactly as the service pass does.
            for (ExtendedSpaceWrapper spaceWrapper : spacesMap.values()) {
                // initialize containers for new/updated/removed instances
                Map<String, SpaceInstance> instancesForRemove = new HashMap<>();
                String spaceName = spaceWrapper.getSpaceUtlization().getName();
                spaceInstancesForRemove.put(spaceName, instancesForRemove);
                newSpaceInstances.put(spaceName, new HashMap<String, SpaceInstance>());
                updatedSpaceInstances.put(spaceName, new HashMap<String, SpaceInstance>());
                for (SpaceInstance spaceInstance : spaceWrapper.getInstancesCollection()) {
                    instancesForRemove.put(ExtendedSpaceWrapper.createKey(spaceInstance), spaceInstance);
                }
            }
            Collection<ExtendedSpaceWrapper> spaceWrappers = spacesMap.values();
            for (ExtendedSpaceWrapper spaceWrapper : spaceWrappers) {
                String spaceName = spaceWrapper.getSpaceUtlization().getName();
                try {
                    List<SpaceInstance> spaceInstancesFromRest =
                            RestApiProvider.getSpaceInstancesUtilizationFromRest(spaceName);
                    // A null REST list leaves every known instance as a removal candidate, so the
                    // update below removes them all.
                    if (spaceInstancesFromRest != null) {
                        for (SpaceInstance spaceInstance : spaceInstancesFromRest) {
                            // prepare info for update
                            String spaceInstanceId = ExtendedSpaceWrapper.createKey(spaceInstance);
                            // Known instances go to updated whether or not they changed, and
                            // unknown ones go to new.
                            if (!spaceWrapper.containsSpaceInstance(spaceInstanceId)) {// new
                                newSpaceInstances.get(spaceName).put(spaceInstanceId, spaceInstance);
                            } else {// updated or unchanged
                                spaceInstancesForRemove.get(spaceName).remove(spaceInstanceId);
                                updatedSpaceInstances.get(spaceName).put(spaceInstanceId, spaceInstance);
                            }
                        }
                    }
                    // finally update space instances
                    updateSpaceWrapperWithInstances(spaceWrapper,
                            newSpaceInstances,
                            updatedSpaceInstances,
                            spaceInstancesForRemove);
                } catch (Throwable e) {
                    if (_logger.isLoggable(Level.SEVERE)) {
                        _logger.log(Level.SEVERE, "Failed to retrieve space instances due to " + e.toString(), e);
                    }
                }
            }
        } catch (Throwable e) {
            if (_logger.isLoggable(Level.SEVERE)) {
                _logger.log(Level.SEVERE, "Failed to retrieve service instances and to send event due to " + e.toString(), e);
            }
        }
    }

    /**
     * Applies adds, removals and refreshes to the cached service wrapper, then broadcasts removed,
     * added and updated batches to every session in that order. Empty batches send nothing. The
     * removal batch carries the wrapper's old instance objects, which is what
     * sendServiceInstancesMessage needs to build ids for removed instances.
     */
    private void updateServiceWrapperWithInstancesAndSendInstancesMessage(ExtendedProcessingUnitWrapper serviceWrapper,
                                                                          Map<String, Map<String, ProcessingUnitInstanceUtilization>> newServiceInstances,
                                                                          Map<String, Map<String, ProcessingUnitInstanceUtilization>> updatedServiceInstances,
                                                                          Map<String, Map<String, ProcessingUnitInstanceUtilization>> serviceInstancesForRemove) {
        String serviceName = serviceWrapper.getProcessingUnit().getName();
        ExtendedProcessingUnit.ProcessingUnitTypeEnum serviceType = serviceWrapper.getProcessingUnit().getProcessingUnitType();

        Map<String, ProcessingUnitInstanceUtilization> totalNewServiceInstances = newServiceInstances.get(serviceName);
        Collection<String> totalRemovedServiceInstancesId = serviceInstancesForRemove.get(serviceName) != null ?
                serviceInstancesForRemove.get(serviceName).keySet() : Collections.EMPTY_LIST;
        Collection<ProcessingUnitInstanceUtilization> totalRemovedServiceInstances = serviceInstancesForRemove.get(serviceName) != null ?
                serviceInstancesForRemove.get(serviceName).values() : Collections.EMPTY_LIST;
        Map<String, ProcessingUnitInstanceUtilization> totalUpdatedServiceInstances = updatedServiceInstances.get(serviceName);
        // Adds go first, then removals by key, then refreshes, so a key never sits in two of the
        // three maps at once.
        serviceWrapper.addInstances(totalNewServiceInstances);
        serviceWrapper.removeInstances(totalRemovedServiceInstancesId);
        serviceWrapper.updateInstances(totalUpdatedServiceInstances);

        // send info to web page here
        // send removed instances event
        sendServiceInstancesMessage("service-instances-removed",
                serviceName,
                serviceType,
                totalRemovedServiceInstances);

        // send new instances events
        sendServiceInstancesMessage("service-instances-added",
                serviceName,
                serviceType,
                totalNewServiceInstances.values());

        // send changed instances events
        sendServiceInstancesMessage("service-instances-updated",
                serviceName,
                serviceType,
                totalUpdatedServiceInstances.values());
    }

    /**
     * Applies adds, removals and refreshes to the cached space wrapper only; no message is sent
     * from here.
     */
    private void updateSpaceWrapperWithInstances(ExtendedSpaceWrapper spaceWrapper,
                                                 Map<String, Map<String, SpaceInstance>> newSpaceInstances,
                                                 Map<String, Map<String, SpaceInstance>> updatedSpaceInstances,
                                                 Map<String, Map<String, SpaceInstance>> spaceInstancesForRemove) {
        String spaceName = spaceWrapper.getSpaceUtlization().getName();

        Map<String, SpaceInstance> totalNewSpaceInstances = newSpaceInstances.get(spaceName);
        Collection<String> totalRemovedSpaceInstancesId = spaceInstancesForRemove.get(spaceName) != null ?
                spaceInstancesForRemove.get(spaceName).keySet() :
                Collections.EMPTY_LIST;
        Map<String, SpaceInstance> totalUpdatedSpaceInstances = updatedSpaceInstances.get(spaceName);
        spaceWrapper.addInstances(totalNewSpaceInstances);
        spaceWrapper.removeInstances(totalRemovedSpaceInstancesId);
        spaceWrapper.updateInstances(totalUpdatedSpaceInstances);
    }

    /**
     * Broadcasts the same instance batch to every registered session. The limit fractions are read
     * again for each session by the per-session overload.
     */
    private void sendServiceInstancesMessage(String messageId,
                                             String serviceName,
                                             ExtendedProcessingUnit.ProcessingUnitTypeEnum serviceType,
                                             Collection<ProcessingUnitInstanceUtilization> instances) {
        Collection<WebSocketSessionWrapper> sessionWrappers = sessions.values();
        for (WebSocketSessionWrapper wrapper : sessionWrappers) {
            WebSocketSession session = wrapper.getSession();
            sendServiceInstancesMessage(messageId, serviceName, serviceType, instances, session);
        }
    }

    /**
     * Counts the instances at or above the limit; for example, limit 0.8 with values 0.75, 0.8 and
     * 0.9 gives 2. A null wrapper gives 0, and every value must be a Double for the cast.
     */
    private int getUtilizationSeverityCounts(ServiceUtilizationAlertsWrapper serviceUtilizationAlertsWrapper,
                                             double limitFraction,
                                             boolean log) {
        int resultCount = 0;
        if (serviceUtilizationAlertsWrapper != null) {
            Map<String, Number> instancesCpuUsagePerc = serviceUtilizationAlertsWrapper.getInstancesAvgUtilization();
            Set<Map.Entry<String, Number>> entries = instancesCpuUsagePerc.entrySet();
            for (Map.Entry<String, Number> entry : entries) {
                String instanceId = entry.getKey();
                double usedPerc = ((Double) entry.getValue()).doubleValue();
                if (_logger.isLoggable(Level.FINEST)) {
                    _logger.finest("before checking for " + limitFraction * 100 + "% , puName:" +
                            serviceUtilizationAlertsWrapper.getPuName() +
                            ", instance:" + instanceId + ", usedPerc:" + usedPerc);
                }
                if (usedPerc >= limitFraction) {
                    resultCount++;
                }
            }
        }
        return resultCount;
    }

    /**
     * Retrieve new metrics and send event periodically
     */
    private void retrieveNewMetricsAndSendEventPeriodically() {
        // Runs one metrics poll: aggregate throughput, then per-service throughput, CPU/RAM, blob
        // store and host utilization, then aggregate CPU/RAM. Each step queries from the oldest
        // timestamp any session holds and sends each session only points newer than its own. Any
        // exception stops the rest of this run and is logged.
        Runnable metricsFetchTask = () -> {
            if (_logger.isLoggable(Level.FINEST)) _logger.finest("Task invoked");
            try {
                // getMinSpaceOperationsTpTimestamp returns null when there are no sessions, and
                // the call then returns without querying.
                retrieveNewAllServicesSpaceOperationsThroughputStatisticsAndLatency(getMinSpaceOperationsTpTimestamp());

                // retrieve per service space throughput info here
                retrieveNewAllServicesSpaceOperationsThroughputStatisticsAndLatencyPerService();

                // retrieve per service cpu and ram info here
                retrieveNewAllServicesMetricsPerService();

                // retrieve per service blob store/off heap metrics here
                retrieveNewAllServicesBlobStoreOffHeapMetricsPerService();

                // retrieve per service hosts utilization info here
                retrieveNewAllServicesHostUtilizationInfoPerService();

                // retrieve all services cpu and ram info here (sum for all services)
                Long minAllServicesCpuAndRamTimestamp =
                        retrieveNewAllServicesMetrics(getMinAllServicesCpuAndRamTimestamp());

                // send minimal retrieved timestamp of the last metric if it is changed
                if (minAllServicesCpuAndRamTimestamp != null) {
                    Collection<WebSocketSessionWrapper> values = sessions.values();
                    for (WebSocketSessionWrapper webSocketSessionWrapper : values) {
                        // A session's timestamps only move forward; a returned value older than
                        // what the session holds leaves it untouched.
                        if (minAllServicesCpuAndRamTimestamp >
                                webSocketSessionWrapper.getLatestRetrievedMetricTimestamp()) {
                            if (_logger.isLoggable(Level.FINEST)) {
                                _logger.finest("set new timestamp:" + new Date(minAllServicesCpuAndRamTimestamp) + " to session:" +
                                        webSocketSessionWrapper.getSession().getId());
                            }
                            webSocketSessionWrapper.setLatestRetrievedMetricTimestamp(minAllServicesCpuAndRamTimestamp);
                            // set specific cpu and ram timestamp
                            webSocketSessionWrapper.setLatestAllServicesCpuAndRamTimestamp(minAllServicesCpuAndRamTimestamp);
                        }
                    }
                }
            } catch (Throwable t) {
                if (_logger.isLoggable(Level.SEVERE)) {
                    _logger.log(Level.SEVERE, "Failed to retrieve new metrics and to send event due " + t.toString(), t);
                }
            }
        };

        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        schedulers.add(scheduledExecutorService);
        // First run after 5 seconds, then every 5 seconds on its own thread, in parallel with the
        // services and spaces pollers.
        scheduledExecutorService.scheduleAtFixedRate(metricsFetchTask, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * Sends new aggregate CPU/RAM points from fromTimestamp onward to every session and returns
     * the smaller of the CPU and RAM series' last timestamps. A null fromTimestamp, meaning no
     * sessions, returns null without querying. A point is sent only when CPU percent, RAM bytes
     * and the computed RAM percent all exist for that timestamp.
     */
    private Long retrieveNewAllServicesMetrics(Long fromTimestamp) {
        if (fromTimestamp == null) {
            return null;
        }
        Map<Long, Number> latestCpuMetricsFromHsqlDb = HsqlDbDataHandler.getAllServicesCpuMetricsFromHsqlDb(connection, fromTimestamp);
        Map<Long, Number> latestUsedRamInBytesMetricsFromHsqlDb = HsqlDbDataHandler.getAllServicesRamSumBytesMetricsFromHsqlDb(connection, fromTimestamp);
        Map<Long, Map<String, Number>> latestRamBytesMetricsFromHsqlDb = HsqlDbDataHandler.getAllServicesRamBytesMetricsFromHsqlDb(connection, fromTimestamp);
        Map<Long, Map<String, Number>> latestRamPercentMetricsFromHsqlDb = HsqlDbDataHandler.getAllServicesRamPercentageMetricsFromHsqlDb(connection, fromTimestamp);

        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("--current statistics-- from " + new Date(fromTimestamp));
        }

        // Builds RAM percent per timestamp from the per-instance bytes and percent maps, because
        // the summed bytes alone cannot give a percentage.
        Map<Long, RamMemoryUtilization> ramUtilization = calculateServicesUsedRamPercentage(
                latestRamBytesMetricsFromHsqlDb,
                latestRamPercentMetricsFromHsqlDb);

        // get timestamps for which we should send statistics
        Set<Long> timestampKeys;
        // Iterates the keys of whichever series has more points; for example, with 12 CPU points
        // and 10 RAM points the CPU timestamps are used. Points missing from another series are
        // dropped by the null check below.
        if (latestCpuMetricsFromHsqlDb.size() > latestUsedRamInBytesMetricsFromHsqlDb.size()) {
            timestampKeys = latestCpuMetricsFromHsqlDb.keySet();
        } else {
            timestampKeys = latestUsedRamInBytesMetricsFromHsqlDb.keySet();
        }
        Collection<WebSocketSessionWrapper> sessionWrappers = sessions.values();
        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("sessions count=" + sessions.size());
            _logger.finer("Cpu metrics count=" + latestCpuMetricsFromHsqlDb.size());
            _logger.finer("Used Ram metrics count=" + latestUsedRamInBytesMetricsFromHsqlDb.size());
        }
        Long minMetricsTimestamp = getLastMetricMinTimestamp(latestCpuMetricsFromHsqlDb,
                latestUsedRamInBytesMetricsFromHsqlDb);

        for (WebSocketSessionWrapper wrapper : sessionWrappers) {
            if (_logger.isLoggable(Level.FINEST)) {
                _logger.finest("Within for, session id=" + wrapper.getSession().getId() + ", latestTimestamp:" +
                        new Date(wrapper.getLatestRetrievedMetricTimestamp()));
            }

            long latestRetrievedMetricTimestamp = wrapper.getLatestRetrievedMetricTimestamp();
            WebSocketSession session = wrapper.getSession();

            if (!timestampKeys.isEmpty()) {
                for (Long metricTimestamp : timestampKeys) {
                    // Each session gets only points newer than its own latest-metric timestamp, so
                    // a point already sent to it is not sent again.
                    boolean sendMessage = (metricTimestamp > latestRetrievedMetricTimestamp);
                    if (_logger.isLoggable(Level.FINEST)) {
                        _logger.finest("METRIC, Is latest greater than received:" + sendMessage + ", timestamp=" +
                                new Date(metricTimestamp) + ", latestRetrievedMetricTimestamp=" +
                                new Date(latestRetrievedMetricTimestamp));
                    }

                    Double cpuUsagePercent = (Double) latestCpuMetricsFromHsqlDb.get(metricTimestamp);
                    Long ramUsageBytes = (Long) latestUsedRamInBytesMetricsFromHsqlDb.get(metricTimestamp);
                    Double ramUsagePercent = null;
                    if (ramUtilization.get(metricTimestamp) != null) {
                        ramUsagePercent = ramUtilization.get(metricTimestamp).usedRamPerc;
                    }
                    if ((cpuUsagePercent != null) && (ramUsageBytes != null) && (ramUsagePercent != null)) {
                        ServicesStatisticsUsageMessage servicesStatisticsUsageMessage =
                                new ServicesStatisticsUsageMessage(metricTimestamp,
                                        cpuUsagePercent,
                                        ramUsagePercent,
                                        ramUsageBytes);
                        if (sendMessage) {
                            try {
                                sendMessage(new Message("services-stats", servicesStatisticsUsageMessage), session);
                            } catch (Throwable e) {
                                if (_logger.isLoggable(Level.SEVERE)) {
                                    _logger.log(Level.SEVERE, "Exception thrown while sending all services metrics message due to " + e.toString(), e);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The returned timestamp does not advance sessions here; the metrics task does that after
        // this call, and only for sessions behind it.
        return minMetricsTimestamp;
    }

    /**
     * For each cached service, queries from the oldest CPU/RAM timestamp any session holds for
     * that service, which is null when there are no sessions.
     */
    private void retrieveNewAllServicesMetricsPerService() {
        Set<String> serviceNames = servicesMap.keySet();
        for (String serviceName : serviceNames) {
            Long fromTimestamp = getCpuAndRamTimestampsPerService(serviceName);
            retrieveNewMetricsPerServiceAndSendMessage(fromTimestamp, serviceName);
        }
    }

    /**
     * Only services that are both stateful and labelled MEMORYXTEND are polled for blob store
     * metrics.
     */
    private void retrieveNewAllServicesBlobStoreOffHeapMetricsPerService() {
        Collection<ExtendedProcessingUnitWrapper> wrappers = servicesMap.values();
        for (ExtendedProcessingUnitWrapper serviceWrapper : wrappers) {
            ExtendedProcessingUnit processingUnit = serviceWrapper.getProcessingUnit();
            // only stateful and MemoryXtend should produce these metrics
            if ((processingUnit.getProcessingUnitType() == ExtendedProcessingUnit.ProcessingUnitTypeEnum.STATEFUL) &&
                    (processingUnit.getProcessingUnitLabel() == ExtendedProcessingUnit.ProcessingUnitLabelEnum.MEMORYXTEND)) {
                String serviceName = processingUnit.getName();
                Long fromTimestamp = getBlobstoreOffheapTimestampsPerService(serviceName);
                retrieveNewBlobStoreOffheapMetricsPerServiceAndSendMessage(fromTimestamp, serviceName);
            }
        }
    }

    /**
     * Sends the connecting session one service-hosts-utilization message per service that returned
     * data. No timestamps are kept for this data.
     */
    private void retrieveExistingServicesHostUtilizationInfoPerService(WebSocketSession session) {
        Map<String/*serviceName*/, ServiceHostsUtilization> serviceHostsUtilizationEvents =
                retrieveHostUtilizationInfoPerService();
        Collection<ServiceHostsUtilization> values = serviceHostsUtilizationEvents.values();
        for (ServiceHostsUtilization serviceHostUtilizationEvent : values) {
            try {
                sendMessage(new Message("service-hosts-utilization",
                                serviceHostUtilizationEvent),
                        session);
            } catch (Throwable t) {
                if (_logger.isLoggable(Level.SEVERE)) {
                    _logger.log(Level.SEVERE, "Exception thrown while sending existing hosts utilization message due to " + t.toString(), t);
                }
            }
        }
    }

    /**
     * Broadcasts host utilization to every session on each metrics poll with no change check, so
     * the same data is re-sent every 5 seconds.
     */
    private void retrieveNewAllServicesHostUtilizationInfoPerService() {
        Map<String/*serviceName*/, ServiceHostsUtilization> serviceHostsUtilizationEvents =
                retrieveHostUtilizationInfoPerService();
        Collection<ServiceHostsUtilization> values = serviceHostsUtilizationEvents.values();
        for (WebSocketSessionWrapper wrapper : sessions.values()) {
            for (ServiceHostsUtilization serviceHostUtilizationEvent : values) {
                try {
                    sendMessage(
                            new Message("service-hosts-utilization", serviceHostUtilizationEvent),
                            wrapper.getSession());
                } catch (Throwable t) {
                    if (_logger.isLoggable(Level.SEVERE)) {
                        _logger.log(Level.SEVERE, "Exception thrown while sending new all services hosts utilization message due to " + t.toString(), t);
                    }
                }
            }
        }
    }

    /**
     * Sends new CPU/RAM points of one service to every session and advances each session's
     * per-service timestamp. A null fromTimestamp returns at once. A point needs CPU, RAM bytes,
     * RAM percent and heap max before it is sent.
     */
    private void retrieveNewMetricsPerServiceAndSendMessage(Long fromTimestamp, String serviceName) {
        if (fromTimestamp == null) {
            return;
        }
        Map<Long, Number> latestCpuMetricsFromHsqlDb = HsqlDbDataHandler.getCpuMetricsFromHsqlDbByService(connection, fromTimestamp, serviceName);
        Map<Long, Number> latestUsedRamInBytesMetricsFromHsqlDb = HsqlDbDataHandler.getRamSumBytesMetricsFromHsqlDbByService(connection, fromTimestamp, serviceName);
        Map<Long, Map<String, Number>> latestRamBytesMetricsFromHsqlDb = HsqlDbDataHandler.getRamBytesMetricsFromHsqlDbByService(connection, fromTimestamp, serviceName);
        Map<Long, Map<String, Number>> latestRamPercentMetricsFromHsqlDb = HsqlDbDataHandler.getRamPercentageMetricsFromHsqlDbByService(connection, fromTimestamp, serviceName);

        // calculate used ram percentage
        Map<Long, RamMemoryUtilization> ramUtilization = calculateServicesUsedRamPercentage(latestRamBytesMetricsFromHsqlDb,
                latestRamPercentMetricsFromHsqlDb);

        // get timestamps for which we should send statistics
        Set<Long> timestampKeys;
        if (latestCpuMetricsFromHsqlDb.size() > latestUsedRamInBytesMetricsFromHsqlDb.size()) {
            timestampKeys = latestCpuMetricsFromHsqlDb.keySet();
        } else {
            timestampKeys = latestUsedRamInBytesMetricsFromHsqlDb.keySet();
        }
        // compare timestamps and send metric to web ui
        for (WebSocketSessionWrapper wrapper : sessions.values()) {
            Long latestRetrievedMetricTimestamp = wrapper.getLatestCpuAndRamTimestampsPerService(serviceName);
            WebSocketSession session = wrapper.getSession();
            if (!timestampKeys.isEmpty()) {
                Long lastTimestamp = null;
                for (Long metricTimestamp : timestampKeys) {
                    // A session with no timestamp for this service receives every point in the
                    // window.
                    boolean sendMessage = latestRetrievedMetricTimestamp == null ||
                            metricTimestamp > latestRetrievedMetricTimestamp;
                    if (sendMessage) {
                        // The mark advances even when the point is then skipped for a missing
                        // value, so a point skipped for missing values is not offered to this
                        // session again. The final mark is the last key iterated that passed the
                        // filter.
                        lastTimestamp = metricTimestamp;
                        Double cpuUsagePercent = (Double) latestCpuMetricsFromHsqlDb.get(metricTimestamp);
                        Long ramUsageBytes = (Long) latestUsedRamInBytesMetricsFromHsqlDb.get(metricTimestamp);
                        Double ramUsagePercent = null;
                        Long memoryHeapMax = null;
                        if (ramUtilization.get(metricTimestamp) != null) {
                            ramUsagePercent = ramUtilization.get(metricTimestamp).usedRamPerc;
                            memoryHeapMax = ramUtilization.get(metricTimestamp).memoryHeapMax;
                        }
                        if ((cpuUsagePercent != null) && (ramUsageBytes != null) &&
                                (ramUsagePercent != null) && (memoryHeapMax != null)) {
                            ServiceStatisticsUsageMessage servicesStatisticsUsageMessage =
                                    new ServiceStatisticsUsageMessage(serviceName,
                                            metricTimestamp,
                                            cpuUsagePercent,
                                            ramUsagePercent,
                                            ramUsageBytes,
                                            memoryHeapMax);
                            try {
                                sendMessage(new Message("service-stats", servicesStatisticsUsageMessage), session);
                            } catch (Throwable e) {
                                if (_logger.isLoggable(Level.SEVERE)) {
                                    _logger.log(Level.SEVERE, "Exception thrown while sending service [" + serviceName + "] statistics message due to " + e.toString(), e);
                                }
                            }
                        }
                    }
                }
                // Only sessions that passed at least one point get a new mark; the others keep
                // theirs.
                if (lastTimestamp != null) {
                    wrapper.setLatestCpuAndRamTimestampsPerService(serviceName, lastTimestamp);
                }
            }
        }
    }

    /**
     * Sends new blob store percent and byte points of one service to every session and advances
     * each session's per-service blob store timestamp, using the same pass-and-mark rules as the
     * CPU/RAM method. A null fromTimestamp returns at once.
     */
    private void retrieveNewBlobStoreOffheapMetricsPerServiceAndSendMessage(Long fromTimestamp, String serviceName) {
        if (fromTimestamp == null) {
            return;
        }
        Map<Long, Number> latestBlobStoreOffheapUsedPercentFromHsqlDb = HsqlDbDataHandler.getBlobStoreOffheapUsedPercentMetricsFromHsqlDbPerService(connection, fromTimestamp, serviceName);
        Map<Long, Number> latestBlobStoreOffheapUsedBytesFromHsqlDb = HsqlDbDataHandler.getSumBlobStoreOffheapUsedBytesMetricsFromHsqlDbPerService(connection, fromTimestamp, serviceName);

        // get timestamps for which we should send statistics
        Set<Long> timestampKeys;
        // Iterates the keys of whichever series has more points; a point needs both percent and
        // bytes to be sent.
        if (latestBlobStoreOffheapUsedPercentFromHsqlDb.size() > latestBlobStoreOffheapUsedBytesFromHsqlDb.size()) {
            timestampKeys = latestBlobStoreOffheapUsedPercentFromHsqlDb.keySet();
        } else {
            timestampKeys = latestBlobStoreOffheapUsedBytesFromHsqlDb.keySet();
        }
        // compare timestamps and send metric to web ui
        for (WebSocketSessionWrapper wrapper : sessions.values()) {
            Long latestRetrievedMetricTimestamp = wrapper.getLatestBlobStoreOffheapTimestampsPerService(serviceName);
            WebSocketSession session = wrapper.getSession();
            if (!timestampKeys.isEmpty()) {
                Long lastTimestamp = null;
                for (Long metricTimestamp : timestampKeys) {
                    boolean sendMessage = latestRetrievedMetricTimestamp == null ||
                            metricTimestamp > latestRetrievedMetricTimestamp;
                    if (sendMessage) {
                        lastTimestamp = metricTimestamp;
                        Double percent = (Double) latestBlobStoreOffheapUsedPercentFromHsqlDb.get(metricTimestamp);
                        Long bytes = (Long) latestBlobStoreOffheapUsedBytesFromHsqlDb.get(metricTimestamp);
                        if (percent != null && bytes != null) {
                            MemoryXtendStatisticsMessage memoryXtendStatisticsMessage =
                                    new MemoryXtendStatisticsMessage(serviceName,
                                            metricTimestamp,
                                            percent,
                                            bytes);
                            try {
                                sendMessage(new Message("service-mx-stats", memoryXtendStatisticsMessage), session);
                            } catch (Throwable e) {
                                if (_logger.isLoggable(Level.SEVERE)) {
                                    _logger.log(Level.SEVERE, "Exception thrown while sending memory Xtend message for service [" + serviceName + "] due to " + e.toString(), e);
                                }
                            }
                        }
                    }
                }
                if (lastTimestamp != null) {
                    wrapper.setLatestBlobStoreOffheapTimestampsPerService(serviceName, lastTimestamp);
                }
            }
        }
    }

    /**
     * Polls throughput for every cached service, stateless ones included, while the connect-time
     * history covers stateful services only.
     */
    private void retrieveNewAllServicesSpaceOperationsThroughputStatisticsAndLatencyPerService() {
        Set<String> serviceNames = servicesMap.keySet();
        for (String serviceName : serviceNames) {
            Long fromTimestamp = getMinSpaceOperationsTpTimestampPerService(serviceName);
            retrieveNewSpaceOperationsThroughputStatisticsAndLatencyPerService(fromTimestamp, serviceName);
        }
    }

    /**
     * Reads the six operation throughput series for all services from fromTimestamp, sends new
     * points to each session and stores the last point's timestamp on every session. A null
     * fromTimestamp returns without querying.
     */
    private void retrieveNewAllServicesSpaceOperationsThroughputStatisticsAndLatency(Long fromTimestamp) {
        if (fromTimestamp == null) {
            return;
        }
        Map<Long, Number> latestSpaceWriteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceWriteOperationThroughput(connection, fromTimestamp);
        Map<Long, Number> latestSpaceReadThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadOperationThroughput(connection, fromTimestamp);
        Map<Long, Number> latestSpaceReadMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadMultipleOperationThroughput(connection, fromTimestamp);
        Map<Long, Number> latestSpaceTakeThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeOperationThroughput(connection, fromTimestamp);
        Map<Long, Number> latestSpaceTakeMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeMultipleOperationThroughput(connection, fromTimestamp);
        Map<Long, Number> latestSpaceExecuteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceExecuteOperationThroughput(connection, fromTimestamp);


        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("latestSpaceWriteThroughputFromHsqlDb count=" + latestSpaceWriteThroughputFromHsqlDb.size() + ", current statistics-- from " + new Date(fromTimestamp) + ", sessions count=" + sessions.size());
        }

        Long latestSpaceOperationsTpTimestamp =
                sendSpaceOperationThroughputMessages("space-operations-throughput",
                null,
                latestSpaceWriteThroughputFromHsqlDb,
                latestSpaceReadThroughputFromHsqlDb,
                latestSpaceReadMultipleThroughputFromHsqlDb,
                latestSpaceTakeThroughputFromHsqlDb,
                latestSpaceTakeMultipleThroughputFromHsqlDb,
                latestSpaceExecuteThroughputFromHsqlDb);

        // Every session gets the same new mark, including one that was already ahead of it.
        if (latestSpaceOperationsTpTimestamp != null) {
            for (WebSocketSessionWrapper wrapper : sessions.values()) {
                wrapper.setLatestSpaceOperationTpTimestamp(latestSpaceOperationsTpTimestamp);
            }
        }
    }

    /**
     * Same as the aggregate version but for one service, with per-service messages and per-service
     * timestamps set on every session.
     */
    private void retrieveNewSpaceOperationsThroughputStatisticsAndLatencyPerService(Long fromTimestamp, String serviceName) {
        if (fromTimestamp == null) {
            return;
        }
        Map<Long, Number> latestSpaceWriteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceWriteOperationThroughputPerService(connection, fromTimestamp, serviceName);
        Map<Long, Number> latestSpaceReadThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadOperationThroughputPerService(connection, fromTimestamp, serviceName);
        Map<Long, Number> latestSpaceReadMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadMultipleOperationThroughputPerService(connection, fromTimestamp, serviceName);
        Map<Long, Number> latestSpaceTakeThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeOperationThroughputPerService(connection, fromTimestamp, serviceName);
        Map<Long, Number> latestSpaceTakeMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeMultipleOperationThroughputPerService(connection, fromTimestamp, serviceName);
        Map<Long, Number> latestSpaceExecuteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceExecuteOperationThroughputPerService(connection, fromTimestamp, serviceName);

        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("latestSpaceWriteThroughputFromHsqlDb count=" + latestSpaceWriteThroughputFromHsqlDb.size() +
                    ", current statistics-- from " + new Date(fromTimestamp) + ", sessions count=" + sessions.size() + ", serviceName=" + serviceName);
        }

        Long lastTimestamp =
                sendSpaceOperationThroughputMessages("service-space-operations-throughput",
                        serviceName,
                latestSpaceWriteThroughputFromHsqlDb,
                latestSpaceReadThroughputFromHsqlDb,
                latestSpaceReadMultipleThroughputFromHsqlDb,
                latestSpaceTakeThroughputFromHsqlDb,
                latestSpaceTakeMultipleThroughputFromHsqlDb,
                latestSpaceExecuteThroughputFromHsqlDb);

        if (lastTimestamp != null) {
            for (WebSocketSessionWrapper webSocketWrapper : sessions.values()) {
                webSocketWrapper.setLatestSpaceOperationTpTimestampsPerService(serviceName, lastTimestamp);
            }
        }
    }

    /**
     * Builds the throughput messages once and then sends each session only the messages newer than
     * its own timestamp, the per-service one when serviceName is set, otherwise the aggregate one.
     * A session with no timestamp gets all messages. Returns the last message's timestamp, or null
     * when there are none.
     */
    private Long sendSpaceOperationThroughputMessages(String messageId,
                                                     String serviceName,
                                                     Map<Long, Number> latestSpaceWriteThroughputFromHsqlDb,
                                                     Map<Long, Number> latestSpaceReadThroughputFromHsqlDb,
                                                     Map<Long, Number> latestSpaceReadMultipleThroughputFromHsqlDb,
                                                     Map<Long, Number> latestSpaceTakeThroughputFromHsqlDb,
                                                     Map<Long, Number> latestSpaceTakeMultipleThroughputFromHsqlDb,
                                                     Map<Long, Number> latestSpaceExecuteThroughputFromHsqlDb) {
        Collection<WebSocketSessionWrapper> sessionWrappers = sessions.values();
        List<SpaceStatisticsThroughputOperationsMessage> spaceOperationsThroughputMessages =
                createSpaceOperationsThroughputMessages(
                        serviceName,
                        latestSpaceWriteThroughputFromHsqlDb,
                        latestSpaceReadThroughputFromHsqlDb,
                        latestSpaceReadMultipleThroughputFromHsqlDb,
                        latestSpaceTakeThroughputFromHsqlDb,
                        latestSpaceTakeMultipleThroughputFromHsqlDb,
                        latestSpaceExecuteThroughputFromHsqlDb);
        for (WebSocketSessionWrapper wrapper : sessionWrappers) {
            Long latestSpaceOperationTpTimestamp =
                    serviceName != null ?
                            wrapper.getLatestSpaceOperationTpTimestampsPerService(serviceName) :
                            wrapper.getLatestSpaceOperationTpTimestamp();
            if (_logger.isLoggable(Level.FINEST)) {
                _logger.finest("Within for, session id=" + wrapper.getSession().getId() + ", latestTimestamp:" +
                        (latestSpaceOperationTpTimestamp == null ? "[NULL]" : new Date(latestSpaceOperationTpTimestamp)));
            }

            WebSocketSession session = wrapper.getSession();

            for (SpaceStatisticsThroughputOperationsMessage message : spaceOperationsThroughputMessages) {
                boolean sendMessage = latestSpaceOperationTpTimestamp == null ||
                        message.getTimestamp() > latestSpaceOperationTpTimestamp;
                if (_logger.isLoggable(Level.FINER)) {
                    _logger.finer("Is send message [" + sendMessage + "] to session [" + session.getId() +
                            "] , message time [" + new Date(message.getTimestamp()) + "] , latestRetrievedMetricTimestamp [" +
                            (latestSpaceOperationTpTimestamp == null ? "[NULL]" : new Date(latestSpaceOperationTpTimestamp)) +
                            "], message=" + message);
                }
                if (sendMessage) {
                    try {
                        sendMessage(new Message(messageId, message), session);
                    } catch (Throwable e) {
                        if (_logger.isLoggable(Level.SEVERE)) {
                            _logger.log(Level.SEVERE, "Exception thrown while sending space operations throughput message due to " + e.toString(), e);
                        }
                    }
                }
            }
        }
        // The last message in list order stands for the newest point, which follows the write
        // series' key order.
        return !spaceOperationsThroughputMessages.isEmpty() ?
                spaceOperationsThroughputMessages.get(spaceOperationsThroughputMessages.size()- 1).getTimestamp() :
                null;
    }

    /**
     * For each timestamp, estimates each instance's available RAM as used bytes divided by used
     * fraction and then divides total used by total available. For example, 200 bytes at 0.25 and
     * 200 bytes at 0.5 give 800 + 400 = 1200 available, so 400/1200 is about 0.33. Timestamps
     * missing from either map are skipped. If no instance has both values, 0/0 yields NaN.
     */
    private Map<Long, RamMemoryUtilization> calculateServicesUsedRamPercentage(Map<Long, Map<String, Number>> ramBytesMetricsFromHsqlDb,
                                                                               Map<Long, Map<String, Number>> ramPercentMetricsFromHsqlDb) {
        Map<Long, RamMemoryUtilization> retValue = new HashMap<>();
        Set<Long> keys = ramBytesMetricsFromHsqlDb.keySet();
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.finest("ramBytesMetricsFromHsqlDb=" + Arrays.toString(ramBytesMetricsFromHsqlDb.entrySet().toArray(new Map.Entry[0])) +
                    ", ramPercentMetricsFromHsqlDb=" + Arrays.toString(ramPercentMetricsFromHsqlDb.entrySet().toArray(new Map.Entry[0])));
        }
        for (Long timestamp : keys) {
            Map<String, Number> bytesInternalMap = ramBytesMetricsFromHsqlDb.get(timestamp);
            Map<String, Number> percentInternalMap = ramPercentMetricsFromHsqlDb.get(timestamp);
            if (percentInternalMap == null || bytesInternalMap == null) {
                if (_logger.isLoggable(Level.FINE)) {
                    _logger.fine(" calculateServicesUsedRamPercentage, metric was not found for date=" + new Date(timestamp) +
                            "ramBytesMetricsFromHsqlDb=" + Arrays.toString(ramBytesMetricsFromHsqlDb.entrySet().toArray(new Map.Entry[0])) +
                            ", ramPercentMetricsFromHsqlDb=" + Arrays.toString(ramPercentMetricsFromHsqlDb.entrySet().toArray(new Map.Entry[0])));
                }
                continue;
            }
            if (_logger.isLoggable(Level.FINER)) {
                _logger.finer("Timestamp=" + timestamp + ", date=" + new Date(timestamp) + ", bytesInternalMap.size=" + bytesInternalMap.size());
            }
            Set<String> internalHostPidKeys = bytesInternalMap.keySet();
            long allServicesTotalRamAvailable = 0;
            long allServicesTotalUsedRam = 0;
            for (String hostPidKey : internalHostPidKeys) {
                Long usedBytes = (Long) bytesInternalMap.get(hostPidKey);
                Double usedPerc = (Double) percentInternalMap.get(hostPidKey);
                if (usedBytes != null && usedPerc != null) {
                    // Adding this double to the long total narrows the sum back to a long on each
                    // addition, dropping the fraction.
                    double ramAvailable = usedBytes / usedPerc;
                    allServicesTotalRamAvailable += ramAvailable;
                    allServicesTotalUsedRam += usedBytes;
                    if (_logger.isLoggable(Level.FINEST)) {
                        _logger.finest("hostPidKey=" + hostPidKey + "usedBytes:" + usedBytes + ", usedPerc=" + usedPerc +
                                ", ramAvailable=" + ramAvailable);
                    }
                }
            }
            double allServicesTotalUsedRamPercent = (double) allServicesTotalUsedRam / allServicesTotalRamAvailable;
            if (_logger.isLoggable(Level.FINER)) {
                _logger.finer("allServicesTotalUsedRamPercent:" + allServicesTotalUsedRamPercent
                        + ", timestamp=" + timestamp + ", date=" + new Date(timestamp));
            }
            // The total available bytes are stored in the memoryHeapMax field, which the
            // per-service messages send as heap max.
            retValue.put(timestamp, new RamMemoryUtilization(allServicesTotalUsedRamPercent, allServicesTotalRamAvailable));
        }
        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("Before return ram usage in percent map=" + retValue);
        }
        return retValue;
    }

    /**
     * Returns the smaller of the last CPU key and the last RAM key, or whichever exists. For
     * example, CPU ending at 2000 and RAM at 1900 give 1900, so a 2000 point that still lacks its
     * RAM value stays above the session mark and can be sent once both exist. Last means last in
     * key iteration order.
     */
    private Long getLastMetricMinTimestamp(Map<Long, Number> latestCpuMetricsFromHsqlDb, Map<Long, Number> latestUsedRamInBytesMetricsFromHsqlDb) {
        Long cpuLast = null;
        if (!latestCpuMetricsFromHsqlDb.isEmpty()) {
            cpuLast = new ArrayList<>(latestCpuMetricsFromHsqlDb.keySet()).get(latestCpuMetricsFromHsqlDb.size() - 1);
        }

        Long ramLast = null;
        if (!latestUsedRamInBytesMetricsFromHsqlDb.isEmpty()) {
            ramLast = new ArrayList<>(latestUsedRamInBytesMetricsFromHsqlDb.keySet()).get(latestUsedRamInBytesMetricsFromHsqlDb.size() - 1);
        }

        if (cpuLast == null && ramLast == null) return null;
        if (cpuLast == null) return ramLast;
        if (ramLast == null) return cpuLast;

        return Math.min(cpuLast.longValue(), ramLast.longValue());
    }

    /**
     * The five helpers below share one rule: null when there are no sessions, so the caller skips
     * querying; the default history window start when no session has a value; otherwise the oldest
     * session value. For example, sessions at 1000 and 1500 give 1000, so one query covers both
     * and per-session filtering removes repeats.
     */
    private static Long getMinSpaceOperationsTpTimestamp() {
        if (sessions.isEmpty()) return null;
        Collection<WebSocketSessionWrapper> values = sessions.values();
        List<Long> timestamps = new LinkedList<>();
        for (WebSocketSessionWrapper wrapper : values) {
            Long timestamp = wrapper.getLatestSpaceOperationTpTimestamp();
            if (timestamp != null) timestamps.add(timestamp);
        }
        return timestamps.isEmpty() ? getDefaultFromTimestamp() : Collections.min(timestamps);
    }

    private static Long getMinAllServicesCpuAndRamTimestamp() {
        if (sessions.isEmpty()) return null;
        Collection<WebSocketSessionWrapper> values = sessions.values();
        List<Long> timestamps = new LinkedList<>();
        for (WebSocketSessionWrapper wrapper : values) {
            Long timestamp = wrapper.getLatestAllServicesCpuAndRamTimestamp();
            if (timestamp != null) timestamps.add(timestamp);
        }
        return timestamps.isEmpty() ? getDefaultFromTimestamp() : Collections.min(timestamps);
    }

    private static Long getMinSpaceOperationsTpTimestampPerService(String serviceName) {
        if (sessions.isEmpty()) return null;
        Collection<WebSocketSessionWrapper> values = sessions.values();
        List<Long> timestamps = new LinkedList<>();
        for (WebSocketSessionWrapper wrapper : values) {
            Long timestamp = wrapper.getLatestSpaceOperationTpTimestampsPerService(serviceName);
            if (timestamp != null) timestamps.add(timestamp);
        }
        return timestamps.isEmpty() ? getDefaultFromTimestamp() : Collections.min(timestamps);
    }

    private static Long getBlobstoreOffheapTimestampsPerService(String serviceName) {
        if (sessions.isEmpty()) return null;
        Collection<WebSocketSessionWrapper> values = sessions.values();
        List<Long> timestamps = new LinkedList<>();
        for (WebSocketSessionWrapper wrapper : values) {
            Long timestamp = wrapper.getLatestBlobStoreOffheapTimestampsPerService(serviceName);
            if (timestamp != null) timestamps.add(timestamp);
        }
        return timestamps.isEmpty() ? getDefaultFromTimestamp() : Collections.min(timestamps);
    }

    private static Long getCpuAndRamTimestampsPerService(String serviceName) {
        if (sessions.isEmpty()) return null;
        Collection<WebSocketSessionWrapper> values = sessions.values();
        List<Long> timestamps = new LinkedList<>();
        for (WebSocketSessionWrapper wrapper : values) {
            Long timestamp = wrapper.getLatestCpuAndRamTimestampsPerService(serviceName);
            if (timestamp != null) timestamps.add(timestamp);
        }
        return timestamps.isEmpty() ? getDefaultFromTimestamp() : Collections.min(timestamps);
    }

    /**
     * Start of the history window: the current time minus HsqlDbDataHandler.HISTORY_TIME_FRAME
     * milliseconds.
     */
    private static long getDefaultFromTimestamp() {
        return System.currentTimeMillis() - HsqlDbDataHandler.HISTORY_TIME_FRAME;
    }

    /**
     * Sends the connecting session the aggregate throughput history from the default window, even
     * when the list is empty, and returns the last point's timestamp or null. Any failure is
     * logged and also gives null.
     */
    private Long retrieveExistingAllServicesSpaceOperationsThroughputAndLatency(WebSocketSession session) {
        try {
            long fromTime = getDefaultFromTimestamp();
            Map<Long, Number> latestSpaceWriteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceWriteOperationThroughput(connection, fromTime);
            Map<Long, Number> latestSpaceReadThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadOperationThroughput(connection, fromTime);
            Map<Long, Number> latestSpaceReadMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadMultipleOperationThroughput(connection, fromTime);
            Map<Long, Number> latestSpaceTakeThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeOperationThroughput(connection, fromTime);
            Map<Long, Number> latestSpaceTakeMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeMultipleOperationThroughput(connection, fromTime);
            Map<Long, Number> latestSpaceExecuteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceExecuteOperationThroughput(connection, fromTime);

            List<SpaceStatisticsThroughputOperationsMessage> existingSpaceStatisticsThroughputOperationsMessageList =
                    createSpaceOperationsThroughputMessages(null,
                            latestSpaceWriteThroughputFromHsqlDb,
                            latestSpaceReadThroughputFromHsqlDb,
                            latestSpaceReadMultipleThroughputFromHsqlDb,
                            latestSpaceTakeThroughputFromHsqlDb,
                            latestSpaceTakeMultipleThroughputFromHsqlDb,
                            latestSpaceExecuteThroughputFromHsqlDb);
            sendMessage(new Message("space-operations-throughput-history",
                            new SpaceStatisticsThroughputOperationsHistoryMessage(existingSpaceStatisticsThroughputOperationsMessageList)),
                    session);
            return !existingSpaceStatisticsThroughputOperationsMessageList.isEmpty() ?
                    existingSpaceStatisticsThroughputOperationsMessageList.get(
                            existingSpaceStatisticsThroughputOperationsMessageList.size() - 1).getTimestamp() :
                    null;
        } catch (Throwable t) {
            if (_logger.isLoggable(Level.SEVERE)) {
                _logger.log(Level.SEVERE, "Exception thrown while sending all services space operations throughput message due to " + t.toString(), t);
            }
        }
        return null;
    }

    /**
     * Sends throughput history only for stateful services, storing each service's last timestamp
     * on every registered session. A failure for one service is logged and the others continue.
     */
    private void retrieveExistingAllServicesSpaceOperationsThroughputAndLatencyPerService(WebSocketSession session) {
        Set<Map.Entry<String, ExtendedProcessingUnitWrapper>> entries = servicesMap.entrySet();
        for (Map.Entry<String, ExtendedProcessingUnitWrapper> serviceEntry : entries) {
            try {
                ExtendedProcessingUnit service = serviceEntry.getValue().getProcessingUnit();
                if (service.getProcessingUnitType() == ExtendedProcessingUnit.ProcessingUnitTypeEnum.STATEFUL) {
                    String serviceName = serviceEntry.getKey();
                    Long lastTimestamp = retrieveExistingServiceSpaceOperationsThroughputAndLatencyPerService(session, serviceName);
                    if (lastTimestamp != null) {
                        for (WebSocketSessionWrapper weSocketSessionWrapper : sessions.values()) {
                            weSocketSessionWrapper.setLatestSpaceOperationTpTimestampsPerService(serviceName, lastTimestamp);
                        }
                    }
                }
            } catch (Throwable t) {
                if (_logger.isLoggable(Level.SEVERE)) {
                    _logger.log(Level.SEVERE, "Exception thrown while sending space operations throughput and latency message due to " + t.toString(), t);
                }
            }
        }
    }

    /**
     * Reads the six per-service throughput series from the default window, sends them as one
     * history message even when empty, and returns the last point's timestamp or null. Exceptions
     * propagate to the caller's catch.
     */
    private Long retrieveExistingServiceSpaceOperationsThroughputAndLatencyPerService(WebSocketSession session, String serviceName) {
        long fromTime = getDefaultFromTimestamp();
        Map<Long, Number> latestSpaceWriteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceWriteOperationThroughputPerService(connection, fromTime, serviceName);
        Map<Long, Number> latestSpaceReadThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadOperationThroughputPerService(connection, fromTime, serviceName);
        Map<Long, Number> latestSpaceReadMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadMultipleOperationThroughputPerService(connection, fromTime, serviceName);
        Map<Long, Number> latestSpaceTakeThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeOperationThroughputPerService(connection, fromTime, serviceName);
        Map<Long, Number> latestSpaceTakeMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeMultipleOperationThroughputPerService(connection, fromTime, serviceName);
        Map<Long, Number> latestSpaceExecuteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceExecuteOperationThroughputPerService(connection, fromTime, serviceName);

        List<SpaceStatisticsThroughputOperationsMessage> existingSpaceStatisticsThroughputOperationsMessageList =
                createSpaceOperationsThroughputMessages(serviceName,
                        latestSpaceWriteThroughputFromHsqlDb,
                        latestSpaceReadThroughputFromHsqlDb,
                        latestSpaceReadMultipleThroughputFromHsqlDb,
                        latestSpaceTakeThroughputFromHsqlDb,
                        latestSpaceTakeMultipleThroughputFromHsqlDb,
                        latestSpaceExecuteThroughputFromHsqlDb);
        sendMessage(new Message("service-space-operations-throughput-history",
                        new SpaceStatisticsThroughputOperationsHistoryMessage(existingSpaceStatisticsThroughputOperationsMessageList)),
                session);
        return !existingSpaceStatisticsThroughputOperationsMessageList.isEmpty() ?
                existingSpaceStatisticsThroughputOperationsMessageList.get(
                        existingSpaceStatisticsThroughputOperationsMessageList.size() - 1).getTimestamp() :
                null;
    }

    /**
     * Builds one message per timestamp in the write series; a timestamp absent there is never
     * reported, and missing values in other series count as 0. Read and read-multiple are summed,
     * as are take and take-multiple, so write 10, read 5 and read-multiple 3 give read total 8. A
     * null serviceName builds the aggregate type, otherwise the per-service subclass.
     */
    private List<SpaceStatisticsThroughputOperationsMessage>
    createSpaceOperationsThroughputMessages(String serviceName,
                                            Map<Long, Number> spaceWriteThroughputFromHsqlDb,
                                            Map<Long, Number> spaceReadThroughputFromHsqlDb,
                                            Map<Long, Number> spaceReadMultipleThroughputFromHsqlDb,
                                            Map<Long, Number> spaceTakeThroughputFromHsqlDb,
                                            Map<Long, Number> spaceTakeMultipleThroughputFromHsqlDb,
                                            Map<Long, Number> spaceExecuteThroughputFromHsqlDb) {
        Set<Long> timestampKeys = spaceWriteThroughputFromHsqlDb.keySet();
        List<SpaceStatisticsThroughputOperationsMessage> spaceStatisticsThroughputOperationsMessageList = new ArrayList<>();
        for (Long metricTimestamp : timestampKeys) {
            Double writeThroughputObj = (Double) spaceWriteThroughputFromHsqlDb.get(metricTimestamp);
            Double readThroughputObj = (Double) spaceReadThroughputFromHsqlDb.get(metricTimestamp);
            Double readMultipleThroughputObj = (Double) spaceReadMultipleThroughputFromHsqlDb.get(metricTimestamp);
            Double takeThroughputObj = (Double) spaceTakeThroughputFromHsqlDb.get(metricTimestamp);
            Double takeMultipleThroughputObj = (Double) spaceTakeMultipleThroughputFromHsqlDb.get(metricTimestamp);
            Double executeThroughputObj = (Double) spaceExecuteThroughputFromHsqlDb.get(metricTimestamp);

            double writeThroughput = writeThroughputObj != null ? writeThroughputObj.doubleValue() : 0;
            double readThroughput = readThroughputObj != null ? readThroughputObj.doubleValue() : 0;
            double readMultipleThroughput = readMultipleThroughputObj != null ? readMultipleThroughputObj.doubleValue() : 0;
            double takeThroughput = takeThroughputObj != null ? takeThroughputObj.doubleValue() : 0;
            double takeMultipleThroughput = takeMultipleThroughputObj != null ? takeMultipleThroughputObj.doubleValue() : 0;
            double executeThroughput = executeThroughputObj != null ? executeThroughputObj.doubleValue() : 0;

            double readThroughputTotal = readThroughput + readMultipleThroughput;
            double takeThroughputTotal = takeThroughput + takeMultipleThroughput;

            SpaceStatisticsThroughputOperationsMessage servicesStatisticsUsageMessage =
                    serviceName == null ?
                            new SpaceStatisticsThroughputOperationsMessage(metricTimestamp,
                                    writeThroughput,
                                    readThroughputTotal,
                                    takeThroughputTotal,
                                    executeThroughput) :
                            new ServiceSpaceStatisticsThroughputOperationsMessage(serviceName,
                                    metricTimestamp,
                                    writeThroughput,
                                    readThroughputTotal,
                                    takeThroughputTotal,
                                    executeThroughput);
            spaceStatisticsThroughputOperationsMessageList.add(servicesStatisticsUsageMessage);
        }
        return spaceStatisticsThroughputOperationsMessageList;
    }

    /**
     * Retrieve all existing metrics and send events
     *
     * @param session current web socket session
     */
    private Long retrieveExistingAllServicesMetricsAndSendEvent(WebSocketSession session) {
        // Reads the stored aggregate CPU/RAM history through the getExisting queries, whose range
        // the DB handler decides instead of a timestamp given here.
        Map<Long, Number> existingCpuMetricsFromHsqlDb = HsqlDbDataHandler.getExistingAllServicesCpuMetricsFromHsqlDb(connection);
        Map<Long, Number> existingRamSumBytesMetricsFromHsqlDb = HsqlDbDataHandler.getExistingAllServicesRamSumBytesMetricsFromHsqlDb(connection);
        Map<Long, Map<String, Number>> existingRamBytesMetricsFromHsqlDb = HsqlDbDataHandler.getExistingAllServicesRamBytesMetricsFromHsqlDb(connection);
        Map<Long, Map<String, Number>> existingRamPercentMetricsFromHsqlDb = HsqlDbDataHandler.getExistingAllServicesRamPercentageMetricsFromHsqlDb(connection);

        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("--existing statistics--");
        }
        Map<Long, RamMemoryUtilization> ramUtilization = calculateServicesUsedRamPercentage(
                existingRamBytesMetricsFromHsqlDb,
                existingRamPercentMetricsFromHsqlDb);
        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("-------------------");
        }

        // get timestamps for which we should send statistics
        Set<Long> timestampKeys;
        if (existingCpuMetricsFromHsqlDb.size() > existingRamSumBytesMetricsFromHsqlDb.size()) {
            timestampKeys = existingCpuMetricsFromHsqlDb.keySet();
        } else {
            timestampKeys = existingRamSumBytesMetricsFromHsqlDb.keySet();
        }

        Long latestTimestamp = null;
        // The history message is sent whenever either series has points, even if no timestamp had
        // all three values and the list ends up empty.
        if (!timestampKeys.isEmpty()) {
            // get last timestamp (min between last items on all arrays)
            latestTimestamp = getLastMetricMinTimestamp(existingCpuMetricsFromHsqlDb,
                    existingRamSumBytesMetricsFromHsqlDb);

            List<ServicesStatisticsUsageMessage> existingServicesStatisticsList = new ArrayList<>();
            for (Long metricTimestamp : timestampKeys) {
                Double cpuUsagePercent = (Double) existingCpuMetricsFromHsqlDb.get(metricTimestamp);
                Long ramUsageBytes = (Long) existingRamSumBytesMetricsFromHsqlDb.get(metricTimestamp);
                Double ramUsagePercent = ramUtilization.get(metricTimestamp) != null ?
                        ramUtilization.get(metricTimestamp).usedRamPerc :
                        null;
                if ((cpuUsagePercent != null) && (ramUsageBytes != null) && (ramUsagePercent != null)) {
                    ServicesStatisticsUsageMessage servicesStatisticsUsageMessage =
                            new ServicesStatisticsUsageMessage(metricTimestamp,
                                    cpuUsagePercent,
                                    ramUsagePercent,
                                    ramUsageBytes);
                    if (_logger.isLoggable(Level.FINEST)) {
                        _logger.finest("> servicesStatisticsUsageMessage=" + servicesStatisticsUsageMessage);
                    }
                    existingServicesStatisticsList.add(servicesStatisticsUsageMessage);
                }
            }
            ServicesStatisticsUsageHistoryMessage servicesStatisticsUsageHistoryMessage =
                    new ServicesStatisticsUsageHistoryMessage(existingServicesStatisticsList);
            sendMessage(new Message("services-stats-history", servicesStatisticsUsageHistoryMessage), session);
        }
        return latestTimestamp;
    }

    /**
     * Retrieve all existing metrics and send events
     *
     * @param session current web socket session
     */
    private void retrieveExistingAllServicesMetricsAndSendEventPerService(WebSocketSession session) {
        // For each cached service, sends its CPU/RAM history to the connecting session and stores
        // the last sent timestamp on every registered session. A failure for one service is logged
        // and the others continue.
        Set<String> serviceNames = servicesMap.keySet();
        for (String serviceName : serviceNames) {
            try {
                Long lastTimestamp = retrieveExistingServiceMetricsAndSendEvent(session, serviceName);
                if (lastTimestamp != null) {
                    for (WebSocketSessionWrapper webSockerWrapper : sessions.values()) {
                        webSockerWrapper.setLatestCpuAndRamTimestampsPerService(serviceName, lastTimestamp);
                    }
                }
            } catch (Throwable t) {
                if (_logger.isLoggable(Level.SEVERE)) {
                    _logger.log(Level.SEVERE, "Exception thrown while sending all services cpu and memory details message due to " + t.toString(), t);
                }
            }
        }
    }

    /**
     * Retrieve all existing memory Xtend metrics for all services and send events
     *
     * @param session current web socket session
     */
    private void retrieveExistingAllServicesBlobStoreMemoryXtendMetricsAndSendEventPerService(WebSocketSession session) {
        // Sends blob store history only for services that are both stateful and labelled
        // MEMORYXTEND, storing each one's last timestamp on every session.
        Collection<ExtendedProcessingUnitWrapper> wrappers = servicesMap.values();
        for (ExtendedProcessingUnitWrapper serviceWrapper : wrappers) {
            ExtendedProcessingUnit processingUnit = serviceWrapper.getProcessingUnit();
            // only stateful and MemoryXtend should produce these metrics
            if ((processingUnit.getProcessingUnitType() == ExtendedProcessingUnit.ProcessingUnitTypeEnum.STATEFUL) &&
                    (processingUnit.getProcessingUnitLabel() == ExtendedProcessingUnit.ProcessingUnitLabelEnum.MEMORYXTEND)) {
                String serviceName = processingUnit.getName();
                try {
                    Long lastTimestamp = retrieveExistingServiceBlobStoreOffheapMemoryXtendMetricsAndSendEvent(session, serviceName);
                    if (lastTimestamp != null) {
                        for (WebSocketSessionWrapper webSockerWrapper : sessions.values()) {
                            webSockerWrapper.setLatestBlobStoreOffheapTimestampsPerService(serviceName, lastTimestamp);
                        }
                    }
                } catch (Throwable t) {
                    if (_logger.isLoggable(Level.SEVERE)) {
                        _logger.log(Level.SEVERE, "Exception thrown while sending memory xtend message for service [" + serviceName + "] message due to " + t.toString(), t);
                    }
                }
            }
        }
    }

    /**
     * Retrieve hosts utilization info per service
     */
    private Map<String/*serviceName*/, ServiceHostsUtilization> retrieveHostUtilizationInfoPerService() {
        // Queries REST once per cached service. A null result or an exception leaves that service
        // out of the map, and the exception is logged.
        Set<String> serviceNames = servicesMap.keySet();
        Map<String, ServiceHostsUtilization> serviceHostsUtilizationEvents = new HashMap<>(serviceNames.size());
        for (String serviceName : serviceNames) {
            try {
                List<ProcessingUnitHostUtilization> processingUnitHostUtilizations =
                        RestApiProvider.retrieveServiceHostUtilizationInfoByRest(serviceName);
                if (processingUnitHostUtilizations != null) {
                    ServiceHostsUtilization event = new ServiceHostsUtilization(serviceName, processingUnitHostUtilizations);
                    serviceHostsUtilizationEvents.put(serviceName, event);
                }
            } catch (Throwable t) {
                if (_logger.isLoggable(Level.SEVERE)) {
                    _logger.log(Level.SEVERE, "Exception thrown while retrieving service hosts utilization info for service [" + serviceName + "] due:" + t.toString(), t);
                }
            }
        }
        return serviceHostsUtilizationEvents;
    }

    /**
     * Retrieve all existing memory Xtend metrics and send events
     *
     * @param session current web socket session
     */
    private Long retrieveExistingServiceBlobStoreOffheapMemoryXtendMetricsAndSendEvent(WebSocketSession session, String serviceName) {
        // Sends a history message only when at least one timestamp has both percent and bytes.
        // Returns the last sent point's timestamp, or null when nothing was sent.
        Map<Long, Number> existingBlobStoreOffheapUsedPercentFromHsqlDb = HsqlDbDataHandler.getExistingBlobStoreOffheapUsedPercentMetricsFromHsqlDbPerService(connection, serviceName);
        Map<Long, Number> existingSumBlobStoreOffheapUsedBytesFromHsqlDb = HsqlDbDataHandler.getExistingSumBlobStoreOffheapUsedBytesMetricsFromHsqlDbPerService(connection, serviceName);
        Set<Long> timestampKeys;
        if (existingBlobStoreOffheapUsedPercentFromHsqlDb.size() > existingSumBlobStoreOffheapUsedBytesFromHsqlDb.size()) {
            timestampKeys = existingBlobStoreOffheapUsedPercentFromHsqlDb.keySet();
        } else {
            timestampKeys = existingSumBlobStoreOffheapUsedBytesFromHsqlDb.keySet();
        }
        if (!timestampKeys.isEmpty()) {
            List<MemoryXtendStatisticsMessage> existingServicesStatisticsList = new ArrayList<>();
            for (Long metricTimestamp : timestampKeys) {
                Double percent = (Double) existingBlobStoreOffheapUsedPercentFromHsqlDb.get(metricTimestamp);
                Long bytes = (Long) existingSumBlobStoreOffheapUsedBytesFromHsqlDb.get(metricTimestamp);
                if (percent != null && bytes != null) {
                    MemoryXtendStatisticsMessage message = new MemoryXtendStatisticsMessage(serviceName, metricTimestamp, percent, bytes);
                    existingServicesStatisticsList.add(message);
                }
            }
            if (!existingServicesStatisticsList.isEmpty()) {
                MemoryXtendStatisticsHistoryMessage servicesStatisticsUsageHistoryMessage =
                        new MemoryXtendStatisticsHistoryMessage(existingServicesStatisticsList);
                sendMessage(new Message("service-mx-stats-history", servicesStatisticsUsageHistoryMessage), session);
            }
            return !existingServicesStatisticsList.isEmpty() ? existingServicesStatisticsList.get(existingServicesStatisticsList.size() - 1).getTimestamp() : null;
        }
        return null;
    }

    /**
     * Retrieve all existing service metrics and send events
     *
     * @param session current web socket session
     */
    private Long retrieveExistingServiceMetricsAndSendEvent(WebSocketSession session, String serviceName) {
        // Sends the service's CPU/RAM history only when at least one timestamp has all four
        // values. Returns the last sent point's timestamp, or null.
        Map<Long, Number> existingCpuMetricsFromHsqlDb = HsqlDbDataHandler.getExistingCpuMetricsFromHsqlDbPerService(connection, serviceName);
        Map<Long, Number> existingRamSumBytesMetricsFromHsqlDb = HsqlDbDataHandler.getExistingRamSumBytesMetricsFromHsqlDbPerService(connection, serviceName);
        Map<Long, Map<String, Number>> existingRamBytesMetricsFromHsqlDb = HsqlDbDataHandler.getExistingRamBytesMetricsFromHsqlDbPerService(connection, serviceName);
        Map<Long, Map<String, Number>> existingRamPercentMetricsFromHsqlDb = HsqlDbDataHandler.getExistingRamPercentageMetricsFromHsqlDbPerService(connection, serviceName);

        // calculate used ram percentage
        Map<Long, RamMemoryUtilization> ramUtilization = calculateServicesUsedRamPercentage(
                existingRamBytesMetricsFromHsqlDb,
                existingRamPercentMetricsFromHsqlDb);

        // get timestamps for which we should send statistics
        Set<Long> timestampKeys;
        if (existingCpuMetricsFromHsqlDb.size() > existingRamSumBytesMetricsFromHsqlDb.size()) {
            timestampKeys = existingCpuMetricsFromHsqlDb.keySet();
        } else {
            timestampKeys = existingRamSumBytesMetricsFromHsqlDb.keySet();
        }

        if (!timestampKeys.isEmpty()) {
            List<ServicesStatisticsUsageMessage> existingServicesStatisticsList = new ArrayList<>();
            for (Long metricTimestamp : timestampKeys) {
                Double cpuUsagePercent = (Double) existingCpuMetricsFromHsqlDb.get(metricTimestamp);
                Long ramUsageBytes = (Long) existingRamSumBytesMetricsFromHsqlDb.get(metricTimestamp);
                Double ramUsagePercent = null;
                Long memoryHeapMax = null;
                if (ramUtilization.get(metricTimestamp) != null) {
                    ramUsagePercent = ramUtilization.get(metricTimestamp).usedRamPerc;
                    memoryHeapMax = ramUtilization.get(metricTimestamp).memoryHeapMax;
                }
                if ((cpuUsagePercent != null) && (ramUsagePercent != null) && (ramUsageBytes != null) && (memoryHeapMax != null)) {
                    ServiceStatisticsUsageMessage servicesStatisticsUsageMessage = new ServiceStatisticsUsageMessage(serviceName,
                            metricTimestamp,
                            cpuUsagePercent,
                            ramUsagePercent,
                            ramUsageBytes,
                            memoryHeapMax);
                    existingServicesStatisticsList.add(servicesStatisticsUsageMessage);
                }
            }
            if (!existingServicesStatisticsList.isEmpty()) {
                ServicesStatisticsUsageHistoryMessage servicesStatisticsUsageHistoryMessage = new ServicesStatisticsUsageHistoryMessage(existingServicesStatisticsList);
                sendMessage(new Message("service-stats-history", servicesStatisticsUsageHistoryMessage), session);
            }
            return !existingServicesStatisticsList.isEmpty() ? existingServicesStatisticsList.get(existingServicesStatisticsList.size() - 1).getTimestamp() : null;
        }
        return null;
    }

    /**
     * Serializes the message to JSON outside the lock, then hands it to Jetty's native session
     * while holding the static lock. A null message, or a session that is no longer open, sends
     * nothing. The session must be a JettyWebSocketSession or the cast throws.
     */
    private static void sendMessage(Message message, WebSocketSession session) {
        if (message != null) {
            // serialize the message to JSON
            String jsonContent = gson.toJson(message);
            synchronized (_lock) {
                if (_logger.isLoggable(Level.FINER)) {
                    _logger.finer("send message with id [" + message.getId() + "], session id=" + session.getId());
                    if (_logger.isLoggable(Level.FINEST)) {
                        _logger.finest(" message:" + jsonContent);
                    }
                }
                JettyWebSocketSession jettyWebSocketSession = (JettyWebSocketSession) session;
                Session nativeSession = jettyWebSocketSession.getNativeSession();
                if (nativeSession.isOpen()) {
                    // sendStringByFuture returns before the frame is written, and its future is
                    // not kept, so a failed asynchronous write is never seen here.
                    nativeSession.getRemote().sendStringByFuture(jsonContent);
                }
            }
        }
    }

    /**
     * Only logs the error; the session stays registered until afterConnectionClosed removes it.
     */
    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) {
        _logger.log(Level.WARNING, "Transport error thrown: " + exception.toString(), exception);
    }

    /**
     * Removing the wrapper drops this session from all broadcasts, and the minimum-timestamp
     * helpers stop counting its timestamps. The shared caches and the JDBC connection stay open
     * for other sessions.
     */
    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer(" afterConnectionClosed, disconnected from " + session.getRemoteAddress() + ", status:" + status +
                    ", session id=" + session.getId());
        }
        sessions.remove(session.getId());
    }


    public void setDataSource(final DataSource dataSource) {
        this.dataSource = dataSource;
    }

    //--------------------------------------------------------------------------------------------------------------

    /*
     * Class representing usedRamPerc and Total Ram Available for all services
     */
    private class RamMemoryUtilization {
        /**
         * The RAM used fraction computed by calculateServicesUsedRamPercentage for one timestamp;
         * it can be NaN when no instance had both values.
         */
        final Double usedRamPerc;
        /**
         * Holds the summed estimated available RAM bytes for that timestamp, which callers send as
         * heap max.
         */
        final Long memoryHeapMax;

        RamMemoryUtilization(Double usedRamPerc, Long memoryHeapMax) {
            this.usedRamPerc = usedRamPerc;
            this.memoryHeapMax = memoryHeapMax;
        }
    }

}
