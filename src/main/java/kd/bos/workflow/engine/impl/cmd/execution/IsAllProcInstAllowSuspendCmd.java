/*
 * Decides whether a batch of executions may all be suspended. It loads the executions whose ids
 * appear in the given list. It returns false as soon as one is a BizFlow process or already
 * carries the SUSPENDED state code, and both comparisons ignore case. Ids that match no execution
 * are never checked, so a list with no matches yields true.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 *
 *  是否允许暂停流程实例(MANAGER)，根据流程类型来判断
 *	1、工作协同流程不允许暂停
 *	2、已经是暂停状态的流程实例不允许重复暂停
 *	3、单据流程和审批流程允许暂停
 */
public class IsAllProcInstAllowSuspendCmd implements Command<Boolean>,Serializable{

	private static final long serialVersionUID = 8776210176379889385L;

	//流程实例id集合
    private List<Long> executionIds;
    
	public IsAllProcInstAllowSuspendCmd(List<Long> executionIds) {
        this.executionIds = executionIds;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
    	
    	return this.allProcInstAllowSuspend(commandContext);
    }
    
    
    private boolean allProcInstAllowSuspend(CommandContext commandContext){
    	
    	//如果有一个实例有不允许暂停的情形则返回false
    		boolean allProcInstAllowSuspend = true;
            
    		// executionIds must not be null, because toArray is called on it directly.
    		QFilter filter1 = new QFilter("id", "in", executionIds.toArray());
            
            QFilter[] qFilters = { filter1 };
            List<ExecutionEntity> execs = commandContext.getExecutionEntityManager().findByQueryFilters(qFilters);
            //遍历流程实例集合，任意一个流程实例没有满足允许暂停条件则不允许全部暂停
            if(execs != null && !execs.isEmpty()){
            	for(ExecutionEntity exec : execs){
            		//1.如果任一流程类型为工作协同流程则不允许暂停;2.暂停状态的不允许重复暂停
            		if(ModelType.BizFlow.name().equalsIgnoreCase(exec.getProcessType()) ||
            				ManagementConstants.SUSPENDED.getStateCode().equalsIgnoreCase(exec.getSuspensionState())){
            			allProcInstAllowSuspend = false;
            			break;
            		}
            	}
            	
            }
    	
    	
        return allProcInstAllowSuspend;
    }
}
