/*
 * Cache filter that keeps a rule-task relation when its task id, rule type and user id line up
 * with the taskid, ruletype and userid entries of a parameter map, compared by
 * WfUtils.compareToArr.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;

/**
 * @description 按任务、规则类型和用户匹配规则任务关系
 */
public class RuleTaskRelationsByTaskIdAndTypeMatcher extends CachedEntityMatcherAdapter<RuleTaskRelationEntity> {

	@Override
	public boolean isRetained(RuleTaskRelationEntity entity, Object param) {
		// The cast is unchecked, so the parameter must be a Map; absent keys give null entries in
		// the parameter array.
		Map<String, Object> paramMap = (Map<String, Object>) param;
		Object taskId = paramMap.get("taskid");
		Object ruleType = paramMap.get("ruletype");
		Object userId = paramMap.get("userid");

		// Entity values and parameter values go into two arrays of the same order (task, rule
		// type, user), which compareToArr receives as parallel arrays.
		Object[] paramsArr = new Object[] { taskId, ruleType, userId };
		Object[] entityParamsArr = new Object[] { entity.getTaskid(), entity.getRuletype(), entity.getUserid() };
		return WfUtils.compareToArr(entityParamsArr, paramsArr);
	}

}
