/*
 * Stand-in for the manager's REST server, which can't be had here: a plain server on loopback
 * that answers GET /restui/<path> with the file <folder>/<path>.json, read afresh on every
 * request, and 404 where there is no such file.
 * Usage: ManagerRestServer <port> <folder>
 */
package com.mileren.rest.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

public class ManagerRestServer {
    private static final Logger _logger = Logger.getLogger(ManagerRestServer.class.getName());

    private static final String CONTEXT = "/restui/";

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(CONTEXT, exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(CONTEXT.length()) + ".json");
            if ("GET".equals(exchange.getRequestMethod()) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        _logger.info("Manager REST stand-in listening on " + server.getAddress() + ", answering from " + folder.toAbsolutePath());
        return server;
    }
}
