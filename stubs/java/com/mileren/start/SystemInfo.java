/*
 * Stand-in for the grid platform's SystemInfo, which can't be had here. The manager hosts come
 * from the system property com.mileren.manager.servers, a comma-separated list of host names;
 * none set means an empty manager cluster.
 */
package com.mileren.start;

import com.mileren.start.manager.XapManagerClusterInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SystemInfo {

    private static final SystemInfo instance = new SystemInfo();

    private final XapManagerClusterInfo managerClusterInfo =
            new XapManagerClusterInfo(System.getProperty("com.mileren.manager.servers", ""));

    public static SystemInfo singleton() {
        return instance;
    }

    public XapManagerClusterInfo getManagerClusterInfo() {
        return managerClusterInfo;
    }

    public Network network() {
        return new Network();
    }

    public Os os() {
        return new Os();
    }

    public static class Network {
        /**
         * This machine's address, or the loopback address where its name does not resolve.
         */
        public InetAddress getHost() {
            try {
                return InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                return InetAddress.getLoopbackAddress();
            }
        }
    }

    public static class Os {
        public long processId() {
            return ProcessHandle.current().pid();
        }
    }
}
