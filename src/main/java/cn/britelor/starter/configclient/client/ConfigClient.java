/*
 * Static entry point to configuration values; each call delegates to one shared IConfig, an
 * EnvConfigImpl, which reads the Spring environment and caches values parsed from JSON.
 */
package cn.britelor.starter.configclient.client;

import cn.britelor.starter.configclient.client.impl.EnvConfigImpl;
import cn.britelor.starter.configclient.client.impl.IConfig;

import java.util.List;

public final class ConfigClient {


    /**
     * 获取值,key不存在，返回空白字符串
     */
    public static String getProp(String key) {
        return Provider.INSTANCE.get(key);
    }

    /**
     * 获取值,key不存在，返回false
     */
    public static boolean getBoolean(String key) {
        // Only a value equal to "true", ignoring case, gives true; the blank string returned for a
        // missing key gives false.
        return Boolean.parseBoolean(Provider.INSTANCE.get(key));
    }

    /**
     * 获取Bean对象，key String类型值对应json字符串
     */
    public static <T> T getBean(String key, Class<T> clz) {
        return Provider.INSTANCE.getBean(key, clz);
    }

    /**
     * 获取List对象，key String类型值对应json字符串
     */
    public static <T> List<T> getList(String key, Class<T> clz) {
        return Provider.INSTANCE.getList(key, clz);
    }

    /**
     * 添加key变化监听
     */
    public static void addListener(String key, ConfigChangeListener listener) {
        Provider.INSTANCE.addListener(key, listener);
    }

    private ConfigClient() {
    }

    /**
     * Holder class: the JVM loads it, and so creates the EnvConfigImpl, on the first call of any
     * method above, once and without explicit locking.
     */
    private static class Provider {

        private static final IConfig INSTANCE = new EnvConfigImpl();
    }
}
