package com.galnelin.springboot.plugins.dynamic.activemq.config;

import lombok.Data;

/**
 * @Description 多个activemq属性
 **/
@Data
public class DynamicActivemqProperties {
    /**
     * activemq服务标识
     */
    private String activemqName;
    /**
     * brokerUrl
     */
    private String brokerUrl;
    /**
     * client-ID
     */
    private String clientIDPrefix;
    /**
     * 消息服务器账号
     */
    private String user;
    /**
     * broker连接密码
     */
    private String password;
    /**
     * 是否使用连接池
     */
    private Boolean single;
    /**
     * topic 工厂 JmsListenerContainerFactory
     */
    private String topicFactory;
    /**
     * queue 工厂 JmsListenerContainerFactory
     */
    private String queueFactory;
}
