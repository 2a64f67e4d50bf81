/*
 * Boots the Spring application and registers a ServerEndpointExporter bean, so the embedded
 * container exposes classes annotated with @ServerEndpoint, such as the WebSocket endpoint.
 */
package com.dranolor.smas;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

@SpringBootApplication
public class SmasApplication {

    public static void main(String[] args) {
        SpringApplication.run(SmasApplication.class, args);
    }

    /**
     * 注册 @ServerEndpoint 注解的 WebSocket
     */
    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }
}
