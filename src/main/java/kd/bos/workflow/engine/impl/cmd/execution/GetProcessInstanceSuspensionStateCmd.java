/*
 * Checks whether a process instance has a suspended execution at the given activity. The three
 * filters match only executions already in the SUSPENDED state. The method returns that state code
 * when at least one exists and null otherwise.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 *	获取流程实例当前节点的暂停状态
 */
public class GetProcessInstanceSuspensionStateCmd implements Command<String>,Serializable {

	private static final long serialVersionUID = -8804367670139687919L;
    
    private Long procInstId;
    private String activityId;

	public GetProcessInstanceSuspensionStateCmd(Long procInstId,String activityId){
        this.procInstId = procInstId;
        this.activityId = activityId;
    }

	@Override
	public String execute(CommandContext commandContext) {
		QFilter filter1 = new QFilter("processInstanceId", "=", procInstId);
		QFilter filter2 = new QFilter("activityId", "=", activityId);
		//暂停状态
		QFilter filter3 = new QFilter("suspensionState", "=", ManagementConstants.SUSPENDED.getStateCode());
		QFilter[] filters = { filter1, filter2 ,filter3};	
		// Selects only the suspensionState field. The null third argument is passed through as is.
		List<ExecutionEntity> entities = commandContext.getExecutionEntityManager().findByQueryFilters(filters,"suspensionState", null);
		// Every matching row carries the same suspended code, so the first one is enough.
		if(entities != null && !entities.isEmpty()){
			return entities.get(0).getSuspensionState();
		}
		return null;
	}
}
