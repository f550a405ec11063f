/*
 * Keeps the ApplicationContext in a static field once Spring supplies it, so code outside the
 * container, such as RefreshablePropertySource when publishing events, can look up, register and
 * remove beans. Every static helper reads that field, so none works until the context has been
 * set. The helpers that take no factory argument cast the context's autowire-capable factory to
 * DefaultListableBeanFactory.
 */
package cn.britelor.starter.configclient.autoconfig.web;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.SingletonBeanRegistry;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringBeanContext implements ApplicationContextAware {

	private static final Logger log = LoggerFactory.getLogger(SpringBeanContext.class);

	private static ApplicationContext context;

	@Autowired
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		SpringBeanContext.context = context;
	}

	public static ApplicationContext getContext() {
		return context;
	}

	@SuppressWarnings("unchecked")
	public static <T> T getBean(String name) throws BeansException {
		return (T) context.getBean(name);
	}

	public static <T> T getBean(Class<T> t) throws BeansException {
		return context.getBean(t);
	}


	// 注册单例到指定的 bean 工厂
	public static void registerSpringBean(SingletonBeanRegistry beanFactory, String beanName, Object obj) {
		// registerSingleton adds a ready-made instance without a bean definition, and the registry
		// performs no initialization callbacks on it.
		beanFactory.registerSingleton(beanName, obj);
	}

	// 注册单例到当前上下文
	public static void registerSpringBean(String beanName, Object obj) {
		ApplicationContext ctx = SpringBeanContext.getContext();
		DefaultListableBeanFactory acf = (DefaultListableBeanFactory) (ctx.getAutowireCapableBeanFactory());
		acf.registerSingleton(beanName, obj);

	}

	// 按类注册 bean 定义
	public static void registerSpringBean(Class<?> clz) {
		ApplicationContext ctx = SpringBeanContext.getContext();
		DefaultListableBeanFactory acf = (DefaultListableBeanFactory) (ctx.getAutowireCapableBeanFactory());

		BeanDefinitionBuilder beanBuilder = BeanDefinitionBuilder.genericBeanDefinition(clz);
		// The bean name is the class's simple name as is, so two classes with the same simple name
		// map to the same bean name.
		acf.registerBeanDefinition(clz.getSimpleName(), beanBuilder.getBeanDefinition());

	}

	// 删除
	public static void removeSpringBean(String beanId) {

		ApplicationContext ctx = SpringBeanContext.getContext();
		DefaultListableBeanFactory acf = (DefaultListableBeanFactory) (ctx.getAutowireCapableBeanFactory());

		// destroySingleton drops any cached instance first. A bean that was registered only as a
		// singleton is then unknown, so the second check skips it. Failures at either step are
		// logged, not thrown.
		if (acf.containsBean(beanId)) {
			try {
				acf.destroySingleton(beanId);
			} catch (Exception e) {
				log.warn("销毁[removeBeanDefinition方式]bean失败[" + beanId + "] " + e.getMessage());
			}
		}
		// A name that is still known after the first step has a bean definition, which is removed
		// here.
		if (acf.containsBean(beanId)) {
			try {
				acf.removeBeanDefinition(beanId);
			} catch (Exception e) {
				log.warn("销毁[removeBeanDefinition方式]bean失败[" + beanId + "] " + e.getMessage());
			}
		}
	}

	public static boolean containsBean(String beanId) {
		ApplicationContext ctx = SpringBeanContext.getContext();
		DefaultListableBeanFactory acf = (DefaultListableBeanFactory) (ctx.getAutowireCapableBeanFactory());
		return acf.containsBean(beanId);
	}
}
