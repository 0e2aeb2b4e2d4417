/*
 * Reads JMS message bodies as strings, and sends string payloads to ActiveMQ topics or queues by
 * name through one JmsMessagingTemplate held in a static field. Spring's autowired constructor
 * stores that template, so the static send methods work only after the bean has been built. Each
 * new instance overwrites the shared template.
 */
package com.galnelin.springboot.plugins.dynamic.activemq.utils;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.util.ByteSequence;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsMessagingTemplate;

public class DynamicActiveMQUtils {

    private static JmsMessagingTemplate customActivemqTemplate;

    @Autowired
    public DynamicActiveMQUtils(JmsMessagingTemplate customActivemqTemplate) {
        DynamicActiveMQUtils.customActivemqTemplate = customActivemqTemplate;
    }

    /**
     * Returns null for a null message. Only the bytes content itself, from its offset for its
     * length, is decoded with the platform default charset.
     * Any other message type must be a TextMessage, or the cast throws ClassCastException.
     */
    public static String getTextMessage(Message message) throws JMSException, ClassCastException {
        if (message == null) {
            return null;
        }
        String ret;
        if (message instanceof ActiveMQBytesMessage) {
            ActiveMQBytesMessage bytesMessage = (ActiveMQBytesMessage) message;
            ByteSequence bts = bytesMessage.getContent();
            if (bts == null) {
                throw new ClassCastException("Message message connot cast to ActiveMQBytesMessage.");
            }
            // The content array can be longer than the payload, so offset and length bound the
            // decode; for example, offset 4 and length 10 read bytes 4 through 13.
            ret = new String(bts.getData(), bts.getOffset(), bts.getLength());
        } else {
            TextMessage text = (TextMessage) message;
            if (text == null) {
                throw new ClassCastException("Message message connot cast to TextMessage.");
            }
            ret = text.getText();
        }
        return ret;
    }

    public static void sendTopic(String destination, String message) {
        // A new ActiveMQTopic is built from the name on each call, and convertAndSend turns the
        // string into a message through the template's converter.
        customActivemqTemplate.convertAndSend(new ActiveMQTopic(destination), message);
    }

    public static void sendQueue(String destination, String message) {
        // Same as sendTopic, but the name is treated as a point-to-point queue.
        customActivemqTemplate.convertAndSend(new ActiveMQQueue(destination), message);
    }
}
