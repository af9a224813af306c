package kd.bos.workflow.engine;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.api.model.NodeMacro;
import kd.bos.workflow.api.model.ProcPublishResult;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ProcessNode;
import kd.bos.workflow.api.model.ProcessTemplate;
import kd.bos.workflow.bizflow.graph.model.CustomRelationDatas;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.bpmn.model.deploy.NodeTemplateModel;
import kd.bos.workflow.bpmn.model.deploy.ProcTemplateExportModel;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.impl.calculator.ExpressionParseResult;
import kd.bos.workflow.engine.impl.cmd.job.HandleResult;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.cmd.model.AuditPointHistoryRecord;
import kd.bos.workflow.engine.impl.cmd.model.generate.ModelExtend;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessEventEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHandleState;
import kd.bos.workflow.engine.impl.util.TaskHandleState;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.repository.DeploymentBuilder;
import kd.bos.workflow.engine.repository.Model;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.validation.ValidationError;

/**
 * 工作流引擎仓库操作服务，提供流程定义管理和建模功能
 */
public interface RepositoryService {


	/**
	 * 创建部署对象的构建器
	 * @return 部署构建器，用于注册流程定义部署
	 */
	DeploymentBuilder createDeployment();

	/**
	 * 挂起流程定义
	 * @param id 流程定义ID
	 * @return
	 */
	ProcessDefinitionEntity suspendProcessDefinitionById(Long id);

	/**
	 * 激活一个已经被挂起的流程定义
	 * @param id 流程定义ID
	 */
	void activateProcessDefinitionById(Long id);

	/**
	 * 根据ID获取流程定义
	 * @param processDefinitionId 流程定义ID
	 * @return 流程定义对象
	 */
	ProcessDefinition getProcessDefinition(Long processDefinitionId);

	/**
	 * 按状态统计数量
	 * @param ids
	 * @param state
	 * @return
	 */
	long countOrgTypesByState(List<Long> ids, boolean state);

	/**
	 * 根据流程定义校验是否被挂起
	 * @return
	 */
	boolean isProcessDefinitionSuspended(Long processDefinitionId);

	/**
	 * 判断流程定义是否全部为启用状态
	 * @param processDefinitionIds
	 * @return
	 */
	boolean isAllProcessDefinitionEnable(List<Long> processDefinitionIds);

	/**
	 * 判断流程定义是否全部为禁用状态
	 * @param processDefinitionIds
	 * @return
	 */
	boolean isAllProcessDefinitionDisable(List<Long> processDefinitionIds);

	/**
	 * 根据流程定义id获取BpmnModel
	 * @param processDefinitionId
	 * @param modelId
	 * @return
	 */
	BpmnModel getBpmnModel(Long processDefinitionId, Long modelId);

	/***
	 * 获取流程图
	 * @param processDefinitionId
	 * @param rootSchemeId
	 * @param schemeId
	 * @return
	 */
	BpmnModel getBpmnModel(Long processDefinitionId, Long rootSchemeId, Long schemeId);

	/**
	 * 获取自定义流程配置
	 * @param entityNumber
	 * @param businessKey
	 * @return
	 */
	CustomRelationDatas getCustomRelationDatas(String entityNumber, String businessKey);

	/**
	 * 保存建模对象
	 * @param sourceModel 模型信息
	 * @param param 保存信息配置
	 * @return
	 */
	Map<String, Object> saveModel(Model sourceModel, Map<String, Object> param);


	/**
	 * 保存并发布模型
	 * @param model
	 * @param param
	 */
	void saveAndPublish(Model model, Map<String, Object> param);

	/**
	 * 删除模型
	 * @param ids
	 */
	void deleteModels(Long[] ids);


	/**
	 * 删除模型
	 * @param id
	 */
	void deleteModel(Long id);

	/**
	 * 根据filter查找modelEntity
	 * @param qFilters
	 * @return
	 */
	List<ModelEntity> findModelsByFilters(QFilter[] qFilters);

	/**
	 * 根据过滤条件查询
	 * @param tableName 表名
	 * @param filters 过滤条件
	 * @return
	 */
	<T extends Entity> List<T> findEntitiesByFilters(String tableName, QFilter[] filters);

	/**
	 * 根据过滤条件查询
	 * @param tableName 表名
	 * @param filters 过滤条件
	 * @param orders 排序条件
	 * @param keyProperty 返回属性集
	 * @return
	 */
	<T extends Entity> List<T> findEntitiesByFilters(String tableName, QFilter[] filters, String orders, String keyProperty);


	/**
	 * 根据模型id查询模型
	 * @param modelId
	 * @return
	 */
	Model getModel(Long modelId);

	/**
	 * 查询模型数量
	 * @param builder
	 * @return
	 */
	Long getModelCountByQuery(EntityQueryBuilder<ModelEntity> builder);

