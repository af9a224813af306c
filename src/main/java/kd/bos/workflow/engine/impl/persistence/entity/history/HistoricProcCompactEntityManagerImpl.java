/*
 * Serves reads and deletes of the per-process-instance compact history rows in
 * wf_historicproccompact, where each row keeps whole collections of records as serialized JSON,
 * one column per entity number as mapped by EntityCompactConfigFactory. Lookups find the compact
 * rows in one of three ways: directly by process instance id, through the history task table when
 * only a task id is known, or through the relation entity when only business keys are known. The
 * chosen column is deserialized with CollectionBinder into DynamicObjects, the objects a Predicate
 * accepts are kept, they are optionally sorted in memory, and each one is wrapped by the matching
 * entity manager's create. Work a database query would normally do happens here in Java:
 * operation-log QFilter conditions are evaluated object by object, and an order-by string is
 * parsed into a comparator. The entity number used to select a column must be the same one used to
 * read it back, or the string read is empty and nothing is returned.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.serialization.CollectionBinder;
import kd.bos.workflow.engine.history.serialization.CollectionSerialize;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.clean.model.EntityCompactConfigFactory;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;

public class HistoricProcCompactEntityManagerImpl extends AbstractEntityManager<HistoricProcCompactEntity> implements
        HistoricProcCompactEntityManager {

    public HistoricProcCompactEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    /**
     * Returns null without any query; data is only reachable through the overload that also takes
     * an entity number, because that number decides which compact column is selected.
     */
    @Deprecated
    @Override
    public HistoricProcCompactEntity findByProcInstId(Long procInstId) {
        return null;
    }

    /**
     * Returns an empty list without any query, for the same reason as the one-argument
     * findByProcInstId.
     */
    @Deprecated
    @Override
    public List<HistoricProcCompactEntity> findByProcInstIds(Set<Long> procInstIds) {
        return Collections.emptyList();
    }

    /**
     * Selects only the compact column mapped to entityNumber for the given instance and returns
     * the first row found, or null when the instance has no compact row. getDynamicObjectsFromWide
     * then reads that same column from the returned entity.
     */
    @Override
    public HistoricProcCompactEntity findByProcInstId(Long procInstId, String entityNumber) {
        EntityQueryBuilder<HistoricProcCompactEntity> eb = createQueryBuilder().addFilter("processInstanceId", procInstId)
                .setSelectFields(EntityCompactConfigFactory.getCompactPropertyName(entityNumber));
        List<HistoricProcCompactEntity> list = findByQueryBuilder(eb);
        if (WfUtils.isEmptyForCollection(list)) {
            return null;
        } else {
            return list.get(0);
        }
    }

    /**
     * Batch form using an "in" filter, so one query covers all ids; ids without a compact row are
     * simply absent from the result rather than producing nulls.
     */
    @Override
    public List<HistoricProcCompactEntity> findByProcInstIds(Set<Long> procInstIds, String entityNumber) {
        EntityQueryBuilder<HistoricProcCompactEntity> eb = createQueryBuilder()
                .addFilter("processInstanceId", "in", procInstIds)
                .setSelectFields(EntityCompactConfigFactory.getCompactPropertyName(entityNumber));
        return findByQueryBuilder(eb);
    }

    @Override
    public Class<? extends HistoricProcCompactEntity> getManagedEntityClass() {
        return HistoricProcCompactEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        return "id,processinstanceid,actinfo,operationlog,hiparticipant";
    }

    @Override
    public String getEntityName() {
        return "wf_historicproccompact";
    }

    /**
     * Removes the compact rows of the instance first and then its relation rows; the relation rows
     * are what the business-key lookups below use to find process instances, so after both deletes
     * those lookups no longer reach this instance.
     */
    @Override
    public void deleteHistoricActInstWideEntityByProcInstId(Long procInstId) {
        deleteByFilters(new QFilter[] { new QFilter("processInstanceId", "=", procInstId) });
        getHistoricCompactRelaEntityManager().deleteByProcInstId(procInstId);
    }

    /**
     * Reads activity instances of several process instances at once and keeps only those of one
     * activity type. When fields is empty the whole deserialized object becomes the entity;
     * otherwise a fresh entity receives only the listed properties.
     */
    @Override
    public List<HistoricActivityInstanceEntity> getEntitysFromWideByProcInstIdsAndActType(Set<Long> processInstanceIds,
                                                                                          String activityType, Set<String> fields) {
        List<HistoricActivityInstanceEntity> result = new ArrayList<>(10);
        // The type check runs on each deserialized object in memory, since the compact column
        // holds every activity of the instance regardless of type.
        Predicate<DynamicObject> predicate = dyn -> activityType.equals(dyn.getString("activityType"));
        List<DynamicObject> dyns = reverseAndFilterByProcInstIds(EntityNumberConstant.getHiActInstEntityNumber(), predicate,
                processInstanceIds);
        if (WfUtils.isEmptyForCollection(dyns)) {
            return result;
        }
        HistoricActivityInstanceEntityManager actManager = getHistoricActivityInstanceEntityManager();
        for (DynamicObject dyn : dyns) {
            // Empty fields means the full object is wrapped; for fields {"id", "activityType"}
            // only those two properties are copied and the rest keep the defaults of a newly
            // created entity.
            if (WfUtils.isEmptyForCollection(fields)) {
                HistoricActivityInstanceEntity entity = actManager.create(dyn);
                result.add(entity);
            } else {
                HistoricActivityInstanceEntity entity = actManager.create();
                for (String queryField : fields) {
                    // Names are trimmed on both sides, so a field list such as {" id"} built from
                    // a comma-split string still matches the property "id".
                    entity.getDynamicObject().set(queryField.trim(), dyn.get(queryField.trim()));
                }
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * Same result shape as the process-instance variant, but the compact rows are located through
     * the relation table by business key.
     */
    @Override
    public List<HistoricActivityInstanceEntity> getEntitysFromWideByBusinessKeysAndActType(Set<String> businessKeys,
                                                                                           String actType, Set<String> fields) {
        List<HistoricActivityInstanceEntity> result = new ArrayList<>(10);
        // A compact row found through one key holds every activity of its process instance, so the
        // predicate re-checks each activity's own businessKey against the set as well as its type.
        Predicate<DynamicObject> predicate = dyn -> actType.equals(dyn.getString("activityType"))
                && businessKeys.contains(dyn.getString("businessKey"));
        List<DynamicObject> dyns = reverseAndFilterByBusinessKeys(EntityNumberConstant.getHiActInstEntityNumber(),
                predicate, businessKeys);
        if (WfUtils.isEmptyForCollection(dyns)) {
            return result;
        }
        HistoricActivityInstanceEntityManager actManager = getHistoricActivityInstanceEntityManager();
        for (DynamicObject dyn : dyns) {
            if (WfUtils.isEmptyForCollection(fields)) {
                HistoricActivityInstanceEntity entity = actManager.create(dyn);
                result.add(entity);
            } else {
                HistoricActivityInstanceEntity entity = actManager.create();
                for (String queryField : fields) {
                    entity.getDynamicObject().set(queryField.trim(), dyn.get(queryField.trim()));
                }
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * Returns every activity instance of one process instance, sorted in memory when orderByStr is
     * given and otherwise in the order stored in the JSON column.
     */
    @Override
    public List<HistoricActivityInstanceEntity> getEntitysFromWide(Long procInstId, String orderByStr) {
        List<HistoricActivityInstanceEntity> result = new ArrayList<>(10);
        HistoricActivityInstanceEntityManager actManager = getHistoricActivityInstanceEntityManager();

        // A null predicate keeps every deserialized activity.
        List<DynamicObject> hiActDynObjects = getDynamicObjectsFromWide(
                EntityNumberConstant.getHiActInstEntityNumber(), null, procInstId);
        // Sorting runs on the raw DynamicObjects so the comparator can use entity metadata
        // property types before the objects are wrapped.
        sortDynObjects(hiActDynObjects, orderByStr, EntityNumberConstant.getHiActInstEntityNumber());
        for (DynamicObject dyObject : hiActDynObjects) {
            HistoricActivityInstanceEntity hiActEntity = actManager.create(dyObject);
            result.add(hiActEntity);
        }
        return result;
    }

    /**
     * Shared single-instance path: load the compact row, read the column mapped to entityNumber,
     * deserialize it and append the objects the predicate accepts. Returns an empty, mutable list
     * when the instance has no compact row or the column is empty.
     */
    private List<DynamicObject> getDynamicObjectsFromWide(String entityNumber,
                                                          Predicate<DynamicObject> predicate, Long procInstId) {
        List<DynamicObject> result = new ArrayList<>(10);
        HistoricProcCompactEntity entity = findByProcInstId(procInstId, entityNumber);
        if (entity == null) {
            return result;
        }
        // The property name must come from the same mapping used when the row was selected, or the
        // string read here is not the selected column.
        String actEntityJson = entity.getDynamicObject()
                .getString(EntityCompactConfigFactory.getCompactPropertyName(entityNumber));
        if (WfUtils.isEmpty(actEntityJson)) {
            return result;
        }
        filterDynamicObject(actEntityJson, predicate, result);
        return result;
    }

    /**
     * Finds the activity instance tied to a task by loading every activity of the task's process
     * instance and scanning for a matching task id; null when the task or a match is missing.
     */
    @Override
    public HistoricActivityInstanceEntity getEntitysFromWideByTaskId(Long taskId) {
        // Only the process instance id is read from the history task row; the activity data itself
        // comes from the compact column.
        DynamicObject hiTaskInst = QueryServiceHelper.queryOne(EntityNumberConstant.getHiTaskInstEntityNumber(),
                "processInstanceId", new QFilter[] { new QFilter("id", "=", taskId) });
        if (hiTaskInst != null) {
            Long procInstId = hiTaskInst.getLong("processInstanceId");
            // No ordering is requested because only the first matching activity is returned.
            List<HistoricActivityInstanceEntity> hiActList = getEntitysFromWide(procInstId, null);
            for (HistoricActivityInstanceEntity hiAct : hiActList) {
                if (taskId.equals(hiAct.getTaskId())) {
                    return hiAct;
                }
            }
        }
        return null;
    }

    /**
     * Linear scan over all activities of the instance; returns the first whose id equals
     * activityInstId, or null.
     */
    @Override
    public HistoricActivityInstanceEntity getEntitysFromWideActivityInstId(Long processInstanceId, Long activityInstId) {
        List<HistoricActivityInstanceEntity> hiActList = getEntitysFromWide(processInstanceId, null);
        for (HistoricActivityInstanceEntity hiAct : hiActList) {
            if (activityInstId.equals(hiAct.getId())) {
                return hiAct;
            }
        }
        return null;
    }

    /**
     * Filters the sorted list by activity id, so the result keeps the order requested by orderBy.
     */
    @Override
    public List<HistoricActivityInstanceEntity> getEntitysFromWideByActivityId(Long processInstanceId,
            String activityId, String orderBy) {
        List<HistoricActivityInstanceEntity> result = new ArrayList<>();
        List<HistoricActivityInstanceEntity> allEntitys = getEntitysFromWide(processInstanceId, orderBy);
        for (HistoricActivityInstanceEntity entity : allEntitys) {
            if (entity.getActivityId().equals(activityId)) {
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * Finds one activity instance by business key and activity instance id. Empty arguments return
     * null before any query runs.
     */
    @Override
    public HistoricActivityInstanceEntity getActFromWideByBusinessKeyAndId(String businessKey, Long activityInstId) {
        if (WfUtils.isEmpty(businessKey) || WfUtils.isEmpty(activityInstId)) {
            return null;
        }
        // The business-key path works on sets, so the single key is wrapped in a one-element set.
        Set<String> businessKeys = new HashSet<>(1);
        businessKeys.add(businessKey);
        Predicate<DynamicObject> predicate = dyn -> activityInstId.equals(dyn.getLong("id"));
        List<DynamicObject> dyns = reverseAndFilterByBusinessKeys(EntityNumberConstant.getHiActInstEntityNumber(),
                predicate, businessKeys);
        if (WfUtils.isEmptyForCollection(dyns)) {
            return null;
        }
        // Only the first match is wrapped; if the same id appears in several compact rows for the
        // key, the others are ignored.
        return getHistoricActivityInstanceEntityManager().create(dyns.get(0));
    }

    /**
     * Collects the raw JSON strings of one compact column for all process instances linked to the
     * given business keys. Returns an empty list when the entity number has no compact column, no
     * relation row matches, or no compact row exists.
     */
    private List<String> getZipFeildTextByEntityNumberAndBusinessKey(String compactEntityNumber,
            Set<String> businessKeys) {
        List<String> feildTexts = new ArrayList<>(businessKeys.size());
        String feildName = EntityCompactConfigFactory.getCompactPropertyName(compactEntityNumber);
        if (WfUtils.isEmpty(feildName)) {
            return feildTexts;
        }
        // The relation entity maps business keys to process instance ids; the compact table is not
        // queried by business key directly.
        List<HistoricCompactRelaEntity> relaEntitys = getHistoricCompactRelaEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("businessKey", "in", businessKeys) });
        if (WfUtils.isEmptyForCollection(relaEntitys)) {
            return feildTexts;
        }
        // A set removes duplicate instance ids when several relation rows point to the same
        // instance.
        Set<Long> procInstIds = new HashSet<>(16);
        for (HistoricCompactRelaEntity relaEntity : relaEntitys) {
            procInstIds.add(relaEntity.getProcessInstanceId());
        }
        // Selects only the needed compact column, with no ordering, for all instances in one
        // query.
        List<HistoricProcCompactEntity> wideEntitys = findByQueryFilters(
                new QFilter[] { new QFilter("processInstanceId", "in", procInstIds) }, feildName, null);
        if (WfUtils.isEmptyForCollection(wideEntitys)) {
            return feildTexts;
        }
        for (HistoricProcCompactEntity wideEntity : wideEntitys) {
            String feildJson = wideEntity.getDynamicObject().getString(feildName);
            // Rows whose column is empty are skipped, so the list holds one string per instance
            // that has data.
            if (WfUtils.isNotEmpty(feildJson)) {
                feildTexts.add(feildJson);
            }
        }
        return feildTexts;
    }

    /**
     * Sorts in place by a comma-separated order string such as "createdate desc, id". Nothing
     * happens when the string, entity number or list is empty.
     */
    private void sortDynObjects(List<DynamicObject> dynObjects, String orderByStr, String entityNumber) {
        if (WfUtils.isEmpty(orderByStr) || WfUtils.isEmpty(entityNumber)
                || WfUtils.isEmptyForCollection(dynObjects)) {
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Lowercasing with a fixed locale makes the "asc"/"desc" suffix check independent of the
        // caller's case, and the property names looked up afterwards are in lowercase.
        orderByStr = orderByStr.trim().toLowerCase(Locale.ENGLISH);
        if (WfUtils.isNotEmpty(orderByStr)) {
            String[] orderBys = orderByStr.split(",");
            // List.sort is stable, so objects that compare equal on every key keep their stored
            // JSON order.
            dynObjects.sort((dyn1, dyn2) -> {
                return getOrderResult(dyn1, dyn2, orderBys, entityType);
            });
        }
    }

    /**
     * Compares two objects key by key and returns at the first key that differs. For "createdate
     * desc" the field is "createdate" and a nonzero result is negated; a key with no suffix sorts
     * ascending.
     */
    private int getOrderResult(DynamicObject dyn1, DynamicObject dyn2, String[] orderBys, MainEntityType entityType) {
        int result = 0;
        for (String orderBy : orderBys) {
            orderBy = orderBy.trim();
            String field = "";
            boolean reverseOrder = false;
            if (orderBy.endsWith("desc")) {
                reverseOrder = true;
                field = orderBy.substring(0, orderBy.indexOf("desc")).trim();
            } else if (orderBy.endsWith("asc")) {
                field = orderBy.substring(0, orderBy.indexOf("asc")).trim();
            } else {
                field = orderBy;
            }
            DynamicProperty property = entityType.getProperty(field.trim());
            // When both values are null the key cannot decide and the next key is tried.
            if (dyn1.get(property) == null && dyn2.get(property) == null) {
                continue;
            }
            // A null or empty value sorts after a present one. The loop breaks before the desc
            // negation, so empty values stay last for both asc and desc: with id desc, values 5,
            // null and 7 sort as 7, 5, null.
            if (dyn1.get(property) == null || WfUtils.isEmpty(dyn1.get(property).toString())) {
                result = 1;
                break;
            }
            if (dyn2.get(property) == null || WfUtils.isEmpty(dyn2.get(property).toString())) {
                result = -1;
                break;
            }
            // Integers compare by their difference, so only the sign of the result matters to the
            // sort.
            if (property instanceof IntegerProp) {
                result = dyn1.getInt(property) - dyn2.getInt(property);
            } else if (property instanceof LongProp) {
                // Long values are compared explicitly and reduced to -1, 0 or 1.
                result = dyn1.getLong(property) == dyn2.getLong(property) ? 0
                        : dyn1.getLong(property) < dyn2.getLong(property) ? -1 : 1;
            } else if (property instanceof DateTimeProp || property instanceof DateProp) {
                // Dates compare by equals and after; a later date is greater, so asc puts the
                // oldest first.
                result = dyn1.getDate(property).equals(dyn2.getDate(property)) ? 0
                        : dyn1.getDate(property).after(dyn2.getDate(property)) ? 1 : -1;
            } else if (property instanceof MuliLangTextProp) {
                // Multilingual text is ordered by hash code, not alphabetically; the result only
                // groups equal texts together.
                result = Integer.compare(dyn1.getLocaleString(property).toString().hashCode(),
                        dyn2.getLocaleString(property).toString().hashCode());
            } else {
                // Any other type is ordered by hash code, so equal values sit together but the
                // order is not alphabetical.
                result = Integer.compare(dyn1.get(property).hashCode(), dyn2.get(property).hashCode());
            }
            // The first nonzero key decides, negated for desc; later keys only break ties.
            if (result != 0) {
                if (reverseOrder) {
                    result = -result;
                }
                return result;
            }
        }
        // Reached when all keys tie (0) or after a break on an empty value (1 or -1, never
        // negated).
        return result;
    }

    /**
     * Returns operation logs of one task and type that have no owner or belong to the current
     * user; the process instance comes from the history task row, and an unknown task yields an
     * empty list.
     */
    @Override
    public List<OperationLogEntity> getOperationLogsByTaskIdAndType(Long taskId, String type, String orderBy) {
        List<OperationLogEntity> result = new ArrayList<>();
        // The user id is read once from the request context and captured by the predicate.
        Long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject hiTaskInst = QueryServiceHelper.queryOne(EntityNumberConstant.getHiTaskInstEntityNumber(),
                "processInstanceId", new QFilter[] { new QFilter("id", "=", taskId) });
        if (hiTaskInst != null) {
            Long procInstId = hiTaskInst.getLong("processInstanceId");
            // An empty ownerid, as judged by WfUtils.isEmpty, counts as visible to everyone;
            // otherwise the owner must be the current user.
            Predicate<DynamicObject> predicate = dyn -> taskId.equals(dyn.getLong("taskid"))
                    && (WfUtils.isEmpty(Long.valueOf(dyn.getLong("ownerid"))) || currUserId.equals(dyn.getLong("ownerid")))
                    && type.equals(dyn.getString("type"));
            List<DynamicObject> dynObjects = getDynamicObjectsFromWide("wf_operationlog", predicate, procInstId);
            if (WfUtils.isEmptyForCollection(dynObjects)) {
                return result;
            }
            OperationLogEntityManager operationLogManager = getOperationLogEntityManager();
            for (DynamicObject dyObject : dynObjects) {
                OperationLogEntity operationLogEntity = operationLogManager.create(dyObject);
                result.add(operationLogEntity);
            }
        }
        return result;
    }

    /**
     * Returns every operation log of the instance, sorted in memory when orderByStr is given.
     */
    @Override
    public List<OperationLogEntity> getOperationLogsFromWide(Long procInstId, String orderByStr) {
        List<OperationLogEntity> result = new ArrayList<>(10);
        OperationLogEntityManager operationLogManager = getOperationLogEntityManager();
        List<DynamicObject> dynObjects = getDynamicObjectsFromWide("wf_operationlog", null, procInstId);
        sortDynObjects(dynObjects, orderByStr, "wf_operationlog");
        for (DynamicObject dyObject : dynObjects) {
            OperationLogEntity operationLogEntity = operationLogManager.create(dyObject);
            result.add(operationLogEntity);
        }
        return result;
    }

    /**
     * Applies the given QFilters in memory to the instance's operation logs and then sorts the
     * survivors; the DynamicObjects are returned unwrapped.
     */
    @Override
    public List<DynamicObject> getOperationLogList(Long procInstId, List<QFilter> qFilters, String orderBy) {
        // All logs of the instance are loaded first because filtering cannot be pushed into the
        // compact column.
        List<DynamicObject> dynObjects = getDynamicObjectsFromWide("wf_operationlog", null, procInstId);
        List<DynamicObject> filterDynObjects = new ArrayList<>(dynObjects.size());
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("wf_operationlog");
        for (DynamicObject dynamicObject : dynObjects) {
            if (filterOperationLogDyn(dynamicObject, qFilters, entityType)) {
                filterDynObjects.add(dynamicObject);
            }
        }
        sortDynObjects(filterDynObjects, orderBy, "wf_operationlog");
        return filterDynObjects;
    }

    /**
     * Evaluates each QFilter against one object and combines them with AND, returning false at the
     * first failing filter. An operator not listed below leaves result as it was, so it does not
     * exclude the object on its own.
     */
    private boolean filterOperationLogDyn(DynamicObject dynamicObject, List<QFilter> qFilters,
            MainEntityType entityType) {
        boolean result = true;
        if (WfUtils.isEmptyForCollection(qFilters)) {
            return result;
        }
        for (QFilter filter : qFilters) {
            String propertyName = filter.getProperty();
            // Filters written on "opinion" are evaluated against the property "nopinion" of the
            // operation-log entity.
            if (propertyName.equals("opinion")) {
                propertyName = "nopinion";
            }
            // The operator is trimmed but not lowercased, so "IN" or "Like" match none of the
            // branches.
            String cp = filter.getCP().trim();
            Object value = filter.getValue();

            DynamicProperty property = entityType.getProperty(propertyName);
            if (cp.equals(">")) {
                result = getResultLargeThan(property, value, dynamicObject);
            } else if (cp.equals(">=")) {
                result = getResultLargeEquals(property, value, dynamicObject);
            } else if (cp.equals("<")) {
                result = getResultLessThan(property, value, dynamicObject);
            } else if (cp.equals("<=")) {
                result = getResultLessEquals(property, value, dynamicObject);
            } else if (cp.equals("=")) {
                result = getResultEquals(property, value, dynamicObject);
            } else if (cp.equals("!=")) {
                // Both "!=" and "<>" are negated equality; an object with a null value gives false
                // from getResultEquals and therefore passes both.
                result = !getResultEquals(property, value, dynamicObject);
            } else if (cp.equals("<>")) {
                result = !getResultEquals(property, value, dynamicObject);
            } else if (cp.equals("is null")) {
                result = getResultIsNull(property, dynamicObject);
            } else if (cp.equals("is not null")) {
                result = !getResultIsNull(property, dynamicObject);
            } else if (cp.equals("in")) {
                result = getResultIn(property, value, dynamicObject);
            } else if (cp.equals("not in")) {
                result = !getResultIn(property, value, dynamicObject);
            } else if (cp.equals("like")) {
                result = getResultLike(property, value, dynamicObject);
            } else if (cp.equals("not like")) {
                result = !getResultLike(property, value, dynamicObject);
            }
            // Stops at the first false filter so later filters are not evaluated.
            if (result == false) {
                return result;
            }
        }
        return result;
    }

    /**
     * True when the object's value matches any element of the filter value. Matching uses toString
     * on both sides, so a Long 42 matches the String "42". A null value, null parameter or empty
     * list gives false.
     */
    private boolean getResultIn(DynamicProperty property, Object param, DynamicObject dynamicObject) {
        if (param == null || dynamicObject.get(property) == null) {
            return false;
        }
        // The filter value must be a List; another collection type fails this cast.
        List<Object> list = (List<Object>) param;
        if (WfUtils.isEmptyForCollection(list)) {
            return false;
        }
        Object value = dynamicObject.get(property);
        for (Object object : list) {
            if (object != null && object.toString().equals(value.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats an integer 0 as null, a long as null when WfUtils.isEmpty says so, a date only when
     * it is null, and anything else when it is null or its text is empty.
     */
    private boolean getResultIsNull(DynamicProperty property, DynamicObject dynamicObject) {
        if (property instanceof IntegerProp) {
            return dynamicObject.getInt(property) == 0;
        }
        if (property instanceof LongProp) {
            return WfUtils.isEmpty(Long.valueOf(dynamicObject.getLong(property)));
        }
        if (property instanceof DateTimeProp || property instanceof DateProp) {
            return dynamicObject.getDate(property) == null;
        }
        return dynamicObject.get(property) == null || WfUtils.isEmpty(dynamicObject.get(property).toString());
    }

    /**
     * Equality with the filter value cast to the property's type: Integer, Long, Date, or String
     * for every other property, which is compared with the value's toString. A null stored value
     * is never equal, and a filter value of another type fails the cast.
     */
    private boolean getResultEquals(DynamicProperty property, Object value, DynamicObject dynamicObject) {
        if (dynamicObject.get(property) == null) {
            return false;
        }
        if (property instanceof IntegerProp) {
            return ((Integer) value).equals(dynamicObject.getInt(property));
        } else if (property instanceof LongProp) {
            return ((Long) value).equals(dynamicObject.getLong(property));
        } else if (property instanceof DateTimeProp || property instanceof DateProp) {
            return ((Date) value).equals(dynamicObject.getDate(property));
        } else {
            return ((String) value).equals(dynamicObject.get(property).toString());
        }
    }

    /**
     * Supports a subset of SQL LIKE with % only. "abc" needs an exact match; "%" and "%%" match
     * everything; "%ab%" needs "ab" inside the value; "%ab" needs the value to end with "ab";
     * "ab%" needs it to start with "ab". Any other pattern, such as "a%b", gives false.
     */
    private boolean getResultLike(DynamicProperty property, Object param, DynamicObject dynamicObject) {
        if (dynamicObject.get(property) == null || param == null) {
            return false;
        }
        String value = dynamicObject.get(property).toString();
        String likeParam = (String) param;
        // Without % the parameter is compared as plain text; "_" has no special meaning anywhere
        // here.
        if (!likeParam.contains("%")) {
            return value.equals(likeParam);
        }
        if (likeParam.length() == 1) {
            return true;
        }
        int startIndex = likeParam.indexOf('%');
        int lastIndex = likeParam.lastIndexOf('%');
        // A two-character pattern with two distinct % positions can only be "%%".
        if (likeParam.length() == 2 && startIndex < lastIndex) {
            return true;
        }
        // Only the first and last % decide the branch: for "a%b%" the first is at 1, so the
        // startsWith branch applies and the prefix "a%b" is compared literally.
        if (startIndex == 0 && lastIndex == likeParam.length() - 1) {
            return value.contains(likeParam.substring(1, lastIndex));
        } else if (likeParam.length() > 1 && startIndex == 0) {
            return value.endsWith(likeParam.substring(1));
        } else if (likeParam.length() > 1 && lastIndex == likeParam.length() - 1) {
            return value.startsWith(likeParam.substring(0, lastIndex));
        }
        // Reached when the pattern has a % only in the middle.
        return false;
    }

    /**
     * Strictly greater for integer, long and date properties; any other property type gives false,
     * as does a null stored value.
     */
    private boolean getResultLargeThan(DynamicProperty property, Object value, DynamicObject dynamicObject) {
        if (dynamicObject.get(property) == null) {
            return false;
        }
        if (property instanceof IntegerProp) {
            return dynamicObject.getInt(property) > (Integer) value;
        } else if (property instanceof LongProp) {
            return dynamicObject.getLong(property) > (Long) value;
        } else if (property instanceof DateTimeProp || property instanceof DateProp) {
            return dynamicObject.getDate(property).after((Date) value);
        }
        return false;
    }

    /**
     * Strictly less, mirroring getResultLargeThan; other property types give false.
     */
    private boolean getResultLessThan(DynamicProperty property, Object value, DynamicObject dynamicObject) {
        if (dynamicObject.get(property) == null) {
            return false;
        }
        if (property instanceof IntegerProp) {
            return dynamicObject.getInt(property) < (Integer) value;
        } else if (property instanceof LongProp) {
            return dynamicObject.getLong(property) < (Long) value;
        } else if (property instanceof DateTimeProp || property instanceof DateProp) {
            return dynamicObject.getDate(property).before((Date) value);
        }
        return false;
    }

    /**
     * Greater or equal; dates use compareTo so equal instants pass.
     */
    private boolean getResultLargeEquals(DynamicProperty property, Object value, DynamicObject dynamicObject) {
        if (dynamicObject.get(property) == null) {
            return false;
        }
        if (property instanceof IntegerProp) {
            return dynamicObject.getInt(property) >= (Integer) value;
        } else if (property instanceof LongProp) {
            return dynamicObject.getLong(property) >= (Long) value;
        } else if (property instanceof DateTimeProp || property instanceof DateProp) {
            return dynamicObject.getDate(property).compareTo((Date) value) >= 0;
        }
        return false;
    }

    /**
     * Less or equal; other property types and null stored values give false.
     */
    private boolean getResultLessEquals(DynamicProperty property, Object value, DynamicObject dynamicObject) {
        if (dynamicObject.get(property) == null) {
            return false;
        }
        if (property instanceof IntegerProp) {
            return dynamicObject.getInt(property) <= (Integer) value;
        } else if (property instanceof LongProp) {
            return dynamicObject.getLong(property) <= (Long) value;
        } else if (property instanceof DateTimeProp || property instanceof DateProp) {
            return dynamicObject.getDate(property).compareTo((Date) value) <= 0;
        }
        return false;
    }

    /**
     * Reads operation logs through the relation table by business key and keeps those with the
     * given owner and type; the result is in stored order with no sorting.
     */
    @Override
    public List<OperationLogEntity> findOperationLogByBusinessKeyAndType(String businessKey, Long userId, String type) {
        List<OperationLogEntity> result = new ArrayList<>(10);
        OperationLogEntityManager operationLogManager = getOperationLogEntityManager();
        Set<String> businessKeys = new HashSet<>(1);
        businessKeys.add(businessKey);

        // The compact rows found through the key hold every log of their instances, so business
        // key, owner and type are all re-checked per object.
        Predicate<DynamicObject> predicate = dyObject -> businessKey.equals(dyObject.getString("businesskey"))
                && userId.equals(dyObject.getLong("ownerid")) && type.equals(dyObject.getString("type"));
        List<DynamicObject> hiActDynObjects = reverseAndFilterByBusinessKeys("wf_operationlog", predicate,
                businessKeys);
        for (DynamicObject dyn : hiActDynObjects) {
            OperationLogEntity hiActEntity = operationLogManager.create(dyn);
            result.add(hiActEntity);
        }
        return result;
    }

    /**
     * Returns one instance's operation logs of a given type, sorted when orderBy is given; an
     * empty instance id or type returns an empty list without a query.
     */
    @Override
    public List<OperationLogEntity> getOperationLogsFromWideByType(Long procInstId, String type, String orderBy) {
        List<OperationLogEntity> result = new ArrayList<>(10);
        if (WfUtils.isEmpty(procInstId) || WfUtils.isEmpty(type)) {
            return result;
        }
        OperationLogEntityManager operationLogManager = getOperationLogEntityManager();
        Predicate<DynamicObject> predicate = dyn -> type.equals(dyn.getString("type"));
        List<DynamicObject> dynObjects = getDynamicObjectsFromWide("wf_operationlog", predicate, procInstId);

        sortDynObjects(dynObjects, orderBy, "wf_operationlog");
        for (DynamicObject dyObject : dynObjects) {
            OperationLogEntity operationLogEntity = operationLogManager.create(dyObject);
            result.add(operationLogEntity);
        }
        return result;
    }

    /**
     * All operation logs linked to one business key, in stored order, found through the relation
     * table and then re-checked per object by business key.
     */
    @Override
    public List<OperationLogEntity> findOperationLogByBusinessKey(String businessKey) {
        List<OperationLogEntity> result = new ArrayList<>(10);
        OperationLogEntityManager operationLogManager = getOperationLogEntityManager();
        Set<String> businessKeys = new HashSet<>(1);
        businessKeys.add(businessKey);

        Predicate<DynamicObject> predicate = dyObject -> businessKey.equals(dyObject.getString("businesskey"));
        List<DynamicObject> dyns = reverseAndFilterByBusinessKeys("wf_operationlog", predicate, businessKeys);
        for (DynamicObject dyn : dyns) {
            OperationLogEntity hiActEntity = operationLogManager.create(dyn);
            result.add(hiActEntity);
        }
        return result;
    }

    /**
     * Returns the operation logs of one task, sorted when orderBy is given.
     */
    @Override
    public List<OperationLogEntity> findOperationLogByTaskId(Long procInstId, Long taskId, String orderBy) {
        // When procInstId is empty it is looked up from the history task row; if the task is not
        // found it keeps the value that was passed in.
        if (WfUtils.isEmpty(procInstId)) {
            DynamicObject hiTaskInst = QueryServiceHelper.queryOne(EntityNumberConstant.getHiTaskInstEntityNumber(),
                    "processInstanceId", new QFilter[] { new QFilter("id", "=", taskId) });
            if (hiTaskInst != null) {
                procInstId = hiTaskInst.getLong("processInstanceId");
            }
        }
        List<OperationLogEntity> result = new ArrayList<>(10);
        OperationLogEntityManager operationLogManager = getOperationLogEntityManager();

        Predicate<DynamicObject> predicate = dyn -> taskId.equals(dyn.getLong("taskid"));
        List<DynamicObject> dynObjects = getDynamicObjectsFromWide("wf_operationlog", predicate, procInstId);

        sortDynObjects(dynObjects, orderBy, "wf_operationlog");
        for (DynamicObject dyObject : dynObjects) {
            OperationLogEntity operationLogEntity = operationLogManager.create(dyObject);
            result.add(operationLogEntity);
        }
        return result;
    }

    /**
     * Identity links of one task and user, optionally narrowed by type; an empty type matches
     * every type.
     */
    @Override
    public List<HistoricIdentityLinkEntity> findHistoricIdentityLinkByTaskIdAndUserId(Long taskId, Long userId,
            String type) {
        List<HistoricIdentityLinkEntity> result = new ArrayList<>(10);
        if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(userId)) {
            return result;
        }
        Long procInstId = null;
        // The process instance is resolved from the history task row; without it there is no
        // compact row to read, so an empty list is returned.
        DynamicObject hiTaskInst = QueryServiceHelper.queryOne(EntityNumberConstant.getHiTaskInstEntityNumber(),
                "processInstanceId", new QFilter[] { new QFilter("id", "=", taskId) });
        if (hiTaskInst != null) {
            procInstId = hiTaskInst.getLong("processInstanceId");
        }
        if (WfUtils.isEmpty(procInstId)) {
            return result;
        }
        HistoricIdentityLinkEntityManager manager = getHistoricIdentityLinkEntityManager();
        Predicate<DynamicObject> predicate = dyObject1 -> taskId.equals(dyObject1.getLong("taskId"))
                && userId.equals(dyObject1.getLong("userId"))
                && (WfUtils.isEmpty(type) || type.equals(dyObject1.getString("type")));
        List<DynamicObject> dynObjects = getDynamicObjectsFromWide(
                EntityNumberConstant.getHiIdentityLinkEntityNumber(), predicate, procInstId);
        for (DynamicObject dyObject : dynObjects) {
            HistoricIdentityLinkEntity entity = manager.create(dyObject);
            result.add(entity);
        }
        return result;
    }

    /**
     * Identity links of several process instances in one query, with no filtering or sorting.
     */
    @Override
    public List<HistoricIdentityLinkEntity> findHistoricIdentityLinkByProcInstIds(Set<Long> procInstIds) {
        List<HistoricIdentityLinkEntity> result = new ArrayList<>(10);
        HistoricIdentityLinkEntityManager manager = getHistoricIdentityLinkEntityManager();
        List<DynamicObject> dyns = reverseAndFilterByProcInstIds(EntityNumberConstant.getHiIdentityLinkEntityNumber(),
                null, procInstIds);
        if (WfUtils.isEmptyForCollection(dyns)) {
            return result;
        }
        for (DynamicObject dyn : dyns) {
            HistoricIdentityLinkEntity parEntity = manager.create(dyn);
            result.add(parEntity);
        }
        return result;
    }

    /**
     * Identity links of one instance and type whose localized trustname is non-empty according to
     * WfUtils.isNotEmpty.
     */
    @Override
    public List<HistoricIdentityLinkEntity> findByProcInstIdAndTypeAndTrustNameNotNull(Long processInstanceId,
            String type) {
        List<HistoricIdentityLinkEntity> result = new ArrayList<>(10);
        if (WfUtils.isEmpty(processInstanceId) || WfUtils.isEmpty(type)) {
            return result;
        }
        HistoricIdentityLinkEntityManager manager = getHistoricIdentityLinkEntityManager();
        Predicate<DynamicObject> predicate = dyObject1 -> type.equals(dyObject1.getString("type"))
                && WfUtils.isNotEmpty(dyObject1.getLocaleString("trustname"));

        List<DynamicObject> dynObjects = getDynamicObjectsFromWide(
                EntityNumberConstant.getHiIdentityLinkEntityNumber(), predicate, processInstanceId);
        for (DynamicObject dyObject : dynObjects) {
            HistoricIdentityLinkEntity entity = manager.create(dyObject);
            result.add(entity);
        }
        return result;
    }

    /**
     * Identity links of one instance and type, in stored order.
     */
    @Override
    public List<HistoricIdentityLinkEntity> findByProcInstIdAndType(Long processInstanceId, String type) {
        List<HistoricIdentityLinkEntity> result = new ArrayList<>(10);
        if (WfUtils.isEmpty(processInstanceId) || WfUtils.isEmpty(type)) {
            return result;
        }
        HistoricIdentityLinkEntityManager manager = getHistoricIdentityLinkEntityManager();
        Predicate<DynamicObject> predicate = dyObject1 -> type.equals(dyObject1.getString("type"));

        List<DynamicObject> dynObjects = getDynamicObjectsFromWide(
                EntityNumberConstant.getHiIdentityLinkEntityNumber(), predicate, processInstanceId);
        for (DynamicObject dyObject : dynObjects) {
            HistoricIdentityLinkEntity entity = manager.create(dyObject);
            result.add(entity);
        }
        return result;
    }

    /**
     * Identity links of one task and type; the task's process instance is resolved first, and a
     * missing task gives an empty list.
     */
    @Override
    public List<HistoricIdentityLinkEntity> findParticipantsByTaskIdAndType(Long taskId, String type) {
        List<HistoricIdentityLinkEntity> result = new ArrayList<>(10);
        if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(type)) {
            return result;
        }
        Long procInstId = null;
        DynamicObject hiTaskInst = QueryServiceHelper.queryOne(EntityNumberConstant.getHiTaskInstEntityNumber(),
                "processInstanceId", new QFilter[] { new QFilter("id", "=", taskId) });
        if (hiTaskInst != null) {
            procInstId = hiTaskInst.getLong("processInstanceId");
        }
        if (WfUtils.isEmpty(procInstId)) {
            return result;
        }
        HistoricIdentityLinkEntityManager manager = getHistoricIdentityLinkEntityManager();
        Predicate<DynamicObject> predicate = dyObject1 -> taskId.equals(dyObject1.getLong("taskId"))
                && type.equals(dyObject1.getString("type"));
        List<DynamicObject> dynObjects = getDynamicObjectsFromWide(
                EntityNumberConstant.getHiIdentityLinkEntityNumber(), predicate, procInstId);
        for (DynamicObject dyObject : dynObjects) {
            HistoricIdentityLinkEntity entity = manager.create(dyObject);
            result.add(entity);
        }
        return result;
    }

    /**
     * All identity links of one task, sorted when orderBy is given using the identity-link
     * entity's metadata.
     */
    @Override
    public List<HistoricIdentityLinkEntity> findParticipantsByTaskId(Long taskId, String orderBy) {
        List<HistoricIdentityLinkEntity> result = new ArrayList<>(10);
        if (WfUtils.isEmpty(taskId)) {
            return result;
        }
        Long procInstId = null;
        DynamicObject hiTaskInst = QueryServiceHelper.queryOne(EntityNumberConstant.getHiTaskInstEntityNumber(),
                "processInstanceId", new QFilter[] { new QFilter("id", "=", taskId) });
        if (hiTaskInst != null) {
            procInstId = hiTaskInst.getLong("processInstanceId");
        }
        if (WfUtils.isEmpty(procInstId)) {
            return result;
        }
        HistoricIdentityLinkEntityManager manager = getHistoricIdentityLinkEntityManager();
        Predicate<DynamicObject> predicate = dyObject1 -> taskId.equals(dyObject1.getLong("taskId"));
        List<DynamicObject> dynObjects = getDynamicObjectsFromWide(
                EntityNumberConstant.getHiIdentityLinkEntityNumber(), predicate, procInstId);
        sortDynObjects(dynObjects, orderBy, EntityNumberConstant.getHiIdentityLinkEntityNumber());
        for (DynamicObject dyObject : dynObjects) {
            HistoricIdentityLinkEntity entity = manager.create(dyObject);
            result.add(entity);
        }
        return result;
    }

    /**
     * Identity links whose parentTaskId is the given task and whose user is the given user. The
     * parent task's own row supplies the process instance, which assumes child tasks share it.
     */
    @Override
    public List<HistoricIdentityLinkEntity> findParticipantsByParentTaskId(Long parentTaskId, Long userId) {
        List<HistoricIdentityLinkEntity> result = new ArrayList<>(10);
        if (WfUtils.isEmpty(parentTaskId) || WfUtils.isEmpty(userId)) {
            return result;
        }
        Long procInstId = null;
        DynamicObject hiTaskInst = QueryServiceHelper.queryOne(EntityNumberConstant.getHiTaskInstEntityNumber(),
                "processInstanceId", new QFilter[] { new QFilter("id", "=", parentTaskId) });
        if (hiTaskInst != null) {
            procInstId = hiTaskInst.getLong("processInstanceId");
        }
        if (WfUtils.isEmpty(procInstId)) {
            return result;
        }
        HistoricIdentityLinkEntityManager manager = getHistoricIdentityLinkEntityManager();
        Predicate<DynamicObject> predicate = dyObject1 -> parentTaskId.equals(dyObject1.getLong("parentTaskId"))
                && userId.equals(dyObject1.getLong("userId"));
        List<DynamicObject> dynObjects = getDynamicObjectsFromWide(
                EntityNumberConstant.getHiIdentityLinkEntityNumber(), predicate, procInstId);
        for (DynamicObject dyObject : dynObjects) {
            HistoricIdentityLinkEntity entity = manager.create(dyObject);
            result.add(entity);
        }
        return result;
    }

    /**
     * Identity links of any of the given tasks within one instance; an empty instance id or task
     * list returns an empty list.
     */
    @Override
    public List<HistoricIdentityLinkEntity> findParticipantsByTaskIds(Long procInstId, List<Long> taskIds) {
        List<HistoricIdentityLinkEntity> result = new ArrayList<>(10);
        if (WfUtils.isEmpty(procInstId) || WfUtils.isEmptyForCollection(taskIds)) {
            return result;
        }
        HistoricIdentityLinkEntityManager manager = getHistoricIdentityLinkEntityManager();
        // contains compares the boxed long read from each object with the list elements, so the
        // list must hold Long values.
        Predicate<DynamicObject> predicate = dyObject1 -> taskIds.contains(dyObject1.getLong("taskId"));
        List<DynamicObject> dynObjects = getDynamicObjectsFromWide(
                EntityNumberConstant.getHiIdentityLinkEntityNumber(), predicate, procInstId);
        for (DynamicObject dyObject : dynObjects) {
            HistoricIdentityLinkEntity entity = manager.create(dyObject);
            result.add(entity);
        }
        return result;
    }

    /**
     * Identity links of the given tasks and type whose delegateid is empty, as judged by
     * WfUtils.isEmpty.
     */
    @Override
    public List<HistoricIdentityLinkEntity> findNotDelegateParticipantsByTaskIdsAndType(Long procInstId,
            Set<Long> taskIds, String type) {
        List<HistoricIdentityLinkEntity> result = new ArrayList<>(10);
        if (WfUtils.isEmpty(procInstId) || WfUtils.isEmptyForCollection(taskIds) || WfUtils.isEmpty(type)) {
            return result;
        }
        HistoricIdentityLinkEntityManager manager = getHistoricIdentityLinkEntityManager();
        Predicate<DynamicObject> predicate = dyObject1 -> taskIds.contains(dyObject1.getLong("taskId"))
                && type.equals(dyObject1.getString("type"))
                && WfUtils.isEmpty(Long.valueOf(dyObject1.getLong("delegateid")));
        List<DynamicObject> dynObjects = getDynamicObjectsFromWide(
                EntityNumberConstant.getHiIdentityLinkEntityNumber(), predicate, procInstId);
        for (DynamicObject dyObject : dynObjects) {
            HistoricIdentityLinkEntity entity = manager.create(dyObject);
            result.add(entity);
        }
        return result;
    }

    /**
     * Identity links of one task and owner, optionally narrowed by type.
     */
    @Override
    public List<HistoricIdentityLinkEntity> findParticipantsByTaskIdAndOwnerId(Long procInstId, Long taskId,
            Long ownerId, String type) {
        List<HistoricIdentityLinkEntity> result = new ArrayList<>(10);
        if (WfUtils.isEmpty(procInstId) || WfUtils.isEmpty(taskId)) {
            return result;
        }
        HistoricIdentityLinkEntityManager manager = getHistoricIdentityLinkEntityManager();
        Predicate<DynamicObject> predicate = null;
        // The predicate is chosen once, so the type check is left out entirely when no type is
        // given instead of being tested per object.
        if (WfUtils.isNotEmpty(type)) {
            predicate = dyObject1 -> taskId.equals(dyObject1.getLong("taskId"))
                    && type.equals(dyObject1.getString("type")) && ownerId.equals(dyObject1.getLong("ownerId"));
        } else {
            predicate = dyObject1 -> taskId.equals(dyObject1.getLong("taskId"))
                    && ownerId.equals(dyObject1.getLong("ownerId"));
        }
        List<DynamicObject> dynObjects = getDynamicObjectsFromWide(
                EntityNumberConstant.getHiIdentityLinkEntityNumber(), predicate, procInstId);
        for (DynamicObject dyObject : dynObjects) {
            HistoricIdentityLinkEntity entity = manager.create(dyObject);
            result.add(entity);
        }
        return result;
    }

    /**
     * Business-key counterpart of reverseAndFilterByProcInstIds: collects the compact JSON of
     * every linked instance and appends the matching objects of each one to a single list.
     */
    private List<DynamicObject> reverseAndFilterByBusinessKeys(String entityNumber,
            Predicate<DynamicObject> predicate, Set<String> businessKeys) {
        List<String> actInfos = getZipFeildTextByEntityNumberAndBusinessKey(entityNumber, businessKeys);
        List<DynamicObject> result = new ArrayList<>(10);
        for (String actInfoJson : actInfos) {
            filterDynamicObject(actInfoJson, predicate, result);
        }
        return result;
    }

    /**
     * Deserializes one JSON string and appends the accepted objects to the caller's list, which is
     * modified in place so several strings can feed one result. An empty string adds nothing.
     */
    private void filterDynamicObject(String actInfoJson, Predicate<DynamicObject> predicate,
            List<DynamicObject> result) {
        if (WfUtils.isEmpty(actInfoJson)) {
            return;
        }
        CollectionBinder binder = new CollectionBinder();
        // The JSON text holds a serialized CollectionSerialize whose objects are DynamicObjects of
        // the mapped entity.
        CollectionSerialize collectionSerialize = (CollectionSerialize) binder.getDcJsonSerializer()
                .deserializeFromString(actInfoJson, null);
        List<DynamicObject> dynObjects = collectionSerialize.getDynamicObjects();
        if (WfUtils.isNotEmptyForCollection(dynObjects)) {
            // A null predicate appends every deserialized object.
            if (predicate != null) {
                result.addAll(dynObjects.stream().filter(predicate).collect(Collectors.toList()));
            } else {
                result.addAll(dynObjects);
            }
        }
    }

    /**
     * Reads the compact column of several process instances in one query and appends each row's
     * accepted objects in the order the rows are returned.
     */
    private List<DynamicObject> reverseAndFilterByProcInstIds(String entityNumber,
            Predicate<DynamicObject> predicate, Set<Long> procInstIds) {
        List<DynamicObject> result = new ArrayList<>(10);
        List<HistoricProcCompactEntity> entitys = findByProcInstIds(procInstIds, entityNumber);
        for (HistoricProcCompactEntity entity : entitys) {
            String actEntityJson = entity.getDynamicObject()
                    .getString(EntityCompactConfigFactory.getCompactPropertyName(entityNumber));
            // Instances whose compact column is empty contribute nothing and are skipped before
            // deserialization.
            if (WfUtils.isEmpty(actEntityJson)) {
                continue;
            }
            filterDynamicObject(actEntityJson, predicate, result);
        }
        return result;
    }
}
