/*
 * Builds the approval comments printed for the bill identified by businessKey. The type chooses
 * the set: "all", "allConsent", "lastedConsent" or "allContainHiComment"; any other value yields
 * an empty list. Most types delegate to GetCommentForPrintCmd.getPrintCommentByType with a fixed
 * flag set plus the sort order and node filters taken from printParam. "lastedConsent" also keeps
 * only comments from nodes that come before the currently active nodes. Those nodes are taken from
 * the historic activity cycle, or, if that query throws, from a walk back through the process
 * graph. Every result goes through getFormatTrdRecord, which can hand the list to an external
 * formatter when it holds an SSCApprove comment.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.cmd.procinst.CalculateProcInstCycleCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * @see 打印接口
 * 
 */
public class GetCommentForPrintByTypeCmd implements Command<Collection<Map<String, String>>> {

    // 日志类
    private Log logger = LogFactory.getLog(getClass());
    // 是否包含人工审核节点
    private static final String INCLUDEUSERTASK = "includeUserTask";
    // 是否包含影像上传节点
    private static final String INCLUDESSCIMAGEUPLOAD = "includeSSCImageUpload";
    // 是否包含子流程结束点
    private static final String INCLUDECALLACTIVITY = "includeCallActivity";
    // 排序方式
    private static final String ORDER = "order";
    /**
     * Key of the activity id inside each comment map, used to match comments against predecessor
     * nodes.
     */
    private static final String ACTIVITYID = "activityId";
    private static final String ENTITYNUMBER = "entityNumber";
    /**
     * Print type that asks for comments including history.
     */
    private static final String PRINT_TYPE_ALL_CONTAINHICOMMENT = "allContainHiComment";
    /**
     * Business key of the bill whose process comments are printed.
     */
    private String businessKey;
    /**
     * Print type; must be non-null because execute switches on it as a String.
     */
    private String type;
    /**
     * Sort request from printParam: "desc", "default" or null.
     */
    private String order;
    // 是否包含人工审核节点✔
    private Boolean includeUserTask = true;
    // 是否包含影像上传节点✔
    private Boolean includeSSCImageUpload = true;
    // 是否包含子流程结束点✔
    private Boolean includeCallActivity = true;
    /**
     * Main entity number from printParam; stays null when the two-argument constructor is used.
     */
    private String entityNumber;

    /**
     * Without printParam, order and entityNumber stay null and the three include flags keep their
     * default of true.
     */
    public GetCommentForPrintByTypeCmd(String businessKey, String type) {
        this.businessKey = businessKey;
        this.type = type;
    }
    public GetCommentForPrintByTypeCmd(String businessKey, String type, Map<String, Object> printParam) {
        this.businessKey = businessKey;
        this.type = type;
        if (printParam != null) {
            // Each include flag is overwritten only when its key is present, so absent keys keep
            // the default of true.
            this.order = (String)printParam.get(ORDER);
            // 主实体单据编号
            this.entityNumber =
                printParam.get(ENTITYNUMBER) == null || "" == printParam.get(ENTITYNUMBER) ? "" : (String)printParam.get(ENTITYNUMBER);
            // 是否包含人工审核节点✔
            if (printParam.get(INCLUDEUSERTASK) != null) {
                this.includeUserTask = (Boolean)printParam.get(INCLUDEUSERTASK);
            }
            // 是否包含影像上传节点✔
            if (printParam.get(INCLUDESSCIMAGEUPLOAD) != null) {
                this.includeSSCImageUpload = (Boolean)printParam.get(INCLUDESSCIMAGEUPLOAD);
            }
            // 是否包含子流程结束点✔
            if (printParam.get(INCLUDECALLACTIVITY) != null) {
                this.includeCallActivity = (Boolean)printParam.get(INCLUDECALLACTIVITY);
            }
            // Logged only when printParam is given.
            logger.debug(String.format("【print-comment-param】 businessKey is [%s],type is [%s],printParam is [%s]",
                businessKey, type, WfUtils.mapToString(printParam)));
        }
    }

