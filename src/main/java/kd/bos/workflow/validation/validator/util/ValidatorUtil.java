/*
 * Turns workflow design settings into ValidationData entries for later checks, and holds a few
 * small helpers for process graphs. Callers pass in a keyMap of message fields, the process and a
 * shared List<ValidationData>. The collect* methods walk participants, message receivers,
 * listeners and condition rules and append one entry per thing to check, such as a user, role,
 * org, position, script, bill operation or bill field. Each entry gets a new ValidationInfo copied
 * from keyMap by buildValidationInfo. keyMap is shared mutable state: the condition-rule branches
 * prefix its KEY_INFO and overwrite RULETYPE, so entries built afterwards inherit those values.
 * When collection is done, collatValidationDatas sorts the list into per-type buckets of a
 * ValidationDataCollator.
 */
package kd.bos.workflow.validation.validator.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfRoleDimensionUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.comparetype.CompareTypesUtils;
import kd.bos.workflow.engine.comparetype.WfCompareTypeDto;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.RoleDimension;
import kd.bos.workflow.engine.impl.cmd.task.CRRDimenTypeConstant;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationDataTypeConstant;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;

/**
 * Stateless static helpers; the only static field besides the constants is the logger.
 */
public class ValidatorUtil {

	/**
	 * Used only by hasIllegalSequenceFlowOrNot to log the fork case.
	 */
	private static Log logger = LogFactory.getLog(ValidatorUtil.class);

	/**
	 * JSON keys read from participant, listener and condition-value settings.
	 */
	private static final String VALUE = "value";

	private static final String NUMBER = "number";

	private static final String TYPE = "type";
	
    /**
     * Each field is read through getStringValueByKey, so an absent or null key becomes "" and not
     * null; unlike the ValidationInfo overload, property is not set here.
     */
    public static ValidationError getValidationError(Map<String, Object> param) {
    	ValidationError error = new ValidationError();
    	error.setDefaultDescription(getStringValueByKey(param, ValidatorConstants.KEY_DEFAULTDESCRIPTION));
    	error.setTitle(getStringValueByKey(param, ValidatorConstants.KEY_TITLE));
    	error.setSecondTitle(getStringValueByKey(param, ValidatorConstants.KEY_SECONDTITLE));
    	error.setObjName(getStringValueByKey(param, ValidatorConstants.KEY_OBJNAME));
    	error.setObjType(getStringValueByKey(param, ValidatorConstants.KEY_OBJTYPE));
    	error.setInfo(getStringValueByKey(param, ValidatorConstants.KEY_INFO));
    	error.setInfoType(getStringValueByKey(param, ValidatorConstants.KEY_INFOTYPE));
    	error.setActivityId(getStringValueByKey(param,ValidatorConstants.KEY_ACTIVITYID));
    	
		return error;
    }
    
    /**
     * Copies every field of the info, including property, which the map-based overload leaves out.
     */
    public static ValidationError getValidationError(ValidationInfo validationInfo) {
    	ValidationError error = new ValidationError();
    	error.setDefaultDescription(validationInfo.getDefaultDescription());
    	error.setTitle(validationInfo.getTitle());
    	error.setSecondTitle(validationInfo.getSecondTitle());
    	error.setObjName(validationInfo.getObjName());
    	error.setObjType(validationInfo.getObjType());
    	error.setInfo(validationInfo.getInfo());
    	error.setInfoType(validationInfo.getInfoType());
    	error.setActivityId(validationInfo.getActivityId());
    	error.setProperty(validationInfo.getProperty());
    	
		return error;
    }
    
    /**
     * Returns a fresh object on every call, so each caller can append its own text to info without
     * changing other entries; property is not read from the map and callers set it themselves when
     * needed.
     */
    public static ValidationInfo buildValidationInfo(Map<String, Object> param) {
    	ValidationInfo validationInfo = new ValidationInfo();
 
    	validationInfo.setDefaultDescription(getStringValueByKey(param, ValidatorConstants.KEY_DEFAULTDESCRIPTION));
    	validationInfo.setTitle(getStringValueByKey(param, ValidatorConstants.KEY_TITLE));
    	validationInfo.setSecondTitle(getStringValueByKey(param, ValidatorConstants.KEY_SECONDTITLE));
    	validationInfo.setObjName(getStringValueByKey(param, ValidatorConstants.KEY_OBJNAME));
    	validationInfo.setObjType(getStringValueByKey(param, ValidatorConstants.KEY_OBJTYPE));
    	validationInfo.setInfo(getStringValueByKey(param, ValidatorConstants.KEY_INFO));
    	validationInfo.setInfoType(getStringValueByKey(param, ValidatorConstants.KEY_INFOTYPE));
    	validationInfo.setActivityId(getStringValueByKey(param, ValidatorConstants.KEY_ACTIVITYID));
    	
		return validationInfo;
    }

	/**
	 * The map must not be null, and a non-null value that is not a String fails the cast with
	 * ClassCastException; a null or absent value yields "".
	 */
	private static String getStringValueByKey(Map<String, Object> param, String key) {
		String ret = "";
		if (null != param.get(key)) {
			return (String) param.get(key);
		}
		return ret;
	}
    
    /**
     * The type passed by the caller decides the ValidationDataCollator bucket; a type that matches
     * no ValidationDataTypeConstant case is dropped in collatValidationDatas.
     */
    public static ValidationData getValidationDataByBill(String type ,String bill ,ValidationInfo validationInfo) {
    	ValidationData validationData = new ValidationData();
    	validationData.setType(type);
    	validationData.setBillNumber(bill);
    	validationData.setValidationInfo(validationInfo);
    	
		return validationData;
    }
    
	public static ValidationData getValidationDataByBillEmbedded(String type, String bill, ValidationInfo validationInfo,
			String entryBill) {
    	ValidationData validationData = new ValidationData();
    	validationData.setType(type);
    	validationData.setBillNumber(bill);
    	validationData.setValidationInfo(validationInfo);
    	validationData.setEntryBill(entryBill);
    	
		return validationData;
    }
    
	public static ValidationData getValidationDataByRoleBillField(String type, String bill, String billField,
			ValidationInfo validationInfo) {
    	ValidationData validationData = new ValidationData();
    	validationData.setType(type);
    	validationData.setBillField(billField);
    	validationData.setBillNumber(bill);
    	validationData.setValidationInfo(validationInfo);
    	
		return validationData;
    }
    
