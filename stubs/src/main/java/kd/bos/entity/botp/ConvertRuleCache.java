/* Stand-in for the host platform: the bill conversion rules between two bills, as the metadata service loads them (t_botp_convertrule). */
package kd.bos.entity.botp;

import java.util.List;

import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

public class ConvertRuleCache {

	private ConvertRuleCache() {
	}

	public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
		return ConvertMetaServiceHelper.loadRules(sourceEntityNumber, targetEntityNumber);
	}
}
