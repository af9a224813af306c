/*
 * Checks a workflow user-task node in two separate passes. validate() adds ValidationError entries
 * straight away for settings that are missing or do not fit together: the bill, the PC and mobile
 * pages, the selectable operations, next-node assignment, the circulate trigger, duplicate
 * calculate_participant plugins and sensitive fields. collectValidationDatas() does not judge
 * anything itself; it gathers ValidationData records for bills, pages, operations, participants,
 * messages, skip and circulate rules, listeners and a formatter script, to be checked elsewhere.
 * Each pass works on its own copy of the caller's key map. The collect helpers run in a fixed
 * order and each overwrites the objType/info keys on that shared copy before delegating.
 */
package kd.bos.workflow.validation.validator.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SensitiveField;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.util.condition.ConditionalRuleHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataTypeConstant;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorConstants;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 人工任务节点校验器
 */
public class UserTaskValidator extends BaseElementValidatorImpl {

	/**
	 * Runs every error check for one user task and appends the results to errors in the order the
	 * checks appear here. Nothing is returned and nothing stops early, so one task can produce
	 * several errors.
	 */
	@Override
	public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
		// buildObjectInfo works on keyMapIn before the copy is made, so whatever it records is
		// carried into keyMap below.
		super.buildObjectInfo(flowElement, keyMapIn);
		ValidationError validationError = null;
		// The later puts go to this copy, so the caller's map never receives the SE info type set
		// here.
		Map<String, Object> keyMap = new HashMap<>();
		keyMap.putAll(keyMapIn);
		// SE becomes the default level for every error built from keyMap; individual checks below
		// raise or lower it with setInfoType.
		keyMap.put(ValidatorConstants.KEY_INFOTYPE, ValidatorConstants.INFO_TYPE_SE);
		UserTask userTask = (UserTask) flowElement;
		// Base checks run first, so their errors come before the task-specific ones in the list.
		super.validateBaseInfo(flowElement, errors, keyMap);
		// 计算参与人类型的插件只能设置一个
		validateCalculateParticipant(flowElement, errors, keyMap);
		//用户任务参与人
		validateParticipantValue(userTask, errors, keyMap);
		// objType is shared by the next four checks and reassigned only inside the operations
		// check.
		String objType = ResManager.loadKDString("基本信息", "UserTaskValidator_0", "bos-wf-engine");
		// 基本信息 单据不能为空
		if (StringUtils.isEmpty(userTask.getEntityNumber())) {
			validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("单据不能为空", "UserTaskValidator_1", "bos-wf-engine");
			validationError.setInfo(info);
			validationError.setObjType(objType);
			validationError.setProperty("entityNumber");
			errors.add(validationError);
		}
		// 基本信息 PC端审批处理页面不能为空
		if (StringUtils.isEmpty(userTask.getProcessingPage())) {
			validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("PC端审批处理页面不能为空", "UserTaskValidator_2", "bos-wf-engine");
			validationError.setInfo(info);
			validationError.setObjType(objType);
			validationError.setProperty(ValidatorConstants.PROPERTY_PROCESSINGPAGE);
			errors.add(validationError);
		}
		// Only the values "all" and "mobile" trigger a mobile-page check. "all" with no mobile
		// page gives a W warning, "mobile" gives an error at the default level, and any other
		// endType skips both.
		String endType = userTask.getEndType();
		// 基本信息 移动端审批处理页面为空
		if ("all".equals(endType)
				&& StringUtils.isEmpty(userTask.getProcessingMobilePage())) {
			validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("移动端审批处理页面为空", "UserTaskValidator_3", "bos-wf-engine");
			validationError.setInfo(info);
			validationError.setObjType(objType);
			validationError.setInfoType(ValidatorConstants.INFO_TYPE_W);
			validationError.setProperty(ValidatorConstants.PROPERTY_PROCESSINGMOBILEPAGE);
			errors.add(validationError);
		}
		// 基本信息 移动端审批处理页面不能为空
		if ("mobile".equals(endType)
				&& StringUtils.isEmpty(userTask.getProcessingMobilePage())) {
			validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("移动端审批处理页面不能为空", "UserTaskValidator_4", "bos-wf-engine");
			validationError.setInfo(info);
			validationError.setObjType(objType);
			validationError.setProperty(ValidatorConstants.PROPERTY_PROCESSINGMOBILEPAGE);
			errors.add(validationError);
		}
		// 参与人 可选择的操作不能为空
		if (!ProcessType.NoCodeFlow.name().equals(keyMap.get(ValidatorConstants.KEY_PROCESSTYPE))
				&& StringUtils.isEmpty(userTask.getOperationStr())) {
			validationError = ValidatorUtil.getValidationError(keyMap);
			objType = ResManager.loadKDString("参与人", "UserTaskValidator_5", "bos-wf-engine");
			String info = ResManager.loadKDString("参与人可选择的操作不能为空", "UserTaskValidator_6", "bos-wf-engine");
			validationError.setInfo(info);
			validationError.setObjType(objType);
			validationError.setProperty(ValidatorConstants.PROPERTY_DECISIONOPTIONS);
			errors.add(validationError);
		}
		//参与人_下一节点指定参与人
		AllowNextPersonSettingModel allowNextPersonSettingModel = userTask.getAllowNextPersonSettingModel();
		// The assignment check applies only when the model exists, the "when match" flag is set,
		// the setting is present and the scene is exactly "assign".
		if(allowNextPersonSettingModel != null && allowNextPersonSettingModel.isAllowNextPersonWhenMatch()) {
			 AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
			 if(allowNextPersonSetting != null) {
				String personScene = allowNextPersonSetting.getAllowNextPersonScene();
				if("assign".equals(personScene)) {
					String nextNodeAssignValue = allowNextPersonSetting.getSceneNextNodeAssignValue();
					// isBlank, unlike the isEmpty checks above, also treats a whitespace-only
					// value as missing.
					if(StringUtils.isBlank(nextNodeAssignValue)) {
						validationError = ValidatorUtil.getValidationError(keyMap);
						// The message text is looked up under a MainProcessValidator resource key,
						// while the object type uses this class's key.
						String info = ResManager.loadKDString("后续节点不能为空", "MainProcessValidator_24", "bos-wf-engine");
						validationError.setInfo(info);
						validationError.setObjType(ResManager.loadKDString("指定参与人", "UserTaskValidator_51", "bos-wf-engine"));
						validationError.setInfoType(ValidatorConstants.INFO_TYPE_E);
						validationError.setProperty(ValidatorConstants.PROPERTY_ALLOWNEXTPERSONSETTING);
						errors.add(validationError);
					}
				}
			 }
		}
		// 自动传阅的触发时机是审批结果时，须存在对应的决策项
		List<DecisionOption> decisionOptions = userTask.getDecisionOptions();
		CirculateModel circulateModel = userTask.getCirculateModel();
		// Three conditions must all hold: the circulate model exists, its circulate setting exists
		// and the "when match" flag is on.
		if (null != circulateModel && null != circulateModel.getCirculate() && circulateModel.isCirculateWhenMatch()) {
			String trigger = circulateModel.getCirculate().getTrigger();
			// A null trigger, "start" or "end" skips the check, and so does an empty decision
			// option list. Any other trigger value is treated as the number of a decision option.
			if (null != trigger && CollectionUtils.isNotEmpty(decisionOptions) && !"start".equals(trigger)
					&& !"end".equals(trigger)) {// 触发时机为审批结果
				// Example: trigger "reject" with option numbers approve and reject sets flag on
				// the second option and adds no warning; trigger "back" finds no match and adds a
				// W warning.
				Boolean flag = false;
				for (DecisionOption option : decisionOptions) {
					String optionNumber = option.getNumber();
					if (trigger.equals(optionNumber)) {
						flag = true;
						break;
					}
				}
				if (!flag) {
					validationError = ValidatorUtil.getValidationError(keyMap);
					validationError.setInfo(
							ResManager.loadKDString("自动传阅的触发时机不能为空", "UserTaskValidator_24", "bos-wf-engine"));
					validationError.setObjType(ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine"));
					validationError.setInfoType(ValidatorConstants.INFO_TYPE_W);
					validationError.setProperty(ValidatorConstants.PROPERTY_CIRCULATE);
					errors.add(validationError);
				}
			}
		}
		
		//校验敏感字段
		validateSensitiveField(userTask,errors,keyMap);
	}