	/**
	 * 检验流程图是否正确
	 * @param ids
	 * @return
	 */
	List<ValidationError> validateProcesses(List<Long> ids);


	/**
	 * 检验部署流程图是否正确
	 * @param bpmnModel
	 * @param nodesCondition
	 * @return
	 */
	List<ValidationError> validateProcesses(BpmnModel bpmnModel, ConditionalRuleEntity nodesCondition);

	/**
	 * 根据ID查询流程资源信息
	 * @param id
	 * @return
	 */
	ResourceEntity getResourceById(Long id);

	/**
	 * 根据部署ID查询扩展流程资源信息
	 * @param deploymentId
	 * @return
	 */
	ResourceEntity getResourceByDeploymentId(Long deploymentId);

	/**
	 * 根据流程定义ID查询流程资源信息
	 * @param procdefId
	 * @return
	 */
	ResourceEntity getResourceByProcDefId(Long procdefId);

	/**
	 * 获取流程模型对应的资源信息
	 * @param modelId
	 * @param resourceType
	 * @return
	 */
	ResourceEntity getResourceByModelIdAndType(Long modelId, String resourceType);

	/**
	 * 根据ID获取参与者扩展模型
	 * @param id
	 * @return
	 */
	ParticipantModelEntity getParticipantById(Long id);


	/**
	 * 发布流程模型
	 * @param modelIds
	 */
	void publish(Long[] modelIds);

	/**
	 * 发布流程模型
	 * @param modelIds
	 */
	Long publish(Long[] modelIds, Map<String, Map<String, Object>> mapParams);

	/**
	 * 发布流程
	 * @param processDefinitionId
	 * @return
	 */
	ProcPublishResult publishProcess(Long processDefinitionId, Map<String, Object> properties);

	/**
	 *
	 * @param billSubjectModel
	 * @return
	 */
	Long saveBillSubject(BillSubjectModelEntity billSubjectModel);

	/**
	 *
	 * @param billSubjectModel
	 */
	void updateBillSubject(BillSubjectModelEntity billSubjectModel);

	/**
	 *
	 * @param orgTypePkId
	 * @return
	 */
	BillSubjectModelEntity findBillSubject(String orgTypePkId);


	/**
	 * 更新或保存实体，若存在ID则更新,反之创建一个新实体
	 * @param entity
	 * @return entity
	 */
	Entity saveOrUpdateEntity(Entity entity);

	/**
	 * 根据实体ID和名称删除
	 * @param id
	 * @param entityName
	 */
	void deleteEntity(Long id, String entityName);

	/**
	 * 根据实体ID和名称查询
	 * @param id
	 * @param entityName
	 * @return
	 */
	<T extends Entity> T findEntityById(Long id, String entityName);

	/**
	 * 根据实体ID和名称查询
	 * @param id
	 * @param entityName
	 * @param fields
	 * @return
	 */
	<T extends Entity> T findEntityById(Long id, String entityName, String fields);

	/**
	 * 删除ProcessConfig
	 * @param processDefinitionId
	 */
	void deleteProcessConfigById(Long processDefinitionId);

	/**
	 * 根据流程实例ID获取执行过的条件路由的历史记录
	 * @param processInstanceId
	 * @return
	 */
	List<HistoricConditionalRuleEntity> getHistoricConditionalRules(Long processInstanceId);

	/**
	 * 根据ID获取条件路由
	 * @param conditionRuleId
	 * @return
	 */
	ConditionalRuleEntity getConditionalRuleById(Long conditionRuleId);

	/**
	 * 根据流程定义ID获取流程配置
	 * @param processDefinitionId
	 * @return
	 */
	ProcessConfigEntity getProcessConfigByProcDefId(Long processDefinitionId);

	/**
	 * 分页方式获取流程定义
	 * @param pageSize
	 * @param pageNum
	 * @param procdeffilters
	 * @return
	 */
	DynamicObjectCollection getProcessDefinitionData(int pageSize, int pageNum, List<QFilter> procdeffilters, String entityName);

	/**
	 * 根据单据数据包ID获取包下面的字符串集合
	 * @return
	 */
	Set<String> getProcessEntityNumbers();

	/**
	 * 根据单据数据包ID获取包下面的字符串集合
	 * @return
	 */
	Set<String> getProcessEntityNumbers(boolean loadall);

	/**
	 * 根据过滤条件获取流程定义的总数
	 * @param filters
	 * @return
	 */
	public long getProcessDefinitionCount(List<QFilter> filters);

	/**
	 * 获取流程定义的数据集
	 * @param start
	 * @param limit
	 * @param sort
	 * @param filters
	 * @return
	 */
	DynamicObjectCollection getProcessDefinitionInfoData(int start, int limit, String sort, List<Object> filters);

	/***
	 * 获取流程定义的数据总数，根据过滤条件
	 * @param processKey
	 * @param filters
	 * @return
	 */
	long getProcessDefinitionInfoCount(String processKey, List<Object> filters);

