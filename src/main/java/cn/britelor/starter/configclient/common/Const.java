/*
 * Shared names: property and variable keys, the prefix that marks encrypted text, and LocalCache
 * namespace names.
 */
package cn.britelor.starter.configclient.common;

public class Const {

    public final static String CONFIGCLIENT_ENABLE_KEY = "configclient.enable";

    public final static String EMPTY_STRING = "";

    /**
     * Name of the variable that in turn names the variable holding the encryption key;
     * SecurityUtils also uses it as its own default.
     */
    public final static String ENCRYPT_KEY_NAME   = "ENCRYPT_KEY_NAME";
    /**
     * Prefix of encrypted values, nine characters long, which is stripped before decrypting.
     */
    public final static String ENCRYPT_FLAG       = "{Encrypt}";


    public final static String ENV_BEAN = "ENV_BEAN";

    public final static String WEB_CONFIG_CLIENT = "__WebConfigClient__";

    public final static String WEB_CONFIG_LISTENER = "__WebConfigListener__";

    public final static String SPRING_ENVIRONMENT = "__SpringEnvironment__";
}
