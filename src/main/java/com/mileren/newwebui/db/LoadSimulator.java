/*
 * Measures how the on-disk size of an HSQLDB metrics store grows as counter samples are reported
 * into it. For each PU instance count in main, a fresh simulator starts a database server under a
 * temp-db directory and an HSQLDB reporter. createMetrics registers one counter per metric and tag
 * set, and feed increments every counter and reports a registry snapshot per sample, printing the
 * settled directory size after each cycle. close stops the server and deletes the directory, so
 * each run starts empty; createMetrics must run before feed or no counters are reported.
 */
package com.mileren.newwebui.db;

import com.mileren.metrics.LongCounter;
import com.mileren.metrics.MetricRegistry;
import com.mileren.metrics.MetricRegistrySnapshot;
import com.mileren.metrics.MetricReporter;
import com.mileren.metrics.MetricTags;
import com.mileren.metrics.hsqldb.HsqlDBReporterFactory;
import com.mileren.metrics.hsqldb.SystemMetrics;
import com.mileren.start.SystemInfo;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

public class LoadSimulator implements Closeable {

    private static final String DB_NAME = "metricsdb";

    public static void main(String[] args) throws Exception {
        int samplesInterval = 5;
        // With a 5-second interval this is 60 / 5 = 12 samples per minute, times 60 = 720 samples,
        // so each cycle simulates one hour of sampling.
        int samplePerCycle = toSamplesPerHour(samplesInterval);
        Path path = Paths.get(System.getProperty("user.dir"), "temp-db");
        int[] puSizes = {1, 2, 4, 8};
        int cycles = 4;
        for (int puSize : puSizes) {
            System.out.printf("Sampling %s cycles with %s pu instances:%n", cycles, puSize);
            // try-with-resources runs close after each size, stopping the server and deleting the
            // directory before the next, larger run reuses the same path.
            try (LoadSimulator test = new LoadSimulator(samplePerCycle, path)) {
                test.createMetrics(puSize);
                test.feed(cycles);
            }
        }
    }

    private final MetricRegistry registry = new MetricRegistry("test");
    private final Collection<MetricReporter> reporters = new ArrayList<>();
    private final List<LongCounter> counters = new ArrayList<>();
    private final int samplesPerCycle;
    private final HsqlServerBean hsqlServerBean;
    /**
     * Host-level metrics, registered once per run and tagged only with host, ip and pid.
     */
    private final Collection<SystemMetrics> gscMetrics = Arrays.asList(
            SystemMetrics.PROCESS_CPU_USED_PERCENT,
            SystemMetrics.JVM_MEMORY_HEAP_USED_BYTES,
            SystemMetrics.JVM_MEMORY_HEAP_USED_PERCENT);
    /**
     * Every SystemMetrics constant is registered again for each simulated PU instance.
     */
    private final Collection<SystemMetrics> puMetrics = Arrays.asList(SystemMetrics.values());
    private final Path path;

    public LoadSimulator(int samplesPerCycle, Path path) throws Exception {
        reporters.add(createHsqlReporter());
        this.samplesPerCycle = samplesPerCycle;
        this.path = path;
        this.hsqlServerBean = createHsqlServer(DB_NAME, path);
    }

    private static HsqlServerBean createHsqlServer(String dbName, Path path) throws Exception {
        Properties properties = new Properties();
        // Only database slot 0 is configured, and it points at a file under the directory whose
        // size getPathSize measures.
        properties.setProperty("server.database.0", path.resolve(dbName).toString());
        return new DbConfig().getHsqlServer(properties, null);
    }

    @Override
    public void close() throws IOException {
        hsqlServerBean.close();
        delete(path);
    }

