/*
 * Turns a dynamic configuration scheme plus one business record into a testing plan, creating the
 * process's testing case first if none exists. execute loads the scheme, its process definition
 * and that definition's resource, and serializes the bill to JSON. It then saves the case when
 * new, then the plan, then one path row and one decision row per entry in the caller's param map.
 * Path and decision rows carry the saved plan's id, so they are written after the plan.
 * getPathItem converts each incoming PathItem and resolves the node's display name from the
 * definition resource.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.cases.PathItem;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingCaseEntity;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingDecisionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPathEntity;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanConstants;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 
 * 将方案转换为测试案例下的测试计划
 *
 */
public class ConvertSchemeToCaseCmd implements Command<TestingPlanEntity>, Serializable {

	private static final long serialVersionUID = 32706514480687865L;
	
	/**
	 * 方案ID
	 */
	private Long schemeId;
	
	/**
	 * Primary key of the business record; execute calls toString on it for the entity name lookup,
	 * the bill lookup and the plan, so it must not be null.
	 */
	private Long businessKey;
	
	/**
	 * 前端传入的参数，如测试计划描述、路径、节点决策
	 */
	private Map<String, Object> param;
	
	/**
	 * 节点决策的KEY
	 */
	private static final String DECISIONS= "decisions";
	/**
	 * 构造方法
	 * @param schemeId -
	 */
	public ConvertSchemeToCaseCmd(Long schemeId, Long businessKey, Map<String, Object> param) {
		this.schemeId = schemeId;
		this.businessKey = businessKey;
		this.param = param;
	}
	