	/**
	 * 根据model复制一个建模对象
	 * @param modelId
	 * @param properties
	 * @return
	 */
	Long dulicateAndSaveModel(Long modelId, Map<String, Object> properties);

	/**
	 * 获取模型最大的key值
	 * @return
	 */
	int getModelKeyAutoNumber(Map<String, String> properties);

	/***
	 * 根据部署ID和processkey获取流程定义
	 * @param deploymentId
	 * @param processKey
	 * @return
	 */
	ProcessDefinitionEntity getProcessdefineByDeploymentId(Long deploymentId, String processKey);

	/**
	 * 根据流程定义ID查询流程定义实体
	 * @param id
	 */
	ProcessDefinitionEntity getProcessdefineById(Long id);

	/**
	 * 根据部署ID获取部署对象
	 * @param id
	 */
	DeploymentEntity getDeploymentById(Long id);

	/**
	 * 获取任务历史的参与者id
	 * @param historicTaskId
	 * @return
	 */
	List<ParticipantModelEntity> getParticipantByTaskId(Long historicTaskId, String billFormId);

	/**
	 * 获取页面元素的属性值（必录，可见）
	 * @param pageId
	 * @param procDefId
	 * @param schemeId
	 * @param elementId
	 * @param attrKey
	 * @param hadUseConfig
	 * @return
	 */
	Object getPageAttrCfg(String pageId, Long procDefId, Long schemeId, String elementId, String attrKey,
			Boolean hadUseConfig);

	/***
	 * 流程分类
	 *
	 * @param categoryId
	 * @return
	 */
	ProcessCategoryEntity getCateGory(Long categoryId);

	/**
	 * 根据流程定义获取事件实体
	 *
	 * @param processDefineId
	 * @return
	 */
	EventSubscriptionEntity getEventSubScrByProcdefId(Long processDefineId, String eventType);

	/**
	 * 根据模型key判断是否唯一
	 * @param key
	 * @return 是否唯一
	 */
	boolean validateUniqueModelByKey(String key);

	/***
	 * 根据流程定义ID查询主流程和子流程的部署状态
	 * @param pid
	 * @return
	 */
	Map<String, List<Long>> getSubProcIdsClassifiedByDeployState(Long pid);

	/**
	 * 根据单据主键ID获取单据体对象数据
	 * @param pkId
	 * @return
	 */
	public BillSubjectModelEntity findBillSubjectByPkid(String pkId);

	/**
	 * 根据流程实例ID和当前用户ID获取审批历史记录
	 * @param processInstanceId
	 * @param userId
	 * @param isPerformanceRecord 是否记录评语
	 * @return
	 */
	List<ApprovalHistoryRecord> getApprovalHistoryRecords(Long processInstanceId, String userId, boolean isPerformanceRecord);

	/***
	 * 获取所有子流程的审批历史记录
	 * @param processInstanceId
	 * @return
	 */
	List<AuditPointHistoryRecord> getAuditPointHistoryRecords(Long processInstanceId, String userId);

	/**
	 * 保存或更新任务中心配置信息
	 * @param taskCenterRule
	 */
	void saveOrUpdateTaskCenterRule(TaskCenterRuleEntity taskCenterRule);

	/**
	 * 创建流程定义查询
	 * @return
	 */
	public EntityQueryBuilder<ProcessDefinitionEntity> createProcessDefinitionQuery();

	/**
	 * 创建部署查询
	 * @return
	 */
	public EntityQueryBuilder<DeploymentEntity> createDeploymentQuery();

	/**
	 * 创建模型查询
	 * @return
	 */
	public EntityQueryBuilder<ModelEntity> createModelQuery();

	/***
	 * 根据应用ID获取所有流程分类数据
	 * @param appId
	 * @return
	 */
	List<ProcessCategoryEntity> getProcateByApplicationId(String appId);

	/**
	 * Batch form of getProcateByApplicationId, taking several application IDs in one call.
	 */
	List<ProcessCategoryEntity> getProcateByApplicationIds(List<String> apps);

	/***
	 * 根据父流程分类ID
	 * @param procParentId
	 * @return
	 */
	List<ProcessCategoryEntity> getProcateByParentId(Long procParentId);

	/**
	 * Narrows the parent lookup to one application as well.
	 */
	List<ProcessCategoryEntity> getProcateByParentId(Long procParentId, String appId);

	/***
	 * 根据流程分类ID获取流程分类
	 * @param procCateId
	 * @return
	 */
	ProcessCategoryEntity getProcateById(Long procCateId);

	/**
	 * Counts categories with this number under the given parent. The result is a primitive long,
	 * so it is never null, and 0 means no match.
	 */
	long getProcessCategoryCountByNumber(Long parentId, String number);