	public static ValidationData getValidationDataByBillOperation(String type, String bill, String billOperation,
			ValidationInfo validationInfo) {
    	ValidationData validationData = new ValidationData();
    	validationData.setType(type);
    	validationData.setBillNumber(bill);
    	validationData.setBillOperation(billOperation);
    	validationData.setValidationInfo(validationInfo);
    	
		return validationData;
    }
    
    /**
     * Unlike the other factories, the type is fixed to EXTITF here and not given by the caller.
     */
    public static ValidationData getValidationDataByExtItf(String billNumber, String extItf, ValidationInfo validationInfo) {
    	ValidationData validationData  = new ValidationData();
    	validationData.setType(ValidationDataTypeConstant.EXTITF);
    	validationData.setBillNumber(billNumber);
    	validationData.setExtItf(extItf);
    	validationData.setValidationInfo(validationInfo);;
    	
		return validationData;
    }
    
	public static ValidationData getValidationDataByBillSummary(String type, String billSummary,
			ValidationInfo validationInfo) {
    	ValidationData validationData = new ValidationData();
    	validationData.setType(type);
    	validationData.setBillSummary(billSummary);
    	validationData.setValidationInfo(validationInfo);
    	
		return validationData;
    }
    
	public static ValidationData getValidationBillCallActivity(String type, String billNumber, String billName,
			ValidationInfo validationInfo) {
    	ValidationData validationData = new ValidationData();
    	validationData.setType(type);
    	validationData.setBillNumber(billNumber);
    	validationData.setBillName(billName);
    	validationData.setValidationInfo(validationInfo);
    	
		return validationData;
    }
	
	/**
	 * Delegates with an empty map, so the entry's generalMap is never null on this path.
	 */
	public static ValidationData getValidationDataByRole(String type, String roleNumber,
			ValidationInfo validationInfo) {
		return getValidationDataByRole(type, roleNumber, new HashMap<>(0), validationInfo);
	}
	
	/**
	 * The participant path passes a map holding dimensionValidation=true; the condition-rule path
	 * uses the overload above and stores an empty map.
	 */
	public static ValidationData getValidationDataByRole(String type, String roleNumber, Map<String, Object> map,
			ValidationInfo validationInfo) {
    	ValidationData validationData = new ValidationData();
    	validationData.setType(type);
    	validationData.setRoleNumber(roleNumber);
    	validationData.setGeneralMap(map);
    	validationData.setValidationInfo(validationInfo);
    	
		return validationData;
    }
    
    public static ValidationData getValidationDataByUser(String type, String userId, ValidationInfo validationInfo) {
    	ValidationData validationData = new ValidationData();
    	validationData.setType(type);
    	validationData.setUserId(userId);
    	validationData.setValidationInfo(validationInfo);
    	
		return validationData;
    }
    
    public static ValidationData getValidationDataByKSScript(String type, String ksScript, ValidationInfo validationInfo) {
    	ValidationData validationData = new ValidationData();
    	validationData.setType(type);
    	validationData.setKsScript(ksScript);
    	validationData.setValidationInfo(validationInfo);
    	
		return validationData;
    }
    
    public static ValidationData getValidationDataByOrg(String type, String orgId, ValidationInfo validationInfo) {
    	ValidationData validationData = new ValidationData();
    	validationData.setType(type);
    	validationData.setOrg(orgId);
    	validationData.setValidationInfo(validationInfo);
    	
		return validationData;
    }
    
    /**
     * Carries only a message and no target id; used for errors and warnings that need no further
     * lookup.
     */
    public static ValidationData getValidationDataByCondRule(String type, ValidationInfo validationInfo) {
    	ValidationData validationData = new ValidationData();
    	validationData.setType(type);
    	validationData.setValidationInfo(validationInfo);
    	
		return validationData;
    }
    
