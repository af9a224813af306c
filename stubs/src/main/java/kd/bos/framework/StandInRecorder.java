/* Stand-in for the host platform: records what is handed to remote systems (mail, SMS, chat apps, RPA, HTTP, push) the stand-in host cannot reach. */
package kd.bos.framework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInRecorder {

	/** Everything handed over, in order, as (system, payload) pairs. */
	public static final List<Object[]> CALLS = Collections.synchronizedList(new ArrayList<>());

	private StandInRecorder() {
	}

	/** Records the payload and returns the neutral result of a remote call that was handed over. */
	public static Map<String, Object> record(String system, Object... payload) {
		CALLS.add(new Object[] {system, payload});
		Map<String, Object> result = new HashMap<>();
		result.put("result", Boolean.TRUE);
		result.put("success", Boolean.TRUE);
		result.put("code", "0");
		result.put("description", "");
		return result;
	}
}
