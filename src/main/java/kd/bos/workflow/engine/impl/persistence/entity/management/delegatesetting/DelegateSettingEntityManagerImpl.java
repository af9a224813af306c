/*
 * Reads and updates delegation settings, where an assignor hands work to a trustee for a process,
 * node or bill. Most lookups start from getCommonQueryBuilder, which keeps one assignor's rows
 * with status '1' whose start and end times bracket the current instant. They then add a process,
 * node or bill filter and run the query through the inherited findByQueryBuilder. The status
 * checks share findDelegateStatusByIds, which splits loaded rows into an enabled group and an
 * other group, and compare the group sizes.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

/**
 * 委托设置实体管理器
 *
 */
public class DelegateSettingEntityManagerImpl extends AbstractEntityManager<DelegateSettingEntity> implements DelegateSettingEntityManager {

    public DelegateSettingEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends DelegateSettingEntity> getManagedEntityClass() {
        return DelegateSettingEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        return "id,assignorid,trusteeid,scope,processdefinitionid,delegatenodeid,delegatenodename,entrabillid,delegaterule,delegateexpression," +
                "deleruleshowtext,sendmsgtoassignor,receivetodotask,status,delegatetodo,createdate,creatorid,modifydate,modifierid,starttime,endtime,islatestversion,source";
    }

