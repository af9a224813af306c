/*
 * Loads the requested compact records, turns each JSON-valued compact property back into dynamic
 * objects and saves them, then deletes the compact rows and relation rows of the same process
 * instances. Restoring and deleting share one new transaction, so a failure in either undoes both
 * and the exception is rethrown. The command returns early and does nothing when the id list, the
 * compact entity's field set or the loaded records are empty.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.serialization.CollectionBinder;
import kd.bos.workflow.engine.history.serialization.CollectionSerialize;
import kd.bos.workflow.engine.impl.clean.model.EntityCompactConfigFactory;
import kd.bos.workflow.engine.impl.clean.model.EntityCompactConfigParam;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntity;

/**
 * 从归档的宽表数据还原流程数据
 *
 */
public class RecoverProcDataFromCompactCmd implements Command<Void> {

    private List<Long> compactIds;

    public RecoverProcDataFromCompactCmd(List<Long> compactIds) {
        this.compactIds = compactIds;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (WfUtils.isEmptyForCollection(this.compactIds)) {
            return null;
        }
        // 取出现有字段
        Set<String> zipEntityPropertys = EntityMetadataCache.getDataEntityType("wf_historicproccompact").getFields()
            .keySet();
        if (WfUtils.isEmptyForCollection(zipEntityPropertys)) {
            return null;
        }

        // 取出归档数据
        List<HistoricProcCompactEntity> compactEntitys =
            commandContext.getHistoricProcCompactEntityManager()
                .findByQueryFilters(new QFilter[] {new QFilter("id", "in", this.compactIds)});
        if (WfUtils.isEmptyForCollection(compactEntitys)) {
            return null;
        }

        // 取出流程id
        List<Long> procInstIds = new ArrayList<>(compactEntitys.size());
        for (HistoricProcCompactEntity wideEntity : compactEntitys) {
            procInstIds.add(wideEntity.getProcessInstanceId());
        }

        TXHandle h = TX.requiresNew();
        try {
            // 解压数据然后保存
            this.reduceProcDatas(compactEntitys, zipEntityPropertys);
            // 删除归档的数据(宽表和关系表)
            this.deleteCompactData(procInstIds);
        } catch (Exception ex) {
            // Marking rollback before rethrowing makes close roll the transaction back instead of
            // committing it.
            h.markRollback();
            throw ex;
        } finally {
            h.close();
        }

        return null;
    }

    /**
     * Deletes by processInstanceId rather than by compact id, so every compact and relation row of
     * those processes is removed, including rows whose ids were not passed in.
     */
    private void deleteCompactData(List<Long> procInstIds) {
        DeleteServiceHelper.delete("wf_historicproccompact",
            new QFilter[] {new QFilter("processInstanceId", "in", procInstIds)});
        DeleteServiceHelper.delete("wf_historiccompactrela",
            new QFilter[] {new QFilter("processInstanceId", "in", procInstIds)});
    }

    /**
     * For each configured compact entity whose property is a field, each record's JSON in that
     * property is read back into its list of dynamic objects and saved in one call per record and
     * property; records whose value is empty are skipped.
     */
    private void reduceProcDatas(List<HistoricProcCompactEntity> compactEntitys, Set<String> zipEntityPropertys) {
        CollectionBinder binder = new CollectionBinder();
        for (EntityCompactConfigParam compactConf : EntityCompactConfigFactory.getCompactEntitys().values()) {
            String compactPropName = compactConf.getCompactPropertyName();
            if (!zipEntityPropertys.contains(compactPropName)) {
                continue;
            }

            for (HistoricProcCompactEntity wideEntity : compactEntitys) {
                String zipJsonStr = wideEntity.getDynamicObject().getString(compactPropName);
                if (WfUtils.isEmpty(zipJsonStr)) {
                    continue;
                }
                CollectionSerialize collectionSerialize =
                    (CollectionSerialize)binder.getDcJsonSerializer().deserializeFromString(zipJsonStr, null);
                List<DynamicObject> hiDynObjects = collectionSerialize.getDynamicObjects();
                DynamicObject[] dyns = new DynamicObject[hiDynObjects.size()];
                for (int i = 0; i < hiDynObjects.size(); i++) {
                    DynamicObject dyn = hiDynObjects.get(i);
                    // Each restored object and each row of its multilanguagetext collection is
                    // flagged dirty, so the save treats their values as changed; a null collection
                    // is skipped.
                    dyn.getDataEntityState().setDirty(true);
                    DynamicObjectCollection multilangCols = dyn.getDynamicObjectCollection("multilanguagetext");
                    if (multilangCols != null) {
                        Iterator multilangIterator = multilangCols.iterator();

                        while (multilangIterator.hasNext()) {
                            DynamicObject multilang = (DynamicObject)multilangIterator.next();
                            multilang.getDataEntityState().setDirty(true);
                        }
                    }

                    dyns[i] = dyn;
                }

                SaveServiceHelper.save(dyns);
            }
        }

    }
}
