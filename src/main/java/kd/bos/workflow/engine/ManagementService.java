/*
 * Declares administrative operations on the workflow engine. These cover moving jobs between
 * timer, executable and dead-letter states, running Command objects, maintaining dynamic
 * configuration schemes and their BPMN models, and jumping, abandoning, suspending and activating
 * process instances. They also cover evicting cached models, batch-editing process properties,
 * logging base data references and model changes, delegate settings and node validation. Several
 * operations come as overloads whose longer forms add an operation key, a message or locale-aware
 * text, and two older overloads are marked deprecated.
 */
package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.basedata.DelegateSettingInfo;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.bpm.model.BpmStartupItem;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicFormMappingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.system.BaseChangeLogsEntity;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingProperty;
import kd.bos.workflow.engine.management.batchsetting.task.AbstractBatchSettingTask;
import kd.bos.workflow.engine.runtime.Job;

/**
 * 流程管理接口服务。
 * 
 * 
 * @see kd.bos.workflow.engine.ManagementService
 * @see RepositoryService
 * @see RuntimeService
 *
 */
public interface ManagementService {

	/**
	 * Each job move takes the job id and returns a Job; the dead-letter-to-executable move also
	 * takes a retry count.
	 */
	Job moveTimerToExecutableJob(Long jobId);

	Job moveJobToDeadLetterJob(Long jobId);

	Job moveDeadLetterJobToExecutableJob(Long jobId, int retries);

	<T> T executeCommand(Command<T> command);

	<T> T executeCommand(CommandConfig config, Command<T> command);

	/**
	 * Like the other revoke methods here, returns a String rather than void.
	 */
	String revokeSuspendProcessInstancesByIds(Long procInstId, Long instId);

	String revokDeadLetterEventJob(Long jobId);

	/**
	 * Keyed by a source reference id plus a source reference scheme id, unlike
	 * removeBPMNModelCacheByScheme and removeBPMNModelCacheByProcessInstance, which each take a
	 * single id.
	 */
	void removeProcessDefinitionCacheById(Long sourceRefId, Long sourceRefSchemeId);

	List<Map<String, Object>> getBillPageByType(String billId, String sourceType);

	boolean isLatestProcessDefinition(Long instId);

	List<DynamicConfigSchemeEntity> getDynamicConfigSchemeByProcDefId(Long procDefId, boolean withBpmnStr);

	/**
	 * Takes the same QFilter array type as getConfigSchemeCountByFilters, so a list and its count
	 * can be built from one filter set.
	 */
	List<DynamicConfigSchemeEntity> getDynamicConfigSchemeByFilters(QFilter[] qFilter);

	DynamicConfigSchemeEntity getConfigSchemeByProcInstId(Long procInstId);

	DynamicConfigSchemeEntity createDefaultConfigScheme(Long procDefId, boolean creator);

	void updateDynamicConfigScheme(DynamicConfigSchemeEntity dynamicConfigSchemeEntity);

	/**
	 * Longer overload of updateDynamicConfigScheme that also takes scheme id, version, name and a
	 * set of control property strings.
	 */
	void updateDynamicConfigScheme(DynamicConfigSchemeEntity dynamicConfigSchemeEntity, String schemeId,
			String version, String name, Set<String> controlProperty);

	void deleteDynamicConfigScheme(Long schemeId);

	/**
	 * Returns a BpmnModel object, while the next method returns the model as a String; both are
	 * keyed by config scheme id.
	 */
	BpmnModel getDynamicConfigSchemeBpmnModel(Long configSchemeId);

	String getDynamicConfigSchemeModelString(Long configSchemeId);

	/**
	 * Unlike the update overload, version and name are ILocaleString here, so locale-aware text is
	 * supplied on creation.
	 */
	DynamicConfigSchemeEntity createDynamicConfigScheme(Long idLongValue, String serverUrl, String schemeId, ILocaleString version,
			ILocaleString name);

	Long getConfigSchemeCountByFilters(QFilter[] qFilter);

	/**
	 * page and rows set the paging, qFilters holds the filters and sortString the order;
	 * getBillSubjectModelCount takes the same model id and filter list.
	 */
	DynamicObjectCollection getBillSubjectModelData(String modelId, int page, int rows, List<QFilter> qFilters,
			String sortString);

	void fixProcInstSchemeIdByProcDefId(Set<Long> procDefId);

	long getBillSubjectModelCount(String modelId, List<QFilter> qFilters, boolean withExtraCtrl);

	boolean isUserBelongToRole(Long userId, String userRole);

