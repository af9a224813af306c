/*
 * Deletes or moves the records of a main entity and its related entities during cleanup, choosing
 * the path from a disposal type of "delete" or "transfer". Transfer reads every aliased property
 * of the source entity and builds target-entity objects through an EntityTransfer mapping. Each
 * batch of copies is saved and its source rows deleted under one transaction handle. Deletion uses
 * direct SQL on the given table when the entity type lists one entity, and the delete service
 * otherwise. Related log-form entities are deleted through LogORM, where failures are only logged.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.clean.model.RelaCleanConfigParam;
import kd.bos.workflow.engine.impl.clean.transfer.EntityTransfer;
import kd.bos.workflow.engine.impl.clean.transfer.EntityTransferFactory;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Holds no instance state, so each method works only from its arguments and the entity metadata
 * cache.
 */
public class BaseCleaner {

    /** 日志组件 */
    private static Log log = LogFactory.getLog(BaseCleaner.class);
    /** 删除 */
    private static final String DISPOSAL_DELETE = "delete";
    /** 转移 */
    private static final String DISPOSAL_TRANSFER = "transfer";

    /**
     * 处理（删除、转移）主实体数据
     *
     * @param accordFeild 依据字段
     * @param params 清理id参数
     */
    protected void disposeMainEntityData(String accordFeild, List<Object> params, CleanTaskConfigParam configParam) {
    		
        log.debug(String.format("处理（删除、转移）主实体[%s]数据开始，清理方式[%s]", configParam.getMainEntityNumber(), configParam.getDisposalType()));
        // A disposal type other than the two constants matches neither branch, so nothing is
        // deleted or moved.
        if(DISPOSAL_DELETE.equals(configParam.getDisposalType())) {
            deleteData(configParam.getMainEntityNumber(), accordFeild, params, configParam.hasMultiLang(), configParam.getTableName());
        } else if (DISPOSAL_TRANSFER.equals(configParam.getDisposalType())) {
            // The target entity for a transfer is taken from the task configuration.
            String transferEntityNumber = configParam.getTransferEntity();
            // The source rows to move are those whose accordFeild value is in params, selected by
            // a single "in" filter.
            transferToTargetEntity(configParam.getMainEntityNumber(), transferEntityNumber, new QFilter[] {new QFilter(accordFeild, "in", params)}, configParam.hasMultiLang(), configParam.getTableName());
        }
    }

    /**
     * 处理（删除、转移）关联实体数据
     *
     * @param pks 关联实体主键字段的值
     * @param relaParam 关联实体清理参数
     * @param disposalType 关联清理方式 - 跟随主实体
     */
    protected void disposeRelaEntityData(List<Object> pks, RelaCleanConfigParam relaParam, String disposalType) {
        log.debug(String.format("处理（删除、转移）关联实体[%s]数据开始，关联字段[%s]，清理方式[%s]", relaParam.getRelaEntityNumber(), relaParam.getRelaField(), disposalType));
        String relaEntityNumber = relaParam.getRelaEntityNumber();
        if(DISPOSAL_DELETE.equals(disposalType)) {
            // Log-form entities skip deleteData and go through LogORM, whose errors are caught and
            // only logged.
            if(relaParam.isLogForm()) {
                deleteLogData(relaEntityNumber, relaParam.getRelaField(), pks);
            } else if(relaParam.hasMultiLang()) { //多语言时，根据关联实体id
                // With a language table, the related rows are first resolved to their own primary
                // keys. That way the main-table delete and the "_L" delete in deleteData both
                // filter on the primary key column rather than on the related field.
                String relaPkFeild = EntityMetadataCache.getDataEntityType(relaEntityNumber).getPrimaryKey().getName();
                List<Object> relaPks = getRelaPks(pks, relaParam, relaPkFeild);
                deleteData(relaEntityNumber, relaPkFeild, relaPks, relaParam.hasMultiLang(), relaParam.getTableName());
            } else {
                deleteData(relaEntityNumber, relaParam.getRelaField(), pks, relaParam.hasMultiLang(), relaParam.getTableName());
            }
        } else if (DISPOSAL_TRANSFER.equals(disposalType)) {
            String transferEntityNumber = relaParam.getRelaTransferEntity();
            // Transfer of related data filters on the related field directly, with no primary key
            // lookup.
            transferToTargetEntity(relaEntityNumber, transferEntityNumber, new QFilter[] {new QFilter(relaParam.getRelaField(), "in", pks)}, relaParam.hasMultiLang(), relaParam.getTableName());
        }
    }
    
