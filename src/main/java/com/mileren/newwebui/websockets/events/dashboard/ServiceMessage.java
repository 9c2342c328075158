/*
 * Payload that describes one service on the dashboard: its identity and labels, planned and actual
 * instance counts, counts of troubled partitions and of each kind of alert, severity and usage.
 * The numbers are boxed so that a removal can leave them out. The full constructor takes
 * primitives, so an added or updated service always carries every number.
 */
package com.mileren.newwebui.websockets.events.dashboard;

/**
 * Payload for service events. The one-argument form, used for removals, leaves every other field
 * null.
 */
public class ServiceMessage {

    private String name;
    private String type;
    private String label;
    private String labelType;
    private Integer plannedInstances;
    private Integer actualInstances;
    private Integer disconnectedPartitionsCount;
    private Integer notAvailablePartitionsCount;
    private Integer unhealthyPartitionsCount;
    private Integer ramAlertsCount;
    private Integer cpuAlertsCount;
    private Integer redologAlertsCount;
    private String severity;
    /**
     * These are fractions; in the tests usedCpu 0.55 is the mean of instance CPU values 0.3, 0.8,
     * 0.9 and 0.2: 2.2 / 4.
     */
    private Double usedCpu;
    private Double usedRamPercent;

    public ServiceMessage(String name) {
        this.name = name;
    }

    public ServiceMessage(String name, String type, String label, String labelType,
                          int plannedInstances, int actualInstances,
                          int disconnectedPartitionsCount, int notAvailablePartitionsCount, int unhealthyPartitionsCount,
                          int ramAlertsCount, int cpuAlertsCount, int redologAlertsCount,
                          String severity, double usedCpu, double usedRamPercent) {
        // Shares the name assignment with the removal form.
        this(name);
        this.type = type;
        this.label = label;
        this.labelType = labelType;
        this.plannedInstances = plannedInstances;
        this.actualInstances = actualInstances;
        this.disconnectedPartitionsCount = disconnectedPartitionsCount;
        this.notAvailablePartitionsCount = notAvailablePartitionsCount;
        this.unhealthyPartitionsCount = unhealthyPartitionsCount;
        this.ramAlertsCount = ramAlertsCount;
        this.cpuAlertsCount = cpuAlertsCount;
        this.redologAlertsCount = redologAlertsCount;
        // Stored as passed; nothing here changes its case, so callers must hand in the lower-case
        // form, such as "warning".
        this.severity = severity;
        this.usedCpu = usedCpu;
        this.usedRamPercent = usedRamPercent;
    }
}
