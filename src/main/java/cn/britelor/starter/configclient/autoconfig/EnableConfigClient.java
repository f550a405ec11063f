/*
 * Placed on a configuration class, it imports ConfigClientAutoConfiguration, whose beans still
 * register only when the enable property is "true".
 */
package cn.britelor.starter.configclient.autoconfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import({ ConfigClientAutoConfiguration.class })
@Documented
public @interface EnableConfigClient {
}
