/*
 * Builds a DynamicActivemqProperties from one broker's string settings map, using the given key as
 * its name.
 */
package com.galnelin.springboot.plugins.dynamic.activemq.utils;

import com.galnelin.springboot.plugins.dynamic.activemq.config.DynamicActivemqProperties;

import java.util.Map;

public class ToolsUtils {

    public static DynamicActivemqProperties mapToDAP(String key, Map<String, String> map) {
        DynamicActivemqProperties dynamicActivemqProperties = new DynamicActivemqProperties();
        dynamicActivemqProperties.setActivemqName(key);
        dynamicActivemqProperties.setBrokerUrl(map.get("brokerUrl"));
        dynamicActivemqProperties.setClientIDPrefix(map.get("clientIDPrefix"));
        dynamicActivemqProperties.setUser(map.get("user"));
        dynamicActivemqProperties.setPassword(map.get("password"));
        // Only the exact lowercase string "true" enables single; a missing key, "TRUE" or "yes"
        // all give false.
        dynamicActivemqProperties.setSingle("true".equals(map.get("single")));
        // The factory keys are hyphenated, unlike the camel-case keys above, and absent keys leave
        // the fields null.
        dynamicActivemqProperties.setQueueFactory(map.get("queue-factory"));
        dynamicActivemqProperties.setTopicFactory(map.get("topic-factory"));
        return dynamicActivemqProperties;
    }
}