    @Override
    public List<DelegateSettingEntity> getEnableDelegateByAssignorId(Long assignorId) {
        // Reuses the common enabled-and-in-period filter with nothing added, so settings of every
        // scope for this assignor are returned.
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = getCommonQueryBuilder(assignorId);
        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public Map<Long, List<DelegateSettingEntity>> getEnableDelegateByAssignorIds(List<Long> assignorIds) {
        // Presized to the id count because every requested assignor gets an entry, even one with
        // no matching row.
        Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitysMap = new HashMap<>(assignorIds.size());
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = createQueryBuilder();
        queryBuilder.addFilter("status", "=", Character.valueOf('1')); // 只查询启用中的委托设置
        queryBuilder.addFilter("assignorid", "in", assignorIds);
        // Reading the clock once gives both time bounds the same instant; the end bound is
        // inclusive, so a setting ending exactly now still counts.
        Date currentDate = WfUtils.now();
        queryBuilder.addFilter("starttime", "<=", currentDate);
        queryBuilder.addFilter("endtime", ">=", currentDate);
        List<DelegateSettingEntity> resultList = findByQueryBuilder(queryBuilder);
        // One query fetches rows for all assignors, then each id is grouped by scanning the whole
        // result: for ids [A, B] and three rows all belonging to A, the map is {A: 3 rows, B:
        // empty list}. A repeated id overwrites its entry with the same rows.
        for (Long assignorId : assignorIds) {
            List<DelegateSettingEntity> delegateSettings = new ArrayList<>();
            for (DelegateSettingEntity result : resultList) {
                if (assignorId.equals(result.getAssignorId())) {
                    delegateSettings.add(result);
                }
            }
            assignorIdAndDelegateSettingEntitysMap.put(assignorId, delegateSettings);
        }
        return assignorIdAndDelegateSettingEntitysMap;
    }

    @Override
    public List<DelegateSettingEntity> getEnableDelegateEmptyPorcAndBillByAssignorId(Long assignorId) {
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = getCommonQueryBuilder(assignorId);
        // Process id 0 together with a single-space bill id selects settings tied to neither a
        // process nor a bill.
        queryBuilder.addFilter("processdefinitionid", "=", 0L); // 流程定义为空
        queryBuilder.addFilter("entrabillid", "=", ' '); // 单据为空
        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndProcDefId(Long assignorId, Long procDefId) {
        // Narrows the common filter to one process and, through the single-space node id, to
        // settings made for the whole process, so node-specific ones are left out.
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = getCommonQueryBuilder(assignorId);
        queryBuilder.addFilter("processdefinitionid", "=", procDefId);
        queryBuilder.addFilter("delegatenodeid", "=", ' '); // 搜索流程的委托设置
        return findByQueryBuilder(queryBuilder);
    }

    /**
     * 根据流程定义集合搜索委托设置的流程
     * 
     * @param assignorId
     *            委托人
     * @param procDefIds
     *            流程id集合
     * @return 委托设置实体集合
     */
    @Override
    public List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndProcDefIds(Long assignorId, List<Long> procDefIds) {
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = getCommonQueryBuilder(assignorId);
        // Same as the single-process lookup but matching any id in the list; node-level settings
        // are again excluded by the blank node id.
        queryBuilder.addFilter("processdefinitionid", "in", procDefIds);
        queryBuilder.addFilter("delegatenodeid", "=", ' '); // 搜索流程的委托设置
        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndActivityId(Long assignorId, Long procDefId, String activityId) {
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = getCommonQueryBuilder(assignorId);
        queryBuilder.addFilter("processdefinitionid", "=", procDefId);
        // An exact node match returns only settings bound to that node, not the process-wide ones
        // whose node id is blank.
        queryBuilder.addFilter("delegatenodeid", "=", activityId);
        return findByQueryBuilder(queryBuilder);
    }

    /**
     * 查询流程定义id集合中状态为【启用】的委托设置
     * 
     * @param procDefIds
     *            流程定义id集合
     * @return 委托设置实体集合
     */
    @Override
    public List<DelegateSettingEntity> getAllEnableDelegateByProcDefIds(List<Long> procDefIds) {
        // Spans every assignor, and its end bound is strict, so a setting whose end time equals
        // now is left out here but kept by getCommonQueryBuilder.
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = createQueryBuilder();
        queryBuilder.addFilter("processdefinitionid", "in", procDefIds);
        queryBuilder.addFilter("status", "=", Character.valueOf('1'));
        Date currentDate = WfUtils.now();
        queryBuilder.addFilter("starttime", "<=", currentDate);
        queryBuilder.addFilter("endtime", ">", currentDate);
        return findByQueryBuilder(queryBuilder);
    }

    /**
     * 
     * @param assignorId
     *            委托人id
     * @param procDefIds
     *            流程定义id集合
     * @param activityId
     *            节点id
     * @return 委托设置实体集合
     */
    @Override
    public List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndActivityId(Long assignorId, List<Long> procDefIds, String activityId) {
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = getCommonQueryBuilder(assignorId);
        queryBuilder.addFilter("processdefinitionid", "in", procDefIds);
        queryBuilder.addFilter("delegatenodeid", "=", activityId); // 搜索节点的委托设置
        return findByQueryBuilder(queryBuilder);
    }

    /**
     * 根据单据id搜索委托设置
     * 
     * @param assignorId
     *            委托人
     * @param entraBillId
     *            单据id
     * @return 委托设置实体集合
     */
    @Override
    public List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndEntraBillId(Long assignorId, String entraBillId) {
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = getCommonQueryBuilder(assignorId);
        // Only the bill id is added, so the process and node columns are not checked.
        queryBuilder.addFilter("entrabillid", "=", entraBillId);
        return findByQueryBuilder(queryBuilder);
    }

    /**
     * 根据单据id搜索委托设置
     * 
     * @param entraBillId
     *            单据id
     * @return 委托设置实体集合
     */
    @Override
    public List<DelegateSettingEntity> getEnableDelegateByEntraBillId(String entraBillId) {
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = createQueryBuilder();
        queryBuilder.addFilter("entrabillid", "=", entraBillId);
        queryBuilder.addFilter("status", "=", Character.valueOf('1')); // 状态:启用
        Date currentDate = WfUtils.now();
        queryBuilder.addFilter("starttime", "<=", currentDate); // 委托开始时间不晚于当前时间
        queryBuilder.addFilter("endtime", ">", currentDate); // 委托结束时间应晚于当前时间
        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public EntityQueryBuilder<DelegateSettingEntity> getCommonQueryBuilder(Long assignorId) {
        // Returned unexecuted so callers can add their own filters before running it.
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = createQueryBuilder();
        queryBuilder.addFilter("status", "=", Character.valueOf('1')); // 只查询启用中的委托设置
        queryBuilder.addFilter("assignorid", "=", assignorId);
        Date currentDate = WfUtils.now();
        queryBuilder.addFilter("starttime", "<=", currentDate);
        queryBuilder.addFilter("endtime", ">=", currentDate);
        return queryBuilder;
    }

    @Override
    public List<DelegateSettingEntity> getEnableDelegateSettingEntities(Long curDelegateId) {
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = createQueryBuilder();
        // No assignor or time-window filter is applied, so a row whose period has ended but whose
        // status is still '1' is included.
        queryBuilder.addFilter("id", "!=", curDelegateId);
        queryBuilder.addFilter("status", "=", Character.valueOf('1'));
        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public boolean isAllDelegateEnable(List<Long> delegateIds) {
        Map<String, List> delegateStatusMap = findDelegateStatusByIds(delegateIds);
        List<String> isEnables = delegateStatusMap.get("enables");
        List<DelegateSettingEntity> delegates = delegateStatusMap.get("delegates");
        // True only when at least one row was found and every found row has status '1'. Ids with
        // no row are ignored: for ids [1,2,3] where only 1 and 2 exist, both enabled, the sizes
        // are 2 and 2 and the result is true. An empty id list gives false.
        return CollectionUtil.isNotEmpty(isEnables) && CollectionUtil.isNotEmpty(delegates) && isEnables.size() == delegates.size();
    }

    @Override
    public boolean isAllDelegateDisable(List<Long> delegateIds) {
        Map<String, List> delegateStatusMap = findDelegateStatusByIds(delegateIds);
        List<String> isDisables = delegateStatusMap.get("disables");
        List<DelegateSettingEntity> delegates = delegateStatusMap.get("delegates");
        // Any status other than '1', including null, counts as disabled, and at least one row must
        // be found.
        return CollectionUtil.isNotEmpty(isDisables) && CollectionUtil.isNotEmpty(delegates) && isDisables.size() == delegates.size();
    }

    @Override
    public Map<String, List> findDelegateStatusByIds(List<Long> delegateIds) {
        // Fixed keys "enables", "disables" and "delegates" are what the two checks above read; the
        // status lists hold only status strings because callers compare only their sizes.
        Map<String, List> delegateStatusMap = new HashMap<>();
        EntityQueryBuilder<DelegateSettingEntity> queryBuilder = createQueryBuilder();
        queryBuilder.addFilter("id", "in", delegateIds);
        List<DelegateSettingEntity> delegates = findByQueryBuilder(queryBuilder);
        List<String> isEnables = new ArrayList<>();
        List<String> isDisables = new ArrayList<>();
        if (CollectionUtil.isNotEmpty(delegates)) {
            for (DelegateSettingEntity delegate : delegates) {
                String status = delegate.getStatus();
                // Comparing with the constant first puts a null status in the disabled group
                // instead of throwing.
                if ("1".equals(status)) {
                    isEnables.add(status);
                } else {
                    isDisables.add(status);
                }
            }
        }
        delegateStatusMap.put("enables", isEnables);
        delegateStatusMap.put("disables", isDisables);
        delegateStatusMap.put("delegates", delegates);
        return delegateStatusMap;
    }

    @Override
    public Map<Long, DelegateSettingEntity> findByIds(List<Long> delegateIds) {
        // No status or time filter is applied here, so disabled and expired settings are returned
        // too.
        EntityQueryBuilder<DelegateSettingEntity> eqb = createEntityQueryBuilder(new QFilter[]{new QFilter("id", "in", delegateIds)});
        List<DelegateSettingEntity> delegates = findByQueryBuilder(eqb);

        // Ids with no row simply have no key, and Collectors.toMap throws IllegalStateException if
        // two rows share an id.
        return delegates.stream().collect(Collectors.toMap(Entity::getId, obj -> obj));
    }

    @Override
    public void enableDelegateSetting(Long id) {
        // Only the status changes; the start and end times stay, so the time-window lookups pick
        // the setting up only if its period covers the current moment.
        DelegateSettingEntity entity =findById(id);
        entity.setStatus("1");
        update(entity);
    }

}
