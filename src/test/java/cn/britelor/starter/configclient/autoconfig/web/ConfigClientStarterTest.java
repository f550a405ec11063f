/*
 * Boots small Spring Boot apps with the starter and checks what it does once joined: which beans
 * the enable flag brings, that encrypted values read as plain, how a change source's batches
 * become properties and events, how values parse into beans and lists, and how beans are
 * registered at run time. BATCHES feeds the one change source and EVENTS gathers what the Spring
 * listener receives; both are static and emptied before each test.
 */
package cn.britelor.starter.configclient.autoconfig.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.britelor.core.common.LocalCache;
import cn.britelor.starter.configclient.autoconfig.ConfigClientAutoConfiguration.DefaultRefreshablePropertySource;
import cn.britelor.starter.configclient.autoconfig.EnableConfigClient;
import cn.britelor.starter.configclient.client.ConfigChangeListener;
import cn.britelor.starter.configclient.client.ConfigClient;
import cn.britelor.starter.configclient.client.EnvChangeEvent;
import cn.britelor.starter.configclient.common.ConfigModel;
import cn.britelor.starter.configclient.common.Const;
import cn.britelor.starter.configclient.common.SecurityUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.MutablePropertySources;

/**
 * Runs the starter as Spring Boot joins it: spring.factories, the post-processor and the
 * auto-configuration. Keys differ per test, since the starter keeps its caches in statics.
 */
class ConfigClientStarterTest {

	/**
	 * Each getChangedSource call takes one batch, so a batch added before run becomes the startup
	 * load and each later one is consumed by the next refresh.
	 */
	static final Queue<List<ConfigModel>> BATCHES = new ConcurrentLinkedQueue<>();

	static final List<EnvChangeEvent> EVENTS = Collections.synchronizedList(new ArrayList<>());

	static {
		// Set in the static block so the key exists before any context starts or any value is
		// encrypted: the first property names the second, which holds the secret.
		System.setProperty(Const.ENCRYPT_KEY_NAME, "CONFIGCLIENT_TEST_KEY");
		System.setProperty("CONFIGCLIENT_TEST_KEY", "test-secret");
	}

	/**
	 * Brings the starter in through auto-configuration alone, as an application with the jar on
	 * its class path would.
	 */
	@SpringBootConfiguration
	@EnableAutoConfiguration
	static class App {
	}

	@SpringBootConfiguration
	@EnableConfigClient
	static class ImportApp {
	}

	/**
	 * Declares its own change source, which takes the place of the default one, and records every
	 * published change event.
	 */
	@SpringBootConfiguration
	@EnableAutoConfiguration
	static class SourceApp {

		@Bean
		public BatchSource batchSource() {
			return new BatchSource();
		}

		@EventListener
		public void onChange(EnvChangeEvent event) {
			EVENTS.add(event);
		}
	}

	/** A change source that hands out the batches a test queued. */
	static class BatchSource extends RefreshablePropertySource {

		BatchSource() {
			super("BatchSource");
		}

		@Override
		protected List<ConfigModel> getChangedSource() {
			// An empty queue yields an empty list rather than null, which the starter treats as
			// nothing loaded yet.
			List<ConfigModel> batch = BATCHES.poll();
			return batch == null ? Collections.emptyList() : batch;
		}
	}

	/**
	 * Keeps its own events, so a test can tell which registered instance was called.
	 */
	static class Recorder implements ConfigChangeListener {

		final List<EnvChangeEvent> events = new ArrayList<>();

		@Override
		public void onChange(EnvChangeEvent changeEvent) {
			events.add(changeEvent);
		}
	}

	public static class User {
		public String userName;
	}

	/**
	 * Each key=value string becomes a default property of the new context; banner and startup log
	 * are switched off.
	 */
	static ConfigurableApplicationContext run(Class<?> app, String... properties) {
		return new SpringApplicationBuilder(app).bannerMode(Banner.Mode.OFF).logStartupInfo(false)
		      .properties(properties).run();
	}

	static ConfigModel model(String key, String value, boolean deleted) {
		return new ConfigModel(key, value, deleted);
	}

	/**
	 * Statics outlive each context, so a batch or event left by one test would otherwise be polled
	 * or counted by the next.
	 */
	@BeforeEach
	void clear() {
		BATCHES.clear();
		EVENTS.clear();
	}

