/*
 * Reads configuration from the Spring Environment and caches JSON-parsed values in LocalCache
 * under the WEB_CONFIG_CLIENT namespace, while per-key listener lists live under
 * WEB_CONFIG_LISTENER. The first getBean or getList for a key parses the string and registers an
 * EnvConfigChangeListener. That listener drops the cache entry when a change for the key is
 * dispatched to it, so the next read parses the current value again. The environment comes from
 * the Spring context when SpringBeanContext holds one, otherwise from a copy stored in LocalCache.
 */
package cn.britelor.starter.configclient.client.impl;

import cn.britelor.core.common.LocalCache;
import cn.britelor.starter.configclient.autoconfig.web.SpringBeanContext;
import cn.britelor.starter.configclient.client.ConfigChangeListener;
import cn.britelor.starter.configclient.client.EnvChangeEvent;
import cn.britelor.starter.configclient.common.Const;
import cn.britelor.starter.configclient.common.JsonUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;

@Slf4j
public class EnvConfigImpl implements IConfig {

    private static final String CONFIG_NS = Const.WEB_CONFIG_CLIENT;

    private static final String LISTENER_NS = Const.WEB_CONFIG_LISTENER;

    @Override
    public String get(String key) {
        // A missing key yields the empty string instead of null.
        return getEnv().getProperty(key, "");
    }

    @Override
    public <T> T getBean(String key, Class<T> clz) {
        log.debug("getBean:{}", key);
        // Entries under CONFIG_NS are looked up by key alone, not by class, so getBean and getList
        // calls on the same key share one cached object, whichever call created it.
        return LocalCache.computeIfAbsent(CONFIG_NS, key, (r, c) -> {
            log.debug("Initialize load:{}", key);
            String v = get(key);
            T t = JsonUtils.deserialize(v, clz);
            // Registered inside the loader, so it runs only when the value is loaded or reloaded;
            // after an eviction the reload adds no second instance, because addListener ignores a
            // listener class already present for the key.
            addListener(key, new EnvConfigChangeListener());
            return t;
        });
    }

    @Override
    public <T> List<T> getList(String key, Class<T> clz) {
        log.debug("getList:{}", key);
        return LocalCache.computeIfAbsent(CONFIG_NS, key, (r, c) -> {
            log.debug("Initialize load:{}", key);
            String v = get(key);
            // Parsed with the element type, so the items are instances of clz rather than generic
            // maps.
            List<T> t = JsonUtils.deserializeToList(v, clz);
            addListener(key, new EnvConfigChangeListener());
            return t;
        });
    }

    @Override
    public synchronized void addListener(String key, ConfigChangeListener listener) {
        // Creates the per-key listener list on first registration; copy-on-write, so a change can
        // be dispatched while a listener is added.
        List<ConfigChangeListener> list = LocalCache.computeIfAbsent(LISTENER_NS, key, (r, c) -> new CopyOnWriteArrayList<>());
        // Deduplicates by class: a second instance of the same listener class for one key is
        // silently ignored. The method is synchronized, so the check and the add stay together.
        boolean noneMatch = list.stream().noneMatch(a -> a.getClass() == listener.getClass());
        if (noneMatch) {
            log.debug("EnvConfig addListener, key:{} , {}", key, listener.getClass());
            list.add(listener);
        }
    }

    private static Environment getEnv() {
        ApplicationContext context = SpringBeanContext.getContext();
        ConfigurableEnvironment env;
        // Without a Spring context, falls back to an environment stored in LocalCache under
        // SPRING_ENVIRONMENT and ENV_BEAN.
        if (Objects.isNull(context)) {
            env = LocalCache.get(Const.SPRING_ENVIRONMENT, Const.ENV_BEAN);
        } else {
            env = context.getBean(ConfigurableEnvironment.class);
        }
        return env;
    }

    /**
     * Evicts only the cached parsed value; the next getBean or getList for that key reloads it
     * from the environment.
     */
    private static class EnvConfigChangeListener implements ConfigChangeListener {

        @Override
        public void onChange(EnvChangeEvent changeEvent) {
            LocalCache.remove(CONFIG_NS, changeEvent.getKey());
        }
    }
}