	/**
	 * Same as the number count, but matched on name under the given parent.
	 */
	long getProcessCategoryCountByName(Long parentId, String name);

	/**
	 * Returns java.lang.Void, so the only value a caller can ever receive is null. The result
	 * carries no success flag.
	 */
	Void deleteProcessCategoriesByIds(List<Long> ids);

	/**
	 * Takes the category entity itself, whereas the method above takes a list of IDs.
	 */
	void deleteProcessCategory(ProcessCategoryEntity processCategory);

	/**
	 * 查找根流程分类
	 * @return
	 */
	ProcessCategoryEntity getRootProcessCategory();

	/**
	 * 根据流程标识获取最新的一个定义
	 * @param number
	 * @return
	 */
	ProcessDefinitionEntity getLatestProcessDefinitionByKey(String number);

	/***
	 * 根据应用ID获取所有流程建模对象
	 * @param applicationId
	 * @return
	 */
	DynamicObject[] getModelByAppId(String applicationId);

	/***
	 * 部署模型数据包
	 * @param deployModel
	 */
	void deployModel(DeployModel deployModel, boolean isDeployFirst);

	/***
	 * 部署模型数据包
	 * @param deployModel
	 */
	void deployModel(DeployModel deployModel, boolean isDeployFirst,Boolean isOverwriteRes);

	/**
	 * 获取模型数据包
	 * @param deployId
	 */
	DeployFile getDeployModel(long deployId);

	/***
	 * 导入方案
	 * @param exportScheme
	 * @param isFullDeploy
	 * @return
	 */
	Map<String,Object> importScheme(ExportScheme exportScheme, boolean isFullDeploy);

	/**
	 * 导入方案 （带入指定应用标识）
	 * @param schemeParams
	 * @param applicationId
	 * @return
	 */
	List<ValidationError> importSchemes(List<ImportSchemeParameter> schemeParams, String applicationId);

	/**
	 * 导入方案
	 * @param schemeParams
	 * @return
	 */
	List<ValidationError> importSchemes(List<ImportSchemeParameter> schemeParams);

	/**
	 * 获取方案数据包
	 * @param schemeId
	 */
	DeployFile getExportScheme(long schemeId);
	/**
	 * 获取节点模板导出数据包
	 * @param deployId
	 */
	DeployFile getExportNodeTemplate(String deployId);


	/***
	 * 获取所有流程分类数据
	 * @return
	 */
	DynamicObject[] getAllProcessCategory();

	/***
	 * 根据流程分类Id获取所有流程建模对象
	 * @param procateid
	 * @return
	 */
	DynamicObject[] getModelByProcessCategoryId(Long procateid);

	/**
	 * 获取所有扩展性的参与者配置
	 * @return
	 */
	List<ParticipantModelCfgEntity> getExtendParticipantModelCfgs();

	/**
	 * 获取所有的消息处理器配置
	 * @return
	 */
	List<MessageServiceConfig> getMessageConfigs();

	/***
	 * 根据参与者编号获取实体
	 * @param number
	 * @return
	 */
	ParticipantModelCfgEntity getParticipantModelCfgEntityByCfgNumber(String number);

	/**
	 * 根据表达式ID查询所有条件
	 * @param condId
	 * @return
	 */
	List<Map<String, Object>> getConditionsByExpression(String condId);

	/***
	 * 分支模型对象
	 * @param number
	 * @return
	 */
	ExpressionExtEntity findExpressionExtEntityByNumber(String number);

	/**
	 * 禁用当前流程定义实体下其他流程定义
	 * @param entity
	 */
	Void disableOtherProcess(ProcessDefinitionEntity entity);

	/**
	 * 校验子流程分支条件
	 * @param processInstanceId
	 * @param parameters
	 * @return
	 */
	Map<String, String> validateChildrenSchemesConditions(Long processInstanceId, Map<String, Object> parameters);
	/**
	 * 根据流程定义获取所有动态流程方案
	 * @param procDefId
	 * @return
	 */
	List<DynamicConfigSchemeEntity> getDynamicConfigSchemeEntitysByProcessdefineId(Long procDefId);

	/**
	 * 根据流程实例ID删除相关运行态的数据
	 * @param procInstId
	 */
	Void deleteAllRuntimeDatasByProcessInstanceId(Long procInstId);

	/**
	 * 根据过滤条件查找子流程定义
	 * @param qFilters
	 * @return
	 */
	List<ProcessDefinitionEntity> findSubProcDefsByFilters(QFilter[] qFilters);

	/**
	 * 判断流程实例是否被处理完成
	 * @param procInstId
	 * @return
	 */
	ProcessInstanceHandleState isProcessInstanceHandled(Long procInstId);
	/**
	 * 判断任务是否被处理完成
	 * @param taskId
	 * @return
	 */
	TaskHandleState isTaskHandled(String taskId) ;
	/**
	 * removeDuplicated is a boxed Boolean, so implementations must accept null as well as true and
	 * false. The approver IDs are passed as a List, so the list's order and any repeats reach the
	 * implementation unchanged.
	 */
	String resetApprover(DynamicObject task,DynamicObject invoice, List<Long> approvers, Boolean removeDuplicated) ;

