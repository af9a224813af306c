package kd.bos.workflow.engine.impl.util;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;

public class TaskHelper {
   private Log log = LogFactory.getLog(this.getClass()); 
   /**
    * 更新转交日志
    * @param commandContext
    * @param taskId
    * @param terminalWay
    * @param userId
    */
   public void updateTaskHandleLogForTasks(CommandContext commandContext,Long taskId,Object terminalWay,Long userId) {
      // A null terminalWay leaves the logs unchanged. Otherwise every handle log of this task and
      // user gets the value as a string.
      if(terminalWay != null) {
         QFilter filterTaskId = new QFilter("taskId", "=", taskId);
         QFilter filterUserId = new QFilter("assigneeid", "=", userId);
         QFilter[] filters = { filterTaskId,filterUserId };
         List<TaskHandleLogEntity> taskHandleLogs = commandContext.getTaskHandleLogEntityManager().findByQueryFilters(filters);
         for(TaskHandleLogEntity taskHandleLog : taskHandleLogs) {
            taskHandleLog.setTerminalWay(String.valueOf(terminalWay));
            commandContext.getTaskHandleLogEntityManager().update(taskHandleLog);
         }
      }
   }

   /**
    * 增加修改敏感字段的日志记录
    * @param commandContext CommandContext
    * @param variables Map<String, Object>
    * @param taskEntity TaskEntity
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public  void updateOperationLogForNote(CommandContext commandContext, Map<String,Object> variables, TaskEntity taskEntity){
       // Failures are caught and only logged at debug level, so the caller's task handling
       // continues even if the logs are not updated.
       try {
           Map<String, Object> sensitiveInfo = initSensitiveFielsChangeInfo(variables,taskEntity.getBusinessKey(),taskEntity.getTaskDefinitionKey());
           // The log text goes into the note of this task's "comment" operation logs. The message
           // text goes into every comment of the task. Each is applied only when it was produced.
           if (sensitiveInfo.get("sensitiveChangeLog")!=null){
               //operationLogMgm意见日志管理类
               OperationLogEntityManager manager = commandContext.getOperationLogEntityManager();
               QFilter qFilter1 = new QFilter("taskid", "=", taskEntity.getId());
               QFilter qFilter2 = new QFilter("procinstid", "=", taskEntity.getProcessInstanceId());
               QFilter qFilter3 = new QFilter("type", "=", "comment");
               QFilter[] filters = {qFilter1, qFilter2,qFilter3};
               List<OperationLogEntity> entities = manager.findByQueryFilters(filters, manager.getSelectFields(), null);
               for(OperationLogEntity entity : entities) {
                   entity.setNote((LocaleString)sensitiveInfo.get("sensitiveChangeLog"));
                   manager.update(entity);
               }
           }
           if (sensitiveInfo.get("sensitiveChangeMsg")!=null){
               //commentEntityManager意见管理类
               CommentEntityManager commentEntityManager=commandContext.getCommentEntityManager();
               List<CommentEntity> commentEntitys=commentEntityManager.findCommentsByTaskId(taskEntity.getId());
               for(CommentEntity commentEntity : commentEntitys) {
                   commentEntity.setSensitivefieldchange((LocaleString)sensitiveInfo.get("sensitiveChangeMsg"));
                   commentEntityManager.update(commentEntity);
               }
           }
       } catch (Exception e) {
           log.debug("updateOperationLogForNote 异常："+ WfUtils.getExceptionStacktrace(e));
       }
   }
   private void buildLogInfoLikeComment(OperationLogEntity operationLog, Map<String, Object> variables, Long userId, TaskEntity taskEntity) {
      Object auditMessage = variables.get("auditMessage");
      ILocaleString message = null;
      // A Map is read as per-language texts. Any other value is used as plain text, and null
      // becomes an empty message.
      if (auditMessage instanceof Map) {
         message = LocaleString.fromMap((Map) auditMessage);
      } else {
         message = WfUtils.getMultiLangValue(auditMessage != null ? auditMessage.toString() : "");
      }
      operationLog.setNOpinion(message);
      operationLog.setResultNumber((String) variables.get("auditNumber")); 
      Object tempResult = variables.get("auditName");
      ILocaleString result = null;
      // A LocaleString is not rebuilt from the map. It is read through getLocaleStringVariable.
      if (tempResult instanceof Map && !(tempResult instanceof LocaleString)) {
         result = LocaleString.fromMap((Map) tempResult);
      } else {
         result = WfUtils.getLocaleStringVariable(variables, "auditName");
      }
      operationLog.setResultName(result);
      operationLog.setDecisionType((String) variables.get("auditType"));
      operationLog.setTerminalWay((String) variables.get("terminal"));
      //设置敏感字段记录日志记录
      Map<String, Object> sensitiveInfo = initSensitiveFielsChangeInfo(variables,taskEntity.getBusinessKey(),taskEntity.getTaskDefinitionKey());
      if (sensitiveInfo.get("sensitiveChangeLog")!=null){
         operationLog.setNote((LocaleString)sensitiveInfo.get("sensitiveChangeLog"));
      }
      // This note is set after the sensitive-field note, so it replaces that note on a reject that
      // returns to this node. Only the string "true" matches here, not a Boolean.
      if ("reject".equals(operationLog.getDecisionType()) && "true".equals(variables.get("rejectBackToNode"))) {
         operationLog.setNote(WfMultiLangUtils.getMultiLangValue(new ILocaleString[] {
               WfUtils.getPromptWordLocaleString("驳回后再次提交时直接回到本节点", "TaskHelper_35", "bos-wf-engine")}));
      }
      // An "assignee" variable takes precedence over looking up userId. Blank values leave the
      // assignee unset. A value that is neither ILocaleString nor String sets nothing, and userId
      // is then not used.
      if (WfUtils.isNotEmptyString(variables.get("assignee"))) {
         Object obj = variables.get("assignee");
         if (obj instanceof ILocaleString && !WfUtils.isEmpty(((ILocaleString) obj).toString())) {
            operationLog.setAssignee((ILocaleString) obj);
         } else if (obj instanceof String) {
            ILocaleString localStr = new LocaleString();
            localStr.setLocaleValue((String) obj);
            if (!WfUtils.isEmpty(localStr.toString())) {
               operationLog.setAssignee(localStr);
            }
         }
      } else if (userId != null && userId > 0) {
         ILocaleString userName = WfUtils.findUserName(userId);
         if (userName != null && !WfUtils.isEmpty(userName.toString())) {
            operationLog.setAssignee(userName);
         }
      }
   }
   /**
    * Walks the history backwards from currentActInstId to the nearest real predecessor nodes and
    * appends them to lastNodes, which is both filled in place and returned. Pass-through nodes are
    * not collected; the walk recurses past them instead.
    */
   public List<HistoricActivityInstanceEntity> loopAdjacentNode(List<HistoricActivityInstanceEntity> lastNodes,  
         Long processInstanceId, Long currentActInstId) {  
      HistoricActivityInstanceEntityManager hisActivityManager = Context.getCommandContext().getHistoricActivityInstanceEntityManager();  
      List<HistoricActivityInstanceEntity> lastSeqFlows = hisActivityManager.findByTargetId(processInstanceId, currentActInstId);  
      // A Yunzhijia task can have no incoming flow record. In that case its source element record
      // is added, so the walk goes on from the node that called it out. This requires the list
      // returned by findByTargetId to accept additions.
      if(WfUtils.isEmptyForCollection(lastSeqFlows)) {
      	  HistoricActivityInstanceEntity entity = hisActivityManager.findById(currentActInstId);
      	  if(entity != null && (BpmnModelUtil.instanceofYunzhijiaTask(entity.getActivityType()))) {
      		lastSeqFlows.add(hisActivityManager.findById(entity.getSourceElementId()));//根据呼出节点来查找前面节点
      	   }
         }
      for (HistoricActivityInstanceEntity seqFlow : lastSeqFlows) {  
         // Any incoming entry that is not a sequence flow ends the whole walk at once. Incoming
         // flows after it in the list are not visited.
         if(!"SequenceFlow".equalsIgnoreCase(seqFlow.getActivityType()) 
        		 ||( "StartSignalEvent".equalsIgnoreCase(seqFlow.getActivityType()))){  
            return lastNodes;  
         }  
         HistoricActivityInstanceEntity activity = hisActivityManager.findById(seqFlow.getSourceElementId());  
         if(activity != null) {
            boolean loop = false;  
            if("byAuto".equals(activity.getExecutionType()) 
                  && BpmnModelUtil.instanceofAuditTask(activity.getActivityType())) {
               // An auto-audit node that has an assignee counts as a real node. One without an
               // assignee is skipped as pass-through unless the next check holds.
               if(WfUtils.isEmpty(activity.getAssigneeId())) {
                  BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null, processInstanceId);
                  AuditTask autoAuditTask = (AuditTask)bpmnModel.getFlowElement(activity.getActivityId());
                  // loop stays false only when the auto decision on match is a reject and the
                  // participant acts as auto auditor. Such a node is kept as a predecessor; every
                  // other assignee-less auto-audit is skipped.
                  loop = autoAuditTask.getAutoAudit() != null
                        && "reject".equalsIgnoreCase(BpmnModelUtil.getDecisionType(autoAuditTask, autoAuditTask.getAutoAudit().getAutoDecisionWhenMatch()))
                        && autoAuditTask.getAutoAudit().getParticipantAsAutoAuditor() ?
                              loop : Boolean.TRUE;
               }
            }
            else {
               // These node kinds and execution types never count as a predecessor, so the walk
               // continues through them.
               loop = "skip".equals(activity.getExecutionType()) || 
                     BpmnModelUtil.instanceofAutoTask(activity.getActivityType()) || 
                     BpmnModelUtil.instanceofNotifyTask(activity.getActivityType()) ||
                     BpmnModelUtil.isInstanceof(activity.getActivityType(), "WaitTask") ||
                     "InclusiveGateway".equals(activity.getActivityType())  ||
                     BpmnModelUtil.isInstanceof(activity.getActivityType(), "SubProcess")  ||
                     //排除子流程（会签等）
                     BpmnModelUtil.instanceofSSCApprover(activity.getActivityType())||
                     BpmnModelUtil.instanceofSSCImageUpload(activity.getActivityType()) ||
                     "jump".equals(activity.getExecutionType())
                     ; 
            }
            if(loop) {
               loopAdjacentNode(lastNodes, processInstanceId, activity.getId());
            } else if (isRejectActivity(activity)) { // 驳回
               String activityId = activity.getActivityId();
               Date createDate = activity.getCreateDate();
               List<HistoricActivityInstanceEntity> rejectNodes = getBackRejectNode(processInstanceId, activityId, createDate);
               if (!rejectNodes.isEmpty()) {
                  Long id = rejectNodes.get(0).getId();
                  loopAdjacentNode(lastNodes, processInstanceId, id);
               }
            } else {
               lastNodes.add(activity);  
            }
         }  
      }  
      return lastNodes;  
   }

   /**
    * 当前节点是否为动态驳回节点
    */
   @SuppressWarnings("rawtypes")
   private boolean isRejectActivity(HistoricActivityInstanceEntity lastNode) {
      // A node counts as a reject target only if the first comment of its task is a reject and its
      // id appears in that task's "nextNodeId" variable. Yunzhijia nodes use their parent task for
      // this check; audit nodes use their own task. Other node types always give false.
      if (lastNode != null) {
         Long taskId = null;
         String curNodeId = lastNode.getActivityId();
         if (BpmnModelUtil.instanceofYunzhijiaTask(lastNode.getActivityType())) {
            taskId = lastNode.getParentTaskId();
         } else if (BpmnModelUtil.instanceofAuditTask(lastNode.getActivityType())) {
            taskId = lastNode.getTaskId();
         }
         if (WfUtils.isNotEmpty(taskId)) {
            // 获取当前节点意见，判断意见是否是驳回
            CommentEntityManager commentEntityManager = Context.getCommandContext().getCommentEntityManager();
            List<CommentEntity> list = commentEntityManager.findCommentsByTaskId(taskId);
            if (list != null && !list.isEmpty() && "reject".equals(list.get(0).getDecisionType())) {
               // 获取变量，获取驳回回退节点，判断当前节点是否是回退节点
               HistoricVariableInstanceEntity task = Context.getCommandContext().getHistoricVariableInstanceEntityManager()
                     .findHistoricVariableInstancesByTaskIdAndVarName(taskId, "nextNodeId");
               if (task != null && task.getValue() != null) {
                  String value = (String) task.getValue();
                  // "nextNodeId" holds comma-separated node ids. For example "a,B" matches a
                  // curNodeId of "b", because the comparison ignores case.
                  for (String nid : value.split("\\,")) {
                     if (curNodeId.equalsIgnoreCase(nid)) {
                        return true;
                     }
                  }
               }
            }
         }
      }
      return false;
   }
   
   public List<HistoricActivityInstanceEntity> getBackRejectNode(Long processInstanceId, String activityId, Date createDate) {
      HistoricActivityInstanceEntityManager hisActivityManager = Context.getCommandContext().getHistoricActivityInstanceEntityManager();
      QFilter proFilter = new QFilter("processinstanceid", "=", processInstanceId);
      // The strict "<" leaves out the instance that was created at createDate itself, so only
      // earlier runs of the activity are returned.
      QFilter dateFilter = new QFilter("createdate", "<", createDate);
      QFilter actFilter =  new QFilter("activityid", "=", activityId);
      return hisActivityManager.findByQueryFilters(new QFilter[] {proFilter,dateFilter,actFilter}, "", "createdate desc");
   }
   /**
    * 删除传阅待办、业务PersonQueueIdentityLink、历史PersonQueueHiIdentityLink、
    *  业务被呼回任务的DynamicCallBackRule、业务被呼回任务的DynamicCallBackRuleHi
    * @param commandContext
    * @param tasks
    */
   public void deleteUndealCoordinateTask(CommandContext commandContext,List<TaskEntity> tasks){
      if (CollectionUtils.isEmpty(tasks)){
         return;
      }
      for (TaskEntity task : tasks) {
         // Only Yunzhijia tasks are handled, and only the users linked to them as "coordinate".
         // The to-do entries are removed first, then the runtime and historic identity links, then
         // the rule-task relations. All of these are limited to this task and these users.
         if ("YunzhijiaTask".equals(task.getCategory())
               && !CollectionUtils.isEmpty(task.getIdentityLinks())) {
            List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
            List<Long> userIds = new ArrayList<Long>(identityLinks.size());
            for (IdentityLinkEntity identityLink : identityLinks) {
               if ("coordinate".equals(identityLink.getType())) {
                  userIds.add(identityLink.getUserId());
               }
            }
            //删除待办
            if (!userIds.isEmpty()) {
               Long taskId = task.getId();
               //需要删除无流程的coordinate数据
               QFilter taskFilter = new QFilter("taskid", "=", taskId);
               QFilter typeFilter = new QFilter("type", "=", "coordinate");

               //1.删除PersonQueueIdentityLink
               commandContext.getMessageService().deleteToDo(taskId, userIds);
               QFilter userFilter = new QFilter("userid", "in", userIds);
               commandContext.getIdentityLinkEntityManager().deleteByFilters(new QFilter[] {taskFilter, typeFilter, userFilter});
               // 2.删除PersonQueueHiIdentityLink
               commandContext.getHistoricIdentityLinkEntityManager().deleteByFilters(new QFilter[] {taskFilter, typeFilter, userFilter});
               
               userFilter = new QFilter("userid", "in", userIds);
               QFilter ruleTypeFilter = new QFilter("ruletype", "=", "coordinate");
               commandContext.getRuleTaskRelationEntityManager().deleteByFilters(new QFilter[] {taskFilter, ruleTypeFilter, userFilter});
            }
         }
      }
   }

   /**
    * 获取非异步用户抄送待办需要补偿数据
    * @param taskEntity
    * @param quantitySummary 待办操作类型 对应消息数，已办数，抄送待办数
    */
   public void gatherAsyncCompensationData(TaskEntity taskEntity,QuantitySummary quantitySummary){
      if (taskEntity==null){
         return;
      }
      List<TaskEntity> taskEntities=new ArrayList<>();
      taskEntities.add(taskEntity);
      MessageQuantitySummaryServcie service= MessageServiceUtil.getMessageQuantitySummaryService();
      // The diff is recorded against the user of the current request, not against the task's
      // assignee.
      service.gatherDiffData(RequestContext.get().getUserId(),taskEntities,quantitySummary);
   }
   public void gatherAsyncCompensationData(TaskEntity taskEntity){
      if (taskEntity==null){
         return;
      }
      List<TaskEntity> taskEntities=new ArrayList<>();
      taskEntities.add(taskEntity);
      gatherAsyncCompensationData(taskEntities);
   }
   /**
    * 获取非异步用户抄送待办需要补偿数据
    * @param taskEntities
    */
   public void gatherAsyncCompensationData(List<TaskEntity> taskEntities) {
      // This overload always uses MINUS and does not check for a null list.
      MessageQuantitySummaryServcie service= MessageServiceUtil.getMessageQuantitySummaryService();
      service.gatherDiffData(RequestContext.get().getUserId(),taskEntities,QuantitySummary.MINUS);
   }

   

}