    @Override
    public Collection<Map<String, String>> execute(CommandContext commandContext) {

        Collection<Map<String, String>> comments = new ArrayList<>();

        switch (type) {
            case "all":
                comments = getAllComments(commandContext);
                break;
            case "allConsent":
                comments = getAllConsentComments(commandContext);
                break;
            case "lastedConsent":
                comments = getLastestConsentComments(commandContext);
                break;
            case PRINT_TYPE_ALL_CONTAINHICOMMENT:
                comments = getAllContainHiComment();
                break;
            // An unrecognised type leaves the empty list, which is still passed through
            // formatting.
            default:
                break;
        }
        return getFormatTrdRecord(comments);
    }

    /**
     * @see 第三方格式化打印内容
     * @param comments
     * @return
     */
    @SuppressWarnings("unchecked")
    private Collection<Map<String, String>> getFormatTrdRecord(Collection<Map<String, String>> comments) {
        // Set as soon as any comment has elementType SSCApprove; one such comment is enough.
        boolean isContainSSCApprove = Boolean.FALSE;

        if (CollectionUtils.isNotEmpty(comments)) {
            for (Map<String, String> comment : comments) {
                String elementType = comment.get("elementType");
                if ("SSCApprove".equals(elementType)) {
                    isContainSSCApprove = Boolean.TRUE;
                    break;
                }
            }
        }
        if (isContainSSCApprove) {
            try {
                // The formatter name comes from the SSCApprove model configuration; an empty name
                // leaves the comments as they are.
                String trdPrintRecordFormatter =
                    ModelConfigUtil.getModelConfigFormatter("SSCApprove", "trdPrintRecordFormatter");
                if (WfUtils.isNotEmpty(trdPrintRecordFormatter)) {
                    // The external interface result replaces the whole list and is cast to the
                    // same collection type.
                    return (Collection<Map<String, String>>)ExternalInterfaceUtil.executeExtItf(
                        ExtItfCallerType.TRDPRINTFORMATRECORDS, trdPrintRecordFormatter, comments);
                }
            } catch (KDException kdException) {
                // A KDException from lookup or formatting is only logged, and the unformatted
                // comments are returned; other exceptions propagate.
                logger.info(kdException.getStackTraceMessage());
            }
        }

        return comments;

    }

    /**
     * 获取所有节点意见
     * 
     * @param commandContext
     * @return
     */
    public Collection<Map<String, String>> getAllComments(CommandContext commandContext) {
        // Delegates to getConsentComments; the command context is not passed on.
        return getConsentComments("all");
    }

    /**
     * 获取同意意见
     * 
     * @param commandContext
     * @return
     */
    public Collection<Map<String, String>> getAllConsentComments(CommandContext commandContext) {
        return getConsentComments("allConsent");
    }

    private List<Map<String, String>> getConsentComments(String printType) {
        List<Map<String, String>> consentComments = new ArrayList<>();
        // Sort order rules: "desc" always sorts descending; "default" sorts descending only for
        // lastedConsent; any other non-null order sorts ascending. With no order, only
        // lastedConsent sorts descending. Example: order null, printType "lastedConsent" gives
        // isDesc true; order "default", printType "all" gives false.
        Boolean isDesc = Boolean.FALSE;
        if (order != null) {
            if ("desc".equals(order)) {
                isDesc = Boolean.TRUE;
            } else if ("default".equals(order) && "lastedConsent".equals(printType)) {
                isDesc = Boolean.TRUE;
            }
        } else if ("all".equals(printType)) {
            isDesc = Boolean.FALSE;
        } else if ("allConsent".equals(printType)) {
            isDesc = Boolean.FALSE;
        } else if ("lastedConsent".equals(printType)) {
            isDesc = Boolean.TRUE;
        }

        // The second and third boolean arguments differ per type: all passes (true, false),
        // allConsent (false, false), lastedConsent (false, true). The final false separates these
        // from the history-containing call in getAllContainHiComment. An unknown printType returns
        // the empty list.
        if ("all".equals(printType)) {
            consentComments = GetCommentForPrintCmd.getPrintCommentByType(businessKey, true, false, isDesc,
                includeUserTask, includeSSCImageUpload, includeCallActivity, entityNumber, false);
        } else if ("allConsent".equals(printType)) {
            consentComments = GetCommentForPrintCmd.getPrintCommentByType(businessKey, false, false, isDesc,
                includeUserTask, includeSSCImageUpload, includeCallActivity, entityNumber, false);
        } else if ("lastedConsent".equals(printType)) {
            consentComments = GetCommentForPrintCmd.getPrintCommentByType(businessKey, false, true, isDesc,
                includeUserTask, includeSSCImageUpload, includeCallActivity, entityNumber, false);
        }
        return consentComments;
    }

