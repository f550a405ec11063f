/*
 * Registers the config client's beans only when the property named by
 * Const.CONFIGCLIENT_ENABLE_KEY equals "true". The beans are the change-event listener, the static
 * context holder, a refreshable property source and the RefreshableConfig bean that loads that
 * source into the environment. A default property source that never reports changes is supplied
 * unless the application defines its own.
 */
package cn.britelor.starter.configclient.autoconfig;

import cn.britelor.starter.configclient.autoconfig.web.BootEnvironmentChangeListener;
import cn.britelor.starter.configclient.autoconfig.web.RefreshableConfig;
import cn.britelor.starter.configclient.autoconfig.web.RefreshablePropertySource;
import cn.britelor.starter.configclient.autoconfig.web.SpringBeanContext;
import cn.britelor.starter.configclient.common.ConfigModel;
import cn.britelor.starter.configclient.common.Const;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;

@Configuration
@ConditionalOnProperty(name = Const.CONFIGCLIENT_ENABLE_KEY, havingValue = "true")
@SuppressWarnings("rawtypes")
public class ConfigClientAutoConfiguration {

	@Autowired
	private ConfigurableEnvironment environment;

	public ConfigClientAutoConfiguration() {
		System.out.println("ConfigClientAutoConfiguration...");
	}

	@Bean
	public BootEnvironmentChangeListener bootEnvironmentChangeListener() {
		return new BootEnvironmentChangeListener();
	}

	@Bean
	public SpringBeanContext springBeanContext() {
		return new SpringBeanContext();
	}

	@Bean
	@ConditionalOnMissingBean(RefreshablePropertySource.class)
	public RefreshablePropertySource refreshablePropertySource() {
		return new DefaultRefreshablePropertySource();
	}

	@Bean
	public RefreshableConfig refreshableConfig() {
		return new RefreshableConfig();
	}

	/**
	 * Fallback source: getChangedSource always returns an empty list, so refresh returns at once,
	 * the source stays empty and no change events are published.
	 */
	public static class DefaultRefreshablePropertySource extends RefreshablePropertySource {

		public DefaultRefreshablePropertySource() {
			super("DefaultRefreshablePropertySource");
		}

		@Override
		@SuppressWarnings("unused")
		protected List<ConfigModel> getChangedSource() {
			return Collections.emptyList();
		}
	}
}