	/**
	 * @param procInstId
	 * @param actId
	 * @param targetActId
	 */
	void jumpToNode(long procInstId, String actId, String targetActId);

	/**
	 * @param procInstId
	 * @param actId
	 * @param isTargetNext
	 * @param operateNumber
	 * @param message
	 */
	void jumpToNode(long procInstId, String actId, boolean isTargetNext, String operateNumber, ILocaleString message);

	/**
	 * @param procInstId
	 * @param actId
	 */
	void jumpToNode(long procInstId, String actId, boolean isTargetNext, String operateNumber);

	/**
	 * 作废流程实例
	 * 
	 * @param procInstId 流程实例ID
	 */
	void abandonProInstance(long procInstId);

	/**
	 * 作废流程实例
	 * 
	 * @param procInstId 流程实例ID
	 * @param abandonInfo 作废原因
	 */
	void abandonProcessInstance(long procInstId, ILocaleString abandonInfo);
	
	/**
	 * Third abandon overload, which adds an operationKey to the reason; the first form above takes
	 * no reason at all.
	 */
	void abandonProcessInstance(long procInstId,ILocaleString abandonInfo,String operationKey);

	/**
	 * 根据JobId激活死信作业
	 * 
	 * @param deadLetterJobId
	 */
	void activateProcessInstanceByDeadLetterJob(Long deadLetterJobId);

	/**
	 * 根据ProcInstId激活流程实例
	 * 
	 * @param procInstId
	 */
	void activateProcessInstanceByProcessInstanceId(Long procInstId);

	/**
	 * 激活指定用户作为处理人的所有流程实例和委托规则
	 * 
	 * @param userId
	 */
	void activateProcessInstanceAndRuleByUserId(Long userId);

	/**
	 * 挂起指定流程实例
	 * 
	 * @param procInstId
	 */
	void suspendProcessInstanceByProcessInstanceId(Long procInstId);

	/**
	 * 挂起指定用户作为处理人的所有流程实例和委托规则
	 * 
	 * @param userId
	 * @param userName
	 */
	void suspendProcessInstanceAndRuleByUserId(Long userId, ILocaleString userName);

	/**
	 * 清除指定configId的缓存
	 * 
	 * @param configId
	 */
	void removeBPMNModelCacheByScheme(Long configId);

	/**
	 * 删除指定ProcInstId的bpmnModel缓存
	 * 
	 * @param procInstId
	 */
	void removeBPMNModelCacheByProcessInstance(Long procInstId);

	/**
	 * 设置审批人启用/禁用状态
	 * 
	 * @param reviewerType
	 * @param enabled
	 */
	void setEnableStatusForOrgType(Object[] reviewerType, boolean enabled);

	/**
	 * 升级自定义单据
	 * 
	 * @param procDefId
	 * @return
	 */
	ProcessConfigEntity upgradeProcessConfigByProcDefId(Long procDefId);

	/**
	 * updateBpmStartupCondition takes a list of the same BpmStartupItem type for the same process
	 * definition id.
	 */
	List<BpmStartupItem> findBpmStartupItemsByProcDefId(Long procDefId);

	void updateBpmStartupCondition(Long procDefId, List<BpmStartupItem> startupItems);

	/**
	 * @param id
	 * @param filterCondition
	 * @param isConfigParam
	 */
	void updateStartUpConditionalRule(Long id, ConditionalRuleEntity filterCondition, boolean isConfigParam,String modificationType);

	/**
	 * @param selectedIds 待修改的方案或版本的Id列表
	 * @param editProperties 已配置的手工任务属性修改集合
	 * @param settingTask 修改任务
	 */
	void batchSettingGeneralProperties(List<Long> selectedIds, List<BatchSettingProperty> editProperties,
			AbstractBatchSettingTask settingTask);

	/**
	 * @param type 业务流程 or 流程方案
	 * @param procDefScheme <procDefId,Set<Long> schemeIdList>
	 * @param editProperties 已配置的高级属性修改集合
	 * @param settingTask 修改任务
	 */
	void batchSettingAdvancedProperties(String type,Map<Long, List<Long>> procDefScheme, List<BatchSettingProperty> editProperties, AbstractBatchSettingTask settingTask);

	/**
	 * 从所有流程信息中获取待初始化的id列表
	 * @param isReadyData 是否只选择有权限的id列表
	 *                    true:是，false:否
	 */
	List<Long> findToBeInitializedProcDefIds(boolean isReadyData);

