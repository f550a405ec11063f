/*
 * Receives each EnvChangeEvent, such as those published by RefreshablePropertySource, and forwards
 * it to the ConfigChangeListener list that LocalCache holds under Const.WEB_CONFIG_LISTENER for
 * the event's key.
 */
package cn.britelor.starter.configclient.autoconfig.web;

import cn.britelor.core.common.LocalCache;
import cn.britelor.starter.configclient.client.ConfigChangeListener;
import cn.britelor.starter.configclient.client.EnvChangeEvent;
import cn.britelor.starter.configclient.common.Const;
import cn.britelor.starter.configclient.common.Tools;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;

public class BootEnvironmentChangeListener {

	private static final Logger log = LoggerFactory.getLogger(BootEnvironmentChangeListener.class);

	@EventListener
	@Order(0)
	@SuppressWarnings("all")
	public void handle(EnvChangeEvent event) {
		log.debug("BootEnvironmentChangeListener.handle,{}", event);

		List<ConfigChangeListener> listeners = LocalCache
		      .get(Const.WEB_CONFIG_LISTENER, event.getKey());

		// Keys with no registered listeners are ignored. Listeners run in list order, and an
		// exception from one stops the rest and reaches the publisher wrapped in a
		// RuntimeException.
		if (Tools.isNotEmpty(listeners)) {
			try {
				listeners.forEach(x -> x.onChange(event));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

}
