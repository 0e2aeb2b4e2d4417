/*
 * Callback contract for connection-state events on any named ActiveMQ connection. Each method
 * receives the connection's name, so one implementation can serve every connection.
 */
package com.galnelin.springboot.plugins.dynamic.activemq.interfaces;

import java.io.IOException;

/**
 * @Description 监听activemq的服务连接状态的事件接口
 **/

public interface DynamicActiveMQTransportListener {

    void onCommand(Object object, String serverName);

    void onException(IOException error, String serverName);

    /**
     * Socket连接已断开。中断通信，但可以恢复连接。
     * 与onException不同，这是一个事件，没有异常发生.
     */
    void transportInterupted(String serverName);

    /**
     * 中断通信后恢复连接。
     */
    void transportResumed(String serverName);
}
