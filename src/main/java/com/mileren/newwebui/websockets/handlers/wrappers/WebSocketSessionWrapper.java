/*
 * Wraps one WebSocket session with timestamps of the latest metrics handled for it. These are one
 * overall metric time, two timestamps covering all services, and three maps of timestamps keyed by
 * service name. The all-services setters skip null, while the per-service setters store whatever
 * they are given. Each per-service getter returns null for a service that has no entry yet.
 */
package com.mileren.newwebui.websockets.handlers.wrappers;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.socket.WebSocketSession;

public class WebSocketSessionWrapper {

    private final WebSocketSession session;
    /**
     * Primitive, so it reads 0 until first set rather than null.
     */
    private long latestRetrievedMetricTimestamp;
	/**
	 * Null until the first non-null value is set; since the setters below skip null, once set
	 * these never go back to null.
	 */
	private Long latestSpaceOperationTpTimestamp;
    private Long latestAllServicesCpuAndRamTimestamp;
	/**
	 * Keyed by service name; an entry is added only through the matching per-service setter.
	 */
	private Map<String, Long> latestSpaceOperationTpTimestampsPerService = new HashMap<String, Long>();
	private Map<String, Long> latestCpuAndRamTimestampsPerService = new HashMap<String, Long>();
	private Map<String, Long> latestBlobStoreOffheapTimestampsPerService = new HashMap<String, Long>();
	
	public WebSocketSessionWrapper(WebSocketSession session) {
		this.session = session;
	}

	public WebSocketSession getSession() {
		return session;
	}

	/**
	 * Drops the service's entries from the space operation and CPU and RAM maps, so those getters
	 * return null for it afterwards; removing an unknown name is a no-op.
	 */
	public void removeService(String serviceName) {
		latestSpaceOperationTpTimestampsPerService.remove(serviceName);
        latestCpuAndRamTimestampsPerService.remove(serviceName);
	}
    
    public long getLatestRetrievedMetricTimestamp() {
		return latestRetrievedMetricTimestamp;
	}

	public void setLatestRetrievedMetricTimestamp(long latestRetrievedMetricTimestamp) {
		this.latestRetrievedMetricTimestamp = latestRetrievedMetricTimestamp;
	}
	
	public Long getLatestSpaceOperationTpTimestamp() {
		return latestSpaceOperationTpTimestamp;
	}

	/**
	 * A null argument keeps the previous value instead of clearing it.
	 */
	public void setLatestSpaceOperationTpTimestamp(Long latestSpaceOperationTpTimestamp) {
		if(latestSpaceOperationTpTimestamp != null){
			this.latestSpaceOperationTpTimestamp = latestSpaceOperationTpTimestamp;
		}
	}

    public Long getLatestAllServicesCpuAndRamTimestamp() {
        return latestAllServicesCpuAndRamTimestamp;
    }

    public void setLatestAllServicesCpuAndRamTimestamp(Long latestAllServicesCpuAndRamTimestamp) {
        if (latestAllServicesCpuAndRamTimestamp != null) {
            this.latestAllServicesCpuAndRamTimestamp = latestAllServicesCpuAndRamTimestamp;
        }
    }
	
	/**
	 * Replaces any earlier timestamp for the service; a null timestamp is stored and reads back as
	 * null, the same as having no entry.
	 */
	public void setLatestSpaceOperationTpTimestampsPerService(String serviceName, Long timestamp){
		latestSpaceOperationTpTimestampsPerService.put(serviceName, timestamp);
	}
	
	public Long getLatestSpaceOperationTpTimestampsPerService(String serviceName) {
		return latestSpaceOperationTpTimestampsPerService.get(serviceName);
	}
	
	/**
	 * Same rules as the space operation map: last write wins and null is stored as given.
	 */
	public void setLatestCpuAndRamTimestampsPerService(String serviceName, Long timestamp){
		latestCpuAndRamTimestampsPerService.put(serviceName, timestamp);
	}
	
	public Long getLatestCpuAndRamTimestampsPerService(String serviceName) {
		return latestCpuAndRamTimestampsPerService.get(serviceName);
	}
	
	/**
	 * Last write wins per service; nothing in this class removes entries from this map.
	 */
	public void setLatestBlobStoreOffheapTimestampsPerService(String serviceName, Long timestamp){
		latestBlobStoreOffheapTimestampsPerService.put(serviceName, timestamp);
	}
	
	public Long getLatestBlobStoreOffheapTimestampsPerService(String serviceName) {
		return latestBlobStoreOffheapTimestampsPerService.get(serviceName);
	}
}
