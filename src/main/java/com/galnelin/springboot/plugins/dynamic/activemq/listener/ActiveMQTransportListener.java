/*
 * Passes ActiveMQ transport events on to the application. One instance is attached to each named
 * connection factory and keeps that name. Each event is logged and then forwarded, with the name
 * added, to each DynamicActiveMQTransportListener implementation. The implementations are fetched
 * from DynamicActiveMQApplicationContextUtils on the first event and held in a static map that all
 * instances share.
 */
package com.galnelin.springboot.plugins.dynamic.activemq.listener;

import com.galnelin.springboot.plugins.dynamic.activemq.interfaces.DynamicActiveMQTransportListener;
import com.galnelin.springboot.plugins.dynamic.activemq.utils.DynamicActiveMQApplicationContextUtils;

import java.io.IOException;
import java.util.Map;

import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMQTransportListener implements TransportListener {

    private static final Logger log = LoggerFactory.getLogger(ActiveMQTransportListener.class);

    /**
     * Connection name used in log lines and passed to the listeners; the no-argument constructor
     * leaves it null.
     */
    private String activeMQSeverName;

    private static Map<String, DynamicActiveMQTransportListener> dynamicActiveMQTransportListenerMap;

    public ActiveMQTransportListener() {
    }

    public ActiveMQTransportListener(String activeMQSeverName) {
        this.activeMQSeverName = activeMQSeverName;
    }

    @Override
    public void onCommand(Object object) {
        log.debug("{} -> onCommand -> {}...", activeMQSeverName, object);

        checkInitDynamicActiveMQTransportListenerMap();

        // Forwarding runs synchronously, on the thread that delivered the event, in the map's
        // iteration order. An exception thrown by one implementation stops delivery to the rest.
        for (DynamicActiveMQTransportListener mapValue : dynamicActiveMQTransportListenerMap.values()) {
            mapValue.onCommand(object, activeMQSeverName);
        }
    }


    /**
     * @param error 对应的异常封装类
     */
    @Override
    public void onException(IOException error) {
        log.error("{} -> onException -> 消息服务器连接错误......{}", activeMQSeverName, error);
        checkInitDynamicActiveMQTransportListenerMap();
        for (DynamicActiveMQTransportListener mapValue : dynamicActiveMQTransportListenerMap.values()) {
            mapValue.onException(error, activeMQSeverName);
        }
    }

    /**
     * Socket连接已断开。中断通信，但可以恢复连接。
     * 与onException不同，这是一个事件，没有异常发生
     */
    @Override
    public void transportInterupted() {
        log.warn("{} -> transportInterupted -> 消息服务器连接发生中断...", activeMQSeverName);
        checkInitDynamicActiveMQTransportListenerMap();

        for (DynamicActiveMQTransportListener mapValue : dynamicActiveMQTransportListenerMap.values()) {
            mapValue.transportInterupted(activeMQSeverName);
        }
    }

    /**
     * 中断通信后恢复连接。
     */
    @Override
    public void transportResumed() {
        log.info("{} -> transportResumed -> 消息服务器连接已恢复...", activeMQSeverName);
        checkInitDynamicActiveMQTransportListenerMap();

        for (DynamicActiveMQTransportListener mapValue : dynamicActiveMQTransportListenerMap.values()) {
            mapValue.transportResumed(activeMQSeverName);
        }
    }

    /**
     * The implementations are loaded only while the map is still null. After that the same map is
     * reused by every later event on any connection, so the set fetched on the first event is the
     * set all later events see.
     */
    private void checkInitDynamicActiveMQTransportListenerMap() {
        if (dynamicActiveMQTransportListenerMap == null) {
            dynamicActiveMQTransportListenerMap = DynamicActiveMQApplicationContextUtils.getDynamicActiveMQTransportListenerImpls();
        }
    }
}
