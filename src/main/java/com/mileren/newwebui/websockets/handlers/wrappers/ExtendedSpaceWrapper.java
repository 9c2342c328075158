/*
 * Holds a space's utilization, its instances keyed by id and container, and its read-count deltas,
 * RAM use figures and cache hit percentage. The constructor fills the instance map from a
 * collection; later add, update and remove calls change that map in place with keys the caller
 * supplies, while the other figures are set only once, in the constructor.
 */
package com.mileren.newwebui.websockets.handlers.wrappers;

import com.mileren.rest.client.java.model.SpaceInstance;
import com.mileren.rest.client.java.model.SpaceUtilization;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

public class ExtendedSpaceWrapper {

	private static Logger _logger = Logger.getLogger(ExtendedSpaceWrapper.class
			.getName());

	private SpaceUtilization spaceUtilization;
	/**
	 * The constructor keys entries as id~containerId; callers of the add, update, remove and
	 * contains methods must use the same form to reach them.
	 */
	private Map<String, SpaceInstance> instancesMap = new HashMap<String, SpaceInstance>();

	private Map<String, Long> readCountsDelta;
	private Map<String, Number> ramUtilization;
	private Double cacheHitPercent;

	/**
	 * The two maps and the cache hit value are stored as given, by reference, and are returned as
	 * is, including when null.
	 */
	public ExtendedSpaceWrapper(SpaceUtilization spaceUtilization, Collection<SpaceInstance> instances, Map<String, Long> readCountsDelta,
			Map<String, Number> ramUtilization, Double cacheHitPercent) {
		this.spaceUtilization = spaceUtilization;
		this.readCountsDelta = readCountsDelta;
		this.ramUtilization = ramUtilization;
		this.cacheHitPercent = cacheHitPercent;

		// A null collection leaves the map empty; instances sharing an id and container collapse
		// into one entry, the last one kept.
		if (instances != null) {
			for (SpaceInstance spaceInstance : instances) {
				this.addInstance(spaceInstance);
			}
		}
	}

	public Collection<SpaceInstance> getInstancesCollection() {
		return this.instancesMap.values();
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, SpaceInstance> getInstances() {
		return instancesMap;
	}

	public SpaceUtilization getSpaceUtlization() {
		return spaceUtilization;
	}

	public void addInstances(
			Map<String, SpaceInstance> newSpaceInstances) {
		this.instancesMap.putAll(newSpaceInstances);
	}

	/**
	 * Only exact key matches are removed; unknown strings are ignored.
	 */
	public void removeInstances(
			Collection<String> removedInstanceMap) {
		for (String instanceId : removedInstanceMap) {
			this.instancesMap.remove(instanceId);
		}
	}

	/**
	 * Adds keys not yet present as well as replacing existing ones.
	 */
	public void updateInstances(
			Map<String, SpaceInstance> updatedInstances) {

		Set<Entry<String, SpaceInstance>> updatedInstanceEntries = updatedInstances
				.entrySet();
		for (Entry<String, SpaceInstance> entry : updatedInstanceEntries) {
			this.instancesMap.put(entry.getKey(), entry.getValue());
		}
	}

	public boolean containsSpaceInstance(String spaceInstanceId) {

		return this.instancesMap.containsKey(spaceInstanceId);
	}

	private void addInstance(SpaceInstance spaceInstance) {
		this.instancesMap.put(createKey(spaceInstance), spaceInstance);
	}

	/**
	 * For id s1 in container c2 the key is s1~c2.
	 */
	public static String createKey(SpaceInstance spaceInstance) {
		return createKey(spaceInstance.getId(), spaceInstance.getContainerId());
	}

	// An instance is identified by its id together with the container hosting it
	private static String createKey(String instanceId, String containerId) {
		return instanceId + "~" + containerId;
	}

	public Map<String, Long> getReadCountsDelta() {
		return readCountsDelta;
	}

	public Map<String, Number> getRamUtilization() {
		return ramUtilization;
	}

	public Double getCacheHitPercent() {
		return cacheHitPercent;
	}
}
