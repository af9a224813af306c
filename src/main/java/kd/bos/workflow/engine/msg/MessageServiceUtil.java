package kd.bos.workflow.engine.msg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ITaskMsg;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public final class MessageServiceUtil {

    private static Log logger = LogFactory.getLog(MessageServiceUtil.class);

    public static final String FLOWASSISTS = "flowassist";

    public static final String PCAPTION = "pCaption";

    public static final String MCAPTION = "mCaption";

    public static final String EMAILTITLE = "emailTitle";

    public static final String EMAILCONTENT = "emailContent";

    /**
     * Prefix for the debug log line written whenever a URL is built, so every builder's output can
     * be found under one marker.
     */
    private static final String BUILDWEBPAGEURLPART = "buildWebPageUrl:";

    private static final String MESSAGESERVICEUTIL1 = "MessageServiceUtil_1";

    /**
     * Key read from a message channel's JSON config in getReplacedUrl; its value is either one
     * domain or a JSON map of domains.
     */
    private static final String MSGDOMAIN = "msgDomain";

    /**
     * Static helpers only; no instance is ever created.
     */
    private MessageServiceUtil() {

    }

    /**
     * Core URL builder that every task and activity variant reaches. isUserTask is unboxed, so it
     * must not be null. When it is false, empty page ids and "wf_approvalpage" are swapped for the
     * "_bac" approval pages by getRealProcessingPage and getRealProcessingMobilePage before
     * anything is appended.
     */
    public static String buildWebPageUrl(String formId, String mobileFormId, Long activityId, String businessKey, Boolean isUserTask,
                                         Long taskId, String taskType, String pCaption, String mCaption) {

        if (!isUserTask) {
            formId = getRealProcessingPage(formId);
            mobileFormId = getRealProcessingMobilePage(mobileFormId);
        }
        // Runs after the non-user-task substitution, so a conversion-operation form is redirected
        // to the fallback approval page for both kinds of node.
        if ("botp_convertop".equals(formId)) {
            formId = "wf_approvalpage_bac";
        }

        String clientUrl = UrlService.getDomainContextUrl();
        StringBuilder urlWithEncodedParams = new StringBuilder(clientUrl);

        // Adds the separator only when the context URL lacks a trailing slash, so the path is
        // joined without a doubled or missing "/".
        if (!clientUrl.trim().endsWith("/")) {
            urlWithEncodedParams.append('/');
        }
        // Each value goes through YunzhijiaCommonUtil.encode except accountId, which comes from
        // the current RequestContext and is appended as is.
        urlWithEncodedParams.append("integration/yzjShareOpen.do?")
                .append("formId=").append(YunzhijiaCommonUtil.encode(formId))
                .append("&mb_formId=").append(YunzhijiaCommonUtil.encode(mobileFormId))
                .append("&pkId=").append(YunzhijiaCommonUtil.encode(businessKey))
                .append("&src=").append(YunzhijiaCommonUtil.encode("wf"))
                .append("&accountId=").append(RequestContext.get().getAccountId());
        // A non-empty activity id wins, and taskId and type are then left out of these parameters.
        // For example, activityId 5 with taskId 9 yields an encoded activityId followed by
        // "&tId=9". With activityId null, it yields encoded taskId and type plus the same
        // "&tId=9".
        if (activityId != null && WfUtils.isNotEmpty(activityId)) {
            urlWithEncodedParams.append("&activityId=").append(YunzhijiaCommonUtil.encode(activityId.toString()));
        } else {
            if (taskId != null) {
                urlWithEncodedParams.append("&taskId=").append(YunzhijiaCommonUtil.encode(taskId.toString()));
            }
            if (taskType != null) {
                urlWithEncodedParams.append("&type=").append(YunzhijiaCommonUtil.encode(taskType));
            }
        }
        // tId is appended unencoded whenever taskId is non-empty, whichever branch ran above, so
        // links carrying an activity id still name the task. buildWebPageUrlForTaskEntity later
        // strips it for business tasks.
        if (WfUtils.isNotEmpty(taskId)) {
            urlWithEncodedParams.append("&tId=").append(taskId);
        }
        String url = urlWithEncodedParams.toString();
        logger.debug(BUILDWEBPAGEURLPART + url);
        return url;
    }


    /**
     * Process-instance variant. It starts from the shared base URL and appends the instance id
     * raw; a null id is written as the text "null" by StringBuilder.append.
     */
    public static String buildWebPageUrl(String formId, String mobileFormId, String businessKey, Boolean isUserTask,
                                         String pCaption, String mCaption, Long processInstanceId) {
        StringBuilder urlWithEncodedParams = getBaseWebPageUrl(formId, mobileFormId, businessKey, isUserTask, pCaption, mCaption);
        urlWithEncodedParams.append("&processInstanceId=").append(processInstanceId);
        String url = urlWithEncodedParams.toString();
        logger.debug(BUILDWEBPAGEURLPART + url);
        return url;
    }
    
    /**
     * Shared prefix of the URL: the fallback page substitution for non-user tasks, the slash
     * handling and the five fixed parameters. Unlike the core builder, it applies no
     * conversion-form mapping and adds no activity or task parameters. It returns the builder so
     * callers can append more.
     */
    private static StringBuilder getBaseWebPageUrl(String formId, String mobileFormId, String businessKey, Boolean isUserTask,
            String pCaption, String mCaption) {
        if (!isUserTask) {
            formId = getRealProcessingPage(formId);
            mobileFormId = getRealProcessingMobilePage(mobileFormId);
        }
        String clientUrl = UrlService.getDomainContextUrl();
        StringBuilder urlWithEncodedParams = new StringBuilder(clientUrl);
        if (!clientUrl.trim().endsWith("/")) {
            urlWithEncodedParams.append('/');
        }
        urlWithEncodedParams.append("integration/yzjShareOpen.do?")
                .append("formId=").append(YunzhijiaCommonUtil.encode(formId))
                .append("&mb_formId=").append(YunzhijiaCommonUtil.encode(mobileFormId))
                .append("&pkId=").append(YunzhijiaCommonUtil.encode(businessKey))
                .append("&src=").append(YunzhijiaCommonUtil.encode("wf"))
                .append("&accountId=").append(RequestContext.get().getAccountId());
        return urlWithEncodedParams;
    }

    public static String buildWebPageUrl(String formId, String mobileFormId, Long activityId, String businessKey, Boolean isUserTask,
                                         String pCaption, String mCaption) {
        // Passing null taskId and taskType means only an activity id can be added, and no tId is
        // written.
        return buildWebPageUrl(formId, mobileFormId, activityId, businessKey, isUserTask, null, null, pCaption, mCaption);
    }


    public static String buildWebPageUrlForTaskEntity(TaskEntity task) {
        // A withdrawn activity instance registered in the command context under the task id string
        // takes precedence. Otherwise the activity id is looked up by task through the historic
        // activity manager.
        HistoricActivityInstanceEntity activityEntity = Context.getCommandContext().getWithdrawHistActInst(String.valueOf(task.getId()));
        Long activityId = 0L;
        if (activityEntity == null) {
            activityId = Context.getCommandContext().getHistoricActivityInstanceEntityManager().findActivityIdByTask(task.getId());
        } else {
            activityId = activityEntity.getId();
        }
        String webPageUrl = getWebPageUrl(task, activityId);

        // 业务任务：移除tId和mb_formId参数，并增加bizTask标识
        if (task.isBizTask()) {
            StringBuilder url = new StringBuilder();
            // Splitting on "&" keeps the base address with "?formId=..." as the first piece. For
            // example, "...do?formId=F&mb_formId=M&pkId=K&...&tId=9" becomes
            // "...do?formId=F&pkId=K&...&bizTask=true".
            String[] urls = webPageUrl.split("&");
            List<String> urlParts = Arrays.stream(urls)
                    .filter(u -> !u.startsWith("tId=") && !u.startsWith("mb_formId="))
                    .collect(Collectors.toList());
            urlParts.stream().forEach(up -> url.append(up).append("&"));
            url.append("bizTask=true");
            webPageUrl = url.toString();
        }
        return webPageUrl;
    }


    /**
     * Link for a process the user started. It uses the historic task found by
     * findEntityForMyInitiation, together with that task's PC processing page and the fixed mobile
     * fallback page. It returns null when no such task exists, and the debug line then logs
     * "null".
     */
    public static String buildWebPageUrlForMyInitiation(Long processInstanceId) {
        String url = null;
        TaskInfo task = Context.getCommandContext().getHistoricTaskInstanceEntityManager()
                .findEntityForMyInitiation(processInstanceId);
        if (null != task) {
            String pCatpion = getPCCaption(task);
            String mCatpion = getMBCaption(task);
            url = buildWebPageUrl(task.getProcessingPage(), "wf_approvalpagemobile_bac", task.getBusinessKey(),
                    BpmnModelUtil.instanceofUserTaskOnly(task.getCategory()), pCatpion, mCatpion, processInstanceId);
        }
        logger.debug(BUILDWEBPAGEURLPART + url);
        return url;
    }


    public static String buildWebPageUrlForMyApplyed(Long processInstanceId) {
        // Outside an engine command, the historic instance is fetched through the WorkflowService
        // history service; inside one, it comes from the command's entity manager. Both routes
        // feed the same entity overload.
        CommandContext commandContext = Context.getCommandContext();
        HistoricProcessInstanceEntity entity;
        if (WfUtils.isNullObject(commandContext)) {
            WorkflowService service = (WorkflowService) ServiceFactory.getService("WorkflowService");
            entity = service.getHistoryService().getHistoricProcessInstance(processInstanceId);
        } else {
            entity = commandContext.getHistoricProcessInstanceEntityManager().findById(processInstanceId);
        }
        return buildWebPageUrlForMyApplyed(entity);
    }

    public static String buildWebPageUrlForMyApplyed(HistoricProcessInstanceEntity entity) {
        // A null instance, for example an unknown id, gives a null URL rather than an exception.
        if (null == entity) {
            return null;
        }
        // A transient TaskEntityImpl carries only the bill name and starter name, so the caption
        // helpers that take a TaskInfo can be reused.
        TaskEntity taskEntity = new TaskEntityImpl();
        taskEntity.setEntityName(entity.getEntraBillName());
        taskEntity.setStartName(entity.getStartName());
        // With a null task, getViewFormId returns the configured view page, or else the user-task
        // defaults "wf_approvalbill_view" and "wf_approvalbillmob_view".
        String formIdForPc = getViewFormId(null, true);
        String formIdForMob = getViewFormId(null, false);
        String businessKey = entity.getBusinessKey();

        String pCatpion = getPCCaption(taskEntity);
        String mCatpion = getMBCaption(taskEntity);

        // isUserTask is false, so the view ids still pass through the fallback substitution, which
        // changes only empty ids or "wf_approvalpage".
        String url = buildWebPageUrl(formIdForPc, formIdForMob, businessKey, false, pCatpion, mCatpion, entity.getId());
        url += "&type=dynApply";
        logger.debug(BUILDWEBPAGEURLPART + url);
        return url;
    }

    /**
     * Link for handling a to-do. The activity id is chosen in order: a withdrawn activity in the
     * command context, then the caller's actId when non-empty, then a query on wf_hiactinst by
     * task id. It stays 0L when all three give nothing.
     */
    public static String buildDealToDoUrlForTaskEntity(TaskEntity task, Long actId) {
        HistoricActivityInstanceEntity activityEntity = Context.getCommandContext().getWithdrawHistActInst(String.valueOf(task.getId()));
        Long activityId = 0L;
        if (activityEntity != null) {
            activityId = activityEntity.getId();
        } else {
            if (WfUtils.isNotEmpty(actId)) {
                activityId = actId;
            } else {
                // 按任务id查询历史活动
                QFilter[] filters = new QFilter[] {new QFilter("taskId", "=", task.getId())};
                // queryOne reads just the id column, and a missing row leaves activityId at 0L.
                DynamicObject entity = QueryServiceHelper.queryOne("wf_hiactinst", "id", filters);
                if (entity != null) {
                    activityId = entity.getLong("id");
                }
            }

        }
        return getWebPageUrl(task, activityId);
    }

    /**
     * Shared by the task-entity link builders. It passes the task's own processing pages and its
     * id, so tId is appended. taskType is null, so the activity id alone decides the other
     * parameters.
     */
    private static String getWebPageUrl(TaskEntity task, Long activityId) {
        String pCaption;
        String mCaption;

        pCaption = getPCCaption(task);
        mCaption = getMBCaption(task);

        String url = buildWebPageUrl(task.getProcessingPage(), task.getProcessingMobilePage(), activityId, task.getBusinessKey(),
                BpmnModelUtil.instanceofUserTaskOnly(task.getCategory()), task.getId(), null, pCaption, mCaption);
        logger.debug(BUILDWEBPAGEURLPART + url);
        return url;
    }


    public static String getMBCaption(TaskInfo task) {
        // Mobile caption is just the localized bill name, or an empty string when the task has
        // none.
        return task.getEntityName() == null ? "" : task.getEntityName().getLocaleValue();
    }

    public static ILocaleString getMBCaptionLocale(TaskInfo task) {
        // Multilingual form of the mobile caption; a missing name becomes an empty multilingual
        // value instead of null.
        return task.getEntityName() == null ? WfUtils.getMultiLangValue("") : task.getEntityName();
    }


    public static String getMBCaption(String entityName) {
        return entityName;
    }

    /**
     * PC caption puts the starter name, formatted through the "MessageServiceUtil_4" resource
     * "%s的", in front of the bill name. For example, starter "Li" and bill "Expense" give
     * "Li的Expense" with the default resource. An empty starter name drops the prefix.
     * getStartName() must not be null.
     */
    public static String getPCCaption(TaskInfo task) {
        ILocaleString entityNameLocal = task.getEntityName();
        String entityName = WfUtils.isNotEmptyString(entityNameLocal) ? entityNameLocal.getLocaleValue() : "";
        String bizApplier = task.getStartName().getLocaleValue();
        return (WfUtils.isNotEmptyString(bizApplier)
                ? String.format(ResManager.loadKDString("%s的", "MessageServiceUtil_4", "bos-wf-engine"), bizApplier) : "") + entityName;
    }

    public static ILocaleString getPCCaptionLocale(TaskInfo task) {
        ILocaleString entityNameLocal = task.getEntityName();
        // The multilingual caption is built by WfMultiLangUtils from the starter name and the bill
        // name, with an empty multilingual value standing in for a missing bill name.
        ILocaleString entityName = WfUtils.isNotEmptyString(entityNameLocal) ? entityNameLocal : WfUtils.getMultiLangValue("");
        ILocaleString bizApplier = task.getStartName();

        return WfMultiLangUtils.getMultiLangValueCaption(bizApplier, entityName);
    }

    public static String getPCCaption(String startName, String entityName) {
        // Always adds the starter prefix, without checking for empty input; a null startName is
        // formatted as "null".
        return String.format(ResManager.loadKDString("%s的", "MessageServiceUtil_4", "bos-wf-engine"), startName) + entityName;
    }

    public static String buildWebPageForTaskUrl(String formId, String mobileFormId, Long taskId, String taskType, String businessKey,
                                                Boolean isUserTask, String pCaption, String mCaption) {
        // A null activity id forces the task branch of the core builder, so taskId, type and tId
        // are all written.
        return buildWebPageUrl(formId, mobileFormId, null, businessKey, isUserTask, taskId, taskType, pCaption, mCaption);
    }

    public static String buildWebPageForTaskEntity(TaskEntity task, String taskType) {
        // Builds the link from the task's own processing pages, not from view pages.
        return buildWebPage(task, task.getProcessingPage(), task.getProcessingMobilePage(), taskType);
    }

    public static String buildWebPageForTaskEntityAndCirculation(TaskEntity task, String taskType) {
        return buildWebPageForTaskEntityAndCirculation(task);
    }

    /**
     * Link for a circulated task, using view pages instead of processing pages. A null task gives
     * an empty string, not null.
     */
    public static String buildWebPageForTaskInfoAndCirculation(TaskInfo task) {
        if (null == task) {
            return "";
        }
        String formIdForPc = getViewFormId(task, true);
        String formIdForMob = getViewFormId(task, false);
        // Unlike the other builders, the captions here are JSON-serialized multilingual values.
        String pCaption = SerializationUtils.toJsonString(getPCCaptionLocale(task));
        String mCaption = SerializationUtils.toJsonString(getMBCaptionLocale(task));

        Long activityId = null;
        HistoricActivityInstanceEntity activityEntity =
                Context.getCommandContext().getHistoricActivityInstanceEntityManager().findActivityByTaskId(task.getId());
        if (null != activityEntity) {
            activityId = activityEntity.getId();
        }
        // With no activity found, the link is built from the task id and the type "circulation".
        if (WfUtils.isEmpty(activityId)) {
            return buildWebPageForTaskUrl(formIdForPc, formIdForMob, task.getId(), "circulation", task.getBusinessKey(),
                    BpmnModelUtil.instanceofUserTaskOnly(task.getCategory()), pCaption, mCaption);
        }
        boolean isUserTask = UserTask.class.equals(((Object) task).getClass());
        String businessKey = task.getBusinessKey();
        return buildWebPageUrl(formIdForPc, formIdForMob, activityId, businessKey, isUserTask, pCaption, mCaption);
    }

    public static String buildWebPageForTaskEntityAndCirculation(TaskEntity task) {
        return buildWebPageForTaskInfoAndCirculation(task);
    }

    private static String buildWebPage(TaskEntity task, String processingPage, String processingMobilePage, String taskType) {
        // Plain-string captions and explicit page ids are passed to the task-id URL builder
        // together with the task's category check.
        String pCatpion = getPCCaption(task);
        String mCatpion = getMBCaption(task);
        return buildWebPageForTaskUrl(processingPage, processingMobilePage, task.getId(), taskType, task.getBusinessKey(),
                BpmnModelUtil.instanceofUserTaskOnly(task.getCategory()), pCatpion, mCatpion);
    }

    /**
     * A null execution yields an empty context rather than null. The element id is set only when a
     * current flow element exists, and the bill number only for ExecutionEntity instances. The
     * create date and starter are never filled here.
     */
    public static MessageContext buildMessageContext(AgentExecution execution) {
        MessageContext ctx = new MessageContext();
        if (null != execution) {
            ctx.setBusinessKey(execution.getBusinessKey());
            if (execution.getCurrentFlowElement() != null) {
                ctx.setElementId(execution.getCurrentFlowElement().getId());
            }
            ctx.setEntityNumber(execution.getEntityNumber());
            ctx.setProcessDefinitionId(execution.getProcessDefinitionId());
            ctx.setExecutionId(execution.getId());
            ctx.setProcessInstanceId(execution.getProcessInstanceId());
            ctx.setTaskId(execution.getCurrentTaskId());
            if (execution instanceof ExecutionEntity) {
                ctx.setBillNo(((ExecutionEntity) execution).getBillNo());
            }
        }
        return ctx;
    }

    /**
     * A null task yields an empty context. The task must have a non-null entity name, because
     * getLocaleValue is called on it unchecked.
     */
    public static MessageContext buildMessageContext(TaskInfo task) {
        MessageContext ctx = new MessageContext();
        if (task != null) {
            ctx.setBusinessKey(task.getBusinessKey());
            ctx.setElementId(task.getTaskDefinitionKey());
            ctx.setEntityNumber(task.getEntityNumber());
            ctx.setProcessDefinitionId(task.getProcessDefinitionId());
            ctx.setProcessInstanceId(task.getProcessInstanceId());
            ctx.setExecutionId(task.getExecutionId());
            ctx.setTaskId(task.getId());
            ctx.setCreateDate(task.getCreateDate());
            ctx.setStartUserId(task.getStarterId());
            ctx.setEntityName(task.getEntityName().getLocaleValue());
            ctx.setBillNo(task.getBillNo());
        }
        return ctx;
    }

    /**
     * Unlike the TaskInfo overload, a null entity returns null. Callers with a TaskEntity-typed
     * argument get this overload, so they must handle null.
     */
    public static MessageContext buildMessageContext(TaskEntity taskEntity) {
        if (taskEntity == null) {
            return null;
        }
        MessageContext ctx = new MessageContext();
        ctx.setBusinessKey(taskEntity.getBusinessKey());
        ctx.setElementId(taskEntity.getTaskDefinitionKey());
        ctx.setEntityNumber(taskEntity.getEntityNumber());
        ctx.setProcessDefinitionId(taskEntity.getProcessDefinitionId());
        ctx.setProcessInstanceId(taskEntity.getProcessInstanceId());
        ctx.setExecutionId(taskEntity.getExecutionId());
        ctx.setTaskId(taskEntity.getId());
        ctx.setCreateDate(taskEntity.getCreateDate());
        ctx.setStartUserId(taskEntity.getStarterId());
        ctx.setEntityName(taskEntity.getEntityName().getLocaleValue());
        ctx.setBillNo(taskEntity.getBillNo());
        return ctx;
    }

    /**
     * Looks in runtime tasks first, then in historic tasks. If the id is in neither, an empty
     * context without even the task id is returned.
     */
    public static MessageContext buildMessageContext(Long taskId) {
        MessageContext ctx = new MessageContext();
        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
        if (task != null) {
            // task is typed TaskEntity here, so the TaskEntity overload is chosen; it cannot
            // return null because task was checked above.
            ctx = buildMessageContext(task);
        } else {
            HistoricTaskInstanceEntity hisTask = Context.getCommandContext().getHistoricTaskInstanceEntityManager().findById(taskId);
            if (hisTask != null) {
                ctx.setTaskId(taskId);
                ctx.setProcessInstanceId(hisTask.getProcessInstanceId());
                ctx.setProcessDefinitionId(hisTask.getProcessDefinitionId());
                ctx.setElementId(hisTask.getTaskDefinitionKey());
                ctx.setBusinessKey(hisTask.getBusinessKey());
                ctx.setEntityNumber(hisTask.getEntityNumber());
                ctx.setExecutionId(hisTask.getExecutionId());
                ctx.setCreateDate(hisTask.getCreateDate());
                ctx.setStartUserId(hisTask.getStarterId());
                ctx.setEntityName(hisTask.getEntityName().getLocaleValue());
                ctx.setBillNo(hisTask.getBillNo());
            }
        }
        return ctx;
    }

    public static MessageInfo buildMessageInfo(Long proInstId, String actId) {
        MessageInfo info = new MessageInfo();
        // Only the notify type is filled, from the message service default for the "message" node
        // type.
        info.setNotifyType(getNotifyTypeByNode("message"));
        return info;
    }

    public static MessageInfo buildAlarmMessageInfo(Long proInstId, String actId) {
        MessageInfo info = new MessageInfo();
        // Same as buildMessageInfo, but with the "alarm" default notify type.
        info.setNotifyType(getNotifyTypeByNode("alarm"));
        return info;
    }

    public static String getNotifyTypeByNode(String type) {
        MessageService service = getMessageService();
        return service.getDefaultNotifyType(type);
    }

    /**
     * Prefers the command context's message service. It falls back to the default process engine
     * configuration when there is no command context or it returns null.
     */
    public static MessageService getMessageService() {
        MessageService service =
                Context.getCommandContext() == null ? null : Context.getCommandContext().getMessageService();
        if (service == null) {
            service = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().getMessageService();
        }
        return service;
    }

    public static MessageQuantitySummaryServcie getMessageQuantitySummaryService() {
        return MessageQuantitySummaryServcie.create();
    }


    /**
     * To-do entry for a single user. Only a runtime TaskEntity gets a handling URL; historic
     * TaskInfo objects are sent without one. The state is always DEAL and check is always true.
     */
    public static ToDoInfo buildDealToDoModel(CommandContext commandContext, Long userId, Long actId, TaskInfo taskInfo) {
        ToDoInfo model = new ToDoInfo();
        model.setTaskId(taskInfo.getId());
        // 用户 Id
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        model.setUserIds(userIds);
        // 仅运行时任务设置处理链接
        if (taskInfo instanceof TaskEntity) {
            model.setUrl(buildDealToDoUrlForTaskEntity((TaskEntity) taskInfo, actId));
        }
        model.setState(ToDoInfo.State.DEAL);
        // PC 和 Mobile 通知渠道
        model.setNotifyType(getNotifyTypeByNode("task"));
        model.setCheck(true);
        model.setBillNo(taskInfo.getBillNo());
        return model;
    }

    /**
     * 任务在 PC 端结束时，只保留邮件和短信渠道
     */
    public static String getChangeNotifyType(String taskEndType) {
        // Only a "pc" end type filters the list; any other end type returns the configured value
        // unchanged. For example, "yunzhijia,email,sms" with "pc" gives "email,sms,", keeping the
        // trailing comma. A list with neither channel gives "".
        String notifyType = getNotifyTypeByNode("task");
        if (WfUtils.isNotEmpty(notifyType) && "pc".equals(taskEndType)) {
            String[] types = notifyType.split(",");
            StringBuilder sb = new StringBuilder();
            for (String type : types) {
                if ("email".equals(type) || "sms".equals(type)) {
                    sb.append(type).append(',');
                }
            }
            return sb.toString();
        }
        return notifyType;
    }

    /**
     * 更新todo待办消息事项
     */
    public static void updateToDoMsgContent(MessageServiceConfig config, MessageInfo messageInfo) {
        // Only messageInfo is checked here; config is passed on as given.
        if (messageInfo != null) {
            MessageTemplateCalculate.updateToDoMsgContent(config, messageInfo, null);
        } else {
            logger.warn("updateMsgContent--function parameter is error and not use template");
        }
    }

    /**
     * 更新todo待办消息事项
     */
    public static void updateToDoMsgContent(MessageServiceConfig config, ITaskMsg taskMsg) {
        // Rejects a missing config, a missing message, or a task id that is null or not positive,
        // and does nothing more than log a warning.
        if (config == null || taskMsg == null || taskMsg.getTaskId() == null || taskMsg.getTaskId() <= 0) {
            logger.warn("updateToDoContent--function parameter is error and not use template");
            return;
        }
        MessageTemplateCalculate.updateToDoMsgContent(config, null, taskMsg);
    }

    /**
     * 更新待办消息事项并返回结果
     */
    public static Map<String, Object> updateToDoMsgContentForYunzhijia(MessageServiceConfig config, ITaskMsg taskMsg) {
        // Invalid input returns an empty map, never null, so callers can read the result without a
        // null check.
        Map<String, Object> resultMap = new HashMap<>();
        if (config == null || taskMsg == null || taskMsg.getTaskId() == null || taskMsg.getTaskId() <= 0) {
            logger.warn("updateToDoContent--function parameter is error and not use template");
            return resultMap;
        }
        return MessageTemplateCalculate.updateToDoMsgContent(config, null, taskMsg);
    }

    public static String getRealProcessingMobilePage(String processingMobilePage) {
        // Empty or null mobile page ids fall back to the mobile approval page; anything else
        // passes through.
        if (WfUtils.isEmptyString(processingMobilePage)) {
            return "wf_approvalpagemobile_bac";
        } else {
            return processingMobilePage;
        }
    }

    public static String getRealProcessingPage(String processingPage) {
        // Both an empty id and the plain "wf_approvalpage" are redirected to the "_bac" approval
        // page.
        if (WfUtils.isEmptyString(processingPage) || "wf_approvalpage".equals(processingPage)) {
            return "wf_approvalpage_bac";
        } else {
            return processingPage;
        }
    }

    public static String buildWebPageForAuditTaskUrl(Long taskId, String taskType, String businessKey) {
        // Null page ids with isUserTask false resolve to the fallback approval pages. The links
        // carry taskId, type and tId, and no captions.
        return buildWebPageForTaskUrl(null, null, taskId, taskType, businessKey, false, null, null);
    }

    public static MessageInfo getMessageInfoFromString(String msgStr) {

        final String TAG = "tag";
        final String TITLE = "title";
        final String CONTENT = "content";
        final String SENDERNAME = "senderName";

        final String MESSAGETAG = "messageTag";
        final String MESSAGECONTENT = "messageContent";
        final String MESSAGETITLE = "messageTitle";
        final String MESSAGESENDERNAME = "messageSenderName";

        // msgStr must be a JSON object; every value comes from its top-level keys.
        Map<String, Object> msg = SerializationUtils.fromJsonString(msgStr, Map.class);
        String tag = (String) msg.get(TAG);
        String title = (String) msg.get(TITLE);
        String content = (String) msg.get(CONTENT);
        String senderName = (String) msg.get(SENDERNAME);
        // The plain keys are removed so they do not bind during the JSON round trip; they are
        // applied explicitly below.
        msg.remove(TAG);
        msg.remove(TITLE);
        msg.remove(CONTENT);
        msg.remove(SENDERNAME);

        Object messageContent = msg.get(MESSAGECONTENT);
        ILocaleString multiContent = null;
        // A multilingual key is removed and converted only when its value is a map. Any other
        // value stays in msg and binds by name in the round trip.
        if (messageContent instanceof Map) {
            msg.remove(MESSAGECONTENT);
            multiContent = LocaleString.fromMap((Map) messageContent);
        }
        Object messageTitle = msg.get(MESSAGETITLE);
        ILocaleString multiTitle = null;
        if (messageTitle instanceof Map) {
            msg.remove(MESSAGETITLE);
            multiTitle = LocaleString.fromMap((Map) messageTitle);
        }
        Object messageTag = msg.get(MESSAGETAG);
        ILocaleString multiTag = null;
        if (messageTag instanceof Map) {
            msg.remove(MESSAGETAG);
            multiTag = LocaleString.fromMap((Map) messageTag);
        }
        Object messageSenderName = msg.get(MESSAGESENDERNAME);
        ILocaleString multiSenderName = null;
        if (messageSenderName instanceof Map) {
            msg.remove(MESSAGESENDERNAME);
            multiSenderName = LocaleString.fromMap((Map) messageSenderName);
        }

        // The remaining keys are re-serialized with fastjson and bound to MessageInfo properties
        // by name.
        MessageInfo info = JSON.parseObject(JSON.toJSONString(msg), MessageInfo.class);
        // For each field the multilingual value wins over the plain one. For example,
        // {"title":"A","messageTitle":{...}} sets only the multilingual title.
        if (multiTitle == null) {
            info.setTitle(title);
        } else {
            info.setMessageTitle(multiTitle);
        }
        if (multiContent == null) {
            info.setContent(content);
        } else {
            info.setMessageContent(multiContent);
        }
        if (multiTag == null) {
            info.setTag(tag);
        } else {
            info.setMessageTag(multiTag);
        }
        if (multiSenderName == null) {
            info.setSenderName(senderName);
        } else {
            info.setMessageSenderName(multiSenderName);
        }
        return info;
    }

    public static String getContent(String content) {
        // Hard cut at 2000 characters with no ellipsis; content must not be null.
        final int MAX_CONTENT = 2000;
        if (content.length() > MAX_CONTENT) {
            return content.substring(0, MAX_CONTENT);
        }
        return content;
    }

    public static String getTitle(String title) {
        // Titles longer than 200 characters are cut to 197 plus "...", so a 250-character title
        // becomes exactly 200. A 200-character title is returned unchanged.
        final int MAX_TITLE = 200;
        if (title.length() > MAX_TITLE) {
            return title.substring(0, MAX_TITLE - 3).concat("...");
        }
        return title;
    }

    public static boolean canUseYunzhijia(String notifyType) {
        String[] types = notifyType.split(",");

        for (String type : types) {
            if (WfUtils.isNotEmpty(type)) {
                // && binds tighter than ||, so "yunzhijia" matches on its own, while
                // "yunzhijiaeco" also needs WfConfigurationUtil.isEnabled. The match is
                // case-insensitive per comma-separated entry; for example, "email,YunZhiJia" gives
                // true.
                if ("yunzhijia".equalsIgnoreCase(type)
                        || "yunzhijiaeco".equalsIgnoreCase(type) && WfConfigurationUtil.isEnabled(type)) {
                    return true;
                }
            }
        }
        logger.debug("no yunzhijia:" + notifyType);
        return false;
    }

    public static int getJobEntityRestries(AbstractJobEntity job, String channelNumber, int retries) {
        if (job != null && StringUtils.isBlank(channelNumber)) {
            String jobHandlerConfiguration = job.getJobHandlerConfiguration();
            @SuppressWarnings("unchecked")
            Map<String, Object> payload = SerializationUtils.fromJsonString(jobHandlerConfiguration, Map.class);
            String model = (String) payload.get("model");
            if (StringUtils.isNotBlank(model)) {
                ToDoInfo todoInfo = SerializationUtils.fromJsonString(model, ToDoInfo.class);
                if (StringUtils.isNotBlank(todoInfo.getTodoType()) && "todo".equals(todoInfo.getTodoType())) {
                    channelNumber = (String) payload.get("service");
                } else {
                    return retries;
                }
            } else {
                return retries;
            }
        }
        Map<String, Object> config = MessageChannelUtils.getChannelRetryConfig(channelNumber);
        if (config != null && !config.isEmpty()) {
            Object retry = config.get("retries");
            if (StringUtils.isNotBlank(retry)) {
                // The cast unboxes, so the configured "retries" value must be an Integer.
                retries = (int) retry;
            }
        }
        return retries;
    }

    public static int getJobWaitTime(AbstractJobEntity job, int waitTime) {
        String jobHandlerConfiguration = job.getJobHandlerConfiguration();
        @SuppressWarnings("unchecked")
        Map<String, Object> payload = SerializationUtils.fromJsonString(jobHandlerConfiguration, Map.class);
        String model = (String) payload.get("model");
        if (StringUtils.isNotBlank(model)) {
            ToDoInfo todoInfo = SerializationUtils.fromJsonString(model, ToDoInfo.class);
            if (StringUtils.isNotBlank(todoInfo.getTodoType()) && "todo".equals(todoInfo.getTodoType())) {
                String channelNumber = (String) payload.get("service");
                Map<String, Object> config = MessageChannelUtils.getChannelRetryConfig(channelNumber);
                if (config != null && !config.isEmpty()) {
                    Object timeStep = config.get("timestep");
                    if (StringUtils.isNotBlank(timeStep)) {
                        // As with retries, the "timestep" value must be an Integer for this cast.
                        waitTime = (int) timeStep;
                    }
                }
            }
        }

        return waitTime;
    }

    @Deprecated
    public static String wrapSystemDomain(String url) {
        // Without a notify type, no channel-specific replacement is applied.
        return wrapSystemDomain(url, null);
    }

    public static String wrapSystemDomain(String url, String notifyType) {
        String wrapUrl = "";
        String domain = RevProxyUtil.addSlash(UrlService.getDomainContextUrl());
        // Only URLs that contain the slash-terminated context domain are touched. If the message
        // domain differs, every occurrence is swapped for it. For example, context "A/" with
        // msg.domain "B" turns "A/x" into "B/x". If it is the same, the channel config may still
        // rewrite the URL.
        if (url.indexOf(domain) >= 0) {
            String d = getMsgDomain(url);
            if (d.equals(domain)) {
                if (WfUtils.isNotEmpty(notifyType)) {
                    // 替换url
                    wrapUrl = MessageServiceUtil.getReplacedUrl(url, notifyType);
                } else {
                    wrapUrl = url;
                }

            } else {
                wrapUrl = url.replace(domain, d);
            }
        } else {
            wrapUrl = url;
        }

        return wrapUrl;
    }

    public static String getMsgDomain(String url) {
        // The default is the context domain with a trailing slash, which is kept when the
        // config-center entry is absent.
        String domain = RevProxyUtil.addSlash(UrlService.getDomainContextUrl());
        Object configDomain = getConfigCenterProperty("message", "msg.domain");
        if (configDomain == null) {
            return domain;
        }
        // A JSON value maps substrings to domains. The first key contained in the URL, in the
        // object's iteration order, chooses the domain. The value must be a String for this cast.
        if (WfUtils.isJSONFormat(configDomain)) {
            JSONObject obj = JSONObject.parseObject((String) configDomain);
            if (obj != null && WfUtils.isNotEmpty(url)) {
                Iterator<Map.Entry<String, Object>> iterator = obj.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    if (url.indexOf(entry.getKey()) >= 0) {
                        domain = RevProxyUtil.addSlash(String.valueOf(entry.getValue()));
                        break;
                    }
                }
            }

        } else {
            // A plain value is used for every URL, normalized with a trailing slash.
            domain = RevProxyUtil.addSlash(String.valueOf(configDomain));
        }

        logger.debug("getMsgDomain : " + domain);
        return domain;
    }


    @Deprecated
    public static String getSystemDomain() {
        // Unlike getMsgDomain, the raw config value is returned without slash normalization or
        // JSON parsing, and it must be a String.
        String domain = UrlService.getDomainContextUrl();
        Object configDomain = getConfigCenterProperty("message", "msg.domain");
        if (configDomain != null) {
            domain = (String) configDomain;
        }
        return domain;
    }

    public static Object getConfigCenterProperty(String type, String key) {
        Object propertyValue = null;
        // Any failure while loading wf_confcenter is logged at info level and yields null, so
        // callers treat errors like missing config.
        try {
            QFilter f1 = new QFilter("type", "=", type);
            QFilter f2 = new QFilter("key", "=", key);
            DynamicObject configCenterObj = BusinessDataServiceHelper.loadSingle("wf_confcenter", "value", new QFilter[] {f1, f2});
            if (configCenterObj != null) {
                propertyValue = configCenterObj.get("value");
            }
        } catch (Exception e) {
            logger.info("getConfigCenterProperty:" + e.getMessage());
        }
        return propertyValue;
    }

    public static String getViewFormId(TaskInfo task, boolean isPC) {
        // Business tasks skip all lookups and use their own processing pages.
        if (task != null && task.isBizTask()) {
            return isPC ? task.getProcessingPage() : task.getProcessingMobilePage();
        }
        String viewFormId = null;
        String queryKey = null;
        if (isPC) {
            queryKey = "approvalviewpage_pc";
        } else {
            queryKey = "approvalviewpage_mob";
        }
        // A configured view page for the device type takes precedence over the "_view" and default
        // fallbacks.
        viewFormId = WfConfigurationUtil.getApprovalViewPageByDeviceType(queryKey);
        if (WfUtils.isNotEmpty(viewFormId)) {
            return viewFormId;
        }
        String formId = null;
        boolean exist = false;
        if (null != task) {
            if (isPC) {
                formId = task.getProcessingPage();
            } else {
                formId = task.getProcessingMobilePage();
            }
            if (WfUtils.isNotEmpty(formId)) {
                // The form id plus "_view" is used only if a form with that id exists.
                viewFormId = formId + "_view";
                exist = BillPagePluginUtil.isExistForFormId(viewFormId);
            }
        }

        if (exist) {
            return viewFormId;
        }
        // A null task counts as a user task. For example, a mobile non-user task on
        // "wf_approvalpage_mob" with no config and no "_view" form gets "wf_approvalpageview_mob".
        boolean userTask = null == task ? true : BpmnModelUtil.instanceofUserTaskOnly(task.getCategory());
        return isPC
                ? userTask ? "wf_approvalbill_view" : "wf_approvalpageview_bac"
                : userTask ? "wf_approvalbillmob_view"
                        : "wf_approvalpage_mob".equals(formId) ? "wf_approvalpageview_mob" : "wf_approvalmobileview_bac";
    }

    /**
     * 是否是当前域名
     */
    public static final boolean isCurrentDomain(String url) {
        // The domain checked is the one getMsgDomain resolves for this URL, so per-URL JSON
        // mappings apply; blank URLs are never current.
        if (StringUtils.isNotBlank(url) && url.indexOf(getMsgDomain(url)) >= 0) {
            return true;
        }
        return false;
    }

    public static boolean isAllowSendTodo(TaskInfo task) {
        // Blocked only when both hold: the process is a BizFlow and the task category is
        // "BillTask".
        return !ProcessType.BizFlow.name().equals(task.getProcessType()) || !"BillTask".equals(task.getCategory());
    }
    
    /**
     * 替换URL
     * @param notifyType 根据这个配置
     */
    public static String getReplacedUrl(String url, String notifyType) {
        // 获取需要变更的
        MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(notifyType);
        // The channel is found in MsgServiceCache by notify type. A missing channel or an empty
        // config leaves the URL unchanged.
        logger.info(String.format("AbstractServiceHandler_wrappMessageUrlDomain notifyType[%s], msgChannelInfo[%s] ", notifyType, msgChannelInfo));
        if (msgChannelInfo == null) {
            return url;
        }
        String config = msgChannelInfo.getConfig();
        logger.info("AbstractServiceHandler_wrappMessageUrlDomain config");
        if (WfUtils.isEmpty(config)) {
            return url;            
        }
        JSONObject jsonConfig;
        try {
            // A parse failure is logged and the original URL returned. A missing msgDomain key
            // gives null, which replaceUrl treats as empty.
            jsonConfig = JSONObject.parseObject(config);
            return  replaceUrl(url, jsonConfig.getString(MSGDOMAIN));
        } catch (Exception e) {
            logger.error(String.format("AbstractServiceHandler_wrappMessageUrlDomain has error: %s", WfUtils.getExceptionStacktrace(e)));
            return url;
        }
    }
    
    /**
     * 替换URL
     * @param originalUrl 原始地址
     * @param configDomain 配置地址
     */
    
    private static String replaceUrl(String originalUrl, String configDomain) {
        // An empty URL or an empty domain setting returns the input unchanged, as does a URL that
        // no configured or context domain matches.
        if (WfUtils.isEmpty(originalUrl) || WfUtils.isEmpty(configDomain)) {
            return originalUrl;
        }
        String url = originalUrl;
        String originalDomain;
        String replacedDomain = "";
        // JSON form: the first key found in the URL is replaced by its value verbatim, with no
        // slash added. If no key matches, the URL is kept.
        if (WfUtils.isJSONFormat(configDomain)) {
            logger.info("AbstractServiceHandler_replaceUrl is multiple domain");
            JSONObject obj = JSONObject.parseObject(configDomain);
            // An empty JSON object is treated like no setting.
            if (obj == null || WfUtils.isEmptyForMap(obj)) {
                return originalUrl;
            }
            logger.info(String.format("AbstractServiceHandler_replaceUrl obj[%s] ", obj));
            Iterator<Map.Entry<String, Object>> iterator = obj.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                originalDomain = entry.getKey();
                if (originalUrl.contains(originalDomain)) {
                    replacedDomain = String.valueOf(entry.getValue());
                    url =  originalUrl.replace(originalDomain, replacedDomain);
                    logger.info(String.format("AbstractServiceHandler_getReplacedUrl originalDomain[%s], replacedDomain[%s]", entry.getKey(), replacedDomain));
                    break;
                }
            }

        } else {
            logger.info(String.format("AbstractServiceHandler_replaceUrl danyuming configDomain[%s]",configDomain));
            // Single-domain form: both the context domain and the configured domain get a trailing
            // slash, so "A/" is replaced by "B/" everywhere in the URL.
            originalDomain = RevProxyUtil.addSlash(UrlService.getDomainContextUrl());
            if (originalUrl.contains(originalDomain)) {
                replacedDomain = RevProxyUtil.addSlash(configDomain);
                url =  originalUrl.replace(originalDomain, replacedDomain);
                logger.info(String.format("AbstractServiceHandler_getReplacedUrl originalDomain[%s], replacedDomain[%s]", originalDomain, replacedDomain));
            }
        }
        return url;
    }
}
