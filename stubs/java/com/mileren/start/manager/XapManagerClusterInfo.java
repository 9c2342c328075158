/*
 * Stand-in for the grid platform's manager cluster description, which can't be had here: the
 * manager servers named by SystemInfo's setting, in the order given.
 */
package com.mileren.start.manager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;

public class XapManagerClusterInfo {

    private final XapManagerConfig[] servers;
    private final XapManagerConfig currServer;

    public XapManagerClusterInfo(String hosts) {
        servers = Arrays.stream(hosts.split(","))
                .map(String::trim)
                .filter(host -> !host.isEmpty())
                .map(XapManagerConfig::new)
                .toArray(XapManagerConfig[]::new);
        currServer = Arrays.stream(servers).filter(server -> isThisMachine(server.getHost())).findFirst().orElse(null);
    }

    public boolean isEmpty() {
        return servers.length == 0;
    }

    public XapManagerConfig[] getServers() {
        return servers;
    }

    /**
     * The listed server that is this machine, or null.
     */
    public XapManagerConfig getCurrServer() {
        return currServer;
    }

    private static boolean isThisMachine(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
