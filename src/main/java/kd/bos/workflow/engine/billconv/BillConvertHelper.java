/*
 * Lists the enabled BOTP conversion rules from a source entity to a target entity as a map from
 * rule id to localized rule name.
 */
package kd.bos.workflow.engine.billconv;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * 返回单据转换的方案列表
 *
 */
public class BillConvertHelper {

	/**
	 * 根据来源单据和目标单据元数据，加载转换规则列表
	 * @param sourceEntityNumber
	 * @param targetEntityNumber
	 * @return
	 */
	public static Map<String, LocaleString> loadRules(String sourceEntityNumber, String targetEntityNumber) {

		List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(sourceEntityNumber, targetEntityNumber);

		Map<String, LocaleString> ruleMap = new HashMap<>();

		// Disabled rules are skipped, and a later rule with the same id would overwrite an earlier
		// one. An empty rule list gives an empty map.
		for (ConvertRuleElement rule : rules) {
			if (rule.isEnabled()) {// 过滤停用的方案
				ruleMap.put(rule.getId(), rule.getName());
			}
		}

		return ruleMap;

	}

}