	/**
	 * 计算审批点的结果
	 * @param auditPointId
	 * @param procins
	 * @param businessKey
	 * @return
	 */
	Map<String,Object> calculateAuditPointCheckResult(String auditPointId, VariableScope procins, String businessKey);

	/**
	 * 获取单据表达式的计算值
	 * @return
	 */
	String getBillExpressionParsedValue(String expression,String billFormId,String businessKey,VariableScope variableScope);
	/**
	 * 获取单据表达式的计算值
	 * @return
	 */
	String getBillExpressionParsedValue(DynamicObject bizObject , String expression, VariableScope variableScope);
	/**
	 * 获取消息模板表达式的计算结果
	 * @param messageTemplate 消息模板
	 * @return
	 */
	String getMsgTemplateValuesCmd(String messageTemplate, DynamicObject billObj, VariableScope variableScope, Map<String, Object> keyValueMap);
	/**
	 * 获取消息模板表达式的计算结果
	 * @param messageTemplate 消息模板
	 * @return
	 */
	String getMsgTemplateValuesCmd(String messageTemplate,String entityNumber, String businessKey,VariableScope variableScope);

	/**
	 * 获取消息模板表达式的计算结果
	 * @param messageTemplate 消息模板
	 * @return
	 */
	ExpressionParseResult getMsgTemplateParseValuesCmd(String messageTemplate, DynamicObject billObj,VariableScope variableScope, Map<String, Object> keyValueMap);

	/**
	 * 获取消息模板表达式的计算结果
	 * @param messageTemplate 消息模板
	 * @param escapeExpParse 消息转义
	 * @return
	 */
	ExpressionParseResult getMsgTemplateParseValuesCmd(String messageTemplate, DynamicObject billObj, VariableScope variableScope,
			Map<String, Object> keyValueMap, boolean escapeExpParse);

	/**
	 * businessKey comes before entityNumber here, but getMsgTemplateValuesCmd takes entityNumber
	 * before businessKey. Both are String, so swapping them still compiles and fails only at run
	 * time.
	 */
	ExpressionParseResult getMsgTemplateParseValuesCmd(String messageTemplate, String businessKey, String entityNumber, VariableScope variableScope);

	/**
	 * 废弃流程
	 * @param ids
	 * @param discard
	 */
	void discardProcesses(List<Long> ids, boolean discard, boolean onlyCurrentEnv);


	/**
	 * Returns the ID as a boxed Long, which loadProcessModel accepts back.
	 */
	Long saveProcessModel(ProcessModel processModel);
	ProcessModel loadProcessModel(Long id);
	void updateLatestProcessDefaultScheme(Long processId);
	/**
	 * Extra settings go in an untyped property map, so its keys are fixed by the implementation.
	 */
	String createBlankProcessResource(String resourceName, Map<String, Object> properties);
	/**
	 * Filters by both entity number and application, unlike getProcessesByEntityNumber, which
	 * takes only the entity number.
	 */
	List<ProcessModel> loadAllProcessModels(String entityNumber, String applicationId);
	List<ProcessModel> getProcessesByEntityNumber(String entityNumber);
	/**
	 * Takes the process ID as a String, while loadProcessModel takes a Long.
	 */
	List<ProcessNode> getProcessNodes(String processId);
	/**
	 * Looks macros up by scheme ID, while the String overloads below look them up by process key.
	 * The argument type alone picks the overload.
	 */
	List<NodeMacro> getNodeMacros(Long schemeId, String nodeGraphId);
	/**
	 * A bare null first argument makes the call ambiguous with the Long overload above, so callers
	 * must cast null to String or Long.
	 */
	List<NodeMacro> getNodeMacros(String processKey, String nodeGraphId);
	/**
	 * Adds macroPhase to the process key lookup. The two-argument form gives no way to pass a
	 * phase.
	 */
	List<NodeMacro> getNodeMacros(String processKey, String nodeGraphId, String macroPhase);
	/**
	 * The ID list and the String-keyed name and description maps are separate arguments. The
	 * returned map is keyed by Long.
	 */
	Map<Long, Long> saveProcessesAsTemplates(String applicationId, List<Long> processIds, Map<String, String> names, Map<String, String> descriptions);
	List<ProcessTemplate> getProcessTemplatesByAppId(String applicationId);
	/**
	 * Mirrors saveProcessesAsTemplates, taking template IDs instead of process IDs and returning a
	 * Long to Long map.
	 */
	Map<Long, Long> createProcessesByTemplates(String applicationId, List<Long> templateIds, Map<String, String> names, Map<String, String> descriptions);
	/**
	 * Identifies the flowchart by process key plus scheme ID.
	 */
	String getFlowchartJson(String processKey, Long schemeId);
	String getExportedProcessFileContent(Long processId);
	/**
	 * Delegates nothing about the flag. Callers that need the boolean option must use the
	 * three-argument overload.
	 */
	Map<String, Object> importProcessFileContent(String resourceContent, String operatorId);
	/**
	 * The extra boolean is the only difference from the two-argument form.
	 */
	Map<String, Object> importProcessFileContent(String resourceContent, String operatorId, boolean flag);
	/**
	 * Reads the process from the given bill object and field name rather than from a process key
	 * and application.
	 */
	WFProcess getProcessInfo(DynamicObject bizObject, String fieldName);
	/**
	 * A bare null first argument is ambiguous with the DynamicObject overload above, so it must be
	 * cast.
	 */
	WFProcess getProcessInfo(String processKey, String applicationId);
	/**
	 * Parameters are passed in an untyped Map, so the expected keys are fixed by the
	 * implementation, not by this signature.
	 */
	List<WFFlowElement> getProcessElements(Map<String, Object> parameters);
	/**
	 * Uses an untyped parameter Map, as getProcessElements does.
	 */
	List<WFFlowElement> getSchemeProcessElements(Map<String, Object> parameters);
	void addNodeTemplate(NodeTemplate template);
	void updateNodeTemplateInfo(String id, Map<String, Object> attributes);
	/**
	 * Takes a VariableScope alongside the scheme ID, so the model can depend on runtime variables
	 * as well as the scheme.
	 */
	BpmnModel getBpmnModelForScheme(Long schemeId, VariableScope variableScope);
	/**
	 * 根据过滤条件查询实体数量
	 * @param tableName
	 * @param filters
	 * @return
	 */
	Long getEntityCountByFilter(String tableName, QFilter[] filters);

