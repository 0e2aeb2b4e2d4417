/*
 * Checks how the starter behaves at its two edges. With no dynamic settings, the context holds
 * only Spring Boot's default ActiveMQ connection factory and listener container factory, next to
 * the starter's utility bean. With an incomplete connection setting, a separately built
 * application must fail to start.
 */
package com.galnelin.springboot.plugins.dynamic.activemq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galnelin.springboot.plugins.dynamic.activemq.utils.DynamicActiveMQUtils;

import java.util.Collections;

import javax.jms.ConnectionFactory;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.jms.config.JmsListenerContainerFactory;

/**
 * No spring.activemq.dynamic properties are set here, so no per-connection beans should be
 * created.
 */
@SpringBootTest(classes = NoSettingsTest.App.class)
class NoSettingsTest {

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    @Autowired
    ApplicationContext context;

    @Test
    void startsWithoutDynamicBeans() {
        // Only Spring Boot's own ActiveMQ beans; the starter's utilities are there.
        assertEquals(Collections.singleton("jmsConnectionFactory"),
                context.getBeansOfType(ConnectionFactory.class).keySet());
        assertEquals(Collections.singleton("jmsListenerContainerFactory"),
                context.getBeansOfType(JmsListenerContainerFactory.class).keySet());
        // getBean throws when no such bean exists, so this call is the assertion.
        context.getBean(DynamicActiveMQUtils.class);
    }

    /**
     * The "bad" connection has brokerUrl and queue-factory but no topic-factory. assertThrows
     * passes only if an IllegalArgumentException, or a subclass of it, escapes run.
     */
    @Test
    void badConnectionStopsStartUp() {
        // A connection without topic-factory is reported, not skipped with the ones after it.
        assertThrows(IllegalArgumentException.class, () -> new SpringApplicationBuilder(App.class)
                .web(WebApplicationType.NONE)
                .properties("spring.activemq.dynamic.primary=bad",
                        "spring.activemq.dynamic.bad.brokerUrl=vm://bad?broker.persistent=false",
                        "spring.activemq.dynamic.bad.queue-factory=badQueue")
                .run().close());
    }
}
