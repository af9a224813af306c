/*
 * Checks an approval node of a workflow model in two passes and records what is wrong or
 * incomplete. validate reads only the node's own settings and appends ValidationError entries
 * straight away: participants, pages, decision options, batch settings, buttons and circulate
 * trigger. collectValidationDatas instead builds ValidationData entries for things that need
 * outside metadata, such as bills, bill operations, external interfaces and condition rules. It
 * also compares reject and batch settings against reject nodes computed from the model. Both
 * methods copy the caller's key map before writing into it. collectValidationDatas returns early
 * on an empty bill number because validate already reports that case. getPreNodeIds supports
 * validate by walking incoming flows backwards.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditPoint;
import kd.bos.workflow.bpmn.model.AuditPointModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BatchApproveModel;
import kd.bos.workflow.bpmn.model.BatchRejectModel;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BtnModel;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowElementsContainer;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.ParticipantRangeSettingModel;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataTypeConstant;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.util.ValidatorConstants;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * Adds approval-specific rules on top of UserTaskValidator and reuses its inherited helpers for
 * base info, participants, sensitive fields, messages, skip rules, circulation and plugins.
 */
public class AuditTaskValidator extends UserTaskValidator {

	/**
	 * Logger is keyed on the runtime class, so a subclass logs under its own name; it is used only
	 * when the reject-node lookup fails.
	 */
	private final Log logger = LogFactory.getLog(getClass());

