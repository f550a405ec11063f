/*
 * Reads a setting, preferring an OS environment variable over a JVM system property of the same
 * name; the default is returned only when neither is set.
 */
package cn.britelor.starter.configclient.common;

import java.util.Objects;

/**
 * 获取系统环境变量，包括env_key、property_key应用启动参数
 */
public final class EnvUtils {

    /**
     * 获取系统环境变量，包括env_key、property_key应用启动参数
     */
    public static String get(String name, String defaultValue) {
        final String val = System.getenv(name);
        // An environment variable set to an empty string still wins, since only null falls through
        // to the system property.
        if (Objects.nonNull(val)) {
            return val;
        }
        return System.getProperty(name, defaultValue);
    }

    private EnvUtils() {
    }
}
