/*
 * Execution listener that schedules an asynchronous circulation job when a user task node starts
 * or ends and the node's circulation settings match the event or the handling result. notify
 * returns early for jumped or skipped activity instances, for elements that are not UserTask, and
 * when the circulation config or current task is missing. When the task has no comments, it also
 * returns unless the trigger is start; otherwise the first comment's result number is taken as the
 * handling result. getValidateCirculateResult decides whether the trigger matches.
 * planAutoCirculateJob then resolves recipients and the multilingual suggestion and schedules the
 * job, wrapping any failure in a WFCirculateParserException.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.Circulate;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.exception.WFCirculateParserException;
import kd.bos.workflow.exception.WFErrorCode;

import org.apache.commons.lang.StringUtils;

public class AutoCirculateLitstener implements  ExecutionListener  {
	
	private static final long serialVersionUID = -4177296821788027764L;

	private Log logger = LogFactory.getLog(this.getClass().getName());
	
	@Override
	public void notify(AgentExecution agentExecution)
	{
		DelegateExecution execution=(DelegateExecution)agentExecution;
		// An active command context must be bound to the thread, because it is dereferenced
		// unconditionally below.
		CommandContext commandContext=Context.getCommandContext();
		if(WfUtils.isNotEmpty(execution.getCurrentActInstId()))
		{
			HistoricActivityInstanceEntity ac=commandContext.getHistoricActivityInstanceEntityManager().findById(execution.getCurrentActInstId());	
			// Activity instances entered by a jump or skip never trigger circulation.
			if(ac!=null&&("jump".equalsIgnoreCase(ac.getExecutionType())||"skip".equalsIgnoreCase(ac.getExecutionType())))
				return;				
		}
		
        UserTask userTask = null;
		if(execution.getCurrentFlowElement() instanceof  UserTask) {
			userTask = (UserTask)execution.getCurrentFlowElement();
		}

		if(userTask == null){
			logger.debug(String.format("%s is not usertask node.", execution.getCurrentFlowElement() == null ? "null" : execution.getCurrentFlowElement().getId()));
			return;
		}
		// The current task's comments supply the handling result that is compared with the
		// trigger.
		List<CommentEntity> commentEntitys = commandContext.getCommentEntityManager().findCommentsByTaskId(execution.getCurrentTaskId());
		
		// Without a current activity instance, nothing is circulated.
		if(WfUtils.isNotEmpty(execution.getCurrentActInstId())) {
			if(userTask.getCirculateModel()!=null) {
				Circulate circulate = userTask.getCirculateModel().getCirculate();
	            TaskEntity task = ((ExecutionEntity)execution).getCurrentTask();
	            if(circulate == null || task==null) {
	                return;
	            }
	            String trigger = circulate.getTrigger();
		        String evt=null;
	            
	            if(CollectionUtils.isEmpty(commentEntitys)) {
	                if("start".equals(trigger)) {
	                    ;//触发器为启动时，通过start进入
	                } else {
	                    return;
	                }
	            } else {
	            	// Only the first comment's result number is used as the handling result.
	            	evt = commentEntitys.get(0).getResultNumber();
	            }
        		// Defaults to the node's task id; for a YunzhijiaTask it may be replaced below by
        		// a child task id.
        		Long taskId = task.getId();
                if("YunzhijiaTask".equals(userTask.getType())){
                	// 云之家审批节点：取当前用户处理的子任务
                	QFilter q1 = new QFilter("processInstanceId", "=", task.getProcessInstanceId());
                	QFilter q2 = new QFilter("parenttaskid", "=", task.getId());
                	QFilter[] qFilters = {q1, q2};
                	// Scans the child rows of this task within the process instance; if several
                	// belong to the current user the last one read wins, and if none do, the
                	// parent task id stays.
                	DynamicObjectCollection dynObjectCollection = QueryServiceHelper.query("wf_hiactinst", "taskId, executionId, assigneeid", qFilters);
    				if(CollectionUtils.isNotEmpty(dynObjectCollection)){
						for(DynamicObject dynamicObject : dynObjectCollection){
							if(RequestContext.get().getUserId().equals(dynamicObject.getString("assigneeid"))){
								taskId = dynamicObject.getLong("taskId");
							}
						}
					}
				}
                String eventName=agentExecution.getEventName();
                if(getValidateCirculateResult(evt, eventName,userTask)) {
	            	if("start".equals(eventName)) {
						// On a start event with a start trigger, only SSCApprove nodes go on to
						// circulate.
						if("start".equals(trigger) && !"SSCApprove".equals(userTask.getType()))
							return;
	            		this.planAutoCirculateJob(commandContext, execution, taskId, userTask);
	            	} else if("end".equals(eventName)) {
	            		this.planAutoCirculateJob(commandContext, execution, taskId, userTask);
	            	}
	            }
			}
		}
	}
	
    /**
     * Worked example: eventName "end", evt "R", trigger "R" and circulate-when-match on give true;
     * eventName "end" with a blank evt gives false whatever the trigger.
     */
    private Boolean getValidateCirculateResult(String evt, String eventName, UserTask userTask) {

		/**
		 * 完成事件需有处理结果，开始事件直接满足
		 */
		Boolean IsFullItemRule = (StringUtils.isNotBlank(evt)&&"end".equals(eventName)) || "start".equals(eventName);

		/**
		 * 事件或处理结果需与触发条件一致
		 */
		CirculateModel circulateModel = userTask.getCirculateModel();
		// circulateModel is not null-checked here; notify calls this only after confirming it is
		// non-null.
		Circulate circulate = circulateModel.getCirculate();
		if(circulate != null && circulate.getTrigger() != null) {

			String trigger = circulate.getTrigger();
			Boolean eventTrigger = StringUtils.equals(eventName,trigger) || StringUtils.equals(evt,trigger);
			return circulateModel.isCirculateWhenMatch() && eventTrigger && IsFullItemRule;
		}
		// A missing circulation or trigger gives false.
		return false;
    }

	/**
	 * Order of steps: compute recipient user ids, expand the suggestion for each locale against
	 * the business object, then create the job and schedule it asynchronously; an exception at any
	 * step becomes a WFCirculateParserException with a localized message naming the bill, the node
	 * and the circulation label.
	 */
	protected void planAutoCirculateJob(CommandContext commandContext,DelegateExecution execution,Long taskId, UserTask userTask)
	{
		try {
			CirculateModel circulateModel=userTask.getCirculateModel();
			Circulate circulate=circulateModel.getCirculate();
			String businessKey=execution.getBusinessKey();
			List<ParticipantModelEntityImpl> participants=circulate.getParticipant();
			ProcessEngineConfigurationImpl processEngineConfigurationImpl = commandContext.getProcessEngineConfiguration();
			ParticipantCalculator participantCalculator=processEngineConfigurationImpl.getParticipantCalculator();
			List<Long>userIds=participantCalculator.getUserIds(businessKey, execution, participants);
			
			ILocaleString suggestion= new LocaleString();
			String suggestionMultiKey=String.format("%s.circulateModel.circulate.suggestion", userTask.getId());
			// Looks up the node's multilingual suggestion under the key "<node
			// id>.circulateModel.circulate.suggestion"; an empty result falls back to the single
			// suggestion string.
			ILocaleString suggestionExpression=BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(), suggestionMultiKey, circulate.getSuggestion()); 
    		if(WfUtils.isEmpty(suggestionExpression)) {
    			suggestionExpression= new LocaleString(circulate.getSuggestion());    			
    		}
            String key;
            DynamicObject dynamicObject=WfUtils.findBusinessObject(businessKey, execution.getEntityNumber());
            // Each locale's text is parsed as an expression against the business object and
            // execution, and the result is stored under the same locale key.
            for(Map.Entry<String, String> entry : suggestionExpression.entrySet()) 
            {
            	key=entry.getKey();
            	String suggestionParser=ExpressionCalculatorUtil.contentParser(suggestionExpression.get(key),dynamicObject,execution,true);            	
            	suggestion.setItem(key, suggestionParser);
            }
            logger.debug(String.format("自动传阅发送至异步处理：taskId：%s，userIds：%s，suggestion：%s", taskId, userIds,suggestion));
		    JobEntity circulateJob =commandContext.getJobManager().createCirculateJob((ExecutionEntity)execution,taskId,userIds, suggestion);
		    // The job is handed to the async scheduler, so the actual circulation runs outside
		    // this listener call.
		    commandContext.getJobManager().scheduleAsyncJob(circulateJob);
		}catch (Exception e) {
			String content=String.format(ResManager.loadKDString("单据“%1$s”在“%2$s”节点自动“%3$s”时，参与人或者“%4$s”意见解析出错，“%5$s”:“%6$s”。", "AutoCirculateLitstener_1", "bos-wf-engine", new Object[0]), ((ExecutionEntity)execution).getEntraBillName(),userTask.getName(),WfConfigurationUtil.getCirculationName(),WfConfigurationUtil.getCirculationName(),e.getClass().getName(),e.getMessage());
    		throw new WFCirculateParserException(e, WFErrorCode.circulateParserError(),WfConfigurationUtil.getCirculationName(),content);
		}
	}

}
