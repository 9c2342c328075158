/*
 * Stand-in for the grid platform's manager server entry, which can't be had here. The admin REST
 * port is the system property com.mileren.manager.admin-rest.port, else the caller's default.
 */
package com.mileren.start.manager;

public class XapManagerConfig {

    private final String host;

    public XapManagerConfig(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public String getAdminRestUrl(String defaultPort) {
        return "http://" + host + ":" + System.getProperty("com.mileren.manager.admin-rest.port", defaultPort);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof XapManagerConfig && host.equals(((XapManagerConfig) o).host);
    }

    @Override
    public int hashCode() {
        return host.hashCode();
    }
}
