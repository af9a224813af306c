/*
 * Start-event behaviour. execute leaves the start node at once and, for no-code processes only,
 * records a detail-log entry with the starter's id, name and avatar. trigger does not leave the
 * node; it plans a synchronous continuation of the process on the agenda.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class NoneStartEventActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;

    /**
     * 作为开始结点，执行离开操作。
     */
    @Override
    public void execute(DelegateExecution execution) {
        // leave runs before the log entry is built, so the log reads the execution's current
        // activity and element as leave left them.
        leave(execution);
        // 如果是无代码流程可以记录一条已办记录
        recordNoCodeFlwoDetailLog(execution);
    }

    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        // A signal plans a synchronous continue operation for this execution on the agenda.
        Context.getAgenda().planContinueProcessSynchronousOperation((ExecutionEntity) execution);
    }
    
    /**
     * 针对无代码流程记录一条已办记录
     * @param execution
     */
    private void recordNoCodeFlwoDetailLog(DelegateExecution execution) {
    	// Only ExecutionEntity carries the process type checked next; other DelegateExecution
    	// implementations record nothing.
    	if(execution instanceof ExecutionEntity) {
    		// Processes of any type other than NoCodeFlow record nothing.
    		if(ProcessType.NoCodeFlow.name().equals(((ExecutionEntity)execution).getProcessType())) {
    			CommandContext commandContext = Context.getCommandContext();
    	        if (commandContext != null) {
    	        	DetailLogEntity detailLog = new DetailLogEntityImpl();
    	            detailLog.setProcInstId(execution.getProcessInstanceId());
    	            detailLog.setActivityId(execution.getCurrentActivityId());
    	            // The category is the current element's type, left unset when there is no
    	            // current element.
    	            if(execution.getCurrentFlowElement() != null) {
    	            	detailLog.setCategory(execution.getCurrentFlowElement().getType());
    	            }
    	            // Starter details are filled only when a starter id is present.
    	            if(WfUtils.isNotEmpty(execution.getStartUserId())) {
    	            	detailLog.setStartId(execution.getStartUserId());
    	            	Set<Long> userIds = new HashSet<Long>(1);
    	            	userIds.add(execution.getStartUserId());
    	            	Map<String, UserInfo> userInfoMap = ProcessAssistantUtil.queryUserInfos(userIds);
    	            	if (WfUtils.isNotEmptyForMap(userInfoMap)) {
    	                    // The user map is keyed by the id's string form, hence toString on the
    	                    // stored starter id.
    	                    UserInfo userInfo = userInfoMap.get(detailLog.geStartId().toString());
    	                    // A starter missing from a non-empty map gets an empty LocaleString
    	                    // name and an empty avatar; when the map is empty, both stay unset.
    	                    detailLog.setStartName(userInfo != null ? userInfo.getName() : new LocaleString());
    	                    detailLog.setStartAvatar(userInfo != null ? userInfo.getImgUrl() : "");
    	                }
    	            }
    	            // Recorded whether or not starter details were found.
    	            commandContext.getDetailLogEntityManager().recordDetailLog(commandContext, detailLog);
    	        }
    		}
    	}
    }

}
