/*
 * Applies delegation settings to taskEntity for the users in userIds. It first computes the
 * settings mapped by assignor, and it delegates the task only when a non-null setting list taken
 * from that mapping is non-empty. Both fields must be set before execute; the result is null in
 * every path, and errors are logged instead of thrown.
 */
package kd.bos.workflow.engine.impl.cmd.task.taskmodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.TaskDelegateCalculateUtil;
import kd.bos.workflow.engine.task.delegatesetting.TaskDelegateCalculateResult;

public class DelegateTaskCmd implements Command<BatchOperateResult>{
	
	private static Log logger = LogFactory.getLog(DelegateTaskCmd.class);
	protected TaskEntity taskEntity; 
	protected List<Long> userIds;
	


	
	@Override
	public BatchOperateResult execute(CommandContext commandContext) {
		
		return delegateBizTask(commandContext);
		
	}
	
	   /**
     * 委托业务待办
     */
    private BatchOperateResult delegateBizTask(CommandContext commandContext) {
    	try {
	        TaskDelegateCalculateResult taskDelegateResult =
	        		TaskDelegateCalculateUtil.getTrusteeIds(taskEntity, userIds, new ArrayList<>());
	        Map<Long, List<DelegateSettingEntity>> delegateSettingEntityMapping = taskDelegateResult.getAssignorIdAndDelegateSettingEntitys();
	        Collection<List<DelegateSettingEntity>> delegateSettingEntities = delegateSettingEntityMapping.values();
	        // Only one non-null list is inspected; delegation goes ahead when that list has at
	        // least one setting.
	        List<DelegateSettingEntity> delegate =  delegateSettingEntities.stream()
					.filter(item -> item != null).findAny().orElse(null);
	        
			if (delegate == null || delegate.isEmpty()) {//不存在委托代办任务
				return null;
			}
			
			// Delegation is given the whole assignor-to-settings mapping, not just the list
			// checked above.
			TaskDelegateCalculateUtil.taskDelegate(taskEntity, userIds, delegateSettingEntityMapping);
			
		} catch (Exception e) {
			// Errors are logged at warn level and the method still returns null, so the result
			// carries no outcome.
			logger.warn(String.format("delegateTask error:[%s]", WfUtils.getExceptionStacktrace(e)));
		}
    	
        return null;
    }
}
