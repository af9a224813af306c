package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.api.constants.WFAuditResultTypeEnum;
import kd.bos.workflow.bpmn.model.AutoAudit;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.agenda.AbstractOperation;
import kd.bos.workflow.engine.impl.agenda.ContinueProcessOperation;
import kd.bos.workflow.engine.impl.agenda.callback.PlanAutoAuditOperationCallback;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.relservice.BusinessLogicServiceHelper;

public class TaskHelper {
    
    private Log log = LogFactory.getLog(this.getClass());

	
	public void doAutoAudit(ExecutionEntity exec, AutoAudit autoAudit, DecisionOption autoDecision, ILocaleString opinion, ILocaleString assigneeName, boolean isAuto){
        String activityId = exec.getCurrentActivityId();
        Map<String, Object> variables = getAutoAuditVariables(exec, autoDecision);
        
        JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(exec.getProcessInstanceId());
        // A given opinion wins. Otherwise the node's translated text is used, falling back to the
        // plain configured opinion.
        if (WfUtils.isNotEmpty(opinion)) { // 自定义意见不为空时，优先使用自定义意见
            variables.put("auditMessage", opinion);
        } else {
            ILocaleString multiValue = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, String.format("%s.autoAudit.autoOpinionWhenMatch", activityId), autoAudit.getAutoOpinionWhenMatch());
            variables.put("auditMessage", ((multiValue != null) ? multiValue : WfUtils.getMultiLangValue(autoAudit.getAutoOpinionWhenMatch())));
        }
        ILocaleString multiValue = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, String.format("%s.autoAudit.processHandler", activityId), autoAudit.getProcessHandler());
        variables.put("assignee", ((multiValue != null) ? multiValue : WfUtils.getMultiLangValue(autoAudit.getProcessHandler())));
        putRejectVariables(exec, autoDecision, variables);
        putTerminateVariable(exec, autoDecision, variables);
        // This stays -1 unless participants act as the auto auditor.
        Long assigneeId = -1L;
        // A given handler name overrides the configured handler set just above, so this must
        // follow it.
        if(WfUtils.isNotEmpty(assigneeName)) {
        	//指定了处理人名称时，覆盖默认处理人
        	variables.put("assignee", assigneeName);
        }
        if (Boolean.TRUE.equals(autoAudit.getParticipantAsAutoAuditor())) {
            //参与人作为自动审批人
            assigneeId = participantAsAutoAuditor(exec, assigneeId, variables);
        } else {
        	participantNotAsAutoAuditor(exec, variables);
        }
        // A manual call drops the autoAudit flag. An automatic one records the activity id under
        // expireAutoAudit.
        if (!isAuto) {
            variables.remove("autoAudit");
        } else {
            variables.put("expireAutoAudit", activityId);
        }
        log.debug(String.format(WFMultiLangConstants.getAutoTaskInfo(), exec.getCurrentTaskId(), assigneeId));
        AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
        // Inside a continuing process operation, the audit is deferred to a callback that runs
        // after the operation. Otherwise it runs at once.
        if(agendaOperation instanceof ContinueProcessOperation) {
        	((ContinueProcessOperation) agendaOperation).getCallbacks().add(new PlanAutoAuditOperationCallback(exec, exec.getCurrentTask(), variables, assigneeId));
        } else {
        	// The engine's configured helper is used rather than this instance, so a replaced
        	// helper also handles the audit.
        	TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
        	taskHelper.autoAudit(exec, (TaskEntity)exec.getCurrentTask(), variables, assigneeId);
        }
    }
	
	public boolean isStarterSameAsAuditor(TaskEntity task) {
		CommandContext commandContext = Context.getCommandContext();
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(),task.getProcessInstanceId());
		if (Boolean.TRUE.equals(process.getAutoAuditWhenSamePerson())) {
		    ExecutionEntity execution = (ExecutionEntity) task.getExecution();
		    TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
		    // A task reached by rejection never counts as a same-person auto audit.
		    boolean isReject = taskHelper.isRejectTask(execution.getProcessInstanceId(),execution.getCurrentActInstId(),task.getTaskDefinitionKey());
		    if (isReject) {
		        return false;
            }
			List<HistoricIdentityLinkEntity> entities = commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskId(task.getId());
			List<HistoricIdentityLinkEntity> approverEntities=new ArrayList<HistoricIdentityLinkEntity>(entities.size());
			List<HistoricIdentityLinkEntity> trusteeEntities=new ArrayList<HistoricIdentityLinkEntity>(entities.size());
			Set<Long> trusteeIds=new HashSet<Long>();
			List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
			// Users on current links that carry a delegate id are treated as trustees. Their
			// historic links are checked separately from the other approvers.
			for(IdentityLinkEntity identityLink:identityLinks) {
                if(WfUtils.isNotEmpty(identityLink.getDelegateId())) {
                    trusteeIds.add(identityLink.getUserId());
                }
            }
			for(HistoricIdentityLinkEntity entity:entities) {
			    if(trusteeIds!=null&&!trusteeIds.isEmpty()&&trusteeIds.contains(entity.getUserId())) {
			        trusteeEntities.add(entity);
			    }else {
			        approverEntities.add(entity);
			    }
			}
			if (entities == null || entities.isEmpty()) {
				return false;
			}
			for (HistoricIdentityLinkEntity entity : approverEntities) {
				if ("participant".equals(entity.getType())
						&& task.getStarterId().equals(entity.getUserId())) {
					return true;
				}
			}
			// Trustee links only count when trust handling is switched off.
			if(!WfConfigurationUtil.isTrustHandle()) {
			    for(HistoricIdentityLinkEntity entity:trusteeEntities) {
                    if ("participant".equals(entity.getType())
                            && task.getStarterId().equals(entity.getUserId())) {
                        return true;
                    }
                }
			}
		}
		return false;
	}
	
	public void quickCompleteTask(TaskEntity task,boolean batch) {
		CommandContext commandContext = Context.getCommandContext();
		if(task!=null) {
			// The task is handled as the current request user, whose id must parse as a long. A
			// null task is ignored.
			commandContext.getMessageService().dealToDo(task, Long.parseLong(RequestContext.get().getUserId()),batch);
		}
	}
	
	public void quickBatchCompleteTask(List<TaskEntity> tasks,Long userId, boolean async) {
		if (tasks == null || tasks.isEmpty()) {
			return;
		}
		CommandContext commandContext = Context.getCommandContext();
		commandContext.getMessageService().batchDealToDo(tasks, userId, async);
	}
	
	public void planCompensationTaskJob(TaskEntity task, Map<String, Object> variables) {
        CommandContext commandContext = Context.getCommandContext();
        JobEntity job = commandContext.getJobManager().createCompensationTaskJob(task, variables);
        commandContext.getJobManager().scheduleAsyncJob(job);
    }
	
	public void planBatchCompensationTaskJob(List<TaskEntity> tasks, Map<String, Object> variables) {
		if(tasks==null||tasks.isEmpty()) {
			return;
		}
		CommandContext commandContext = Context.getCommandContext();
		JobManager jobManager = commandContext.getJobManager();
		JobEntityManager jobEntityManager=commandContext.getJobEntityManager();
		try (TraceSpan tracer = Tracer.create("WF_JOB", WfTracerHelper.wrapTagValue("planBatchCompensationTaskJob"))){
			JobEntity job=null;
			List<JobEntity> jobs=new ArrayList<>(0);
			for(TaskEntity task:tasks) {
				// The shared variables map gets taskSource from the first task with a non-null
				// source. Every job is built from this same map, and the caller's map is changed.
				if (variables.get("taskSource") == null) {
					variables.put("taskSource", task.getSource());
				}
				job = jobManager.createCompensationTaskJob(task, variables);
				// Each job is inserted one by one but scheduled in a single batch after the loop.
				jobEntityManager.insert(job);
				jobs.add(job);
			}
			commandContext.getJobManager().batchScheduleAsyncJob(jobs);
		} 
	}

	public static Object getHandledStatusDesc(String code) {
		// Codes are matched case-insensitively. Any other code, including null, gets the generic
		// handled text.
		if (WFAuditResultTypeEnum.approve.getValue().equalsIgnoreCase(code)) {
			return ResManager.loadKDString("已同意", "TaskHelper_11", "bos-wf-engine",
					new Object[0]);
		} else if (WFAuditResultTypeEnum.reject.getValue().equalsIgnoreCase(code)) {
			return ResManager.loadKDString("已驳回", "TaskHelper_12", "bos-wf-engine",
					new Object[0]);
		} else if (WFAuditResultTypeEnum.terminate.getValue().equalsIgnoreCase(code)) {
			return ResManager.loadKDString("已终止", "TaskHelper_13", "bos-wf-engine",
					new Object[0]);
		}
		return ResManager.loadKDString("已处理", "TaskHelper_14", "bos-wf-engine", new Object[0]);
	}
	
	public boolean isValidate(TaskEntity task, Map<String, Object> variable) {
		String auditType = (String) variable.get("auditType");
		// This throws for a suspended or frozen task before any validation runs.
		validateTaskStatus(task.getBillNo(), task.getSuspensionState(), String.valueOf(task.isActive()));
        String validateOp=TaskBehaviorUtil.getValidateOpByAuditTypeForTask(task.getValidateOperation(), auditType, task.getCategory());
        // With no validate operation for this audit type, the task passes.
        if (WfUtils.isNotEmpty(validateOp)) {
        	if(ExternalInterfaceUtil.isValidValue(validateOp)) {
        		//校验接口的规则：传入DynamicObject，返回bool值表示校验是否成功
            	DynamicObject billInfo = (DynamicObject) BusinessDataServiceHelper.loadSingle(task.getBusinessKey(), task.getEntityNumber());
    			return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, validateOp);
        	}else {
        		//校验插件的规则：返回OperationResult，表示成功或失败
            	Map<String, String> tmp = new HashMap<>();
    	        // Null variables are dropped and the rest are stringified. The fixed keys below
    	        // overwrite any variable with the same name.
    	        for (Map.Entry<String, Object> entry : variable.entrySet()) {
    	        	String key=entry.getKey();
    	        	Object obj=entry.getValue();
    	        	if (obj != null) {
					tmp.put(key, obj.toString());
    	        	}
    	        }
    	        tmp.put("entitynumber", task.getEntityNumber());
    	        tmp.put("businesskey", task.getBusinessKey());
    	        tmp.put("taskid", task.getId().toString());
    	        tmp.put("ignoreIdempotent", String.valueOf(true));
    			OperationResult ret = BusinessLogicServiceHelper.invokeOperationService(validateOp, task.getEntityNumber(), new Object[] { task.getBusinessKey() }, tmp,task,task.getExecution());
    			return ret.isSuccess();
        	}          
        }
		return true;
	}
	
    public static void validateTaskStatus(String billNo ,String suspensionstate, String active) {
        // The suspension check comes first, so a task that is both suspended and inactive reports
        // suspended.
        if (!ManagementConstants.ACTIVE.getStateCode().equalsIgnoreCase(suspensionstate)) {
            throw new KDBizException(String.format(ResManager.loadKDString("任务“%s”为挂起状态，不能提交，请稍后再试或联系管理员。", "TaskHelper_17", "bos-wf-engine",new Object[0]), billNo));
        }else if ("false".equalsIgnoreCase(active)) {
            throw new KDBizException(String.format(ResManager.loadKDString("任务“%s”为冻结状态，不能提交，请稍后再试或联系管理员。", "TaskHelper_18", "bos-wf-engine",new Object[0]), billNo));
        }
    }
    
    public void calcCompositeTask(DelegateExecution execution,UserTask userTask,List<Long> userIds,Map<String, IdentityLinkEntity> identityLinkMap) {
		CommandContext commandContext = Context.getCommandContext();
		Long proInstId=execution.getProcessInstanceId();
        Map<String, NodeForkJoinModel> models = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(),proInstId).getForkJoinModels();
        NodeForkJoinModel model = models.get(userTask.getId());
		// Folding only applies to nodes inside a fork. Without a latest fork node, the links are
		// left untouched.
		if(model!=null&&WfUtils.isNotEmpty(model.getLatestForkNode())) {
			String forkNodeId=model.getLatestForkNode();
			// The user ids are passed as a parenthesised list, for example [1, 2] becomes "(1,2)".
			Map<String, Map<String, Object>> userSameInfo=commandContext.getTaskEntityManager().findTasksByProInstIdAndUserId(proInstId,"("+WfUtils.listToString(userIds, ",")+")");
            if (!userSameInfo.isEmpty()) {
				IdentityLinkEntityManager ilkManager=commandContext.getIdentityLinkEntityManager();
				HistoricIdentityLinkEntityManager hilkManager=commandContext.getHistoricIdentityLinkEntityManager();
				for (Map.Entry<String, Map<String, Object>> entry : userSameInfo.entrySet()) {
	                String userString=entry.getKey();
	                Map<String, Object> tmp=entry.getValue();
	                String actId=(String)tmp.get("actId");
	                if (WfUtils.isNotEmpty(actId)) {
	    				NodeForkJoinModel tmpModel = models.get(actId);  		                                                         
	                    boolean flag=true;      
	                    int i=0;
	                    // This climbs the fork chain for at most 50 steps, so the loop always ends
	                    // even if the models form a cycle. Here flag turning false means the other
	                    // task shares the same latest fork node.
	                    while (tmpModel!=null&&WfUtils.isNotEmpty(tmpModel.getLatestForkNode())&&flag&&i<50) {
	                    	i++;
	                    	if(forkNodeId.equals(tmpModel.getLatestForkNode())) {
	                    		flag=false;
	                    	}else {
	                    		tmpModel=models.get(tmpModel.getNodeId());
	                    	}                                	
	                    }
	                    if(!flag) {
	                    	IdentityLinkEntity ile=identityLinkMap.get(userString);
							if(ile!=null) {
								Boolean isDisplay=ile.isDisplay();
								Long  compositeTaskId=(Long)tmp.get("taskId");                       	
								// With no composite task id, the link keeps its existing display
								// flag. Otherwise it is folded onto that task and hidden.
								if(!WfUtils.isEmpty(compositeTaskId)) {
									ile.setCompositeTaskId(compositeTaskId);
									isDisplay=false;
								}
				                ile.setDisplay(isDisplay);
				                ilkManager.update(ile);
				                HistoricIdentityLinkEntity hile=hilkManager.findById(ile.getId());
				                if(hile!=null) {
				                	hile.setCompositeTaskId(ile.getCompositeTaskId());
				                	hile.setDisplay(isDisplay);
				                	hilkManager.update(hile);
				                }
							}
	                    }
	                }          
	            }
            }				
		}
    }

	public void voteNewCompiTask(DelegateExecution execution,boolean jump) {
	    Long parentTaskId = null;
	    CommandContext commandContext = Context.getCommandContext();
	    HistoricIdentityLinkEntityManager hilkManager=commandContext.getHistoricIdentityLinkEntityManager();
	    HistoricTaskInstanceEntityManager hiTaskMgr= commandContext.getHistoricTaskInstanceEntityManager();
	    // A jump treats the current task itself as the parent. Every other operation uses the
	    // parent of the current task.
	    if(jump) {
	        parentTaskId = execution.getCurrentTask().getId();//跳转操作
	    }else {
	        parentTaskId = ((TaskEntity)execution.getCurrentTask()).getParentTaskId();//其余非跳转操作
	    }
	    if(WfUtils.isNotEmpty(parentTaskId)) {
	        //拿到所有被删除的活动任务
	        QFilter parentTaskIdFilter = new QFilter("parentTaskId", "=", parentTaskId);
	        // Only unfinished child tasks are collected. A null end time marks the tasks being
	        // removed together with the parent.
	        QFilter endtimeFilter = new QFilter("endTime", "is null", null);
	        List<HistoricTaskInstanceEntity> hiChildTasks = hiTaskMgr.findByQueryFilters(new QFilter[]{parentTaskIdFilter,endtimeFilter});
	        List<Long> passiveDeleteTaskIds=new ArrayList<>(hiChildTasks.size());
	        Set<String> pdts = new HashSet<String>(hiChildTasks.size());
	        for(HistoricTaskInstanceEntity ht : hiChildTasks) {
	            pdts.add(String.valueOf(ht.getId()));
	            passiveDeleteTaskIds.add(ht.getId());
	        }
	        if(!passiveDeleteTaskIds.isEmpty()) {
	            //设置删除缓存
	            String proInstIdStr=String.valueOf(execution.getProcessInstanceId());
	            String[] cachedDeletedTaskIds=pdts.toArray(new String[0]);
	            // The ids go into the deleted cache before the links are read, so the survivor
	            // filter below already sees the tasks being removed in this command.
	            setDeletedCache(execution.getProcessInstanceId(),cachedDeletedTaskIds);
	            // The current task is kept out of the lookup, so links already composited onto it
	            // are not reassigned.
	            passiveDeleteTaskIds.remove(execution.getCurrentTask().getId());
	            //查询复合到这些任务上的参与人
	            QFilter filter = new QFilter("compositetaskid", "in", passiveDeleteTaskIds);
	            List<IdentityLinkEntity> identLinks = commandContext.getIdentityLinkEntityManager().findByQueryFilters(new QFilter[] {filter});
	            //进行数据过滤，只拿未被删除数据
	            List<IdentityLinkEntity> surviveLinks = new ArrayList<>();
	            // If no deleted ids are cached for the instance, every found link counts as a
	            // survivor.
	            if(WfCacheHelper.getDeletedTaskIds(proInstIdStr)!=null) {
	                List<String> deleteTasks= Arrays.asList(WfCacheHelper.getDeletedTaskIds(proInstIdStr));
	                for(IdentityLinkEntity i : identLinks) {
	                    if(!deleteTasks.contains(String.valueOf(i.getTaskId()))) {
	                        surviveLinks.add(i);
	                    }
	                }
	            }else {
	                surviveLinks = identLinks;
	            }
	            //获取需要进行的替换的候选任务
	            Map<String,Long> newCompiTaskIds=new HashMap<>();
	            // Links whose task has a parent task id claim the new host slot for their old
	            // composite id first. If several do, the last one wins because put overwrites.
	            for(IdentityLinkEntity i : surviveLinks){
	            	if(WfUtils.isNotEmpty(i.getParenttaskid())) {
	                    newCompiTaskIds.put(String.valueOf(i.getCompositeTaskId()), i.getTaskId());
	            	}
	            }
	            //将未被删除的参与人的复合任务ID更新为新的复合任务ID
	            for(IdentityLinkEntity i : surviveLinks) {
	                String oldCompiTaskId=String.valueOf(i.getCompositeTaskId());
	                Long newCompiTaskId=newCompiTaskIds.get(oldCompiTaskId);//获取新的复合任务id
	                if(WfUtils.isEmpty(newCompiTaskId)){
	                    newCompiTaskId=i.getTaskId();//使用当前id
	                    newCompiTaskIds.put(oldCompiTaskId, newCompiTaskId);
	                }
	                Boolean isDisplay=i.isDisplay();
	                if(i.getTaskId().equals(newCompiTaskId)) {
	                    // A composite id of 0 marks the link as the host that other links fold
	                    // onto, so it must stay visible.
	                    i.setCompositeTaskId(0L);//新的复合候选任务的id则是0
	                    isDisplay=true;
	                }else {
	                    i.setCompositeTaskId(newCompiTaskId);
	                    isDisplay=false;
	                }
	                i.setDisplay(isDisplay);
	                commandContext.getIdentityLinkEntityManager().update(i);
	                // The historic link is kept in step with the runtime link. A missing historic
	                // row is skipped rather than failing.
	                HistoricIdentityLinkEntity hile=hilkManager.findById(i.getId());
	                if(hile!=null) {//更新历史
	                    hile.setCompositeTaskId(i.getCompositeTaskId());
	                    hile.setDisplay(isDisplay);
	                    hilkManager.update(hile);
	                }
	            }
	        }
	    }
	}

    /**
     * The cached ids are removed whether the command closes normally or fails, so they only live
     * for the current command.
     */
    public static void setDeletedCache(Long procinstanceId,String[] taskIds) {
        String proInstIdStr=String.valueOf(procinstanceId);
        WfCacheHelper.addDeletedTaskIds(proInstIdStr, taskIds);
        Context.getCommandContext().addCloseListener(new DefaultCommandContextCloseListener("updateDeleteTaskId") {
            public void closed(CommandContext commandContext) {
            	WfCacheHelper.removeDeletedTaskIds(proInstIdStr, taskIds);  
            }
            
            public void closeFailure(CommandContext commandContext) {
            	WfCacheHelper.removeDeletedTaskIds(proInstIdStr, taskIds);      
            }
        });
        
    }
}
