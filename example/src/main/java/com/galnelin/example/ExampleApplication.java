/*
 * A Spring Boot application that wires the starter's per-connection beans to plain application
 * code. Three JMS listeners pick their connection through the containerFactory bean name. A
 * transport listener bean receives the name of the connection behind each event it prints. A
 * command-line runner sends the program arguments through the starter's static utilities. Spring
 * Boot calls runners only after the context has refreshed, so the listener containers are already
 * registered when the first argument is sent.
 */
package com.galnelin.example;

import com.galnelin.springboot.plugins.dynamic.activemq.interfaces.DynamicActiveMQTransportListener;
import com.galnelin.springboot.plugins.dynamic.activemq.utils.DynamicActiveMQUtils;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.command.MessageDispatch;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.jms.annotation.JmsListener;

/**
 * Sends each command-line argument to queue and topic "example" on the primary connection, and
 * prints what the listeners of both connections receive and what the connections report.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Each containerFactory value must name a bean that exists at start-up. These names come from
     * the starter's queue-factory and topic-factory settings, not from this file, so a missing
     * setting stops the listener from being registered.
     */
    @JmsListener(destination = "example", containerFactory = "oneQueueFactory")
    public void oneQueue(Message message) throws JMSException {
        // The tests show that getTextMessage also reads the body of a BytesMessage, and returns
        // null for a null message.
        System.out.println("one, queue example: " + DynamicActiveMQUtils.getTextMessage(message));
    }

    @JmsListener(destination = "example", containerFactory = "oneTopicFactory")
    public void oneTopic(Message message) throws JMSException {
        System.out.println("one, topic example: " + DynamicActiveMQUtils.getTextMessage(message));
    }

    @JmsListener(destination = "example", containerFactory = "twoQueueFactory")
    public void twoQueue(Message message) throws JMSException {
        System.out.println("two, queue example: " + DynamicActiveMQUtils.getTextMessage(message));
    }

    @Bean
    public DynamicActiveMQTransportListener transportListener() {
        // The serverName argument tells the callbacks apart when several configured connections
        // share this one listener bean.
        return new DynamicActiveMQTransportListener() {
            @Override
            public void onCommand(Object object, String serverName) {
                // Every command passes here: print only the message dispatches.
                if (object instanceof MessageDispatch) {
                    // getDestination gives the queue or topic the broker is dispatching from, so
                    // both "example" destinations can be told apart in the output.
                    System.out.println(serverName + ": dispatch from " + ((MessageDispatch) object).getDestination());
                }
            }

            @Override
            public void onException(IOException error, String serverName) {
                System.out.println(serverName + ": onException " + error);
            }

            // The tcp failover test shows this firing with the connection's name when its broker
            // stops, and transportResumed firing when the broker comes back.
            @Override
            public void transportInterupted(String serverName) {
                System.out.println(serverName + ": transportInterupted");
            }

            @Override
            public void transportResumed(String serverName) {
                System.out.println(serverName + ": transportResumed");
            }
        };
    }

    @Bean
    public CommandLineRunner sendArguments() {
        // With no arguments, nothing is sent. Each argument goes to the queue first and then to
        // the topic, one send per call.
        return args -> {
            for (String arg : args) {
                DynamicActiveMQUtils.sendQueue("example", arg);
                DynamicActiveMQUtils.sendTopic("example", arg);
            }
        };
    }
}
