/*
 * Callback that receives an EnvChangeEvent for a configuration key it was registered on.
 */
package cn.britelor.starter.configclient.client;

public interface ConfigChangeListener {

    void onChange(EnvChangeEvent changeEvent);
}
