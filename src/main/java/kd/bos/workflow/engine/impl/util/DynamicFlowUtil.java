/*
 * Static helpers that carry "dynamic" actions such as administrator abort, jump, reject, add-sign
 * and expiry skip through the workflow engine by way of execution, task and process-instance
 * variables. When a node is left, transferDynInfo merges the participant lists into the
 * DYNPARTICIPANT JSON and, if there is a target, writes a DYNTONODE JSON record on the execution.
 * When the next node is entered, removeVariableWhenIncoming, isRejectInCurrentNode,
 * isJumpInCurrentNode and getComingInWay read that record back. createVariableCollection supplies
 * default variables for each dynamic type, and isSkipTask combines these markers with first-node
 * and skip-condition rules. getUpperLevel walks user-activity history back to the node a task may
 * return to.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.ISupportSkipCondition;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.history.DeleteReason;
import kd.bos.workflow.engine.history.SkipReason;
import kd.bos.workflow.engine.impl.bpmn.behavior.SkipInfo;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnModelCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.NodeTempVariable;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoryConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PathJson;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

import org.apache.commons.lang.StringUtils;

public class DynamicFlowUtil {
	private static final Log log = LogFactory.getLog(DynamicFlowUtil.class);
	/**
	 * Suffix appended to a dynamic type to form the keys of createVariableCollection; for example,
	 * FORCEABORT plus this suffix gives FORCEABORTCURNODE. removeVariablesWhenLeaving and
	 * extraCurNodeVariablesByDynType look up defaults this way.
	 */
	private final static String CURNODE = "curNode";
	/**
	 * Suffix used by extraNextNodeVariablesByDynType when it builds the DYNTONODE record for the
	 * target node.
	 */
	private final static String NEXTNODE = "nextNode";
	/**
	 * Column names and entity name used by getFilterParticipant to query stored variable instances
	 * directly.
	 */
	private final static String TEXTVALUE = "textvalue";
	private final static String NAMEVARIABLE = "name";
	private final static String VARIABLEINSTANCE = "wf_variableinstance";
	/**
	 * 节点动态，强制终止， 当前节点动态
	 */
	public final static String FORCEABORT = "forceAbort";
	/**
	 * Each ...CURNODE constant is its type plus the curNode suffix and keys one entry in
	 * createVariableCollection. The bare type is the value stored in DYNTYPE and compared in the
	 * is... checks.
	 */
	public final static String FORCEABORTCURNODE = FORCEABORT + CURNODE;

	/**
	 * 流程动态，父级流程终止或跳转
	 */
	public final static String PARENTPROCESSABORT = "abortByParentProcessAbort";
	public final static String PARENTPROCESSABORTCURNODE = PARENTPROCESSABORT + CURNODE;
	public final static String PARENTPROCESSJUMP = "abortByParentProcessJump";
	public final static String PARENTPROCESSJUMPCURNODE = PARENTPROCESSJUMP + CURNODE;
	/*
	 * 流程动态，父级流程撤回
	 */
	public final static String PARENTPROCESSWITHDRAW = "abortByParentProcessWithdraw";
	public final static String PARENTPROCESSWITHDRAWCURNODE = PARENTPROCESSWITHDRAW + CURNODE;
	
	/**
	 * 流程动态，主流程异常事件结束（不补偿执行） 
	 * 
	 */
	public final static String TERMINATEPROCWHENEXCEPTIONOCCURS = "terminateProcWhenExceptionOccurs";
	public final static String TERMINATEPROCWHENEXCEPTIONOCCURSCURNODE = TERMINATEPROCWHENEXCEPTIONOCCURS + CURNODE;
	
	/**
	 * 流程动态，后端接口或自动化处理，强制终止
	 * 
	 */
	public final static String BILLABORT = "billAbort";
	public final static String BILLABORTCURNODE = BILLABORT + CURNODE;
	/**
	 * 整单强制撤回
	 */
	public final static String BILLWITHDRAWJUMP = "billWithdrawJump";
	public final static String BILLWITHDRAWJUMPCURNODE = BILLWITHDRAWJUMP + CURNODE;
	
	/**
	 * Meeting-bill-close has no entry in createVariableCollection, so its curNode key yields null
	 * there and removeVariablesWhenLeaving removes only DYNTYPE for it. It still counts as an
	 * abort in isAbortCurNode, in the terminate checks and in getEndTypeByDynType.
	 */
	public final static String MEETBILLCLOSEABORT = "meetBillClose";
	public final static String MEETBILLCLOSEABORTCURNODE = MEETBILLCLOSEABORT + CURNODE;
	/**
	 * 流程动态，前端或集成错误，，强制终止
	 * 
	 */
	public final static String BILLEXCEPABORT = "billExcepAbort";
	public final static String BILLEXCEPABORTCURNODE = BILLEXCEPABORT + CURNODE;

	/**
	 * 审批动态,审批终止
	 */
	public final static String AUDITABORT = "auditAbort";
	public final static String AUDITABORTCURNODE = AUDITABORT + CURNODE;
	/**
	 * 驳回至父流程，并强制终止子流程
	 */
	public final static String REJECTTOPARENTPROCESS = "abortByRejectToParentProcess";
	public final static String REJECTTOPARENTPROCESSCURNODE = REJECTTOPARENTPROCESS + CURNODE;

	/**
	 * 节点动态， 动态跳转， 当前节点动态
	 */
	public final static String FORCEJUMP = "dynJump";
	public final static String FORCEJUMPCURNODE = FORCEJUMP + CURNODE;

	/**
	 * 节点动态,当前节点超期跳过,维护节点属性里面的超期处理选项
	 */
	public final static String EXPIRESKIP = "expireSkip";
	public final static String EXPIRESKIPCURNODE = EXPIRESKIP + CURNODE;

	/**
	 * 节点动态，从当前节点驳回
	 */
	public final static String DYNAMICREJECT = "dynReject";
	public final static String DYNAMICREJECTCURNODE = DYNAMICREJECT + CURNODE;
	/**
	 * 节点动态，从下一个节点驳回
	 */
	public final static String BACKTOREJECTNODE = "dynBackToRejectNode";
	public final static String BACKTOREJECTNODECURNODE = BACKTOREJECTNODE + CURNODE;
	/**
	 * 节点动态，加签
	 */
	public final static String ADDSIGN = "addsignbefore";
	public final static String ADDSIGNCURNODE = ADDSIGN+CURNODE;
	/**
	 * Transient marker that removeVariableWhenIncoming sets when a dynReject arrives at its target
	 * node. directSkipFromNode reads it once and then clears it.
	 */
	private final static String TEMP_DYNTONODE = "TEMP_DYNTONODE";
	/**
	 * Builds a new map on each call, keyed by type plus curNode. Each value holds the default
	 * variables for that dynamic type: EXECUTIONTYPE (skip, jump or add-sign), SKIPREASON, a
	 * localized DYNTYPENAME and empty placeholders such as NEXTNODEID. Because the map is rebuilt,
	 * ResManager text is loaded in the locale current at call time, and callers may change the
	 * returned maps without affecting later calls.
	 */
	private static Map<String, Map<String, String>> createVariableCollection() {
		Map<String, Map<String, String>> variable = new HashMap<String, Map<String, String>>();

		Map<String, String> forceAbort = new HashMap<String, String>();
		forceAbort.put(VariableConstants.EXECUTIONTYPE, HistoryConstants.EXECUTION_TYPE_SKIP);
		forceAbort.put(VariableConstants.SKIPREASON, "ForceAbort");
		forceAbort.put(VariableConstants.DYNTYPENAME, ResManager.loadKDString("管理员终止", "DynamicFlowUtil_1", "bos-wf-engine"));
		variable.put(FORCEABORTCURNODE, forceAbort);
		//父流程跳转到子流程
		Map<String, String> parentProcessJump = new HashMap<>();
		parentProcessJump.put(VariableConstants.EXECUTIONTYPE, HistoryConstants.EXECUTION_TYPE_SKIP);
		parentProcessJump.put(VariableConstants.SKIPREASON, "ParentProcessJump");
		parentProcessJump.put(VariableConstants.DYNTYPENAME, WFMultiLangConstants.getParentProcessJumpText().getLocaleValue());
		variable.put(PARENTPROCESSJUMPCURNODE, parentProcessJump);
		//父流程终止子流程
		Map<String, String> parentProcessAbort = new HashMap<String, String>();
		parentProcessAbort.put(VariableConstants.EXECUTIONTYPE, HistoryConstants.EXECUTION_TYPE_SKIP);
		parentProcessAbort.put(VariableConstants.SKIPREASON, "ParentProcessAbort");
		parentProcessAbort.put(VariableConstants.DYNTYPENAME,  WFMultiLangConstants.getParentProcessAbortText().getLocaleValue());
		variable.put(PARENTPROCESSABORTCURNODE, parentProcessAbort);
		//父流程撤回子流程
		Map<String, String> parentProcessWithdraw = new HashMap<>();
		parentProcessWithdraw.put(VariableConstants.EXECUTIONTYPE, HistoryConstants.EXECUTION_TYPE_SKIP);
		parentProcessWithdraw.put(VariableConstants.SKIPREASON, "parentProcessWithdraw");
		parentProcessWithdraw.put(VariableConstants.DYNTYPENAME, WFMultiLangConstants.getParentProcessWithdrawText().getLocaleValue());
		variable.put(PARENTPROCESSWITHDRAWCURNODE, parentProcessWithdraw);
		
		//直接终止流程
		Map<String, String> directTerminate = new HashMap<>();
		directTerminate.put(VariableConstants.EXECUTIONTYPE, HistoryConstants.EXECUTION_TYPE_SKIP);
		directTerminate.put(VariableConstants.SKIPREASON, "TerminateProcWhenExceptionOccurs");
		directTerminate.put(VariableConstants.DYNTYPENAME, WFMultiLangConstants.getAbendText().getLocaleValue());
		variable.put(TERMINATEPROCWHENEXCEPTIONOCCURSCURNODE, directTerminate);
		
		Map<String, String> billAbort = new HashMap<String, String>();
		billAbort.put(VariableConstants.EXECUTIONTYPE, HistoryConstants.EXECUTION_TYPE_SKIP);
		billAbort.put(VariableConstants.SKIPREASON, "BillAbort");
		billAbort.put(VariableConstants.DYNTYPENAME, ResManager.loadKDString("整单强制撤回", "DynamicFlowUtil_5", "bos-wf-engine"));
		variable.put(BILLABORTCURNODE, billAbort);
		
		Map<String, String> billWithdrawJump = new HashMap<>();
		// Withdraw-jump is recorded as a jump rather than a skip, and isSkipCurNode accepts both
		// values. Its empty NEXTNODEID slot is filled only when the caller has not set one,
		// because extraVariablesByDynType never overwrites.
		billWithdrawJump.put(VariableConstants.EXECUTIONTYPE, HistoryConstants.EXECUTION_TYPE_JUMP);
		billWithdrawJump.put(VariableConstants.SKIPREASON, "BillWithdrawJump");
		billWithdrawJump.put(VariableConstants.NEXTNODEID, "");
		billWithdrawJump.put(VariableConstants.DYNTYPENAME, ResManager.loadKDString("整单撤回强制跳转至人工", "DynamicFlowUtil_8", "bos-wf-engine"));
		variable.put(BILLWITHDRAWJUMPCURNODE, billWithdrawJump);
		
		Map<String, String> billExcepAbort = new HashMap<String, String>();
		billExcepAbort.put(VariableConstants.EXECUTIONTYPE, HistoryConstants.EXECUTION_TYPE_SKIP);
		billExcepAbort.put(VariableConstants.SKIPREASON, "BillExcepAbort");
		billExcepAbort.put(VariableConstants.DYNTYPENAME, ResManager.loadKDString("单据例外", "DynamicFlowUtil_6", "bos-wf-engine"));
		variable.put(BILLEXCEPABORTCURNODE, billExcepAbort);

		// Audit abort and reject-to-parent carry no EXECUTIONTYPE, so these defaults never make
		// isSkipCurNode fire. Audit abort ends the process through isNextNodeTerminate only when
		// the task's audit type is terminate.
		Map<String, String> auditAbort = new HashMap<String, String>();
		auditAbort.put(VariableConstants.DYNTYPENAME, ResManager.loadKDString("审批终止", "DynamicFlowUtil_2", "bos-wf-engine"));
		variable.put(AUDITABORTCURNODE, auditAbort);
		Map<String, String> rejectToParentProcess = new HashMap<>();
		rejectToParentProcess.put(VariableConstants.NEXTNODEID, "");
		rejectToParentProcess.put(VariableConstants.DYNTYPENAME, ResManager.loadKDString("驳回至父流程", "DynamicFlowUtil_9", "bos-wf-engine"));
		variable.put(REJECTTOPARENTPROCESSCURNODE, rejectToParentProcess);

		Map<String, String> forceJump = new HashMap<String, String>();
		forceJump.put(VariableConstants.EXECUTIONTYPE, HistoryConstants.EXECUTION_TYPE_JUMP);
		forceJump.put(VariableConstants.SKIPREASON, SkipReason.PERSONJUMP);
		forceJump.put(VariableConstants.NEXTNODEID, "");
		forceJump.put(VariableConstants.DYNTYPENAME, ResManager.loadKDString("跳转", "DynamicFlowUtil_3", "bos-wf-engine"));
		variable.put(FORCEJUMPCURNODE, forceJump);

		// Expiry skip has no display name; isExpireSkipForCurNode detects it by DYNTYPE, not by
		// these defaults.
		Map<String, String> expireSkip = new HashMap<String, String>();
		expireSkip.put(VariableConstants.EXECUTIONTYPE, HistoryConstants.EXECUTION_TYPE_SKIP);
		expireSkip.put(VariableConstants.SKIPREASON, "ExpireSkip");
		variable.put(EXPIRESKIPCURNODE, expireSkip);

		Map<String, String> dynamicReject = new HashMap<String, String>();
		dynamicReject.put(VariableConstants.NEXTNODEID, "");
		dynamicReject.put(VariableConstants.DYNTYPENAME, ResManager.loadKDString("驳回", "DynamicFlowUtil_4", "bos-wf-engine"));
		variable.put(DYNAMICREJECTCURNODE, dynamicReject);
		
		// Every value here is an empty string, so the entry only reserves keys.
		// removeVariablesWhenLeaving removes all four when a node with this type is left, and
		// extraVariablesByDynType adds them only where they are absent.
		Map<String, String> backToRejectNode = new HashMap<String, String>();
		backToRejectNode.put(VariableConstants.NEXTNODEID, "");
		backToRejectNode.put(VariableConstants.DYNTYPENAME, "");
		backToRejectNode.put(VariableConstants.AUDITNUMBER, "");
		backToRejectNode.put(VariableConstants.AUDITNAME, "");
		variable.put(BACKTOREJECTNODECURNODE, backToRejectNode);
		
		// Add-sign uses its own execution type, which isSkipCurNode does not accept.
		// isSkipCurNodeForListener, isAddSignBefore and isSkipForMultiInstance recognise it by
		// DYNTYPE instead.
		Map<String, String> addSign = new HashMap<String, String>();
		addSign.put(VariableConstants.EXECUTIONTYPE,HistoryConstants.EXECUTION_TYPE_ADDSIGN);
		addSign.put(VariableConstants.SKIPREASON,"AddSignBeforeJump");
		addSign.put(VariableConstants.DYNTYPENAME,ResManager.loadKDString("加签", "DynamicFlowUtil_7", "bos-wf-engine"));
		variable.put(ADDSIGNCURNODE, addSign);
		return variable;
	}

	/**
	 * 根据动态类型返回相关信息
	 * 
	 * @param sence
	 * @return
	 */
	public static Map<String, String> getVariableCollectionByScense(String sence) {
		// Returns null for an unknown key. The argument must already include the curNode suffix,
		// for example FORCEJUMPCURNODE rather than FORCEJUMP.
		return DynamicFlowUtil.createVariableCollection().get(sence);
	}

	/**
	 * 判断动态类型是否是隐藏类动态
	 */
	public static boolean isAbortCurNode(DelegateExecution execution, String type) {
		// Matches the abort-style types ignoring case, except PARENTPROCESSWITHDRAW, which must
		// match exactly; null gives false. transferDynInfo uses a true result to record an end
		// type and an exception event on the process instance.
		return type != null && (AUDITABORT.equalsIgnoreCase(type) || FORCEABORT.equalsIgnoreCase(type)
				|| BILLABORT.equalsIgnoreCase(type) || MEETBILLCLOSEABORT.equalsIgnoreCase(type)
				|| BILLEXCEPABORT.equalsIgnoreCase(type) || PARENTPROCESSJUMP.equalsIgnoreCase(type)
				|| PARENTPROCESSABORT.equalsIgnoreCase(type) || PARENTPROCESSWITHDRAW.equals(type)
				|| TERMINATEPROCWHENEXCEPTIONOCCURS.equalsIgnoreCase(type) || REJECTTOPARENTPROCESS.equalsIgnoreCase(type));
	}

	/**
	 * Reads the comma-separated node list in NODE_REJECTTOFORKINNERANDSKIP. Returns true as soon
	 * as one non-empty id appears among the elements BpmnModelUtil.getPreviousNodes returns for
	 * that same id. Example: with the list "A,B", if A is among its own previous nodes, the result
	 * is true and B is never checked. An empty or missing list gives false.
	 */
	public static boolean isRejectToInnerSkip(ExecutionEntity execution) {
		String nodeRejectToInner = (String) execution.getProcessInstance().getVariable(VariableConstants.NODE_REJECTTOFORKINNERANDSKIP);
		BpmnModel model = ProcessDefinitionUtil.getBpmnModelByProcInstId(execution.getProcessInstanceId());

		if (WfUtils.isNotEmpty(nodeRejectToInner)) {
			for (String rejectNode : nodeRejectToInner.split("\\,")) {
				if (WfUtils.isNotEmpty(rejectNode)) {
					List<FlowElement> preNodes = BpmnModelUtil.getPreviousNodes(model, rejectNode);
					boolean isPreNode = false;
					for (FlowElement f : preNodes) {
						// The assignment keeps the result of the latest comparison, so the flag is
						// true exactly when the loop stopped on a match.
						if ((isPreNode = rejectNode.equals(f.getId()))) {
							break;
						}
					}

					if (isPreNode) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * 判断是否是直接跳过执行的节点动态
	 */
	public static boolean isSkipCurNode(DelegateExecution execution) {
		// Reads EXECUTIONTYPE through getDynamicVariableValue, so when there is a current task its
		// value decides. Both skip and jump count; the add-sign execution type does not.
		String type = getDynamicVariableValue((ExecutionEntity) execution, VariableConstants.EXECUTIONTYPE);
		return type != null && (HistoryConstants.EXECUTION_TYPE_SKIP.equalsIgnoreCase(type) || HistoryConstants.EXECUTION_TYPE_JUMP.equalsIgnoreCase(type));
	}
	/**
	 * 判断是否是直接跳过执行的节点动态
	 */
	public static boolean isSkipCurNodeForListener(DelegateExecution execution) {
		// The type != null guard covers only the parenthesised group; the trailing checks call
		// equals on constants, which already returns false for null. Some types are compared
		// ignoring case, while ADDSIGN, PARENTPROCESSABORT, PARENTPROCESSWITHDRAW, compensation
		// abort and MEETBILLCLOSEABORT must match exactly.
		String type = getDynamicType((ExecutionEntity)execution);
		
		return type != null && (FORCEJUMP.equalsIgnoreCase(type) 
				|| BILLWITHDRAWJUMP.equalsIgnoreCase(type)
				|| TERMINATEPROCWHENEXCEPTIONOCCURS.equalsIgnoreCase(type) 
				|| FORCEABORT.equalsIgnoreCase(type) 
				|| PARENTPROCESSJUMP.equalsIgnoreCase(type)
				|| PARENTPROCESSABORT.equals(type)  
				|| BILLEXCEPABORT.equalsIgnoreCase(type)
				|| BILLABORT.equalsIgnoreCase(type))
				|| ADDSIGN.equals(type) 
				|| PARENTPROCESSWITHDRAW.equals(type)
				|| VariableConstants.DYNTYPE_COMPENSATIONABORT.equals(type)
				|| MEETBILLCLOSEABORT.equals(type) ;
	}

	/**
	 * 离开节点时清空变量
	 * 
	 * @param execution
	 */
	public static void removeVariablesWhenLeaving(DelegateExecution execution, FlowNode flowNode) {
		// Removes DYNTYPE from the execution's local scope, along with every key in that type's
		// createVariableCollection defaults. Example: dynJump removes EXECUTIONTYPE, SKIPREASON,
		// NEXTNODEID and DYNTYPENAME as well as DYNTYPE. A type with no defaults removes only
		// DYNTYPE, and an empty DYNTYPE removes nothing.
		List<String> variables = new ArrayList<String>(2);
		String dynType = (String) execution.getVariableLocal(VariableConstants.DYNTYPE);
		if (WfUtils.isNotEmpty(dynType)) {
			Map<String, String> val = createVariableCollection().get(dynType + CURNODE);
			if (val != null) {
				Iterator<String> iter = val.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					variables.add(key);
				}
			}

			variables.add(VariableConstants.DYNTYPE);
			execution.removeVariablesLocal(variables);
		}
		
	}
	
	/**
	 * 是否从该节点往外跳
	 * 
	 * @param execution
	 * @param flowNode
	 * @return
	 */
	private static boolean directSkipFromNode(ExecutionEntity execution, FlowNode flowNode) {
		// Returns true only once per marker. When the transient TEMP_DYNTONODE equals the node id
		// (ignoring case), the marker is removed before returning, so a second call for the same
		// node gives false.
		String dynToNode = (String) execution.getTransientVariable(TEMP_DYNTONODE);
		if (dynToNode != null && WfUtils.isNotEmpty(dynToNode)
				&& (dynToNode.equalsIgnoreCase(flowNode.getId()))) {
			execution.removeTransientVariable(TEMP_DYNTONODE);
			return true;
		}
		return false;

	}
	
	
	/**
	 * Runs when a node is entered. If the local DYNTONODE record written by
	 * transferVariablesToTargetNode targets exactly this node, the record is consumed; for
	 * dynReject the node id is also kept as a transient marker. This node's dynamic node info is
	 * then removed and the assign participants are saved. curNodeId must be non-null whenever a
	 * record is present.
	 */
	public static void removeVariableWhenIncoming(ExecutionEntity execution, String curNodeId) {
		String dynNode = (String)execution.getVariableLocal(VariableConstants.DYNTONODE);
		if(dynNode!=null && WfUtils.isNotEmpty(dynNode)) {
			@SuppressWarnings("unchecked")
			Map<String,String> map = SerializationUtils.fromJsonString(dynNode, Map.class);
			if(map != null && map.get(VariableConstants.DYNTONODE) != null && curNodeId.equals(map.get(VariableConstants.DYNTONODE))) {
				execution.removeVariableLocal(VariableConstants.DYNTONODE);
				// 防止驳回至内部节点中，导致下一个节点能拿到当前node的变量，跳过一个节点
				String type = map.get(VariableConstants.DYNTYPE);
				if (type != null && DYNAMICREJECT.equalsIgnoreCase(type))
				{
					execution.setTransientVariable(TEMP_DYNTONODE, curNodeId);
				}
			}
		}
		
		// Runs whether or not the record matched, so this node's DYNNODEINFO entry and the
		// priority variable are cleared on every entry; priority is kept only at a start signal
		// event.
		removeDynNodeInfoVariable(execution, curNodeId);
		
		//动态参与者变量更新
		try {
			// Failures here are only logged, so participant bookkeeping never stops the execution
			// from entering the node.
			saveAssignParticipant(execution, curNodeId);
		} catch (Exception exception) {
			log.error(WfUtils.getExceptionStacktrace(exception));
		}
	}

	/**
	 * 临时保存追加参与者值
	 *
	 * @param execution  执行实例
	 * @param curNodeId 离开节点
	 */
	public static void saveAssignParticipant(ExecutionEntity execution, String curNodeId) {
		// && binds tighter than ||, so either a dismissed current task or a DYNPARTICIPANT_DYNJUMP
		// marker equal to curNodeId triggers the rebuild. The marker is removed only in the second
		// case, so each marker triggers once.
		if(execution.getCurrentTask() != null && "dismissed".equals(execution.getCurrentTask().getHandleState())
				|| curNodeId != null && curNodeId.equals(execution.getVariable(VariableConstants.DYNPARTICIPANT_DYNJUMP))){
			// 当驳回、终止、跳转动态后，这里不能根据当前节点处理动态参与者，而应该根据最后一个配置了动态参与者的节点做出处理。
			updateDynParticipant(execution, curNodeId);
			if(curNodeId != null && curNodeId.equals(execution.getVariable(VariableConstants.DYNPARTICIPANT_DYNJUMP))){
				execution.removeVariable(VariableConstants.DYNPARTICIPANT_DYNJUMP);
			}
			return;
		}
	}

	/**
	 * Rebuilds DYNPARTICIPANT as a JSON list of {nodeId, userIds}. The base is the snapshot that
	 * getCompatibleParticipantInstance stored under curNodeId plus CURRENTPARTICIPANT, if one
	 * exists, and otherwise the live DYNPARTICIPANT. This node's assign-participant entries then
	 * overwrite the base by node id. curNodeId must be non-null because it is lower-cased for the
	 * assign key. An empty result removes DYNPARTICIPANT.
	 */
	private static void updateDynParticipant(ExecutionEntity execution, String curNodeId){
		String currentParticipant = (String) execution.getVariable(curNodeId + VariableConstants.CURRENTPARTICIPANT);
		// 用于存储模型参与者及其他，
		Map<String, Object> dynamicParticipantMap = new LinkedHashMap<>();
		// 针对非最后一个动态参与者的节点且中间曾停留过动态参与者节点的流程实例，替换离开节点至线程变量表，下个节点离开时，将这个变量的值写进当前节点动态参与者变量中，
		// 避免被终止、跳转、驳回后这个节点动态参与者丢失。
		if (WfUtils.isNotEmpty(currentParticipant)){
			// The snapshot maps the node id to the raw DYNPARTICIPANT JSON seen at that node, so
			// it is parsed twice: first as the outer map, then as the list for this node.
			Map<String,String> instanceParticipant = SerializationUtils.fromJsonString(currentParticipant, Map.class);
			String dynamicParticipant = instanceParticipant.get(curNodeId);
			if (dynamicParticipant != null){
				List<Map<String,Object>> instanceParticipantList = SerializationUtils.fromJsonStringToList(dynamicParticipant, Map.class);
				if (instanceParticipantList != null){
					for (Map<String,Object> tempInstanceParticipant : instanceParticipantList){
						dynamicParticipantMap.put((String)tempInstanceParticipant.get("nodeId"), tempInstanceParticipant.get("userIds"));
					}
				}
			}
		}
		else {
			// 待保存动态参与者
			String executionVariable = (String) execution.getVariable(VariableConstants.DYNPARTICIPANT);
			if (WfUtils.isNotEmpty(executionVariable)){
				List<Map<String,Object>> instanceParticipantList = SerializationUtils.fromJsonStringToList(executionVariable, Map.class);
				if (instanceParticipantList != null){
					for (Map<String,Object> instanceParticipant : instanceParticipantList){
						dynamicParticipantMap.put((String)instanceParticipant.get("nodeId"), instanceParticipant.get("userIds"));
					}
				}
			}
		}
		// 待保存追加参与者
		String assignParticipant = (String) execution.getVariable(curNodeId.toLowerCase() + VariableConstants.ASSIGNPARTICIPANT);
		// The assign variable maps an assigning node id to a target node id to a list of user ids.
		// Each target becomes one entry with its ids joined by commas. Example:
		// {"N1":{"N3":["8","9"]}} puts N3 -> "8,9", replacing any base value for N3 while keeping
		// its position in the LinkedHashMap; an empty id list gives an empty string.
		if (assignParticipant != null){
			Map<String, Map<String, List<String>>> nodesAssignParticipant = SerializationUtils.fromJsonString(assignParticipant, Map.class);
			if (nodesAssignParticipant != null && nodesAssignParticipant.size() > 0){
				for (Map.Entry<String, Map<String, List<String>>> nodeAssignParticipant: nodesAssignParticipant.entrySet()){
					Map<String, List<String>> assignNodeInfo = nodeAssignParticipant.getValue();
					for (Map.Entry<String, List<String>> assignParticipantEntry: assignNodeInfo.entrySet()){
						StringBuilder userIdBuilder = new StringBuilder();
						List<String> participantUserIds = assignParticipantEntry.getValue();
						for (String participantUserId : participantUserIds) {
							userIdBuilder.append(participantUserId);
							userIdBuilder.append(',');
						}
						// Drops the trailing comma left by the loop; this is skipped for an empty
						// list, so nothing is deleted from an empty builder.
						if (userIdBuilder.length() > 0) {
							userIdBuilder.deleteCharAt(userIdBuilder.length() - 1);
						}
						dynamicParticipantMap.put(assignParticipantEntry.getKey(), userIdBuilder);
					}
				}
			}
		}
		// Example: the base {N2:"7"} plus the assignment above gives
		// [{nodeId:N2,userIds:"7"},{nodeId:N3,userIds:"8,9"}], in insertion order.
		if (dynamicParticipantMap.size() > 0){
			List<Map<String,Object>> instanceVariable = new ArrayList<>(dynamicParticipantMap.size());
			for (Map.Entry<String, Object> instanceParticipant : dynamicParticipantMap.entrySet()){
				Map<String,Object> instanceParticipantTemp = new LinkedHashMap<>();
				instanceParticipantTemp.put("nodeId", instanceParticipant.getKey());
				instanceParticipantTemp.put("userIds", instanceParticipant.getValue());
				instanceVariable.add(instanceParticipantTemp);
			}
			execution.setVariable(VariableConstants.DYNPARTICIPANT, SerializationUtils.toJsonString(instanceVariable));
		}
		else {
			execution.removeVariable(VariableConstants.DYNPARTICIPANT);
		}
	}
	
	/**
	 * Called when a node is left. Drops the local DYNTONODE record and, because a null node id is
	 * passed, removes the whole DYNNODEINFO process variable, plus priority unless the current
	 * element is a start signal event.
	 */
	public static void removeTransferedVariablesFromPrevNodeWhenGoingoutCurNode(DelegateExecution execution) {
		execution.removeVariableLocal(VariableConstants.DYNTONODE);
		removeDynNodeInfoVariable((ExecutionEntity) execution, null);
	}
	
/**
 * 获取节点动态参与者
 */
	/**
	 * @param execution
	 * @param flowNode
	 * @return Map<String, Object>
	 *          Key为节点ID，Value为动态参与者UserId列表
	 */
	public static Map<String, Object> getCompatibleParticipantInstance(ExecutionEntity execution, FlowNode flowNode){
		// Starts from the instance-wide DYNPARTICIPANT list and snapshots it for audit-type nodes.
		// Finally, the current task's local DYNPARTICIPANT (next-node participants chosen on the
		// task) overwrites entries for the same node ids. Example: instance N2 -> "1" and task N2
		// -> "5" return N2 -> "5".
		Map<String, Object> instanceParticipantMap = new LinkedHashMap<>();
		String executionVariable = (String) execution.getVariable(VariableConstants.DYNPARTICIPANT);
		String nodeType = flowNode.getType();
		if (WfUtils.isNotEmpty(executionVariable)){
			List<Map<String,Object>> instanceParticipantList = SerializationUtils.fromJsonStringToList(executionVariable, Map.class);
			if (instanceParticipantList != null){
				for (Map<String,Object> instanceParticipant : instanceParticipantList){
					instanceParticipantMap.put((String)instanceParticipant.get("nodeId"), instanceParticipant.get("userIds"));
				}
			}
			// Computed only when DYNPARTICIPANT exists; it decides whether an audit-type node
			// stores its snapshot.
			boolean needSaveByFirstUserTask = getNeedSaveByFirstUserTask(execution, flowNode);
			// 待办任务设置中间过程动态参与者值，防止因为重复被终止、跳转、驳回等动态导致动态参与者丢失。
			if (nodeType != null && WfUtils.isAuditTypeNode(nodeType) && instanceParticipantList != null && instanceParticipantList.size() > 0 && needSaveByFirstUserTask){
				// The snapshot maps this node's id to the raw DYNPARTICIPANT string and is stored
				// under the node id plus CURRENTPARTICIPANT. updateDynParticipant restores
				// participants from it after a dismissed task or a dynamic jump.
				Map<String, String> currentNodeDynInst = new HashMap<>();
				String nodeId = flowNode.getId();
				currentNodeDynInst.put(nodeId, executionVariable);
				execution.setVariable(nodeId + VariableConstants.CURRENTPARTICIPANT, SerializationUtils.toJsonString(currentNodeDynInst));
			}
		}
		else if (nodeType != null && WfUtils.isAuditTypeNode(nodeType)){
			// 审批类节点没有动态参与者时，保存空的当前节点动态参与者
			String nodeId = flowNode.getId();
			execution.setVariable(nodeId + VariableConstants.CURRENTPARTICIPANT, SerializationUtils.toJsonString(new HashMap<String,String>()));
		}
		// 合并当前任务上指定的下一节点参与者
		String customNextParitcipant = getCustomNextNodeParticipant(execution);
		// getCustomNextNodeParticipant returns null when there is no current task, so only
		// instance values are returned then.
		if (customNextParitcipant != null){
			List<Map<String,Object>> taskParticipantList = SerializationUtils.fromJsonStringToList(customNextParitcipant, Map.class);
			if (taskParticipantList != null){
				for (Map<String,Object> taskParticipant : taskParticipantList){
					instanceParticipantMap.put((String)taskParticipant.get("nodeId"), taskParticipant.get("userIds"));
				}
			}
		}
		return instanceParticipantMap;
	}

	/**
	 * 第一个人工节点，在非再次分配下，替换流程实例动态参与者。
	 *
	 * @param execution
	 * @param flowNode
	 * @return 是否需要保存变量
	 */
	private static boolean getNeedSaveByFirstUserTask(ExecutionEntity execution, FlowNode flowNode){
		// Returns false only for the process's first user task when its next-person setting exists
		// and re-assignment is off: next-person-on-match disabled, enabled with reAssignPerson
		// unset, or reAssignPerson false. Example: on-match enabled with reAssignPerson true keeps
		// true, so the snapshot is saved. Non-UserTask nodes and all other user tasks always
		// return true.
		boolean needSaveByFirstUserTask = true;
		if (flowNode instanceof UserTask){
			// 当为第一个人工节点，且再次命中不参与任务时（再次分配），则不保存变量值
			UserTask userTask = (UserTask)flowNode;
			AllowNextPersonSettingModel allowNextPersonSettingModel = userTask.getAllowNextPersonSettingModel();
			kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
			UserTask firstUserTask = BpmnModelUtil.getFirstUserTask(process);
			if (firstUserTask != null && firstUserTask.getId() != null && firstUserTask.getId().equals(userTask.getId())){
				if (allowNextPersonSettingModel != null && (!allowNextPersonSettingModel.isAllowNextPersonWhenMatch()
						|| (allowNextPersonSettingModel.isAllowNextPersonWhenMatch() && allowNextPersonSettingModel.getAllowNextPersonSetting()!=null && allowNextPersonSettingModel.getAllowNextPersonSetting().getReAssignPerson() == null)
						|| !allowNextPersonSettingModel.getAllowNextPersonSetting().getReAssignPerson())){
					needSaveByFirstUserTask = false;
				}
			}
		}
        return needSaveByFirstUserTask;
    }

	/**
	 *
	 * @param execution 流程实例
	 * @param nodeId 上溯节点ID
	 * @return Map<String, String > key 变量名， value 变量的textvalue
	 */
	private static Map<String, String> getFilterParticipant(ExecutionEntity execution, String nodeId) {
		// Queries wf_variableinstance rows of this process instance whose name ends in
		// assignparticipant and whose text contains nodeId anywhere, and returns a map from name
		// to text. The contains match is broad (node N1 also matches text mentioning N10); the
		// exact lookup happens in getBeforeAssignParticipant. A row with the same name overwrites
		// an earlier one, and no rows gives an empty map.
		Long processInstanceId = execution.getProcessInstanceId();
		QFilter textvalueFilter = new QFilter(TEXTVALUE, "like", "%" + nodeId + "%");
		QFilter procInstanceFilter = new QFilter("processinstanceid", "=", processInstanceId);
		QFilter nameFilter = new QFilter(NAMEVARIABLE, "like", "%assignparticipant");
		QFilter[] filters = new QFilter[]{procInstanceFilter, textvalueFilter, nameFilter};
		DynamicObject[] dynamicObjectArray = BusinessDataServiceHelper.load(VARIABLEINSTANCE, "name,textvalue", filters);
		Map<String, String > assignParticipantInfo = new HashMap<>();
		if (dynamicObjectArray.length > 0) {
			for (DynamicObject dynamicObject : dynamicObjectArray) {
				String variableName = (String) dynamicObject.get(NAMEVARIABLE);
				String variableTextValue = (String) dynamicObject.get(TEXTVALUE);
				assignParticipantInfo.put(variableName, variableTextValue);
			}
		}
		return assignParticipantInfo;
	}

	/**
	 * 从已执行节点中寻找更改参与者节点ID，替换当前节点追加参与者值，覆盖动态参与者
	 *
	 * @param execution
	 * @param dynamicParticipantMap
	 * @param nodeId
	 */
	public static void getBeforeAssignParticipant(ExecutionEntity execution, Map<String, Object> dynamicParticipantMap, String nodeId) {
		// Used for rejects. Among the audit-type previous nodes of nodeId, in the order
		// getPreviousNodes returns them, the first whose assign variable appears in the filtered
		// rows decides. If that node assigned users to nodeId, the comma-joined ids go into
		// dynamicParticipantMap under nodeId. Example: P1's assign variable holding
		// {"P1":{"N5":["3","4"]}} with nodeId N5 gives N5 -> "3,4".
		Long processInstanceId = execution.getProcessInstanceId();
		Map<String, String > filterParticipant = getFilterParticipant(execution, nodeId);
		if ( filterParticipant.size() > 0) {
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(processInstanceId);
			List<FlowElement> previousNodes = BpmnModelUtil.getPreviousNodes(bpmnModel, nodeId);
			if (previousNodes != null && previousNodes.size() > 0) {
				for (FlowElement flowElement : previousNodes) {
					String elementType = flowElement.getType();
					if (elementType != null && WfUtils.isAuditTypeNode(elementType)) {
						String elementId = flowElement.getId();
						String variableName = elementId.toLowerCase() + VariableConstants.ASSIGNPARTICIPANT;
						String assignParticipant = filterParticipant.get(variableName);
						if (assignParticipant != null) {
							Map<String, Map<String, List<String>>> nodeAssignInfo = SerializationUtils.fromJsonString(assignParticipant, Map.class);
							if (nodeAssignInfo != null) {
								Map<String, List<String>> nodeInfo = nodeAssignInfo.get(elementId);
								if (nodeInfo != null && nodeInfo.get(nodeId) != null) {
									List<String> participantUserIds = nodeInfo.get(nodeId);
									StringBuilder userIdBuilder = new StringBuilder();
									for (String participantUserId : participantUserIds) {
										userIdBuilder.append(participantUserId);
										userIdBuilder.append(',');
									}
									if (userIdBuilder.length() > 0) {
										userIdBuilder.deleteCharAt(userIdBuilder.length() - 1);
									}
									// 缓存前面追加节点的追加节点追加的参与者值
									dynamicParticipantMap.put(nodeId, userIdBuilder);
									break;
								}
							}
							// This break ends the search at the first previous node that has an
							// assign variable, even if that node assigned nobody to nodeId.
							break;
						}
					}
				}

			}
		}
	}

	/**
	 * 保持原动态参与者的值，但原参与者命中追加节点，将追加参与者的值追加到原参与者。
	 *
	 * @param execution
	 * @param flowNode
	 * @param dynamicParticipantMap
	 */
	public static void mergeAssignToDynamicParticipant(ExecutionEntity execution, FlowNode flowNode, Map<String, Object> dynamicParticipantMap, String nextNodeId) {
		// Overlays this node's assign participants onto dynamicParticipantMap. The assign JSON
		// comes from the current task's local variable, or else from the execution. For a reject
		// with a target, assignments that earlier nodes made for this node are pulled in first, so
		// this node's own entries win for the same key. For UserTask nodes the process-instance
		// assign variable is then kept or removed.
		String assignParticipant = null;
		Boolean currentTaskExist = Boolean.FALSE;
		String flowNodeId = flowNode.getId();
		String auditType = null;
		if (execution.getCurrentTask() != null){
			TaskEntity taskEntity  = execution.getCurrentTask();
			if (taskEntity != null){
				assignParticipant = (String)taskEntity.getVariableLocal(flowNodeId.toLowerCase() + VariableConstants.ASSIGNPARTICIPANT);
				currentTaskExist = Boolean.TRUE;
				auditType = (String) taskEntity.getVariable(VariableConstants.AUDITTYPE);
			}
		}
		// auditType comes only from the current task, so without a task this pull never happens.
		if (nextNodeId != null && ("reject".equals(auditType))) {
			// 由驳回产生的动态，需要回拉追加参与者值
			getBeforeAssignParticipant(execution, dynamicParticipantMap, flowNodeId);
		}
		// 任务上没有时从执行实例读取
		if (assignParticipant == null){
			assignParticipant = (String) execution.getVariable(flowNode.getId().toLowerCase() + VariableConstants.ASSIGNPARTICIPANT);
		}
		if (assignParticipant != null){
			Map<String, Map<String, List<String>>> nodeAssignParticipant = SerializationUtils.fromJsonString(assignParticipant, Map.class);
			if (nodeAssignParticipant != null && nodeAssignParticipant.get(flowNodeId) != null){
				Map<String, List<String>> assignNodeInfo = nodeAssignParticipant.get(flowNodeId);
				for (Map.Entry<String, List<String>> assignParticipantEntry: assignNodeInfo.entrySet()){
					StringBuilder userIdBuilder = new StringBuilder();
					List<String> participantUserIds = assignParticipantEntry.getValue();
					for (String participantUserId : participantUserIds) {
						userIdBuilder.append(participantUserId);
						userIdBuilder.append(',');
					}
					if (userIdBuilder.length() > 0) {
						userIdBuilder.deleteCharAt(userIdBuilder.length() - 1);
					}
					dynamicParticipantMap.put(assignParticipantEntry.getKey(), userIdBuilder);
				}
			}
			if (flowNode instanceof UserTask){
				AllowNextPersonSettingModel allowNextPersonSettingModel = ((UserTask) flowNode).getAllowNextPersonSettingModel();
				Boolean isInsidetaskAgain = Boolean.FALSE;
				if (allowNextPersonSettingModel != null){
					AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
					if (allowNextPersonSetting != null && allowNextPersonSettingModel.isAllowNextPersonWhenMatch()){
						isInsidetaskAgain = allowNextPersonSettingModel.getAllowNextPersonSetting().getReAssignPerson();
					}
				}
				// The variable is kept when re-assignment on match is on, or when the parsed
				// assignment has no entry for this node. It is rewritten on the process instance
				// only when re-assignment is on and a current task exists. Otherwise it is removed
				// ignoring case, so an assignment is applied only once. Example: re-assignment off
				// with an entry for this node present removes the variable.
				if ((isInsidetaskAgain != null && isInsidetaskAgain) || (nodeAssignParticipant == null || ! nodeAssignParticipant.containsKey(flowNodeId) ) ){
					// 再次分配时更新追加节点当前追加的动态参与者
					if (isInsidetaskAgain != null && isInsidetaskAgain && currentTaskExist){
						execution.getProcessInstance().setVariable(flowNode.getId().toLowerCase() + VariableConstants.ASSIGNPARTICIPANT, SerializationUtils.toJsonString(nodeAssignParticipant));
					}
				}
				else {
					// 其余追加过的节点移除追加配置的值
					execution.getProcessInstance().removeVariableLocalIgnoreCase(flowNode.getId().toLowerCase() + VariableConstants.ASSIGNPARTICIPANT);
				}
			}
		}
	}

	/**
	 * 离开当前节点转移动态信息
	 */
	public static void transferDynInfo(ExecutionEntity execution, FlowNode flowNode, String nextNodeId) {
		
		// 删除节点审批人相关变量和值
		if (execution.getCurrentTask() != null) {
			// Runs when a node is left. First, if the current task carries
			// COMPOSITEDYNPARTICIPANT, its participant variables are dropped: local variables for
			// the first node type named here, transient variables for AuditTask and UserTask, and
			// nothing for other types.
			Object tmp = execution.getCurrentTask().getVariableLocal(VariableConstants.COMPOSITEDYNPARTICIPANT);
			String nodeType = flowNode.getType();
			if(tmp != null && nodeType != null){
				if("YunzhijiaTask".equals(nodeType)){
					execution.getCurrentTask().removeVariableLocal(VariableConstants.DYNPARTICIPANT);
					execution.getCurrentTask().removeVariableLocal(VariableConstants.COMPOSITEDYNPARTICIPANT);
				}else if("AuditTask".equals(nodeType) || "UserTask".equals(nodeType)){
					execution.getCurrentTask().removeTransientVariable(VariableConstants.DYNPARTICIPANT);
					execution.getCurrentTask().removeTransientVariable(VariableConstants.COMPOSITEDYNPARTICIPANT);
				}
			}
		}
		
		// Read once and passed on, because removeVariablesWhenLeaving deletes the execution's
		// local DYNTYPE near the end of this method.
		String dynType = getDynamicType(execution);
		
		 try {
			// The participant merge runs inside try, so any failure is only logged and the
			// remaining transfer steps below still run.
			Map<String, Object> dynamicParticipantMap = getCompatibleParticipantInstance(execution, flowNode);
			 mergeAssignToDynamicParticipant(execution, flowNode, dynamicParticipantMap, nextNodeId);
			 // 驳回强制跳转-增加参与者处理
			 if (WfUtils.isNotEmpty(nextNodeId) && DYNAMICREJECT.equalsIgnoreCase(dynType)) {
				// 从当前节点驳回至目标节点的参与者变量key
				String rejectParticipantStr = nextNodeId.toLowerCase() + VariableConstants.REJECTPARTICIPANT;
				String rejectParticipantVal = "";
				// 获取从当前节点驳回至目标节点的参与者变量值
				if (execution.getCurrentTask() != null && execution.getCurrentTask().getVariable(rejectParticipantStr) != null){
					rejectParticipantVal = execution.getCurrentTask().getVariable(rejectParticipantStr).toString();
				} else if (flowNode instanceof CallActivity && execution.getVariable(rejectParticipantStr) != null){
					rejectParticipantVal = execution.getVariable(rejectParticipantStr).toString();
					execution.removeVariableLocal(rejectParticipantStr);
				}

				// 合并驳回目标节点的参与者
				List<Map<String,Object>> rejectParticipantList = SerializationUtils.fromJsonStringToList(rejectParticipantVal, Map.class);
				if (CollectionUtil.isNotEmpty(rejectParticipantList)) {
					for (Map<String,Object> rejectParticipant : rejectParticipantList){
						dynamicParticipantMap.put((String)rejectParticipant.get("nodeId"), rejectParticipant.get("userIds"));
					}
				}
			}
			// Written back only when non-empty. Unlike in updateDynParticipant, an empty map
			// leaves any existing DYNPARTICIPANT untouched.
			List<Map<String,Object>> instanceVariable = new ArrayList<>(dynamicParticipantMap.size());
			for (Map.Entry<String, Object> instanceParticipant : dynamicParticipantMap.entrySet()){
				Map<String,Object> instanceParticipantTemp = new LinkedHashMap<>();
				instanceParticipantTemp.put("nodeId", instanceParticipant.getKey());
				instanceParticipantTemp.put("userIds", instanceParticipant.getValue());
				instanceVariable.add(instanceParticipantTemp);
			}
			if (instanceVariable.size() > 0){
				execution.setVariable(VariableConstants.DYNPARTICIPANT, SerializationUtils.toJsonString(instanceVariable));
			}
		 }catch (Exception exception){
			 log.error(WfUtils.getExceptionStacktrace(exception));
		 }
		// Without a target no DYNTONODE record is written, so the ...InCurrentNode checks at the
		// next node find nothing.
		if(nextNodeId!=null) {
			transferVariablesToTargetNode(execution, flowNode.getId(), nextNodeId);
		}
		
		// 根据动态类型记录流程实例的结束类型
		if (WfUtils.isNotEmpty(dynType)) {
			if (isAbortCurNode(execution, dynType)) {
				execution.getProcessInstance().setVariable(VariableConstants.ENDTYPE, getEndTypeByDynType(dynType));
				execution.getProcessInstance().setVariable(VariableConstants.EXCEPTIONEVENT, getDynamicVariableValue(execution, VariableConstants.EXCEPTIONEVENT));
			}
			// 强制驳回，需流程实例去保存
			else if (DYNAMICREJECT.equalsIgnoreCase(dynType) && !(flowNode instanceof CallActivity)) {
				execution.getProcessInstance().setVariable(VariableConstants.ALLOWREJECTANDGOBACK, getDynamicVariableValue(execution, VariableConstants.ALLOWREJECTANDGOBACK));
                execution.getProcessInstance().setVariable(VariableConstants.REJECTBACKTONODE, getDynamicVariableValue(execution, VariableConstants.REJECTBACKTONODE));
			}
		}
		transferRejectToParentProessVarsToProcessVars(execution, dynType, nextNodeId);
		removeVariablesWhenLeaving(execution, flowNode);
		// 将节点动态信息和优先级转存到流程实例
		transferVariablesToProcessVariables(execution, VariableConstants.DYNNODEINFO);
		transferVariablesToProcessVariables(execution, "priority");
	}

	/**
	 * 将驳回至父流程当前节点需要用到的变量保存到流程实例的“rejectToParentProcess_variablesMap”变量中。
	 * @param execution
	 * @param dynType
	 * @param nextNodeId
	 */
	private static void transferRejectToParentProessVarsToProcessVars(ExecutionEntity execution, String dynType, String nextNodeId) {
		// Acts only for reject-to-parent, and only while the process instance has no
		// REJECTTOPARENTPROCESS_VARIABLESMAP, so the first node to leave writes it. The map holds
		// the next node id with that node's reject participants, and the next-node deal person,
		// each only when non-empty. An empty map is still stored, which blocks later writes.
		if (REJECTTOPARENTPROCESS.equals(dynType)) {
			if (execution != null) {
				ExecutionEntity processInstance = execution.getProcessInstance();
				if (processInstance!=null && processInstance.getVariable(VariableConstants.REJECTTOPARENTPROCESS_VARIABLESMAP) == null) {
					Map<String, Object> varMap = new HashMap<>(3);
					if (WfUtils.isNotEmpty(nextNodeId)) {
						varMap.put(VariableConstants.REJECTTOPARENTPROCESS_NEXTNODEID, nextNodeId);
						String rejectParticipant = getDynamicVariableValue(execution, nextNodeId.toLowerCase() + VariableConstants.REJECTPARTICIPANT);
						if (WfUtils.isNotEmpty(rejectParticipant)) {
							varMap.put(VariableConstants.REJECTTOPARENTPROCESS_REJECTPARTICIPANT, rejectParticipant);
						}
					}

					String nextNodeDealPerson = getDynamicVariableValue(execution, VariableConstants.NEXTNODEDEALPERSON);
					if (WfUtils.isNotEmpty(nextNodeDealPerson)) {
						varMap.put(VariableConstants.REJECTTOPARENTPROCESS_NEXTNODEDEALPERSON, nextNodeDealPerson);
					}

					processInstance.setVariable(VariableConstants.REJECTTOPARENTPROCESS_VARIABLESMAP, SerializationUtils.toJsonString(varMap));
				}
			}
		}
	}

	/**
	 * 根据节点的dynType跳转或跳过类型</br>
	 * dynType=在驳回或动态跳转到某节点时，离开那个节点的流程实例变量值<br/> endType=为适配bam结束类型字典<br/>
	 * 1、dynType为auditAbort时，结束类型为30，审批终止<br/>
	 * 2、dynType为forceAbort，结束类型为40，管理员中止<br/>
	 * 3、流程撤回，离开了第一个节点，结束类型为20，<br/>
	 * 4、其余情况则为10，节点提交。
	 */
	public static String getEndTypeByDynType(String type) {
		String endType = HistoryConstants.ENDTYPE_NORMAL;
		switch (type) {
		case "auditAbort":
			endType = HistoryConstants.ENDTYPE_AUDITABORT;
			break;
		case VariableConstants.DYNTYPE_FORCEABORT:
			endType = HistoryConstants.ENDTYPE_FORCEABORT;
			break;
		case "billAbort":
			endType = HistoryConstants.ENDTYPE_BILLABORT;
			break;
		case VariableConstants.DYNTYPE_BILLEXCEPABORT:
			endType = HistoryConstants.ENDTYPE_BILLEXCEPABORT;
			break;
		case DeleteReason.PROCESS_INSTANCE_WITHDRAW:
			endType = HistoryConstants.ENDTYPE_SUBMITWITHDRAW;
			break;
		case "abortByParentProcessJump":
			endType = HistoryConstants.ENDTYPE_ABORTBYPARENTPROCJUMP;
			break;
		case "abortByParentProcessAbort":
			endType = HistoryConstants.ENDTYPE_ABORTBYPARENTPROCABORT;
			break;
		case "abortByParentProcessWithdraw":
			endType = HistoryConstants.ENDTYPE_ABORTBYPARENTPROCWITHDRAW;
			break;
		case "meetBillClose":
			endType = HistoryConstants.ENDTYPE_MEETBILLCLOSE;
			break;
		case "terminateProcWhenExceptionOccurs":
			endType = HistoryConstants.ENDTYPE_TERMINATEPROCWHENEXCEPTIONOCCURS;
			break;
		case "abortByRejectToParentProcess":
			endType = HistoryConstants.ENDTYPE_ABORTBYREJECTTOPARENTPROCESS;
			break;
		default:
			break;
		}
		return endType;
	}

	/**
	 * 从某节点跳转至目标节点的动态信息及动态参与者转移
	 * 
	 * @param execution
	 * @param curNode
	 * @param nextNodeId
	 */
	public static void transferVariablesToTargetNode(ExecutionEntity execution, String curNode, String nextNodeId) {
		// Builds the record that travels to the target node: the source node, the target id and
		// DYNTYPE, plus that type's next-node defaults where absent. The record is stored as JSON
		// in the local DYNTONODE variable, so the outer variable and the inner key share one name.
		// Example: leaving N1 by dynJump to N4 gives SRCNODE N1, DYNTONODE N4 and DYNTYPE dynJump,
		// which isJumpInCurrentNode accepts at N4.
		Map<String, Object> param = new HashMap<>();
		param.put(VariableConstants.SRCNODE, curNode);
		param.put(VariableConstants.DYNTONODE, nextNodeId);
		String dynType = getDynamicType(execution);
		param.put(VariableConstants.DYNTYPE, dynType);
		// 将目标节点动态插入到驳回信息中
		extraNextNodeVariablesByDynType(execution, param);
		execution.setVariableLocal(VariableConstants.DYNTONODE, SerializationUtils.toJsonString(param));
		
	}

	/**
	 * 如果存在驳回需要独立判断此条流程是否是走驳回的那条流程
	 * 
	 * @param execution
	 * @param curNodeId
	 * @return
	 */
	public static boolean isRejectInCurrentNode(DelegateExecution execution, String curNodeId) {
		// The target may be a comma-separated list; each item must match exactly, and the type
		// must be dynReject or reject-to-fork-inner. Example: target "N3,N4" with type dynReject
		// is true at N4 and false at N5. A missing or empty record gives false.
		String rejectNode = (String) execution.getVariableLocal(VariableConstants.DYNTONODE);
		if (rejectNode != null && WfUtils.isNotEmpty(rejectNode)) {
			@SuppressWarnings("unchecked")
			Map<String,String> tmp = SerializationUtils.fromJsonString(rejectNode, Map.class);
			if (tmp != null && tmp.get(VariableConstants.DYNTONODE) != null) {
				String dynToNodes = tmp.get(VariableConstants.DYNTONODE);
				boolean flag = false;
				for (String s : dynToNodes.split("\\,")) {
					if ((flag = curNodeId.equals(s))) {
						break;
					}
				}
				String dynType = tmp.get(VariableConstants.DYNTYPE);
				return flag && (DYNAMICREJECT.equals(dynType) || VariableConstants.DYNTYPE_REJECTTOFORKINNER.equals(dynType));
			}
		}
		return false;
	}

	
	/**
	 * 判断是否是动态跳转进入当前节点
	 * @param execution
	 * @param curNodeId
	 * @return
	 */
	public static boolean isJumpInCurrentNode(DelegateExecution execution, String curNodeId) {
		// Unlike isRejectInCurrentNode, the target is compared whole, not split, and only dynJump
		// counts.
		String dynNode = (String)execution.getVariableLocal(VariableConstants.DYNTONODE);
		if(dynNode != null && WfUtils.isNotEmpty(dynNode)) {
			@SuppressWarnings("unchecked")
			Map<String,String> tmp = SerializationUtils.fromJsonString(dynNode, Map.class);
			if(tmp != null && tmp.get(VariableConstants.DYNTONODE)!=null) {
				if(curNodeId.equals(tmp.get(VariableConstants.DYNTONODE)) && FORCEJUMP.equals(tmp.get(VariableConstants.DYNTYPE))) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isBillWithdrawJumpInCurrentNode(DelegateExecution execution, String curNodeId) {
		// Same exact-target check as isJumpInCurrentNode, but for the bill withdraw jump type.
		String dynNode = (String) execution.getVariableLocal(VariableConstants.DYNTONODE);
		if (WfUtils.isNotEmpty(dynNode)) {
			@SuppressWarnings("unchecked")
			Map<String, String> tmp = SerializationUtils.fromJsonString(dynNode, Map.class);
			if (tmp != null && tmp.get(VariableConstants.DYNTONODE) != null) {
				if (tmp.get(VariableConstants.DYNTONODE).equals(curNodeId) && BILLWITHDRAWJUMP.equals(tmp.get(VariableConstants.DYNTYPE))) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * 判断当前节点是否是驳回节点
	 * 
	 * @param execution
	 * @return
	 */
	public static boolean isRejectFromCurNode(ExecutionEntity execution) {
		// Only the current task's local DYNTYPE is read, so a dynReject set on the execution alone
		// is not seen. Without a current task that has an id, the result is false.
		if (execution.getCurrentTask() != null && WfUtils.isNotEmpty(execution.getCurrentTask().getId())) {
			String type = (String) execution.getCurrentTask().getVariableLocal(VariableConstants.DYNTYPE);
			return type != null && DYNAMICREJECT.equalsIgnoreCase(type);
		}
		return false;
	}

	
	public static boolean isRejectFromCallActivity(ExecutionEntity execution) {
		// Only for a CallActivity element: DYNTYPE is read with getVariable rather than the local
		// lookup and compared with DYNTYPE_REJECT ignoring case.
		if (execution!=null && execution.getCurrentFlowElement() instanceof CallActivity) {
			String dynType = (String) execution.getVariable(VariableConstants.DYNTYPE);
			return VariableConstants.DYNTYPE_REJECT.equalsIgnoreCase(dynType);
		}
		return false;
	}


	/**
	 * 获取当前任务上几级的候选节点
	 * 
	 * @param task
	 * @return
	 */
	public static List<SelectNodesModel> getUpperLevel(TaskEntity task) {
		// Returns at most one candidate: the nearest earlier user node the task may go back to.
		// User-activity history is indexed three ways: by activity instance id; by the instance id
		// of the previous node, mapped to the end type of the step that left it; and by join flag.
		// Starting from the task's current activity, the walk goes backward through previous-node
		// links until a node qualifies or the chain ends.
		CommandContext commandContext = Context.getCommandContext();

		List<HiUserActInstEntity> userActInstEntities = commandContext.getHiUserActInstEntityManager()
				.findeByProInstIdAndBusinessKey(task.getProcessInstanceId());
		Map<String, List<HiUserActInstEntity>> joinFlagMap = new HashMap<>();
		Map<Long, HiUserActInstEntity> hiUserActivityIdMap = new HashMap<>(userActInstEntities.size());
		Map<Long, String> preActEndTypes = new HashMap<>(userActInstEntities.size());
		for (HiUserActInstEntity act : userActInstEntities) {
			hiUserActivityIdMap.put(act.getCurrentActinstId(), act);
			preActEndTypes.put(act.getLastNodeActinstId(), act.getEndType());
			// Empty and forkJumpOrReject join flags are not grouped, so the loop below treats
			// those steps like ordinary sequential ones.
			if (act.getJoinFlag() != null && !act.getJoinFlag().equalsIgnoreCase("") && !act.getJoinFlag().equalsIgnoreCase("forkJumpOrReject") ) {
				List<HiUserActInstEntity> tmp = joinFlagMap.get(act.getJoinFlag());
				if (tmp == null) {
					tmp = new ArrayList<>();

				}
				tmp.add(act);
				joinFlagMap.put(act.getJoinFlag(), tmp);
			}
		}

		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(task.getProcessInstanceId());

		// 前置节点
		List<FlowElement> previousNodes = BpmnModelUtil.getPreviousNodes(bpmnModel, task.getTaskDefinitionKey());
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
		Map<String, NodeForkJoinModel> nodeForkJoinModelMap = process.getForkJoinModels();
		// 当前节点
		String structure = nodeForkJoinModelMap.get(task.getTaskDefinitionKey()).getForkStructure();
		// 非内部普通跳转
		Set<String> structures = new HashSet<>();
		structures.add(structure);
		// 内部普通跳转
		if (structure.contains("$")) {
			// An inner structure also admits its outer one. For example, "a$b$c" admits "a$b" as
			// well, so the walk may stop at a node just outside the current branch.
			structures.add(structure.substring(0, structure.lastIndexOf('$')));
		}
		// 当前节点
		HiUserActInstEntity curUserActivity = hiUserActivityIdMap.get(task.getExecution().getCurrentActInstId());
		// When the current activity is not indexed and the task belongs to the first category
		// named here, its history row is found through the parent task id instead.
		if (curUserActivity == null && "YunzhijiaTask".equals(task.getCategory())) {
			// 云之家任务从历史活动实例中查找当前节点
			EntityQueryBuilder<HistoricActivityInstanceEntity> queryBuilder = commandContext
					.getHistoricActivityInstanceEntityManager().createQueryBuilder()
					.addFilter("processInstanceId", "=", task.getProcessInstanceId())
					.addFilter("parentTaskId", "=", task.getParentTaskId());
			List<HistoricActivityInstanceEntity> acts = commandContext
					.getHistoricActivityInstanceEntityManager().findByQueryBuilder(queryBuilder);
			for (HistoricActivityInstanceEntity act : acts) {
				if (task.getParentTaskId().equals(act.getParentTaskId())
						&& hiUserActivityIdMap.get(act.getId()) != null) {
					curUserActivity = hiUserActivityIdMap.get(act.getId());
					break;
				}
			}
		}
		// 节点id与节点id之间路径
		Map<Long, HistoricActivityInstanceEntity> hiActivityIdMap = initActInsts(commandContext,
				task.getProcessInstanceId());
		HiUserActInstEntity re = null;
		// Each pass does one of four things: accepts curUserActivity into re, steps to its
		// previous user activity, substitutes the first user node after the start event, or ends
		// the walk by setting it to null.
		while (curUserActivity != null) {
			// 根据路径Json回上层流程最后一个节点
			if (curUserActivity.getPathJson() != null && curUserActivity.getPathJson().contains("CallActivity")) {
				HiUserActInstEntity callActiHiUserActInstEntity = getCallActivityHiUserActInstEntityFromPathJson(commandContext, hiActivityIdMap, curUserActivity.getPathJson(), structures, bpmnModel, previousNodes);
				if(callActiHiUserActInstEntity != null){
					re = callActiHiUserActInstEntity;
					break;
				}
			}
			// 获取上层节点并判断是否可结束
			NodeForkJoinModel curNodeForkJoin = nodeForkJoinModelMap.get(curUserActivity.getCurrentActId());
			structure = curNodeForkJoin.getForkStructure();
			String endType = preActEndTypes.get(curUserActivity.getCurrentActinstId());
			// Accepted when the node is not a join, its fork structure is admitted, it is one of
			// the model's previous nodes of the task's node, and the step that left it was not a
			// jump. Example: a node left by a dynamic jump is passed over and the walk continues
			// further back.
			if (!curNodeForkJoin.isJoinNode() && structures.contains(structure)
					&& previousNodes.contains(bpmnModel.getFlowElement(curUserActivity.getCurrentActId()))
					&& !"jump".equals(endType)) {
				re = curUserActivity;
				break;
			}
			// 获取前一个节点
			NodeForkJoinModel curNodeForkJoinModel = nodeForkJoinModelMap.get(task.getTaskDefinitionKey());
			List<HiUserActInstEntity> curJoinflags = joinFlagMap.get(curUserActivity.getJoinFlag());
			HiUserActInstEntity tmpUserActivity = null;
			// The join check uses the task's own node on every pass, not the visited one. When the
			// visited activity's join-flag group has exactly one member, the fork path of its
			// previous activity is admitted as a structure. In every case the walk moves to the
			// previous user activity.
			if (curNodeForkJoinModel.isJoinNode() || (curJoinflags != null && curJoinflags.size() > 0)) {
				// 处理并行网关情况
				if (curJoinflags != null && curJoinflags.size() == 1) {
					structures.add(hiActivityIdMap.get(curUserActivity.getLastNodeActinstId()).getForkPath());
					tmpUserActivity = hiUserActivityIdMap.get(curUserActivity.getLastNodeActinstId());
				} else {
					tmpUserActivity = hiUserActivityIdMap.get(curUserActivity.getLastNodeActinstId());
				}
			} else {
				tmpUserActivity = hiUserActivityIdMap.get(curUserActivity.getLastNodeActinstId());
			}
			if (tmpUserActivity != null) {
				curUserActivity = tmpUserActivity;
				continue;
			}
			// 处理创建节点到第一个节点的情况
			FlowElement flowNode = bpmnModel.getFlowElement(curUserActivity.getLastUserNodeActId());
			// When there is no previous user activity and the previous user node is the start
			// event, the history is followed from the start event, to its sequence flow, to the
			// first user node. A new entity carrying only that node's id, instance id and name is
			// checked next. This requires path JSON on the current activity.
			if (flowNode instanceof StartEvent) {
				HistoricActivityInstanceEntity startEvent = hiActivityIdMap
						.get(curUserActivity.getLastNodeActinstId());
				HistoricActivityInstanceEntity squeue = hiActivityIdMap.get(startEvent.getTargetElementId());
				HistoricActivityInstanceEntity userNode = hiActivityIdMap.get(squeue.getTargetElementId());
				// 起草节点没有路径json，从call返回，会找到开始节点
				if(userNode != null && curUserActivity.getPathJson() != null){
					HiUserActInstEntity userAct = commandContext.getHiUserActInstEntityManager().create();
					userAct.setCurrentActId(userNode.getActivityId());
					userAct.setCurrentActinstId(userNode.getId());
					userAct.setCurrentNodeName(userNode.getActivityName().toString());
					curUserActivity = userAct;
					continue;
				}
			}
			// 查到起始节点无需继续查询
			curUserActivity = null;
		}
		// Empty list when nothing qualifies; otherwise one entry with the node id and name.
		List<SelectNodesModel> selectNodesModels = new ArrayList<>();
		if(re != null) {
			SelectNodesModel selectNodesModel = new SelectNodesModel();
			selectNodesModel.setItemId(re.getCurrentActId());
			selectNodesModel.setName(re.getCurrentNodeName().toString());
			selectNodesModels.add(selectNodesModel);
		}
		return selectNodesModels;
	}

	private static HiUserActInstEntity getCallActivityHiUserActInstEntityFromPathJson(CommandContext commandContext,
	                                                                                  Map<Long, HistoricActivityInstanceEntity> hiActivityIdMap,
	                                                                                  String pathJsonStr, Set<String> structures,
	                                                                                  BpmnModel bpmnModel, List<FlowElement> previousNodes){
		// Path entries are reversed in place so the latest comes first. The first entry that meets
		// all of these becomes a new entity with that activity's id, instance id and name: its
		// node id contains CallActivity, its activity was not skipped, its fork structure is
		// admitted, and it is a previous node of the task's node. Returning null means none
		// qualified, and the caller goes on to check the activity itself.
		List<PathJson> paths = SerializationUtils.fromJsonStringToList(pathJsonStr, PathJson.class);
		Collections.reverse(paths);
		for(PathJson pathJson : paths){
			if( pathJson.getNodeId()!= null && pathJson.getNodeId().contains("CallActivity")){
				Long actInstId = pathJson.getActInstId();
				HistoricActivityInstanceEntity callActivityHiActivityInstEntity = hiActivityIdMap.get(actInstId);
				String executionType = callActivityHiActivityInstEntity.getExecutionType();
				String activityId = callActivityHiActivityInstEntity.getActivityId();
				String structure = bpmnModel.getMainProcess().getForkJoinModels().get(activityId).getForkStructure();
				if(!HistoryConstants.EXECUTION_TYPE_SKIP.equals(executionType) && structures.contains(structure) && previousNodes.contains(bpmnModel.getFlowElement(activityId))){
					HiUserActInstEntity userAct = commandContext.getHiUserActInstEntityManager().create();
					userAct.setCurrentActId(activityId);
					userAct.setCurrentActinstId(actInstId);
					userAct.setCurrentNodeName(callActivityHiActivityInstEntity.getActivityName().toString());
					return userAct;
				}
			}
		}

		return null;
	}

	/**
	 * 按ID索引流程实例的历史活动实例
	 */
	private static Map<Long, HistoricActivityInstanceEntity> initActInsts(CommandContext commandContext,
			Long processInstanceId) {
		// Indexes every historic activity instance of the process by id, for the start-event and
		// fork-path lookups in getUpperLevel.
		List<HistoricActivityInstanceEntity> actInstEntities = commandContext
				.getHistoricActivityInstanceEntityManager().findByProcessInstanceId(processInstanceId);
		Map<Long, HistoricActivityInstanceEntity> hiActivityIdMap = new HashMap<>(actInstEntities.size());
		for (HistoricActivityInstanceEntity act : actInstEntities) {
			hiActivityIdMap.put(act.getId(), act);
		}
		return hiActivityIdMap;
	}
	
	/**
	 * True when DYNTYPE, read through getDynamicVariableValue, equals reject-to-fork-inner
	 * exactly.
	 */
	public static boolean isRejectToForkInner(ExecutionEntity execution) {
		
		return VariableConstants.DYNTYPE_REJECTTOFORKINNER.equals(getDynamicVariableValue(execution, VariableConstants.DYNTYPE));
	}
	/**
	 * 驳回至内部分支，并且到结束节点的情况,需要区分当前节点
	 * 
	 * @param execution
	 * @param node
	 */
	public static boolean skipRejectInnerAfterNode(ExecutionEntity execution, FlowNode node, boolean cleanVar) {
		// The variable named nodeId plus underscore plus NODE_REJECTTOFORKINNERANDSKIP holds two
		// node ids joined by a hyphen: a start node and a stop node. At the stop node nothing is
		// skipped, and with cleanVar the variables are removed. At the start node nothing is
		// skipped. At any other node the skip set decides. If the variable is missing, the result
		// is false.
		boolean skip = false;
		String currentNodeId = node.getId();
		String key = String.format("%s_%s", currentNodeId, VariableConstants.NODE_REJECTTOFORKINNERANDSKIP);
		String rejectInnerInfo = (String) execution.getProcessInstance().getVariable(key);
		if (WfUtils.isNotEmpty(rejectInnerInfo)) {
			// 需要跳过的节点
			String skipNodesKey = String.format("%s$%s", "skipNode", rejectInnerInfo);

			String[] nodes = rejectInnerInfo.split("\\-");

			// 当前节点等于结束节点，清理变量
			if (currentNodeId.equals(nodes[1])) {
				if (cleanVar) {
					execution.getProcessInstance().removeVariable(key);
					execution.getProcessInstance().removeVariable(skipNodesKey);
				}
			} else {
				skip = !currentNodeId.equals(nodes[0]);
				if (skip) {
					// 当前节点不包含在跳转信息中 需要跳过的节点
					skip = false;
					// The skip set is cached on the process instance under "skipNode$" plus the
					// pair, so it is computed once per pair.
					String skipNodes = (String) execution.getProcessInstance().getVariable(skipNodesKey);
					// 如果没有获取需要跳过的节点，需要计算
					if (WfUtils.isEmpty(skipNodes)) {
						// 这个地方，需要上层流程定义
						BpmnModel model = Context.getProcessEngineConfiguration().getCommandExecutor()
								.execute(new GetConfigSchemeBpmnModelCmd(execution.getSchemeId()));
						// The skip set is the nodes following the start node, minus the stop node
						// and everything following it. Example: for pair "B-E", where B is
						// followed by C, D, E and F and E is followed by F, only C and D are
						// skipped. An empty set is not cached and leads to false.
						List<FlowElement> eles = BpmnModelUtil.getFollowNodes(model, nodes[0]);
						List<FlowElement> stopNodeFollowEles = BpmnModelUtil.getFollowNodes(model, nodes[1]);
						List<String> stopNodeFollowEleIds = new ArrayList<>(16);
						for (FlowElement e : stopNodeFollowEles) {
							stopNodeFollowEleIds.add(e.getId());
						}
						// 结束节点也不应该跳过
						stopNodeFollowEleIds.add(nodes[1]);
						StringBuilder sb = new StringBuilder();
						for (FlowElement ele : eles) {
							String eleId = ele.getId();
							if (!stopNodeFollowEleIds.contains(eleId)) {
								sb.append(ele.getId()).append(',');
							}
						}
						if (sb.length() > 0) {
							// 去掉 ','
							skipNodes = sb.substring(0, sb.length() - 1);

							execution.getProcessInstance().setVariable(skipNodesKey, skipNodes);
						}
					}
					// 存在需要跳过的节点
					if (WfUtils.isNotEmpty(skipNodes)) {
						// A node outside the skip set has moved past the rejected branch, so with
						// cleanVar the pair and its cache are removed.
						boolean acrossRejectInnerNode = true;
						String[] skipNodesArr = skipNodes.split("\\,");
						for (String eleId : skipNodesArr) {
							if (eleId.equals(currentNodeId)) {
								skip = true;
								acrossRejectInnerNode = false;
								break;
							}
						}
						// 需要删除之前的变量
						if (acrossRejectInnerNode && cleanVar) {
							execution.getProcessInstance().removeVariable(key);
							execution.getProcessInstance().removeVariable(skipNodesKey);
						}
						
						return skip;
					}
				}
			}
			
		}
		return skip;
	}
	
	/**
	 * 根据流程的动态类型判断离开节点后是否走向终止
	 * @param execution
	 * @return
	 */
	public static boolean isNextNodeTerminate(ExecutionEntity execution) {
		// Abort types always end the process here; audit abort does so only when the current
		// task's audit type is terminate. Restart and compensation abort also count here, which
		// isAbortCurNode does not include.
		String auditType = null;
		if (execution.getCurrentTask() != null && WfUtils.isNotEmpty(execution.getCurrentTask().getId())) {
			auditType = (String)execution.getCurrentTask().getVariable(VariableConstants.AUDITTYPE);
		}
		String dynType = getDynamicVariableValue(execution, VariableConstants.DYNTYPE);
		return FORCEABORT.equalsIgnoreCase(dynType) 
				|| VariableConstants.DYNTYPE_COMPENSATIONABORT.equalsIgnoreCase(dynType)
				|| BILLEXCEPABORT.equalsIgnoreCase(dynType)
				|| BILLABORT .equalsIgnoreCase(dynType) 
				|| VariableConstants.DYNTYPE_RESTART.equalsIgnoreCase(dynType) 
				|| PARENTPROCESSJUMP.equals(dynType)
				|| PARENTPROCESSABORT.equals(dynType)
				|| MEETBILLCLOSEABORT.equals(dynType) 
				|| PARENTPROCESSWITHDRAW.equals(dynType) 
				|| TERMINATEPROCWHENEXCEPTIONOCCURS.equals(dynType)
				|| REJECTTOPARENTPROCESS.equals(dynType)
				|| ("terminate".equals(auditType) && AUDITABORT.equalsIgnoreCase(dynType));
	}

	/**
	 * Narrower than isNextNodeTerminate: audit abort, restart, compensation abort, exception
	 * termination and reject-to-parent do not count. isSkipForMultiInstance uses this list.
	 */
	public static boolean isNextNodeTerminateExceptAuditAbort(ExecutionEntity execution) {
		String dynType = getDynamicVariableValue(execution, VariableConstants.DYNTYPE);
		return FORCEABORT.equalsIgnoreCase(dynType) || BILLEXCEPABORT.equalsIgnoreCase(dynType)
				|| BILLABORT.equalsIgnoreCase(dynType)
				|| MEETBILLCLOSEABORT.equalsIgnoreCase(dynType)
				|| PARENTPROCESSJUMP.equals(dynType)
				|| PARENTPROCESSABORT.equals(dynType)
				|| PARENTPROCESSWITHDRAW.equals(dynType);
	}

	/**
	 * 判断skipReason是否属于结束节点类型
	 */
	public static boolean isTerminalSkipReason(String skipReason) {
		// The strings match the SKIPREASON values stored by createVariableCollection; every
		// skip-type reason there counts except ExpireSkip. Example: a node skipped with ForceAbort
		// is terminal, while one skipped with ExpireSkip is not.
		return "ForceAbort".equalsIgnoreCase(skipReason) || "BillAbort".equalsIgnoreCase(skipReason)
				|| "BillExcepAbort".equalsIgnoreCase(skipReason) || "ParentProcessAbort".equals(skipReason)
				|| "ParentProcessJump".equals(skipReason) || "parentProcessWithdraw".equals(skipReason)
				|| "TerminateProcWhenExceptionOccurs".equals(skipReason);
	}
	
	/**
	 * 判断是否是加签
	 */
	public static boolean isAddSignBefore(ExecutionEntity execution) {
		// With a current task that has an id, DYNTYPE comes from the task's variable; otherwise it
		// comes from the execution. The match is exact.
		String dynType = null;
		if (execution.getCurrentTask() != null && WfUtils.isNotEmpty(execution.getCurrentTask().getId())) {
			dynType = (String) execution.getCurrentTask().getVariable(VariableConstants.DYNTYPE);
		} else {
			dynType = (String) execution.getVariable(VariableConstants.DYNTYPE);
		}
		return ADDSIGN.equals(dynType);
	}

	/**
	 * 判断是否是自由跳转的起草节点
	 */
	public static boolean isFreeFlow(ExecutionEntity execution) {
		// 如果存在自由流程的字段，则表示当前的起草节点是自由流程节点
		String freeflowStr = (String) execution.getVariable(getFreeFlowNode(execution.getActivityId()));
		// Four conditions must all hold. A marker variable named by getFreeFlowNode for the
		// current activity must be set. The node must have exactly one non-dynamic outgoing flow.
		// The target of its first outgoing flow must have at most one non-dynamic incoming flow. A
		// free-flow record must exist for this node. Elements that are not FlowNodes skip the two
		// flow checks.
		if (WfUtils.isNotEmpty(freeflowStr)) {
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(execution.getProcessInstanceId());
			FlowElement flowElement = bpmnModel.getFlowElement(execution.getActivityId());
			if (flowElement instanceof FlowNode) {
				int count = 0;
				List<SequenceFlow> outgoingFlows = ((FlowNode) flowElement).getOutgoingFlows();
				for (SequenceFlow sequenceFlow : outgoingFlows) {
					if (!sequenceFlow.isDynamic()) {
						count++;
					}
				}
				// 起草节点有且仅有一条普通线跳转至下一个节点,可以
				if (count != 1) {
					return false;
				}
				// 第二个节点前有且仅有一条普通线可以进入第二个节点
				count = 0;
				FlowElement targetFlowElement = outgoingFlows.get(0).getTargetFlowElement();
				List<SequenceFlow> incomingFlows = ((FlowNode) targetFlowElement).getIncomingFlows();
				for (SequenceFlow sequenceFlow : incomingFlows) {
					if (!sequenceFlow.isDynamic()) {
						count++;
					}
				}
				if (count >= 2) {
					return false;
				}
			}

			CommandContext commandContext = Context.getCommandContext();
			DynamicResourceEntityManager dynamicResourceEntityManager = commandContext.getDynamicResourceEntityManager();
			return dynamicResourceEntityManager.hasAddFreeFlow(execution.getProcessInstanceId(),
					execution.getActivityId(), VariableConstants.DYNTYPE_FREEFLOW_AFTERNODE);
		}
		return false;
	}

	/**
	 * 存放在流程实例变量上，表示这个节点后的下一个节点为自由跳转节点
	 * 
	 * @param key
	 * @return
	 */
	public static String getFreeFlowNode(String key) {
		// Example: activity N1 gives the variable name N1_freeflow.
		return String.format("%s%s", key, "_freeflow");
	}

	/**
	 * 判断流程是否走向动态跳转
	 * 
	 * @param execution
	 * @return
	 */
	public static boolean isNextNodeDynamicJump(ExecutionEntity execution) {
		// dynJump and bill withdraw jump both count, compared ignoring case.
		String dynType = getDynamicType(execution);
		return dynType != null && (FORCEJUMP.equalsIgnoreCase(dynType) || BILLWITHDRAWJUMP.equalsIgnoreCase(dynType));
	}

	/**
	 * Without a current task, the execution's variable is read with getVariable rather than the
	 * local lookup. With a task, the task's variable wins, except when the task comes from history
	 * and the execution holds a non-empty local value, which is then returned.
	 */
	public static String getDynamicVariableValue(ExecutionEntity execution, String variableName) {
		String val = null;
		if (execution.getCurrentTask() == null) {
			val = (String) execution.getVariable(variableName);
		} else {
			// 由于特批、加签等存在多任务，需要区分出当前任务的变量
			val = (String) execution.getVariableLocal(variableName);

			// 任务来自历史时，直接使用执行实例上的本地变量
			if (execution.getCurrentTask() != null && WfUtils.isNotEmpty(execution.getCurrentTask().getId())
					&& WfUtils.isNotEmpty(val) && execution.getCurrentTask().isFromHistory()) {
				return val;
			}

			// Overwrites the local value read above, so for live tasks only the task's value
			// counts, even when it is null.
			val = (String) execution.getCurrentTask().getVariable(variableName);
		}
		return val;
	}

	public static String getDynamicType(ExecutionEntity execution) {
		return getDynamicVariableValue(execution, VariableConstants.DYNTYPE);
	}

	/**
	 * Removes the entries for flowNodeId from the local DYNPARTICIPANT list. Example:
	 * [{nodeId:N1},{nodeId:N2}] with N1 leaves [{nodeId:N2}]. The list is written back under
	 * DYNPARTICIPANT when a local variable exists under that name or under LOWERDYNPARTICIPANT,
	 * and removed ignoring case when nothing remains.
	 */
	public static void removeDynParticipantVariable(ExecutionEntity execution, String flowNodeId) {
		String dynParticipant = (String) execution.getVariableLocal(VariableConstants.DYNPARTICIPANT);
		if (dynParticipant != null && WfUtils.isNotEmpty(dynParticipant)) {
			List<Map<String, String>> parts = SerializationUtils.fromJsonString(dynParticipant, List.class);
			if (parts != null && parts.size() > 0) {
				Iterator<Map<String, String>> iter = parts.iterator();
				while (iter.hasNext()) {
					Map<String, String> map = iter.next();
					if (map != null && map.get("nodeId") != null && flowNodeId.equals(map.get("nodeId"))) {
						iter.remove();
					}
				}
			}
			if (parts != null && parts.size() > 0) {
				if (execution.hasVariableLocal(VariableConstants.DYNPARTICIPANT)) {
					execution.setVariableLocal(VariableConstants.DYNPARTICIPANT, SerializationUtils.toJsonString(parts));
				} else if(execution.hasVariableLocal(VariableConstants.LOWERDYNPARTICIPANT)) {
					execution.setVariableLocal(VariableConstants.DYNPARTICIPANT, SerializationUtils.toJsonString(parts));
				}
			} else {
				execution.removeVariableLocalIgnoreCase(VariableConstants.DYNPARTICIPANT);
			}
		}
	}

	/**
	 * Fills the current-node defaults for the DYNTYPE found in variables, changing and returning
	 * the same map. Example: {DYNTYPE: dynJump, NEXTNODEID: N9} gains the jump execution type,
	 * SKIPREASON and DYNTYPENAME, while N9 is kept.
	 */
	public static Map<String, Object> extraCurNodeVariablesByDynType(ExecutionEntity execution,
			Map<String, Object> variables) {

		return extraVariablesByDynType(variables, CURNODE);
	}

	/**
	 * Same defaulting with the nextNode suffix; transferVariablesToTargetNode uses it for the
	 * DYNTONODE record.
	 */
	private static Map<String, Object> extraNextNodeVariablesByDynType(ExecutionEntity execution,
			Map<String, Object> variables) {
		return extraVariablesByDynType(variables, NEXTNODE);
	}

	/**
	 * 根据动态类型为变量赋值
	 * @param variables 节点变量
	 * @param type 目标节点还是当前节点
	 * @return
	 */
	private static Map<String, Object> extraVariablesByDynType(Map<String, Object> variables, String type) {
		// Only null values are replaced, so a key the caller set, even to an empty string, is
		// kept. An empty or missing DYNTYPE, or an unknown type, returns the map unchanged.
		String dynType = (String) variables.get(VariableConstants.DYNTYPE);
		if (WfUtils.isNotEmpty(dynType)) {
			Map<String, String> val = createVariableCollection().get(dynType + type);
			if (val != null && !val.isEmpty()) {
				for (Map.Entry<String, String> entry : val.entrySet()) {
					String key = entry.getKey();
					if (variables.get(key) == null) {
						variables.put(key, val.get(key));
					}
				}
			}
		}
		return variables;
	}

	/**
	 * 判断节点是否跳过执行
	 */
	public static SkipInfo isSkipNode(ExecutionEntity execution) {
		// Same test as rule 2 of isSkipTask. The skip decision reads EXECUTIONTYPE through
		// getDynamicVariableValue, while the returned reason and execution type come from the
		// execution's local variables.
		SkipInfo info = new SkipInfo(false);
		// 判断是否是跳过节点
		boolean skipUserTask = DynamicFlowUtil.isSkipCurNode(execution);
		if (skipUserTask) {// 如果是直接跳过节点，则返回结果
			info.setSkip(true);
			info.setSkipReason((String)execution.getVariableLocal(VariableConstants.SKIPREASON));
			info.setExecutionType((String)execution.getVariableLocal(VariableConstants.EXECUTIONTYPE));
			return info;
		}
		return info;
	}

	/**
	 * 动态排单获取目标节点ID
	 * @param executionEntity
	 * @return
	 */
	public static String getDynNode(ExecutionEntity executionEntity) {
		// For a precomputation execution, the target node id comes from its temp variable map.
		// Otherwise the DYNTONODE variable is read with getVariable; it holds the JSON record
		// written by transferVariablesToTargetNode.
		String dynNode = null;
		if (executionEntity instanceof PreComputatorExecutionEntityImpl) {
			NodeTempVariable tempVar = ((PreComputatorExecutionEntityImpl) executionEntity)
					.getTempVariableMap().get(VariableConstants.DYNTONODE);
			if (tempVar != null)
				dynNode = tempVar.getNodeId();
		}
		else {
			dynNode = (String) executionEntity.getVariable(VariableConstants.DYNTONODE);
		}
		return dynNode;
	}

	/**
	 * 判断驳回是否不能自动处理
	 * @param executionEntity
	 * @return
	 */
	public static boolean rejectBackNotSkip(ExecutionEntity executionEntity, String taskActivityId) {
		// This method and the next first check an engine configuration switch. When the switch is
		// off, the result is false without the execution being examined.
		if (WfConfigurationUtil.rejectToBackAndAutomaticProcessingFailure()) {
			return isRejectToBack(executionEntity, taskActivityId);
		}
		return false;
	}

	/**
	 * 判断 驳回至目标节点 需要重新计算参与者
	 * @param executionEntity
	 * @return
	 */
	public static boolean rejectBackNeedAgainCalculatorPartcipant(ExecutionEntity executionEntity, String taskActivityId) {
		if (WfConfigurationUtil.rejectToBackAndRecalculationParticipant()) {
			return isRejectToBack(executionEntity, taskActivityId);
		}
		return  false;
	}
	public static boolean isRejectToBack(ExecutionEntity executionEntity, String taskActivityId) {
		// Only for AuditTask elements. The DYNTONODE value is parsed with fastjson; its type must
		// be BACKTOREJECTNODE or rejectBackToNode, and its target must equal taskActivityId, both
		// compared ignoring case.
		if (executionEntity.getCurrentFlowElement() instanceof AuditTask) {
			String dynNode = getDynNode(executionEntity);
			if (StringUtils.isNotEmpty(dynNode)) {
				Map<String, String> map = (Map<String, String>) JSON.parse(dynNode);
				String backToRejectNode = map.get(VariableConstants.DYNTYPE);
				String dynToNode = map.get(VariableConstants.DYNTONODE);
				return (BACKTOREJECTNODE.equalsIgnoreCase(backToRejectNode) || "rejectBackToNode".equalsIgnoreCase(backToRejectNode)) && taskActivityId.equalsIgnoreCase(dynToNode);
			}
		}
		return false;
	}

	/**
	 * 判断任务是否需要跳过执行，需要按照跳过的条件进行判断,在任务创建监听器时使用
	 * 
	 * @param userTask
	 * @param task
	 * @param execution
	 * @return
	 */
	public static SkipInfo isSkipTask(FlowNode userTask, TaskEntity task, ExecutionEntity execution) {
		// 规则1：判断是否是飞行流程的开始节点，如果是开始节点，或者是第一次进入该节点，则跳过
		boolean isBizFlow = BizFlowUtil.isBizFlowExecution(execution);
		// The rules are applied in order, and the first that decides returns. The order is:
		// business-flow boot skip; skipping after a reject into an inner branch, which also cleans
		// its variables; the first-user-node check; reject-back without automatic handling; a
		// hidden dynamic type; and finally the node's skip condition.
		if(isBizFlow) {
			SkipInfo skipInfo = BizFlowUtil.getSkipInfoWhenBoot(execution, userTask);
			if(skipInfo.isSkip()) {
				return skipInfo;
			}
		}
		// 规则补充： 驳回内部分支，之后的节点一律不处理。
		if (DynamicFlowUtil.skipRejectInnerAfterNode(execution, userTask, true)) {
			return new SkipInfo(true, VariableConstants.NODE_REJECTTOFORKINNERANDSKIP);
		}
		SkipInfo info = new SkipInfo(false);
		boolean skipUserTask = false;

		// Class names are compared exactly, so subclasses of UserTask never take the first-node
		// branch and get firstNode false.
		if (userTask.getClass().getName().equalsIgnoreCase(UserTask.class.getName())) {
			if(BizFlowUtil.isBizFlowExecution(execution)) {
				// 飞行流程使用的是用户任务实现的，为了与其他用户等区分，目前加了一个判断，需要判断是否是流程方案中的第一个节点
				skipUserTask = BpmnModelUtil.isFirstNodeByModel(userTask);
				if(!skipUserTask) {
					// 根据启动节点判断
					String bootNodeId = (String)execution.getVariable(VariableConstants.BOOTNODEID);
					skipUserTask = bootNodeId != null && userTask.getId().equalsIgnoreCase(bootNodeId);
				}
			}else {
				//判断是否是第一个人工节点，并且是第一次进入该节点，跳过执行或者经过怎样的路径走过来的
				skipUserTask = BpmnModelUtil.isSkipFirstUserTaskByPath(execution);
			}
			if (skipUserTask) {
				info.setFirstNode(true);
				// 存在当前OPerationid 或实体编号的？ 需要判断当前是否需要跳过该首节点
				String evtStart = (String) execution.getVariable("_eventNumber_");
				boolean operationStart = WfUtils.isEmpty(evtStart);
				boolean isInSubProcess = (execution.getSuperExecution() != null);
				if (operationStart && !isInSubProcess) {
					String op = (String) execution.getVariable(VariableConstants.OPERATION);
					if (op != null && userTask instanceof UserTask) {
						info.setSkip(inDecisionOptions((UserTask) userTask, op));
					} else {
						info.setSkip(!isBizFlow);
						log.warn("it cannot go here, what happen?");
					}
					info.setSkipReason(SkipReason.FIRSTUSERTASK);
					return info;
				} else if (isInSubProcess) {
					boolean parentBizFlow = BizFlowUtil.isBizFlowExecution(execution.getSuperExecution());
					if (!parentBizFlow) {
						info.setSkip(true);
						info.setSkipReason(SkipReason.FIRSTUSERTASK);
						return info;
					} else {
						String op = (String) execution.getVariable(VariableConstants.OPERATION);
						String ops = (String) execution.getVariable(VariableConstants.OPERATIONS);
						if ((op == null && ops ==null) || !(userTask instanceof UserTask)) {

						} else {
							List<String> opList = null;
							if (ops != null) {
								opList = Arrays.asList(ops.split(","));
							} else {
								opList = Collections.singletonList(op);
							}
							// This result is not returned at once; the rules below still run, and
							// the skip-condition rule is bypassed when it is already true.
							info.setSkip(inDecisionOptions((UserTask) userTask, opList, execution));
						}

					}
				}
			}
			else
				info.setFirstNode(false);
		} else {
			info.setFirstNode(false);
		}
		// 驳回至目标节点且配置为不自动处理时，不跳过该节点
		boolean rejectBackNotSkip = rejectBackNotSkip(execution, userTask.getId());
		// Returns a fresh result without the first-node flag, so a non-business-flow node reached
		// by reject-back under this setting is never skipped.
		if (!isBizFlow && rejectBackNotSkip) {
			SkipInfo skipInfo = new SkipInfo(false);
			skipInfo.setSkipReason(SkipReason.REJECTTOBACKNOTSKIP);
			return skipInfo;
		}
		// 规则2：判断是否存在有："隐藏类节点动态" ，如果存在，则跳过
		skipUserTask = DynamicFlowUtil.isSkipCurNode(execution);
		if (skipUserTask) {// 如果是隐藏节点动态，则返回结果
			info.setSkip(true);
			info.setSkipReason((String)execution.getVariableLocal(VariableConstants.SKIPREASON));
			info.setExecutionType((String)execution.getVariableLocal(VariableConstants.EXECUTIONTYPE));
			return info;
		}

		// 规则3：判断是否存在跳过的条件，如果存在，则跳过
		if (!info.isSkip() && userTask instanceof ISupportSkipCondition) {
			if (ConditionUtil.isConditionAvailable(((ISupportSkipCondition) userTask).getSkipCondition())) {
				// The condition is evaluated against the task when one exists, or else the
				// execution, with a key built from the node number and "skip".
				String key = ConditionUtil.getConInstKey(userTask.getNumber(), "skip");
				skipUserTask = ConditionUtil.hasTrueCondition(((ISupportSkipCondition) userTask).getSkipCondition(),
						(task == null ? execution : task), key);
				if (skipUserTask) {
					info.setSkip(true);
					info.setSkipReason(SkipReason.MEETSKIPCONDITION);
					return info;
				}
			}
		}

		return info;
	}

	/**
	 * Decision options are checked in model order, and the first whose number is contained in
	 * opList wins, compared exactly. With several operations, the matched number is stored as
	 * OPERATION, so later steps see a single operation.
	 */
	private static boolean inDecisionOptions(UserTask userTask, List<String> opList, ExecutionEntity execution) {
		if (userTask != null && userTask.getDecisionOptions() != null && !userTask.getDecisionOptions().isEmpty()) {
			for (DecisionOption dc : userTask.getDecisionOptions()) {
				if (opList.contains(dc.getNumber())) {
					// 传入多个操作时，记录命中的操作
					if (opList.size() > 1) {
						execution.setVariable(VariableConstants.OPERATION, dc.getNumber());
					}
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Single-operation form: matches ignoring case and stores nothing.
	 */
	private static boolean inDecisionOptions(UserTask userTask, String op) {
		if (userTask != null && userTask.getDecisionOptions() != null && !userTask.getDecisionOptions().isEmpty()) {
			for (DecisionOption dc : userTask.getDecisionOptions()) {
				if (dc.getNumber().equalsIgnoreCase(op)){
					return true;
				}
				
			}
		}
		return false;
	}


	/**
	 * 指定下一节点ID，优先处理
	 * 
	 * @param execution
	 * @return
	 */
	public static String getCustomNextNodeId(ExecutionEntity execution) {
		// Reads NEXTNODEID through getDynamicVariableValue, so a current task's value takes
		// precedence.
		return getDynamicVariableValue(execution, VariableConstants.NEXTNODEID);
	}

	/**
	 * 自定义参与者
	 * 
	 * @param execution
	 * @return
	 */
	public static String getCustomNextNodeParticipant(ExecutionEntity execution) {
		// Only the current task's local DYNPARTICIPANT counts; the result is null without a task.
		if (execution.getCurrentTask() != null) {
			return (String) execution.getCurrentTask().getVariableLocal(VariableConstants.DYNPARTICIPANT);
		}
		return null;
	}

	/**
	 * 判断当前节点是否需要跳过,用于多实例跳过逻辑
	 * 
	 * @param execution
	 * @return
	 */
    public static boolean isSkipForMultiInstance(ExecutionEntity execution, ExecutionEntity miRootExecution) {
		// Checks the execution first and the multi-instance root only when that finds nothing, so
		// a type set on either one makes the node skip.
		boolean ret = isNextNodeTerminateExceptAuditAbort(execution) || DynamicFlowUtil.isNextNodeDynamicJump(execution)
				|| DynamicFlowUtil.isExpireSkipForCurNode(execution) || isAddSignBefore(execution);
		if (!ret) {
			// 再按多实例根执行实例判断
			ret = isNextNodeTerminateExceptAuditAbort(miRootExecution)
					|| DynamicFlowUtil.isNextNodeDynamicJump(miRootExecution)
					|| DynamicFlowUtil.isExpireSkipForCurNode(miRootExecution)
					|| isAddSignBefore(miRootExecution);
		}
        return ret;
    }
	
	/**
	 * 判断当前节点动态是否是节点超期跳过
	 * 
	 * @param execution
	 * @return
	 */
	private static boolean isExpireSkipForCurNode(ExecutionEntity execution) {
		// Compared with the stored DYNTYPE ignoring case; only expiry skip matches.
		String dynType = getDynamicType(execution);
		return dynType != null && "expireSkip".equalsIgnoreCase(dynType);
	}

	/**
	 * Returns "normal" unless the local DYNTONODE record targets curNodeId exactly. In that case
	 * its DYNTYPE is returned, which is null when the record has none. Example: a dynReject record
	 * for N4 gives dynReject at N4 and normal at N5. Unreadable JSON is logged and normal is kept.
	 */
	public static String getComingInWay(DelegateExecution execution, String curNodeId) {
		String comingInWay = "normal";
		if (null != execution) {
			Object dynNode = execution.getVariableLocal(VariableConstants.DYNTONODE);
			if (WfUtils.isNotEmptyString(dynNode)) {
				try {
					@SuppressWarnings("unchecked")
					Map<String, String> tmp = SerializationUtils.fromJsonString((String) dynNode, Map.class);
					if (tmp != null && tmp.get(VariableConstants.DYNTONODE) != null) {
						if (curNodeId.equals(tmp.get(VariableConstants.DYNTONODE))) {
							comingInWay = tmp.get(VariableConstants.DYNTYPE);
						}
					}
				} catch (Exception e) {
					log.error(WfUtils.getExceptionStacktrace(e));
				}
			}
		}
		return comingInWay;
	}

	/**
	 * 外部通用获取节点动态信息调用接口，优先获取执行实例变量
	 * 
	 * @param execution
	 * @param curNodeId 针对于节点的信息
	 * @param attrName
	 * @return
	 */
	public static Object getDynNodeInfoByAttr(ExecutionEntity execution, String curNodeId, String attrName) {
		// The execution's variable wins when non-empty. Otherwise DYNNODEINFO on the process
		// instance is read as a map from node id to a map of attributes. The result is null when
		// an argument is empty, nothing is found, or the node's entry is not a map.
		if (null != execution && WfUtils.isNotEmpty(curNodeId) && WfUtils.isNotEmpty(attrName)) {
			Object attrValue = execution.getVariable(attrName);
			if (WfUtils.isNotEmptyString(attrValue)) {
				return attrValue;
			}
			Map dynNodeInfo = getDynNodeInfo(execution.getProcessInstance(), VariableConstants.DYNNODEINFO);
			if (null != dynNodeInfo && WfUtils.isNotEmptyForMap(dynNodeInfo)) {
				Object dynNodeInfoObj = dynNodeInfo.get(curNodeId);
				if (dynNodeInfoObj instanceof Map) {
					Map dynNodeInfoDetail = (Map) dynNodeInfoObj;
					return dynNodeInfoDetail.get(attrName);
				}
			}
		}
		return null;
	}

	/**
	 * 移除当前节点的节点动态信息，当前节点不是开始信号事件时同时移除优先级
	 * 
	 * @param execution
	 * @param curNodeId 节点id为空时，则尝试执行移除整个节点动态变量值操作
	 */
	private static void removeDynNodeInfoVariable(ExecutionEntity execution, String curNodeId) {
		// With an empty node id, the whole DYNNODEINFO variable is removed. Otherwise only that
		// node's entry goes, and the variable is removed once the map is empty. Example:
		// {N1:{...},N2:{...}} minus N1 is rewritten as {N2:{...}}.
		if (null != execution) {
			ExecutionEntity processInstance = execution.getProcessInstance();
			if (null != processInstance) {
				String variableName = VariableConstants.DYNNODEINFO;
				if (WfUtils.isEmpty(curNodeId)) {
					processInstance.removeVariable(variableName);
				} else {

					Map dynNodeInfo = getDynNodeInfo(processInstance, variableName);

					// 不为空，则移除相应节点的变量
					if (null != dynNodeInfo) {
						dynNodeInfo.remove(curNodeId);
						if (WfUtils.isNotEmptyForMap(dynNodeInfo)) {
							processInstance.setVariable(variableName, SerializationUtils.toJsonString(dynNodeInfo));
						} else {
							processInstance.removeVariable(variableName);
						}
					}

				}
				// 不是开始信号事件节点时，同时移除优先级
				FlowElement currentFlowElement = execution.getCurrentFlowElement();
				// priority is removed unless the current element is a start signal event, so it
				// survives only at that element.
				if (null == currentFlowElement || !"StartSignalEvent".equals(currentFlowElement.getType())) {
					processInstance.removeVariable("priority");
				}
			}
		}
	}


	/**
	 * First writer wins: the value is copied from the execution, through getDynamicVariableValue,
	 * only while the process instance has none.
	 */
	private static void transferVariablesToProcessVariables(ExecutionEntity execution, String variableName) {
		if (null != execution && WfUtils.isNotEmpty(variableName)) {
			ExecutionEntity processInstance = execution.getProcessInstance();
			if (null != processInstance) {
				if(WfUtils.isEmptyString(processInstance.getVariable(variableName))) {
					String variableValue = getDynamicVariableValue(execution, variableName);
					if (WfUtils.isNotEmpty(variableValue)) {
						processInstance.setVariable(variableName, variableValue);
					}
				}
			}
		}
	}

	/**
	 * 当前节点id
	 * 
	 * @param execution
	 * @return
	 */
	public static String getCurrentNodeIdByExecution(DelegateExecution execution) {
		// Returns null for a null execution or when no current element is set.
		if (null != execution) {
			FlowElement element = execution.getCurrentFlowElement();
			if (null != element) {
				return element.getId();
			}
		}
		return null;
	}

	public static Map getDynNodeInfo(ExecutionEntity processInstance, String variableName) {
		// Parses the variable's string form as a JSON map. A missing variable gives null, and a
		// parse failure is logged and also gives null, so callers must check the result.
		Map dynNodeInfo = null;
		if (null != processInstance) {
			Object variable = processInstance.getVariable(variableName);
			if (null != variable) {
				try {
					dynNodeInfo = SerializationUtils.fromJsonString(variable.toString(), Map.class);
				} catch (Exception e) {
					log.error(WfUtils.getExceptionStacktrace(e));
				}
			}
		}
		return dynNodeInfo;
	}

	/**
	 * 判断流程是否满足关闭条件
	 * 
	 * @param commandContext
	 * @param processInstanceId
	 */
	public static boolean matchCloseCondition(CommandContext commandContext, Long processInstanceId) {

		// Only business-flow process instances whose process defines a close condition are tested;
		// the condition is evaluated against the process instance with the key closeProcess-<id>.
		// Every other case gives false.
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(processInstanceId);
		if (process != null && process.getCloseCondition() != null) {
			ExecutionEntity proInstance = commandContext.getExecutionEntityManager().findById(processInstanceId);
			if (proInstance != null && ModelType.BizFlow.name().equalsIgnoreCase(proInstance.getProcessType())) {
				String key = String.format("%s-%s", "closeProcess", processInstanceId);
				boolean ret = ConditionUtil.hasTrueCondition(process.getCloseCondition(), proInstance, key);
				log.debug(String.format("proinstance[%s] match close condition!", processInstanceId));
				return ret;
			}
		}
		return false;
	}
    
}