	@Override
	public TestingPlanEntity execute(CommandContext commandContext) {
		
		// Rejects a missing scheme id before any lookup; the other inputs are not checked here.
		if (WfUtils.isEmpty(schemeId)) {
			throw new KDBizException(ResManager.loadKDString("方案为空","ConvertSchemeToCaseCmd_1", "bos-wf-engine", new Object[0]));
		}
		
		DynamicConfigSchemeEntity scheme =
				commandContext.getDynamicConfigSchemeEntityManager().findById(schemeId);
		
		//定义流程ID
		Long procDefId = scheme.getProcDefId();
		ProcessDefinitionEntity processDefinition = 
				commandContext.getProcessDefinitionEntityManager().findById(procDefId);
		ResourceEntity resource = 
				commandContext.getResourceEntityManager().findById(processDefinition.getResourceId());
		//单据实体
		String entityNumber = processDefinition.getEntraBill();
		
		ILocaleString entityName = WfUtils.getEntityName(entityNumber,businessKey.toString());
		//工作流key
		String processKey = processDefinition.getKey();
		//工作流版本
		String version = processDefinition.getVersion();
		//工作流名称
		String processName = processDefinition.getName().getLocaleValue();
		//工作流结构
		DeployFile deployfile =
				Context.getProcessEngineConfiguration().getRepositoryService().getExportScheme(procDefId);
		
		// The exported scheme's file content is stored on a newly created case as its process
		// resource.
		String processresource = deployfile.getFileContent();
		
		//查找单据数据
		DynamicObject billObj =
				WfUtils.findBusinessObject(businessKey.toString(),entityNumber);
		//序列化单据实体和子表
		String billJson = DataEntitySerializer.serializerToString(billObj, false, true);
		
		// 找到针对一个流程的，已经生成过的所有测试案例。
		TestingCaseEntity testingCase = null ;
		// Cases are matched by process definition id only; when several exist the first returned
		// is used, and all plans under it are counted to number the new plan.
		QFilter[] filters={
				new QFilter("procdefid","=",procDefId)};
		List<TestingCaseEntity> testingCases = 
				commandContext.getTestingCaseEntityManager().findByQueryFilters(filters);

		// Stays 0 when the case is created here, so the first plan of a new case is numbered with
		// suffix TESTPLAN-0.
		long count = 0L;
		// 流程还没有测试案例时，先创建测试案例。
		if (testingCases == null || testingCases.isEmpty()) {
			//先保存测试案例，此时的测试案例名称和编码都是默认的。
			testingCase =
					commandContext.getTestingCaseEntityManager().create();
			testingCase.setEnable(true);
			testingCase.setName(new LocaleString(String.format(ResManager.loadKDString("%s测试案例","ConvertSchemeToCaseCmd_2", "bos-wf-engine", new Object[0]), processName)));
			// With key leave and version 3 the case number becomes leave-3-TESTCASE.
			testingCase.setNumber(String.format("%s-%s-TESTCASE", processKey, version));
			testingCase.setProcDefId(procDefId);
			testingCase.setProcessResource(processresource);
			// The case is saved before the plan is built, so the plan's case id points at a stored
			// case.
			new SaveEntityCmd<TestingCaseEntity>(testingCase).execute(commandContext);
		}else{
			// 获取已有的测试案例
			testingCase = testingCases.get(0);
			// 按测试案例ID过滤
			filters=new QFilter[]{ new QFilter(TestingPlanConstants.CASEID,"=",testingCase.getId())};
			// 统计该案例下已有的测试计划数量
			count = commandContext.getTestingPlanEntityManager().countByFilter(TestingPlanConstants.CASEID,filters, false);
		}
		
		//测试计划
		TestingPlanEntity testingPlan =
				commandContext.getTestingPlanEntityManager().create();
		testingPlan.setCaseId(testingCase.getId());
		testingPlan.setBusinesskey(businessKey.toString());
		testingPlan.setEntityNumber(entityNumber);
		testingPlan.setEntityName(entityName);
		testingPlan.setBillJson(billJson);
		testingPlan.setEnable(true);
		testingPlan.setAutoTest(true);
		// The plan number on the next line embeds the count of existing plans: key leave, version
		// 3 and 2 plans already under the case give leave-3-TESTPLAN-2.
		testingPlan.setName(new LocaleString(String.format(ResManager.loadKDString("%s默认测试计划","ConvertProcessInstanceToCaseCmd_4", "bos-wf-engine", new Object[0]), processName)));
		//设置计划编码
		testingPlan.setNumber(String.format("%s-%s-TESTPLAN-%s",processKey,version,count));
		//测试计划 创建人ID 和创建人名称
		String currentUserId = RequestContext.get().getUserId();
		// With no user id on the request, 0 is used and the starter name is looked up for 0.
		Long userId = currentUserId == null ? 0L : Long.parseLong(currentUserId);
		ILocaleString userName = WfUtils.findUserName(userId);
		testingPlan.setStarterId(userId);
		testingPlan.setStarterName(userName);
		//测试计划需要关联方案ID和方案名称
		testingPlan.setSchemeId(schemeId);
		// The loop rewrites every locale value of the scheme's name object to key/version/name, so
		// "Default" becomes "leave/3/Default", and that same object becomes the plan's scheme
		// name.
		ILocaleString schemeName = scheme.getName();
		for (String key : schemeName.keySet()) {
			schemeName.setItem(key,String.format("%s/%s/%s", processKey,version,schemeName.get(key)));
		}
		testingPlan.setSchemeName(schemeName);
		//测试计划的状态
		testingPlan.setState(TestingPlanConstants.STATE_NOT_RUNNING);
		// 设置测试计划的描述
		if(WfUtils.isNotEmptyString(param.get("testingplandes"))) {
			String desStr = (String)param.get("testingplandes");
			ILocaleString description = new LocaleString();
			//将字符串再解析成多语字段，然后再传到实体里
			description=WfUtils.getMultiLangValue(desStr);
			testingPlan.setDescription(description);
		}
		
		// The plan is saved before paths and decisions because each of those rows takes
		// testingPlan.getId() as its plan id.
		new SaveEntityCmd<TestingPlanEntity>(testingPlan).execute(commandContext);
		
		//方案与节点的关系，即节点的度量
		//节点路径实体集
		String paths = (String)param.get("paths");
		// The "paths" value is cast to String; a null or empty parsed list yields no path rows.
		List<PathItem> pathList =SerializationUtils.fromJsonStringToList(paths, PathItem.class);
		if(null!=pathList&&!pathList.isEmpty()) {
			for (PathItem i : pathList) {
				TestingPathEntity pathItem = getPathItem(commandContext,processKey,resource,i);
				pathItem.setPlanId(testingPlan.getId());
				new SaveEntityCmd<TestingPathEntity>(pathItem).execute(commandContext);
			}
		}
		
		//方案与节点的决策关系
		if(WfUtils.isNotEmptyString(param.get(DECISIONS))) {
			// Each map is expected to hold string values under nodeid and decisions; every entry
			// becomes one TestingDecisionEntity, saved individually.
			List<Map<String,String>> decisionList =(List<Map<String,String>>) JSONArray.parse((String)param.get(DECISIONS));
			if(null!=decisionList&&!decisionList.isEmpty()) {
				for (Map<String,String> m : decisionList) {
					TestingDecisionEntity testingDecision = 
							commandContext.getTestingDecisionEntityManager().create();
					testingDecision.setPlanId(testingPlan.getId());
					testingDecision.setNodeId(m.get("nodeid"));
					testingDecision.setDecisions(m.get("decisions"));
					new SaveEntityCmd<TestingDecisionEntity>(testingDecision).execute(commandContext);
				}
			}
		}
        return testingPlan;
	}
	
	/**
	 * 将pathItem 转为TestingPathEntity
	 * @param commandContext
	 * @param pathItem
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private TestingPathEntity getPathItem(CommandContext commandContext,String procNum,ResourceEntity resource,PathItem pathItem) {
		// Creates a fresh path entity per item; the plan id is not set here and is filled in by
		// execute before saving.
		TestingPathEntity item = commandContext.getTestingPathEntityManager().create();
		String displayNameMultiKey = String.format("%s_%s.name", procNum,pathItem.getNodeId());
		ILocaleString nodeName = BpmnModelUtil.getMultiLangFieldValueFromResource(resource, displayNameMultiKey, null);
		item.setNodeName(nodeName);
		// 节点KEY
		item.setNodeId(pathItem.getNodeId());
        // 节点类型
		item.setActivityType(pathItem.getActivityType());
        // 执行类型
		item.setExecutionType(pathItem.getExecutionType());
		// 决策默认为空串
		item.setDecision("");
		// 处理人
		item.setAssigneeId(pathItem.getAssigneeId());
		// 变量
		item.setVariables(JSON.toJSONString(pathItem.getVariables()));
		item.setModifyExp(pathItem.getModifyExp());
		// 来源节点和目标节点
		item.setSourceId(pathItem.getSourceId());
		item.setTargetId(pathItem.getTargetId());
		// 步骤，周期，层级
		item.setStep(pathItem.getStep());
		item.setCycle(pathItem.getCycle());
		item.setLevel(pathItem.getLevel());
		return item;
	}
}
