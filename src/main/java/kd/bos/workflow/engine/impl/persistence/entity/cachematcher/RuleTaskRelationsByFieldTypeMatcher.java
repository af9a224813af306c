/*
 * Cache filter that keeps a rule-task relation when its task id, rule type, user id, rule id and
 * mark id line up with the same five keys of a parameter map. The pairwise comparison itself is
 * done by WfUtils.compareToArr.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;

/**
 * @description 按任务、规则类型、用户、规则和标记匹配规则任务关系
 */
public class RuleTaskRelationsByFieldTypeMatcher extends CachedEntityMatcherAdapter<RuleTaskRelationEntity> {

	@Override
	public boolean isRetained(RuleTaskRelationEntity entity, Object param) {
		// The cast is unchecked, so the parameter must be a Map; a missing key leaves null in that
		// position of the array passed to compareToArr.
		Map<String, Object> paramMap = (Map<String, Object>) param;
		Object taskId = paramMap.get("taskid");
		Object ruleType = paramMap.get("ruletype");
		Object ruleid = paramMap.get("ruleid");
		Object userid = paramMap.get("userid");
		Object markid = paramMap.get("markid");

		// Both arrays must list the fields in the same order (task, rule type, user, rule, mark),
		// because compareToArr receives them as parallel arrays; ruleid and userid are read in one
		// order but placed in this one.
		Object[] paramArr = new Object[] { taskId, ruleType, userid, ruleid, markid };
		Object[] entityParamArr = new Object[] { entity.getTaskid(), entity.getRuletype(), entity.getUserid(),
				entity.getRuleid(), entity.getMarkid() };
		return WfUtils.compareToArr(entityParamArr, paramArr);
	}

}
