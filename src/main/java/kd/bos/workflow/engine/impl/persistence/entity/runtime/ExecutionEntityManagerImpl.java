/*
 * Persists workflow execution rows and keeps their in-memory tree consistent: it creates
 * process-instance, child and subprocess executions, finds them by parent, instance, root or super
 * execution, deletes them with their tasks, jobs, variables and links, and freezes or suspends
 * them. Finders either query through getList with a cache matcher or, when eager tree fetching is
 * on, first load the whole tree and then read the entity cache with the same matcher. Deletion
 * works bottom-up and registers command-context close listeners for cache cleanup. The remaining
 * methods build SQL or ORM queries for lists of instances a user started and for business-flow
 * bill executions.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.history.DeleteReason;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.listener.ProcessInstanceFinishListener;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.PerformanceSettings;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ExecutionByProcessInstanceMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ExecutionsByParentExecutionIdAndActivityIdEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ExecutionsByParentExecutionIdEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ExecutionsByProcessInstanceIdEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ExecutionsByRootProcessInstanceMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.InactiveExecutionsByProcInstMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.InactiveExecutionsInActivityAndProcInstMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.InactiveExecutionsInActivityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ProcessInstancesByProcessDefinitionMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.SubProcessInstanceExecutionBySuperExecutionIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoryConstants;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.engine.runtime.Execution;
import kd.bos.workflow.engine.runtime.ProcessInstance;
import kd.bos.workflow.engine.task.IdentityLinkType;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.service.impl.ThreadLocalVariables;

/**
 * Unqualified calls such as findById, insert, getList, getListFromCache, findByQueryFilters and
 * the get...EntityManager accessors are inherited; this class layers execution-specific lookups,
 * cascading deletes, suspension and list queries on top of them.
 */