    /**
     * 获取最新节点同意意见
     * 
     * @param commandContext
     * @return
     */
    public Collection<Map<String, String>> getLastestConsentComments(CommandContext commandContext) {

        // Only active executions count; with none, for example after the process has ended, the
        // unfiltered lastedConsent list is returned below.
        List<ExecutionEntity> executions =
            commandContext.getExecutionEntityManager().findActiveExecutionsByBusinessKey(businessKey);
        List<Map<String, String>> lastestConsentComments = new ArrayList<>();
        if (!executions.isEmpty()) {
            // 获取当前节点的条目
            Set<String> currentActIds = new HashSet<>();
            for (ExecutionEntity e : executions) {
                // 不获取会签节点的父节点条目
                if (!e.isScope() && WfUtils.isNotEmpty(e.getCurrentActivityId())) {
                    currentActIds.add(e.getCurrentActivityId());
                }
            }

            // The graph of the first execution's process is used by the fallback walk.
            kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(
                executions.get(0).getProcessDefinitionId(), executions.get(0).getProcessInstanceId());

            Set<String> preNodeIds = new HashSet<>();

            try {
                // Latest historic instances for the business key, with sub-processes included when
                // includeCallActivity is true.
                List<HistoricProcessInstanceEntity> processInsts =
                    commandContext.getHistoricProcessInstanceEntityManager().findLatestHistoricProcessInstanceByBusinessKeyWithSubPro(businessKey,
                        includeCallActivity);
                if (CollectionUtils.isNotEmpty(processInsts)) {
                    for (int i = 0; i < processInsts.size(); i++) {
                        List<HistoricActivityInstanceEntity> actInsts =
                            new CalculateProcInstCycleCmd(processInsts.get(i).getId()).execute(commandContext);
                        if (!actInsts.isEmpty()) {
                            for (HistoricActivityInstanceEntity j : actInsts) {
                                String executionType = j.getExecutionType();
                                String activityType = j.getActivityType();
                                // && binds tighter than ||: an activity is kept if its execution
                                // type is neither "skip" nor "jump", or if it is a UserTask of any
                                // execution type. Example: a skipped UserTask is kept, a skipped
                                // ServiceTask is not.
                                if (!"skip".equals(executionType) && !"jump".equals(executionType)
                                    || (activityType != null && "UserTask".equalsIgnoreCase(activityType))) {
                                    preNodeIds.add(j.getActivityId());
                                }
                            }
                        }
                    }
                }
            } catch (Exception exe) {
                // 查询失败时按流程图回溯前置节点
                for (String i : currentActIds) {
                    // Fallback: each current node's predecessors are collected by walking the
                    // model backwards.
                    FlowNode node = (FlowNode)process.getFlowElement(i);
                    this.getPreNodes(node, preNodeIds, process);
                }
            }

            // 排除当前节点
            preNodeIds.removeAll(currentActIds);

            if (!preNodeIds.isEmpty()) {
                // Joined only for the debug log.
                String preNodeIdsStr = preNodeIds.stream().collect(Collectors.joining(","));
                logger.debug("preNodeIdsStr:" + preNodeIdsStr);
                logger.debug("preNodeIds:" + preNodeIds.size());
                // Predecessor filtering is done on the full lastedConsent list; comments without
                // an activityId are dropped.
                List<Map<String, String>> allConsetComments = getConsentComments("lastedConsent");
                if (allConsetComments != null && allConsetComments.size() > 0) {
                    for (Map<String, String> comments : allConsetComments) {
                        if (WfUtils.isNotEmpty(comments.get(ACTIVITYID))
                            && preNodeIds.contains(comments.get(ACTIVITYID))) {
                            lastestConsentComments.add(comments);
                        }
                    }
                }
            }
        } else {
            // No active executions, so no predecessor filter applies.
            lastestConsentComments = getConsentComments("lastedConsent");
        }
        return lastestConsentComments;
    }

