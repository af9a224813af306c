/* Stand-in for the host platform: the platform's door to the business event centre. */
package kd.bos.servicehelper.workflow;

import kd.bos.service.lookup.ServiceLookup;

public class EventServiceHelper {

	private EventServiceHelper() {
	}

	/** Raises the business event with its arguments (JSON) through the event service. */
	public static Object triggerEventSubscribe(String eventNumber, String argsJson) {
		return ServiceLookup.invokeLocal("kd.bos.service.ServiceFactory", "IEventService", "triggerEventSubscribe",
				eventNumber, argsJson);
	}
}