    private void feed(int cycles) throws IOException, InterruptedException {
        // Each snapshot takes the next millisecond after the start time, so every timestamp in a
        // run is distinct however fast the loop runs.
        AtomicLong timestamp = new AtomicLong(System.currentTimeMillis());
        System.out.printf("Testing %s cycles %n", cycles);
        for (int cycle = 1; cycle <= cycles; cycle++) {
            for (int i = 0; i < samplesPerCycle; i++) {
                for (LongCounter counter : counters)
                    counter.inc();
                // One snapshot of all registered counters is wrapped in a single-element list and
                // handed to every reporter.
                List<MetricRegistrySnapshot> snapshotList = Collections.singletonList(registry.snapshot(timestamp.incrementAndGet()));
                for (MetricReporter reporter : reporters)
                    reporter.report(snapshotList);
            }
            // Blocks until the reporter's writes stop changing the directory size, so the printed
            // figure reflects the cycle just fed.
            long size = waitForPathSize(path);
            System.out.println(size);
        }
        System.out.println("Done");
    }

    /**
     * Registers 3 + puInstances × (number of SystemMetrics constants) counters; with 4 instances
     * that is 3 plus four full sets.
     */
    private void createMetrics(int puInstances) {
        Map<String, Object> tags = new HashMap<>();
        tags.put("host", SystemInfo.singleton().network().getHost().getHostName());
        tags.put("ip", SystemInfo.singleton().network().getHost().getHostAddress());
        tags.put("pid", String.valueOf(SystemInfo.singleton().os().processId()));
        MetricTags metricTags = new MetricTags(tags);

        for (SystemMetrics metric : gscMetrics) {
            addMetric(metric, metricTags);
        }

        for (int i = 0; i < puInstances; i++) {
            // The same map is reused, so each instance's tags are the host tags plus pu_name and
            // its own 1-based pu_instance_id, overwritten on each pass before a new MetricTags is
            // built.
            tags.put("pu_name", "test-pu");
            tags.put("pu_instance_id", String.valueOf(i + 1));
            metricTags = new MetricTags(tags);
            for (SystemMetrics puMetric : puMetrics) {
                addMetric(puMetric, metricTags);
            }
        }
    }

    private void addMetric(SystemMetrics metric, MetricTags metricTags) {
        // Each counter is kept in counters so feed can increment it, and registered under the
        // metric's name with the given tags.
        LongCounter counter = new LongCounter();
        counters.add(counter);
        registry.register(metric.getMetricName(), metricTags, counter);
    }

    private static MetricReporter createHsqlReporter() {
        Properties properties = new Properties();
        properties.setProperty("dbname", DB_NAME);
        properties.setProperty("username", "sa");
        properties.setProperty("host", "localhost");
        HsqlDBReporterFactory factory = new HsqlDBReporterFactory();
        factory.load(properties);
        return factory.create();
    }

    private static int toSamplesPerMinute(int sampleInterval) {
        // Integer division: an interval that does not divide 60 is truncated, for example 7 gives
        // 8, and 0 throws ArithmeticException.
        return 60 / sampleInterval;
    }

    private static int toSamplesPerHour(int sampleInterval) {
        return 60 * toSamplesPerMinute(sampleInterval);
    }

    // Polls until the total size of the files under the path stops changing
    private static long waitForPathSize(Path path) throws IOException, InterruptedException {
        // Starting from 0 means a directory holding no file bytes returns at once; otherwise it
        // returns once two reads 100 ms apart agree.
        long size = 0;
        while (true) {
            long current = getPathSize(path);
            if (current == size)
                return size;
            size = current;
            Thread.sleep(100);
        }
    }

    private static long getPathSize(Path path) throws IOException {
        // Sums the lengths of regular files only, so directories add nothing; Files.walk throws if
        // the path does not exist.
        return Files.walk(path)
                .map(Path::toFile)
                .filter(File::isFile)
                .mapToLong(File::length)
                .sum();
    }

    private static void delete(Path path) throws IOException {
        // Reverse order visits children before their parent directories, so each directory is
        // already empty when File.delete reaches it.
        Files.walk(path)
                .sorted(Comparator.reverseOrder())
                .map(Path::toFile)
                .forEach(File::delete);
    }
}