	/**
	 * Returns a map from String to a list of Strings for one definition and one business key.
	 */
	Map<String, List<String>> getChildrenSchemesDecisions(Long procDefId, String businessKey);
	/**
	 * Filters comments by process instance, activity definition ID and configuration number
	 * together.
	 */
	List<CommentEntity> getParticipantSettingCommentsByProcInstId(Long procInstId, String actDefId, String modelCfgNumber);
	/***
	 * 删除测试用例所有相关的测试记录
	 * @param testingCaseId
	 */
	void deleteTestingCaseDatas(Long testingCaseId);
	/***
	 * 将流程实例转为测试用例
	 * @param procInstId
	 * @return
	 */
	TestingPlanEntity convertProcessInstanceToCase(Long procInstId);
	/***
	 * 将方案转为测试用例
	 * @param procInstId
	 * @param procDefId
	 * @param parameters
	 * @return
	 */
	TestingPlanEntity convertSchemeToCase(Long procInstId, Long procDefId, Map<String, Object> parameters);
	/***
	 * 执行测试用例
	 * @param caseIds
	 * @return
	 */
	HandleResult runTestingCase(List<Long> caseIds, boolean skip);
	/***
	 * 执行测试计划
	 * @param planId
	 */
	void runTestingPlan(Long planId, boolean skip_ic);
	/***
	 * 删除测试计划的数据
	 * @param id
	 * @return
	 */
	Void deleteAllTestingPlanRunningDatasByTestingPlanId(Long id);

	/**
	 * 根据测试用例ID获取测试计划
	 * @param caseId
	 * @return
	 */
	List<TestingPlanEntity> getTestingPlanEntitysByTestingCaseId(Long caseId);
	/***
	 * 根据单据唯一标识计算历史数据
	 * @param businessKey
	 * @return
	 */
	Long countHisActivitiInstanceByBusinessKey(String businessKey);
	/**
	 * 同步动态绑定资源数据到模型
	 * @param procDefModelId
	 * @return
	 */
	Boolean syncDynResourceDataToModel(Long procDefModelId);
	/**
	 * 批量修改方案
	 * @param strategyIds
	 * @param disabled
	 * @return
	 */
	public String batchModifyStrategy(List<String> strategyIds, String disabled);
	/**
	 * 批量修改流程定义组织
	 * @param procDefIds
	 * @param orgId
	 * @return
	 */
	public Void batchModifyProcDefOrg(List<Long> procDefIds, Long orgId, boolean multiOrg);
	/**
	 * 获取操作日志数据
	 * @param start
	 * @param limit
	 * @param orderby
	 * @param qFilters
	 * @param loginfor
	 * @return
	 */
	public DynamicObjectCollection getOperationLogList(int start, int limit, String orderby, List<Object> qFilters, String loginfor);
	/**
	 * 获取历史操作日志数据
	 * @param start
	 * @param limit
	 * @param qFilters
	 * @param orderby
	 * @return
	 */
	public DynamicObjectCollection getHiOperationLogList(int start, int limit, List<QFilter> qFilters, String orderby);

