/*
 * Registers two helper beans for the dynamic ActiveMQ support, each only when the application has
 * not defined its own bean of that type. The class is ordered after Spring Boot's JMS
 * auto-configuration so that the JmsMessagingTemplate it injects is defined by then. The injection
 * is required, so start-up fails when no such template bean exists.
 */
package com.galnelin.springboot.plugins.dynamic.activemq.starter;

import com.galnelin.springboot.plugins.dynamic.activemq.utils.DynamicActiveMQApplicationContextUtils;
import com.galnelin.springboot.plugins.dynamic.activemq.utils.DynamicActiveMQUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.jms.JmsAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jms.core.JmsMessagingTemplate;

/**
 * @Description 自动配置
 **/
@Configuration
// 指定当前配置类生效时必须在JmsMessagingTemplate配置类完成之后
@AutoConfigureAfter(JmsAutoConfiguration.class)
public class DynamicActivemqAutoConfigure {

    /**
     * 注入的JmsMessagingTemplate
     */
    @Autowired
    private JmsMessagingTemplate customActivemqTemplate;

    /**
     * 注册 UTIL 工具类
     * springboot的自动装配的bean，我们都可以@ConditionalOnXxxx标签，来指定出现
     * 怎样的情况下，该方法才会执行。
     * 下面的标签指定了该方法在Spring上下文中，Bean中没有该类型的Bean的时候，就执行该方法
     *
     * @return {@link DynamicActiveMQUtils}
     */
    @Bean
    @ConditionalOnMissingBean(value = DynamicActiveMQUtils.class)
    public DynamicActiveMQUtils dynamicActiveMQUtils() {
        // The utility receives the template injected into this configuration instead of looking
        // one up itself.
        return new DynamicActiveMQUtils(customActivemqTemplate);
    }

    /**
     * 获取Bean对象的类
     *
     * @return utils
     */

    @Bean
    @ConditionalOnMissingBean(value = DynamicActiveMQApplicationContextUtils.class)
    public DynamicActiveMQApplicationContextUtils dynamicActiveMQApplicationContextUtils() {
        // ActiveMQTransportListener reads the listener implementations through a static method of
        // this class when the first transport event arrives.
        return new DynamicActiveMQApplicationContextUtils();
    }
}