    /**
     * Works in two passes. The first gathers all role ids and loads their role dimensions with one
     * wf_role query. The second emits entries per participant type and runs its condition rule.
     * countNum makes sure the condition-rule label is prefixed to keyMap's KEY_INFO only once per
     * call. countElse counts participants whose default condition is true, and more than one of
     * them gives a condrule error. A null or empty list returns before any query runs.
     */
    public static void collectValidationDatasFromParticipant(Process process,List<ParticipantModelEntityImpl> participant, List<ValidationData> validationDatas, Map<String, Object> keyMap, String bizEntityNumber) {
    	if(null == participant 
    		 || participant.isEmpty()) {
    		return;
    	}
		int countNum = 0;
    	int countElse = 0;

		//批量查询工作流角色维度信息
		Set<Long> roleIdSet = new HashSet<>(participant.size());
		for (ParticipantModelEntityImpl participantModelEntityImpl : participant) {
			String type = participantModelEntityImpl.getType();
			if("role".equals(type)){
				roleIdSet.add(participantModelEntityImpl.getRoleId());
			}
		}

    	// One batch query for all roles instead of one per participant; the result becomes an
    	// id-to-dimension map.
    	DynamicObjectCollection roleCollection = QueryServiceHelper.query("wf_role", "id,roledimension", new QFilter[] {new QFilter("id","in", roleIdSet) });
		// Roles missing from the query result give a null dimension when looked up below.
		Map<Long,String> dimensionMap = new HashMap<>(roleCollection.size());
		for (DynamicObject role : roleCollection) {
			dimensionMap.put(role.getLong("id"),role.getString("roleDimension"));
		}

    	
    	for (ParticipantModelEntityImpl participantModelEntityImpl : participant) {
    		DynamicObject dynamicObject = participantModelEntityImpl.getDynamicObject();
    		String type = participantModelEntityImpl.getType();
			
			Object defaultCond = participantModelEntityImpl.getDefaultCondition();
			// The value is cast to Boolean once it passes the non-empty check, so another type
			// would fail with ClassCastException here.
			if(WfUtils.isNotEmptyString(defaultCond) && ((Boolean) defaultCond)){
				//标识条件规则中有否则，后续统计
				countElse = countElse + 1;
			}
			
    		// The value is a comma-separated list of user ids, and each id gets its own user entry
    		// and info; for example "1001,1002" yields two entries whose info ends with the person
    		// label for 1001 and for 1002.
    		if("person".equals(type)) {
    			String personsStr = dynamicObject.getString("value");
    			String[] persons = personsStr.split(",");
    			for (String person : persons) {
    				ValidationInfo validationInfo = buildValidationInfo(keyMap);
    				String newInfo = strConcat(validationInfo.getInfo(), String.format(ResManager.loadKDString("人员(%1$s)", "ValidatorUtil_6","bos-wf-engine", new Object[0]),person)
							);
    				validationInfo.setInfo(newInfo);
    				validationInfo.setProperty(ValidatorConstants.PROPERTY_PARTICIPANT);
    				validationDatas.add(getValidationDataByUser("user", person, validationInfo));
				}
    		}else if("role".equals(type)) {
				String roleId = String.valueOf(participantModelEntityImpl.getRoleId());
    			String roleDesc = participantModelEntityImpl.getValue();
            	ValidationInfo validationInfo = buildValidationInfo(keyMap);
            	String newInfo = strConcat(validationInfo.getInfo(), String.format(ResManager.loadKDString("工作流角色(%1$s)", "ValidatorUtil_7","bos-wf-engine", new Object[0]),roleDesc));
    			validationInfo.setInfo(newInfo);
				Map<String,Object> map = new HashMap<>(1);
				map.put("dimensionValidation",Boolean.TRUE);
				validationDatas.add(getValidationDataByRole("role", roleId,map, validationInfo));
				//校验角色维度
				checkBillFieldForParticipant(dimensionMap.get(participantModelEntityImpl.getRoleId()),process,participantModelEntityImpl,validationDatas,keyMap,bizEntityNumber);
			}else if("plugin".equals(type)) {
				String valueStr = dynamicObject.getString("value");
				JSONObject value = (JSONObject) JSONObject.parse(valueStr);
				String pluginType = value.getString(TYPE);
				if("script".equals(pluginType)) {
					String ksScript = ((JSONObject) JSONObject.parse(value.getString(VALUE))).getString(NUMBER);
	    			ValidationInfo validationInfo = buildValidationInfo(keyMap);
					String newInfo = strConcat(validationInfo.getInfo(), String.format(ResManager.loadKDString("插件(%1$s)", "ValidatorUtil_8","bos-wf-engine", new Object[0]),ksScript));
	    			validationInfo.setInfo(newInfo);
	    			validationDatas.add(getValidationDataByKSScript("ks", ksScript, validationInfo));
				}
			}else if("relation".equals(type)) {
				// 关系类型不在此校验
			}else if("position".equals(type)) {
				// Handled like persons: a comma-separated list of position ids, each giving its
				// own position entry.
				String personsStr = dynamicObject.getString("value");
    			String[] positions = personsStr.split(",");
    			for (String position : positions) {
    				ValidationInfo validationInfo = buildValidationInfo(keyMap);
					String info = strConcat(validationInfo.getInfo(), String.format(ResManager.loadKDString("岗位(%1$s)", "ValidatorUtil_6_2","bos-wf-engine", new Object[0]),position));
    				validationInfo.setInfo(info);
    				validationDatas.add(getValidationDataByPosition("position", position, validationInfo));
					}
			}
			
			// keyMap is changed in place here, so every entry built later from keyMap in this
			// call, including the countElse message, carries the label. RULETYPE is overwritten by
			// each rule in turn.
			ConditionalRuleEntity conditionalRule = participantModelEntityImpl.getCondrule();
			if(null != conditionalRule) {
	    		if(countNum == 0) {
					String newInfo = strConcat((String) keyMap.get(ValidatorConstants.KEY_INFO),ResManager.loadKDString("条件规则 ","ValidatorUtil_9","bos-wf-engine", new Object[0]));
	    			keyMap.put(ValidatorConstants.KEY_INFO, newInfo);
	    		}
	    		keyMap.put(ValidatorConstants.RULETYPE, conditionalRule.getType());
				collectValidationDatasFromConditionRules(process, conditionalRule.getEntryentity(),
						validationDatas, keyMap, bizEntityNumber);
	    		countNum = countNum +1;
				//检查AfterAudit提交时条件规则应用上一节点数据问题
				validateAfterAuditFromConditionRules(process, conditionalRule.getExpression(), validationDatas, keyMap);

			}
		}
    	
    	// Only one participant may act as the default branch; two or more give a single condrule
    	// message.
    	if(countElse > 1) {
			ValidationInfo validationInfo = buildValidationInfo(keyMap);
			String newInfo = strConcat(validationInfo.getInfo(), ResManager.loadKDString("逻辑符存在多个 否则","ValidatorUtil_18","bos-wf-engine", new Object[0]));
			validationInfo.setInfo(newInfo);
			validationDatas.add(getValidationDataByCondRule("condrule", validationInfo));
		}
		
    }
    
	/**
	 * Private counterpart of the public factories, used only for the "position" branch above.
	 */
	private static ValidationData getValidationDataByPosition(String type, String positionId,
			ValidationInfo validationInfo) {
		ValidationData validationData = new ValidationData();
		validationData.setType(type);
		validationData.setPositionId(positionId);
		validationData.setValidationInfo(validationInfo);

		return validationData;
	}
    
    /**
     * Each model's receivers go through collectValidationDatasFromParticipant with the same
     * keyMap, and then its own rule is checked. countNum is local to this method, so the label
     * added here is separate from any label the participant call has already added to keyMap.
     * Unlike the participant path, no AfterAudit check is run on these rules.
     */
    public static void collectValidationDatasFromMessageSendModel(Process process, List<MessageSendModel> msg, List<ValidationData> validationDatas, Map<String, Object> keyMap, String bizEntityNumber) {
    	if(null == msg  || msg.isEmpty()) {
    		return;
    	}
		int countNum = 0;
    	
    	for (MessageSendModel messageSendModel : msg) {
    		List<ParticipantModelEntityImpl> receiver = messageSendModel.getReceiver();
			collectValidationDatasFromParticipant(process, receiver, validationDatas, keyMap, bizEntityNumber);
			
			ConditionalRuleEntity conditionalRule = messageSendModel.getRule();
			if(null != conditionalRule) {
	    		List<ConditionalEntity> condRules = conditionalRule.getEntryentity();
	    		if(countNum == 0) {
					String newInfo = strConcat((String) keyMap.get(ValidatorConstants.KEY_INFO),ResManager.loadKDString("条件规则 ","ValidatorUtil_9","bos-wf-engine", new Object[0]));
	    			keyMap.put(ValidatorConstants.KEY_INFO, newInfo);
	    		}
	    		keyMap.put(ValidatorConstants.RULETYPE, conditionalRule.getType());
				collectValidationDatasFromConditionRules(process, condRules, validationDatas, keyMap, bizEntityNumber);
	    		countNum = countNum +1;
			}
		}
    }
    
