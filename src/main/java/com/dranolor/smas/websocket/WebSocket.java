/*
 * Server endpoint that gets one instance per connection. The instance is registered in a static
 * map by session id when the connection opens and removed on close or error. A text message
 * replaces the subscription list, and other code walks the map, reads getUserStatus and calls
 * sendDataMessage.
 */
package com.dranolor.smas.websocket;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 客户端连接后发送所订阅的股票代码，以逗号分隔，如 600000,000001
 */
@Component
@ServerEndpoint("/websocket")
public class WebSocket {
    private static Logger logger = LoggerFactory.getLogger(WebSocket.class);

    public static ConcurrentHashMap<String, WebSocket> webSocketMap = new ConcurrentHashMap<>(); //在线客户端，键为会话 id

    private Session session;

    private UserStatus userStatus = new UserStatus();

    @OnOpen
    public void onOpen(Session session) {
        this.session = session;
        // Until this client sends a message, its UserStatus list is null, so code that walks the
        // map must allow for that.
        webSocketMap.put(session.getId(), this);
    }

    @OnClose
    public void onClose(Session session) {
        webSocketMap.remove(session.getId());
    }

    @OnError
    public void onError(Session session, Throwable error) {
        webSocketMap.remove(session.getId());
        logger.error(error.getMessage(), error);
    }

    @OnMessage
    public void onMessage(String message) {
        // Spaces around commas and at the ends are dropped, so " 600000 , 000001" gives [600000,
        // 000001]. A later message overwrites the earlier list instead of adding to it.
        userStatus.setStockList(Arrays.asList(message.trim().split("\\s*,\\s*")));
    }

    public UserStatus getUserStatus() {
        return userStatus;
    }

    public void sendMessage(String message) {
        try {
            // The basic remote sends synchronously. A failure is only logged, so a caller looping
            // over clients carries on with the next one.
            session.getBasicRemote().sendText(message);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage(), e);
        }
    }

    public void sendDataMessage(String message) {
        sendMessage(message);
    }
}