	/**
	 * 初始化消息中心的流程
	 * @param procDefId 流程ID
	 * @param procDefName 流程名称
	 */
	void initProcessInfoByProcDefId(Long procDefId, String procDefName);

	/**
	 * 获取方案Id(targetSchemeIdSet)拥有字段的, 如任务属性中包含某字段的方案列表
	 * @param targetSchemeIdSet;
	 */
	Set<Long> getSchemeIdsByProcessInfoIds(List<Long> targetSchemeIdSet);

	/**
	 * Takes the new and old versions as ILocaleString, plus free text, and returns a
	 * BaseChangeLogsEntity.
	 */
	BaseChangeLogsEntity insertBaseChangeLogsEntity(Long procDefId, String procDefName, String operateType,
			ILocaleString versionNew, ILocaleString versionOld, String otherDescr);

	/**
	 * Takes process instance ids as one String, along with a master data model id, a source log
	 * and a set of group numbers, and returns a list of ModelModifyLogEntity.
	 */
	List<ModelModifyLogEntity> compareVersionDifference(String idsByProcInstId, String masterdataModelId, IModelModifyLog sourceLog,
			Set<String> groupNumbers);
	ProcessDefinitionEntity getProcessDefinitionEntityBySchemeId(Long schemeId);

	/**
	 * @deprecated 方法已过期，请使用{@link #recordBaseDataRef(Long, Long, String, Long, String, ILocaleString, String)}
	 * @param procDefId
	 * @param baseDataId 基础资料Id
	 * @param fullPropName 字段名
	 * @param operatorId
	 * @param version
	 * @param operateRecord
	 */
	@Deprecated
	void recordBaseDataRef(Long procDefId, Long baseDataId, String fullPropName, Long operatorId, String version, String operateRecord);

	/**
	 * Replacement for the deprecated overload above, which takes no process definition name; here
	 * the name is an ILocaleString.
	 */
	void recordBaseDataRef(Long procDefId, Long baseDataId, String fullPropName, Long operatorId, String version, ILocaleString procDefName, String operateRecord);

	/**
	 * Looks up reference records by field name and base data id, the same pair that
	 * recordBaseDataRef takes.
	 */
	List<BaseDataRefRecordEntity> getBaseDataRefEntities(String fullPropName, Long baseDataId);

	void initBaseDataRef(Long procDefId, Long suiteId);

	void validateDelegateSetting(Long id, Long frontUserId, Long afterUserId);

	List<DelegateSettingEntity> getEnableDelegateSettingEntities(Long userId);

	List<DelegateSettingEntity> findDelegateSettingEntitiesByIds(List<Long> ids);

	/**
	 * @param entityNumbers
	 */
	List<DynamicFormMappingEntity> getEnableDynamicFormMappingEntitiesByEntityNumbers(Set<String> entityNumbers);

	/**
	 * Returns a list of string-keyed maps rather than typed entities.
	 */
	List<Map<String, Object>> getJumpNodes(Long srcProcessInstanceId);

	/**
	 * 清理多语言数据
	 * @param procInstId 流程实例Id
	 * @return 操作是否成功
	 */
	Boolean cleanMultiLangDirtyData(String procInstId);

	WorkflowRoleResult updateWorkflowRoleApi(List<WorkflowRole> workflowRoleEntityList);

	/**
	 * The three validateApi overloads share the process instance id and node id. The longer forms
	 * add either an operation key and a second node id, or an AddSignInfo.
	 */
	String validateApi(Long procInstId, String nodeId);

	String validateApi(Long procInstId, String nodeId, String operaKey, String otherNodeId);

	String validateApi(Long procInstId, String nodeId, AddSignInfo sourceAvailabeApproverInfo);

	/**
	 * Returns a boxed Boolean rather than a primitive, as cleanMultiLangDirtyData also does.
	 */
	Boolean isExistEnableDynamicFormMapping(String processDefKey, String entity);

	/**
	 * Saves a list of DelegateSettingInfo and returns results as a string-keyed map;
	 * deleteDelegateSettings removes settings by a list of ids.
	 */
	Map<String, Object> saveAndEnableDelegateSettings(List<DelegateSettingInfo> delegateSettingInfo);

	void deleteDelegateSettings(List<Long> ids);

	/**
	 * Takes a list of job ids, while the revokDeadLetterEventJob overloads take one id, with the
	 * newer overload adding an int type.
	 */
	String revokEvtAbnormalInstanceJob(List<Long> jobId);
	String revokDeadLetterEventJob(Long deadLetterJobId, int type);

}
