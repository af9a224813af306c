/*
 * Serves read queries and upkeep jobs over historic workflow data. Most methods wrap the work in a
 * command and run it through the inherited commandExecutor. The inline lambdas get a command
 * context and call its historic entity managers directly. The four create*Query methods skip the
 * executor and ask the configuration's entity managers for a query builder. Neither constructor
 * assigns commandExecutor, so it has to be supplied through setCommandExecutor before any
 * command-based method runs. The query builders also need processEngineConfiguration, which only
 * the one-argument constructor sets.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.cmd.job.DeleteFinishedEvtJobCmd;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cfg.TransactionPropagation;
import kd.bos.workflow.engine.impl.clean.model.EntityCompactConfigParam;
import kd.bos.workflow.engine.impl.cmd.GetHistoricVariablesForTaskCmd;
import kd.bos.workflow.engine.impl.cmd.GetTaskHistoricIdentityLink;
import kd.bos.workflow.engine.impl.cmd.history.CompactFinishProcDatasCmd;
import kd.bos.workflow.engine.impl.cmd.history.DeleteFinishedProcessDatasCmd;
import kd.bos.workflow.engine.impl.cmd.history.FindActivityByExecutionIdAndActId;
import kd.bos.workflow.engine.impl.cmd.history.FindConditionParseLogByBill;
import kd.bos.workflow.engine.impl.cmd.history.GetActInstInfoCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoriableVariableByExecutionCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoricActivityInstanceByBusinessKeyAndEntityNumberCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoricActivityInstanceByTaskCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoricActivityInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoricProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetLatestTaskHandleStateCmd;
import kd.bos.workflow.engine.impl.cmd.history.RecoverProcDataFromCompactCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.GetHistoricalProcessesDataCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.GetHistoricalProcessesDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.GetViewBillsCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.GetViewBillsCountCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.log.entity.ConditionParseLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.util.QueryWrapper;

public class HistoryServiceImpl extends ServiceImpl implements HistoryService {

	/**
	 * Leaves processEngineConfiguration null, so the create*Query methods would throw
	 * NullPointerException unless the field is assigned some other way.
	 */
	public HistoryServiceImpl() {
		
	}
	
	public HistoryServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public EntityQueryBuilder<HistoricProcessInstanceEntity> createHistoricProcessInstanceQuery() {
		// The builder is made outside the command executor, so no command context or command
		// configuration applies while it is created; the configuration is passed in as well as
		// used to find the manager.
		return this.processEngineConfiguration.getHistoricProcessInstanceEntityManager().createQueryBuilder(this.processEngineConfiguration);
	}

	@Override
	public EntityQueryBuilder<HistoricActivityInstanceEntity> createHistoricActivityInstanceQuery() {
		return this.processEngineConfiguration.getHistoricActivityInstanceEntityManager().createQueryBuilder(this.processEngineConfiguration);
	}

	@Override
	public EntityQueryBuilder<HistoricTaskInstanceEntity> createHistoricTaskInstanceQuery() {
		return this.processEngineConfiguration.getHistoricTaskInstanceEntityManager().createQueryBuilder(this.processEngineConfiguration);
	}

	@Override
	public EntityQueryBuilder<HistoricVariableInstanceEntity> createHistoricVariableInstanceQuery() {
		return this.processEngineConfiguration.getHistoricVariableInstanceEntityManager().createQueryBuilder(this.processEngineConfiguration);
	}

	@Override
	public HistoricIdentityLinkEntity getHistoricIdentityLink(Long taskId, Long userId, String type) {
		return this.commandExecutor.execute(new GetTaskHistoricIdentityLink(taskId, userId, type));
	}

	@Override
	public List<HistoricVariableInstanceEntity> getHistoricVariableInstanceEntityByTaskId(Long taskId) {
		return this.commandExecutor.execute(new GetHistoricVariablesForTaskCmd(taskId));
	}

	@Override
	public HistoricProcessInstanceEntity getHistoricProcessInstance(Long id) {
		return this.commandExecutor.execute(new GetHistoricProcessInstanceCmd(id));
	}

	@Override
	public List<HistoricProcessInstanceEntity> getSameRootHistoricProcessInstance(Long rootInstanceId) {
		// The lambda runs as a command, so the entity manager is taken from the command context
		// rather than from the configuration.
		return this.commandExecutor.execute((commandContext) -> {
			// Null and zero are both treated as "no root" and return an empty list without
			// querying, so callers never get null here.
			if (rootInstanceId == null || rootInstanceId == 0) {
				return new ArrayList<>(0);
			}
			QFilter[] qFilters = new QFilter[1];
			// A single equality filter on rootProcessInstanceId; for root 1001 it returns every
			// historic process instance whose rootProcessInstanceId is 1001.
			QFilter qFilter = new QFilter("rootProcessInstanceId", "=", rootInstanceId);
			qFilters[0] = qFilter;
			return commandContext.getHistoricProcessInstanceEntityManager().findByQueryFilters(qFilters);
		});
	}

	@Override
	public List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceId(Long processInstanceId) {
		return this.commandExecutor.execute(new GetHistoricActivityInstanceCmd(processInstanceId));
	}

	@Override
	public List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceIdAndActivityId(Long processInstanceId, String activityId) {
		return this.commandExecutor.execute(new GetHistoricActivityInstanceCmd(processInstanceId, activityId));
	}

	@Override
	public HistoricActivityInstanceEntity getHistoricActivityByTaskId(Long taskId) {
		return this.commandExecutor.execute(new GetHistoricActivityInstanceByTaskCmd(taskId));
	}


	@Override
	public String getLatestTaskHandleState(Long procInstId, String activityId) {
		return this.commandExecutor.execute(new GetLatestTaskHandleStateCmd(procInstId, activityId));
	}

	@Override
	public void deleteFinishedProcessDatas(){
		// Runs with the executor's default command configuration, as do all commands here except
		// the two-argument compactFinishedProcessDatas.
		this.commandExecutor.execute(new DeleteFinishedProcessDatasCmd());
	}

	@Override
	public DynamicObjectCollection getHistoricalProcessesData(int start,int limit,String entityNumber,String filterSql, List<Object> params,String orderBy,boolean isAuditFlow) {
        // The paging values start and limit, the raw filterSql and its positional params are
        // handed to the command unchanged.
        return this.commandExecutor.execute(new GetHistoricalProcessesDataCmd(start,limit,entityNumber,filterSql,params,orderBy,isAuditFlow));
	}


	@Override
	public DynamicObjectCollection getViewBillsData(int start, int limit, String processInstanceId, String filterSql, List<Object> params, String orderBy) {
		return this.commandExecutor.execute(new GetViewBillsCmd(start,limit,processInstanceId,filterSql,params,orderBy));
	}
	
	@Override
	public long getViewBillsCount(String processInstanceId, String filterSql, List<Object> params) {
		return this.commandExecutor.execute(new GetViewBillsCountCmd(processInstanceId,filterSql,params));
	}
	
	@Override
	public long getHistoricalProcessesDataCount(String entityNumber,String filterSql, List<Object> params) {
		// This overload fixes isAuditFlow to false and reuses the four-argument version.
		return getHistoricalProcessesDataCount(entityNumber, filterSql, params, false);
	}

	@Override
	public long getHistoricalProcessesDataCount(String entityNumber,String filterSql, List<Object> params,boolean isAuditFlow) {
        return this.commandExecutor.execute(new GetHistoricalProcessesDataCountCmd(entityNumber,filterSql,params,isAuditFlow));
	}

	@Override
	public Map<String,Object> getHistoricVariableByExecution(Long executionId,String[] name) {
        return this.commandExecutor.execute(new GetHistoriableVariableByExecutionCmd(executionId,name));
	}

	@Override
	public List<HistoricActivityInstanceEntity> getHistoricActivityByBusinessKeyAndEntityNubmer(
			String businessKey, String entityNumber) {
		return this.commandExecutor.execute(new GetHistoricActivityInstanceByBusinessKeyAndEntityNumberCmd(businessKey,entityNumber));
	}

	@Override
	public void deleteEventFinishedDatas() {
        // The job command comes from the kd.bos.bec package, not the workflow history commands.
        this.commandExecutor.execute(new DeleteFinishedEvtJobCmd());
	}

	@Override
	public Map<String,List<Map<String,Object>>> getActInstInfo(String businessKey,List<String> actIds,boolean isOnlyCompleted) {
        return this.commandExecutor.execute(new GetActInstInfoCmd(businessKey, actIds, isOnlyCompleted));
	}

	@Override
	public HistoricActivityInstanceEntity findActivity(Long executionId, String actId) {
        return commandExecutor.execute(new FindActivityByExecutionIdAndActId(executionId, actId));
	}

	@Override
	public List<ConditionParseLogEntity> findConditionParseListBy(String entityNumber, String billNoOrBusinessKey) {
	    return commandExecutor.execute(new FindConditionParseLogByBill(entityNumber, billNoOrBusinessKey));
	}

	@Override
	public HistoricActivityInstanceEntity findHisActInstanceBy(String actId, Long processInstanceId){
	    return commandExecutor.execute((commandContext) -> {
			// The two eq calls combine into filters on processinstanceid and activityid, so only
			// activities of that id inside that one process instance match.
			QFilter[] qFilters = new QueryWrapper().eq("processinstanceid", processInstanceId)
					.eq("activityid", actId).getQFilters();
			List<HistoricActivityInstanceEntity> hisActInsts = commandContext.getHistoricActivityInstanceEntityManager()
					.findByQueryFilters(qFilters);
			// When several instances match, the first in the manager's returned order wins.
			if (hisActInsts != null && !hisActInsts.isEmpty()){
				return hisActInsts.get(0);
			}else{
				// A missing match yields a new, empty HistoricActivityInstanceEntityImpl instead
				// of null, so callers must check its fields rather than test for null.
				return new HistoricActivityInstanceEntityImpl();
			}
		});
	}
	@Override
	public HistoricActivityInstanceEntity getHistoricActivityByProcessInstanceIdAndActivityInstId(Long processInstanceId, Long activityInstId) {
		return commandExecutor.execute((commandContext) -> {
			// Both ids go straight to the entity manager, which decides the match; this method
			// adds no null check.
			return commandContext.getHistoricActivityInstanceEntityManager().findByActivityInstId(processInstanceId, activityInstId);
		});
	}

	@Override
	public HistoricActivityInstanceEntity getHistoricActivityByBusinessKeyAndActivityInstId(String businessKey, Long activityInstId) {
		return commandExecutor.execute((commandContext) -> {
			return commandContext.getHistoricActivityInstanceEntityManager().findByBusinessKeyAndActivityInstId(businessKey, activityInstId);
		});
	}

	@Override
	public List<HistoricActivityInstanceEntity> getHistoricActivityByBusinessKeysAndActType(Set<String> businessKeys, String actType, String fields, String orderBy) {
		return commandExecutor.execute((commandContext) -> {
			// fields and orderBy are passed through as given, so the manager controls which
			// columns are loaded and in what order.
			return commandContext.getHistoricActivityInstanceEntityManager().findByBusinessKeysAndActType(businessKeys, actType, fields, orderBy);
		});
	}
	
	@Override
	public List<HistoricActivityInstanceEntity> getHistoricActivityByActivityType(Set<Long> processInstanceIds, String activityType, String fields, String orderBy) {
		return commandExecutor.execute((commandContext) -> {
			return commandContext.getHistoricActivityInstanceEntityManager().findByActivityType(processInstanceIds, activityType, fields, orderBy);
		});
	}

	@Override
	public void recoverProcDataFromWide(List<Long> ids) {
		// The ids go to RecoverProcDataFromCompactCmd despite the method name mentioning Wide.
		commandExecutor.execute(new RecoverProcDataFromCompactCmd(ids));
	}

	@Deprecated
	@Override
	public void compactFinishedProcessDatas(List<Long> procInstIds) {
		// The deprecated overload sends no EntityCompactConfigParam and uses the default command
		// configuration.
		commandExecutor.execute(new CompactFinishProcDatasCmd(procInstIds));
	}

	@Override
	public void compactFinishedProcessDatas(List<Long> procInstIds, EntityCompactConfigParam configParam) {
		// Asks for REQUIRES_NEW transaction propagation for the compaction command, unlike the
		// deprecated overload.
		CommandConfig commandConfig = new CommandConfig(false, TransactionPropagation.REQUIRES_NEW); 
		commandExecutor.execute(commandConfig, new CompactFinishProcDatasCmd(procInstIds, configParam));
	}

	@Override
	public Long getProcInstIdFromHistoricActivityByBusinessKey(String entityNumber, String businessKey) {
		return commandExecutor.execute(commandContext -> {
			// The lookup takes entityNumber together with businessKey and returns the single Long
			// the manager finds.
			return commandContext.getHistoricActivityInstanceEntityManager().getProcInstIdFromHistoricActivityByBusinessKey(entityNumber, businessKey);
		});
	}
	
}
