/*
 * Turns the spring.activemq.dynamic settings into bean definitions at start-up, before ordinary
 * beans are created. For each named connection it builds an ActiveMQ connection factory that
 * carries an ActiveMQTransportListener for that name. It then registers three beans: the
 * connection factory under the connection's name, and a queue and a topic
 * DefaultJmsListenerContainerFactory under names taken from that connection's properties. The
 * environment must have been set through setEnvironment before registration runs.
 */
package com.galnelin.springboot.plugins.dynamic.activemq.starter;

import com.galnelin.springboot.plugins.dynamic.activemq.config.AMQCFFactory;
import com.galnelin.springboot.plugins.dynamic.activemq.config.DynamicActivemqProperties;
import com.galnelin.springboot.plugins.dynamic.activemq.listener.ActiveMQTransportListener;
import com.galnelin.springboot.plugins.dynamic.activemq.utils.ToolsUtils;

import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.jms.config.DefaultJmsListenerContainerFactory;
import org.springframework.jms.connection.CachingConnectionFactory;

@Configuration
public class DefinitionRegistryPostProcessor
        implements BeanDefinitionRegistryPostProcessor, EnvironmentAware {


    /**
     * Set by Spring through setEnvironment and read only during registration, where the Binder
     * needs it to reach the application properties.
     */
    private Environment environment;

    /**
     * Nothing is left to adjust here, because every bean this class adds is defined in the
     * registry step.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        // 给 ApplicationContext 添加 Bean
        BeanDefinitionBuilder connectionFactoryBean;
        BeanDefinitionBuilder queueBean;
        BeanDefinitionBuilder topicBean;
        try {
            // Each map key is a connection name, except "primary", whose value names the
            // connection whose factory bean is marked primary; it is read before any connection,
            // whatever the order of the settings. get() throws when the prefix is absent, and the
            // catch below then registers nothing; any other error stops start-up.
            Map<String, Object> propMap = Binder.get(environment).bind("spring.activemq.dynamic", Bindable.mapOf(String.class, Object.class)).get();
            // 默认使用的连接，主连接
            String primary = (String) propMap.getOrDefault("primary", "");

            // Example: settings with primary=mqA and connections mqA and mqB register six beans,
            // namely mqA, mqB and their four container factories, and only mqA's connection
            // factory is marked primary.
            for (Map.Entry<String, Object> entry : propMap.entrySet()) {
                String mapKey = entry.getKey();
                // The primary entry holds a string rather than a map of settings, so it is
                // skipped; the cast to Map below would fail on it.
                if ("primary".equals(mapKey)) {
                    continue;
                }
                Object mapValue = entry.getValue();
                // The queue and topic factory names taken from these properties become bean names.
                // They must therefore differ between connections and from every connection name.
                DynamicActivemqProperties dynamicActivemqProperties = ToolsUtils.mapToDAP(mapKey, (Map) mapValue);
                // getSingle() is unboxed here, so the setting must be present for every
                // connection. True selects the caching wrapper, and false selects the bare
                // ActiveMQ factory.
                if (dynamicActivemqProperties.getSingle()) {

                    ActiveMQConnectionFactory mqFactory = AMQCFFactory.createProduct(dynamicActivemqProperties);
                    // Each connection gets its own listener instance holding its name, which is
                    // how listener implementations tell connections apart.
                    mqFactory.setTransportListener(new ActiveMQTransportListener(mapKey));

                    // The ActiveMQ factory becomes the wrapper's target, so the bean under mapKey
                    // is a CachingConnectionFactory that shares a connection from that target and
                    // caches its sessions.
                    connectionFactoryBean = BeanDefinitionBuilder
                            .genericBeanDefinition(CachingConnectionFactory.class)
                            .addPropertyValue("targetConnectionFactory", mqFactory);
                    // Only the connection whose name equals the primary value is marked, so
                    // injecting a connection factory without a qualifier resolves to it.
                    if (primary.equals(mapKey)) {
                        connectionFactoryBean.setPrimary(true);
                    }

                    // 注册connectionFactory
                    registry.registerBeanDefinition(mapKey, connectionFactoryBean.getBeanDefinition());

                    // With pubSubDomain false, listeners built from this factory consume queues.
                    // The connection factory is given as the definition registered above, and
                    // Spring builds a definition used as a property value as an inner bean instead
                    // of looking it up by name.
                    queueBean = BeanDefinitionBuilder
                            .genericBeanDefinition(DefaultJmsListenerContainerFactory.class)
                            .addPropertyValue("connectionFactory", registry.getBeanDefinition(mapKey))
                            .addPropertyValue("pubSubDomain", false);
                    // 注册queueFactory
                    registry.registerBeanDefinition(dynamicActivemqProperties.getQueueFactory(), queueBean.getBeanDefinition());

                    // Identical to the queue factory except that pubSubDomain is true, so
                    // listeners built from it subscribe to topics.
                    topicBean = BeanDefinitionBuilder
                            .genericBeanDefinition(DefaultJmsListenerContainerFactory.class)
                            .addPropertyValue("connectionFactory", registry.getBeanDefinition(mapKey))
                            .addPropertyValue("pubSubDomain", true);
                    // 注册topicFactory
                    registry.registerBeanDefinition(dynamicActivemqProperties.getTopicFactory(), topicBean.getBeanDefinition());
                } else {
                    // The same plain factory, carrying the transport listener, is the bean under
                    // mapKey and the factory of both container factories below.
                    ActiveMQConnectionFactory mqFactory = AMQCFFactory.createProduct(dynamicActivemqProperties);
                    mqFactory.setTransportListener(new ActiveMQTransportListener(mapKey));
                    connectionFactoryBean = BeanDefinitionBuilder
                            .genericBeanDefinition(ActiveMQConnectionFactory.class, () -> mqFactory);
                    if (primary.equals(mapKey)) {
                        connectionFactoryBean.setPrimary(true);
                    }

                    // 注册connectionFactory
                    registry.registerBeanDefinition(mapKey, connectionFactoryBean.getBeanDefinition());

                    queueBean = BeanDefinitionBuilder
                            .genericBeanDefinition(DefaultJmsListenerContainerFactory.class)
                            .addPropertyValue("connectionFactory", mqFactory)
                            .addPropertyValue("pubSubDomain", false);
                    // 注册queueFactory
                    registry.registerBeanDefinition(dynamicActivemqProperties.getQueueFactory(), queueBean.getBeanDefinition());

                    topicBean = BeanDefinitionBuilder
                            .genericBeanDefinition(DefaultJmsListenerContainerFactory.class)
                            .addPropertyValue("connectionFactory", mqFactory)
                            .addPropertyValue("pubSubDomain", true);
                    // 注册topicFactory
                    registry.registerBeanDefinition(dynamicActivemqProperties.getTopicFactory(), topicBean.getBeanDefinition());
                }


                // 只输出连接名，配置中含有密码
                System.out.println(mapKey);
            }

        } catch (NoSuchElementException e) {
        }


    }

    /**
     * Registers a plain definition of beanClass under name, marked primary when isPrimary is true.
     */
    private void registerBean(BeanDefinitionRegistry registry, String name, Class<?> beanClass, Boolean isPrimary) {
        RootBeanDefinition bean = new RootBeanDefinition(beanClass);
        if (isPrimary) {
            bean.setPrimary(true);
        }

        registry.registerBeanDefinition(name, bean);
    }


    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }


}
