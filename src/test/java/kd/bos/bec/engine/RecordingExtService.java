package kd.bos.bec.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.bec.model.KDBizEvent;

/** A custom (external) event service of the tests: keeps each event and subscription config it runs with. */
public class RecordingExtService {

	/**
	 * Static and never cleared, so it holds calls from every test in the JVM. The copy-on-write
	 * list lets job threads add while a test reads.
	 */
	public static final List<Object[]> CALLS = new CopyOnWriteArrayList<>();

	public void execute(KDBizEvent event, String config) {
		CALLS.add(new Object[] { event, config });
	}
}
