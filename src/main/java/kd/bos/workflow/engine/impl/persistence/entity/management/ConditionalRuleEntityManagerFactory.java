/*
 * Maps conditional rule type names to concrete manager classes, and builds a new manager on every
 * call.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

public class ConditionalRuleEntityManagerFactory {
	private static Map<String, Class<? extends ConditionalRuleEntityManagerImpl>> types = new HashMap<>();
	static {
		types.put(ConditionalRuleType.processStartUp.toString(), ProcessStartUpCondRuleEntityManagerImpl.class);
		types.put(ConditionalRuleType.taskCenter.toString(), TaskCenterCondRuleEntityManagerImpl.class);
	}

	public static ConditionalRuleEntityManagerImpl getConcreteManagerImpl(String type,
			ProcessEngineConfigurationImpl configuration) {
		// Only the processStartUp and taskCenter names are registered. Any other type, null
		// included, falls back to CommonCondRuleEntityManagerImpl.
		Class<? extends ConditionalRuleEntityManagerImpl> clazz = types.get(type);
		if (clazz != null) {
			return createInstance(clazz, configuration);
		}
		return createInstance(CommonCondRuleEntityManagerImpl.class, configuration);
	}

	@SuppressWarnings("unchecked")
	private static <T extends ConditionalRuleEntityManagerImpl> T createInstance(
			Class<? extends ConditionalRuleEntityManagerImpl> clazz, ProcessEngineConfigurationImpl configuration) {
		try {
			// Needs a public constructor that takes the configuration. Any reflective failure,
			// including an exception thrown inside that constructor, is rethrown wrapped in a
			// RuntimeException.
			return (T) clazz.getConstructor(ProcessEngineConfigurationImpl.class).newInstance(configuration);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