    /**
     * Collects node ids reached by walking incoming sequence flows backwards, stopping at a
     * StartEvent, a null node or a node already in preNodeIds. The visited check keeps loops in
     * the graph from recursing forever. Dynamic flows are not followed, nor are reject flows:
     * flows whose condition compares a node's audit number to a decision option of audit type
     * "reject".
     */
    public void getPreNodes(FlowNode node, Set<String> preNodeIds, kd.bos.workflow.bpmn.model.Process process) {
        while (node != null && !(node instanceof StartEvent)) {
            if (preNodeIds.contains(node.getId())) {
                break;
            }
            preNodeIds.add(node.getId());
            for (SequenceFlow flow : node.getIncomingFlows()) {
                if (flow.isDynamic()) {
                    continue;
                }
                boolean isRejectFlow = false;
                if (flow.getConditionalRule() != null && flow.getConditionalRule().getEntryentity() != null) {
                    for (ConditionalEntity i : flow.getConditionalRule().getEntryentity()) {
                        String expression = i.getParamnumber();
                        if (WfUtils.isNotEmpty(expression) && expression.startsWith("proc.")
                            && expression.endsWith("AuditNumber") && WfUtils.isNotEmpty(i.getValue())) {
                            // Example: paramnumber "proc.Audit1AuditNumber" splits at
                            // "AuditNumber" into "proc.Audit1", and splitting that on "." gives
                            // node id "Audit1".
                            String nodeId = expression.split("AuditNumber")[0];
                            nodeId = nodeId.split("\\.")[1];
                            // The node named in the condition is cast to AuditTask, so it must be
                            // an audit task in this process.
                            AuditTask auditTask = (AuditTask)process.getFlowElement(nodeId);
                            List<DecisionOption> decisionOptions = auditTask.getDecisionOptions();
                            for (DecisionOption d : decisionOptions) {
                                if (d.getNumber().equals(i.getValue()) && d.getAuditType().equals("reject")) {
                                    isRejectFlow = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (!isRejectFlow) {
                    // node ends up as the last followed source, which the recursion has already
                    // added or which is a StartEvent or null. So the enclosing while ends after
                    // one pass and the traversal itself runs through the recursion.
                    node = (FlowNode)flow.getSourceFlowElement();
                    getPreNodes(node, preNodeIds, process);
                }
            }
        }
    }

    private Collection<Map<String, String>> getAllContainHiComment() {
        logger.debug("get all comment contain history");
        Boolean isDesc = false;
        // Unlike getConsentComments, only "desc" gives descending order here; "default" and null
        // both sort ascending.
        if (order != null && "desc".equals(order)) {
            isDesc = Boolean.TRUE;
        }
        // The final true asks for the history-containing variant; the other flags match the "all"
        // type.
        return GetCommentForPrintCmd.getPrintCommentByType(businessKey, true,
            false, isDesc, includeUserTask, includeSSCImageUpload, includeCallActivity, entityNumber, true);
    }

}
