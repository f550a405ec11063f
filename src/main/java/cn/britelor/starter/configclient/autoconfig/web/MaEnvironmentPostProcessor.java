/*
 * When Spring Boot invokes it and the enable property is "true", it decrypts every value that
 * SecurityUtils reports as encrypted in the map-backed property sources. The decrypted values go
 * under the same names into a source named MA_SOURCE at the front of the environment, so they win
 * over the encrypted originals. It then stores the environment in LocalCache, and
 * RefreshableConfig later inserts its refreshable source directly after MA_SOURCE.
 */
package cn.britelor.starter.configclient.autoconfig.web;

import cn.britelor.core.common.LocalCache;
import cn.britelor.starter.configclient.common.Const;
import cn.britelor.starter.configclient.common.EnvUtils;
import cn.britelor.starter.configclient.common.SecurityUtils;
import cn.britelor.starter.configclient.common.Tools;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

public class MaEnvironmentPostProcessor implements EnvironmentPostProcessor {

	static final String MA_SOURCE = "MA_DECRYPT_PROPERTY_SOURCE";

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {

		// A missing value, or anything but "true", parses to false, so nothing is decrypted or
		// cached.
		if (! Boolean.parseBoolean(environment.getProperty(Const.CONFIGCLIENT_ENABLE_KEY))) {
			return;
		}

		System.out.println("properties decrypt ...");
		// When the variable is empty, the value from configuration is copied into a system
		// property, so the decryption helpers can find the key name.
		String encryptKeyName = EnvUtils.get(Const.ENCRYPT_KEY_NAME, "");
		if (Tools.isEmpty(encryptKeyName)) {
			System.setProperty(Const.ENCRYPT_KEY_NAME,
			      environment.getProperty(Const.ENCRYPT_KEY_NAME, ""));
		}

		MutablePropertySources propertySources = environment.getPropertySources();
		
		Map<String,Object> decryptMap=new HashMap<>(16);

		// Only MapPropertySource instances are scanned, and each value is converted to a string
		// before the check. Sources are visited from highest to lowest precedence, so when a name
		// is encrypted in two sources, the lower one's decrypted value overwrites the higher one's
		// in the map.
		propertySources.stream().filter(MapPropertySource.class::isInstance).forEach(propertySource -> {
			MapPropertySource target = (MapPropertySource) propertySource;
			for (String propertyName : target.getPropertyNames()) {
				String propertyValue = Tools.toStrings(target.getProperty(propertyName));
				if (SecurityUtils.isEncrypt(propertyValue)) {
					String decryptedValue = SecurityUtils.decrypt(propertyValue);
					decryptMap.put(propertyName, decryptedValue);
				}
			}
		});
		
		initializePropertySources(environment, decryptMap);
		
		// putIfAbsent keeps the first environment stored under this key, so a later call does not
		// replace it.
		LocalCache.putIfAbsent(Const.SPRING_ENVIRONMENT, Const.ENV_BEAN, environment);
		
	}

	private void initializePropertySources(ConfigurableEnvironment environment, Map<String, Object> source) {
		// If MA_SOURCE is already registered, the newly built map is not used and the existing
		// source is only moved to the front.
		if (environment.getPropertySources().contains(MA_SOURCE)) {
			ensureDecryptPropertyPrecedence(environment);
		} else {
			MapPropertySource mapPropertySource = new MapPropertySource(MA_SOURCE, source);
			environment.getPropertySources().addFirst(mapPropertySource);
		}
	}

	private void ensureDecryptPropertyPrecedence(ConfigurableEnvironment environment) {
		MutablePropertySources propertySources = environment.getPropertySources();
		PropertySource<?> decryptPropertySource = propertySources.get(MA_SOURCE);
		// nothing to do if the property source is already at order zero
		if (decryptPropertySource != null && propertySources.precedenceOf(decryptPropertySource) != 0) {
			propertySources.remove(MA_SOURCE);
			propertySources.addFirst(decryptPropertySource);
		}
	}

}
