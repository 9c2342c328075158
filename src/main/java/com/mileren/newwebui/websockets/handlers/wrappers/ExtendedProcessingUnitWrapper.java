/*
 * Holds one processing unit together with its alert counts, CPU and RAM usage figures, five
 * utilization alert wrappers and a map of its instance utilizations. The constructor fills that
 * map from a collection, keying each entry by instance id and container id through createKey.
 * Later calls to addInstances, updateInstances and removeInstances change the same map in place,
 * using keys the caller supplies. updateWrappers swaps in the alert wrappers of another wrapper,
 * while the counts, usage figures and instances stay as they were.
 */
package com.mileren.newwebui.websockets.handlers.wrappers;

import com.mileren.rest.client.java.model.ExtendedProcessingUnit;
import com.mileren.rest.client.java.model.ProcessingUnitInstanceUtilization;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

public class ExtendedProcessingUnitWrapper {

	private static Logger _logger = Logger.getLogger(ExtendedProcessingUnitWrapper.class
			.getName());

	private ExtendedProcessingUnit processingUnit;
	/**
	 * Counts and usage figures are set only by the constructor; no method here changes them
	 * afterwards.
	 */
	private int cpuAlertsCount;
	private int ramAlertsCount;
	private int redologAlertsCount;
	private double usedCpu;
	private double usedRamPercent;
	private long usedRamInBytes;
	/**
	 * These five references are the only state besides the instance map that changes after
	 * construction, all replaced together by updateWrappers.
	 */
	private ServiceUtilizationAlertsWrapper cpuUtilizationAlertsWrapper;
	private ServiceUtilizationAlertsWrapper ramUtilizationPercentAlertsWrapper;
	private ServiceUtilizationAlertsWrapper ramUtilizationBytesAlertsWrapper;
	private ServiceUtilizationAlertsWrapper replicationRedoLogUsedPercentAlertsWrapper;
	private ServiceUtilizationAlertsWrapper replicationRedoLogSizeAlertsWrapper;

	/**
	 * The constructor keys entries as id~containerId, so the add, update, remove and contains
	 * methods must be given keys in that same form to address those entries.
	 */
	private Map<String, ProcessingUnitInstanceUtilization> instancesMap = new HashMap<String, ProcessingUnitInstanceUtilization>();

	public ExtendedProcessingUnitWrapper(
			ExtendedProcessingUnit processingUnit,
			int cpuAlertsCount,
			int ramAlertsCount,
			int redologAlertsCount,
			double usedCpu,
			double usedRamPercent,
			long usedRamInBytes,
			ServiceUtilizationAlertsWrapper cpuUtilizationAlertsWrapper,
			ServiceUtilizationAlertsWrapper ramUtilizationPercentAlertsWrapper,
			ServiceUtilizationAlertsWrapper ramUtilizationBytesAlertsWrapper,
			ServiceUtilizationAlertsWrapper replicationRedoLogUsedPercentAlertsWrapper,
			ServiceUtilizationAlertsWrapper replicationRedoLogSizeAlertsWrapper,
			Collection<ProcessingUnitInstanceUtilization> instanceUtilizations) {
		this.processingUnit = processingUnit;

		this.cpuAlertsCount = cpuAlertsCount;
		this.ramAlertsCount = ramAlertsCount;
		this.redologAlertsCount = redologAlertsCount;

		this.usedCpu = usedCpu;
		this.usedRamPercent = usedRamPercent;
		this.usedRamInBytes = usedRamInBytes;

		this.cpuUtilizationAlertsWrapper = cpuUtilizationAlertsWrapper;
		this.ramUtilizationPercentAlertsWrapper = ramUtilizationPercentAlertsWrapper;
		this.ramUtilizationBytesAlertsWrapper = ramUtilizationBytesAlertsWrapper;
		this.replicationRedoLogUsedPercentAlertsWrapper = replicationRedoLogUsedPercentAlertsWrapper;
		this.replicationRedoLogSizeAlertsWrapper = replicationRedoLogSizeAlertsWrapper;

		// A null collection leaves the map empty rather than failing; two utilizations with the
		// same id and container share one key, so the later one wins.
		if (instanceUtilizations != null) {
			for (ProcessingUnitInstanceUtilization instanceUtilization : instanceUtilizations) {
				this.addInstance(instanceUtilization);
			}
		}
	}

	/**
	 * Returns the map's live values view rather than a snapshot, so it reflects later adds and
	 * removals made through this wrapper.
	 */
	public Collection<ProcessingUnitInstanceUtilization> getInstancesCollection() {
		return this.instancesMap.values();
	}

	/**
	 * Returns the map itself, not a copy, so changes a caller makes show up in this wrapper and in
	 * getInstancesCollection.
	 */
	public Map<String, ProcessingUnitInstanceUtilization> getInstances() {
		return instancesMap;
	}
	