    /**
     * 获取关联实体的主键字段的值
     */
    private List<Object> getRelaPks(List<Object> pks, RelaCleanConfigParam relaParam, String relaPkFeild){
        String relaEntityNumber = relaParam.getRelaEntityNumber();
    	List<Object> relaPks = new ArrayList<>(10);
        
        // One row per related record whose relaField value is in pks, ordered ascending by primary
        // key.
        DataSet dataSet = QueryServiceHelper.queryDataSet("BaseCleaner.getRelaPks", relaEntityNumber, relaPkFeild,
               new QFilter[] {new QFilter(relaParam.getRelaField(), "in", pks)}, String.format("%s asc", relaPkFeild));
        
        try {
            Row row = null;
            while (dataSet != null && dataSet.hasNext()) {
                row = dataSet.next();
                relaPks.add(row.get(relaPkFeild));
            }
        } finally {
            if(dataSet != null) {
                dataSet.close();
            }
        }
        return relaPks;
    }

    /**
     * 实体转移
     * 
     * @param sourceEntityNumber 源实体
     * @param targetEntityNumber 目标实体
     * @param filters 过滤条件
     * @param hasMultiLang 是否有多语言
     * @param tableName 表名称
     */
    protected void transferToTargetEntity(String sourceEntityNumber, String targetEntityNumber, QFilter[] filters, boolean hasMultiLang  , String tableName) {
        // The transfer object supplies, for each target property, a value read from a source row.
        EntityTransfer entityTransfer = EntityTransferFactory.createEntityTransfer(sourceEntityNumber, targetEntityNumber);
        // 源实体字段，源字段
        StringJoiner queryFeilds = new StringJoiner(",");
        List<String> sourcePropertys = getPropertys(sourceEntityNumber);
        for (String property : sourcePropertys) {
            queryFeilds.add(property);
        }
        // 没有任何可查询字段
        if (queryFeilds.length() == 0) {
            return;
        }
        // 目标实体字段，目标字段
        List<String> targetPropertys = getPropertys(targetEntityNumber);

        DataSet dataSet = QueryServiceHelper.queryDataSet(String.format("bos.wf.AbstractTimeCleaner.transferToTargetEntity.%s", sourceEntityNumber),
            sourceEntityNumber, queryFeilds.toString(), filters, null);
        try {
            if (!dataSet.isEmpty()) {
                // The source primary key of each row is collected so the same rows can be deleted
                // once their copies are saved.
                String sourcePkFeild = EntityMetadataCache.getDataEntityType(sourceEntityNumber).getPrimaryKey().getName();
                List<Object> pkValues = new ArrayList<>(10);
                Iterator<Row> iter = dataSet.iterator();
                int count = 0;
                List<DynamicObject> objList = new ArrayList<>(10);
                while (iter.hasNext()) {
                    Row row = iter.next();
                    Object val = null;
                    DynamicObject hiEntityObj = BusinessDataServiceHelper.newDynamicObject(targetEntityNumber);
                    for (String targetProperty : targetPropertys) {
                        val = entityTransfer.getTargetValue(targetProperty, row);
                        hiEntityObj.set(targetProperty, val);
                    }
                    objList.add(hiEntityObj);
                    pkValues.add(row.get(sourcePkFeild));
                    ++count;
                    // 保存数据，并删除源实体数据
                    if (count == 1000) {
                        transferData(objList, sourceEntityNumber, sourcePkFeild, pkValues, hasMultiLang,tableName);
                        // Objects and keys are cleared together so the two lists stay aligned for
                        // the next batch.
                        objList.clear();
                        pkValues.clear();
                        count = 0;
                    }
                }
                if (count > 0) {
                    transferData(objList, sourceEntityNumber, sourcePkFeild, pkValues, hasMultiLang,tableName);
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 数据转移
     * @param targetObj 目标实体数据
     * @param sourceEntityNumber 原实体标示
     * @param sourcePkFeild 原实体主键
     * @param sourcePkValues 原实体主键值
     * @param sourceHasMultiLang 原实体是否多语言
     * @param sourceTableName 原实体表名称
     */
    private void transferData(List<DynamicObject> targetObj, String sourceEntityNumber, String sourcePkFeild, List<Object> sourcePkValues, boolean sourceHasMultiLang, String sourceTableName) {
        // Saving the copies and deleting the sources share one handle. Any exception marks it for
        // rollback and is rethrown as WFEngineException, so the save and the delete of a batch are
        // rolled back together.
        TXHandle tx = TX.required("AbstractTimeCleaner_transferData");
        try {
            SaveServiceHelper.save(targetObj.toArray(new DynamicObject[0]));
            deleteData(sourceEntityNumber, sourcePkFeild, sourcePkValues , sourceHasMultiLang, sourceTableName);
        } catch (Exception e) {
            tx.markRollback();
            throw new WFEngineException(e, WFErrorCode.executeCleanerException(), e.getMessage());
        } finally {
            tx.close();
        }
    }

    /**
     * Returns the names of properties whose name and alias both pass WfUtils.isNotEmpty;
     * deleteData uses the alias as the column name.
     */
    private List<String> getPropertys(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection sourcePropertyCollection = entityType.getProperties();
        List<String> propertys = new ArrayList<>(sourcePropertyCollection.size());
        for (IDataEntityProperty sourceProperty : sourcePropertyCollection) {
            if (WfUtils.isNotEmpty(sourceProperty.getName()) && WfUtils.isNotEmpty(sourceProperty.getAlias())) {
                propertys.add(sourceProperty.getName());
            }
        }
        return propertys;
    }

    /**
     * 批量删除数据：单实体时不加载对象，基于底层SQL删除；否则通过删除服务删除
     *
     * @param entityNumber  数据实体
     * @param accordFeild  依据字段
     * @param params 依据内容
     * @param hasMultiLang 是否有多语言
     * @param tableName 表名
     */
    protected void deleteData(String entityNumber, String accordFeild, List<Object> params, boolean hasMultiLang, String tableName) {
        // An empty key list ends the call before any metadata lookup or SQL.
        if (WfUtils.isEmptyForCollection(params)) {
            return;
        }

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The property's alias is the column name used in the SQL below.
        String accordColumn = entityType.getProperty(accordFeild).getAlias();
        // Only an entity type with exactly one entity takes the direct SQL path; any other is
        // deleted through DeleteServiceHelper with the same "in" filter on the property name.
        if(entityType.getAllEntities().size() == 1) {
            TXHandle tx = TX.required("AbstractTimeCleaner_deleteData");
            try {
                String sql = String.format("DELETE FROM %s WHERE %s in ( ? ) ;", tableName, accordColumn);
                WfDBUtils.executeBatchDeleteByIn(sql, params, 500, true);
                // The language table is named by appending "_L" to tableName and is filtered on
                // the same column and values.
                if(hasMultiLang) { //多语言时, 根据语言表删除
                    sql = String.format("DELETE FROM %s_L WHERE %s in ( ? ) ;", tableName, accordColumn);
                    WfDBUtils.executeBatchDeleteByIn(sql, params, 500, true);
                }
            } catch (Exception e) {
                tx.markRollback();
                throw new WFEngineException(e, WFErrorCode.executeCleanerException(), e.getMessage());
            } finally {
                tx.close();
            }
        } else {
            DeleteServiceHelper.delete(entityNumber, new QFilter[] {new QFilter(accordFeild, "in", params)});
        }
    }
    
    /**
     * 删除日志历史数据，出错时只记录日志
     * @param relaEntityNumber 关联实体唯一标识
     * @param relaField 关联字段（如mainentity, 流程id， 节点id等等）
     * @param pks 引用对象的id列表
     */
    private void deleteLogData(String relaEntityNumber, String relaField, List<Object> pks) {
        try {
            // Rows whose relaField value is in pks are deleted. Any Throwable, errors included, is
            // caught and logged, so the caller carries on.
            LogORM.create().delete(relaEntityNumber, new QFilter[] {new QFilter(relaField, "in", pks)});
        } catch (Throwable ex) {
            log.error("deleteData is error, errorinfo is :" + WfUtils.getExceptionStacktrace(ex));
        }
    }
    
    /**
     * 获取目标时间  当前时间加上指定的时间范围（天）
     * 
     * @param dateTime 当前日期时间
     * @param scope 所添加的时间范围，单位：天（正负分别表示添加、减少），只添加天
     * @return 指定的时间范围（天）后的时间
     */
    protected Date getTargetTime(Date dateTime, int scope) {
        // Adds scope days in the default time zone. A scope of -30 gives the same time of day 30
        // days earlier, and 0 returns an equal time.
        Calendar c = Calendar.getInstance();
        c.setTime(dateTime);
        c.add(Calendar.DATE, scope);
        return c.getTime();
    }
}
