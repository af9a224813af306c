/* Stand-in for the host platform: the bill conversion rules between two bills. The stand-in host defines none. */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class ConvertRuleCache {

	private ConvertRuleCache() {
	}

	public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
		return new ArrayList<>();
	}
}