	public ExtendedProcessingUnit getProcessingUnit() {
		return processingUnit;
	}
	
	public int getCpuAlertsCount() {
		return cpuAlertsCount;
	}

	public int getRamAlertsCount() {
		return ramAlertsCount;
	}

	public int getRedologAlertsCount() {
		return redologAlertsCount;
	}

	public double getUsedCpu() {
		return usedCpu;
	}

	public double getUsedRamPercent() {
		return usedRamPercent;
	}

	public long getUsedRamInBytes() {
		return usedRamInBytes;
	}

	@Override
	public String toString(){
		// Leaves out the alert wrappers and the instance map.
		return "ExtendedProcessingUnitWrapper{" +
				"processingUnit=" + processingUnit +
				", cpuAlertsCount=" + cpuAlertsCount +
				", ramAlertsCount=" + ramAlertsCount +
				", redologAlertsCount=" + redologAlertsCount +
				", usedCpu=" + usedCpu +
				", usedRamPercent=" + usedRamPercent +
				", usedRamInBytes=" + usedRamInBytes +
				'}';
	}

	/**
	 * Values for keys already present are overwritten; a null map makes putAll throw
	 * NullPointerException.
	 */
	public void addInstances(
			Map<String, ProcessingUnitInstanceUtilization> newServiceInstances) {
		this.instancesMap.putAll(newServiceInstances);
	}

	/**
	 * An entry is removed only when the string equals a stored key exactly, so a bare instance id
	 * does not match a key built as id~containerId; strings with no entry are ignored.
	 */
	public void removeInstances(Collection<String> removedInstanceMap) {
		for (String instanceId : removedInstanceMap) {
			this.instancesMap.remove(instanceId);
		}
	}

	/**
	 * Every entry is put, so a key not yet present is added rather than skipped, which has the
	 * same effect as addInstances.
	 */
	public void updateInstances(
			Map<String, ProcessingUnitInstanceUtilization> updatedInstances) {

    	Set<Entry<String, ProcessingUnitInstanceUtilization>> updatedInstanceEntries = updatedInstances
				.entrySet();
		for (Entry<String, ProcessingUnitInstanceUtilization> entry : updatedInstanceEntries) {
			this.instancesMap.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Matches only the full composite key, for example a1~c7, not the bare instance id.
	 */
	public boolean containsServiceInstance(String serviceInstanceId) {
    	return this.instancesMap.containsKey(serviceInstanceId);
    }
	
	private void addInstance(ProcessingUnitInstanceUtilization processingUnitInstanceUtilization) {
		this.instancesMap.put(createKey(processingUnitInstanceUtilization), processingUnitInstanceUtilization);
	}

	/**
	 * For id a1 in container c7 the key is a1~c7; a null id or container becomes the text null
	 * inside the key through string concatenation.
	 */
	public static String createKey(ProcessingUnitInstanceUtilization puInstanceUtilization) {
		return createKey(puInstanceUtilization.getId(), puInstanceUtilization.getContainerId());
	}
	
	// An instance is identified by its id together with the container hosting it
	private static String createKey(String instanceId, String containerId) {
		return instanceId + "~" + containerId;
	}

	public ServiceUtilizationAlertsWrapper getCpuUtilizationAlertsWrapper() {
		return cpuUtilizationAlertsWrapper;
	}

	public ServiceUtilizationAlertsWrapper getRamUtilizationPercentAlertsWrapper() {
		return ramUtilizationPercentAlertsWrapper;
	}

	public ServiceUtilizationAlertsWrapper getRamUtilizationBytesAlertsWrapper() {
		return ramUtilizationBytesAlertsWrapper;
	}

	public ServiceUtilizationAlertsWrapper getReplicationRedoLogUsedPercentAlertsWrapper() {
		return replicationRedoLogUsedPercentAlertsWrapper;
	}

	public ServiceUtilizationAlertsWrapper getReplicationRedoLogSizeAlertsWrapper() {
		return replicationRedoLogSizeAlertsWrapper;
	}

	/**
	 * Copies the five alert wrapper references from the given wrapper, so both wrappers then share
	 * the same objects; the counts, usage figures, processing unit and instance map of this
	 * wrapper are left unchanged.
	 */
	public void updateWrappers(ExtendedProcessingUnitWrapper wrapper) {
		this.cpuUtilizationAlertsWrapper = wrapper.getCpuUtilizationAlertsWrapper();
		this.ramUtilizationBytesAlertsWrapper = wrapper.getRamUtilizationBytesAlertsWrapper();
		this.ramUtilizationPercentAlertsWrapper = wrapper.getRamUtilizationPercentAlertsWrapper();
		this.replicationRedoLogSizeAlertsWrapper = wrapper.getReplicationRedoLogSizeAlertsWrapper();
		this.replicationRedoLogUsedPercentAlertsWrapper = wrapper.getReplicationRedoLogUsedPercentAlertsWrapper();
	}

}
