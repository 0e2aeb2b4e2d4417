/*
 * Boots the starter against two in-memory vm brokers configured only by properties, and attaches
 * listeners to three of the four container factories those properties name. Each listener pushes
 * the decoded text into its own static blocking queue, which the tests then poll with a timeout.
 * The tests check the bean types registered per connection, that the static utilities send through
 * the primary connection, and that a BytesMessage arriving over the non-primary connection is read
 * as text.
 */
package com.galnelin.springboot.plugins.dynamic.activemq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galnelin.springboot.plugins.dynamic.activemq.utils.DynamicActiveMQUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.ConnectionFactory;
import javax.jms.Message;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.jms.config.DefaultJmsListenerContainerFactory;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.jms.core.JmsTemplate;

/**
 * Two embedded brokers: "one" single and primary, "two" without single.
 */
@SpringBootTest(classes = DynamicActiveMQStarterTest.App.class, properties = {
        "spring.activemq.dynamic.primary=one",
        "spring.activemq.dynamic.one.brokerUrl=vm://one?broker.persistent=false&broker.useJmx=false",
        "spring.activemq.dynamic.one.single=true",
        "spring.activemq.dynamic.one.queue-factory=oneQueue",
        "spring.activemq.dynamic.one.topic-factory=oneTopic",
        "spring.activemq.dynamic.two.brokerUrl=vm://two?broker.persistent=false&broker.useJmx=false",
        "spring.activemq.dynamic.two.queue-factory=twoQueue",
        "spring.activemq.dynamic.two.topic-factory=twoTopic"})
class DynamicActiveMQStarterTest {

    // Static so that the listener beans, which Spring creates, and the test instances, which JUnit
    // creates, share one queue. A timed poll returns null when nothing arrives, so a missed
    // message fails the assertEquals instead of hanging the test.
    static final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    static final BlockingQueue<String> topic = new LinkedBlockingQueue<>();
    static final BlockingQueue<String> bytes = new LinkedBlockingQueue<>();

    @Configuration
    @EnableAutoConfiguration
    static class App {
        @JmsListener(destination = "jobs", containerFactory = "oneQueue")
        void queue(Message message) throws Exception {
            queue.add(DynamicActiveMQUtils.getTextMessage(message));
        }

        @JmsListener(destination = "news", containerFactory = "oneTopic")
        void topic(Message message) throws Exception {
            topic.add(DynamicActiveMQUtils.getTextMessage(message));
        }

        /**
         * "twoQueue" belongs to connection "two", which is not primary, so this listener is
         * reached only by sending through that connection's factory directly.
         */
        @JmsListener(destination = "bytes", containerFactory = "twoQueue")
        void bytes(Message message) throws Exception {
            bytes.add(DynamicActiveMQUtils.getTextMessage(message));
        }
    }

    @Autowired
    ApplicationContext context;

    @Test
    void registersBeansPerConnection() {
        // Connection "one" has single=true and is expected to be wrapped in a
        // CachingConnectionFactory.
        assertInstanceOf(CachingConnectionFactory.class, context.getBean("one"));
        ActiveMQConnectionFactory two = context.getBean("two", ActiveMQConnectionFactory.class);
        // An exact class check, since assertInstanceOf would also accept a subclass; it shows that
        // "two", without single, is registered unwrapped.
        assertEquals(ActiveMQConnectionFactory.class, two.getClass());
        // The brokerUrl property is expected back unchanged, query parameters included.
        assertEquals("vm://two?broker.persistent=false&broker.useJmx=false", two.getBrokerURL());
        // All four names from the properties must exist as listener container factories, including
        // "twoTopic", which no listener uses.
        for (String name : new String[]{"oneQueue", "oneTopic", "twoQueue", "twoTopic"}) {
            assertInstanceOf(DefaultJmsListenerContainerFactory.class, context.getBean(name));
        }
    }

    @Test
    void sendsQueueAndTopicThroughPrimary() throws Exception {
        // "hello" is sent through the primary "one" and is expected on the oneQueue listener for
        // "jobs".
        DynamicActiveMQUtils.sendQueue("jobs", "hello");
        assertEquals("hello", queue.poll(10, TimeUnit.SECONDS));
        // A topic keeps no message for a subscriber that is not connected yet: send until heard.
        String heard = null;
        // The retries are bounded at 20 sends with a 500 ms poll each, so the loop waits about 10
        // seconds at most.
        for (int i = 0; i < 20 && heard == null; i++) {
            DynamicActiveMQUtils.sendTopic("news", "extra");
            heard = topic.poll(500, TimeUnit.MILLISECONDS);
        }
        assertEquals("extra", heard);
    }

    @Test
    void readsTextOfBytesMessageAndOfNone() throws Exception {
        // The template is built on connection "two" directly, because the static utilities would
        // send through the primary "one". The body is encoded with the platform default charset.
        new JmsTemplate(context.getBean("two", ConnectionFactory.class)).send("bytes", session -> {
            BytesMessage message = session.createBytesMessage();
            message.writeBytes("bytes-via-two".getBytes());
            return message;
        });
        assertEquals("bytes-via-two", bytes.poll(10, TimeUnit.SECONDS));
        // A null message must give null, not an exception.
        assertNull(DynamicActiveMQUtils.getTextMessage(null));
    }
}