	/**
	 * 根据流程定义和动态表对象获取方案
	 * @param procDefId
	 * @param dynamicObject
	 * @return
	 */
	public Long getSchemeIdByProcDefIdAndDym(Long procDefId, DynamicObject dynamicObject);

	/**
	 * 判断是否全部是启用状态的委托
	 * @param delegationIds
	 * @return
	 */
	public boolean isAllDelegateEnable(List<Long> delegationIds);

	/**
	 * 判断是否全部是禁用状态的委托
	 * @param delegationIds
	 * @return
	 */
	public boolean isAllDelegateDisable(List<Long> delegationIds);

	/***
	 * 批量审批
	 * @param businesskeys
	 * @param variables
	 * @return
	 */
	public Map<String, Object> batchAuditByBusinesskeys(List<String> businesskeys, Map<String, Object> variables);

	/**
	 * 参与者显示值
	 *
	 * @param assignees
	 * @param variableScope
	 * @param displayValue
	 * @param filterCondition
	 * @param entityNumber
	 * @return
	 */
	public Map<Long, ILocaleString> getParticipantDisplayValue(DynamicObjectCollection assignees, VariableScope variableScope,
			ILocaleString displayValue, String filterCondition, String entityNumber);


	/**
	* @return 获取启用流程数量
	*/
	public Long getEnableProcessCount();

	/**
	* @return 按类型获取启用流程数量
	*/
	public Long getEnableProcessCountByType(String type);

	/**
	* @return 获取流程模板父级节点
	*/
	public TreeNode getProcTemplateCategoryTree();

	/**
	* @return 删除流程模板父级节点
	*/
	public String deleteProcTemplateCategory(Long id, boolean fail);

	/**
	* @return 保存流程模板
	*/
	public Long saveProcTemplate(DynamicObject obj);

	/**
	* @return 更新流程模板
	*/
	public void updateProcTemplate(Long id, String name);

	/**
	* @return 删除流程模板
	*/
	public void deleteProcTemplates(List<Long> ids);

	/**
	* @return 复制流程模板
	*/
	public Long copyProcTemplate(DynamicObject tplProcModelObj);

	/**
	* @return 新建流程模板
	*/
	public Long saveAsProcTemplate(DynamicObject procObj);

	/**
	 * @return 使用模版流程
	 */
	public Long createModelByTemplate(Long procId, ModelEntity model);

	/**
	 * @return 启用模板
	 */
	public List<Long> enableProcTemplate(List<Long> ids);

	/**
	 * @return 查询模板引用
	 */
	public List<Long> getReferencedProcTplIds(List<Long> ids);

	/**
	 * @return 导出应用点预制流程sql
	 */
	public File exportProcTemplatePresetSQL(String appId, String dir, List<Long> ids);

	/**
	 * @return 导出应用点预制流程sql
	 */
	public String getProcTemplatePresetSQL(String appId, Long procId);

	/**
	* @return 下载导出流程模板文件
	*/
	public DeployFile getProcTemplateExportFile(Long tplId);

	/**
	 * @return 导入流模板
	 */
	public void importProcTemplate(ProcTemplateExportModel exportModel, boolean isDeployFirst, Boolean isOverwriteRes);

	/**
	* @return 流程模板发布日志查询
	*/
	public ProcTemplateReleaseLogEntity getProcTemplateReleaseLog(Long tplId, Integer releaseVersion);

	/**
	* @return 流程模板变更记录
	*/
	public List<ModelModifyLogEntity> getProcTemplateChangeRecords(Long id);

	/**
	 * @return 修改配置项分类名称
	 */
	public Boolean processCagetoryNameUpdate();

	/**
	 * @return 节点模板数据的启用/禁用
	 */
	public String switchNodeTemplateEnable(List<String> ids,Boolean isEnable);

	/**
	 * @return 节点模板新增
	 */
	public String addNodeTemplateByStrategy(String applicationId,Map<String, Object> datas);

	/**
	 * Same name as the Map based overload, so a bare null second argument is ambiguous and must be
	 * cast to Map or NodeTemplateEntity.
	 */
	public String addNodeTemplateByStrategy(String applicationId,NodeTemplateEntity nodeTemplateEntity);

	/**
	 * @return 节点模板基本信息更新
	 */
	public void updateNodeTemplateBaiscInfo(Map<String, Object> datas);

	/**
	 * @return 节点模板删除
	 */
	public void deleteNodeTemplateByNumber(List<String> numbers);

	/**
	 * @return 节点模板复制\另存
	 */
	public void addNodeTemplateByImport(Map<String, String> dataMap,List<NodeTemplateModel> nodeTemplateModels);
	/**
	 * @return 流程委托添加
	 */
	public void batchDelegationSettings(DynamicObject assignee, DynamicObject assignor, String delegationType,
			Date startTime, Date endTime, Boolean restore,Boolean allRelation, DynamicObjectCollection processDefinition);

