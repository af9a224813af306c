/* Stand-in for the host platform: the bill conversion rules; the stand-in host defines none. */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertMetaServiceHelper {

	private ConvertMetaServiceHelper() {
	}

	public static TableDefine loadTableDefine(Long tableId) {
		return null;
	}

	public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
		return new ArrayList<>();
	}

	public static List<ConvertBill> loadConvertBills(String entityNumber, ConvertOpType opType) {
		return new ArrayList<>();
	}
}