	@Test
	void enableFlagDecidesTheBeansAndAnOwnSourceReplacesTheDefault() {
		Class<?>[] beans = { BootEnvironmentChangeListener.class, SpringBeanContext.class,
		      RefreshablePropertySource.class, RefreshableConfig.class };
		// Both routes into the starter must give exactly one of each bean and the default change
		// source.
		for (Class<?> app : Arrays.asList(App.class, ImportApp.class)) {
			try (ConfigurableApplicationContext ctx = run(app, "configclient.enable=true")) {
				for (Class<?> bean : beans) {
					assertEquals(1, ctx.getBeansOfType(bean).size(), app + " " + bean);
				}
				assertInstanceOf(DefaultRefreshablePropertySource.class, ctx.getBean(RefreshablePropertySource.class));
			}
		}
		try (ConfigurableApplicationContext ctx = run(SourceApp.class, "configclient.enable=true")) {
			assertInstanceOf(BatchSource.class, ctx.getBean(RefreshablePropertySource.class));
		}
		// Without configclient.enable none of the beans exist, no decrypt property source is
		// added, and an encrypted value reads back exactly as stored.
		String encrypted = SecurityUtils.encrypt("off");
		try (ConfigurableApplicationContext ctx = run(App.class, "cc1.secret=" + encrypted)) {
			for (Class<?> bean : beans) {
				assertTrue(ctx.getBeansOfType(bean).isEmpty(), bean.toString());
			}
			assertFalse(ctx.getEnvironment().getPropertySources().contains("MA_DECRYPT_PROPERTY_SOURCE"));
			assertEquals(encrypted, ctx.getEnvironment().getProperty("cc1.secret"));
		}
	}

	@Test
	void encryptedValuesReadPlainWithTheKeyNamedInTheConfiguration() {
		String encrypted = SecurityUtils.encrypt("plain text");
		// With the system property cleared, the key name has to come from the ENCRYPT_KEY_NAME
		// entry of the application properties.
		System.clearProperty(Const.ENCRYPT_KEY_NAME);
		// Drops the environment an earlier context left in the static cache, so the later lookup
		// without a context sees this context's environment.
		LocalCache.remove(Const.SPRING_ENVIRONMENT, Const.ENV_BEAN);
		try (ConfigurableApplicationContext ctx = run(App.class, "configclient.enable=true",
		      "ENCRYPT_KEY_NAME=CONFIGCLIENT_TEST_KEY", "cc2.secret=" + encrypted)) {
			assertEquals("plain text", ctx.getEnvironment().getProperty("cc2.secret"));
			assertEquals("plain text", ConfigClient.getProp("cc2.secret"));
			// before the context is set, ConfigClient reads the environment the post-processor cached
			new SpringBeanContext().setApplicationContext(null);
			assertEquals("plain text", ConfigClient.getProp("cc2.secret"));
		} finally {
			// Restores the key name the static block set, since that block runs only once for the
			// whole class.
			System.setProperty(Const.ENCRYPT_KEY_NAME, "CONFIGCLIENT_TEST_KEY");
		}
	}

	@Test
	void changeSourceLoadsFirstBatchSilentlyThenPublishesChanges() {
		BATCHES.add(Arrays.asList(model("cc3.a", "1", false), model("cc3.b", "2", false)));
		try (ConfigurableApplicationContext ctx = run(SourceApp.class, "configclient.enable=true")) {
			BatchSource source = ctx.getBean(BatchSource.class);
			MutablePropertySources sources = ctx.getEnvironment().getPropertySources();
			// The change source's index is one past the decrypt source's, so it ranks just below
			// it.
			assertEquals(sources.precedenceOf(sources.get("MA_DECRYPT_PROPERTY_SOURCE")) + 1,
			      sources.precedenceOf(source));
			assertEquals("1", ConfigClient.getProp("cc3.a"));
			// The startup batch is loaded without publishing any event.
			assertTrue(EVENTS.isEmpty());

			// An encrypted new value and a deletion: both read back plain or empty, and each
			// yields one event in batch order carrying old and new value.
			BATCHES.add(Arrays.asList(model("cc3.a", SecurityUtils.encrypt("11"), false),
			      model("cc3.b", null, true)));
			source.refresh();
			assertEquals("11", ConfigClient.getProp("cc3.a"));
			assertEquals("", ConfigClient.getProp("cc3.b"));
			assertEquals(2, EVENTS.size());
			assertEvent(EVENTS.get(0), "cc3.a", false, "1", "11");
			assertEvent(EVENTS.get(1), "cc3.b", true, "2", "");
		}
	}

	static void assertEvent(EnvChangeEvent event, String key, boolean deleted, String oldValue, String newValue) {
		assertEquals(key, event.getKey());
		assertEquals(deleted, event.getIsDelete());
		assertEquals(oldValue, event.getOldValue());
		assertEquals(newValue, event.getNewValue());
	}

