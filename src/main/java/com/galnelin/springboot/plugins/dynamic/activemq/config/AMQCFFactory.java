/*
 * Builds an ActiveMQ connection factory from one connection's properties by copying the broker
 * URL, user, password and client ID prefix. Every other setting keeps the library default.
 */
package com.galnelin.springboot.plugins.dynamic.activemq.config;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * @Description Activemq
 **/

public class AMQCFFactory {

    public static ActiveMQConnectionFactory createProduct(DynamicActivemqProperties dynamicActivemqProperties){
        ActiveMQConnectionFactory factory =  new ActiveMQConnectionFactory();
        factory.setBrokerURL(dynamicActivemqProperties.getBrokerUrl());
        factory.setUserName(dynamicActivemqProperties.getUser());
        factory.setPassword(dynamicActivemqProperties.getPassword());
        factory.setClientIDPrefix(dynamicActivemqProperties.getClientIDPrefix());
        return  factory;
    }



}