	/**
	 * 校验参与人的格式错误（不能存在已经删除）
	 */
	protected void validateParticipantValue(UserTask userTask, List<ValidationError> errors,
			Map<String, Object> keyMap) {
		ParticipatantModel participatantModel = userTask.getParticipant();
		if (participatantModel != null) {
			//校验参与人格式问题，主要是已经被删除的处理人错误
			Map<String, Object> participantKeyMap = new HashMap<>(keyMap);
			participantKeyMap.put(ValidatorConstants.KEY_PROPERTY, ValidatorConstants.PROPERTY_PARTICIPANT);
			participantKeyMap.put(ValidatorConstants.KEY_OBJTYPE, ResManager.loadKDString("参与人", "UserTaskValidator_5", "bos-wf-engine"));
			super.validateParticipantValue(participatantModel.getParticipant(), errors, participantKeyMap);
		} 
	}

	/**
	 * Gathers the references of one user task for later checking. It builds a fresh copy of
	 * keyMapIn, so the KEY_INFOTYPE default set in validate does not apply here.
	 */
	@Override
	public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
			List<ValidationData> validationDatas, Map<String, Object> keyMapIn) {
		super.buildObjectInfo(flowElement, keyMapIn);
		Map<String, Object> keyMap = new HashMap<>();
		keyMap.putAll(keyMapIn);
		UserTask userTask = (UserTask) flowElement;
		String entityNumber = userTask.getEntityNumber();
		// A task without a bill yields no records at all, including participant, message, rule and
		// plugin records.
		if (StringUtils.isEmpty(entityNumber)) {
			return;
		}
		String objType = ResManager.loadKDString("基本信息", "UserTaskValidator_0", "bos-wf-engine");
		// 基本信息 绑定的表单
		if (StringUtils.isNotEmpty(userTask.getEntityNumber())) {
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			// %1$s is replaced by the bill's display name, not its number.
			String info = String.format(ResManager.loadKDString("单据(%1$s)", "UserTaskValidator_100", "bos-wf-engine"),
					userTask.getEntityName());
			validationInfo.setInfo(info);
			validationInfo.setObjType(objType);
			validationInfo.setProperty("entityNumber");
			validationDatas.add(
					ValidatorUtil.getValidationDataByBill("bill", userTask.getEntityNumber(), validationInfo));
		}
		// The process-level bill number is read from the entityNumber key of the incoming map.
		String entraBill = (String) keyMap.get("entityNumber");
		BpmnModel bpmnModel = (BpmnModel) keyMap.get(ValidatorConstants.BPMNMODEL);
		// The mismatch warning applies only to AuditFlow models. Example: process bill A and task
		// bill B give one W record of type condrule; an empty process bill gives none.
		if (bpmnModel != null
				&& ProcessType.AuditFlow.name().equals(bpmnModel.getMainProcess().getProcessType())
				&& WfUtils.isNotEmpty(entraBill) && (!entraBill.equals(userTask.getEntityNumber()))) {
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			String info = String.format(ResManager.loadKDString("单据(%s)与流程单据不一致", "UserTaskValidator_25", "bos-wf-engine"),
					userTask.getEntityName());
			validationInfo.setInfo(info);
			validationInfo.setObjType(objType);
			validationInfo.setInfoType(ValidatorConstants.INFO_TYPE_W);
			validationInfo.setProperty("entityNumber");
			validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
		}
		String processingPage = userTask.getProcessingPage();
		if (StringUtils.isNotEmpty(processingPage)) {
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			String info = ResManager.loadKDString("PC端审批处理页面 ", "UserTaskValidator_12", "bos-wf-engine");
			validationInfo.setInfo(info);
			validationInfo.setObjType(objType);
			validationInfo.setProperty(ValidatorConstants.PROPERTY_PROCESSINGPAGE);
			// The PC page is recorded as a form embedded in the task's bill.
			validationDatas.add(ValidatorUtil.getValidationDataByBillEmbedded("bill", processingPage,
					validationInfo, entityNumber));
		}

		String endType = userTask.getEndType();
		String processingMobilePage = userTask.getProcessingMobilePage();
		// The mobile page is collected only for "all" or "mobile". For "mobile" the info type is
		// whatever the incoming map holds; for "all" it is forced to W.
		if ("all".equals(endType) || "mobile".equals(endType)) {
			String infoType = (String) keyMap.get(ValidatorConstants.KEY_INFOTYPE);
			if ("all".equals(endType)) {
				infoType = ValidatorConstants.INFO_TYPE_W;
			}
			if (StringUtils.isNotEmpty(processingMobilePage)) {
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				String info = ResManager.loadKDString("移动端审批处理页面 ", "UserTaskValidator_13", "bos-wf-engine");
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType);
				validationInfo.setInfoType(infoType);
				validationInfo.setProperty(ValidatorConstants.PROPERTY_PROCESSINGMOBILEPAGE);
				validationDatas.add(ValidatorUtil.getValidationDataByBillEmbedded("bill",
						processingMobilePage, validationInfo, entityNumber));
			}
		}

		// 单据
		String bizEntityNumber = ConditionalRuleHelper.getEntryBillNumber(process, userTask.getId(), false);
		// 参与人
		collectParticipatantInfo(process, validationDatas, keyMap, userTask, bizEntityNumber);
		// 消息
		collectMsgInfo(process, validationDatas, keyMap, userTask, bizEntityNumber);
		// 跳过
		collectSkipRuleInfo(process, validationDatas, keyMap, userTask, bizEntityNumber);
		// 自动传阅（节点控制，根据流程设置的节点控制） <circulate>
		collectCirculateInfo(process, validationDatas, keyMap, userTask, bizEntityNumber);
		// 插件
		collectPluginInfo(validationDatas, keyMap, userTask);
	}

	/**
	 * Sends the participant entries to the shared participant collector, adds a condrule record
	 * when the display expression names extension properties that do not exist, and adds one
	 * BILLOPERATION record per selectable operation. The operations are handled even when there is
	 * no participant model.
	 */
	protected void collectParticipatantInfo(kd.bos.workflow.bpmn.model.Process process, List<ValidationData> validationDatas,
			Map<String, Object> keyMap, UserTask userTask, String bizEntityNumber) {
		ParticipatantModel participantModel = userTask.getParticipant();
		if (null != participantModel) {
			List<ParticipantModelEntityImpl> participant = participantModel.getParticipant();
			keyMap.put(ValidatorConstants.KEY_OBJTYPE, ResManager.loadKDString("参与人", "UserTaskValidator_5", "bos-wf-engine"));
			ValidatorUtil.collectValidationDatasFromParticipant(process, participant, validationDatas, keyMap, bizEntityNumber);
			// A non-empty result lists the missing extension property names; that text is placed
			// into the message.
			String expressionExtResult = ValidatorUtil.checkoutExpressionExt(participantModel.isDisplaySetting(),
					participantModel.getDisplayInfo());
			// 若表达式涉及的对象扩展属性不存在
			if (WfUtils.isNotEmpty(expressionExtResult)) {
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				String info = String.format(
						ResManager.loadKDString("对象扩展属性%s不存在 ", "UserTaskValidator_56", "bos-wf-engine"),
						expressionExtResult);
				String objType = ResManager.loadKDString("参与人", "UserTaskValidator_5", "bos-wf-engine");
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType);
				validationInfo.setProperty(ValidatorConstants.PROPERTY_DISPLAYINFO);
				validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
			}
		}

		String operationStr = userTask.getOperationStr();
		if (StringUtils.isNotEmpty(operationStr)) {
			// Example: "approve,reject" yields two records, each named by the matching decision
			// option, or with an empty name when no option matches.
			String[] operations = operationStr.split(",");
			for (String operation : operations) {
				String opName = getOperationName(operation, userTask);
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				String objType = ResManager.loadKDString("参与人", "UserTaskValidator_5", "bos-wf-engine");
				String info = String.format(ResManager.loadKDString("参与人可选择的操作 %s", "UserTaskValidator_9", "bos-wf-engine"),
						opName);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType);
				validationInfo.setProperty(ValidatorConstants.PROPERTY_DECISIONOPTIONS);
				validationDatas.add(ValidatorUtil.getValidationDataByBillOperation(ValidationDataTypeConstant.BILLOPERATION,
						userTask.getEntityNumber(), operation, validationInfo));
			}

		}
	}

	/**
	 * Adds condition-rule records for the automatic circulate participants. It runs only when the
	 * "when match" flag is on and a circulate participant list exists; participants without a
	 * condition rule are skipped.
	 */
	protected void collectCirculateInfo(kd.bos.workflow.bpmn.model.Process process, List<ValidationData> validationDatas,
			Map<String, Object> keyMap, UserTask userTask, String bizEntityNumber) {
		CirculateModel circulateModel = userTask.getCirculateModel();
		if (null != circulateModel && circulateModel.isCirculateWhenMatch() && null != circulateModel.getCirculate()
				&& null != circulateModel.getCirculate().getParticipant()) {
			List<ParticipantModelEntityImpl> participantList = circulateModel.getCirculate().getParticipant();
			if (CollectionUtils.isNotEmpty(participantList)) {
				for (ParticipantModelEntityImpl p : participantList) {
					ConditionalRuleEntity condRule = p.getCondrule();
					if (null != condRule) {
						// The labels are put again for each participant, because the ValidatorUtil
						// calls receive keyMap and the rule type differs per rule.
						keyMap.put(ValidatorConstants.KEY_OBJTYPE, ResManager.loadKDString("节点控制", "UserTaskValidator_17", "bos-wf-engine"));
						keyMap.put(ValidatorConstants.KEY_INFO,
								String.format(ResManager.loadKDString("自动%s 条件规则  ", "UserTaskValidator_19", "bos-wf-engine"),
										WfConfigurationUtil.getCirculationName()));
						keyMap.put(ValidatorConstants.RULETYPE, condRule.getType());
						// The rule entries are checked against bizEntityNumber, and the rule
						// expression is handled by a separate call.
						ValidatorUtil.collectValidationDatasFromConditionRules(process, condRule.getEntryentity(), validationDatas, keyMap,
								bizEntityNumber);
						ValidatorUtil.validateAfterAuditFromConditionRules(process, condRule.getExpression(), validationDatas, keyMap);
					}
				}
			}
		}
	}

	/**
	 * Adds records for the task's skip condition, if one is set: first its rule entries checked
	 * against bizEntityNumber, then its expression. A task without a skip condition adds nothing.
	 */
	protected void collectSkipRuleInfo(kd.bos.workflow.bpmn.model.Process process, List<ValidationData> validationDatas, Map<String, Object> keyMap,
			UserTask userTask, String bizEntityNumber) {
		ConditionalRuleEntity conditionalRule = userTask.getSkipCondition();
		if (null != conditionalRule) {
			keyMap.put(ValidatorConstants.KEY_OBJTYPE, ResManager.loadKDString("节点控制", "UserTaskValidator_17", "bos-wf-engine"));
			keyMap.put(ValidatorConstants.KEY_INFO, ResManager.loadKDString("跳过条件 ", "UserTaskValidator_18", "bos-wf-engine"));
			keyMap.put(ValidatorConstants.RULETYPE, conditionalRule.getType());
			ValidatorUtil.collectValidationDatasFromConditionRules(process, conditionalRule.getEntryentity(), validationDatas, keyMap, bizEntityNumber);
			ValidatorUtil.validateAfterAuditFromConditionRules(process, conditionalRule.getExpression(), validationDatas, keyMap);
		}
	}

	/**
	 * Adds records for execution listeners and task listeners under the plugin object type, with
	 * different info labels, then for the node-record formatter. It is the last helper, so its
	 * labels are the ones left in keyMap.
	 */
	protected void collectPluginInfo(List<ValidationData> validationDatas, Map<String, Object> keyMap,
			UserTask userTask) {
		// 插件ExecutionListener
		List<ActivitiListener> executionListeners = userTask.getExecutionListeners();
		keyMap.put(ValidatorConstants.KEY_OBJTYPE, ResManager.loadKDString("插件", "UserTaskValidator_20", "bos-wf-engine"));
		keyMap.put(ValidatorConstants.KEY_INFO, ResManager.loadKDString("进入(离开)节点时执行 ", "UserTaskValidator_21", "bos-wf-engine"));
		ValidatorUtil.collectValidationDatasFromActivitiListener(executionListeners, validationDatas,
				userTask.getEntityNumber(), keyMap);
		// 任务处理时执行的插件taskListeners
		List<ActivitiListener> taskListeners = userTask.getTaskListeners();
		keyMap.put(ValidatorConstants.KEY_INFO, ResManager.loadKDString("任务处理时执行 ", "UserTaskValidator_22", "bos-wf-engine"));
		ValidatorUtil.collectValidationDatasFromActivitiListener(taskListeners, validationDatas,
				userTask.getEntityNumber(), keyMap);
		// 节点记录格式化插件
		String flowRecordFormatter = userTask.getFlowRecordFormatter();
		// 若存在
		if (StringUtils.isNotEmpty(flowRecordFormatter)) {
			// The formatter is stored as JSON text with a type and a value object. Only type
			// "script" adds a record, referencing the script by value.number; any other type adds
			// nothing.
			JSONObject flowRecordFormat = (JSONObject) JSONObject.parse(flowRecordFormatter);
			String type = flowRecordFormat.getString("type");
			// 使用脚本
			if ("script".equals(type)) {
				JSONObject value = flowRecordFormat.getJSONObject("value");
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				String objType = ResManager.loadKDString("插件", "UserTaskValidator_20", "bos-wf-engine");
				String info = String.format(ResManager.loadKDString("节点记录格式化插件 (%s)", "UserTaskValidator_23", "bos-wf-engine"),
						value.getString("number"));
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType);
				validationDatas.add(
						ValidatorUtil.getValidationDataByKSScript("ks", value.getString("number"), validationInfo));
			}
		}
	}

	/**
	 * Adds records for entry messages and then exit messages. The object type is set once, and
	 * KEY_INFO is switched between the two lists so each record shows which message it came from.
	 */
	protected void collectMsgInfo(kd.bos.workflow.bpmn.model.Process process, List<ValidationData> validationDatas, Map<String, Object> keyMap,
			UserTask userTask, String bizEntityNumber) {
		List<MessageSendModel> inMsg = userTask.getInMsg();
		keyMap.put(ValidatorConstants.KEY_OBJTYPE, ResManager.loadKDString("消息通知", "UserTaskValidator_14", "bos-wf-engine"));
		keyMap.put(ValidatorConstants.KEY_INFO, ResManager.loadKDString("进入节点时消息 ", "UserTaskValidator_15", "bos-wf-engine"));
		ValidatorUtil.collectValidationDatasFromMessageSendModel(process, inMsg, validationDatas, keyMap, bizEntityNumber);

		List<MessageSendModel> outMsg = userTask.getOutMsg();
		keyMap.put(ValidatorConstants.KEY_INFO, ResManager.loadKDString("离开节点时消息 ", "UserTaskValidator_16", "bos-wf-engine"));

		ValidatorUtil.collectValidationDatasFromMessageSendModel(process, outMsg, validationDatas, keyMap, bizEntityNumber);
	}

	/**
	 * Returns the name of the first decision option whose number equals operation. A null
	 * operation, empty options or no match all give an empty string.
	 */
	private String getOperationName(String operation, UserTask userTask) {
		String operationName = "";
		List<DecisionOption> decisionOptions = userTask.getDecisionOptions();

		if (CollectionUtils.isNotEmpty(decisionOptions)) {
			for (DecisionOption decisionOption : decisionOptions) {
				if (operation != null && operation.equals(decisionOption.getNumber())) {
					operationName = decisionOption.getName();
					break;
				}
			}
		}

		return operationName;
	}
	
	/** 用户任务下，插件存在计算参与人只能设置一个的校验 */
	protected void validateCalculateParticipant(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap) {
		List<ActivitiListener> executionListeners = flowElement.getExecutionListeners();
		if (WfUtils.isNotEmptyForCollection(executionListeners)) {
			int num = 0;
			for (ActivitiListener executionListener : executionListeners) {
				String operation = executionListener.getOperation();
				if ("calculate_participant".equals(operation)) {
					num++;
				}
			}
			if (num > 1) {
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				String objType = ResManager.loadKDString("插件", "UserTaskValidator_20", "bos-wf-engine");
				String info = ResManager.loadKDString("计算任务参与人时，只能设置一个节点任务插件", "UserTaskValidator_52", "bos-wf-engine");
				validationError.setInfo(info);
				validationError.setObjType(objType);
				validationError.setInfoType(ValidatorConstants.INFO_TYPE_E);
				errors.add(validationError);
			}
		}
	}
	
	/**
	 * 校验敏感字段
	 */
	protected void validateSensitiveField(UserTask userTask, List<ValidationError> errors,
				Map<String, Object> keyMap) {
		SensitiveField sensitiveField = userTask.getSensitiveField();
		if(sensitiveField==null) {
			// Returning here when no sensitive-field setting exists avoids the metadata read
			// below.
			return ;
		}
		// The runtime metadata is read by entity id, not by entity number, and is read even if the
		// field data turns out to be empty.
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(userTask.getEntityId(), MetaCategory.Entity);
		Set<String> itemsSet = getItems(entityMetadata);
		String sensitiveFieldData = sensitiveField.getSensitiveFieldData();
		if(WfUtils.isNotEmpty(sensitiveFieldData)) {
			// Each element is expected to be a map with a fieldkey string and a fieldname map of
			// translations.
			List<Map<String,Object>> sensitiveFieldList = SerializationUtils.fromJsonString(sensitiveFieldData,List.class);
			for(Map<String,Object> sensitiveFieldMap : sensitiveFieldList) {
				if(!itemsSet.contains(sensitiveFieldMap.get("fieldkey"))){
					Object sObject = sensitiveFieldMap.get("fieldname");
					@SuppressWarnings("unchecked")
					Map<String,String> fieldnameMap = (HashMap<String,String>)sObject;
					ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
					String objType = ResManager.loadKDString("关键字段", "UserTaskValidator_53", "bos-wf-engine");
					// The field is named in the language of the current request, looked up by that
					// language's enum name.
					String info = String.format(ResManager.loadKDString("字段( %s )不存在", "UserTaskValidator_54", "bos-wf-engine"), fieldnameMap.get(RequestContext.get().getLang().name()));
					validationError.setInfo(info);
					validationError.setObjType(objType);
					validationError.setInfoType(ValidatorConstants.INFO_TYPE_E);
					validationError.setProperty(ValidatorConstants.PROPERTY_SENSITIVEFIELDDATA);
					errors.add(validationError);
				}
			}
		}

	}
	
	/**
	 * 获取所有字段
	 */
	private Set<String> getItems(EntityMetadata entityMetadata) {
		List<EntityItem<?>> items = entityMetadata.getItems();
		Set<String> itemsSet = new HashSet<>(items.size());
		for (EntityItem<?> item : items) {
			itemsSet.add(item.getKey());
		}
		return itemsSet;
	}
}
