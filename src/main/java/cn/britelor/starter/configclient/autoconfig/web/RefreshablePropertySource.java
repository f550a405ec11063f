/*
 * Holds remotely delivered properties in a concurrent map that subclasses feed through
 * getChangedSource. Each refresh applies one batch of additions, updates and deletions. After the
 * first non-empty batch, it also publishes one EnvChangeEvent per entry through the context held
 * by SpringBeanContext.
 */
package cn.britelor.starter.configclient.autoconfig.web;

import cn.britelor.starter.configclient.client.EnvChangeEvent;
import cn.britelor.starter.configclient.common.ConfigModel;
import cn.britelor.starter.configclient.common.SecurityUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.core.env.MapPropertySource;

public abstract class RefreshablePropertySource extends MapPropertySource {

	private final AtomicBoolean isInitLoad = new AtomicBoolean(true);

	@SuppressWarnings("unchecked")
	public RefreshablePropertySource(String name) {
		// The map is concurrent because the scheduled refresh writes to it while other threads
		// read properties. Putting a null key or value throws NullPointerException.
		super(name, new ConcurrentHashMap<>(16));
	}

	@Override
	public Object getProperty(String name) {
		return this.source.get(name);
	}

	@SuppressWarnings("all")
	protected abstract List<ConfigModel> getChangedSource();

	protected void refresh() {
		List<ConfigModel> changedConfigs = getChangedSource();
		// An empty batch returns before the first-load flag is cleared, so events stay suppressed
		// until a batch with entries arrives.
		if (changedConfigs.isEmpty()) {
			return;
		}
		// no change events are published for the initial load
		boolean initLoad = this.isInitLoad.getAndSet(false);
		for(ConfigModel config:changedConfigs) {
			// A missing key reads as "", so an added key reports old value "", and a deleted key
			// reports new value "".
			String oldValue = this.source.getOrDefault(config.getKey(), "").toString();
			
            if (config.getIsDeleted()) {
                this.source.remove(config.getKey());
            } else {
                String value = SecurityUtils.decrypt(config.getValue());
                this.source.put(config.getKey(), value);
            }

            if (! initLoad) {
                String newValue=this.source.getOrDefault(config.getKey(), "").toString();
                SpringBeanContext.getContext().publishEvent(
                		new EnvChangeEvent(this,config.getIsDeleted(),config.getKey(),newValue,oldValue));
            }
            
		}
		
	}

}
