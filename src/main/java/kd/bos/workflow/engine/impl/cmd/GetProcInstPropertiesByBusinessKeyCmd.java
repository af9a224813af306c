/*
 * Builds a map of basic properties for the process instance tied to a business key. It reads from
 * the running scope execution if one exists, and otherwise from the latest historic process
 * instance. Both branches fill the same keys so callers can read the map uniformly, but the values
 * differ. A running instance reports its real suspension state, with endTime null and duration 0,
 * while a finished historic one reports state 3 and a finished label. A null key throws, and a key
 * with neither a running nor a historic instance yields null instead of an empty map.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 根据业务主键，获取流程实例的基本属性
 *
 */
public class GetProcInstPropertiesByBusinessKeyCmd  implements Command<Map<String , Object>> , Serializable {

	private static final long serialVersionUID = 1806631867229118272L;
	private String businessKey;
	
	public GetProcInstPropertiesByBusinessKeyCmd(String businessKey) {
		this.businessKey = businessKey;
	}

	@Override
	public Map<String , Object> execute(CommandContext commandContext) {
		if(businessKey == null){
			throw new WFIllegalArgumentException("businessKey is null");
		}
		// Initial capacity 13 matches the 13 keys that each branch puts.
		Map<String , Object> resultMap = new HashMap<String , Object>(13);
		// The scope filter of '1' limits the query to scope executions; no ordering is given, so
		// with several matches the first row is whichever the query returns first.
		List<ExecutionEntity> executionEntities  = commandContext.getExecutionEntityManager()
			.findByQueryBuilder(commandContext.getExecutionEntityManager()
			    .createQueryBuilder().addFilter("businessKey", businessKey).addFilter("scope", Character.valueOf('1')));
		
		if(executionEntities != null && executionEntities.size() > 0){
			ExecutionEntity executionEntity = executionEntities.get(0);
			resultMap.put("processInstanceId", executionEntity.getProcessInstanceId());
			resultMap.put("subject", executionEntity.getSubject() == null ? "" : executionEntity.getSubject());
			resultMap.put("startUserId", executionEntity.getStartUserId());
			resultMap.put("billno", executionEntity.getBillNo());
			resultMap.put("name", executionEntity.getName() == null ? "" : executionEntity.getName());
			resultMap.put("suspensionState", executionEntity.getSuspensionState());
			// A state of "1" maps to the localized normal label; any other value, including null,
			// maps to the suspended label.
			resultMap.put("suspensionStateName", 
				("1".equalsIgnoreCase(executionEntity.getSuspensionState())) ? 
				ResManager.loadKDString("正常","GetProcInstPropertiesByBusinessKeyCmd_0","bos-wf-engine",new Object[0]) : ResManager.loadKDString("挂起","GetProcInstPropertiesByBusinessKeyCmd_1","bos-wf-engine",new Object[0]));
			
			//当前节点名称
			resultMap.put("activityName", executionEntity.getActivityName());
			resultMap.put("entityNumber", executionEntity.getEntityNumber());
			resultMap.put("businessKey", executionEntity.getBusinessKey());
			resultMap.put("createDate", executionEntity.getCreateDate());
			resultMap.put("endTime", null);
			resultMap.put("duration", 0l);
		}else{
			HistoricProcessInstance hiProcInst = 
					commandContext.getHistoricProcessInstanceEntityManager().findLatestHistoricProcessInstanceByBusinessKey(businessKey);
			
			if(hiProcInst != null){
			    HistoricProcessInstanceEntityImpl impl = (HistoricProcessInstanceEntityImpl) hiProcInst;
				resultMap.put("processInstanceId", impl.getProcessInstanceId());
				resultMap.put("subject", impl.getSubject() == null ? "" : impl.getSubject());
				resultMap.put("startUserId", impl.getStartUserId());
				resultMap.put("billno", impl.getBillNo());
				resultMap.put("name", impl.getName() == null ? "" : impl.getName());
				// A historic instance with no end time gets an empty-string state and a null
				// label, so suspensionState holds a String in that case and an Integer otherwise.
				resultMap.put("suspensionState", impl.getEndTime() == null ? "" : Integer.valueOf(3));
				resultMap.put("suspensionStateName", (impl.getEndTime() == null ) ? 
						null : ResManager.loadKDString("结束","GetProcInstPropertiesByBusinessKeyCmd_2","bos-wf-engine",new Object[0]));
				resultMap.put("createDate", impl.getCreateDate());
				resultMap.put("activityName", impl.getActivityName());
				resultMap.put("entityNumber", impl.getEntitynumber());
				resultMap.put("businessKey", impl.getBusinessKey());
				resultMap.put("endTime", impl.getEndTime());
				resultMap.put("duration", impl.getDurationInMillis());
			}else{
				// Neither a running execution nor a historic instance exists for the key, so null
				// is returned and no partly filled map is handed back.
				return null;
			}
		}
		return resultMap;
	}
}
