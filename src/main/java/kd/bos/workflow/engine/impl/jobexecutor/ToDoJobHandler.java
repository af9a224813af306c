/*
 * Runs queued asynchronous to-do jobs: it rebuilds a message context and a to-do model from the
 * job's JSON configuration and hands them to the message-channel handler named in that
 * configuration. execute checks that the channel is registered and enabled, then branches on the
 * model's state to create, deal, delete, re-create or check a to-do, or to report that a process
 * instance started, completed or terminated. Creating a to-do first removes stale to-dos from
 * users who received the task through coordination or transfer. Check jobs may deal the to-do
 * first, depending on the retry count and on whether a schedule runs them. Failures are rethrown
 * as message-service exceptions tied to the job.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoProperty;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoState;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class ToDoJobHandler extends AbstractJobHandler {
   private static Log logger = LogFactory.getLog(ToDoJobHandler.class);
   public static final String CONTEXT = "context";
   public static final String MODEL = "model";
   public static final String SERVICE_KEY = "service";
   public static final String TYPE = "async-todo";
   public static final String SERVICETYPE = "serviceType";

   public String getType() {
      return TYPE;
   }

   /**
    * The configuration must hold the serialized context, the serialized model and the channel key
    * under the CONTEXT, MODEL and SERVICE_KEY entries.
    */
   public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
      try {
         Map<String, Object> payload = restoreContext(configuration);
         String jsonContext = (String)payload.get(CONTEXT);
         String jsonModel = (String)payload.get(MODEL);
         String service = (String)payload.get(SERVICE_KEY);
         MessageContext ctx = SerializationUtils.fromJsonString(jsonContext, MessageContext.class);
         ToDoInfo model = SerializationUtils.fromJsonString(jsonModel, ToDoInfo.class);
         logger.info(String.format("async-todo-job Id[%s], rootjobId[%s], taskId[%s] start execute", job.getId(), job.getRootJobId(), model.getTaskId()));
         MessageServiceImpl impl = (MessageServiceImpl)commandContext.getMessageService();
         // An unregistered channel fails the job, except the "sysnotice" channel, which only logs
         // a warning and ends the job without error.
         if (impl.getService(service) == null) {
            if ("sysnotice".equalsIgnoreCase(service)) {
               logger.warn(String.format("渠道[%s]不可用", service));
               return;
            }

            throw new WFMessageServiceException(null, WFErrorCode.emptyErrorCode(), String.format("%s channel is not enable", service));
         }

         // Immediate retry stays on unless the command context holds exactly Boolean.FALSE: an
         // absent attribute (null) or TRUE both give true.
         Object immeRetry = commandContext.getAttribute("immediately");
         ctx.setImmediatelyRetry(!Boolean.FALSE.equals(immeRetry));
         if (!WfConfigurationUtil.isEnabledStrandardChannel(service)) {
            logger.warn(String.format("渠道[%s]不可用", service));
            return;
         }

         // The channel key is added to the model's params before dispatch, so the handler that
         // receives the model can read which channel it is serving.
         model.getParams().put(SERVICETYPE, service);
         switch (model.getState()) {
            case NEW:
               this.createToDo(commandContext, service, ctx, model, impl);
               break;
            case DEAL:
               this.dealToDo(service, ctx, model, impl);
               break;
            case DELETE:
               this.deleteToDo(service, ctx, model, impl);
               break;
            case DELETEANDCREATE:
               this.deleteAndCreateToDo(service, ctx, model, impl);
               break;
            case ONLYCHECK:
               this.checkToDo(job, commandContext, service, ctx, model, impl);
               break;
            case COMPLETE:
               this.processCompete(service, ctx, impl);
               break;
            case TERMINATE:
               this.processTerminate(service, ctx, impl);
               break;
            case START:
               this.processStart(service, ctx, impl);
               break;
            case PROCESSRESTART:
               this.processRestart(service, ctx, impl);
         }

      } catch (WFMessageServiceException mse) {
         throw mse;
      } catch (KDException e) {
         throw ExceptionUtil.createWFMessageServiceException(job, e);
      } catch (Exception e) {
         throw ExceptionUtil.createWFMessageServiceException(job, e, WFErrorCode.messageJobHandlerException());
      }
   }

   /**
    * Nothing is sent if the wf_task row is gone. Before creating, users who already hold a to-do
    * for this task are found and their old to-do is deleted, so they do not end up with two.
    */
   private void createToDo(CommandContext commandContext, String service, MessageContext ctx, ToDoInfo model, MessageServiceImpl impl) {
      boolean exist = QueryServiceHelper.exists("wf_task", model.getTaskId());
      if (!exist) {
         logger.info(String.format("任务[%s]可能已经被删除或者被撤回.", model.getTaskId()));
      } else {
         List<Long> needCheckUserIds = this.needDeleteUserList(commandContext, model);
         if (needCheckUserIds.size() > 0) {
            // The original user list is copied because model.setUserIds is overwritten below and
            // has to be restored before the create call.
            List<Long> orignalUserIds = new ArrayList(model.getUserIds().size());
            orignalUserIds.addAll(model.getUserIds());
            // Picks the check request type from the notify type: "yunzhijiaeco" if that substring
            // occurs in it, otherwise "yunzhijia".
            String type = model.getNotifyType().indexOf("yunzhijiaeco") >= 0 ? "yunzhijiaeco" : "yunzhijia";
            List<Long> needDeleteUserIds = new ArrayList(needCheckUserIds.size());
            Iterator userIdIterator = needCheckUserIds.iterator();

            // Check each user separately; those who still hold a todo get it deleted before recreating
            while(userIdIterator.hasNext()) {
               Long checkUserId = (Long)userIdIterator.next();
               List<Long> cuIds = new ArrayList(1);
               cuIds.add(checkUserId);
               // checkUserToDo builds its requests from the model's user list, so the list is
               // narrowed to one user to get an answer for that user only.
               model.setUserIds(cuIds);
               if (this.checkUserToDo(ctx, model, type)) {
                  needDeleteUserIds.add(checkUserId);
               }
            }

            if (needDeleteUserIds.size() > 0) {
               model.setUserIds(needDeleteUserIds);
               impl.getService(service).deleteToDo(ctx, model);
            }

            model.setUserIds(orignalUserIds);
         }

         this.checkSupportQuickaggre(service, model, commandContext);
         // The notify type is set to this job's channel only now, after the check above has used
         // the model's earlier notify type to choose the request type.
         model.setNotifyType(service);
         impl.getService(service).createToDo(ctx, model);
      }
   }

   private void dealToDo(String service, MessageContext ctx, ToDoInfo model, MessageServiceImpl impl) {
      impl.getService(service).dealToDo(ctx, model);
   }

   private void deleteToDo(String service, MessageContext ctx, ToDoInfo model, MessageServiceImpl impl) {
      impl.getService(service).deleteToDo(ctx, model);
   }

   private void deleteAndCreateToDo(String service, MessageContext ctx, ToDoInfo model, MessageServiceImpl impl) {
      AbstractMessageServiceHandler handler = impl.getService(service);
      handler.deleteToDo(ctx, model);
      handler.createToDo(ctx, model);
   }

   /**
    * Returns true without contacting the channel when the task is displayed again in wf_task, or
    * when its history record has a shared-service (SSC) approver category. Otherwise it checks the
    * to-do, sometimes after dealing it, and returns false.
    */
   private boolean checkToDo(JobEntity job, CommandContext commandContext, String service, MessageContext ctx, ToDoInfo model, MessageServiceImpl impl) {
      QFilter id = new QFilter("id", "=", model.getTaskId());
      QFilter display = new QFilter("display", "=", true);
      QFilter[] filters = new QFilter[]{id, display};
      boolean exist = QueryServiceHelper.exists("wf_task", filters);
      if (exist) {
         logger.info(String.format("任务[%s]已经被重新恢复(撤回引起),原有的check作废", model.getTaskId()));
         return true;
      } else {
         // The task is looked up in the history table wf_hitaskinst because it is no longer a
         // visible runtime task; a missing record gives a null category, and the SSC test is
         // skipped.
         DynamicObject obj = BusinessDataServiceHelper.loadSingle(model.getTaskId(), "wf_hitaskinst", "category");
         String category = obj == null ? null : obj.getString("category");
         if (WfUtils.isNotEmpty(category) && BpmnModelUtil.instanceofSSCApprover(category)) {
            logger.debug(String.format("任务[%s]为共享任务不做CHECK", model.getTaskId()));
            return true;
         } else {
            Object env = commandContext.getAttribute("scheduleEnv");
            AbstractMessageServiceHandler handler = impl.getService(service);
            // The retry threshold for dealing before checking differs between scheduled and direct runs
            if (env == null) {
               // Example: with retries at 1 and no scheduleEnv the to-do is dealt and then
               // checked, but with scheduleEnv set it is only checked. A scheduled run deals first
               // only when retries exceed 3.
               if (job.getRetries() < 2) {
                  this.dealAndCheckTodo(ctx, model, handler);
               } else {
                  handler.checkTodo(ctx, model);
               }
            } else if (job.getRetries() > 3) {
               this.dealAndCheckTodo(ctx, model, handler);
            } else {
               handler.checkTodo(ctx, model);
            }

            return false;
         }
      }
   }

   private void processCompete(String service, MessageContext ctx, MessageServiceImpl impl) {
      impl.getService(service).completeProcessInstance(ctx, ctx.getProcessInstanceId());
   }

   /**
    * The "yunzhijiaup" channel reports termination as a completion; every other channel deletes
    * the process instance.
    */
   private void processTerminate(String service, MessageContext ctx, MessageServiceImpl impl) {
      if (service.equalsIgnoreCase("yunzhijiaup")) {
         impl.getService(service).completeProcessInstance(ctx, ctx.getProcessInstanceId());
      } else {
         impl.getService(service).deleteProcessInstance(ctx, ctx.getProcessInstanceId());
      }

   }

   private void processStart(String service, MessageContext ctx, MessageServiceImpl impl) {
      impl.getService(service).startProcessInstance(ctx, ctx.getProcessInstanceId());
   }

   private void processRestart(String service, MessageContext ctx, MessageServiceImpl impl) {
   }

   /**
    * Adds the "isquickagree" param only when the channel's mobile app is "cloudHub", the global
    * config value is the string "true", and the task exists and is not a business task.
    */
   private void checkSupportQuickaggre(String service, ToDoInfo todo, CommandContext commandContext) {
      MsgChannelInfo channelConfig = MessageChannelUtils.getChannelConfig(service);
      if ("cloudHub".equals(channelConfig.getMobileapp())) {
         Object quicklyAgree = MessageServiceUtil.getConfigCenterProperty("global", "yzj.quicklyAgree.precalcnextparticipant");
         if (StringUtils.isNotBlank(quicklyAgree) && Boolean.parseBoolean((String)quicklyAgree)) {
            TaskEntity task = commandContext.getTaskEntityManager().findById(todo.getTaskId());
            if (task != null && !task.isBizTask()) {
               Boolean hasNextUser = this.hasNextUser(task.getBusinessKey());
               todo.getParams().put("isquickagree", hasNextUser);
            }

         }
      }
   }

   /**
    * Returns false as soon as one next node that is not an SSCImageUploadNew user task has a users
    * list that is present but empty. A null node list, or only absent or non-empty user lists,
    * gives true.
    */
   private boolean hasNextUser(String businessKey) {
      WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
      List<Map<String, Object>> nextUserTaskNode = wfService.getTaskService().getNextUserTaskNode(businessKey);
      if (nextUserTaskNode == null) {
         return true;
      } else {
         int len = nextUserTaskNode.size();

         for(int i = 0; i < len; ++i) {
            Map<String, Object> nextNode = (Map)nextUserTaskNode.get(i);
            // Example: nodes [{users: [7]}, {users: []}] give false at the second node; a node
            // whose users entry is null does not count as empty.
            if ((!(nextNode.get("nextNode") instanceof UserTask) || !"SSCImageUploadNew".equals(((UserTask)nextNode.get("nextNode")).getType())) && nextNode.get("users") != null && ((List)nextNode.get("users")).isEmpty()) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Returns a list only when the notify type contains "yunzhijia" and the to-do type is
    * coordinate or transfer; otherwise it returns an empty list.
    */
   private List<Long> needDeleteUserList(CommandContext commandContext, ToDoInfo model) {
      List<Long> deleteUserIds = new ArrayList();
      List<Long> todoUserIds = model.getUserIds();
      String todoType = model.getTodoType();
      if (model.getNotifyType().indexOf("yunzhijia") < 0 || !todoType.equalsIgnoreCase(MessageTypeEnum.COORDINATE.getNumber()) && !todoType.equalsIgnoreCase(MessageTypeEnum.TRANSFER.getNumber())) {
         return deleteUserIds;
      } else {
         String[] types = new String[]{MessageTypeEnum.COORDINATE.getNumber(), MessageTypeEnum.TRANSFER.getNumber()};
         List<TaskHandleLogEntity> taskHandleLogList = commandContext.getTaskHandleLogEntityManager().getTaskHandleLogs(model.getTaskId(), (String)null, types);
         if (taskHandleLogList != null && taskHandleLogList.size() > 0) {
            Iterator logIterator = taskHandleLogList.iterator();

            while(logIterator.hasNext()) {
               TaskHandleLogEntity taskHandleLogEntity = (TaskHandleLogEntity)logIterator.next();
               Long assigneeId = taskHandleLogEntity.getAssigneeid();
               // Keeps assignees from the coordinate and transfer handle logs who are also to-do
               // recipients, without duplicates. Example: recipients [1,2,3] and log assignees
               // [2,2,5] give [2].
               if (!deleteUserIds.contains(assigneeId) && todoUserIds.contains(assigneeId)) {
                  deleteUserIds.add(assigneeId);
               }
            }
         }

         return deleteUserIds;
      }
   }

   private void dealAndCheckTodo(MessageContext ctx, ToDoInfo model, AbstractMessageServiceHandler handler) {
      handler.dealToDo(ctx, model);

      // Give the channel time to process the deal before checking
      try {
         Thread.sleep(5000L);
      } catch (InterruptedException e) {
         logger.error(WfUtils.getExceptionStacktrace(e));
         // The interrupt flag is restored and the check still runs, so an interrupted wait only
         // shortens the pause.
         Thread.currentThread().interrupt();
      }

      handler.checkTodo(ctx, model);
   }

   /**
    * Sends one check request per converted to-do property. Any exception, including a failed
    * request, is logged and yields false.
    */
   private boolean checkUserToDo(MessageContext ctx, ToDoInfo info, String type) {
      boolean userTodoExist = false;

      try {
         List<YzjToDoProperty> yzjToDoProperties = YunzhijiaToDoUtil.transformToDo(ctx, info, YzjToDoState.CHECK, type);
         Iterator propertyIterator = yzjToDoProperties.iterator();

         while(propertyIterator.hasNext()) {
            YzjToDoProperty yzjToDoProperty = (YzjToDoProperty)propertyIterator.next();
            JSONObject bodyData = YunzhijiaToDoUtil.buildYzjBodyData(info, yzjToDoProperty, null, YzjToDoState.CHECK, type);
            JSONObject result = YunzhijiaCommonUtil.sendHttpRequest(yzjToDoProperty, bodyData, YzjToDoState.CHECK, type);
            logger.info(String.format("使用系统配置的APPID Check！SourceId: %s, userId: %s", yzjToDoProperty.getAppId(), yzjToDoProperty.getUserid()));
            JSONObject data = result.getJSONObject("data");
            if (data != null) {
               boolean check = data.getBoolean("check");
               if (check) {
                  int dealCount = data.getIntValue("dealCount");
                  int undelCount = data.getIntValue("undelCount");
                  // A positive check with zero dealt and zero undealt counts means no to-do
                  // exists. Each later response with check true overwrites the flag, so the last
                  // such response decides the result.
                  if (dealCount == 0 && undelCount == 0) {
                     userTodoExist = false;
                  } else {
                     userTodoExist = true;
                  }
               }
            }
         }
      } catch (Exception e) {
         logger.error("check todo is fail and the msg is " + e.getMessage());
      }

      return userTodoExist;
   }
}