	/**
	 * Appends blocking and warning entries for one node to errors and never returns early, so a
	 * single call can add many entries. keyMapIn carries context, including the BpmnModel under
	 * ValidatorConstants.BPMNMODEL, which the reject-option check reads.
	 */
	@Override
	public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {


		// buildObjectInfo receives the caller's map before the copy, so anything it stores there
		// is also present in keyMap.
		super.buildObjectInfo(flowElement, keyMapIn);
		// Working copy: the info type put next and any later puts stay local, so the caller's map
		// is unchanged for the next node.
		Map<String, Object> keyMap = new HashMap<>();
		keyMap.putAll(keyMapIn);
		// Marks this context with INFO_TYPE_SE; checks below that call setInfoType override that
		// per entry.
		keyMap.put(ValidatorConstants.KEY_INFOTYPE, ValidatorConstants.INFO_TYPE_SE);
		AuditTask auditTask = (AuditTask) flowElement;
		// 基本信息
		super.validateBaseInfo(flowElement, errors, keyMap);
		super.validateCalculateParticipant(flowElement, errors, keyMap);
		// 校验参与人配置基本数据
		super.validateParticipantValue(auditTask, errors, keyMap);
		// This label is reused as the object type for the empty-participant error and for the
		// decision-option errors further down.
		String objType2 = ResManager.loadKDString("参与人", "AuditTaskValidator_0", "bos-wf-engine",
				new Object[0]);

		ParticipatantModel participantModel = auditTask.getParticipant();
		// When allowNoneParticipant is set, the empty-participant check below is switched off
		// entirely.
		boolean checkParticipant = false;
		if (null != participantModel) {
			checkParticipant = participantModel.isAllowNoneParticipant();
		}
		// Reports only when empty participants are not allowed and the model is missing or its
		// list is null or empty. For example, a model with the flag false and an empty list yields
		// one error, while the same model with the flag true yields none.
		if (!checkParticipant && (null == participantModel || (null == participantModel.getParticipant()
				|| participantModel.getParticipant().isEmpty()))) {
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("参与人设置不能为空", "AuditTaskValidator_1", "bos-wf-engine",
					new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType2);
			validationError.setInfoType(ValidatorConstants.INFO_TYPE_E);
			// 支持错误数据定位功能
			validationError.setProperty(ValidatorConstants.PROPERTY_PARTICIPANT);
			errors.add(validationError);
		}

		String objType = ResManager.loadKDString("基本信息", "AuditTaskValidator_2", "bos-wf-engine",
				new Object[0]);
		// An empty entity number is also why collectValidationDatas skips this node altogether.
		if (StringUtils.isEmpty(auditTask.getEntityNumber())) {
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("单据不能为空", "AuditTaskValidator_3", "bos-wf-engine",
					new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			validationError.setProperty("entityNumber");
			errors.add(validationError);
		}
		BillSetting billSetting = auditTask.getBillSetting();
		// A missing BillSetting skips this check; only a present setting with an empty PC form key
		// is reported.
		if (billSetting != null && StringUtils.isEmpty(billSetting.getFormKey())) {
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("PC端审批处理内嵌单据页面不能为空", "AuditTaskValidator_4",
					"bos-wf-engine", new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			validationError.setProperty(ValidatorConstants.PROPERTY_FORMKEY);
			errors.add(validationError);
		}

		// The PC processing page is required whatever endType says.
		if (StringUtils.isEmpty(auditTask.getProcessingPage())) {
			String info = ResManager.loadKDString("PC端审批处理页面不能为空", "AuditTaskValidator_5", "bos-wf-engine",
					new Object[0]);
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			validationError.setProperty(ValidatorConstants.PROPERTY_PROCESSINGPAGE);
			errors.add(validationError);
		}
		// endType sets how strict the mobile checks are: "all" reports empty mobile pages as
		// warnings. Any value other than "all" or "mobile", including null, skips the mobile
		// checks.
		String endType = auditTask.getEndType();
		if ("all".equals(endType)) {
			if (StringUtils.isEmpty(auditTask.getProcessingMobilePage())) {
				String info = ResManager.loadKDString("移动端审批处理页面为空", "AuditTaskValidator_6",
						"bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objType);
				validationError.setInfoType(ValidatorConstants.INFO_TYPE_W);
				validationError.setProperty(ValidatorConstants.PROPERTY_PROCESSINGMOBILEPAGE);
				errors.add(validationError);
			}
			if (billSetting != null && StringUtils.isEmpty(billSetting.getMobilFormKey())) {
				String info = ResManager.loadKDString("移动端审批处理内嵌单据页面为空", "AuditTaskValidator_7",
						"bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objType);
				validationError.setInfoType(ValidatorConstants.INFO_TYPE_W);
				validationError.setProperty(ValidatorConstants.PROPERTY_MOBILFORMKEY);
				errors.add(validationError);
			}
		}
		// Same two fields as the "all" branch but with no setInfoType call, so these entries keep
		// the type getValidationError gave them instead of being downgraded to warnings.
		if ("mobile".equals(endType)) {
			if (StringUtils.isEmpty(auditTask.getProcessingMobilePage())) {
				String info = ResManager.loadKDString("移动端审批处理页面不能为空", "AuditTaskValidator_8",
						"bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objType);
				validationError.setProperty(ValidatorConstants.PROPERTY_PROCESSINGMOBILEPAGE);
				errors.add(validationError);
			}
			if (billSetting != null && StringUtils.isEmpty(billSetting.getMobilFormKey())) {
				String info = ResManager.loadKDString("移动端审批处理内嵌单据页面不能为空", "AuditTaskValidator_9",
						"bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objType);
				validationError.setProperty(ValidatorConstants.PROPERTY_MOBILFORMKEY);
				errors.add(validationError);
			}
		}
		// 扩展业务按钮
		BtnModel btnModel = auditTask.getBtnModel();
		String objType1 = ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine",
				new Object[0]);
		// 聚合分支任务校验数字签名配置
		if (auditTask.isCompositeTasks()) {
			String info = ResManager.loadKDString("聚合分支任务", "AuditTaskValidator_52", "bos-wf-engine", new Object[0]);
			validateDataSigned(auditTask, errors, info, objType1,keyMap);
		}
		// Extend buttons are checked only when the match flag is on. Each blank field adds its own
		// error, so a button with all three blank produces three entries.
		if (btnModel != null && btnModel.isExtendBtnsWhenMatch()) {
			List<ExtendBtn> extendBtns = btnModel.getExtendBtns();
			if (extendBtns != null && extendBtns.size() > 0) {
				for (ExtendBtn extendBtn : extendBtns) {
					if (StringUtils.isEmpty(extendBtn.getOperationNumber())) {
						String info = ResManager.loadKDString("扩展业务按钮 操作不能为空", "AuditTaskValidator_11",
								"bos-wf-engine", new Object[0]);
						ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
						validationError.setInfo(info);
						validationError.setObjType(objType1);
						validationError.setProperty(ValidatorConstants.PROPERTY_EXTENDBTNS);
						errors.add(validationError);
					}
					if (StringUtils.isEmpty(extendBtn.getBtnName())) {
						String info = ResManager.loadKDString("扩展业务按钮 按钮名称不能为空", "AuditTaskValidator_12",
								"bos-wf-engine", new Object[0]);
						ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
						validationError.setInfo(info);
						validationError.setObjType(objType1);
						validationError.setProperty(ValidatorConstants.PROPERTY_EXTENDBTNS);
						errors.add(validationError);
					}
					if (StringUtils.isEmpty(extendBtn.getBtnNumber())) {
						String info = ResManager.loadKDString("扩展业务按钮 按钮编码不能为空", "AuditTaskValidator_13",
								"bos-wf-engine", new Object[0]);
						ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
						validationError.setInfo(info);
						validationError.setObjType(objType1);
						validationError.setProperty(ValidatorConstants.PROPERTY_EXTENDBTNS);
						errors.add(validationError);
					}
				}
			}
		}
		// 审批决策项
		List<DecisionOption> decisionOptions = auditTask.getDecisionOptions();
		// Holds the per-option checks and the default-option count. A null or empty list skips all
		// of them and leaves only the operation-string check below.
		if (decisionOptions != null && decisionOptions.size() > 0) {
			int defaultDecisionOptions = 0;
			FlowElementsContainer parent = flowElement.getParentContainer();
			// Reject-option checks are skipped for no-code processes, detected from the parent
			// process's type; a parent that is not a Process counts as not no-code.
			boolean isNoCodeFlow = parent instanceof kd.bos.workflow.bpmn.model.Process && ModelType.NoCodeFlow.name()
					.equals(((kd.bos.workflow.bpmn.model.Process) parent).getProcessType());
			for (DecisionOption decisionOption : decisionOptions) {
				String auditType = decisionOption.getAuditType();
				// An empty audit type is an error and skips that option's reject checks, but the
				// option still counts toward the default total below.
				if (WfUtils.isEmpty(auditType)) {
					String info = ResManager.loadKDString("审批决策项 审批类型不能为空", "AuditTaskValidator_14",
							"bos-wf-engine", new Object[0]);
					ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
					validationError.setInfo(info);
					validationError.setObjType(objType2);
					validationError.setProperty(ValidatorConstants.PROPERTY_DECISIONOPTIONS);
					errors.add(validationError);
				} else if(!isNoCodeFlow && ("reject".equals(auditType) || "forceReject".equals(auditType))) {
					List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
					// Reached for reject or forceReject options that use neither the previous-node
					// scene nor the parent-process scene and have no selectable nodes.
					if (!decisionOption.isRejectPreNodeScene() && !decisionOption.isRejectToParentProcessScene()
							&& (rejectOptions == null || rejectOptions.isEmpty())) {
						boolean needApprove = true;
						List<SequenceFlow> sequenceFlows = auditTask.getOutgoingFlows();
						// The warning is dropped as soon as any outgoing flow's condition
						// expression mentions a decision number. Flows without a rule or with an
						// empty expression are ignored. For example, a flow whose source id is
						// UserTask1 and whose expression contains "UserTask1AuditNumber" clears
						// needApprove.
						for (SequenceFlow sequenceFlow : sequenceFlows) {
							if (sequenceFlow.getConditionalRule() != null && WfUtils.isNotEmpty(sequenceFlow.getConditionalRule().getExpression())) {
								// The plain "auditNumber" pattern is tried first; the id-prefixed
								// pattern is compiled only when it does not match.
								Pattern pattern = Pattern.compile("auditNumber");
								Matcher matcher = pattern.matcher(sequenceFlow.getConditionalRule().getExpression());
								if (matcher.find()) {
									needApprove = false;
									break;
								} else {
									// The source element id is put into the regex as it stands,
									// followed by "AuditNumber".
									pattern = Pattern.compile(sequenceFlow.getSourceFlowElement().getId() + "AuditNumber");
									matcher = pattern.matcher(sequenceFlow.getConditionalRule().getExpression());
									if (matcher.find()) {
										needApprove = false;
										break;
									}
								}
							}
						}
						// Reported as a warning only, with separate wording for forceReject
						// options.
						if (needApprove) {
							String info = ResManager.loadKDString("审批决策项 驳回时可选节点为空，如无可选数据可忽略此项", "AuditTaskValidator_15", "bos-wf-engine", new Object[0]);
							if ("forceReject".equals(auditType)){
								info = ResManager.loadKDString("审批决策项 强制驳回时可选节点为空，如无可选数据可忽略此项", "AuditTaskValidator_93", "bos-wf-engine", new Object[0]);
							}
							ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
							validationError.setInfo(info);
							validationError.setObjType(objType2);
							validationError.setInfoType(ValidatorConstants.INFO_TYPE_W);
							validationError.setProperty(ValidatorConstants.PROPERTY_DECISIONOPTIONS);
							errors.add(validationError);
						}
					} else if (rejectOptions != null) {
						BpmnModel bpmnModel = (BpmnModel) keyMap.get(ValidatorConstants.BPMNMODEL);
						// The capacity is only a sizing hint: the list starts empty, and
						// getPreNodeIds fills it with every node reachable backwards from this
						// task.
						List<String> preNodeIds = new ArrayList<>(bpmnModel.getMainProcess().getFlowElementList().size());
						getPreNodeIds(auditTask, preNodeIds);
						//可选节点
						for (SelectNodesModel selectNodesModel : rejectOptions) {
							// Each selectable node must still lie upstream of this task; each
							// stale item adds one error carrying the option's name.
							if (!preNodeIds.contains(selectNodesModel.getItemId())) {
								ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
								validationError.setInfo(String.format(ResManager.loadKDString("审批决策项 %s 可选节点的前序节点已经不存在，请修改",
										"AuditTaskValidator_94", "bos-wf-engine", new Object[0]), decisionOption.getName()));
								validationError.setObjType(ResManager.loadKDString("决策项",
										"AuditTaskValidator_95", "bos-wf-engine", new Object[0]));
								validationError.setInfoType(ValidatorConstants.INFO_TYPE_E);
								errors.add(validationError);
							}
						}
					}

				}
				// Counted for every option, whatever its audit type and whether or not it failed
				// above.
				if (decisionOption.isDefaultDecision()){
					defaultDecisionOptions++;
				}
			}
			// Two or more default options produce one error in total, not one per extra option.
			if (defaultDecisionOptions > 1){
				// 存在多个默认决策项时报错
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(String.format(ResManager.loadKDString("审批决策项存在多个默认决策项，请修改",
						"AuditTaskValidator_96", "bos-wf-engine", new Object[0])));
				validationError.setObjType(ResManager.loadKDString("决策项",
						"AuditTaskValidator_95", "bos-wf-engine", new Object[0]));
				validationError.setInfoType(ValidatorConstants.INFO_TYPE_E);
				errors.add(validationError);
			}
		}

		// Checked separately from the option list, so a node can pass the list checks and still
		// fail here.
		if (StringUtils.isEmpty(auditTask.getOperationStr())) {
			String info = ResManager.loadKDString("审批决策项不能为空", "AuditTaskValidator_16", "bos-wf-engine",
					new Object[0]);
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			validationError.setInfo(info);
			validationError.setObjType(objType2);
			validationError.setProperty(ValidatorConstants.PROPERTY_DECISIONOPTIONS);
			errors.add(validationError);
		}
		// 批量同意
		BatchApproveModel batchApprove = auditTask.getBatchApprove();
		if (null != batchApprove) {
			// When batch approve is on, a decision must be chosen; the disabled flag skips this
			// check.
			if (batchApprove.isBatchApprove()) {
				if (WfUtils.isEmpty(batchApprove.getBatchApproveDec())) {
					String info = ResManager.loadKDString("批量同意 决策不能为空", "AuditTaskValidator_53", "bos-wf-engine",
							new Object[0]);
					ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
					validationError.setInfo(info);
					validationError.setObjType(objType1);
					validationError.setProperty(ValidatorConstants.PROPERTY_BATCHAPPROVEDEC);
					errors.add(validationError);
				}
			}
		}
		// 批量驳回
		BatchRejectModel batchReject = auditTask.getBatchReject();
		if (null != batchReject) {
			if (batchReject.isBatchReject()) {
				if (WfUtils.isEmpty(batchReject.getBatchRejectDec())) {
					String info = ResManager.loadKDString("批量驳回决策不能为空", "AuditTaskValidator_54", "bos-wf-engine",
							new Object[0]);
					ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
					validationError.setInfo(info);
					validationError.setObjType(objType1);
					validationError.setProperty(ValidatorConstants.PROPERTY_BATCHREJECTDEC);
					errors.add(validationError);
				}
				// The scene of the decision chosen for batch reject decides whether a target node
				// is required. The loop does not stop at a match, so the last option with that
				// number wins; with no decision number the scene stays null.
				String decisionScene=null;
				if (decisionOptions != null) {
					for (DecisionOption op:decisionOptions ) {
						if(batchReject.getBatchRejectDec() != null && batchReject.getBatchRejectDec().equals(op.getNumber())) {
							decisionScene=op.getDecisionScene();
						}
					}
				}

				// The node may be left empty only when that decision rejects to the previous
				// approval node or to the parent process's edit node. For example, scene
				// "rejectToPreAuditNode" with an empty node passes, while a null scene with an
				// empty node fails.
				if (WfUtils.isEmpty(batchReject.getBatchRejectNode()) && !"rejectToPreAuditNode".equals(decisionScene) && !"rejectToParentProcEditNode".equals(decisionScene)) {
					String info = ResManager.loadKDString("批量驳回节点不能为空", "AuditTaskValidator_48", "bos-wf-engine",
							new Object[0]);
					ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
					validationError.setInfo(info);
					validationError.setObjType(objType1);
					validationError.setProperty(ValidatorConstants.PROPERTY_BATCHREJECTNODE);
					errors.add(validationError);
				}
			}
		}
		// 允许指定后续节点
		AllowNextPersonSettingModel allowNextPersonSettingModel = auditTask.getAllowNextPersonSettingModel();
		if(allowNextPersonSettingModel != null){
			// Only the "assign" scene needs a target value, and a whitespace-only value counts as
			// missing. The message keys here belong to the MainProcessValidator and
			// UserTaskValidator namespaces.
			if(allowNextPersonSettingModel.isAllowNextPersonWhenMatch()){
				AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
				if(allowNextPersonSetting != null){
					String personScene = allowNextPersonSetting.getAllowNextPersonScene();
					if ("assign".equals(personScene)) {
						String nextNodeAssignValue = allowNextPersonSetting.getSceneNextNodeAssignValue();
						if (StringUtils.isBlank(nextNodeAssignValue)) {
							ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
							String info = ResManager.loadKDString("后续节点不能为空", "MainProcessValidator_24",
									"bos-wf-engine", new Object[0]);
							validationError.setInfo(info);
							validationError.setObjType(ResManager.loadKDString("指定参与人", "UserTaskValidator_51",
									"bos-wf-engine", new Object[0]));
							validationError.setInfoType(ValidatorConstants.INFO_TYPE_E);
							validationError.setProperty(ValidatorConstants.PROPERTY_ALLOWNEXTPERSONSETTING);
							errors.add(validationError);
						}
					}
				}
			}
		}
		// 自动传阅
		CirculateModel circulateModel = auditTask.getCirculateModel();
		// Triggers "start" and "end" are accepted as they are. Any other non-null trigger must
		// equal some decision option's number, or a warning is added. With no decision options the
		// check is skipped; for example, trigger "x" with options numbered "a" and "b" warns.
		if (circulateModel != null && circulateModel.getCirculate() != null && circulateModel.isCirculateWhenMatch()) {
			String trigger = circulateModel.getCirculate().getTrigger();
			if (trigger != null && CollectionUtils.isNotEmpty(decisionOptions)
					&& !"start".equals(trigger) && !"end".equals(trigger)) {
				// Boxed flag; the negation below unboxes it.
				Boolean f = Boolean.FALSE;
				for (DecisionOption decisionOption : decisionOptions) {
					String optionNumber = decisionOption.getNumber();
					if (trigger.equals(optionNumber)) {
						f = Boolean.TRUE;
						break;
					}
				}
				if (!f) {
					ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
					validationError.setInfo(ResManager.loadKDString("自动传阅的触发时机不能为空",
							"AuditTaskValidator_50", "bos-wf-engine", new Object[0]));
					validationError.setObjType(ResManager.loadKDString("节点控制",
							"AuditTaskValidator_10", "bos-wf-engine", new Object[0]));
					validationError.setInfoType(ValidatorConstants.INFO_TYPE_W);
					validationError.setProperty(ValidatorConstants.PROPERTY_CIRCULATE);
					errors.add(validationError);
				}
			}
		}

		// 节点字段敏感控制
		super.validateSensitiveField(auditTask, errors, keyMap);
	}

	/**
	 * Collects depth first, into the caller-owned preNodeIds, the ids of all nodes reachable
	 * backwards over incoming flows; the list doubles as the visited set. Flows with a null source
	 * are skipped, and each source is cast to FlowNode. For example, if T has an incoming flow
	 * from B, and B has flows from A and from T, starting at T adds B, then A, then T itself. It
	 * stops when B is seen again, giving [B, A, T].
	 */
	private void getPreNodeIds(FlowNode flowNode, List<String> preNodeIds) {
		List<SequenceFlow> incomingFlows = flowNode.getIncomingFlows();
		if (!incomingFlows.isEmpty()) {
			for (SequenceFlow sequenceFlow : incomingFlows) {
				if (null == sequenceFlow.getSourceFlowElement()) {
					continue;
				}
				FlowNode sourceFlowNode = (FlowNode) sequenceFlow.getSourceFlowElement();
				// Adding the id before recursing is what stops the walk from looping forever on
				// cycles; a node already listed is not expanded again.
				if (!preNodeIds.contains(sourceFlowNode.getId())) {
					preNodeIds.add(sourceFlowNode.getId());
				} else {
					continue;
				}

				getPreNodeIds(sourceFlowNode, preNodeIds);
			}
		}
	}

	/**
	 * Builds deferred lookups for what the node refers to and adds reject and batch entries
	 * checked against model-derived sets. keyMap is changed as the method goes (object type, info,
	 * info type, rule type) and passed to the inherited collectors, so the order of the puts
	 * decides the context each later call sees.
	 */
	@Override
	public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
			List<ValidationData> validationDatas, Map<String, Object> keyMapIn) {
		super.buildObjectInfo(flowElement, keyMapIn);
		// Copy so the puts below do not reach the caller; 3 is only an initial capacity.
		Map<String, Object> keyMap = new HashMap<>(3);
		keyMap.putAll(keyMapIn);
		AuditTask auditTask = (AuditTask) flowElement;
		// Skips the whole collection, including the decision and batch checks, when the node has
		// no bill.
		if (StringUtils.isEmpty(auditTask.getEntityNumber())) {
			// 单据为空已在validate时报错，这里直接返回
			return;
		}
		ParticipatantModel participantModel = auditTask.getParticipant();
		if (null != participantModel) {
			List<ParticipantModelEntityImpl> participant = participantModel.getParticipant();
			// 校验参与人
			String objType = ResManager.loadKDString("参与人", "AuditTaskValidator_0", "bos-wf-engine",
					new Object[0]);
			keyMap.put(ValidatorConstants.KEY_OBJTYPE, objType);
			// With allowNoneParticipant set, participant findings become warnings because the
			// map's info type is switched before collection.
			if (participantModel.isAllowNoneParticipant()) {
				keyMap.put(ValidatorConstants.KEY_INFOTYPE, ValidatorConstants.INFO_TYPE_W);
			}
			ValidatorUtil.collectValidationDatasFromParticipant(process, participant, validationDatas, keyMap, null);
			// Checks the display-setting expression. A non-empty result names the missing
			// extension property and becomes a condrule entry.
			String expressionExtResult = ValidatorUtil.checkoutExpressionExt(participantModel.isDisplaySetting(),
					participantModel.getDisplayInfo());
			if (WfUtils.isNotEmpty(expressionExtResult)) {
				String info = String.format(ResManager.loadKDString("对象扩展属性 %1$s不存在 ", "AuditTaskValidator_17",
						"bos-wf-engine", new Object[0]), expressionExtResult);
				objType = ResManager.loadKDString("参与人", "AuditTaskValidator_0", "bos-wf-engine",
						new Object[0]);
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType);
				validationInfo.setProperty(ValidatorConstants.PROPERTY_DISPLAYINFO);
				validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
			}

		}
		// Resets to INFO_TYPE_E after participant collection, so the warning level set above never
		// carries into later entries.
		keyMap.put(ValidatorConstants.KEY_INFOTYPE, ValidatorConstants.INFO_TYPE_E);
		// 获取当前流程可回退的节点
		Set<String> canRejectTaskIds = ValidatorUtil.getCanRejectTaskInfos(process);
		Set<String> rightTaskIds = new HashSet<>();
		Set<String> rightAuditNumber = new HashSet<>();
		// 根据bpmnModel获取可驳回节点
		List<FlowElement> rightNodes = new ArrayList<>();
		// If the lookup throws, the error is logged and rightTaskIds stays empty. Every configured
		// reject node that is in the process set is then reported as wrong.
		try {
			BpmnModel bpmnModel = (BpmnModel) keyMap.get(ValidatorConstants.BPMNMODEL);
			rightNodes = BpmnModelUtil.getRejectNodes(bpmnModel, auditTask.getId());
		} catch (Exception e) {
			logger.error("get reject nodes failed!" + WfUtils.getExceptionStacktrace(e));
		}
		if (!rightNodes.isEmpty()) {
			for (int i = 0; i < rightNodes.size(); i++) {
				FlowElement fe = rightNodes.get(i);
				rightTaskIds.add(fe.getId());
			}
		}
		// 校验决策项
		List<DecisionOption> decisionOptions = auditTask.getDecisionOptions();
		if (decisionOptions != null && !decisionOptions.isEmpty()) {
			for (DecisionOption decisionOption : decisionOptions) {
				// 校验决策项驳回时可选节点是否合法
				String auditType = decisionOption.getAuditType();

				// Non-empty option numbers are gathered for the batch decision checks below.
				if (WfUtils.isNotEmpty(decisionOption.getNumber())) {
					rightAuditNumber.add(decisionOption.getNumber());
				}

				// Only "reject" options are checked here; forceReject options are not.
				if ("reject".equals(auditType)) {
					List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
					if (null == rejectOptions || rejectOptions.isEmpty()) {
						continue;
					}
					for (SelectNodesModel selectNodesModel : rejectOptions) {
						String itemId = selectNodesModel.getItemId();
						String itemName = selectNodesModel.getName();
						String objType = ResManager.loadKDString("参与人", "AuditTaskValidator_0",
								"bos-wf-engine", new Object[0]);
						// A node missing from the process set gets the "does not exist" message. A
						// node present there but not a reject target of this task gets the "wrong"
						// message. For example, item N1 in canRejectTaskIds but absent from
						// rightTaskIds gets the second message; an item in both sets adds nothing.
						if (!canRejectTaskIds.contains(itemId)) {
							String info = String.format(ResManager.loadKDString("审批决策项可驳回节点(%1$s)不存在",
									"AuditTaskValidator_109", "bos-wf-engine", new Object[0]), itemName);
							ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
							validationInfo.setInfo(info);
							validationInfo.setObjType(objType);
							validationInfo.setInfoType(ValidatorConstants.INFO_TYPE_SE);
							validationInfo.setProperty(ValidatorConstants.PROPERTY_DECISIONOPTIONS);
							validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
						} else if (!rightTaskIds.contains(itemId)) {
							String info = String.format(ResManager.loadKDString("审批决策项可驳回节点(%1$s)错误，请重新设置",
									"AuditTaskValidator_108", "bos-wf-engine", new Object[0]), itemName);
							ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
							validationInfo.setInfo(info);
							validationInfo.setObjType(objType);
							validationInfo.setInfoType(ValidatorConstants.INFO_TYPE_SE);
							validationInfo.setProperty(ValidatorConstants.PROPERTY_DECISIONOPTIONS);
							validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
						}
					}
				}
			}
		}
		String objType2 = ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine",
				new Object[0]);
		// 校验批量同意
		BatchApproveModel batchApprove = auditTask.getBatchApprove();
		// A batch decision must be one of this node's option numbers. Empty values are reported by
		// validate and skipped here.
		if (null != batchApprove && batchApprove.isBatchApprove()) {
			String approveDec = batchApprove.getBatchApproveDec();
			if (WfUtils.isNotEmpty(approveDec) && !rightAuditNumber.contains(approveDec)) {
				String info = String.format(ResManager.loadKDString("批量同意决策项错误(%1$s)", "AuditTaskValidator_191",
						"bos-wf-engine", new Object[0]), batchApprove.getBatchApproveDec());
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType2);
				validationInfo.setInfoType(ValidatorConstants.INFO_TYPE_SE);
				validationInfo.setProperty(ValidatorConstants.PROPERTY_BATCHAPPROVEDEC);
				validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
			}
		}
		// 校验批量驳回
		BatchRejectModel batchReject = auditTask.getBatchReject();
		if (null != batchReject && batchReject.isBatchReject()) {
			String rejectDec = batchReject.getBatchRejectDec();
			if (WfUtils.isNotEmpty(rejectDec) && !rightAuditNumber.contains(rejectDec)) {
				String info = String.format(ResManager.loadKDString("批量驳回决策项错误(%1$s)", "AuditTaskValidator_92",
						"bos-wf-engine", new Object[0]), batchReject.getBatchRejectDec());
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType2);
				validationInfo.setInfoType(ValidatorConstants.INFO_TYPE_SE);
				validationInfo.setProperty(ValidatorConstants.PROPERTY_BATCHREJECTDEC);
				validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
			}

			// The batch reject node must be one of this task's reject targets from the model.
			String rNodeId = batchReject.getBatchRejectNode();
			if (WfUtils.isNotEmpty(rNodeId) && !rightTaskIds.contains(rNodeId)) {
				String info = String.format(ResManager.loadKDString("批量驳回节点(%1$s)错误，请重新设置",
						"AuditTaskValidator_192", "bos-wf-engine", new Object[0]), rNodeId);
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType2);
				validationInfo.setInfoType(ValidatorConstants.INFO_TYPE_SE);
				validationInfo.setProperty(ValidatorConstants.PROPERTY_BATCHREJECTNODE);
				validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
			}
		}
		ParticipantRangeSettingModel participantRangeSetting = auditTask.getParticipantRangeSetting();
		if (participantRangeSetting != null) {
			// 可选参与人范围、不可选人员
			if (null != participantModel && participantModel.isPersonrangeformanual()) {
				List<ParticipantModelEntityImpl> participantAllow = participantRangeSetting.getParticipantAllow();
				keyMap.put(ValidatorConstants.KEY_INFO, ResManager.loadKDString("可选参与人范围  ", "AuditTaskValidator_22", "bos-wf-engine",
						new Object[0]));
				ValidatorUtil.collectValidationDatasFromParticipant(process, participantAllow, validationDatas, keyMap,
						null);

				List<ParticipantModelEntityImpl> participantBlackList = participantRangeSetting
						.getParticipantBlackList();
				keyMap.put(ValidatorConstants.KEY_INFO, ResManager.loadKDString("不可选人员 ", "AuditTaskValidator_23", "bos-wf-engine",
						new Object[0]));
				ValidatorUtil.collectValidationDatasFromParticipant(process, participantBlackList, validationDatas,
						keyMap, null);
			}
		}
		// 基本信息
		String objType1 = ResManager.loadKDString("基本信息", "AuditTaskValidator_2", "bos-wf-engine",
				new Object[0]);
		// 单据
		String entityNumber = auditTask.getEntityNumber();
		// Always true here because of the early return above; adds a bill lookup for the node's
		// entity.
		if (StringUtils.isNotEmpty(entityNumber)) {
			String info = String.format(ResManager.loadKDString("单据(%1$s)", "AuditTaskValidator_124",
					"bos-wf-engine", new Object[0]), auditTask.getEntityName());
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			validationInfo.setInfo(info);
			validationInfo.setObjType(objType1);
			validationInfo.setProperty("entityNumber");
			validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", entityNumber, validationInfo));
		}
		// 节点单据与流程单据一致性校验
		String entraBill = (String) keyMap.get("entityNumber");
		if (WfUtils.isNotEmpty(entraBill) && !entraBill.equals(entityNumber)) {
			String info = String.format(ResManager.loadKDString("单据(%1$s)与流程单据不一致",
					"AuditTaskValidator_125", "bos-wf-engine", new Object[0]), auditTask.getEntityName());
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			validationInfo.setInfo(info);
			validationInfo.setObjType(objType1);
			validationInfo.setInfoType(ValidatorConstants.INFO_TYPE_W);
			validationInfo.setProperty("entityNumber");
			validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule",validationInfo));
		}
		if (StringUtils.isNotEmpty(auditTask.getProcessingPage())) {

			// "wf_approvalpage" is not looked up; any other page is checked as a bill.
			if (!"wf_approvalpage".equals(auditTask.getProcessingPage())) {
				String info = String.format(ResManager.loadKDString("PC端审批处理页面 单据(%1$s)", "AuditTaskValidator_126",
						"bos-wf-engine", new Object[0]), auditTask.getProcessingPage());
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType1);
				validationInfo.setProperty(ValidatorConstants.PROPERTY_PROCESSINGPAGE);
				validationDatas
						.add(ValidatorUtil.getValidationDataByBill("bill", auditTask.getProcessingPage(), validationInfo));
			}
		}

		BillSetting billSetting = auditTask.getBillSetting();
		// BillSetting may be null; each key derived from it then falls back to null and its block
		// is skipped.
		String formKey = billSetting == null ? null : billSetting.getFormKey();
		if (StringUtils.isNotEmpty(formKey)) {
			String info = ResManager.loadKDString("PC端审批处理内嵌单据页面 ", "AuditTaskValidator_27",
					"bos-wf-engine", new Object[0]);
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			validationInfo.setInfo(info);
			validationInfo.setObjType(objType1);
			validationInfo.setProperty(ValidatorConstants.PROPERTY_PROCESSINGMOBILEPAGE);
			// The embedded PC page is checked together with the node's entity number.
			validationDatas.add(ValidatorUtil.getValidationDataByBillEmbedded("bill", formKey, validationInfo, entityNumber));
		}
		String endType = auditTask.getEndType();
		if ("all".equals(endType) || "mobile".equals(endType)) {
			// The info type comes from the map (INFO_TYPE_E since the reset) for "mobile" and is
			// downgraded to a warning for "all", matching validate.
			String infoType1 = (String) keyMap.get(ValidatorConstants.KEY_INFOTYPE);
			if ("all".equals(endType)) {
				infoType1 = ValidatorConstants.INFO_TYPE_W;
			}
			if (StringUtils.isNotEmpty(auditTask.getProcessingMobilePage())) {
				String info = String.format(ResManager.loadKDString("移动端审批处理页面 单据(%1$s)", "AuditTaskValidator_128",
						"bos-wf-engine", new Object[0]), auditTask.getProcessingMobilePage());
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType1);
				validationInfo.setInfoType(infoType1);
				validationInfo.setProperty(ValidatorConstants.PROPERTY_PROCESSINGMOBILEPAGE);
				validationDatas.add(
						ValidatorUtil.getValidationDataByBill("bill", auditTask.getProcessingMobilePage(), validationInfo));
			}
			String mobilFormKey = billSetting == null ? null : billSetting.getMobilFormKey();
			// The BILLSUMMARY key is not checked. Keys ending in "$" or containing "_@_" are
			// checked as bill summaries, and others as embedded bills; for example "abc$" takes
			// the summary path.
			if (StringUtils.isNotEmpty(mobilFormKey) && !TaskUtils.BILLSUMMARY.equals(mobilFormKey)) {
				if (mobilFormKey.endsWith("$") || mobilFormKey.indexOf("_@_") != -1) {
					String info = ResManager.loadKDString("移动端审批处理内嵌单据页面", "AuditTaskValidator_29",
							"bos-wf-engine", new Object[0]);
					ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
					validationInfo.setInfo(info);
					validationInfo.setObjType(objType1);
					validationInfo.setInfoType(infoType1);
					validationInfo.setProperty(ValidatorConstants.PROPERTY_MOBILFORMKEY);
					validationDatas.add(ValidatorUtil.getValidationDataByBillSummary(ValidationDataTypeConstant.BIllSUMMARY, mobilFormKey, validationInfo));
				} else {
					String info = ResManager.loadKDString("移动端审批处理内嵌单据页面 ", "AuditTaskValidator_30",
							"bos-wf-engine", new Object[0]);
					ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
					validationInfo.setInfo(info);
					validationInfo.setObjType(objType1);
					validationInfo.setInfoType(infoType1);
					validationInfo.setProperty(ValidatorConstants.PROPERTY_MOBILFORMKEY);
					validationDatas.add(
							ValidatorUtil.getValidationDataByBillEmbedded("bill", mobilFormKey, validationInfo, entityNumber));
				}
			}
		}
		String operationWhenReject = billSetting == null ? null : billSetting.getOperationWhenReject();
		if (StringUtils.isNotBlank(operationWhenReject)) {
			// 驳回提交时校验操作
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			validationInfo.setObjType(objType1);
			validationInfo.setProperty(ValidatorConstants.PROPERTY_OPERATIONWHENREJECT);
			// isValidValue decides whether the configured value is checked as an external
			// interface or as a bill operation on the node's entity.
			if (ExternalInterfaceUtil.isValidValue(operationWhenReject)) {
				validationInfo.setInfo(ResManager.loadKDString("驳回提交时校验 ", "AuditTaskValidator_46", "bos-wf-engine",
						new Object[0]));
				validationDatas.add(ValidatorUtil.getValidationDataByExtItf(entityNumber, operationWhenReject, validationInfo));
			} else {
				validationInfo.setInfo(ResManager.loadKDString("驳回提交时校验 操作", "AuditTaskValidator_31",
						"bos-wf-engine", new Object[0]));
				validationDatas.add(ValidatorUtil.getValidationDataByBillOperation(ValidationDataTypeConstant.BILLOPERATION, entityNumber, operationWhenReject,
						validationInfo));
			}
		}
		String operationWhenSave = billSetting == null ? null : billSetting.getOperationWhenSave();
		if (StringUtils.isNotBlank(operationWhenSave)) {
			// 保存单据修改时调用单据操作
			if (billSetting.isFieldModified()) {
				String info = ResManager.loadKDString("保存单据修改时调用单据 操作 ", "AuditTaskValidator_32",
						"bos-wf-engine", new Object[0]);
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType1);
				validationInfo.setProperty(ValidatorConstants.PROPERTY_OPERATIONWHENSAVE);
				validationDatas
						.add(ValidatorUtil.getValidationDataByBillOperation(ValidationDataTypeConstant.BILLOPERATION, entityNumber, operationWhenSave, validationInfo));
			}
		}
		String operationWhenSubmit = billSetting == null ? null : billSetting.getOperationWhenSubmit();

		if (StringUtils.isNotBlank(operationWhenSubmit)) {
			// 同意提交时校验
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			validationInfo.setObjType(objType1);
			validationInfo.setProperty(ValidatorConstants.PROPERTY_OPERATIONWHENSUBMIT);
			// Same choice as the reject-submit check: external interface or bill operation.
			if (ExternalInterfaceUtil.isValidValue(operationWhenSubmit)) {
				validationInfo.setInfo(ResManager.loadKDString("同意提交时校验 ", "AuditTaskValidator_47", "bos-wf-engine",
						new Object[0]));
				validationDatas.add(ValidatorUtil.getValidationDataByExtItf(entityNumber, operationWhenSubmit, validationInfo));
			} else {
				validationInfo.setInfo(ResManager.loadKDString("同意提交时校验 操作", "AuditTaskValidator_33",
						"bos-wf-engine", new Object[0]));
				validationDatas.add(ValidatorUtil.getValidationDataByBillOperation(ValidationDataTypeConstant.BILLOPERATION, entityNumber, operationWhenSubmit,
						validationInfo));
			}
		}

		// 消息通知
		collectMsgInfo(process, validationDatas, keyMap, auditTask, null);

		BtnModel btnModel = auditTask.getBtnModel();
		// Only buttons with all three fields filled produce a lookup; incomplete ones are reported
		// by validate. Unlike validate, this is not gated by isExtendBtnsWhenMatch.
		if (btnModel != null) {
			List<ExtendBtn> extendBtns = btnModel.getExtendBtns();
			if (extendBtns != null && extendBtns.size() > 0) {
				for (ExtendBtn extendBtn : extendBtns) {
					if (StringUtils.isNotEmpty(extendBtn.getOperationNumber())
							&& StringUtils.isNotEmpty(extendBtn.getBtnName())
							&& StringUtils.isNotEmpty(extendBtn.getBtnNumber())) {
						String info = String.format(ResManager.loadKDString("扩展业务按钮 操作 %1$s ", "AuditTaskValidator_137",
								"bos-wf-engine", new Object[0]), extendBtn.getBtnName());
						ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
						validationInfo.setInfo(info);
						validationInfo.setObjType(objType2);
						validationInfo.setProperty(ValidatorConstants.PROPERTY_EXTENDBTNS);
						validationDatas.add(ValidatorUtil.getValidationDataByBillOperation(ValidationDataTypeConstant.BILLOPERATION,
								entityNumber, extendBtn.getOperationNumber(), validationInfo));
					}
				}
			}
		}

		// 节点跳过
		collectSkipRuleInfo(process, validationDatas, keyMap, auditTask, null);

		// 自动传阅
		collectCirculateInfo(process, validationDatas, keyMap, auditTask, null);

		// 校验自动审批条件
		if (null != auditTask.getAutoAudit()) {
			if (auditTask.getAutoAudit().isAutoAuditWhenMatch()) {
				ConditionalRuleEntityImpl conditionalRule = auditTask.getAutoAudit().getAutoAuditCondition();
				if (null != conditionalRule) {
					// Object type, info prefix and rule type are put before both calls, so the
					// entry collection and the expression check share that context.
					keyMap.put(ValidatorConstants.KEY_OBJTYPE, objType2);
					keyMap.put(ValidatorConstants.KEY_INFO, ResManager.loadKDString("自动审批条件 ", "AuditTaskValidator_40", "bos-wf-engine",
							new Object[0]));
					keyMap.put(ValidatorConstants.RULETYPE, conditionalRule.getType());
					ValidatorUtil.collectValidationDatasFromConditionRules(process, conditionalRule.getEntryentity(),
							validationDatas, keyMap, null);
					ValidatorUtil.validateAfterAuditFromConditionRules(process, conditionalRule.getExpression(), validationDatas, keyMap);
				}
			}
		}
		// 审批要点
		AuditPointModel auditPointModel = auditTask.getAuditPointModel();
		if (null != auditPointModel) {
			if (auditPointModel.isAuditPointWhenMatch()) {
				List<AuditPoint> auditPoints = auditPointModel.getAuditPoints();
				if (null != auditPoints && auditPoints.size() > 0) {
					// Each audit point that has a business rule gets one collection under the same
					// prefix; points without a rule are skipped.
					for (AuditPoint auditPoint : auditPoints) {
						ConditionalRuleEntity condRule = auditPoint.getBizrule();
						if (null != condRule) {
							keyMap.put(ValidatorConstants.KEY_OBJTYPE, objType2);
							keyMap.put(ValidatorConstants.KEY_INFO, ResManager.loadKDString("审批要点 自动检查项业务规则 ", "AuditTaskValidator_41",
									"bos-wf-engine", new Object[0]));
							keyMap.put(ValidatorConstants.RULETYPE, condRule.getType());
							ValidatorUtil.collectValidationDatasFromConditionRules(process, condRule.getEntryentity(),
									validationDatas, keyMap, null);
						}
					}
				}
			}
		}

		// 收集节点加载的插件信息
		collectPluginInfo(validationDatas, keyMap, auditTask);

	}

	/**
	 * Adds a warning when the global configuration requires data signing and the bill setting
	 * enables signature verification or addition. There is no warning when BillSetting is null.
	 * The caller's label is joined in front of the message via strConcat.
	 */
	protected void validateDataSigned(AuditTask auditTask, List<ValidationError> errors, String info, String objType, Map<String, Object> keyMap) {
		// 需要数据签名时，单据开启了验证或添加数字签名则给出警告
		BillSetting billSetting = auditTask.getBillSetting();
		if(billSetting!=null && WfConfigurationUtil.needDataSigned() && (billSetting.isDataSignedVerify() || billSetting.isDataSignedAdd())){
			String errorInfo = ResManager.loadKDString("与验证数字签名、添加数字签名不能同时开启。", "AuditTaskValidator_51",
					"bos-wf-engine", new Object[0]);

			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			validationError.setInfo(ValidatorUtil.strConcat(info, errorInfo));
			validationError.setObjType(objType);
			validationError.setInfoType(ValidatorConstants.INFO_TYPE_W);
			errors.add(validationError);
		}
	}
}