    /**
     * Each listener implementation is JSON with a type. For "operation" it adds a bill-operation
     * entry for the forward and for the withdraw operation when they are non-blank. For "script"
     * it adds a ks entry for value.number.
     */
    public static void  collectValidationDatasFromActivitiListener(List<ActivitiListener> executionListeners,List<ValidationData> validationDatas, String billNumber, Map<String, Object> keyMap) {
    	if(null == executionListeners  || executionListeners.isEmpty()) {
    		return;
    	}
    	
    	for (ActivitiListener executionListener : executionListeners) {
			String implementation = executionListener.getImplementation();
			// An empty implementation ends the whole method, so later listeners in the list are
			// not checked.
			if(WfUtils.isEmpty(implementation)) {
				return;
			}
			JSONObject activity = (JSONObject) JSONObject.parse(implementation);
			String type = activity.getString(TYPE);
			if("operation".equals(type)) {
				JSONObject value = activity.getJSONObject(VALUE);
				String operation = value.getString("forward");
				String reOperation = value.getString("withdraw");
				if(StringUtils.isNotBlank(operation)) {
					ValidationInfo validationInfo = buildValidationInfo(keyMap);
					// strConcat skips empty parts, so a missing forward_name leaves just the
					// existing info plus the operation label.
					String newInfo = strConcat(validationInfo.getInfo(), ResManager.loadKDString("操作 ","ValidatorUtil_4","bos-wf-engine", new Object[0]), value.getString("forward_name"));
					validationInfo.setInfo(newInfo);
					validationDatas.add(getValidationDataByBillOperation(ValidationDataTypeConstant.BILLOPERATION, billNumber, operation, validationInfo));
				}
				if(StringUtils.isNotBlank(reOperation)) {
					ValidationInfo validationInfo = buildValidationInfo(keyMap);
					String newInfo = strConcat(validationInfo.getInfo(), ResManager.loadKDString("操作 ","ValidatorUtil_4","bos-wf-engine", new Object[0]), value.getString("withdraw_name"));
					validationInfo.setInfo(newInfo);
					validationDatas.add(getValidationDataByBillOperation(ValidationDataTypeConstant.BILLOPERATION, billNumber, reOperation, validationInfo));
				}
			}else if("script".equals(type)) {
				JSONObject value = activity.getJSONObject(VALUE);
				String classname = value.getString(NUMBER);
				if(StringUtils.isNotBlank(classname)) {
					ValidationInfo validationInfo = buildValidationInfo(keyMap);
					String newInfo = strConcat(validationInfo.getInfo(), ResManager.loadKDString("脚本 ","ValidatorUtil_10","bos-wf-engine", new Object[0]), classname);
					validationInfo.setInfo(newInfo);
					validationDatas.add(getValidationDataByKSScript("ks", classname, validationInfo));
				}
			}
		}
    }

	/**
	 * The entity defaults to keyMap's entityNumber but is switched to bizEntityNumber for BizFlow
	 * processes when one is given. Three checks run in order: the business-org field, each
	 * configured dimension field, and the role's dimensions that have no dimension field set.
	 */
	private static void checkBillFieldForParticipant(String roleDimension, Process mainProcess, ParticipantModelEntityImpl participantModelEntityImpl, List<ValidationData> validationDatas, Map<String, Object> keyMap,String bizEntityNumber) {
		String entityNumber = (String) keyMap.get("entityNumber");
		if(ProcessType.BizFlow.name().equals(mainProcess.getProcessType()) && WfUtils.isNotEmpty(bizEntityNumber)){
			entityNumber = bizEntityNumber;
		}
		//校验组织维度
		String businessOrg = participantModelEntityImpl.getBusinessOrgField();
		String dimensionField = participantModelEntityImpl.getDimensionField();
		if (WfUtils.isNotEmpty(businessOrg)) {
			// A JSON setting is checked only when its selectType is BUSINESSFIELD, using parseInfo
			// as the field; a plain string is taken as the field expression itself.
			if (WfUtils.isJSONObject(businessOrg)) {
				JSONObject parseObject = JSONObject.parseObject(businessOrg);
				String selectType = String.valueOf(parseObject.get("selectType"));
				String parseInfo = (String)parseObject.get("parseInfo");
				if(CRRDimenTypeConstant.BUSINESSFIELD.getValue().equals(selectType)){
					ValidationInfo validationInfo = buildValidationInfo(keyMap);
					parseInfo = ExpressionCalculatorUtil.removeFieldPrefix(parseInfo);
					String newInfo = strConcat(validationInfo.getInfo(),ResManager.loadKDString("参照组织未能在单据实体上找到对应字段:", "ValidatorUtil_24", "bos-wf-engine", new Object[0]),
							parseInfo);
					validationInfo.setInfo(newInfo);
					// A BILLFIELD entry asks the later check to confirm that the field exists on
					// entityNumber.
					validationDatas.add(getValidationDataByRoleBillField(ValidationDataTypeConstant.BILLFIELD,entityNumber, parseInfo, validationInfo));

				}
			} else {
				ValidationInfo validationInfo = buildValidationInfo(keyMap);
				businessOrg = ExpressionCalculatorUtil.removeFieldPrefix(businessOrg);
				String newInfo = strConcat(validationInfo.getInfo(),ResManager.loadKDString("参照组织未能在单据实体上找到对应字段:", "ValidatorUtil_24", "bos-wf-engine", new Object[0]),
						businessOrg);
				validationInfo.setInfo(newInfo);
				validationDatas.add(getValidationDataByRoleBillField(ValidationDataTypeConstant.BILLFIELD, entityNumber, businessOrg, validationInfo));

			}
		}
		// Starts empty so the containsKey test in the role-dimension loop works when no dimension
		// field is configured.
		Map<String, Object> dimensionMap = new HashMap<>(0);
		if(WfUtils.isNotEmpty(dimensionField)){
			dimensionMap = (Map<String, Object>) SerializationUtils.fromJsonString(dimensionField,Map.class);

			for (Map.Entry<String, Object> entry : dimensionMap.entrySet()) {
				// Each value is itself a JSON string with selectType and parseInfo, and it is
				// handled like the JSON form of the business-org setting.
				JSONObject obj = JSONObject.parseObject((String)entry.getValue());
				String selectType = String.valueOf(obj.get("selectType"));
				String parseInfo = (String)obj.get("parseInfo");
				if(CRRDimenTypeConstant.BUSINESSFIELD.getValue().equals(selectType)){
					ValidationInfo validationInfo = buildValidationInfo(keyMap);
					parseInfo = ExpressionCalculatorUtil.removeFieldPrefix(parseInfo);
					String newInfo = strConcat(validationInfo.getInfo(),ResManager.loadKDString("参照维度%1$s%2$s%3$s未能在单据实体上找到对应字段:", "ValidatorUtil_25", "bos-wf-engine", new Object[0]),
							parseInfo);
					validationInfo.setInfo(newInfo);
					validationDatas.add(getValidationDataByRoleBillField(ValidationDataTypeConstant.BILLFIELD, entityNumber, parseInfo, validationInfo));
				}
			}
		}
		// Gathers the role's dimensions whose entity number is not a key of dimensionMap and emits
		// one warning listing them. A dimension whose object type no longer exists is shown by the
		// dimension label plus the last character of its index (index "d3" gives "3").
		if(WfUtils.isNotEmpty(roleDimension)){
			StringBuilder delNumber = new StringBuilder();
			Map<String,Object> dimensionInfos = WfRoleDimensionUtil.getDimensionInfos(roleDimension);
			List<RoleDimension> list = (List<RoleDimension>)dimensionInfos.get("dimensions");
			for (RoleDimension dimension : list) {
				if(dimensionMap.containsKey(dimension.getEntityNumber())){
					continue;
				}
				DynamicObject dynObject = WfRoleDimensionUtil.getObjectType(dimension.getEntityNumber());
				if(WfUtils.isNullObject(dynObject)){
					// 维度对应的对象类型已不存在
					delNumber = delNumber.append(ResManager.loadKDString("维度","ValidatorUtil_26","bos-wf-engine", new Object[0])).append(dimension.getIndex().charAt(dimension.getIndex().length()-1)).append("、");
					continue;
				}
				delNumber = delNumber.append(dynObject.getDataEntityType().getDisplayName().getLocaleValue()).append("、");
			}
			// Every dimension is covered by a dimension field, so there is nothing to warn about.
			if(delNumber.length()==0){
				return;
			}
			ValidationInfo validationInfo = buildValidationInfo(keyMap);
			// The text from keyMap's info is replaced, not prefixed; the substring drops the
			// trailing separator, so "A、B、" becomes "A、B".
			String newInfo = strConcat(ResManager.loadKDString("参照维度未设置:", "ValidatorUtil_27", "bos-wf-engine", new Object[0]),
					delNumber.substring(0,delNumber.length()-1));
			validationInfo.setInfo(newInfo);
			validationInfo.setInfoType(ValidatorConstants.INFO_TYPE_W);
			ValidationData validationData = new ValidationData();
			// A "default" entry sorts into the collator's defaultValidationData bucket, and
			// INFO_TYPE_W marks it as a warning.
			validationData.setType("default");
			validationData.setValidationInfo(validationInfo);
			validationDatas.add(validationData);
		}
	}

