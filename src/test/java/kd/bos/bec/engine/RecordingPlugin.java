package kd.bos.bec.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;

/** An event plug-in of the tests: keeps the events it handles; throws for an event whose source says "fail". */
public class RecordingPlugin implements IEventServicePlugin {

	/**
	 * Never cleared. count filters by event number, and each test makes a fresh one, so earlier
	 * tests do not change its counts.
	 */
	public static final List<KDBizEvent> EVENTS = new CopyOnWriteArrayList<>();

	@Override
	public Object handleEvent(KDBizEvent event) {
		EVENTS.add(event);
		// The source carries the payload, so a payload such as {"billno":"fail"} makes the job
		// fail. The tests use this to produce retries.
		if (event.getSource() != null && event.getSource().contains("fail")) {
			throw new IllegalStateException("plug-in failed");
		}
		return null;
	}

	/** The events of the event number handled so far. */
	public static long count(String eventNumber) {
		return EVENTS.stream().filter(e -> eventNumber.equals(e.getEventNumber())).count();
	}
}
