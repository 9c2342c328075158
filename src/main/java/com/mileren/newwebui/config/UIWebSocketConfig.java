/*
 * Enables Spring MVC and WebSocket support and mounts a WebSocketSessionHandler bean at
 * /ui-events. The handshake goes through Jetty's upgrade strategy with a server policy whose idle
 * timeout is 20000 ms. Jetty closes a socket after 20 seconds without traffic.
 */
package com.mileren.newwebui.config;

import com.mileren.newwebui.websockets.handlers.WebSocketSessionHandler;

import org.eclipse.jetty.websocket.api.WebSocketBehavior;
import org.eclipse.jetty.websocket.api.WebSocketPolicy;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.jetty.JettyRequestUpgradeStrategy;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;

@Configuration
@EnableWebMvc
@EnableWebSocket
public class UIWebSocketConfig implements WebSocketConfigurer {
    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // InitController's catch-all pattern excludes ui-events, so upgrade requests reach this
        // handler instead of being answered with index.html.
        registry.addHandler(webSocketHandler(), "/ui-events")
                .setHandshakeHandler(handshakeHandler());
    }

    @Bean
    DefaultHandshakeHandler handshakeHandler() {
        WebSocketPolicy policy = new WebSocketPolicy(WebSocketBehavior.SERVER);
        policy.setIdleTimeout(20000);
        return new DefaultHandshakeHandler(
                new JettyRequestUpgradeStrategy(policy));
    }

    @Bean
    WebSocketSessionHandler webSocketHandler() {
        return new WebSocketSessionHandler();
    }
}