	/**
	 * For each rule it works out which entity the rule's value refers to (eNum), either from the
	 * rule itself or by resolving its parameter expression against the bill metadata. For user,
	 * role, org and org-type values it then emits one entry per selected value. Metadata comes
	 * from the BizFlow entity when bizEntityNumber applies, and otherwise from keyMap's
	 * KEY_BILLENTITYMETA.
	 */
	public static void collectValidationDatasFromConditionRules(Process mainProcess,
                                                                List<ConditionalEntity> conditionRules, List<ValidationData> validationDatas,
                                                                Map<String, Object> keyMap, String bizEntityNumber) {
        if(null == conditionRules || conditionRules.isEmpty()) {
            return;
        }

        // 获取单据的实体类型
        String entityNumber = (String) keyMap.get("entityNumber");
        EntityMetadata metadata = null;
        if(ProcessType.BizFlow.name().equals(mainProcess.getProcessType()) && WfUtils.isNotEmpty(bizEntityNumber)){
            entityNumber = bizEntityNumber;
            // Reads the entity metadata by number; if this gives null, the fallback below uses the
            // metadata in keyMap.
            metadata = (EntityMetadata)MetadataDao.readMeta(MetadataDao.getIdByNumber(entityNumber,MetaCategory.Entity),MetaCategory.Entity);
        }
		if(null == metadata) {
			metadata = (EntityMetadata) keyMap.get(ValidatorConstants.KEY_BILLENTITYMETA);
		}

        for (ConditionalEntity conditionalEntity : conditionRules) {

			String option = conditionalEntity.getOperation();
			String valueType = conditionalEntity.getValuetype();
			//条件值类型为fieldVal时跳过判断
			if ("fieldVal".equals(valueType)){
				continue;
			}
			//参数编码形如 value=xxx 时，提取其中的字段
			String expressionObj = conditionalEntity.getParamnumber();
			String expression = expressionObj;
			// The regex requires no space after "value", so "value = a.b" passes the contains test
			// but does not match and keeps the whole text, while "value=bill.applier" gives
			// "bill.applier".
			if (expressionObj.contains("value=") || expressionObj.contains("value =")){
				Pattern pattern = Pattern.compile("value=([\\w\\.]+)");
				Matcher matcher = pattern.matcher(expressionObj);
				if (matcher.find()){
					expression = matcher.group(1).trim();
				}
			}
			String eNum = "";
        	if(WfUtils.isEmpty(conditionalEntity.getEntitynumber())) {
        		// 再进行解析
        		try {
        			// A copy keeps validateFlag and the resolved entityNumber out of the shared
        			// keyMap.
        			Map<String,Object> param = new HashMap<>();
        			param.putAll(keyMap);
					param.put("validateFlag", Boolean.TRUE);
					param.put("entityNumber", entityNumber);
        			ExpressionProperty prop = ExpressionPropUtils.getPropByExpression(expression,metadata, mainProcess, param);
					if(null != prop) {
						// Only F7 (reference) properties carry an entity; any other control type
						// skips the rule.
						if("F7".equals(prop.getControlType())){
							eNum = prop.getEntityNumber();//将F7控件里配置的编码作为实体
						}else {
							continue;
						}
						// If a WfCompareTypeDto whose id equals the rule's operation is found, its
						// entity id replaces the F7 entity; when several match, the last one wins.
						List<CompareTypeDto> compareTypeDtoList = CompareTypesUtils.get().getCompareTypesByType(prop.getControlType(), eNum);
						if(null != compareTypeDtoList && !compareTypeDtoList.isEmpty()){
							for(CompareTypeDto c : compareTypeDtoList){
								if(null != option && option.equals(c.getId()) && c instanceof WfCompareTypeDto) {
									eNum = ((WfCompareTypeDto) c).getEntityId();
								}
							}
						}
					}
        		}catch (KDException e) {
        			ValidationInfo validationInfo = buildValidationInfo(keyMap);
        			String newInfo = strConcat(validationInfo.getInfo(), e.getMessage());
        			validationInfo.setInfo(newInfo);
        			validationDatas.add(getValidationDataByCondRule("condrule", validationInfo));
				}
        	}else {
        		eNum = conditionalEntity.getEntitynumber();
        	}
        	
			//人员、工作流角色、组织、组织类型校验
        	if(WfUtils.isNotEmpty(eNum)) {
				if ("bos_user".equals(eNum) || "wf_role".equals(eNum) || "bos_org".equals(eNum)
						|| "wf_orgtype".equals(eNum)) {
        		List<Map<String, Object>> valueList = new ArrayList<>();
        		Object valueObject = conditionalEntity.getValue();
        		if(WfUtils.isNotEmptyString(valueObject)) {
            		String valueObjectString = valueObject.toString();
            		//不确定ValueObject是不是list，这里兼容处理
					if (valueObjectString.startsWith("[")) {
						List<Map<String, Object>> retList = SerializationUtils.fromJsonStringToList(valueObjectString, Map.class);
						valueList.addAll(retList);
					} else {
						Map<String, Object> valueMap = (Map<String, Object>) JSON.parse(valueObjectString);
						valueList.add(valueMap);
					}
            	}
        		if(null != valueList && !valueList.isEmpty()) {
            		for (int i = 0; i < valueList.size(); i++) {
            			// In each selection map, "number" is the display code and "value" is the
            			// id that gets checked.
            			String number = (String) valueList.get(i).get(NUMBER);
            			String id = (String) valueList.get(i).get(VALUE);
            			if("bos_user".equals(eNum)){
	    					ValidationInfo validationInfo = buildValidationInfo(keyMap);
							String newInfo = strConcat(validationInfo.getInfo(), String.format(ResManager.loadKDString("人员(%1$s)", "ValidatorUtil_6","bos-wf-engine", new Object[0]),WfUtils.isEmpty(number)?"":("("+number+")")
									));
	    					validationInfo.setInfo(newInfo);
	    					validationDatas.add(getValidationDataByUser("user", id, validationInfo));
						}
            			if("wf_role".equals(eNum)){
            				String roleId = (String) valueList.get(i).get(VALUE);
            				String roleDesc = (String) valueList.get(i).get("alias");
	    					ValidationInfo validationInfo = buildValidationInfo(keyMap);
							String newInfo = strConcat(validationInfo.getInfo(), String.format(ResManager.loadKDString("工作流角色(%1$s)", "ValidatorUtil_7","bos-wf-engine", new Object[0]),roleDesc)
									);
	    					validationInfo.setInfo(newInfo);
	    					validationDatas.add(getValidationDataByRole("role", roleId, validationInfo));
	    				}
            			if("bos_org".equals(eNum)){
	    					ValidationInfo validationInfo =buildValidationInfo(keyMap);
							String newInfo = strConcat(validationInfo.getInfo(), String.format(ResManager.loadKDString("组织(%1$s)", "ValidatorUtil_11","bos-wf-engine", new Object[0]),number)
									);
	    					validationInfo.setInfo(newInfo);
	    					validationDatas.add(getValidationDataByOrg("org", id, validationInfo));
						}
						// Loads the org type's rows by id; Long.valueOf throws
						// NumberFormatException for a non-numeric id. No rows gives a missing-org
						// error, and the loop moves on to the next selected value.
						if ("wf_orgtype".equals(eNum)) {
							String orgTypeId = (String) valueList.get(i).get(VALUE);
							String orgTypeNumber = (String) valueList.get(i).get(NUMBER);
							DynamicObjectCollection orgObjects = QueryServiceHelper.query("wf_orgtype",
									"status,entryentity.orgid,entryentity.orgnumber",
									new QFilter[] { new QFilter("id", "=", Long.valueOf(orgTypeId)) });
							ValidationInfo validationInfo = buildValidationInfo(keyMap);
							String info = WfUtils.transBlank(validationInfo.getInfo());
							String orgTpNum = WfUtils.transBlank(orgTypeNumber);
							if (null == orgObjects || orgObjects.isEmpty()) {
								validationInfo.setInfo(String.format(ResManager.loadKDString("%1$s组织类型(编码：%2$s)所属组织缺失。", "ValidatorUtil_14","bos-wf-engine", new Object[0]),info,orgTpNum)
										);
								validationDatas.add(getValidationDataByCondRule("condrule", validationInfo));
								continue ;
							}
							DynamicObject dObject ;
							String status;
							String orgId;
							String orgNumber;
							// The first disabled row (status other than "1") or the first row
							// without an org number adds one message and stops the loop; before
							// that, every row adds an org entry for its org id.
							for (Iterator iterator = orgObjects.iterator();iterator.hasNext();) {
								dObject = (DynamicObject)iterator.next();
								status = dObject.getString("status");
								orgId = dObject.getString("entryentity.orgid");
								orgNumber = dObject.getString("entryentity.orgnumber");
								if(!"1".equals(status)) {
									validationInfo.setInfo(
											String.format(ResManager.loadKDString("%1$s组织类型(编码：%2$s)未启用", "ValidatorUtil_16","bos-wf-engine", new Object[0]), info,orgTpNum)
									);
									validationInfo.setInfoType(ValidatorConstants.INFO_TYPE_W);
									validationDatas.add(getValidationDataByCondRule("condrule", validationInfo));
									break;
								}
								if(WfUtils.isEmpty(orgNumber)) {
									validationInfo.setInfo(
											String.format(ResManager.loadKDString("%1$s组织类型(编码：%2$s)所属组织缺失。", "ValidatorUtil_14","bos-wf-engine", new Object[0]), info,orgTpNum)
											);
									validationDatas.add(getValidationDataByCondRule("condrule", validationInfo));
									break;
								}
								// Each org entry gets its own ValidationInfo so that the messages
								// do not share state.
								ValidationInfo orgValidationInfo = buildValidationInfo(keyMap);
								orgValidationInfo.setInfo(
										String.format(ResManager.loadKDString("%1$s组织类型(编码：%2$s)所属组织(%3$s)", "ValidatorUtil_15","bos-wf-engine", new Object[0]),info,orgTpNum,WfUtils.transBlank(orgNumber))
								);
								validationDatas.add(getValidationDataByOrg("org", orgId, orgValidationInfo));
							}
						}
					}
            	}
        	}
			}
		}
    }

