/*
 * Chooses one process definition to start for an entity number and operation. The latest
 * definitions come from ProcessDefinitionEntityManager. They are then filtered with
 * DynamicProcessDefinitionHelper.filterProcessByCondition against a BusinessModelVariableScope
 * that wraps the model. The first remaining definition with a non-empty start condition is
 * returned; otherwise the first remaining definition, or null when none remain.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.util.DynamicProcessDefinitionHelper;

/**
 * 按实体编号查询最新版本的流程定义及过滤满足启动条件的流程.
 * 
 *
 */
public class FindFinalLatestProcessDefinitionByEntityTypeCmd implements Command<Map<String, Object>> {
	private Log logger = LogFactory.getLog(FindFinalLatestProcessDefinitionByEntityTypeCmd.class);
	
	private DynamicObject model;
	/**
	 * Used only in the log message written when no definition fits.
	 */
	private String businessKey;
	private String operation;
	private String entityNumber;
	
	public FindFinalLatestProcessDefinitionByEntityTypeCmd(DynamicObject model, String businessKey, String operation, String entityNumber) {
		this.model = model;
		this.businessKey = businessKey;
		this.operation = operation;
		this.entityNumber = entityNumber;
	}
	
	public Map<String, Object> execute(CommandContext commandContext) {
		
		Map<String, Object> target = null;
		
		ProcessDefinitionEntityManager defMgr= commandContext.getProcessDefinitionEntityManager();
		List<Map<String, Object>> processDefList = defMgr.findLatestProcessDefinitionByEntityType(entityNumber, operation);

		logger.debug("find processDefList contains["+(processDefList == null ? 0 : processDefList.size())+"]! ");

		//过滤满足启动条件的
		BusinessModelVariableScope  bizScope = new BusinessModelVariableScope(model);
		List<Map<String, Object>> targets = DynamicProcessDefinitionHelper.filterProcessByCondition(processDefList, bizScope, operation, entityNumber);
		logger.debug("after filter,processDefList contains["+(targets == null ? 0 : targets.size())+"]! ");

		if (targets == null || targets.size() ==0){
		    String msg =  "no suitable process is found for [" +entityNumber + "] and [" + businessKey + "]";
		    logger.debug(msg);
			// target is still null at this point, so the caller receives null.
			return target;
		}

		// 优先选择带启动条件的流程
		for (Map<String, Object> t:targets) {
			// The condition value is cast to String. For example, if the filtered list is [A
			// without a condition, B with one, C with one], B is chosen; if no entry has a
			// condition, A is chosen.
			if (WfUtils.isNotEmpty((String)t.get(ManagementConstants.STRAT_CONDITION))){
				target = t;
				break;
			}
		}

		if (target == null){
			target = targets.get(0);
		}


		return target;
	}

}