public class ExecutionEntityManagerImpl extends AbstractEntityManager<ExecutionEntity>
        implements ExecutionEntityManager {
    /**
     * Property names shared by the QFilter and EntityQueryBuilder filters and by the parameter
     * maps given to the cache matchers, so a database query and its in-cache counterpart use the
     * same keys; INITIATORID is also a field name on the DynamicObject rows built for the apply
     * lists.
     */
    private static final String PROCESSINSTANCEID  = "processInstanceId";
    private static final String ACTIVE  = "active";
    private static final String INITIATORID  = "initiatorId";
    private static final String CATEGORY  = "category";

    /**
     * One static logger for every instance; the creation paths use it for debug traces and for
     * info messages when a bill number or organization cannot be read.
     */
    protected static Log logger = LogFactory.getLog(ExecutionEntityManagerImpl.class);
    /**
     * Read once in the constructor; its isEnableEagerExecutionTreeFetching flag decides, in every
     * finder below that checks it, whether the whole execution tree is loaded first and the cache
     * is read, or a plain query is run.
     */
    protected PerformanceSettings performanceSettings;

    /**
     * Requires a configuration whose getPerformanceSettings() is available at construction time,
     * because the settings object is cached in a field and not read again.
     */
    public ExecutionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
        this.performanceSettings = processEngineConfiguration.getPerformanceSettings();
    }

    /**
     * Each matcher decides which already-cached executions answer a given finder; the parameter
     * passed alongside it must have the shape that matcher reads, a single Long id for the
     * id-based finders and a HashMap of named values for the multi-condition ones.
     */
    protected CachedEntityMatcher<ExecutionEntity> executionsByParentIdMatcher = new ExecutionsByParentExecutionIdEntityMatcher();
    protected CachedEntityMatcher<ExecutionEntity> executionsByProcessInstanceIdMatcher = new ExecutionsByProcessInstanceIdEntityMatcher();
    protected CachedEntityMatcher<ExecutionEntity> subProcessInstanceBySuperExecutionIdMatcher = new SubProcessInstanceExecutionBySuperExecutionIdMatcher();
    protected CachedEntityMatcher<ExecutionEntity> inactiveExecutionsInActivityAndProcInstMatcher = new InactiveExecutionsInActivityAndProcInstMatcher();
    protected CachedEntityMatcher<ExecutionEntity> inactiveExecutionsByProcInstMatcher = new InactiveExecutionsByProcInstMatcher();
    protected CachedEntityMatcher<ExecutionEntity> inactiveExecutionsInActivityMatcher = new InactiveExecutionsInActivityMatcher();
    protected CachedEntityMatcher<ExecutionEntity> executionByProcessInstanceMatcher = new ExecutionByProcessInstanceMatcher();
    protected CachedEntityMatcher<ExecutionEntity> executionsByRootProcessInstanceMatcher = new ExecutionsByRootProcessInstanceMatcher();
    protected CachedEntityMatcher<ExecutionEntity> executionsByParentExecutionIdAndActivityIdEntityMatcher = new ExecutionsByParentExecutionIdAndActivityIdEntityMatcher();
    protected CachedEntityMatcher<ExecutionEntity> processInstancesByProcessDefinitionMatcher = new ProcessInstancesByProcessDefinitionMatcher();

    /**
     * Also used as the class key for entity-cache lookups in findByIdAndFetchExecutionTree and as
     * the result type of the EntityQueryBuilder instances below.
     */
    @Override
    public Class<? extends ExecutionEntity> getManagedEntityClass() {
        return ExecutionEntityImpl.class;
    }

    /**
     * Every creation path in this class (process instance, child, subprocess) starts from the
     * object returned here before filling its fields and inserting it.
     */
    @Override
    public ExecutionEntity create() {
        return ExecutionEntityImpl.createWithEmptyRelationshipCollections();
    }
    /**
     * Default property list for queries built here: findOneByCondition, the EntityQueryBuilder
     * finders and the empty-argument case of getInProcessBusinessKeys use it. A new persisted
     * execution property must be added here for those queries to load it; findAllBillExecution and
     * a few others pass their own shorter lists instead.
     */
    @Override
    public String getSelectFields(){
        return "id,processInstanceId,businessKey,processDefinitionId,activityId,currentActInstId,active,"
                +"billexecution,scope,eventScope,multiInstanceRoot,parentId,superExecutionId,rootProcessInstanceId,suspensionState,name,"
                +"startUserId,countEnabled,eventSubscriptionCount,taskCount,jobCount,timerJobCount,suspendedJobCount,deadLetterJobCount,variableCount,identityLinkCount,billno,entityNumber,"
                +"currentTaskId,subject,activityName,entraBillName,mainOrgId,schemeId,testingPlanId,createdate,modifydate,creatorid,modifierid,biztraceno,billtype,businessid,batchnumber,"
                +"processtype,orgviewid,starusernameformat,description,locktime,presentassignee,aborttype,priorityshow,issubprocess";

    }

    /**
     * Defaults fireDeleteEvent to true, so deleteExecutionAndRelatedData, which calls this
     * overload, removes executions with the delete event fired.
     */
    @Override
    public void delete(ExecutionEntity entity) {
        delete(entity, true);
    }

    /**
     * The deleted flag is set after the inherited delete so collectChildren,
     * deleteProcessInstanceExecutionEntity and other callers that check isDeleted() skip this
     * execution for the rest of the command.
     */
    @Override
    public void delete(ExecutionEntity entity, boolean fireDeleteEvent) {
        super.delete(entity, fireDeleteEvent);
        entity.setDeleted(true);
    }

    /**
     * Returns the scope execution whose superExecutionId equals the argument, that is the
     * subprocess instance started from that execution. With eager fetching the tree is loaded
     * first, but the lookup itself still goes through findOneByCondition with both filters.
     */
    @Override
    public ExecutionEntity findSubProcessInstanceBySuperExecutionId(Long superExecutionId) {
        if (performanceSettings.isEnableEagerExecutionTreeFetching()) {
            // Fetching the entire execution tree fills the cache
            findByIdAndFetchExecutionTree(superExecutionId);
        }

        QFilter q1=new QFilter("superExecutionId","=",superExecutionId);
        QFilter q2=new QFilter("scope","=",Boolean.TRUE);
        QFilter[] qFilters={q1,q2};
        return findOneByCondition(qFilters,getSelectFields(),null);
    }

    /**
     * Direct children only (rows whose parentId matches). The query builder is made before the
     * branch but is only used on the non-eager path; on the eager path the cached tree is filtered
     * with executionsByParentIdMatcher and the same Long id.
     */
    @Override
    public List<ExecutionEntity> findChildExecutionsByParentExecutionId(Long parentExecutionId) {
        QFilter q1=new QFilter("parentId","=",parentExecutionId);
        QFilter[] qFilters={q1};
        EntityQueryBuilder qb=new EntityQueryBuilder<>(getEntityName(),qFilters,getSelectFields(),getManagedEntityClass());
        if (performanceSettings.isEnableEagerExecutionTreeFetching()) {
            // Fetching the entire execution tree fills the cache
            findByIdAndFetchExecutionTree(parentExecutionId);
            return getListFromCache(executionsByParentIdMatcher, parentExecutionId);
        } 
        return getList(qb,executionsByParentIdMatcher, parentExecutionId, true);

    }

    /**
     * Returns every execution of the process instance, including the instance row itself, since
     * that row's processInstanceId is its own id; setProcessInstanceState relies on this and skips
     * the instance id while looping.
     */
    @Override
    public List<ExecutionEntity> findChildExecutionsByProcessInstanceId(Long processInstanceId) {
        QFilter q1=new QFilter(PROCESSINSTANCEID,"=",processInstanceId);
        QFilter[] qFilters={q1};
        EntityQueryBuilder qb=new EntityQueryBuilder<>(getEntityName(),qFilters,getSelectFields(),getManagedEntityClass());
        if (performanceSettings.isEnableEagerExecutionTreeFetching()) {
            // Fetching the entire execution tree fills the cache
            findByIdAndFetchExecutionTree(processInstanceId);
            return getListFromCache(executionsByProcessInstanceIdMatcher, processInstanceId);
        } 
        return getList(qb,executionsByProcessInstanceIdMatcher, processInstanceId, true); 
    }

    /**
     * The argument is matched against superExecutionId, so the result is the set of executions
     * started from that super execution, read from the cache through
     * subProcessInstanceBySuperExecutionIdMatcher when eager fetching is on.
     */
    @Override
    public List<ExecutionEntity> findChildExecutionsBySuperExecId(Long processInstanceId) {
        QFilter q1=new QFilter("superExecutionId","=",processInstanceId);
        QFilter[] qFilters={q1};
        EntityQueryBuilder qb=new EntityQueryBuilder<>(getEntityName(),qFilters,getSelectFields(),getManagedEntityClass());
        if (performanceSettings.isEnableEagerExecutionTreeFetching()) {
            // Fetching the entire execution tree fills the cache
            findByIdAndFetchExecutionTree(processInstanceId);
            return getListFromCache(subProcessInstanceBySuperExecutionIdMatcher, processInstanceId);
        } 
        return getList(qb,subProcessInstanceBySuperExecutionIdMatcher, processInstanceId, true);
    }

    /**
     * The map keys parentExecutionId and activityIds are what the matcher reads, while the
     * database filters use parentId and activityId with an in clause; both describe the same
     * condition, so the two must be changed together.
     */
    @Override
    public List<ExecutionEntity> findExecutionsByParentExecutionAndActivityIds(Long parentExecutionId, Collection<String> activityIds) {
        Map<String, Object> parameters = new HashMap<>(2);
        parameters.put("parentExecutionId", parentExecutionId);
        parameters.put("activityIds", activityIds);

        EntityQueryBuilder qb=createQueryBuilder().addFilter("parentId",parentExecutionId)
                                    .addFilter("activityId","in",activityIds);
        if (performanceSettings.isEnableEagerExecutionTreeFetching()) {
            // Fetching the entire execution tree fills the cache
            findByIdAndFetchExecutionTree(parentExecutionId);

            return getListFromCache(executionsByParentExecutionIdAndActivityIdEntityMatcher, parameters);
        } 
        return getList(qb,executionsByParentExecutionIdAndActivityIdEntityMatcher, parameters, true);
    }

    /**
     * Loads every execution sharing this root id and hands them to processExecutionTree, which
     * links parents, children and process instances in memory and returns the one whose id equals
     * the root id, or null when none of them does.
     */
    @Override
    public ExecutionEntity findByRootProcessInstanceId(Long rootProcessInstanceId) {
        // The empty list is only a default; both branches below replace it.
        List<ExecutionEntity> executions = new ArrayList<>();

        EntityQueryBuilder qb=createQueryBuilder().addFilter("rootProcessInstanceId",rootProcessInstanceId);
        if (performanceSettings.isEnableEagerExecutionTreeFetching()) {
            // Fetching the entire execution tree fills the cache
            findByIdAndFetchExecutionTree(rootProcessInstanceId);
            executions = getListFromCache(executionsByRootProcessInstanceMatcher, rootProcessInstanceId);
        } else {
            executions = getList(qb,executionsByRootProcessInstanceMatcher, rootProcessInstanceId, true);
        }
        return processExecutionTree(rootProcessInstanceId, executions);
    }

    /**
     * A process instance is an execution row, so this is a plain findById with no scope check.
     */
    @Override
    public ExecutionEntity findProcessInstanceById(Long id) {
        return findById(id);
    }
    /**
     * Counts scope rows, which are process instances and subprocess instances; a non-null extra
     * filter is ANDed onto the scope filter, while null counts all of them.
     */
    @Override
    public long getProcessInstanceCount(QFilter qfilter){
        QFilter filter=new QFilter("scope","=","1");
        if(qfilter!=null){
            filter.and(qfilter);
        }
        return countByFilter("id",new QFilter[]{filter},false);
    }

    /**
     * The params map mirrors the two builder filters so the eager path can answer the same
     * question from the cache with inactiveExecutionsByProcInstMatcher.
     */
    @Override
    public Collection<ExecutionEntity> findInactiveExecutionsByProcessInstanceId(Long processInstanceId) {
        HashMap<String,Object> params=new HashMap<>(2);
        params.put(PROCESSINSTANCEID,processInstanceId);
        params.put(ACTIVE,Boolean.FALSE);
        EntityQueryBuilder qb=createQueryBuilder().addFilter(PROCESSINSTANCEID,processInstanceId)
                                                  .addFilter(ACTIVE,Boolean.FALSE);
        if (performanceSettings.isEnableEagerExecutionTreeFetching()) {
            // Fetching the entire execution tree fills the cache
            findByIdAndFetchExecutionTree(processInstanceId);
            return getListFromCache(inactiveExecutionsByProcInstMatcher, params);
        } 
        return getList(qb,inactiveExecutionsByProcInstMatcher,params,true);
    }

    /**
     * Three conditions, carried both as builder filters and as matcher map entries (activityId,
     * processInstanceId, active false), so the cached and queried answers agree.
     */
    @Override
    public Collection<ExecutionEntity> findInactiveExecutionsByActivityIdAndProcessInstanceId(String activityId, Long processInstanceId) {
        HashMap<String,Object> params=new HashMap<>(3);
        params.put("activityId", activityId);
        params.put(PROCESSINSTANCEID, processInstanceId);
        params.put(ACTIVE, Boolean.FALSE);

        EntityQueryBuilder qb=createQueryBuilder().addFilter("activityId",activityId)
                                .addFilter(PROCESSINSTANCEID,processInstanceId)
                                .addFilter(ACTIVE,Boolean.FALSE);
        if (performanceSettings.isEnableEagerExecutionTreeFetching()) {
            // Fetching the entire execution tree fills the cache
            findByIdAndFetchExecutionTree(processInstanceId);
            return getListFromCache(inactiveExecutionsInActivityAndProcInstMatcher, params);
        } 
        return getList(qb,inactiveExecutionsInActivityAndProcInstMatcher, params, true);
    }

    /**
     * Wires a flat list of executions into a tree in two passes: the first maps id to entity and
     * picks the root, the second sets each entity's root, process instance, parent and
     * super-execution references from that map. A null list returns null. Example: rows 10 (root)
     * and 11 with parentId 10 give 11.parent = 10, 10 gains child 11, and 10 is returned.
     */
    protected ExecutionEntity processExecutionTree(Long rootProcessInstanceId, List<ExecutionEntity> executions) {
        ExecutionEntity rootExecution = null;
        if (executions == null) {
            return rootExecution;
        }

        // Collecting the executions into a map keeps the linking below linear

        Map<Long, ExecutionEntity> executionMap = new HashMap<>(executions.size());
        for (ExecutionEntity executionEntity : executions) {
            // The root is the first non-null entity whose id equals rootProcessInstanceId; later
            // duplicates of that id replace it in the map but not as the returned root.
            if (rootExecution == null && executionEntity != null && rootProcessInstanceId.equals(executionEntity.getId())) {
                rootExecution = executionEntity;
            }
            if (executionEntity != null && null != executionEntity.getId()) {
                executionMap.put(executionEntity.getId(), executionEntity);
            }
        }

        // The second pass dereferences the parent it finds by parentId, so every parentId it meets
        // must belong to an execution in the same list.
        for (ExecutionEntity executionEntity : executions) {


            // Root process instance
            if (executionEntity.getRootProcessInstanceId() != null) {

                // When the root row is not in the list, the map lookup returns null and the
                // reference is set to null.
                executionEntity.setRootProcessInstance(executionMap.get(executionEntity.getRootProcessInstanceId()));
            }

            // Process instance
            if (executionEntity.getProcessInstanceId() != null) {
                executionEntity.setProcessInstance(executionMap.get(executionEntity.getProcessInstanceId()));
            }

            // Parent
            if (executionEntity.getParentId() != null) {
                ExecutionEntity parentExecutionEntity = executionMap.get(executionEntity.getParentId());
                executionEntity.setParent(parentExecutionEntity);
                // Besides the child-to-parent link, the parent's child collection is filled here,
                // which later lets collectChildren walk the tree without another query.
                parentExecutionEntity.addChildExecution(executionEntity);
            }

            // Super-subprocess ids
            if (executionEntity.getSuperExecution() != null) {
                // This runs only when the entity already holds a super-execution reference; that
                // reference is then replaced by the map entry for superExecutionId, and that entry
                // gets this entity as its subprocess instance.
                ExecutionEntity superExecutionEntity = executionMap.get(executionEntity.getSuperExecutionId());
                executionEntity.setSuperExecution(superExecutionEntity);
                superExecutionEntity.setSubProcessInstance(executionEntity);
            }

        }

        return rootExecution;
    }

    /**
     * Builds and inserts a process-instance execution. Fields that do not need an id are set
     * first, then insert gives the id that becomes the instance's own processInstanceId and, for a
     * top-level instance, its root id; the starter identity link and the created event follow.
     * initiator must be a decimal long string when non-null, otherwise Long.parseLong throws
     * NumberFormatException.
     */
    @Override
    public ExecutionEntity createProcessInstanceExecution(ProcessDefinition processDefinition, String businessKey, String entityNumber,
                                                         String initiator, Long schemeId, Long testingPlanId, Long rootProInstId, Long superExecutionId) {
        ExecutionEntity processInstanceExecution = create();
        // The cast assumes the object from create() implements CountingExecutionEntity whenever
        // counting is enabled globally.
        if (isExecutionRelatedEntityCountEnabledGlobally()) {
            ((CountingExecutionEntity) processInstanceExecution).setCountEnabled(true);
        }

        processInstanceExecution.setProcessDefinitionId(processDefinition.getId());
        processInstanceExecution.setProcessDefinitionKey(processDefinition.getKey());
        processInstanceExecution.setBusinessKey(businessKey);

        processInstanceExecution.setScope(true); // process instance is always a scope for all child executions

        // One parsed value fills start user, creator and modifier; the apply-list queries later
        // filter on the creator column, so a null initiator leaves the instance out of them.
        if (initiator != null) {
            long t = Long.parseLong(initiator);
            processInstanceExecution.setStartUserId(t);
            processInstanceExecution.setCreatorId(t);
            processInstanceExecution.setModifierId(t);
        }
        // schemeId and testingPlanId are copied only when WfUtils.isNotEmpty accepts them;
        // otherwise the fields keep the defaults of the new entity.
        if(WfUtils.isNotEmpty(schemeId)){
            processInstanceExecution.setSchemeId(schemeId);
        }
        if(WfUtils.isNotEmpty(testingPlanId)){
            processInstanceExecution.setTestingPlanId(testingPlanId);
        }
        processInstanceExecution.setEntityNumber(entityNumber);
        //billType冗余
        Map<String, Object> entityProperties = WfUtils.getEntityProperties(entityNumber, businessKey);
        // The map from WfUtils.getEntityProperties is read under the keys billType and entityName;
        // an empty map leaves both fields unset, and each value is also skipped when empty.
        if (!entityProperties.isEmpty()) {
            String billType = (String) entityProperties.get("billType");
            if (WfUtils.isNotEmpty(billType)) {
                processInstanceExecution.setBillType(billType);
            }
            LocaleString entityName = (LocaleString) entityProperties.get("entityName");
            if (WfUtils.isNotEmpty(entityName)) {
                processInstanceExecution.setEntraBillName(entityName);
            }
        }
        //bill no
        DynamicObject dynObj = WfUtils.findBusinessObject(businessKey,entityNumber,null);
        // billNo starts as an empty string and keeps that value when the lookup throws; it is
        // still used in the process name, giving a name such as /key/version/scheme.
        String billNo="";
        try {
            billNo = TaskBehaviorUtil.getTaskBillNo(entityNumber, dynObj);
            processInstanceExecution.setBillNo(billNo);
        }catch (Exception e){
            logger.info(String.format("实体[%s],id[%s]查询不出billno或者name属性,error:[%s]",entityNumber,businessKey,WfUtils.getExceptionStacktrace(e)));

        }
        // Organization lookup failures are only logged, so a missing org property never stops
        // instance creation; mainOrgId is set only when the returned id is non-null.
        try {
            //ORG
            Long org = TaskBehaviorUtil.getMainOrgId(entityNumber, dynObj);
            if (org != null) {
                processInstanceExecution.setMainOrgId(org);
            }
            String orgViewId = TaskBehaviorUtil.getMainOrgViewId(entityNumber, dynObj);
            processInstanceExecution.setOrgViewId(orgViewId);
        }catch (Exception e){
            logger.info(String.format("实体[%s],id[%s]查询不出org属性,error:[%s]",entityNumber,businessKey,WfUtils.getExceptionStacktrace(e)));

        }
        //add process instance name
        //billNo/key/version/scheme
        ILocaleString nameField = getProcessName((ProcessDefinitionEntity)processDefinition,schemeId,billNo);
        processInstanceExecution.setName(nameField);

        // processInstanceId and rootProcessInstanceId are derived from the id read right after
        // insert, so they are set after it rather than before.
        insert(processInstanceExecution, false);

        processInstanceExecution.setProcessInstanceId(processInstanceExecution.getId());
        processInstanceExecution.setRootProcessInstanceId(processInstanceExecution.getId());
        // Example: with rootProInstId 500 the root becomes 500 (a subprocess inside another tree);
        // with a value WfUtils.isNotEmpty rejects, the root is this execution's own id.
        if (WfUtils.isNotEmpty(rootProInstId)) {
            processInstanceExecution.setRootProcessInstanceId(rootProInstId);
        }else{
            processInstanceExecution.setRootProcessInstanceId(processInstanceExecution.getId());
        }
        if(WfUtils.isNotEmpty(superExecutionId)){
            processInstanceExecution.setSuperExecutionId(superExecutionId);
        }

        // The cast requires the definition to be a ProcessDefinitionEntityImpl; the process type
        // copied here is what later filters on processtype (BizFlow, AuditFlow, NoCodeFlow)
        // compare against.
        processInstanceExecution.setProcessType(((ProcessDefinitionEntityImpl)processDefinition).getType());

        // Needs to be after insert
        if (initiator != null) {
            // The starter link refers to this execution by id, which is why it is added only after
            // insert.
            getIdentityLinkEntityManager().addIdentityLink(processInstanceExecution, Long.valueOf(Long.parseLong(initiator)),
                    IdentityLinkType.STARTER);
        }

        if (getEventDispatcher().isEnabled()) {

            getEventDispatcher()
                    .dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_CREATED, processInstanceExecution));
        }

        return processInstanceExecution;
    }
    /**
     * Builds the localized instance name as billNo/key/version/scheme. When the scheme exists and
     * has a name, each supported language gets its own text: the scheme name in that language,
     * else its GLang entry, else its toString(). Without a named scheme a single LocaleString with
     * an empty scheme part is returned. Example: bill B001, key leave, version 3, scheme Default
     * gives B001/leave/3/Default.
     */
    private ILocaleString getProcessName(ProcessDefinitionEntity procDefEntity, Long schemeId, String billNo) {
        DynamicConfigSchemeEntity dc = Context.getCommandContext().getDynamicConfigSchemeEntityManager().findById(schemeId);
        String key= procDefEntity.getKey();
        String version=procDefEntity.getVersion();
        ILocaleString nameField = null;
        ILocaleString schemeName = null;
        // schemeName is assigned inside the condition so the per-language loop below can reuse it
        // without reading dc again.
        if (dc!=null && WfUtils.isNotEmpty(schemeName = dc.getName())) {
            nameField = new LocaleString();
            for (Lang lang : WfMultiLangUtils.getSupportLangs()) {
                String schemeNameStr = schemeName.get(lang.name());
                if (WfUtils.isEmpty(schemeNameStr)) {
                    schemeNameStr = WfUtils.isEmpty(schemeName.get("GLang")) ? schemeName.toString() : schemeName.get("GLang");
                }
                nameField.put(lang.name(), getFormattedName(billNo, key, version, schemeNameStr));
            }
        } else {
            nameField = new LocaleString(getFormattedName(billNo, key, version,""));
        }
        return nameField;
    }

    /**
     * Loads only the version and key fields of the definition, which are all the private overload
     * reads from it.
     */
    @Override
    public ILocaleString getProcessName(Long processDefinitionId, Long schemeId, String billNo) {
        ProcessDefinitionEntity def = Context.getCommandContext().getProcessDefinitionEntityManager().findById(processDefinitionId,String.format("%s,%s","version","key"));
        return getProcessName(def,schemeId,billNo);
    }

    /**
     * String.format turns a null argument into the text null, so a missing part shows up as null
     * between the slashes.
     */
    private String getFormattedName(String billNo, String key, String version, String scheme) {
        return String.format("%s/%s/%s/%s", billNo, key, version,scheme);
    }

    /**
     * Creates a non-scope child that copies identity, bill and organization fields from its
     * parent, is added to the parent's child collection, and is then inserted and announced. The
     * child's bill type and entry bill name are set only from a fresh WfUtils.getEntityProperties
     * lookup for the parent's entity number and business key; when that map is empty neither field
     * is set on the child.
     */
    @Override
    public ExecutionEntity createChildExecution(ExecutionEntity parentExecutionEntity) {
        ExecutionEntity childExecution = create();

        inheritCommonProperties(parentExecutionEntity, childExecution);

        childExecution.setParent(parentExecutionEntity);
        childExecution.setProcessDefinitionId(parentExecutionEntity.getProcessDefinitionId());
        childExecution.setProcessDefinitionKey(parentExecutionEntity.getProcessDefinitionKey());
        childExecution.setBillNo(parentExecutionEntity.getBillNo());
        childExecution.setMainOrgId(parentExecutionEntity.getMainOrgId());
        childExecution.setOrgViewId(parentExecutionEntity.getOrgViewId());
        childExecution.setName(parentExecutionEntity.getName());

        Long processInstanceId = parentExecutionEntity.getProcessInstanceId();
        // Example: a child of process instance 100 gets processInstanceId 100; when the parent
        // itself has no processInstanceId, its own id (say 100) is used instead.
        childExecution.setProcessInstanceId(processInstanceId != null ? processInstanceId : parentExecutionEntity.getId());

        childExecution.setScope(false);
        childExecution.setCurrentActInstId(parentExecutionEntity.getCurrentActInstId());
        String businessKey = parentExecutionEntity.getBusinessKey();
        String entityNumber = parentExecutionEntity.getEntityNumber();
        childExecution.setEntityNumber(entityNumber);
        childExecution.setBusinessKey(businessKey);
        //billType冗余
        String billType = parentExecutionEntity.getBillType();
        ILocaleString entityName = parentExecutionEntity.getEntraBillName();
        Map<String, Object> entityProperties = WfUtils.getEntityProperties(entityNumber, businessKey);
        if (!entityProperties.isEmpty()) {
            billType = (String) entityProperties.get("billType");
            if (WfUtils.isNotEmpty(billType)) {
                childExecution.setBillType(billType);
            }
            entityName = (LocaleString) entityProperties.get("entityName");
            if (WfUtils.isNotEmpty(entityName)) {
                childExecution.setEntraBillName(entityName);
            }
        }

        childExecution.setSchemeId(parentExecutionEntity.getSchemeId());
        childExecution.setTestingPlanId(parentExecutionEntity.getTestingPlanId());
        childExecution.setStartUserId(parentExecutionEntity.getStartUserId());
        childExecution.setStarUserNameFormat(parentExecutionEntity.getStarUserNameFormat());
        // The super-execution id is copied only when present, so a child inside a subprocess keeps
        // pointing at the execution that started that subprocess.
        if(WfUtils.isNotEmpty(parentExecutionEntity.getSuperExecutionId())) {
            childExecution.setSuperExecutionId(parentExecutionEntity.getSuperExecutionId());
        }
        childExecution.setProcessType(parentExecutionEntity.getProcessType());
        childExecution.setBizTraceNo(parentExecutionEntity.getBizTraceNo());
        // add child execution to parent
        parentExecutionEntity.addChildExecution(childExecution);

        // Insert the child execution
        insert(childExecution, false);
        // Logged after insert so the child's string form includes its assigned id.
        logger.debug(String.format("Child execution %s created with parent %s", childExecution, parentExecutionEntity.getId()));

        if (getEventDispatcher().isEnabled()) {

            getEventDispatcher()
                    .dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_CREATED, childExecution));
        }

        return childExecution;
    }

    /**
     * Creates a scope execution that runs processDefinition under superExecutionEntity. After
     * insert its own id becomes its processInstanceId, and the super execution records it as its
     * subprocess instance, which collectChildren and the cascading deletes later follow. The event
     * is dispatched only when a process engine configuration is present in Context.
     */
    @Override
    public ExecutionEntity createSubprocessInstance(ProcessDefinition processDefinition, ExecutionEntity superExecutionEntity, String businessKey) {
        ExecutionEntity subProcessInstance = create();

        inheritCommonProperties(superExecutionEntity, subProcessInstance);

        subProcessInstance.setProcessDefinitionId(processDefinition.getId());
        subProcessInstance.setProcessDefinitionKey(processDefinition.getKey());

        subProcessInstance.setSuperExecution(superExecutionEntity);
        // The root id is the super execution's root, so the subprocess and its caller share one
        // execution tree, the same tree findByIdAndFetchExecutionTree loads in one query.
        subProcessInstance.setRootProcessInstanceId(superExecutionEntity.getRootProcessInstanceId());
        subProcessInstance.setScope(true); // process instance is always a scope for all child executions
        subProcessInstance.setBusinessKey(businessKey);

        // Insert the subprocess instance.
        insert(subProcessInstance, false);
        logger.debug(String.format("Child execution %s created with super execution %s", subProcessInstance, superExecutionEntity.getId()));
        subProcessInstance.setProcessInstanceId(subProcessInstance.getId());
        superExecutionEntity.setSubProcessInstance(subProcessInstance);

        if (Context.getProcessEngineConfiguration() != null && Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {

            Context.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(
                    ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_CREATED, subProcessInstance));
        }
        return subProcessInstance;
    }

    /**
     * Shared start for child and subprocess creation: copies the counting flag when the parent is
     * a CountingExecutionEntity (the child is cast and must implement it too), copies the root
     * process instance id and marks the new execution active.
     */
    protected void inheritCommonProperties(ExecutionEntity parentExecutionEntity, ExecutionEntity childExecution) {
        // Inherits the 'count' feature to the child
        if (parentExecutionEntity instanceof CountingExecutionEntity) {
            CountingExecutionEntity countingParentExecutionEntity = (CountingExecutionEntity) parentExecutionEntity;
            ((CountingExecutionEntity) childExecution).setCountEnabled(countingParentExecutionEntity.isCountEnabled());
        }

        Long rootProcessInstanceId = parentExecutionEntity.getRootProcessInstanceId();
        childExecution.setRootProcessInstanceId(rootProcessInstanceId);

        childExecution.setActive(true);
    }

    /**
     * Collects the ids of rows with parentId 0 for this definition and deletes each as a process
     * instance; the ids are gathered first so the DataSet is closed before any deletion starts. A
     * null DataSet yields no ids. With cascade the definition's historic instances are removed
     * afterwards.
     */
    @Override
    public void deleteProcessInstancesByProcessDefinition(Long processDefinitionId, String deleteReason, boolean cascade) {
        List<Long> processInstanceIds = new ArrayList<>();
        QFilter filter1=new QFilter("processDefinitionId","=",processDefinitionId);
        QFilter filter2=new QFilter("parentId","=",0);
        QFilter[] filters={filter1,filter2};
        try (DataSet cc=QueryServiceHelper.queryDataSet(createAlgoKey(),getEntityName(),"id",filters,null)){
            if(cc!=null) {
                Iterator<Row> iter = cc.iterator();
                while (iter.hasNext()) {
                    processInstanceIds.add((Long) iter.next().get("id"));
                }
            }
        }
        // delete ALL process instances belonging to this definition
        for (Long processInstanceId : processInstanceIds) {
            deleteProcessInstance(processInstanceId, deleteReason, cascade);
        }
        if (cascade) {
            getHistoricProcessInstanceEntityManager().deleteHistoricProcessInstanceByProcessDefinitionId(processDefinitionId);
        }

    }

    @Override
    public void deleteProcessInstance(Long processInstanceId, String deleteReason, boolean cascade) {
        // deleteProcessInstance throws WFObjectNotFoundException for an unknown id instead of
        // returning quietly, unlike deleteProcessInstanceCascade, which stops only when the
        // execution has no process instance.
        ExecutionEntity execution = findById(processInstanceId);

        if (execution == null) {
            throw new WFObjectNotFoundException("No process instance found for id '" + processInstanceId + "'", ProcessInstance.class);
        }

        deleteProcessInstanceCascade(execution, deleteReason, cascade);
    }

    /**
     * Deletes one process instance bottom-up: subprocess instances first, then tasks, a cancelled
     * event, every collected child in reverse order, the execution itself, optionally its history,
     * and finally the process-end history record. A null deleteReason becomes
     * PROCESS_INSTANCE_DELETED.
     */
    protected void deleteProcessInstanceCascade(ExecutionEntity execution, String deleteReason, boolean deleteHistory) {

        if (deleteReason == null) {
            deleteReason = DeleteReason.PROCESS_INSTANCE_DELETED;
        }

        // delete sub processes
        for (ExecutionEntity subExecutionEntity : execution.getExecutions()) {
            // A multi-instance root does not start subprocesses itself; its own children do, so
            // one more level is searched there before recursing.
            if (subExecutionEntity.isMultiInstanceRoot()) {
                for (ExecutionEntity miExecutionEntity : subExecutionEntity.getExecutions()) {
                    if (miExecutionEntity.getSubProcessInstance() != null) {
                        deleteProcessInstanceCascade(miExecutionEntity.getSubProcessInstance(), deleteReason, deleteHistory);
                    }
                }
            } else {
                if (subExecutionEntity.getSubProcessInstance() != null) {
                    deleteProcessInstanceCascade(subExecutionEntity.getSubProcessInstance(), deleteReason, deleteHistory);
                }
            }
        }



        // delete tasks
        getTaskEntityManager().deleteTasksByProcessInstanceId(execution.getId(), deleteReason, deleteHistory);

        // dispatch the cancelled event
        if (getEventDispatcher().isEnabled()) {
            getEventDispatcher().dispatchEvent(
                    ActivitiEventBuilder.createCancelledEvent(execution.getProcessInstanceId(), execution.getProcessInstanceId(), null, deleteReason, execution.getBusinessKey()));
        }
        // Read before anything is deleted because the end record at the bottom needs this entity
        // and its endType variable after its children are gone.
        ExecutionEntity processInstanceExecutionEntity = execution.getProcessInstance();
        if (processInstanceExecutionEntity == null) {
            // 流程实例已不存在时不再继续删除
            return;
        }
        List<ExecutionEntity> childExecutions = collectChildren(execution.getProcessInstance());
        // Reverse of collectChildren's depth-first order so children are removed before their
        // parents. Example: collected [A, A1, B] with A1 under A deletes B, then A1, then A.
        for (int i = childExecutions.size() - 1; i >= 0; i--) {
            ExecutionEntity childExecutionEntity = childExecutions.get(i);
            // The transient flag is read by deleteDataForExecution and passed to every task being
            // deleted, then removed again so it does not outlive this delete.
            childExecutionEntity.setTransientVariable("processInstanceWithdrawDeleteExcution", true);
            deleteExecutionAndRelatedData(childExecutionEntity, deleteReason, false);

            childExecutionEntity.removeTransientVariable("processInstanceWithdrawDeleteExcution");
        }

        execution.setTransientVariable("processInstanceWithdrawDeleteExcution", true);

        // cancel is false for the instance and its children on this path.
        deleteExecutionAndRelatedData(execution, deleteReason, false);

        execution.removeTransientVariable("processInstanceWithdrawDeleteExcution");

        if (deleteHistory) {
            getHistoricProcessInstanceEntityManager().delete(execution.getId());
        }

        // endType is read from the instance's variables after its executions are deleted and
        // passed to recordProcessInstanceEnd.
        String endType = (String)processInstanceExecutionEntity.getVariable("endType");
        getHistoryManager().recordProcessInstanceEnd(processInstanceExecutionEntity.getId(), deleteReason, endType, null);

        processInstanceExecutionEntity.setDeleted(true);
    }

    @Override
    public void deleteExecutionAndRelatedData(ExecutionEntity executionEntity, String deleteReason, boolean cancel) {
        // Same as the four-argument form with cascade false, so history for variables and identity
        // links is kept.
        deleteExecutionAndRelatedData(executionEntity, deleteReason, cancel, false);
    }


    /**
     * Ends one execution in a fixed order: record the activity end, delete related data, clean
     * event logs for scopes, register the bill-execution cache cleanup, delete the row, then fire
     * PROCESS_DELETE for scopes. A null deleteReason becomes EXECUTION_DELETED.
     */
    @Override
    public void deleteExecutionAndRelatedData(ExecutionEntity executionEntity, String deleteReason, boolean cancel, boolean cascade) {
        if (deleteReason == null) {
            deleteReason = DeleteReason.EXECUTION_DELETED;
        }

        // Recorded before deleteDataForExecution marks the execution ended and inactive.
        getHistoryManager().recordActivityEnd(executionEntity, deleteReason);

        // Data related to this execution can be deleted
        deleteDataForExecution(executionEntity, deleteReason, cancel, cascade);

        logger.debug(String.format("deleteExecutionAndRelatedData executionId:[%s]businesskey[%s],deleteReason[%s]",executionEntity.getId(),executionEntity.getBusinessKey(),deleteReason));

        // Only scope executions (process and subprocess instances) get their event logs, queued
        // SQL cleanup and finish listener.
        if (executionEntity.isScope()) {
            deleteEventLogs(executionEntity);
        }

        if(executionEntity.isBillExecution()) {
            deleteBillExecution(executionEntity);
        }
        // Now delete the actual execution entity
        delete(executionEntity);

        // The event is fired after the row delete and carries a map holding deleteReason and the
        // entity, not the entity alone.
        if (getEventDispatcher().isEnabled() && executionEntity.isScope()) {
            Map<String,Object> params = new HashMap<>();
            params.put("deleteReason",deleteReason);
            params.put("executionEntity",executionEntity);
            getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.PROCESS_DELETE,params));
        }

    }

    /**
     * Registers a close listener that clears the cached executing-job entry for this bill's
     * business key and entity number once the command context closes; the values are copied into
     * final locals first because the listener runs later.
     */
    private void deleteBillExecution(ExecutionEntity executionEntity) {

        final String bk = executionEntity.getBusinessKey();
        final String em = executionEntity.getEntityNumber();
        logger.debug(String.format("deleteBillExecution businesskey[%s],entitynumber[%s]", bk, em));
        Context.getCommandContext().addCloseListener(new DefaultCommandContextCloseListener("upgradeWithdraw") {
            @Override
            public void closed(CommandContext commandContext) {
                super.closed(commandContext);
                WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(bk,em);
            }
        });
    }

    /**
     * Ends a process instance normally, with checks: an unknown id throws, an already deleted
     * instance returns at once. Then it deletes subprocesses of direct children, event-scope
     * children (with the default reason), remaining children that have not ended, and the instance
     * itself, fires PROCESS_COMPLETED and records the end with currentFlowElementId.
     */
    @Override
    public void deleteProcessInstanceExecutionEntity(Long processInstanceId, String currentFlowElementId, String deleteReason, boolean cascade, boolean cancel, boolean fireEvent) {
        ExecutionEntity processInstanceEntity = findById(processInstanceId);
        if (processInstanceEntity == null) {
            throw new WFObjectNotFoundException("No process instance found for id '" + processInstanceId + "'", ProcessInstance.class);
        }

        if(processInstanceEntity.isDeleted()) {
            // Already deleted earlier on, nothing more to do
            return;
        }

        // delete sub processes
        for (ExecutionEntity subExecutionEntity : processInstanceEntity.getExecutions()) {
            // Only direct children are checked for subprocess instances here, without the
            // multi-instance descent used in deleteProcessInstanceCascade.
            if (subExecutionEntity.getSubProcessInstance() != null) {
                deleteProcessInstanceCascade(subExecutionEntity.getSubProcessInstance(), deleteReason, cascade);
            }
        }

        // delete event scope executions
        for (ExecutionEntity childExecution : processInstanceEntity.getExecutions()) {
            if (childExecution.isEventScope()) {
                // Passing null lets deleteExecutionAndRelatedData fall back to EXECUTION_DELETED
                // for event-scope executions, whatever deleteReason the caller gave.
                deleteExecutionAndRelatedData(childExecution, null, false);
            }
        }

        // Runs after the event-scope deletions; children already deleted there are skipped by
        // collectChildren through their deleted flag.
        deleteChildExecutions(processInstanceEntity, deleteReason, cancel);

        deleteExecutionAndRelatedData(processInstanceEntity, deleteReason, cancel);

        if (getEventDispatcher().isEnabled()) {
            getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.PROCESS_COMPLETED, processInstanceEntity));
        }

        // endType is read from the instance variables and passed with currentFlowElementId to
        // recordProcessInstanceEnd.
        String endType = (String)processInstanceEntity.getVariable("endType");
        getHistoryManager().recordProcessInstanceEnd(processInstanceEntity.getId(), deleteReason, endType, currentFlowElementId);

        processInstanceEntity.setDeleted(true);
    }

    /**
     * Cleans up after a scope execution ends. It builds the entity numbers and business keys
     * involved (all converted bills for a BizFlow instance, else just this execution's own),
     * queues SQL deletions when the clean frame is off, clears the running-job cache for this
     * bill, and registers two close listeners, including ProcessInstanceFinishListener with those
     * lists and the clean-frame flag.
     */
    private void deleteEventLogs(ExecutionEntity processInstanceEntity){
        boolean useCleanFrame = WfConfigurationUtil.useCleanFrame();
        Long procInstId = processInstanceEntity.getProcessInstanceId();
        List<String> allEntityNumber = null;
        List<String> allPks = null;
        if (ModelType.BizFlow.name().equalsIgnoreCase(processInstanceEntity.getProcessType())){
            //业务流程从关联关系获取所有单据的实体和PK
            Map<String, List<String>> result = getExeConversionEntityManager().getAllConversionEntityNumberAndBusinesskeys(procInstId);
            // Each map entry contributes one entity number and all of its business keys, so both
            // lists grow in map iteration order and allPks can be longer than allEntityNumber.
            if (!WfUtils.isEmptyForMap(result)){
                allEntityNumber = new ArrayList<>(result.size());
                allPks = new ArrayList<>(result.size());
                for (Map.Entry<String, List<String>> entry: result.entrySet()){
                    allEntityNumber.add(entry.getKey());
                    allPks.addAll(entry.getValue());
                }
            }
        }
        // Fallback for non-BizFlow instances and for BizFlow instances with no conversions: the
        // lists hold just this execution's entity number and business key.
        if (allEntityNumber==null||allEntityNumber.isEmpty()){
            allEntityNumber=new ArrayList<>(1);
            allEntityNumber.add(processInstanceEntity.getEntityNumber());
        }
        if (allPks==null||allPks.isEmpty()){
            allPks=new ArrayList<>(1);
            allPks.add(processInstanceEntity.getBusinessKey());
        }
        // The SQL job, historic-variable, pre-computation and user-activity deletions below are
        // skipped when useCleanFrame is true; the flag is then handed to
        // ProcessInstanceFinishListener.
        if (!useCleanFrame){
            //删除job记录
            if (WfConfigurationUtil.isDirectlyClearJob()) {
                // One parameter row per business key is queued on the job manager, removing only
                // completed or errored job records; the second constructor argument is passed as
                // given.
                BatchSQLInfo jobinfo = new BatchSQLInfo("DELETE FROM T_WF_JOBRECORD WHERE FSTATE in ('completed','errored') AND FBUSINESSKEY = ?", Integer.valueOf(50));
                for (String pk:allPks){
                    jobinfo.addParam(new Object[]{pk});
                }
                getJobEntityManager().addBatchSQLInfo(jobinfo);
            }
            //删除历史变量记录
            StringBuilder deleteHivarinstSql = new StringBuilder();
            deleteHivarinstSql.append("DELETE FROM t_wf_hivarinst WHERE FPROCINSTID = ? and fname not in (");
            String keepFields = WfConfigurationUtil.getKeepFieldsInVariable();
            // Configured variable names to keep are quoted into the not-in list. Example: keep
            // fields a,b produce ... fname not in ('a','b'). Empty segments are skipped, so a
            // value like ,, adds nothing.
            for (String i : keepFields.split("\\,")) {
                if (WfUtils.isNotEmpty(i)) {
                    deleteHivarinstSql.append('\'').append(i).append('\'').append(',');
                }
            }
            // When no name was appended the text does not end with a comma and nothing is queued,
            // so no historic variables are removed for this instance on that path.
            if(deleteHivarinstSql.toString().endsWith(",")){
                // The trailing comma is dropped and the list closed before the statement is queued
                // with the execution id as its single parameter.
                BatchSQLInfo hivarinst= new BatchSQLInfo(deleteHivarinstSql.subSequence(0,deleteHivarinstSql.length()-1) + ")",100);
                hivarinst.addParam(new Object[]{processInstanceEntity.getId()});
                logger.debug("执行sql:"+deleteHivarinstSql+")");
                getHistoricVariableInstanceEntityManager().addBatchSQLInfo(hivarinst);
            }
            //删除预计算信息
            PreComputorHelper.deleteInstanceByProcInstId(processInstanceEntity.getProcessInstanceId());
            //删除用户活动实例日志
            getHiUserActInstEntityManager().deleteByFilters(new QFilter[]{new QFilter("proInstId","=",processInstanceEntity.getProcessInstanceId())});
        }

        //把锁住的当前单据相关的job缓存清除
        WfCacheHelper.removeExecutingJobOfCurrentBusiness(processInstanceEntity.getBusinessKey(), processInstanceEntity.getEntityNumber());
        //命令上下文关闭时删除缓存
        final String bk = processInstanceEntity.getBusinessKey();
        // Copied into final locals so the anonymous listener can still read them after this method
        // returns.
        final String em = processInstanceEntity.getEntityNumber();
        logger.debug(String.format("deleteEventLogs businesskey[%s],entitynumber[%s]", bk, em));
        // This listener clears the cached executing-job entry when the command context closes,
        // after the immediate cache removal just above.
        Context.getCommandContext().addCloseListener(new DefaultCommandContextCloseListener("upgradeWithdraw") {
            @Override
            public void closed(CommandContext commandContext) {
                super.closed(commandContext);
                WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(bk,em);
                logger.debug(String.format("removeExecutingJobGYEntityOfCurrentBusiness businesskey[%s],entitynumber[%s]", bk, em));
            }
        });

        Context.getCommandContext().addCloseListener(new ProcessInstanceFinishListener(processInstanceEntity, allEntityNumber, allPks,useCleanFrame));
    }

    /**
     * Deletes every descendant collected by collectChildren, deepest first, skipping those already
     * ended. Example: collected [A, A1, S, B] deletes B, S, A1, A in that order.
     */
    @Override
    public void deleteChildExecutions(ExecutionEntity executionEntity, String deleteReason, boolean cancel) {
        // The children of a multi instance body can also have children, so deletion needs to be cascaded
        List<? extends ExecutionEntity> childExecutions = collectChildren(executionEntity);
        for (int i = childExecutions.size() - 1; i >= 0; i--) {
            ExecutionEntity childExecutionEntity = childExecutions.get(i);

            // executions that have already ended are skipped
            if (!childExecutionEntity.isEnded()) {
                deleteExecutionAndRelatedData(childExecutionEntity, deleteReason, cancel);
            }
        }
    }

    /**
     * Removes rows whose parentId matches through deleteByFilters; unlike deleteChildExecutions it
     * works one level deep and calls none of the task, variable or job cleanup in this class.
     */
    @Override
    public void deleteChildrenExecutions(Long parentExecutionId) {
        QFilter[] filters={new QFilter("parentId","=",parentExecutionId)};
        deleteByFilters(filters);
    }

    /**
     * Depth-first, pre-order list of all non-deleted descendants, including subprocess instances
     * and their trees.
     */
    @Override
    public List<ExecutionEntity> collectChildren(ExecutionEntity executionEntity) {
        List<ExecutionEntity> childExecutions = new ArrayList<>();
        collectChildren(executionEntity,childExecutions);
        return childExecutions;
    }

    /**
     * Recursion over the in-memory tree: each non-deleted child is added and then walked, and
     * afterwards the execution's subprocess instance is added and walked. Example: root R with
     * children A (child A1, subprocess S) and B gives [A, A1, S, B]. A deleted child hides its
     * whole subtree.
     */
    protected void collectChildren(ExecutionEntity executionEntity, List<ExecutionEntity> collectedChildExecution) {
        List<ExecutionEntity> childExecutions = (List<ExecutionEntity>) executionEntity.getExecutions();
        if (childExecutions != null && childExecutions.size() > 0) {
            for (ExecutionEntity childExecution : childExecutions) {
                if (!childExecution.isDeleted()) {
                    collectedChildExecution.add(childExecution);
                    collectChildren(childExecution, collectedChildExecution);
                }
            }
        }

        ExecutionEntity subProcessInstance = executionEntity.getSubProcessInstance();
        if (subProcessInstance != null && !subProcessInstance.isDeleted()) {
            collectedChildExecution.add(subProcessInstance);
            collectChildren(subProcessInstance, collectedChildExecution);
        }
    }

    /**
     * Walks upward from the execution itself, using the parent and, at the top of a subprocess,
     * the super execution, and returns the first scope met; null if none is found before the chain
     * ends.
     */
    @Override
    public ExecutionEntity findFirstScope(ExecutionEntity executionEntity) {
        ExecutionEntity currentExecutionEntity = executionEntity;
        while (currentExecutionEntity != null) {
            if (currentExecutionEntity.isScope()) {
                return currentExecutionEntity;
            }
            ExecutionEntity parentExecutionEntity = currentExecutionEntity.getParent();
            if (parentExecutionEntity == null) {
                parentExecutionEntity = currentExecutionEntity.getSuperExecution();
            }
            currentExecutionEntity = parentExecutionEntity;
        }
        return null;
    }

    /**
     * Same upward walk as findFirstScope, stopping at the first multi-instance root, with null
     * when the chain ends without one.
     */
    @Override
    public ExecutionEntity findFirstMultiInstanceRoot(ExecutionEntity executionEntity) {
        ExecutionEntity currentExecutionEntity = executionEntity;
        while (currentExecutionEntity != null) {
            if (currentExecutionEntity.isMultiInstanceRoot()) {
                return currentExecutionEntity;
            }
            ExecutionEntity parentExecutionEntity = currentExecutionEntity.getParent();
            if (parentExecutionEntity == null) {
                parentExecutionEntity = currentExecutionEntity.getSuperExecution();
            }
            currentExecutionEntity = parentExecutionEntity;
        }
        return null;
    }

    /**
     * Removes the data hanging off one execution after marking it ended and inactive. When
     * relationship counts are off every kind is looked up; when on, a kind is looked up only if
     * its counter is above zero. Example: counting enabled with taskCount 0 skips the task query
     * entirely.
     */
    @Override
    public void deleteDataForExecution(ExecutionEntity executionEntity, String deleteReason, boolean cancel, boolean cascade) {
        executionEntity.setEnded(true);
        executionEntity.setActive(false);

        boolean enableExecutionRelationshipCounts = isExecutionRelatedEntityCountEnabled(executionEntity);

        // Identity links belong to the process instance execution
        if (executionEntity.getId().equals(executionEntity.getProcessInstanceId())
                && (!enableExecutionRelationshipCounts || (enableExecutionRelationshipCounts && ((CountingExecutionEntity) executionEntity).getIdentityLinkCount() > 0))) {
            // delete identity links from runtime table
            IdentityLinkEntityManager identityLinkEntityManager = getIdentityLinkEntityManager();

            HistoricIdentityLinkEntityManager hisIdntifyMgr = getProcessEngineConfiguration().getHistoricIdentityLinkEntityManager();
            Collection<IdentityLinkEntity> identityLinks = identityLinkEntityManager.findIdentityLinksByProcessInstanceId(executionEntity.getProcessInstanceId());
            for (IdentityLinkEntity identityLink : identityLinks) {
                identityLinkEntityManager.delete(identityLink);
                if (cascade) {
                    // delete identity links from history
                    hisIdntifyMgr.delete(identityLink.getId());
                }
            }
        }

        // Only this execution's local variables are removed, and only those that are
        // VariableInstanceEntity objects; with cascade their history rows go too.
        if (!enableExecutionRelationshipCounts || (enableExecutionRelationshipCounts && ((CountingExecutionEntity) executionEntity).getVariableCount() > 0)) {
            Collection<VariableInstance> executionVariables = executionEntity.getVariableInstancesLocal().values();
            VariableInstanceEntityManager variableInstanceEntityManager = getVariableInstanceEntityManager();
            for (VariableInstance variableInstance : executionVariables) {
                if(variableInstance instanceof VariableInstanceEntity) {
                    VariableInstanceEntity variableInstanceEntity = (VariableInstanceEntity) variableInstance;
                    variableInstanceEntityManager.delete(variableInstanceEntity);
                    if (cascade) {
                        // delete variables from history
                        getHistoricVariableInstanceEntityManager().delete(variableInstanceEntity.getId());
                    }
                }

            }
        }

        if (!enableExecutionRelationshipCounts || (enableExecutionRelationshipCounts && ((CountingExecutionEntity) executionEntity).getTaskCount() > 0)) {
            TaskEntityManager taskEntityManager = getTaskEntityManager();
            Collection<TaskEntity> tasksForExecution = taskEntityManager.findTasksByExecutionId(executionEntity.getId());
			// The flag set by deleteProcessInstanceCascade is copied onto each task only while it
			// is being deleted and removed right after.
			Object de = executionEntity.getTransientVariable("processInstanceWithdrawDeleteExcution");
            for (TaskEntity taskEntity : tasksForExecution) {
                if(de != null && (boolean)de)
					taskEntity.setTransientVariable("processInstanceWithdrawDeleteExcution", de);
                Context.getCommandContext().getTaskHelper().deleteTaskEntity(taskEntity, deleteReason, cascade, cancel);
                taskEntity.removeTransientVariable("processInstanceWithdrawDeleteExcution");
            }
        }



        if (!enableExecutionRelationshipCounts || (enableExecutionRelationshipCounts && ((CountingExecutionEntity) executionEntity).getTimerJobCount() > 0)) {
            TimerJobEntityManager timerJobEntityManager = getTimerJobEntityManager();
            Collection<TimerJobEntity> timerJobsForExecution = timerJobEntityManager.findJobsByExecutionId(executionEntity.getId());
            // Timer jobs are removed only when no TIMEJOB lock exists for this execution id; the
            // lock is taken first and released when the command context closes, so a concurrent
            // delete of the same execution skips this block.
            if (timerJobsForExecution!=null&&timerJobsForExecution.size()>0&&!WfCacheHelper.hasJobLock("TIMEJOB", String.valueOf(executionEntity.getId()))) {
                updateFailedLockJobCache("TIMEJOB", String.valueOf(executionEntity.getId()));
                // Jobs that RuntimeUtil.isNeedToRemoveFailedJob accepts are left in place; the
                // others are deleted with a JOB_CANCELED event built from handler type and
                // configuration.
                for (TimerJobEntity job : timerJobsForExecution) {
                    //满足条件的定时任务不删除
                    if (RuntimeUtil.isNeedToRemoveFailedJob(job.getJobHandlerType(), job.getJobHandlerConfiguration()))
                        continue;
                    timerJobEntityManager.delete(job);
                    if (getEventDispatcher().isEnabled()) {

                        getEventDispatcher()
                                .dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(ActivitiEventType.JOB_CANCELED,
                                        job.getJobHandlerType(), job.getJobHandlerConfiguration(), job));
                    }
                }
            }
        }

        if (!enableExecutionRelationshipCounts || (enableExecutionRelationshipCounts && ((CountingExecutionEntity) executionEntity).getSuspendedJobCount() > 0)) {
            SuspendedJobEntityManager suspendedJobEntityManager = getSuspendedJobEntityManager();
            Collection<SuspendedJobEntity> suspendedJobsForExecution = suspendedJobEntityManager.findJobsByExecutionId(executionEntity.getId());
            for (SuspendedJobEntity job : suspendedJobsForExecution) {
                suspendedJobEntityManager.delete(job);
                if (getEventDispatcher().isEnabled()) {

                    getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.JOB_CANCELED, job));
                }
            }
        }

        if (!enableExecutionRelationshipCounts || (enableExecutionRelationshipCounts && ((CountingExecutionEntity) executionEntity).getDeadLetterJobCount() > 0)) {
            DeadLetterJobEntityManager deadLetterJobEntityManager = getDeadLetterJobEntityManager();
            Collection<DeadLetterJobEntity> deadLetterJobsForExecution = deadLetterJobEntityManager.findJobsByExecutionId(executionEntity.getId());
            // Uses its own DEADJOB lock with the same take-then-release-on-close pattern as the
            // timer jobs above.
            if (deadLetterJobsForExecution!=null&&deadLetterJobsForExecution.size()>0&&!WfCacheHelper.hasJobLock("DEADJOB", String.valueOf(executionEntity.getId()))) {
                updateFailedLockJobCache("DEADJOB", String.valueOf(executionEntity.getId()));
                // Unlike timer jobs, accepted dead-letter jobs are first copied into failed-job
                // records and then deleted like the rest.
                for (DeadLetterJobEntity job : deadLetterJobsForExecution) {
                    //删除前记录失败任务
                    if (RuntimeUtil.isNeedToRemoveFailedJob(job.getJobHandlerType(), job.getJobHandlerConfiguration())) {
                        getFailedJobEntityManager().createFailedJobByDeadLetterJob(job);
                    }
                    deadLetterJobEntityManager.delete(job);
                    if (getEventDispatcher().isEnabled()){
                        getEventDispatcher().dispatchEvent(ActivitiEventBuilder
                                .createEntityEvent(ActivitiEventType.JOB_CANCELED, job));
                    }
                }
            }
        }

        if (!enableExecutionRelationshipCounts || (enableExecutionRelationshipCounts && ((CountingExecutionEntity) executionEntity).getEventSubscriptionCount() > 0)) {
            EventSubscriptionEntityManager eventSubscriptionEntityManager = getEventSubscriptionEntityManager();
            List<EventSubscriptionEntity> eventSubscriptions = eventSubscriptionEntityManager.findEventSubscriptionsByExecution(executionEntity.getId());
            for (EventSubscriptionEntity eventSubscription : eventSubscriptions) {
                eventSubscriptionEntityManager.delete(eventSubscription);
            }
        }
        // Dynamic resources are looked up with the execution id as the process instance id and are
        // removed without any counter check.
        DynamicResourceEntityManager dynamicResourceEntityManager=getDynamicResourceEntityManager();
        List<DynamicResourceEntity> dynResources = dynamicResourceEntityManager.findByProcessInstanceId(executionEntity.getId());
        for(DynamicResourceEntity dynResource : dynResources) {
            dynamicResourceEntityManager.delete(dynResource);
        }
    }

    /**
     * Puts a job lock for this type and execution id and registers a listener that removes it on
     * either a normal close or a close failure, so the lock lasts exactly for the current command.
     */
    private void updateFailedLockJobCache(final String type, final String executionId) {
     WfCacheHelper.putJobLock(type, executionId);
        getCommandContext().addCloseListener(new DefaultCommandContextCloseListener("FailedJob") {
            @Override
            public void closed(final CommandContext commandContext) {
                WfCacheHelper.removeJobLock(type, executionId);
            }

            @Override
            public void closeFailure(final CommandContext commandContext) {
                WfCacheHelper.removeJobLock(type, executionId);
            }
        });
    }

    /**
     * Returns the id of one execution row carrying this business key, or null when the key is
     * empty or no row exists; any execution row qualifies, not only process instances.
     */
    @Override
    public String inProcess(String businessKey) {
        String processInstanceId = null;
        if (WfUtils.isNotEmpty(businessKey)) {
            String sql = "select top 1 fid from t_wf_execution where fbusinessKey = ?";
            processInstanceId = DB.query(DBRoute.workflow, sql, new Object[]{businessKey}, new ResultSetHandler<String>() {
                @Override
                public String handle(ResultSet rs) throws Exception {
                    if (rs.next()) {
                        return rs.getString("FID");
                    }
                    return null;
                }
            });
        }
        return processInstanceId;
    }

    /**
     * Returns the distinct business keys of scope rows among the given keys, in the order first
     * seen. An empty selectFileds falls back to getSelectFields(); businessKeys must not be null
     * since it is converted to an array.
     */
    @Override
    public List<String> getInProcessBusinessKeys(List<String> businessKeys, String selectFileds) {

        selectFileds = WfUtils.isEmpty(selectFileds) ? getSelectFields() : selectFileds;
        EntityQueryBuilder qb = createQueryBuilder().addFilter("businessKey","in",businessKeys.toArray(new String[businessKeys.size()]))
                                                .addFilter("scope","=",Character.valueOf('1'))
                                                .setSelectFields(selectFileds);
        List<ExecutionEntity> entitys = findByQueryBuilder(qb);
        List<String> businesskeys = new ArrayList<>();
        for (ExecutionEntity e : entitys) {
            String businesskey = e.getBusinessKey();
            if (!businesskeys.contains(businesskey)) {
                businesskeys.add(businesskey);
            }
        }
        return businesskeys;
    }

    @Override
    public void updateProcessInstanceLockTime(Long processInstanceId) {
    }

    @Override
    public void clearProcessInstanceLockTime(Long processInstanceId) {
    }

    /**
     * Only a process-instance execution with a non-null new key is changed: the key is set, the
     * history copy updated and ENTITY_UPDATED fired; the return value is then the new key, and
     * null in every other case.
     */
    @Override
    public String updateProcessInstanceBusinessKey(ExecutionEntity executionEntity, String businessKey) {
        String oldBusinessKey = null;
        if (executionEntity.isProcessInstanceType() && businessKey != null) {
            executionEntity.setBusinessKey(businessKey);
            getHistoryManager().updateProcessBusinessKeyInHistory(executionEntity);
            if (getEventDispatcher().isEnabled()) {
                getEventDispatcher()
                        .dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_UPDATED, executionEntity));
            }
            return businessKey;
        }
        return oldBusinessKey;
    }

    /**
     * Marks an execution and, recursively, all its child executions inactive: tasks are
     * deactivated and updated, jobs are moved to suspended jobs and deactivated, then the
     * execution is recorded in history with execution type FROZEN. Children are handled before the
     * parent's history record.
     */
    @Override
    public void freezeExecutionAndRelatedData(ExecutionEntity executionEntity, String deleteReason) {
        executionEntity.setActive(false);

        boolean enableExecutionRelationshipCounts = isExecutionRelatedEntityCountEnabled(executionEntity);

        // Current tasks
        if (!enableExecutionRelationshipCounts || (enableExecutionRelationshipCounts && ((CountingExecutionEntity) executionEntity).getTaskCount() > 0)) {
            TaskEntityManager taskEntityManager = getTaskEntityManager();
            Collection<TaskEntity> tasksForExecution = taskEntityManager.findTasksByExecutionId(executionEntity.getId());
            for (TaskEntity taskEntity : tasksForExecution) {
                taskEntity.setActive(false);
                taskEntityManager.update(taskEntity);
            }
        }

        if (!enableExecutionRelationshipCounts || (enableExecutionRelationshipCounts && ((CountingExecutionEntity) executionEntity).getJobCount() > 0)) {
            // Current jobs
            JobEntityManager jobEntityManager = getJobEntityManager();
            JobManager jobManager = getJobManager();

            Collection<JobEntity> jobsForExecution = jobEntityManager.findJobsByExecutionId(executionEntity.getId());
            if (jobsForExecution != null && jobsForExecution.size() > 0) {
                for (JobEntity job : jobsForExecution) {
                    SuspendedJobEntity suspendedJobEntity = jobManager.moveJobToSuspendedJob(job);
                    // moveJobToSuspendedJob may return null; such jobs are skipped instead of
                    // marked inactive.
                    if (suspendedJobEntity != null) {
                        suspendedJobEntity.setActive(false);
                    }
                }
            }
        }

        // Child executions
        List<ExecutionEntity> childExecutions = findChildExecutionsByParentExecutionId(executionEntity.getId());
        for (ExecutionEntity childExecution : childExecutions) {
            freezeExecutionAndRelatedData(childExecution, deleteReason);
        }
        Context.getProcessEngineConfiguration()
                .getHistoryManager()
                .recordActivityExecutionType(executionEntity, HistoryConstants.EXECUTION_TYPE_FROZEN, "FROZEN");
    }

    /**
     * Returns the execution from the entity cache when present. Otherwise one SQL statement loads
     * every row of the tree that shares the given execution's root, and the matching entity is
     * returned, or null when the id is not among them. The column list here is shorter than
     * getSelectFields().
     */
    protected ExecutionEntity findByIdAndFetchExecutionTree(Long executionId) {
        ExecutionEntity cachedEntity = getEntityCache().findInCache(getManagedEntityClass(),executionId);
        if (cachedEntity != null) {
            return cachedEntity;
        }
        String sql="select FID,FPROCINSTID,FBUSINESSKEY,FPARENTID,FPROCDEFID,FSUPEREXEC,FROOTPROCINSTID,FACTID,FISACTIVE,FISCONCURRENT,FISSCOPE,FISEVENTSCOPE,FISMIROOT,FSUSPENSIONSTATE,FCACHEDENTSTATE," +
                "FSTARTUSERID,FLOCKTIME,FISCOUNTENABLED,FEVTSUBSCRCOUNT,FTASKCOUNT,FJOBCOUNT,FTIMERJOBCOUNT,FSUSPJOBCOUNT,FDEADLETTERJOBCOUNT,FVARCOUNT," +
                "FIDLINKCOUNT,FENTITYNUMBER,FACTINSTID,FTASKID,FCREATEDATE,FMODIFYDATE,FMAINORGID,FSCHEMEID  from t_wf_execution where fRootProcInstId = (select fRootProcInstId from t_wf_execution where fId = ?)";
        List<ExecutionEntity> executionEntities = findEntityBySQLFilter(sql,new Object[]{executionId});
        for (ExecutionEntity executionEntity :executionEntities) {
            if(executionId.equals(executionEntity.getId())) {
                return executionEntity;
            }
        }
        return null;
    }

    /**
     * Applies a suspension state to a process instance and everything under it: the instance, its
     * other executions, its tasks, and its jobs. Activating reactivates suspended jobs; any other
     * state moves timer jobs and normal jobs to suspended. A missing id or a non-instance
     * execution throws before anything changes.
     */
    @Override
    public void setProcessInstanceState(Long processInstanceId, SuspensionState newState) {

        ExecutionEntity executionEntity = findById(processInstanceId);

        if (executionEntity == null) {
            throw new WFObjectNotFoundException("Cannot find processInstance for id '" + processInstanceId + "'.", Execution.class);
        }

        if (!executionEntity.isProcessInstanceType()) {
            throw new WFEngineException("Cannot set suspension state for execution '" + processInstanceId + "': not a process instance.");
        }

        SuspensionState.SuspensionStateUtil.setSuspensionState(executionEntity, newState);
        update(executionEntity, false);



        // All child executions
        Collection<ExecutionEntity> childExecutions = findChildExecutionsByProcessInstanceId(processInstanceId);
        for (ExecutionEntity childExecution : childExecutions) {
            // findChildExecutionsByProcessInstanceId returns the instance row too, so it is
            // skipped to avoid a second update.
            if (!childExecution.getId().equals(processInstanceId)) { // Already updated parent
                SuspensionState.SuspensionStateUtil.setSuspensionState(childExecution, newState);
                update(childExecution, false);
            }
        }

        // All tasks
        List<TaskEntity> tasks = getTaskEntityManager().findTasksByProcessInstanceId(processInstanceId);
        for (TaskEntity taskEntity : tasks) {
            SuspensionState.SuspensionStateUtil.setSuspensionState(taskEntity, newState);
            getTaskEntityManager().update(taskEntity, false);
        }

        // Compared by reference with ManagementConstants.ACTIVE, so newState must be that exact
        // constant for the activate branch.
        if (newState == ManagementConstants.ACTIVE) {
            // All suspended jobs
            List<SuspendedJobEntity> suspendedJobs = getSuspendedJobEntityManager().findJobsByProcessInstanceId(processInstanceId);
            for (SuspendedJobEntity suspendedJob : suspendedJobs) {
                getJobManager().activateSuspendedJob(suspendedJob);
            }
        } else {
            // All timer jobs
            List<TimerJobEntity> timerJobs = getTimerJobEntityManager().findJobsByProcessInstanceId(processInstanceId);
            for (TimerJobEntity timerJob : timerJobs) {
                getJobManager().moveJobToSuspendedJob(timerJob);
            }

            // All normal jobs
            List<JobEntity> jobs = getJobEntityManager().findJobsByProcessInstanceId(processInstanceId);
            for (JobEntity job : jobs) {
                getJobManager().moveJobToSuspendedJob(job);
            }
        }


    }

    /**
     * Builds one page of top-level active instances created by uid for the apply list. A SQL query
     * returns top start+limit rows with localized columns; the rows are sliced with start and
     * limit, filled with duration, URL and initiator, enriched from task and participant rows, and
     * finally given readable handler and initiator names. The result is a clone of the page
     * collection refilled in query order.
     */
    @Override
    public DynamicObjectCollection getRootProinstancesByStartuserid(String uid, String billType,String entityNumber,int start, int limit,String filterSql,List<Object> paramsList,String orderBy) {
        String lang = RequestContext.get().getLang().toString();
        //实例下最新的申请任务
        Map<String, DynamicObject> proinstMap = new LinkedHashMap<>();
        Set<Long> userIds = new HashSet<>();
        StringBuilder proinstIdsSB = new StringBuilder();

        String masterTableAlias="a";
        String multiLangTableAlias="b";
        String entraBillNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_execution", masterTableAlias, multiLangTableAlias, "fentrabillname", "entrabillnameshow", "entrabillname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_execution", masterTableAlias, multiLangTableAlias, "fsubject", "subjectshow", "subject");
        String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_execution", masterTableAlias, multiLangTableAlias, "factivityname", "activitynameshow", "activityname");
        String presentassigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_execution", masterTableAlias, multiLangTableAlias,"fpresentassignee",  "presentassignee","presentassignee");

        // A non-empty thread-local value adds a processtype condition and is itself the bound
        // parameter for it.
        String noCodeFlow = ThreadLocalVariables.get();
        // Several selected columns reuse fbusinessKey or FACTID only to reserve fields (url, text,
        // category, initiator, userImgUrl, handletime, totalhandleduration) that are overwritten
        // later. filterSql and orderBy are pasted into the statement, and filterSql's own
        // placeholders are bound from paramsList.
        String sql="SELECT top "+(start+limit)+" a.fid id, a.fprocinstid procinstid,"
                +entraBillNameSQL+","
                +subjectSQL+","
                +presentassigneeSQL+","
                +"a.fbillno billno,a.ftaskid taskid,a.fentitynumber entityNumber,a.fprocdefid procdefid,a.factid activityId," +
                "a.FSUSPENSIONSTATE suspensionstate,a.fcreatedate createdate,a.fbusinessKey businessKey,a.fprocesstype processtype," +
                "a.fbusinessKey url,"+activityNameSQL +",a.FACTID totalhandleduration,a.FACTID handletime," +
                "a.FSTARTUSERID startUserId,a.fbusinessKey initiatorId,a.fbusinessKey \"text\",a.fbusinessKey category," +
                "a.FPROCINSTID processinstanceid,a.fbusinessKey initiator,a.fpriorityshow priorityshow,a.fbusinessKey userImgUrl " +
                "FROM t_wf_execution a " +
                "LEFT JOIN t_wf_execution_l b ON a.FID = b.FID AND b.FLOCALEID = ? "+
                "WHERE a.FPARENTID = 0 AND a.FSUPEREXEC = 0 AND a.FISACTIVE = '1' "+
                " AND b.FLOCALEID = ? "+
                (WfUtils.isEmpty(entityNumber) ? "" : " AND a.fentitynumber=? ")
                +" And a.fcreatorid = ? "
                +(WfUtils.isEmpty(billType) ? "" : " AND a.fbilltype=? ")
                +(WfUtils.isEmpty(noCodeFlow) ? "" : " and a.fprocesstype = ? ")+" "
                +(WfUtils.isEmpty(filterSql) ? "" : filterSql)
                +"ORDER BY "
                + (WfUtils.isEmpty(orderBy) ? "" :  orderBy+",")
                +" a.FCREATEDATE DESC";

        // Parameters are added in placeholder order: locale twice, entity number if present, uid,
        // bill type if present, the process type if present, then paramsList. uid must parse as a
        // long.
        List<Object> params = new ArrayList<>();
        ResManager.loadKDString("小时","ExecutionEntityManagerImpl_1","bos-wf-engine");
        params.add(lang);
        params.add(lang);
        if(WfUtils.isNotEmpty(entityNumber)){
            params.add(entityNumber);
        }
        params.add(Long.valueOf(uid));
        if(WfUtils.isNotEmpty(billType)){
            params.add(billType);
        }
        if(WfUtils.isNotEmpty(noCodeFlow)){
            params.add(noCodeFlow);
        }
        params.addAll(paramsList);
        try(DataSet ds= DB.queryDataSet("WfTaskCenter.getMyApplyData",DBRoute.workflow,sql,params.toArray())) {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds,start,limit);
            for(DynamicObject o :ret){
                Date date = o.getDate("createdate");
                if (date != null){
                    // Elapsed time since creation, formatted by WfUtils.formatTime, is stored in
                    // handletime.
                    long totalDuration = WfUtils.now().getTime() - date.getTime();
                    String totalHour = WfUtils.formatTime(totalDuration);
                    o.set("handletime", totalHour);
                }
                String url=MessageServiceUtil.buildWebPageForAuditTaskUrl(o.getLong("procinstid"),"toApply",o.getString("businessKey"));
                o.set("url",url);
                long startUserId = o.getLong("startUserId");
                o.set(INITIATORID,WfUtils.isNotEmpty(startUserId)?startUserId:0L);
                //挂起状态
                if(ManagementConstants.SUSPENDED.getStateCode().equals(o.get("suspensionState"))){
                    o.set("text", ResManager.loadKDString("已挂起","ExecutionEntityManagerImpl_2","bos-wf-engine"));
                }else{
                    proinstIdsSB.append(o.get(PROCESSINSTANCEID)).append(',');
                }
                if (WfUtils.isNotEmpty(startUserId)){
                    userIds.add(startUserId);
                }
                // Keyed by the process instance id as a string, the same form used to look rows up
                // from the task query below.
                proinstMap.put(o.getLong(PROCESSINSTANCEID)+"",o);
            }

            //查询任务状态
            if (proinstIdsSB.length()>0){
                // The IN list is concatenated from Long values taken from the page rows, with the
                // trailing comma removed.
                String inProinstIds = "(" + proinstIdsSB.substring(0,proinstIdsSB.length()-1) + ")";
                String sqlForUser = "SELECT a.FUSERID userId,b.FPROCINSTID procinstId,b.fcategory category,b.fhandlestate handlestate from t_wf_task b LEFT JOIN t_wf_participant a ON a.FTASKID = b.FID WHERE b.FPROCINSTID in "+inProinstIds;
                try (DataSet dataSet = DB.queryDataSet("wf.wf_task.queryGridData", DBRoute.workflow, sqlForUser, null)){
                    Iterator<Row> iter = dataSet.iterator();
                    while (iter.hasNext()) {
                        Row r = iter.next();
                        Long proinst =  r.getLong("procinstId");
                        Long userId =  r.getLong("userId");
                        String category =  r.getString("category");
                        // For SSCApprove tasks the text becomes a state label from the task's
                        // handle state; otherwise participant user ids accumulate comma-separated
                        // in text, and rows without a user are skipped. Example: participants 1001
                        // and 1002 give text 1001,1002.
                        if (WfUtils.isNotEmpty(proinst)){
                            DynamicObject applyTask = proinstMap.get(proinst.toString());
                            applyTask.set("category",category);
                            if ("SSCApprove".equals(category)){
                                applyTask.set("text", String.format(ResManager.loadKDString("共享审批%s","ExecutionEntityManagerImpl_3","bos-wf-engine"), GraphCodecUtils.getSSCStateName(String.valueOf(r.get("handlestate")))));
                            }else{

                                if(!WfUtils.isEmpty(userId)) {
                                    if (WfUtils.isEmptyString(applyTask.get("text"))) {
                                        applyTask.set("text", userId);
                                    } else {
                                        String text = applyTask.get("text").toString() + "," + userId;
                                        applyTask.set("text", text);
                                    }
                                } else{
                                	continue;
                                }
                            }
                            proinstMap.put(proinst.toString(),applyTask);
                        //拼装任务处理者名
                            userIds.add(userId);
                            if(applyTask != null){
                                long inititor = applyTask.getLong(INITIATORID);
                                // The initiator's id is also queued for name lookup when it is
                                // positive and differs from the participant.
                                if(inititor > 0 && !Long.valueOf(inititor).equals(userId)){
                                    userIds.add(inititor);
                                }
                            }

                        }
                    }
                }
            }


            if (!userIds.isEmpty()){
                //拼装任务处理者名
                Map<String,UserInfo> userInfo = ProcessAssistantUtil.queryUserInfos(userIds);

                UserInfo user = null;
                for (DynamicObject m : proinstMap.values()){
                    // An empty text means no task handler was found and the row is labeled as
                    // running.
                    if (WfUtils.isEmptyString(m.get("text"))){
                        m.set("text", ResManager.loadKDString("正在运行","ExecutionEntityManagerImpl_4","bos-wf-engine"));
                        continue;
                    }else {
                        String suffix = ResManager.loadKDString("处理","ExecutionEntityManagerImpl_5","bos-wf-engine");
                        if(m.get("category") != null && BpmnModelUtil.instanceofAuditTask(m.get("category").toString())){
                            suffix = ResManager.loadKDString("审批","ExecutionEntityManagerImpl_6","bos-wf-engine");
                        }
                        String muserIds = m.get("text").toString();
                        if(muserIds.contains(",")){
                            String[] ids = muserIds.split(",");
                            StringBuilder sb = new StringBuilder();
                            int j=0;
                            String text = "";
                            for(int i=0;i < ids.length;i++){
                                if(j > 2){
                                    text=String.format(ResManager.loadKDString("%1$s%2$s等%3$s","ExecutionEntityManagerImpl_8","bos-wf-engine"),WFMultiLangConstants.getWaiting(),sb.substring(0,sb.length()-1),suffix);
                                    break;
                                }
                                user = userInfo.get(ids[i]);
                                if(WfUtils.isNotEmpty(ids[i]) && user != null && WfUtils.isNotEmpty(user.getName())){
                                    j++;
                                    sb.append(user.getName()).append(',');
                                }
                            }
                            if (WfUtils.isEmpty(text) && sb.length() > 0) {
                                text =  WFMultiLangConstants.getWaiting() + sb.substring(0, sb.length() - 1) + suffix;
                            }
                            m.set("text", text);
                        }else{
                            // A single id is replaced with its user's name; when no user matches
                            // the text (as for a suspended row's label) the text stays as it is.
                            user  = userInfo.get(muserIds);
                            if(user != null && WfUtils.isNotEmpty(user.getName())){
                                m.set("text", WFMultiLangConstants.getWaiting() + user.getName() + suffix);
                            }
                        }
                    }
                    user = userInfo.get(m.get(INITIATORID)+"");
                    if (user!=null) {
                        m.set("initiator", user.getName());
                        m.set("userImgUrl", user.getImgUrl());
                    }
                }
            }
            // Cloning keeps the collection's type information, and refilling from proinstMap
            // returns the enriched rows in SQL order.
            DynamicObjectCollection re =(DynamicObjectCollection) ret.clone();
            re.clear();
            re.addAll(proinstMap.values());
            return re;
        }
    }

    /**
     * Counts the rows getRootProinstancesByStartuserid would page through, with the same base
     * conditions. Parameters are bound as locale, uid, locale, entity number if present, the
     * NoCodeFlow type name when the thread-local is set, bill type if present, then paramsList.
     */
    @Override
    public long getRootProinstancesCountByStartuserid(String uid, String billType,String entityNumber,String filterSql,List<Object> paramsList) {
        String lang = RequestContext.get().getLang().toString();

        String noCodeFlow = ThreadLocalVariables.get();
        String sql = "SELECT count(1) count from t_wf_execution a left join t_wf_execution_l b on a.fid=b.fid and b.FLOCALEID = ? " +
                "WHERE a.FPARENTID=0 AND a.FSUPEREXEC=0 AND a.FISACTIVE = '1'  AND a.fcreatorid =?  AND b.FLOCALEID = ? "+
                (WfUtils.isEmpty(entityNumber) ? "" : "AND a.FENTITYNUMBER = ? ")+
                (WfUtils.isEmpty(noCodeFlow) ? "" : " and a.fprocesstype = ? ")+
                (WfUtils.isEmpty(billType) ? "" : "AND a.fbilltype = ? ")+
                (WfUtils.isEmpty(filterSql) ? "":filterSql)
                ;
        List<Object> params = new ArrayList<>();
        if(WfUtils.isEmpty(entityNumber)) {
            params.addAll(Arrays.asList(lang, Long.valueOf(uid), lang));
        } else {
            params.addAll(Arrays.asList(lang, Long.valueOf(uid), lang, entityNumber));
        }
        if(WfUtils.isNotEmpty(noCodeFlow)){
            params.add(ModelType.NoCodeFlow.name());
        }
        if(WfUtils.isNotEmpty(billType)){
            params.add(billType);
        }
        params.addAll(paramsList);
        long count = 0L;
        try (DataSet ds = DB.queryDataSet("WFTASK.executionsCount", DBRoute.workflow, sql, params.toArray())){
            Iterator<Row> iter = ds.iterator();
            // An empty result leaves the count at 0.
            if (iter.hasNext()){
                count = iter.next().getLong("count");
            }
        }
        return count;
    }


    /**
     * Executions of the instance whose active flag is true, queried directly without the cache
     * matchers.
     */
    @Override
    public List<ExecutionEntity> findActiveExecutionsByProcessInstanceId(Long processInstanceId) {
        EntityQueryBuilder qb=createQueryBuilder().addFilter(PROCESSINSTANCEID,processInstanceId).addFilter(ACTIVE,Boolean.TRUE);
        return findByQueryBuilder(qb);

    }

    /**
     * Scope rows carrying this business key, which are the process and subprocess instances for
     * that bill.
     */
    @Override
    public List<ExecutionEntity> findProcessInstanceByBusinessKey(String businessKey) {
        QFilter q1=new QFilter("businessKey","=",businessKey);
        QFilter q2=new QFilter("scope","=",'1');
        QFilter[] qFilters={q1,q2};
        return findByQueryFilters(qFilters);
    }

    /**
     * Active AuditFlow executions of the business key, newest first by createDate.
     */
    @Override
    public List<ExecutionEntity> findActiveExecutionsByBusinessKey(String businessKey) {
        QFilter q1=new QFilter("businessKey","=",businessKey);
        QFilter q2=new QFilter(ACTIVE,"=",'1');
        QFilter q3=new QFilter("processtype","=", "AuditFlow");
        QFilter[] qFilters={q1,q2,q3};
        return findByQueryFilters(qFilters,getSelectFields(),"createDate desc");
    }

    /**
     * True when any execution row has this business key, whatever its active state.
     */
    @Override
    public boolean existActiveExecutionsByBusinessKey(String businessKey) {
        QFilter q1=new QFilter("businessKey","=",businessKey);
        QFilter[] qFilters={q1};
        return exist(qFilters);
    }

    /**
     * True when a row matches all three of business key, definition id and entity number, whatever
     * its active state.
     */
    @Override
    public boolean existActiveExecutionsByEntityNumberAndPkAndProcDefId(String entityNumber, String businessKey, Long processDefinitionId) {
        QFilter q1=new QFilter("businessKey","=",businessKey);
        QFilter q2=new QFilter("processDefinitionId","=",processDefinitionId);
        QFilter q3=new QFilter("entityNumber","=",entityNumber);
        QFilter[] qFilters={q1,q2,q3};
        return exist(qFilters);
    }

    /**
     * First row returned for the active executions with this business key and activity; no
     * ordering is passed, so with several matches which one comes first is not fixed here.
     */
    @Override
    public ExecutionEntity findActiveExecutionByBusinessKeyAndActivityId(String businessKey, String activityId) {
        QFilter q1=new QFilter("businessKey","=",businessKey);
        QFilter q3=new QFilter("activityId","=",activityId);
        QFilter q2=new QFilter(ACTIVE,"=",'1');
        QFilter[] qFilters={q1,q2,q3};
        List<ExecutionEntity>es=findByQueryFilters(qFilters);
        if(es==null||es.isEmpty()) {
            return null;
        }
        return es.get(0);
    }

    /**
     * Distinct localized entity name, entity number, bill type and business key of the scope rows
     * created by uid, in the current request language.
     */
    @Override
    public List<Map<String, Object>> getEntityByUser(Long uid) {
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_execution", "a","b" , "FENTRABILLNAME",  "entityname","entrabillname");
        String sql = "select distinct "+entityNameSQL+",a.FENTITYNUMBER entitynumber, a.fbilltype billtype, a.fbusinesskey businesskey from t_wf_execution a LEFT JOIN t_wf_execution_l b ON a.FID = b.FID AND b.FLOCALEID = ? " +
                "WHERE a.fcreatorid = ? AND a.FISSCOPE = '1'";
        Object[] params = new Object[]{RequestContext.get().getLang().toString(),uid};
        return WfUtils.getEntityProperties(sql, params);
    }

    /**
     * Definition ids that still have at least one scope row; the GROUP BY yields each id once, and
     * an empty result returns an empty list.
     */
    @Override
    public List<Long> getInProcessProcessDefinitionIds() {
        List<Long> inUseProcDefIds = new ArrayList<>();
        String sql = "select fprocdefid from t_wf_execution where fisscope='1' group by fprocdefid ";
        try (DataSet ds = DB.queryDataSet("ExecutionEntityManagerImpl.getInProcessProcessDefinitionIds", DBRoute.workflow, sql, null)){
            DynamicObjectCollection result = ORM.create().toPlainDynamicObjectCollection(ds);
            if(result==null||result.isEmpty()) {
                return inUseProcDefIds;
            }
            for(DynamicObject object : result) {
                Long procDefId = object.getLong("fprocdefid");
                inUseProcDefIds.add(procDefId);
            }
        }
        return inUseProcDefIds;
    }

    /**
     * Counts every execution row of the definition, children included, not only process instances.
     */
    @Override
    public long countExecutionsByProcDefId(Long procDefId) {
        QFilter[] filters={new QFilter("processDefinitionId","=",procDefId)};
        return countByFilter("id",filters,false);
    }

    /**
     * Active executions of the instance whose business key differs from the given one.
     */
    @Override
    public List<ExecutionEntity> findActiveExecutionsByProcessInstanceIdExceptedBusinessKey(Long processInstanceId, String businessKey) {
        EntityQueryBuilder qb=createQueryBuilder().addFilter(PROCESSINSTANCEID,processInstanceId).addFilter("businessKey","!=",businessKey).addFilter(ACTIVE,'1');
        return findByQueryBuilder(qb);
    }

    /**
     * Active executions anywhere in the tree under this root, subprocesses included.
     */
    @Override
    public List<ExecutionEntity> findActiveExecutionsByRootProcessInstanceId(Long processInstanceId) {
        QFilter q1=new QFilter("rootProcessInstanceId","=",processInstanceId);
        QFilter q2=new QFilter(ACTIVE,"=",'1');
        QFilter[] qFilters={q1,q2};
        return findByQueryFilters(qFilters);
    }

    /**
     * Every execution row with this business key, with no scope, type or state condition.
     */
    @Override
    public List<ExecutionEntity> findBillExecutionByBusinesskey(String businessKey) {

        QFilter q1=new QFilter("businessKey","=",businessKey);
        QFilter[] qFilters={q1};
        return findByQueryFilters(qFilters);
    }

    /**
     * Rows with this business key whose direct parent is the given bill execution.
     */
    @Override
    public List<ExecutionEntity> findExecuteExecutionByBillExecutionIdAndPk(Long billExecutionId,String businesskey){

        QFilter q1=new QFilter("businessKey","=",businesskey);
        QFilter q2=new QFilter("parentId","=",billExecutionId);
        return findByQueryFilters(new QFilter[]{q1,q2});
    }

    /**
     * Describes each bill execution of a BizFlow instance and whether it has any non-bill
     * descendants. Rows are read in createDate order with only the listed fields. Non-scope rows
     * are mapped by id; every non-bill row walks up its parentIds through that map until it
     * reaches a bill execution, which is then marked as having a child. The result is keyed by
     * each state's getKey(), or empty when there are no bill executions.
     */
    @Override
    public Map<String, BillExecutionState> findAllBillExecution(Long processInstanceId) {

        QFilter q1=new QFilter(PROCESSINSTANCEID,"=",processInstanceId);
        QFilter q3=new QFilter("processtype","=",ModelType.BizFlow.name());
        List<ExecutionEntity>es=findByQueryFilters(new QFilter[]{q1,q3},String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s",
                "aborttype","active","billexecution","scope","id","parentId","businessKey","activityId","entityNumber"),"createDate");

        if(es.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long,BillExecutionState> bills = new HashMap<>(es.size());
        Map<Long,Boolean> childs = new HashMap<>(es.size());
        Map<Long,ExecutionEntity> invalid = new HashMap<>(es.size());
        for (ExecutionEntity ee : es) {
            if(ee.isScope()){
                continue;
            }
            // Scope rows are left out of the map, so an upward walk that reaches the instance row
            // gets null and stops without marking anything.
            invalid.put(ee.getId(),ee);
        }
        for (ExecutionEntity ee : es) {
            if(ee.isScope()){
                continue;
            }
            if(ee.isBillExecution() ){
                bills.put(ee.getId(),new BillExecutionState(
                        ee.getId(),
                        ee.getEntityNumber(),
                        ee.getBusinessKey(),
                        ee.getActivityId(),
                        ee.getAbortType()));
            } else {
                Long parentId = ee.getParentId();
                if (WfUtils.isNotEmpty(parentId)) {
                    ExecutionEntity t = invalid.get(parentId);
                    // Example: bill B (id 2) under the scope row, C (3) under B, D (4) under C;
                    // D's walk goes 3 then 2, which is a bill, so 2 is marked as having a child.
                    for (;t != null && !t.isBillExecution();) {
                        t = invalid.get(t.getParentId());
                    }
                    if (t != null) {
                        childs.put(t.getId(), Boolean.TRUE);
                    }
                }
            }
        }

        if(!bills.isEmpty()) {
            Map<String,BillExecutionState> ret = new HashMap<>(4);
            Set<Map.Entry<Long, BillExecutionState>> set = bills.entrySet();
            for(Map.Entry<Long, BillExecutionState> entry : set) {
                BillExecutionState bs = entry.getValue();
                // Bills with no entry in childs report false for existChild.
                bs.setExistChild(childs.get(entry.getKey()) != null);
                ret.put(bs.getKey(), bs);
            }
            return ret;
        }
        return Collections.emptyMap();

    }

    /**
     * BizFlow rows whose business key is one of the source bill ids, loading only definition id
     * and business key.
     */
    @Override
    public List<ExecutionEntity> findBizFlowBySrcBillId(Set<String> srcBillIds){
        QFilter[] qFilters={new QFilter("businessKey","in",srcBillIds),new QFilter("processtype","=",ModelType.BizFlow.name())};
        return findByQueryFilters(qFilters,String.format("%s,%s","processDefinitionId","businessKey"),null);
    }

    /**
     * Active BizFlow executions of the instance for the given source keys, excluding the instance
     * row itself by id.
     */
    @Override
    public List<ExecutionEntity> findActiveBillExecutionBySourceBill(Long proInstanceId,Set<String>sourcePks){

        QFilter[] qFilters={new QFilter(PROCESSINSTANCEID,"=",proInstanceId),
                new QFilter("businessKey","in",sourcePks),
                new QFilter("id","!=",proInstanceId),
                new QFilter("processtype","=",ModelType.BizFlow.name()),
                new QFilter(ACTIVE,"=",true)};
        return findByQueryFilters(qFilters,
                String.format("%s,%s,%s,%s,%s","id","activityId","entityNumber",PROCESSINSTANCEID,"businessKey"),null);
    }

    /**
     * Active non-scope BizFlow executions of the instance, which are its activity-level child
     * executions.
     */
    @Override
    public List<ExecutionEntity> findBizActivitySubExecutions(Long procinstId) {
        QFilter filter = new QFilter("scope", "=", Boolean.FALSE);
        QFilter procFilter  = new QFilter(PROCESSINSTANCEID, "=", procinstId);
        QFilter activeFilter = new QFilter(ACTIVE, "=", Boolean.TRUE);
        QFilter processTypeFilter = new QFilter("processtype", "=", ModelType.BizFlow.name());
        return findByQueryFilters(new QFilter[]{procFilter, processTypeFilter, filter, activeFilter});

    }

    /**
     * Id of one execution row with this business key and definition, or null when either argument
     * is empty or nothing matches.
     */
    @Override
    public String inSameProcess(String businessKey, Long processDefinitionId) {
        String processInstanceId = null;
        if (WfUtils.isNotEmpty(businessKey) && WfUtils.isNotEmpty(processDefinitionId)) {
            String sql = "select top 1 fid from t_wf_execution where fbusinessKey = ? and fprocdefid = ?";

            processInstanceId = DB.query(DBRoute.workflow, sql, new Object[]{businessKey, processDefinitionId}, new ResultSetHandler<String>() {
                @Override
                public String handle(ResultSet rs) throws Exception {
                    if (rs.next()) {
                        return rs.getString("FID");
                    }
                    return null;
                }
            });
        }
        return processInstanceId;
    }

    /**
     * Same page query as getRootProinstancesByStartuserid with columns for the no-code flow list.
     * Rows are keyed by instance id, timed, enriched with participant, end and handle data by
     * getPartipantInfoByProcinstIds, then given definition names and user names and images by
     * handleData. Parameters are added as locale twice, entity number if present, uid, bill type
     * if present, the NoCodeFlow type name, then paramsList.
     */
    @Override
    public DynamicObjectCollection getNoCodeFlowRootProinstancesByStartuserid(String uid, String billType, String entityNumber, int start, int limit, String filterSql, List<Object> paramsList, String orderBy) {

        String lang = RequestContext.get().getLang().toString();
        //实例下最新的申请任务
        String masterTableAlias="a";
        String multiLangTableAlias="b";
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_execution", masterTableAlias, multiLangTableAlias, "fstarusernameformat",  "startName" , "starusernameformat");
        String entraBillNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_execution", masterTableAlias, multiLangTableAlias, "fentrabillname",  "entityName","entrabillname");
        String presentassigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_execution", masterTableAlias, multiLangTableAlias,"fpresentassignee",  "activityUserName","presentassignee");
        String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_execution", masterTableAlias, multiLangTableAlias, "factivityname",  "activityName" , "activityname");

        String noCodeFlow = ThreadLocalVariables.get();
        String sql="SELECT top "+(start+limit)+" a.fid id,a.fbusinessKey businessKey,a.fstartuserid startUserId," +
                startNameSQL+",'' startUserImgUrl,"+
                entraBillNameSQL+","+
                "a.fentitynumber entityNumber,a.fprocinstid procInstId,a.fprocdefid procDefId,'' procDefName,a.fcreatedate createDate," +
                "a.fsuspensionstate suspensionstate,'' handleState,'' endType,'' activityUserId,"
                +presentassigneeSQL+",'' activityUserImgUrl,a.factid activityId,"+activityNameSQL+",a.fbusinessKey category," +
                "a.ftaskid taskid,'' endtime,'' handletime," +
                "a.fbillno billno FROM t_wf_execution a " +
                "LEFT JOIN t_wf_execution_l b ON a.FID = b.FID AND b.FLOCALEID = ? "+
                "WHERE a.FPARENTID = 0 AND a.FSUPEREXEC = 0 AND a.FISACTIVE = '1' "+
                " AND b.FLOCALEID = ? "+
                (WfUtils.isEmpty(entityNumber) ? "" : " AND a.fentitynumber=? ")
                +" And a.fcreatorid = ? "
                +(WfUtils.isEmpty(billType) ? "" : " AND a.fbilltype=? ")
                +(WfUtils.isEmpty(noCodeFlow) ? "" : " and a.fprocesstype = ? ")+" "
                +(WfUtils.isEmpty(filterSql) ? "" : filterSql)
                +"ORDER BY "
                + (WfUtils.isEmpty(orderBy) ? "" :  orderBy+",")
                +" a.FCREATEDATE DESC";
        List<Object> params = new ArrayList<>();
        params.add(lang);
        params.add(lang);
        if(WfUtils.isNotEmpty(entityNumber)) {
            params.add(entityNumber);
        }
        params.add(Long.valueOf(uid));
        if(WfUtils.isNotEmpty(billType)) {
            params.add(billType);
        }
        params.add(ModelType.NoCodeFlow.name());
        params.addAll(paramsList);
        try(DataSet ds= DB.queryDataSet("WfTaskCenter.getMyApplyData",DBRoute.workflow,sql, params.toArray())) {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            Set<Long> userIds = new HashSet<>(ret.size());
            Set<Long> procdefIds = new HashSet<>(ret.size());
            StringBuilder proinstIdsSB = new StringBuilder();
            Map<Long, DynamicObject> proinstMap = new LinkedHashMap<>();
            for (DynamicObject dyObject : ret) {
                long startUserId = dyObject.getLong("startUserId");
                long procInstId = dyObject.getLong("procInstId");
                long procDefId = dyObject.getLong("procDefId");
                procdefIds.add(procDefId);
                // The start user id is queued for name lookup as read, before the stored value is
                // normalized to 0 when empty.
                userIds.add(startUserId);
                dyObject.set("startUserId", WfUtils.isNotEmpty(startUserId) ? startUserId : 0L);
                proinstMap.put(procInstId, dyObject);
                proinstIdsSB.append(procInstId).append(',');
                //计算耗时
                Date date = dyObject.getDate("createdate");
                if (date != null) {
                    long totalDuration = WfUtils.now().getTime() - date.getTime();
                    dyObject.set("handletime", WfUtils.formatTime(totalDuration));
                }
            }
            //查询当前活动对应的任务处理人
            getPartipantInfoByProcinstIds(proinstIdsSB,proinstMap,userIds);

            Map<Long,String> procdefMap = ProcessAssistantUtil.getProcdefNameByProcdefId(procdefIds);
            // Starts as an empty map so handleData gets a non-null map when no user ids were
            // collected.
            Map<String, UserInfo> userInfoMap = new HashMap<>(ret.size());
            if (!userIds.isEmpty()) {
                userInfoMap = ProcessAssistantUtil.queryUserInfos(userIds);
            }
            handleData(proinstMap,procdefMap,userInfoMap);
            DynamicObjectCollection re =(DynamicObjectCollection) ret.clone();
            re.clear();
            re.addAll(proinstMap.values());
            return re;
        }
    }

    /**
     * Adds task and participant data to each instance row: category, handle state, end type and
     * end time are overwritten by every task row for that instance, so the last row read wins,
     * while participant ids accumulate comma-separated in activityUserId. An empty id list returns
     * without querying.
     */
    private void getPartipantInfoByProcinstIds(StringBuilder proinstIdsSB, Map<Long, DynamicObject> proinstMap, Set<Long> userIds) {
        if (proinstIdsSB.length()<=0){
            return;
        }
        // Built from Long ids only, with the trailing comma removed; each returned instance id
        // therefore comes from proinstMap's keys and finds its row there.
        String inProinstIds = "(" + proinstIdsSB.substring(0,proinstIdsSB.length()-1) + ")";
        String sqlForUser = "select a.fuserid userid,b.fprocinstid procinstid,b.fcategory category,b.fhandlestate handlestate,c.fendtype endType,c.fendtime endtime from t_wf_task b left join "+TableNameConstant.getHiProcInstTableName()+" c on b.fprocinstid = c.fid left join t_wf_participant a on a.ftaskid = b.fid where b.fprocinstid in "+inProinstIds+" order by b.fprocinstid desc;";
        try (DataSet dataSet = DB.queryDataSet("wf.wf_task.queryGridData", DBRoute.workflow, sqlForUser, null)){
            DynamicObjectCollection dc = ORM.create().toPlainDynamicObjectCollection(dataSet);
            for(DynamicObject o :dc ){
                Long procinstId = o.getLong("procinstId");
                if(WfUtils.isEmpty(procinstId)){
                    continue;
                }
                Long userId = o.getLong("userId");
                DynamicObject applyTask = proinstMap.get(procinstId);
                applyTask.set("category",o.getString("category"));
                String activityUserId=applyTask.getString("activityUserId");
                // Example: participants 7 and then 8 on the same instance give activityUserId 7,8.
                applyTask.set("activityUserId",WfUtils.isNotEmpty(activityUserId)?(activityUserId+","+userId):userId);
                applyTask.set("handleState",o.getString("handlestate"));
                applyTask.set("endType",o.getString("endType"));
                applyTask.set("endtime",o.get("endtime"));
                userIds.add(userId);
                proinstMap.put(procinstId,applyTask);
            }
        }

    }

    /**
     * Fills display fields from the lookups: definition name by definition id, start user name and
     * image, and the names and image URLs of all activity users joined in id order. User fields
     * are filled only when userInfoMap is non-empty, and ids with no matching user are skipped.
     */
    private void handleData(Map<Long, DynamicObject> proinstMap, Map<Long, String> procdefMap, Map<String, UserInfo> userInfoMap) {

        //拼装任务处理者名
        UserInfo userInfo = null;
        for (DynamicObject m : proinstMap.values()) {
            if (WfUtils.isNotEmptyForMap(procdefMap)) {
                m.set("procDefName", procdefMap.get(m.getLong("procDefId")));
            }
            Long startUserId = m.getLong("startUserId");
            if (WfUtils.isNotEmptyForMap(userInfoMap)) {
                if (WfUtils.isNotEmpty(startUserId)) {
                    userInfo=userInfoMap.get(startUserId.toString());
                    m.set("startUserImgUrl",userInfo!=null?userInfo.getImgUrl():"");
                    m.set("startName", userInfo!=null?userInfo.getName():"");
                }
                String activityUserId = m.getString("activityUserId");
                if (WfUtils.isNotEmpty(activityUserId)) {
                    List<String> activityUserIds = Arrays.asList(activityUserId.split(","));
                    StringBuilder activityUserName = new StringBuilder();
                    StringBuilder activityUserImgUrl = new StringBuilder();
                    for (String str : activityUserIds) {
                        userInfo = userInfoMap.get(str);
                        if (userInfo == null) {
                            continue;
                        }
                        activityUserName.append(userInfo.getName()).append(StandardTips.getComma());
                        activityUserImgUrl.append(userInfo.getImgUrl()).append(",");
                    }
                    // The last character is cut off to drop the trailing separator; nothing is set
                    // when no user matched.
                    if (activityUserName != null && activityUserName.length() > 0) {
                        m.set("activityUserName", activityUserName.substring(0, activityUserName.length() - 1));
                    }
                    if (activityUserImgUrl != null && activityUserImgUrl.length() > 0) {
                        m.set("activityUserImgUrl", activityUserImgUrl.substring(0, activityUserImgUrl.length() - 1));
                    }
                }
            }
        }

    }

    /**
     * Pages top-level instances from wf_execution_tc with the caller's fields, filters, start and
     * limit. The sort is the caller's order plus createdate desc, unless that text already
     * mentions createdate. Example: billno asc becomes billno asc,createdate desc.
     */
    @Override
    public DynamicObjectCollection getToApplyProcess(EntityQueryParams entityQueryParams){
        String queryFields = entityQueryParams.getMainEntityQueryParams().getQueryALLFields();
        QFilter[] qFilters =buildToApplyQfilter(entityQueryParams);
        String mainOrderBy = entityQueryParams.getMainEntityQueryParams().getOrderBySql();
        StringBuilder order = new StringBuilder();
        if(WfUtils.isNotEmpty(mainOrderBy)){
            order.append(mainOrderBy);
            // A plain case-sensitive substring test: an order of CreateDate desc does not match,
            // so createdate desc is appended as well.
            if(!mainOrderBy.contains("createdate")){
                order.append(",createdate desc");
            }
        }else{
            order.append("createdate desc");
        }
        try(DataSet ds=ORM.create().queryDataSet("algoKey","wf_execution_tc",queryFields,qFilters,order.toString(),entityQueryParams.getStart(),entityQueryParams.getLimit())) {
            return ORM.create().toPlainDynamicObjectCollection(ds);
        }
    }

    /**
     * Keeps only the ids among processInstanceIds whose row is a scope with the issubprocess flag
     * set, loading just the id field.
     */
    @Override
    public List<Long> getProcessInstanceIdsWithSubProcTag(List<Long> processInstanceIds) {
        QFilter qf1 = new QFilter("id", "in", processInstanceIds);
        QFilter qf2 = new QFilter("scope", "=", Boolean.TRUE);
        QFilter qf3 = new QFilter("issubprocess", "=", Boolean.TRUE);
        List<ExecutionEntity> entityList = this.findByQueryFilters(new QFilter[] { qf1, qf2, qf3 }, "id", null);
        return entityList.stream().map(DelegateExecution::getId).collect(Collectors.toList());
    }

    /**
     * Counts with the same filters as getToApplyProcess, so the count and the pages agree.
     */
    @Override
    public Long getToApplyProcessCount(EntityQueryParams entityQueryParams){
        QFilter[] qFilters =buildToApplyQfilter(entityQueryParams);
        return (long)ORM.create().count("algoKey-gettoapplycount","wf_execution_tc",qFilters);
    }

    /**
     * Builds the filter set shared by getToApplyProcess and its count: top-level active rows
     * (parentid 0, superexecutionid 0), narrowed to the creator when a user id is given, to the
     * thread-local process type when set, then ANDed with the caller's own filters.
     */
    private QFilter[] buildToApplyQfilter(EntityQueryParams entityQueryParams) {
        List<QFilter> qFilterList=new ArrayList<>();
        if(entityQueryParams.getUserId()==null){

            QFilter qFilter=new QFilter("parentid","=",0).and(new QFilter("superexecutionid","=",0)).and(new QFilter(ACTIVE,"=","1"));
            qFilterList.add(qFilter);
        }else{
            QFilter qFilter=new QFilter("creatorid","=",entityQueryParams.getUserId()).and(new QFilter("parentid","=",0))
                    .and(new QFilter("superexecutionid","=",0)).and(new QFilter(ACTIVE,"=","1"));
            qFilterList.add(qFilter);
        }
        String noCodeFlow = ThreadLocalVariables.get();
        if(WfUtils.isNotEmpty(noCodeFlow)){
            qFilterList.add(new QFilter("processtype","=",noCodeFlow));
        }
        List<QFilter> mainQfilter = entityQueryParams.getMainEntityQueryParams().getQFilter();
        if(mainQfilter!=null&&mainQfilter.size()>0){
            qFilterList.addAll(mainQfilter);
        }
        // The array order is the base filter, the process type filter and then the caller's
        // filters.
        return qFilterList.stream().toArray(QFilter[]::new);

    }



}