	/**
	 * 规则引擎所选条件里，有引用到节点处理人的，在AfterAudit按钮的流程，会出现计算重复，返回前端进行提示
	 */
	public static void validateAfterAuditFromConditionRules(Process process, String conditionRule, List<ValidationData> validationDatas, Map<String, Object> keyMap){
		// Runs only when the process has an AfterAudit setting with its button enabled.
		if (null == process.getAfterAudit() || !process.getAfterAudit().getAfterAuditbtn()) {
			return;
		}
		//评估是否有节点处理人的数据
		if (conditionRule.contains("AuditTask") ||
				conditionRule.contains("proc.lastAssignee")) {
			StringBuilder sb = new StringBuilder();
			if (conditionRule.contains("AuditNumber")) {
				sb.append(ResManager.loadKDString("决策结果", "ValidatorUtil_28", "bos-wf-engine", new Object[0])).append("、");
			}
			if (conditionRule.contains("Comment")) {
				sb.append(ResManager.loadKDString("审批意见", "ValidatorUtil_29", "bos-wf-engine", new Object[0])).append("、");
			}
			if (conditionRule.contains("ExecutionType")) {
				sb.append(ResManager.loadKDString("执行类型", "ValidatorUtil_30", "bos-wf-engine", new Object[0])).append("、");
			}
			if (conditionRule.contains("Assignee")) {
				sb.append(ResManager.loadKDString("节点处理人", "ValidatorUtil_31", "bos-wf-engine", new Object[0])).append("、");
			}
			// If the expression names AuditTask but none of the four keywords, no warning is made;
			// otherwise the trailing separator is dropped, so "Comment" alone gives just the
			// review-comment label.
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
				ValidationInfo validationInfo = buildValidationInfo(keyMap);
				validationInfo.setInfo(String.format(ResManager.loadKDString("条件规则应用了%s，可能导致计算重复审批场景出现偏差", "ValidatorUtil_32", "bos-wf-engine", new Object[0]), sb.toString()));
				validationInfo.setInfoType(ValidatorConstants.INFO_TYPE_W);
				validationDatas.add(getValidationDataByCondRule("condrule", validationInfo));
			}
		}
	}

	/**
	 * 关系类型参与类型的参照人，在AfterAudit按钮的流程，会出现计算重复，返回前端进行提示
	 */
	public static void validateAfterAuditFromReferencePerson(Process process, String referencePerson, List<ValidationData> validationDatas, Map<String, Object> keyMap){
		// Same AfterAudit gate as above; only the "Assignee" substring in the reference person
		// triggers the single warning.
		if (null == process.getAfterAudit() || !process.getAfterAudit().getAfterAuditbtn()) {
			return;
		}
		if(referencePerson.contains("Assignee")){
			String info = ResManager.loadKDString("节点处理人", "ValidatorUtil_31", "bos-wf-engine", new Object[0]);
			ValidationInfo validationInfo = buildValidationInfo(keyMap);
			validationInfo.setInfo(String.format(ResManager.loadKDString("关系类型参与人的参照人应用了%s，可能导致计算重复审批场景出现偏差", "ValidatorUtil_33", "bos-wf-engine", new Object[0]), info));
			validationInfo.setInfoType(ValidatorConstants.INFO_TYPE_W);
			validationDatas.add(getValidationDataByCondRule("condrule", validationInfo));
		}

	}
    
	/**
	 * Sorts entries by type into the collator's buckets and keeps their order within each bucket.
	 * An entry with an unknown type is dropped, and a null type throws NullPointerException in the
	 * string switch.
	 */
	public static ValidationDataCollator collatValidationDatas(List<ValidationData> validationDatas) {
		ValidationDataCollator validationDataCollator = new ValidationDataCollator();
		List<ValidationData> bills = new ArrayList<>();
		List<ValidationData> summarys = new ArrayList<>();
		List<ValidationData> ks = new ArrayList<>();
		List<ValidationData> operations = new ArrayList<>();
		List<ValidationData> extItfs = new ArrayList<>();
		List<ValidationData> roles = new ArrayList<>();
		List<ValidationData> userIds = new ArrayList<>();
		List<ValidationData> orgs = new ArrayList<>();
		List<ValidationData> rules = new ArrayList<>();
		List<ValidationData> billCallActivity = new ArrayList<>();
		List<ValidationData> billField = new ArrayList<>();
		List<ValidationData> defaultValidationData = new ArrayList<>();
		List<ValidationData> positions = new ArrayList<>(validationDatas.size());

		for (ValidationData validationData : validationDatas) {
			switch (validationData.getType()) {
				case ValidationDataTypeConstant.BILL:
					bills.add(validationData);
					break;
				case ValidationDataTypeConstant.BIllSUMMARY:
					summarys.add(validationData);
					break;
				case ValidationDataTypeConstant.KS:
					ks.add(validationData);
					break;
				case ValidationDataTypeConstant.BILLOPERATION:
					operations.add(validationData);
					break;
				case ValidationDataTypeConstant.EXTITF:
					extItfs.add(validationData);
					break;
				case ValidationDataTypeConstant.ROLE:
					roles.add(validationData);
					break;
				case ValidationDataTypeConstant.USER:
					userIds.add(validationData);
					break;
				case ValidationDataTypeConstant.ORG:
					orgs.add(validationData);
					break;
				case ValidationDataTypeConstant.CONDRULE:
					rules.add(validationData);
					break;
				case ValidationDataTypeConstant.BILLCALLACTIVITY:
					billCallActivity.add(validationData);
					break;
				case ValidationDataTypeConstant.BILLFIELD:
					billField.add(validationData);
					break;
				case ValidationDataTypeConstant.DEFAULT:
					defaultValidationData.add(validationData);
					break;
				case ValidationDataTypeConstant.POSITION:
					positions.add(validationData);
					break;
				default:
					break;
			}
		}
		validationDataCollator.setBills(bills);
		validationDataCollator.setKs(ks);
		validationDataCollator.setOperations(operations);
		validationDataCollator.setExtItfs(extItfs);
		validationDataCollator.setSummarys(summarys);
		validationDataCollator.setUserIds(userIds);
		validationDataCollator.setRoles(roles);
		validationDataCollator.setOrgs(orgs);
		validationDataCollator.setRules(rules);
		validationDataCollator.setBillCallActivity(billCallActivity);
		validationDataCollator.setBillField(billField);
		validationDataCollator.setDefaultValidationData(defaultValidationData);
		validationDataCollator.setPositions(positions);
		return validationDataCollator;
	}
	
	/**
	 * Joins the parts in order, skipping any that WfUtils.isNotEmpty rejects; a null array gives
	 * "".
	 */
	public static String strConcat(String...strs ) {
		if(null == strs) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String s : strs) {
			if(WfUtils.isNotEmpty(s)) {
				sb.append(s);
			}
		}
		return sb.toString();
	}
    
	/**
	 * Only INFO_TYPE_SE counts as an error, so a list of nothing but warnings returns false.
	 */
	public static boolean hasErrorInfo(List<ValidationError> errorList) {
		if(null == errorList || errorList.isEmpty()) {
			return false;
		}
		
		for(ValidationError e : errorList) {
			if(ValidatorConstants.INFO_TYPE_SE.equals(e.getInfoType())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Ids of user tasks only; a null process gives an empty set, and the element list itself is
	 * expected to be non-null.
	 */
	public static Set<String> getAllUserTaskInfos(Process process){
		Set<String> ret = new HashSet<>();
		if(null == process) {
			return ret;
		}
		List<FlowElement> flowElementList = process.getFlowElementList();
		for (FlowElement flowElement : flowElementList) {
			if (flowElement instanceof UserTask) {
				ret.add(flowElement.getId());
			}
		}
		return ret;
	}
	
	/**
	 * Reject targets include user tasks, auto tasks and call activities.
	 */
	public static Set<String> getCanRejectTaskInfos(Process process){
		Set<String> ret = new HashSet<>();
		if(null == process) {
			return ret;
		}
		List<FlowElement> flowElementList = process.getFlowElementList();
		for (FlowElement flowElement : flowElementList) {
			if (flowElement instanceof UserTask || flowElement instanceof AutoTask  
				    || flowElement instanceof CallActivity) {
				ret.add(flowElement.getId());
			}
		}
		return ret;
	}
	
	public static Set<String> getAllFlowElementIds(Process process){
		Set<String> ret = new HashSet<>(16);
		if(null == process) {
			return ret;
		}
		List<FlowElement> flowElementList = process.getFlowElementList();
		for (FlowElement flowElement : flowElementList) {
			ret.add(flowElement.getId());
		}
		return ret;
	}
	
	/**
	 * Returns true only when fork is not true and there are two or more outgoing flows, none of
	 * them with a conditional rule. For example, two plain flows give true, and two flows where
	 * one has a rule give false; a single flow or a true fork gives false. A non-null fork must be
	 * a Boolean.
	 */
	public static boolean hasIllegalSequenceFlowOrNot(Object fork, List<SequenceFlow> outgoingFlows) {
		boolean ret = false;
		if (null != fork && (Boolean) fork) {
			logger.debug("empty infos!");
		} else if (null != outgoingFlows && outgoingFlows.size() > 1) {
			ret = true;
			for (int i = 0; i < outgoingFlows.size(); i++) {
				SequenceFlow goingFlow = outgoingFlows.get(i);
				if (null != goingFlow.getConditionalRule()) {
					ret = false;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * The first flow to each target is recorded, and each later flow to the same target adds a
	 * message when its target element is resolved. For example, A→B by f1 and f2 gives one message
	 * naming f2; a node with one or no outgoing flow gives an empty list.
	 */
	public static List<String> getSameSequneceFlowInfo(FlowNode flowNode){
		List<String> ret = new ArrayList<>(0);
		if(null != flowNode && null != flowNode.getOutgoingFlows() && flowNode.getOutgoingFlows().size() > 1) {
			String nodeName = flowNode.getName();
			Map<String, String> sMap = new HashMap<>();
			for (SequenceFlow outSeq : flowNode.getOutgoingFlows()) {
				String targetRef = outSeq.getTargetRef();
				if(sMap.containsKey(targetRef)) {
					if(null != outSeq.getTargetFlowElement()) {
						String info = String.format(ResManager.loadKDString("%1$s节点到%2$s节点存在重复线“%3$s”。", "ValidatorUtil_19","bos-wf-engine", new Object[0]),nodeName,outSeq.getTargetFlowElement().getName(),outSeq.getNumber()
								);
						ret.add(info);
					}
					continue;
				}
				sMap.put(targetRef, "");
			}
		}
		return ret;
	}

	/**
	 * 检查表达式扩展是否存在，返回不存在的扩展编码，以逗号分隔
	 */
	public static String checkoutExpressionExt(boolean displaySetting, String displayInfo) {
		StringBuilder disappearExSB = new StringBuilder();
		// Returns "" when there is no display text, or when displaySetting is false (through the
		// final block with an empty builder).
		if(WfUtils.isEmpty(displayInfo)) {
			return disappearExSB.toString();
		}
		if(displaySetting) {
			List<String> keys = ExpressionCalculatorUtil.getKeywords(displayInfo);
			if(keys == null || keys.isEmpty()) {
				return disappearExSB.toString();
			}
			int size = keys.size();
			List<String> expressionExtNumber = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
				// Only keywords with the "mc_" prefix count as expression extensions; other
				// keywords are ignored.
				if (keys.get(i) != null && keys.get(i).startsWith("mc_")) {
					expressionExtNumber.add(keys.get(i));
				}
			}
			QFilter filter1 = new QFilter("number", "in", expressionExtNumber);
			QFilter[] filters = new QFilter[] {filter1};
			// The query runs even when no mc_ keys were found, in which case it uses an empty "in"
			// list.
			DynamicObjectCollection expressionExtColl = QueryServiceHelper.query("wf_expressionext", "number", filters);
			Set<String> numberSet = new HashSet<>();
			if(expressionExtColl != null && !expressionExtColl.isEmpty()){
				for (DynamicObject expressionExt : expressionExtColl) {
					String number = (String) expressionExt.get("number");
					numberSet.add(number);
				}
			}
			// Extensions found in wf_expressionext are left out; for keys mc_a and mc_b where only
			// mc_a exists, the result is "mc_b".
			for(String expressionExtNumberOne : expressionExtNumber){
				if(!numberSet.contains(expressionExtNumberOne)){
					disappearExSB.append(expressionExtNumberOne).append(',');
				}
			}
		}
		String result = disappearExSB.toString();
		if (WfUtils.isNotEmpty(result)) {
			// Drops the trailing comma added after the last missing number.
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}
}
