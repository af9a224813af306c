package kd.bos.workflow.engine.delegate;

import java.util.Map;

/**
 * Gives the custom properties handed to a transaction dependent listener.
 */
public interface CustomPropertiesResolver {

	/**
	 * Called with the execution the listener runs for; the map returned is handed to that
	 * listener.
	 */
	Map<String, Object> getCustomPropertiesMap(DelegateExecution execution);
}
