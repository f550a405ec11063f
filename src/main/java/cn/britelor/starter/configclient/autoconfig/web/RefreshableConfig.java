package cn.britelor.starter.configclient.autoconfig.web;

import cn.britelor.core.common.MaThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;

public class RefreshableConfig {
	
	private static final Logger log = LoggerFactory.getLogger(RefreshableConfig.class);
	
	/**
	 * Seconds between the end of one refresh and the start of the next.
	 */
	private static final int CONFIG_REFRESH_INTERVAL = 60;
	
	@Autowired
	private ConfigurableEnvironment environment;
	
	@Autowired
	private RefreshablePropertySource propertySource;
	
	private ScheduledExecutorService executorService;
	
	/**
	 * The initial refresh runs before the source is registered, so the first lookup already sees
	 * loaded values. addAfter needs the decrypted source to exist, which only happens when the
	 * post-processor ran.
	 */
	@PostConstruct
	public void setup() {
        //call refresh first
        propertySource.refresh();
        //insert property source after the decrypted property source
        environment.getPropertySources().addAfter(MaEnvironmentPostProcessor.MA_SOURCE, propertySource);
        //schedule refresh
        executorService = Executors
                .newScheduledThreadPool(1, MaThreadFactory.create("ConfigRefresher", true));
        // Fixed delay means a slow refresh never overlaps with the next one.
        executorService.scheduleWithFixedDelay(() -> {
        	try {
        		propertySource.refresh();
            } catch (Throwable ex) {
                // failures are logged; the next scheduled run tries again
                log.warn("config refresh failed", ex);
            }
        }, CONFIG_REFRESH_INTERVAL, CONFIG_REFRESH_INTERVAL, TimeUnit.SECONDS);
        

	}

	/**
	 * Stops the refresher when the context closes, so no thread outlives its context.
	 */
	@PreDestroy
	public void destroy() {
		executorService.shutdownNow();
	}

}