	/**
	 * @return 流程委托恢复
	 */
	public void activateDelegationSettings(Long id);

	/**
	 * The old and updated entities are passed separately together with an operation string.
	 * Argument order matters because both entities have the same type.
	 */
	public void addNodeTemplateChangeLog(NodeTemplateEntity oldEntity,NodeTemplateEntity updateEntity,String operation);
	/**
	 * 流程图展示接口
	 * @param procDefId
	 * @return
	 */
	public Map<String, Object> getFlowchartInitDataByProcDefId(Long procDefId);

	/**
	 * Same as the single-argument form, plus a DynamicObject passed to the implementation.
	 */
	public Map<String, Object> getFlowchartInitDataByProcDefId(Long procDefId, DynamicObject dynamicObject);

	/**
	 * Builds the data from a historic instance entity rather than from a definition ID.
	 */
	public Map<String, Object> getFlowchartInitDataByProcInstId(HistoricProcessInstanceEntity historicProc);

	/**
	 * The flags are positional Booleans of one type, so showFail, showSuccess and showOther must
	 * be passed in exactly this order.
	 */
	public Map<String, Object> getFlowchartInitDataByProcInstId(HistoricProcessInstanceEntity historicProc , Boolean showFail, Boolean showSuccess, Boolean showOther);

	/**
	 * The three Boolean flags come before the historic instance here, but after it in the
	 * four-argument overload. They are boxed, so null is a legal argument distinct from false, and
	 * a swapped flag still compiles.
	 */
	public Map<String, Object> getFlowchartInitDataByProcInstId(Boolean autoOpen, Boolean showActor, HistoricProcessInstanceEntity historicProc);

	/**
	 * 根据节点模版编号获取扩展数据
	 * @param nodeTemplateNumber
	 * @return
	 */
	List<NodeTemplate> getNodeTemplateExpendDatas(String nodeTemplateNumber);

	/**
	 * 创建流程事件
	 * @param name
	 * @param type
	 * @param actions
	 * @return
	 */
	ProcessEventEntity createProcessEvent(String name,String type,JSONArray actions);

	/**
	 * 根据流程事件获取事件参数实例
	 * @param eventInstId
	 * @return
	 */
	JSONArray getProcessEventParams(Long eventInstId);

	/**
	 * 根据模型json构建流程模型
	 *
	 * @param procModelJson
	 * @param subProcDefId
	 * @param initAuditNode
	 * @return
	 */
	ModelExtend generateAuditProcessByJSON(final String procModelJson, final Long subProcDefId,
			final Map<String, String> initAuditNode);

	/**
	 * Only a name is supplied, and the new model's ID is returned as a Long.
	 */
	public Long createEmptyModel(String modelName);

	/**
	 * Batch lookup of schemes by a list of IDs.
	 */
	public List<DynamicConfigSchemeEntity> findSchemeByIds(List<Long> schemeIds);
	/**
	 * Batch lookup of definitions by a list of IDs.
	 */
	public List<ProcessDefinitionEntity> findProcDefByIds(List<Long> procDefIds);
	/**
	 * Returns only definition IDs for the entity number, not the entities themselves.
	 */
	public List<Long> getProcDefIdsByEntityNumber(String entityNumber);
	/**
	 * Paged with start and limit. Getting a total takes a separate count call with the same
	 * procDefId.
	 */
	public List<Long> getProcInstIdsByProcDefId(int start,int limit,Long procDefId);
	/**
	 * Returns a boxed Long count for one definition, for use alongside the paged ID query.
	 */
	public Long getProcessInstanceCountByProcDefId(Long procDefId);
	/**
	 * Paged like getProcInstIdsByProcDefId. Entity number and business key are both Strings, so
	 * their order must be kept.
	 */
	public List<Long> getProcInstIdsByEntityNumberOrBusinessKey(int start, int limit, String entityNo, String businessKey);
	/**
	 * Takes the same two String criteria as the paged query, in the same order.
	 */
	public Long getProcessInstanceCountByEntityNumberOrBusinessKey(String entityNo,String businesskey);
	/**
	 * Returns definition IDs for one model, as a List because there can be more than one.
	 */
	public List<Long> getProcDefIdsByModelId(Long modelId);

	/**
	 * Removes instance information for a single process instance ID.
	 */
	public void deleteProcessInstanceInfoByProcInstId(Long procInstId);
	/**
	 * Returns void, so a caller cannot tell from the result whether anything was deleted.
	 */
	public void deleteProcessByProcDefId(Long procDefId);
	/**
	 * Unlike the procDefId variant, this reports a boolean outcome.
	 */
	public boolean deleteProcessByModelId(Long modelId);

}
