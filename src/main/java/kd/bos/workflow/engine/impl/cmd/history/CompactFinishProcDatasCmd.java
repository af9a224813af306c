/*
 * Compacts the rows of one configured entity for finished process instances into a single
 * serialized field on a per-instance compact record, then deletes the source rows. execute splits
 * the given instances into two groups: those with no compact record get new records, and those
 * whose record has an empty compact field are re-compacted and updated. Both paths go through
 * completeCompactPropertys, which reads the configured entity, groups rows by instance, serializes
 * each group into its record and deletes the rows it read. New records also get relation rows
 * naming the bill entities the instance touched; business-flow instances take these from their
 * conversion records.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.serialization.CollectionBinder;
import kd.bos.workflow.engine.history.serialization.CollectionSerialize;
import kd.bos.workflow.engine.impl.clean.model.EntityCompactConfigFactory;
import kd.bos.workflow.engine.impl.clean.model.EntityCompactConfigParam;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricCompactRelaEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricCompactRelaEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntity;

public class CompactFinishProcDatasCmd implements Command<Void> {

    /**
     * The instances to compact; groupByProcInstId also uses its size as the initial map capacity.
     */
    private List<Long> procInstIds;
    /* 需要压缩的数据配置 */
    private EntityCompactConfigParam compactParam;

    /**
     * This constructor and the single-id one below leave compactParam null, so execute returns at
     * once for commands built through them.
     */
    @Deprecated
    public CompactFinishProcDatasCmd(List<Long> procInstIds) {
        this.procInstIds = procInstIds;
    }

    /**
     * Wraps the id in a one-element list; a null id is kept as a null element.
     */
    @Deprecated
    public CompactFinishProcDatasCmd(Long procInstId) {
        procInstIds = new ArrayList<>(1);
        procInstIds.add(procInstId);
    }

    /**
     * The only constructor that sets compactParam, which names the entity to compact, the property
     * that holds the serialized data and the property that holds the instance id.
     */
    public CompactFinishProcDatasCmd(List<Long> procInstIds, EntityCompactConfigParam compactParam) {
        this.procInstIds = procInstIds;
        this.compactParam = compactParam;
    }

    /**
     * Example: for ids [1,2,3], where 1 has a record with an empty compact field and 2 has a
     * filled one, 1 takes the update path, 3 the insert path, and 2 is left alone.
     */
    @Override
    public Void execute(CommandContext commandContext) {
        if (WfUtils.isEmptyForCollection(procInstIds) || compactParam == null) {
            return null;
        }
        String compactPropertyName = compactParam.getCompactPropertyName();
        // Only id, instance id and the compact property are loaded, which is enough to test for
        // empty data and to update the record.
        String selectFeilds = String.format("%s,%s,%s", "id", "processInstanceId", compactPropertyName);

        // 查询已经生成的压缩数据
        List<HistoricProcCompactEntity> compactedEntitys = commandContext
                .getHistoricProcCompactEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("processInstanceId", "in", procInstIds) }, selectFeilds,
                        "id");

        List<Long> insertProcInstIds = new ArrayList<>(procInstIds.size());
        List<Long> updateProcInstIds = new ArrayList<>(compactedEntitys.size());
        List<HistoricProcCompactEntity> updateCompactEntitys = new ArrayList<>(compactedEntitys.size());

        /* 一次都没压缩过的流程 */
        if (WfUtils.isEmptyForCollection(compactedEntitys)) {
            // This shares the field's list rather than copying it, so insertCompactData may clear
            // and refill procInstIds itself.
            insertProcInstIds = procInstIds;
        } else {
            /* 已生成压缩数据，但是某些流程不存在压缩数据的 */
            Map<Long, Long> compactedProcInsts = new HashMap<>(compactedEntitys.size());

            for (HistoricProcCompactEntity compactEntity : compactedEntitys) {
                /* 压缩数据为空时，重新压缩 */
                if (WfUtils.isEmpty(compactEntity.getDynamicObject().getString(compactPropertyName))) {
                    updateProcInstIds.add(compactEntity.getProcessInstanceId());
                    updateCompactEntitys.add(compactEntity);
                }
                // Every instance that already has a record is marked here, whether or not its data
                // was empty, so it is never inserted a second time; the map is used only as a set.
                compactedProcInsts.put(compactEntity.getProcessInstanceId(), compactEntity.getProcessInstanceId());
            }

            /* 没有压缩的流程 */
            for (Long procInstId : procInstIds) {
                if (compactedProcInsts.get(procInstId) == null) {
                    insertProcInstIds.add(procInstId);
                }
            }
        }

        // The insert and update id lists never overlap, so each instance's source rows are
        // compacted and deleted by one path only.
        insertCompactData(commandContext, insertProcInstIds);

        updateCompactDatas(commandContext, updateCompactEntitys, updateProcInstIds);

        return null;
    }

    /**
     * Refills the compact field of records found empty and saves each one; the entities and ids
     * come from the same loop in execute, so they describe the same instances.
     */
    private void updateCompactDatas(CommandContext commandContext,
                                    List<HistoricProcCompactEntity> updateCompactEntitys, List<Long> updateProcInstIds) {
        if (WfUtils.isEmptyForCollection(updateProcInstIds)) {
            return;
        }
        // 数据压缩
        completeCompactPropertys(commandContext, updateCompactEntitys, updateProcInstIds);
        // 更新压缩数据
        HistoricProcCompactEntityManager compactManager = commandContext.getHistoricProcCompactEntityManager();
        for (HistoricProcCompactEntity entity : updateCompactEntitys) {
            compactManager.update(entity);
        }
    }

    /**
     * Creates compact records for instances that have none. Only instances found in the history
     * table get a record. If a list of process definition ids is configured, only instances of
     * those definitions are kept, and processInstanceIds is cleared and refilled in place to
     * match, so the later compaction and row deletion cover just those instances.
     */
    private void insertCompactData(CommandContext commandContext, List<Long> processInstanceIds) {
        if (WfUtils.isEmptyForCollection(processInstanceIds)) {
            return;
        }
        HistoricProcCompactEntityManager compactManager = commandContext.getHistoricProcCompactEntityManager();

        String feilds = "processDefinitionId,processInstanceId,businessKey,billno,entitynumber,processtype,biztraceno";
        QFilter[] filters = new QFilter[] { new QFilter("processInstanceId", "in", processInstanceIds) };
        List<HistoricProcessInstanceEntity> procInstList = commandContext.getHistoricProcessInstanceEntityManager()
                .findByQueryFilters(filters, feilds, null);

        if (WfUtils.isEmptyForCollection(procInstList)) {
            return;
        }
        // An empty configured list means every found instance is compacted. Example: with
        // definitions [10] configured and instances A (definition 10) and B (definition 20), only
        // A gets a record and has its rows compacted; B's rows stay.
        List<Long> enableZipProcess = WfConfigurationUtil.getEnableZipProcess();
        List<HistoricProcessInstanceEntity> initInstList = new ArrayList<>(procInstList.size());
        /* 压缩所有流程 */
        if (WfUtils.isEmptyForCollection(enableZipProcess)) {
            initInstList = procInstList;
        } else {
            /* 压缩指定流程 */
            processInstanceIds.clear();
            for (HistoricProcessInstanceEntity entity : procInstList) {
                if (enableZipProcess.contains(entity.getProcessDefinitionId())) {
                    initInstList.add(entity);
                    processInstanceIds.add(entity.getProcessInstanceId());
                }
            }
        }
        // 初始化压缩信息
        List<HistoricProcCompactEntity> compactEntitys = initCompactEntitys(compactManager, initInstList);

        // 数据压缩
        completeCompactPropertys(commandContext, compactEntitys, processInstanceIds);
        // 保存压缩数据
        for (HistoricProcCompactEntity compactEntity : compactEntitys) {
            // Records are inserted only after completeCompactPropertys has set their compact
            // field, so the serialized data is saved with each new record.
            compactManager.insert(compactEntity);
        }

        // 保存压缩的流程实例对应的关联实体的关联信息
        saveReleEntityInfos(commandContext, compactEntitys);

    }

    /**
     * Writes relation rows for newly created records. A non-business-flow instance gets one row
     * with its record's entity number and business key; business-flow instances are collected and
     * handled together through their conversion records.
     */
    private void saveReleEntityInfos(CommandContext commandContext, List<HistoricProcCompactEntity> compactEntitys) {
        HistoricCompactRelaEntityManager compactRelaManager = commandContext.getHistoricCompactRelaEntityManager();
        List<Long> bizProcInstIds = new ArrayList<>(10);
        Map<Long, HistoricProcCompactEntity> bizCompactEntityMap = new HashMap<>(16);

        for (HistoricProcCompactEntity compactEntity : compactEntitys) {
            // The process type is compared with the BizFlow name without regard to case.
            if (ModelType.BizFlow.name().equalsIgnoreCase(compactEntity.getProcessType())) {
                bizProcInstIds.add(compactEntity.getProcessInstanceId());
                bizCompactEntityMap.put(compactEntity.getProcessInstanceId(), compactEntity);
                continue;
            }
            insertCompactRelaEntity(compactRelaManager, compactEntity.getProcessInstanceId(),
                    compactEntity.getEntityNumber(), compactEntity.getBusinessKey());
        }
        // 处理业务流程
        if (!bizProcInstIds.isEmpty()) {
            saveBizFlowRelaEntitys(commandContext, bizProcInstIds, bizCompactEntityMap);
        }
    }

    /* 业务流程处理转换数据带来的流程实体 */
    private void saveBizFlowRelaEntitys(CommandContext commandContext, List<Long> bizProcInstIds,
                                        Map<Long, HistoricProcCompactEntity> bizCompactEntityMap) {
        // 查询业务流程转换数据详情
        List<ExeConversionEntity> conversionEntitys = commandContext.getExeConversionEntityManager()
                .getAllConversionEntitys(bizProcInstIds);

        // With no conversion records at all, this returns before the fallback loop at the end, so
        // none of these business-flow instances gets a relation row.
        if (WfUtils.isEmptyForCollection(conversionEntitys)) {
            return;
        }
        // Keys of the form instance.entity.businessKey stop the same entity from being recorded
        // twice for one instance.
        Set<String> releEntityInfos = new HashSet<>(conversionEntitys.size());
        HistoricCompactRelaEntityManager compactRelaManager = commandContext.getHistoricCompactRelaEntityManager();
        // 业务流程转换数据对应的关联实体记录信息
        for (ExeConversionEntity entity : conversionEntitys) {
            Long procInstId = entity.getProcinstId();
            // Removing the instance marks it as covered by conversion data; whatever is left in
            // the map after the loop falls back to its main entity.
            bizCompactEntityMap.remove(procInstId);

            String srcEntityNumber = entity.getSrcEntityNumber();
            String tagEntityNumber = entity.getTagEntityNumber();
            String srcPk = entity.getSrcBusinesskey();
            String tagPk = entity.getTagBusinesskey();
            // 源单业务流程实例下的source关联实体
            String releSrcEntityInfo = String.format("%s.%s.%s", procInstId, srcEntityNumber, srcPk);
            // Example: two conversions in instance 7, A:1→B:2 and A:1→C:3, insert A:1 once and
            // then B:2 and C:3, three rows in all.
            if (!releEntityInfos.contains(releSrcEntityInfo)) {
                insertCompactRelaEntity(compactRelaManager, procInstId, srcEntityNumber, srcPk);
            }
            releEntityInfos.add(releSrcEntityInfo);
            // 源单业务流程实例下的target关联实体
            String releTarEntityInfo = String.format("%s.%s.%s", procInstId, tagEntityNumber, tagPk);
            if (!releEntityInfos.contains(releTarEntityInfo)) {
                insertCompactRelaEntity(compactRelaManager, procInstId, tagEntityNumber, tagPk);
            }
            releEntityInfos.add(releTarEntityInfo);
        }
        if (WfUtils.isEmptyForMap(bizCompactEntityMap)) {
            return;
        }
        // 没有conversion记录的业务流程，记录为主实体
        for (HistoricProcCompactEntity compactEntity : bizCompactEntityMap.values()) {
            insertCompactRelaEntity(compactRelaManager, compactEntity.getProcessInstanceId(),
                    compactEntity.getEntityNumber(), compactEntity.getBusinessKey());
        }
    }

    /**
     * Creates and inserts one relation row linking an instance id to an entity number and business
     * key.
     */
    private void insertCompactRelaEntity(HistoricCompactRelaEntityManager compactRelaManager, Long procInstId,
                                         String entityNumber, String businessKey) {
        HistoricCompactRelaEntity relaEntity = compactRelaManager.create();
        relaEntity.setProcessInstanceId(procInstId);
        relaEntity.setEntityNumber(entityNumber);
        relaEntity.setBusinesskey(businessKey);
        compactRelaManager.insert(relaEntity);

    }

    /**
     * Copies the identifying fields of each history instance into a new, not yet saved compact
     * record stamped with the current time; the result keeps the order of procInstList.
     */
    private List<HistoricProcCompactEntity> initCompactEntitys(HistoricProcCompactEntityManager compactManager,
                                                               List<HistoricProcessInstanceEntity> procInstList) {
        List<HistoricProcCompactEntity> compactEntitys = new ArrayList<>(procInstList.size());
        for (HistoricProcessInstanceEntity hiProc : procInstList) {
            HistoricProcCompactEntity compactEntity = compactManager.create();
            compactEntity.setProcessDefinitionId(hiProc.getProcessDefinitionId());
            compactEntity.setProcessInstanceId(hiProc.getProcessInstanceId());
            compactEntity.setBusinessKey(hiProc.getBusinessKey());
            compactEntity.setEntityNumber(hiProc.getEntitynumber());
            compactEntity.setBillNo(hiProc.getBillNo());
            compactEntity.setProcessType(hiProc.getProcessType());
            compactEntity.setBizTraceNo(hiProc.getBizTraceNo());
            compactEntity.setCreateDate(WfUtils.now());
            compactEntitys.add(compactEntity);
        }
        return compactEntitys;
    }

    /**
     * Does the compaction itself. It checks that the entity has a manager, that the compact record
     * type has the configured compact property and that the source entity has the instance-id
     * property, comparing names in lower case; if any check fails, nothing is read or deleted.
     * Otherwise it loads the configured collect properties of matching rows in id order, groups
     * them by instance, serializes each group to JSON into its record and finally deletes all
     * source rows of the given instances.
     */
    private void completeCompactPropertys(CommandContext commandContext,
                                          List<HistoricProcCompactEntity> compactEntitys, List<Long> processInstanceIds) {
        if (WfUtils.isEmptyForCollection(compactEntitys) || WfUtils.isEmptyForCollection(processInstanceIds)) {
            return;
        }
        // 压缩子表
        Set<String> zipEntityPropertys = EntityMetadataCache.getDataEntityType("wf_historicproccompact").getFields().keySet();

        CollectionBinder binder = new CollectionBinder();
        String entityNumber = compactParam.getEntityNumber();
        String zipPropertyName = compactParam.getCompactPropertyName();
        // 需压缩实体子表
        Set<String> entityPropertys = EntityMetadataCache.getDataEntityType(entityNumber).getFields().keySet();

        AbstractEntityManager manager = commandContext.getEntityManagerByEntityNumber(entityNumber);
        /* 判断配置正确性 */
        if (manager == null || !zipEntityPropertys.contains(zipPropertyName.toLowerCase())
                || !entityPropertys.contains(getPropertyNameOfProcInstId().toLowerCase())) {
            return;
        }
        List<Entity> entityList = manager.findByQueryFilters(new QFilter[] {
                new QFilter(getPropertyNameOfProcInstId(), "in", processInstanceIds) },
                EntityCompactConfigFactory.getCollectPropertys(entityNumber), "id asc");

        if (WfUtils.isEmptyForCollection(entityList)) {
            return;
        }
        Map<Long, List<DynamicObject>> compactMap = groupByProcInstId(entityList);
        for (HistoricProcCompactEntity compactEntity : compactEntitys) {
            DynamicObject compactEntityDyn = compactEntity.getDynamicObject();
            CollectionSerialize collectionSerialize = new CollectionSerialize();
            List<DynamicObject> dyns = compactMap.get(compactEntity.getProcessInstanceId());
            // An instance with no source rows keeps its compact field unset, so a later run sees
            // the field as empty and sends that instance down the update path.
            if (dyns != null) {
                collectionSerialize.addDynamicObjects(dyns);
                /* 压缩数据 */
                String jsonStr = binder.getDcJsonSerializer().serializeToString(collectionSerialize, null);
                compactEntityDyn.set(zipPropertyName, jsonStr);
            }
        }
        /* 删除已经存储的流程实例相关表数据 */
        manager.deleteByFilters(
                new QFilter[] { new QFilter(getPropertyNameOfProcInstId(), "in", processInstanceIds) });
    }

    /**
     * Groups rows by their instance-id value; because the rows arrive sorted by id ascending, each
     * list stays in id order.
     */
    private Map<Long, List<DynamicObject>> groupByProcInstId(List<Entity> entityList) {
        Map<Long, List<DynamicObject>> compactMap = new HashMap<>(procInstIds.size());
        for (Entity entity : entityList) {
            DynamicObject compactDyn = entity.getDynamicObject();
            Long procInstId = compactDyn.getLong(getPropertyNameOfProcInstId());
            compactMap.putIfAbsent(procInstId, new ArrayList<>(10));
            List<DynamicObject> compactDynList = compactMap.get(procInstId);
            compactDynList.add(compactDyn);
        }
        return compactMap;
    }

    /**
     * The name of the source entity's instance-id property, read from the compact config on each
     * call.
     */
    private String getPropertyNameOfProcInstId() {
        return compactParam.getPropertyNameOfProcInstId();
    }

}
