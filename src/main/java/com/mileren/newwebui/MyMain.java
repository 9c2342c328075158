/*
 * Starts an embedded Jetty server for local development. It turns on dev mode through system
 * properties and checks that the assets source folder and the built ui.war exist under the
 * projectDir system property. It then serves /assets/ straight from that folder and all other
 * paths from the war. The main thread blocks in join until the server stops, and the server is
 * then destroyed.
 */
package com.mileren.newwebui;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.webapp.WebAppContext;

public class MyMain {
    /**
     * If projectDir is unset, string concatenation makes this path begin with "null", and the
     * existence check in main throws.
     */
    private static final String WEB_PATH = System.getProperty("projectDir")+"/xap-tools/xap-new-webui/src/main/webapp/assets/";
    private static final String WAR_PATH = System.getProperty("projectDir")+"/xap-tools/xap-new-webui/target/ui.war";

    public static void main(String[] args) throws Exception {
        // DbConfig reads this flag into a static field, so it must be set before the web app
        // starts. With it set, no embedded HSQL server is started.
        System.setProperty("com.mileren.newwebui.dev-mode", Boolean.TRUE.toString());
        System.setProperty("com.gs.newwebui.enabled", Boolean.FALSE.toString());
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);

        String contextPath = "/";

        File webDir = new File(WEB_PATH);
        if (!webDir.exists()) {
            throw new Exception("WEB_PATH directory ("+WEB_PATH+") does not exist");
        }

        File warPath = new File(WAR_PATH);
        if (!warPath.exists()) {
            throw new Exception("WAR_PATH file ("+WAR_PATH+") does not exist");
        }

        // The port defaults to 8091 unless the dev-mode.port system property holds an integer.
        int port = Integer.getInteger("com.mileren.newwebui.dev-mode.port", 8091);
        System.out.println("Port ["+port+"] will be used by Jetty server");

        Server server = new Server(port);

        ContextHandlerCollection contexts = new ContextHandlerCollection();
        WebAppContext webAppContext = new WebAppContext();
        webAppContext.setContextPath(contextPath);
        webAppContext.setWar(WAR_PATH);

        ResourceHandler resourceHandler = new ResourceHandler();
        ContextHandler context = new ContextHandler();
        context.setContextPath( "/assets/" );
        context.setResourceBase(WEB_PATH);
        context.setHandler(resourceHandler);

        // ContextHandlerCollection picks a context by path. Requests under /assets/ are served
        // from the source folder, not from the war's copy.
        contexts.addHandler(context);
        contexts.addHandler(webAppContext);
        try {
            server.setHandler(contexts);
            server.start();

            for (Connector connector : server.getConnectors()) {
                System.out.println("connector: "+connector.getName()+", protocols "+connector.getProtocols() + ", transport "+connector.getTransport());
            }
            server.join();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            server.destroy();
        }
    }

}