	@Test
	void emptyBatchLeavesTheInitialLoadPending() {
		// No batch is queued before startup, so the first poll is empty and the batch handed to
		// refresh is still taken as the silent initial load.
		try (ConfigurableApplicationContext ctx = run(SourceApp.class, "configclient.enable=true")) {
			BatchSource source = ctx.getBean(BatchSource.class);
			BATCHES.add(Collections.singletonList(model("cc3e.a", "1", false)));
			source.refresh();
			assertEquals("1", ConfigClient.getProp("cc3e.a"));
			assertTrue(EVENTS.isEmpty());
		}
	}

	@Test
	void listenersGetOnlyTheirKeysEventsAndAFailureComesBack() {
		BATCHES.add(Collections.singletonList(model("cc4.x", "1", false)));
		try (ConfigurableApplicationContext ctx = run(SourceApp.class, "configclient.enable=true")) {
			Recorder recorder = new Recorder();
			Recorder sameClass = new Recorder();
			ConfigClient.addListener("cc4.x", recorder);
			ConfigClient.addListener("cc4.x", sameClass);
			// Only the cc4.x change reaches the recorder; the cc4.y change in the same batch has
			// no listener yet.
			BATCHES.add(Arrays.asList(model("cc4.x", "2", false), model("cc4.y", "3", false)));
			ctx.getBean(BatchSource.class).refresh();
			assertEquals(1, recorder.events.size());
			assertEvent(recorder.events.get(0), "cc4.x", false, "1", "2");
			// a second listener of the same class for one key is ignored
			assertTrue(sameClass.events.isEmpty());

			// A listener that throws makes refresh itself throw a RuntimeException carrying the
			// listener's exception as its cause.
			ConfigClient.addListener("cc4.y", event -> {
				throw new IllegalStateException("listener failed");
			});
			BATCHES.add(Collections.singletonList(model("cc4.y", "4", false)));
			RuntimeException failure = assertThrows(RuntimeException.class, () -> ctx.getBean(BatchSource.class).refresh());
			assertInstanceOf(IllegalStateException.class, failure.getCause());
		}
	}

	@Test
	void readsValuesBeansAndListsAndReparsesAfterAChange() {
		// The bean JSON has an age field that User lacks, so parsing must skip unknown fields.
		BATCHES.add(Arrays.asList(model("cc5.bean", "{\"user_name\":\"ann\",\"age\":3}", false),
		      model("cc5.list", "[{\"user_name\":\"a\"},{\"user_name\":\"b\"}]", false),
		      model("cc5.flag", "TRUE", false)));
		try (ConfigurableApplicationContext ctx = run(SourceApp.class, "configclient.enable=true")) {
			User user = ConfigClient.getBean("cc5.bean", User.class);
			assertEquals("ann", user.userName);
			// Repeated getBean calls for an unchanged key return the same parsed instance.
			assertSame(user, ConfigClient.getBean("cc5.bean", User.class));
			List<User> users = ConfigClient.getList("cc5.list", User.class);
			assertEquals("b", users.get(1).userName);
			// TRUE reads as true, a missing key as false, and getProp on a missing key gives an
			// empty string.
			assertTrue(ConfigClient.getBoolean("cc5.flag"));
			assertFalse(ConfigClient.getBoolean("cc5.missing"));
			assertEquals("", ConfigClient.getProp("cc5.missing"));

			// After the key changes, getBean parses the new value into a new instance.
			BATCHES.add(Collections.singletonList(model("cc5.bean", "{\"user_name\":\"bob\"}", false)));
			ctx.getBean(BatchSource.class).refresh();
			User changed = ConfigClient.getBean("cc5.bean", User.class);
			assertNotSame(user, changed);
			assertEquals("bob", changed.userName);
		}
	}

	@Test
	void springBeanContextRegistersFindsAndRemovesBeans() {
		try (ConfigurableApplicationContext ctx = run(App.class, "configclient.enable=true")) {
			assertSame(ctx, SpringBeanContext.getContext());
			User user = new User();
			SpringBeanContext.registerSpringBean("cc8User", user);
			assertSame(user, SpringBeanContext.getBean("cc8User"));
			// Registering by class gives a bean named after the simple class name, Recorder, which
			// removeSpringBean later uses.
			SpringBeanContext.registerSpringBean(Recorder.class);
			assertInstanceOf(Recorder.class, SpringBeanContext.getBean(Recorder.class));
			assertTrue(SpringBeanContext.containsBean("Recorder"));

			SpringBeanContext.removeSpringBean("cc8User");
			SpringBeanContext.removeSpringBean("Recorder");
			assertFalse(SpringBeanContext.containsBean("cc8User"));
			assertFalse(SpringBeanContext.containsBean("Recorder"));
		}
	}
}
