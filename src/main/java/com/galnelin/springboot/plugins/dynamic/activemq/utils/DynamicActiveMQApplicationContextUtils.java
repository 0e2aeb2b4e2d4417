/*
 * When Spring hands over the application context, this class captures every bean implementing
 * DynamicActiveMQTransportListener into a static map, so code that is not injected can reach them
 * through the static getter. The static setter replaces that map directly. The map stays null
 * until one of the two runs.
 */
package com.galnelin.springboot.plugins.dynamic.activemq.utils;

import com.galnelin.springboot.plugins.dynamic.activemq.interfaces.DynamicActiveMQTransportListener;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class DynamicActiveMQApplicationContextUtils implements ApplicationContextAware {
    private static Map<String, DynamicActiveMQTransportListener> dynamicActiveMQTransportListenerImpls;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // getBeansOfType maps each bean name to its instance, and a later context replaces the
        // whole map.
        dynamicActiveMQTransportListenerImpls = applicationContext.getBeansOfType(DynamicActiveMQTransportListener.class);
    }

    public static Map<String, DynamicActiveMQTransportListener> getDynamicActiveMQTransportListenerImpls() {
        return dynamicActiveMQTransportListenerImpls;
    }

    public static void setDynamicActiveMQTransportListenerImpls(Map<String, DynamicActiveMQTransportListener> res) {
        dynamicActiveMQTransportListenerImpls = res;
    }

}
