/*
 * Contract for reading configuration: plain string values, values parsed from JSON into an object
 * or a typed list, and change listeners registered per key.
 */
package cn.britelor.starter.configclient.client.impl;

import cn.britelor.starter.configclient.client.ConfigChangeListener;

import java.util.List;

public interface IConfig {


    /**
     * 获取值,key不存在，返回空字符串
     */
    String get(String key);

    /**
     * 获取指定类型的bean对象
     */
    <T> T getBean(String key, Class<T> clz);

    /**
     * 获取指定类型的集合对象
     */
    <T> List<T> getList(String key, Class<T> clz);

    /**
     * 环境变量监听
     */
    void addListener(String key, ConfigChangeListener listener);
}
