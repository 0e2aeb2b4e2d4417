/*
 * Tests a failover tcp connection across a broker restart. A real broker is started on a free port
 * before the context is created, and its port is fed into the dynamic settings through a
 * DynamicPropertySource. The test then stops the broker and starts a new one on the same port. The
 * transport listener bean records "interrupted:" and "resumed:" events, tagged with the connection
 * name, in a static queue that heard drains. The restart must reuse the captured port, because the
 * broker URL is fixed once the context has started.
 */
package com.galnelin.springboot.plugins.dynamic.activemq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnelin.springboot.plugins.dynamic.activemq.interfaces.DynamicActiveMQTransportListener;
import com.galnelin.springboot.plugins.dynamic.activemq.utils.DynamicActiveMQUtils;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * One connection without single, to a tcp broker that the test stops and starts again; its
 * "primary" setting comes after it.
 */
@SpringBootTest(classes = TcpFailoverTest.App.class)
class TcpFailoverTest {

    static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    static final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Replaced by the restarted broker during the test, so stopBroker stops whichever broker is
     * current.
     */
    static BrokerService broker;
    /**
     * Kept from the first start so that the restart binds the same port the failover URL points
     * at.
     */
    static int port;

    @Configuration
    @EnableAutoConfiguration
    static class App {
        @JmsListener(destination = "jobs", containerFactory = "tcpQueue")
        void queue(Message message) throws Exception {
            received.add(DynamicActiveMQUtils.getTextMessage(message));
        }

        @Bean
        DynamicActiveMQTransportListener recorder() {
            return new DynamicActiveMQTransportListener() {
                // Commands and exceptions are ignored here; only the interruption and resumption
                // callbacks feed the events queue.
                public void onCommand(Object object, String serverName) {
                }

                public void onException(IOException error, String serverName) {
                }

                public void transportInterupted(String serverName) {
                    events.add("interrupted:" + serverName);
                }

                public void transportResumed(String serverName) {
                    events.add("resumed:" + serverName);
                }
            };
        }
    }

    /**
     * Port 0 lets the operating system choose a free port. The broker is non-persistent and runs
     * without JMX, with one tcp connector.
     */
    static BrokerService startBroker(int port) throws Exception {
        BrokerService service = new BrokerService();
        service.setPersistent(false);
        service.setUseJmx(false);
        service.addConnector("tcp://localhost:" + port);
        service.start();
        return service;
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws Exception {
        // Runs before the context is created, so the broker is already listening when the
        // connection beans are built. getConnectUri is read after start to get the actual port
        // instead of 0.
        broker = startBroker(0);
        port = broker.getTransportConnectors().get(0).getConnectUri().getPort();
        // The failover: wrapper makes the ActiveMQ client reconnect instead of failing. It is also
        // what reports the transport interruption and resumption.
        registry.add("spring.activemq.dynamic.tcp.brokerUrl", () -> "failover:(tcp://localhost:" + port + ")");
        registry.add("spring.activemq.dynamic.tcp.queue-factory", () -> "tcpQueue");
        registry.add("spring.activemq.dynamic.tcp.topic-factory", () -> "tcpTopic");
        registry.add("spring.activemq.dynamic.primary", () -> "tcp");
    }

    @AfterAll
    static void stopBroker() throws Exception {
        broker.stop();
    }

    @Test
    void sendsAndHearsInterruptionAndResumption() throws Exception {
        DynamicActiveMQUtils.sendQueue("jobs", "over-tcp");
        assertEquals("over-tcp", received.poll(10, TimeUnit.SECONDS));

        // The first connections were heard as resumed too: only what follows the stop counts.
        events.clear();
        broker.stop();
        // Waiting for a full stop before the restart keeps the new broker from finding the port
        // still held.
        broker.waitUntilStopped();
        assertTrue(heard("interrupted:tcp"));
        // The new broker is stored in the static field, so stopBroker stops this one and not the
        // one already stopped.
        broker = startBroker(port);
        assertTrue(heard("resumed:tcp"));
    }

    /** Skips other events, such as the other connections' interruptions, until the wanted one. */
    static boolean heard(String wanted) throws InterruptedException {
        // Each non-matching event restarts the 10-second wait, so heard returns false only after
        // 10 seconds with no events at all.
        for (String event; (event = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (event.equals(wanted)) {
                return true;
            }
        }
        return false;
    }
}
