/*
 * Keeps one process config row per process definition in step with that definition and its
 * deployed BPMN resource. Configs are found by procdefid through the cache-aware getList. They are
 * created from a ProcessDefinitionEntity, a BPMN model or DynamicObjects, and refreshed on upgrade
 * or enable changes. The insert, update and delete overloads that take an event flag first push
 * the allow-next-person flag, definition id, entity number and operation into WfCacheHelper, then
 * call the base implementation. Event-started configs are read with a raw SQL join rather than the
 * query builder.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ProcessConfigByDefIdEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class ProcessConfigEntityManagerImpl extends AbstractEntityManager<ProcessConfigEntity> implements ProcessConfigEntityManager{
	/**
	 * Cache matcher handed to getList with procDefId in getOrCreateProcessConfig, and with
	 * condRuleId in deleteProcessConfigByCondRuleId.
	 */
	protected CachedEntityMatcher<ProcessConfigEntity> processConfigByDefIdMatcher = new ProcessConfigByDefIdEntityMatcher();
	
	public ProcessConfigEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public ProcessConfigEntity getOrCreateProcessConfig(Long procDefId) {
		EntityQueryBuilder<ProcessConfigEntity> qb = new EntityQueryBuilder<>(
				this.getEntityName(), new QFilter[] { new QFilter("procdefid", "=", procDefId) },
				this.getSelectFields(),
				this.getManagedEntityClass());
		List<ProcessConfigEntity> entitys = getList(qb, processConfigByDefIdMatcher, procDefId, true);
		
		// A cache or database hit returns the first match; otherwise a new config is built from
		// the definition and inserted.
		if(entitys != null && entitys.size() > 0){
			return entitys.get(0);
		}
		ProcessDefinitionEntity processDefinition = getProcessDefinitionEntityManager().findById(procDefId);
		
		// The flag comes from the data of the first resource of the definition's deployment:
		// allowNextPersonSettingModel.allowNextPersonWhenMatch first, then
		// allowNextPersonWhenStart if that is null.
		List<ResourceEntity> resources = getResourceEntityManager().findResourcesByDeploymentId(processDefinition.getDeploymentId());
		Object allowNextPersonObj = null;
		if(resources != null && resources.size() > 0){
			allowNextPersonObj = BpmnModelUtil.getProcessProperty(resources.get(0).getData(), "properties.allowNextPersonSettingModel.allowNextPersonWhenMatch");
			if (null == allowNextPersonObj){
				allowNextPersonObj = BpmnModelUtil.getProcessProperty(resources.get(0).getData(), "properties.allowNextPersonWhenStart");
			}
		}
		// Only a Boolean TRUE counts: null, no resources, or a value such as the string "true" all
		// give false.
		boolean allowNextPerson =  Boolean.TRUE.equals(allowNextPersonObj);
		return createProcessConfig(allowNextPerson, processDefinition);
	}

	@Override
	public ProcessConfigEntity upgardeProcessConfig(Long procDefId) {
		ProcessDefinitionEntity processDefinition = getProcessDefinitionEntityManager().findById(procDefId);
		
		List<ResourceEntity> resources = getResourceEntityManager().findResourcesByDeploymentId(processDefinition.getDeploymentId());
		Object allowNextPersonObj = null;
		if(resources != null && resources.size() > 0){
			allowNextPersonObj = BpmnModelUtil.getProcessProperty(resources.get(0).getData(), "properties.allowNextPersonSettingModel.allowNextPersonWhenMatch");
			if (null == allowNextPersonObj){
				allowNextPersonObj = BpmnModelUtil.getProcessProperty(resources.get(0).getData(), "properties.allowNextPersonWhenStart");
			}
		}
		boolean allowNextPerson =  Boolean.TRUE.equals(allowNextPersonObj);
		// Called after reading the flag, this may itself insert a new config; the fields below are
		// then overwritten and saved with update.
		ProcessConfigEntity config = getOrCreateProcessConfig(procDefId);
		// The definition's enable text is compared to "enable" ignoring case: "ENABLE" gives true,
		// while "disable" or null gives false.
		config.setEnable("enable".equalsIgnoreCase(processDefinition.getEnable()));
		config.setEntityNumber(processDefinition.getEntraBill());
		config.setOperation(processDefinition.getOperation());
		config.setAllowNextPerson(allowNextPerson);
		update(config);
		return config;
	}
	
	public void deleteProcessConfigByCondRuleId(Long condRuleId) {
		logger.debug("delete ProcessConfig by conditionalrule: "+condRuleId);
		EntityQueryBuilder qb = new EntityQueryBuilder<>(
				this.getEntityName(), new QFilter[] { new QFilter(ManagementConstants.CONDITIONNAL_RULE_ID, "=", condRuleId) },
				this.getSelectFields(),
				this.getManagedEntityClass());
		// Every config whose condition rule id equals condRuleId is updated, each written
		// separately.
		List<ProcessConfigEntity> entitys = getList(qb, processConfigByDefIdMatcher, condRuleId, true);
		if(entitys != null){
			for(ProcessConfigEntity entity : entitys){
				// Null passes the blank check in setStartCondition, so the condition is really
				// cleared; the rule id is reset to 0 rather than null.
				entity.setStartCondition(null);
				entity.setCondRuleId(0L);
				update(entity);
			}
		}
	}
	@Override
	public Class<? extends ProcessConfigEntity> getManagedEntityClass() {
		return ProcessConfigEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		return "id,procdefid,exceptionconfig,startcondition,condruleid,entitynumber,operation,createdate,modifydate,isallownextperson,enable,allowstart,batchnumber,batchnumname,starttype,eventnumber,processtype";
	}

	@Override
	public ProcessConfigEntity create(BpmnModel bpmnModel,
			ProcessDefinitionEntity processDefinition) {
		kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
		// Reads the flag from the parsed main process instead of the raw resource data used in
		// getOrCreateProcessConfig.
		boolean allowNextPerson = getAllowNextPersonWhenMatch(process);
		return createProcessConfig(allowNextPerson, processDefinition);
	}

	/**
	 * Returns false when the process or its settings model is null, otherwise the model's
	 * allowNextPersonWhenMatch value.
	 */
	private boolean getAllowNextPersonWhenMatch(kd.bos.workflow.bpmn.model.Process process) {
		boolean allowNextPersonWhenMatch = false;
		if(process != null){
			AllowNextPersonSettingModel allowNextPersonSettingModel = process.getAllowNextPersonSettingModel();
			if (null != allowNextPersonSettingModel){
				allowNextPersonWhenMatch = allowNextPersonSettingModel.isAllowNextPersonWhenMatch();
		    }
		}
		return allowNextPersonWhenMatch;
	}

	/**
	 * Copies id, enable state, entity number and operation from the definition, marks the config
	 * as an AuditFlow process type and inserts it; the remaining fields stay unset.
	 */
	private ProcessConfigEntity createProcessConfig(boolean allowNextPerson,ProcessDefinitionEntity processDefinition) {
		ProcessConfigEntity processConfig = super.create();
		processConfig.setProcDefId(processDefinition.getId());
		processConfig.setEnable("enable".equalsIgnoreCase(processDefinition.getEnable()));
		processConfig.setEntityNumber(processDefinition.getEntraBill());
		processConfig.setOperation(processDefinition.getOperation());
		processConfig.setAllowNextPerson(allowNextPerson);
		processConfig.setProcessType(ModelType.AuditFlow.name());
		insert(processConfig);
		return processConfig;
	}
	@Override
	public ProcessConfigEntity create(BpmnModel bpmnModel,DynamicObject processDefinition, DynamicObject config) {
		// Unlike createProcessConfig, entity number, operation, process type and the start, batch
		// and event fields come from the config object, and no AuditFlow default is applied.
		boolean allowNextPerson = getAllowNextPersonWhenMatch(bpmnModel.getMainProcess());
		ProcessConfigEntity processConfig = super.create();
		processConfig.setAllowNextPerson(allowNextPerson);
		processConfig.setProcDefId(processDefinition.getLong("id"));
		processConfig.setEnable("enable".equalsIgnoreCase(processDefinition.getString("enable")));
		processConfig.setEntityNumber(config.getString("entitynumber"));
		processConfig.setOperation(config.getString("operation"));
		processConfig.setAllowStart(config.getBoolean(ManagementConstants.ALLOWSTART));
		processConfig.setProcessType(config.getString("processtype"));
		processConfig.setBatchNumber(config.getString("batchnumber"));
		processConfig.setBatchNumName(config.getString(ManagementConstants.BATCHNUMNAME));
		processConfig.setEventNumber(config.getString("eventnumber"));
		processConfig.setStartType(config.getString(ManagementConstants.STARTTYPE));
		insert(processConfig);
		return processConfig;
	}

	public void insert(ProcessConfigEntity entity,boolean fireCreateEvent) {
		// The cache entry for this definition, entity and operation gets the entity's
		// allow-next-person flag before the base insert runs.
		WfCacheHelper.updateProcessDefAllowNextParticipantWhenStart(entity.isAllowNextPerson(), entity.getProcDefId(),entity.getEntityNumber(),entity.getOperation());
		super.insert(entity, fireCreateEvent);
	}
	public ProcessConfigEntity update(ProcessConfigEntity entity,boolean fireUpdateEvent) {
		WfCacheHelper.updateProcessDefAllowNextParticipantWhenStart(entity.isAllowNextPerson(), entity.getProcDefId(),entity.getEntityNumber(),entity.getOperation());
		return super.update(entity, fireUpdateEvent);
	}
	public void delete(ProcessConfigEntity entity,boolean fireDeleteEvent) {
		// Deleting passes false for the flag, so the cache no longer reports next-person selection
		// for this definition.
		WfCacheHelper.updateProcessDefAllowNextParticipantWhenStart(false, entity.getProcDefId(),entity.getEntityNumber(),entity.getOperation());
		super.delete(entity, fireDeleteEvent);
	}

	@Override
	public List<ProcessConfigEntity> findProcessConfigByEventAndTargetEntity(String eventNumber, String targetProcEntityNumber) {
		// Joins definitions to their configs and keeps event-started, enabled configs ('1') for
		// the given event number. The definition's entrabill must match and its own enable text
		// must be 'enable'. Results are ordered newest definition first.
		String sql= "select a.fid,b.FSTARTCONDITION from t_wf_procdef a " +
				"INNER JOIN t_wf_processconfig b on a.fid = b.FPROCDEFID where b.fstarttype = 'event' and b.feventnumber = ? and b.FENABLE='1' and a.FENTRABILL = ? and A.fenable = ? ORDER BY a.fcreatedate DESC ";
		List<ProcessConfigEntity> configs= DB.query(DBRoute.workflow, sql, new Object[]{eventNumber,targetProcEntityNumber,"enable"}, new ResultSetHandler<List<ProcessConfigEntity>>(){

			@Override
			public List<ProcessConfigEntity> handle(ResultSet rs) throws SQLException {
				List<ProcessConfigEntity> ret=new ArrayList<>(16);
				while(rs.next())
				{
					// Each result is a bare ProcessConfigEntityImpl holding only the definition id
					// and start condition; it has no id and is not inserted, and a blank condition
					// is skipped by setStartCondition.
					ProcessConfigEntity pc= new ProcessConfigEntityImpl();
					pc.setProcDefId(rs.getLong("fid"));
					pc.setStartCondition(rs.getString("FSTARTCONDITION"));
					ret.add(pc);
				}
				return ret;
			}});
		return configs;
	}

	@Override
	public void updateProcessConfigEnableState(boolean isBizFlow, Long procDefId, boolean enable){
		// When isBizFlow is true, every existing config of the definition is updated and none is
		// created if there are none; otherwise one config is fetched or created first and then
		// updated.
		if(isBizFlow){
			List<ProcessConfigEntity> configs= findByQueryFilters(new QFilter[] { new QFilter("procdefid", "=", procDefId)});
			if(!configs.isEmpty()){
				for(ProcessConfigEntity config:configs){
					config.setEnable(enable);
					update(config);
				}
			}
		}else {
			ProcessConfigEntity processConfigEntity= this.getOrCreateProcessConfig(procDefId);
			processConfigEntity.setEnable(enable);
			this.update(processConfigEntity);
		}
	}
}
