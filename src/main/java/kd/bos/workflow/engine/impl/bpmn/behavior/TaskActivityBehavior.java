/*
 * Shared helpers for task nodes. Two methods resolve a configured value against an override held
 * in a JSON properties node: a missing key keeps the original, an explicit null clears it, and
 * anything else replaces it with the override's text. replaceServiceExecutor resolves an auto
 * task's service executor expression to user ids, keeps only the ids found enabled in bos_user,
 * and rewrites the current request context so that the first remaining id becomes its user id.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.FilterDimemsionsUtils;

/**
 * 任务节点（包括人工任务、自动任务等）
 *
 */
public class TaskActivityBehavior extends AbstractBpmnActivityBehavior {

	private static final long serialVersionUID = 1L;

	/**
	 * Example with propertyName "x": {"x":"b"} gives "b", {"x":null} gives null, and a node with
	 * no "x" keeps the original value.
	 */
	protected String getActiveValue(String originalValue, String propertyName, ObjectNode taskElementProperties) {
		String activeValue = originalValue; //默认值
		if (taskElementProperties != null) {
			JsonNode overrideValueNode = taskElementProperties.get(propertyName);
			if (overrideValueNode != null) {
				if (overrideValueNode.isNull()) {
					// An explicitly declared null value clears the default value.
					activeValue = null;
				} else {
					activeValue = overrideValueNode.asText();
				}
			}
		}
		return activeValue;
	}

	protected List<String> getActiveValueList(List<String> originalValues, String propertyName, ObjectNode taskElementProperties) {
		List<String> activeValues = originalValues; // By default, use the initially resolved value
		if (taskElementProperties != null) {
			JsonNode overrideValuesNode = taskElementProperties.get(propertyName);
			if (overrideValuesNode != null) {
				// Explicit declaration of null/empty list will clear the initially set values
				if (overrideValuesNode.isNull() || !overrideValuesNode.isArray() || overrideValuesNode.size() == 0) {
					activeValues = null;
				} else {
					activeValues = new ArrayList<>();
					Iterator<JsonNode> valueIterator = overrideValuesNode.iterator();
					while (valueIterator.hasNext()) {
						activeValues.add(valueIterator.next().asText());
					}
				}
			}
		}
		return activeValues;
	}
	protected void replaceServiceExecutor(DelegateExecution execution, AutoTask autoTask) {
		String executorJson = autoTask.getServiceExecutor();
		List<Long> executors = new ArrayList<>();
		if (WfUtils.isNotEmpty(executorJson)) {
			try {
				// If parsing throws, the error is logged and executors stays empty, so the request
				// context is not changed.
				executors = FilterDimemsionsUtils.parseOptionData(executorJson, execution.getBusinessKey(),
						execution.getEntityNumber(), execution);
			} catch (Exception e) {
				logger.error(String.format("服务执行人解析失败！原因：%s", WfUtils.getExceptionStacktrace(e)));
			}

			// 验证人员是否存在表中，且人员是否启用
			executors = checkUserValid(executors);

			// 取选项语句中返回的第一个人员
			if (CollectionUtil.isNotEmpty(executors)) {
				// Only the first id is used; the others are ignored.
				Long executor = executors.get(0);
				if (WfUtils.isNotEmpty(executor)) {
					replaceUserId(executor);
				}
			}
		}
	}

	/**
	 * 验证人员是否存在表中，且人员是否启用
	 * 
	 * @param executors
	 * @return
	 */
	private List<Long> checkUserValid(List<Long> executors) {
		// A null or empty list is returned as-is, with no lookup.
		if (CollectionUtil.isEmpty(executors)) {
			return executors;
		}
		
		QFilter filterUser = new QFilter("id", "in", executors);
		QFilter filterEnable = new QFilter("enable", "=", true);
		QFilter[] filterUsers = new QFilter[] { filterUser, filterEnable };
		String selectFileds = "id,enable";
        // Loads only the bos_user rows whose id is in the list and whose enable flag is true; ids
        // that are missing or disabled are dropped.
        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", selectFileds, filterUsers);
        executors = new ArrayList<>();
        for (Map.Entry<Object, DynamicObject> userEntry : userMap.entrySet()) {
        	DynamicObject userObject = userEntry.getValue();
        	if (userObject != null) {
        		executors.add(userObject.getLong("id"));
        	}
        }
		return executors;
	}
	
	/**
	 * Copies the current request context into a map, overwrites userId with the executor's id as a
	 * string, and restores the context from that map's JSON under "_requestContext_".
	 */
	private void replaceUserId(Long userId) {
		// 将请求上下文中的用户替换为服务执行人
		Map<String, Object> payload = new HashMap<>();
		RequestContext requestContext = RequestContext.get();
		Map<String, Object> context = WfUtils.dumpRequestContext(requestContext);
		context.put("userId", String.valueOf(userId));
		payload.put("_requestContext_", context);
		JSONObject json = new JSONObject(payload);
		WfUtils.restoreRequestContext(json.toString());
	}
}
