/*
 * Runs a configured business operation on the bill records tied to a fired business event, as one
 * step of an event subscription job. execute restores the event context from the configuration,
 * parses the subscription settings, and either hands custom operation types to another handler or
 * works out target primary keys. Targets come from the event's own records, or from a related
 * entity found through upstream/downstream tracking links or a custom field mapping. A stored
 * filter can narrow the targets. The operation's partial failures are turned into exceptions, and
 * every step appends to one trace buffer that the finally block writes into the event log.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.WfCommonUtil;

import org.apache.commons.lang.StringUtils;

public class ExecuteOperationJobHandler extends AbstractEventServiceJobHandler {
    /**
     * Value returned by getType to identify this handler's job type.
     */
    public static final String TYPE = "event-execute-operation";
    /**
     * Keys read from the parsed subscription configuration map; EVENTENTITY names the entity that
     * raised the event, TARGETENTITY the entity to operate on when the range is anyentity.
     */
    public static final String EVENTENTITY = "evententity";
    public static final String TARGETENTITY = "targetentity";
    public static final String OPERATION = "operation";
    public static final String OPTYPE = "optype";
    /**
     * Only ENTITYRANGE_ANYENTITY is tested in execute; currententity and any other or missing
     * value fall to the branch that operates on the event's own records.
     */
    public static final String ENTITYRANGE = "entityrange";
    public static final String ENTITYRANGE_CURRENTENTITY = "currententity";
    public static final String ENTITYRANGE_ANYENTITY = "anyentity";
    /**
     * upStream and downStream use the tracking service; customUp reads SRCFIELD as a path, while
     * customDown and any other non-null value match source values against TARGETFIELD.
     */
    public static final String RELATIONTYPE = "relationtype";
    public static final String RELATIONTYPE_UPSTREAM = "upStream";
    public static final String RELATIONTYPE_DOWNSTREAM = "downStream";
    public static final String RELATIONTYPE_CUSTOMUP = "customUp";
    public static final String RELATIONTYPE_CUSTOMDOWN = "customDown";
    public static final String SRCFIELD = "srcfield";
    public static final String TARGETFIELD = "targetfield";
    /**
     * Holds a serialized FilterCondition that is built against the target entity's metadata and
     * ANDed into the target lookup.
     */
    public static final String FILTERGRIDAP = "filtergridap";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        // Used both in the header line of the trace and for the total elapsed time reported in the
        // finally block.
        long begin = System.currentTimeMillis();
        // Trace of the whole run; branches append here rather than logging, because the finally
        // block saves this text as the event log content.
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("执行ExecuteOperationJobHandler：%1$d开始执行executeOperation服务:configuration【%2$s】：", "ExecuteOperationJobHandler_3", "bos-wf-engine", new Object[0]), Long.valueOf(begin), configuration));
        String operation = null;
        EventLogEntity evtLog = null;
        // Restored before the try, so an exception here skips the catch block: no error message is
        // sent and no event log is saved.
        EventDispatchContext edContext = restoreEventContext(configuration);
        try {
            transferEvtLine(job, commandContext, sb, edContext);
            if (WfUtils.isNotEmpty(configuration)) {
                // Context changes are applied only for a non-empty configuration; an empty one
                // keeps the restored context as is.
                changeContext(configuration, edContext);
            }
            // The log entity is created only after the two steps above succeed; if they throw, the
            // finally block has no log to save the trace into.
            evtLog = buildEventLog(edContext, job);
            String config = edContext.getSubscriptionConfig();
            // The settings arrive as JSON; each value is cast to String below, so a non-string
            // value raises ClassCastException, which the catch block wraps.
            Map<String, Object> serviceParams = SerializationUtils.fromJsonString(config, Map.class);
            String optype = (String) serviceParams.get(OPTYPE);
            // Custom operation types are delegated whole; the return still passes through the
            // finally block, so this handler's trace is saved as well.
            if ("custom".equals(optype)) {
                ExeCustomEvtOperationJobHandler.executeCustomOpertaion(serviceParams, sb, job, configuration);
                return;
            }
            String srcEntityNumber = (String) serviceParams.get(EVENTENTITY);
            String targetEntityNumber = "";
            String entityRange = (String) serviceParams.get(ENTITYRANGE);
            List<Object> targetBusinesskes = new ArrayList<>();
            String filterJson = (String) serviceParams.get(FILTERGRIDAP);
            QFilter qFilter = null;
            KDBizEvent event = edContext.getEvent();
            if (ENTITYRANGE_ANYENTITY.equals(entityRange)) {
                targetEntityNumber = (String) serviceParams.get(TARGETENTITY);
                // The filter is built against the target entity's fields, so filter conditions
                // must refer to the target entity, not the event entity.
                if (WfUtils.isNotEmpty(filterJson)) {
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
                    FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(targetEntityNumber), filterCondition);
                    filterBuilder.buildFilter(false);
                    qFilter = filterBuilder.getQFilter();
                    sb.append(String.format(ResManager.loadKDString("获取目标实体，过滤条件=%s。", "ExecuteOperationJobHandler_4", "bos-wf-engine", new Object[0]), qFilter));
                }
                // Loads the full event records; this throws for any event that is not an
                // EntityEvent, so the related-entity branch also needs entity events.
                DynamicObject[] entitys = getEntityFromEvent(srcEntityNumber, event, sb);
                String relationType = (String) serviceParams.get(RELATIONTYPE);
                List<Object> billIds = new ArrayList<>(entitys.length);
                // The cast requires Long primary keys, which the tracking calls below expect as
                // Long[]; other key types throw ClassCastException.
                for (DynamicObject o : entitys) {
                    billIds.add((Long) o.getPkValue());
                }
                HashSet<Long> upPks = null;
                // A missing relation type makes this switch on a null String throw
                // NullPointerException, which the catch block wraps.
                switch (relationType) {
                    case RELATIONTYPE_UPSTREAM:
                        sb.append(String.format(ResManager.loadKDString("调用接口【findSourceBills】参数：【%1$s,%2$s】获取BOTP上游单据；", "ExecuteOperationJobHandler_5", "bos-wf-engine", new Object[0]), srcEntityNumber, WfUtils.listToString(billIds, ",")));
                        // The result maps entity numbers to key sets, and only the target entity's
                        // set is used; a missing entry yields null, which buildBotpType treats as
                        // no targets.
                        Map<String, HashSet<Long>> upResult = BFTrackerServiceHelper.findSourceBills(srcEntityNumber, billIds.toArray(new Long[0]));
                        sb.append(String.format(ResManager.loadKDString("得到结果：%s。", "ExecuteOperationJobHandler_6", "bos-wf-engine", new Object[0]), upResult == null ? "null" : SerializationUtils.toJsonString(upResult)));
                        if (upResult != null) {
                            upPks = upResult.get(targetEntityNumber);
                        } else {
                            upPks = new HashSet<>();
                        }
                        buildBotpType(targetEntityNumber, qFilter, targetBusinesskes, upPks);
                        // With no linked targets left after filtering, the method returns early
                        // and records why, without invoking any operation.
                        if (!targetBusinesskes.isEmpty()) {
                            break;
                        } else {
                            sb.append(String.format(ResManager.loadKDString("没有目标实体【%s】的pk集合，返回。", "ExecuteOperationJobHandler_8", "bos-wf-engine", new Object[0]), targetEntityNumber));
                            return;
                        }
                    case RELATIONTYPE_DOWNSTREAM:
                        sb.append(String.format(ResManager.loadKDString("调用接口“findTargetBills”，参数1原单：%1$s，参数2单据IDs：%2$s，获取BOPT下游单据。", "ExecuteOperationJobHandler_10", "bos-wf-engine", new Object[0]), srcEntityNumber, WfUtils.listToString(billIds, ",")));
                        Map<String, HashSet<Long>> downResult = BFTrackerServiceHelper.findTargetBills(srcEntityNumber, billIds.toArray(new Long[0]));
                        sb.append(String.format(ResManager.loadKDString("得到结果“%s”。", "ExecuteOperationJobHandler_11", "bos-wf-engine", new Object[0]), downResult == null ? "null" : SerializationUtils.toJsonString(downResult)));
                        HashSet<Long> targetPks;
                        if (downResult != null) {
                            targetPks = downResult.get(targetEntityNumber);
                        } else {
                            targetPks = new HashSet<>();
                        }
                        buildBotpType(targetEntityNumber, qFilter, targetBusinesskes, targetPks);
                        if (!targetBusinesskes.isEmpty()) {
                            break;
                        } else {
                            sb.append(String.format(ResManager.loadKDString("没有目标实体【%s】的pk集合，返回。", "ExecuteOperationJobHandler_8", "bos-wf-engine", new Object[0]), targetEntityNumber));
                            return;
                        }
                    // Custom relations, customUp or any other value, look up targets by querying
                    // the target entity with a field IN the collected keys.
                    default:
                        String srcField = (String) serviceParams.get(SRCFIELD);
                        String targetField = (String) serviceParams.get(TARGETFIELD);
                        List<Object> pkIds = new ArrayList<>();
                        if (RELATIONTYPE_CUSTOMUP.equals(relationType)) {
                            sb.append(String.format(ResManager.loadKDString("获取自定义上游单据，当前单据中字段“%s”为目标单的pk。", "ExecuteOperationJobHandler_12", "bos-wf-engine", new Object[]{srcField})));
                            for (DynamicObject d : entitys) {
                                // The source field may be a dotted path, for example
                                // "entry.material" becomes ["entry","material"], which the
                                // recursive walk follows from each event record.
                                String[] fields = srcField.split("\\.");
                                getPksFromEventEntitys(pkIds, d, Arrays.asList(fields), 0);
                            }
                        } else {
                            sb.append(String.format(ResManager.loadKDString("获取自定义下游单据，当前单据pk为目标单的pk字段“%s”。", "ExecuteOperationJobHandler_14", "bos-wf-engine", new Object[0]), targetField));
                            // Only the target field's property type is looked up here, to decide
                            // how to convert each source value.
                            Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(targetEntityNumber).getAllFields();
                            String fieldForProp = targetField;
                            // Only the last segment of a dotted target field is used for the
                            // lookup; for example "entryentity.billid" becomes "billid".
                            if (fieldForProp.contains(".")) {
                                String[] longFields = fieldForProp.split("\\.");
                                fieldForProp = longFields[longFields.length - 1];
                            }
                            // prop is null when the name is not among the target fields; the value
                            // is then added as a String.
                            IDataEntityProperty prop = allFields.get(fieldForProp);
                            for (DynamicObject d2 : entitys) {
                                String tpk = null;
                                // The special value "id" means the event record's own primary key
                                // is used instead of reading a field.
                                if ("id".equals(srcField)) {
                                    tpk = String.valueOf(d2.getPkValue());
                                } else {
                                    Object srcValue = d2.get(srcField);
                                    // An empty source field links to no target bill.
                                    if (srcValue == null) {
                                        continue;
                                    }
                                    tpk = String.valueOf(srcValue);
                                }
                                // Values are converted so the IN filter matches the target column
                                // type; a non-numeric value for a long or bigint field throws
                                // NumberFormatException.
                                if ((prop instanceof LongProp) || (prop instanceof BigIntProp)) {
                                    pkIds.add(Long.valueOf(tpk));
                                } else if ((prop instanceof BasedataProp) && (((BasedataProp) prop).getRefIdProp() instanceof LongProp)) {
                                    pkIds.add(Long.valueOf(tpk));
                                } else {
                                    pkIds.add(tpk);
                                }
                            }
                        }
                        // The condition is on the full dotted target field, even though only its
                        // last segment was used for the type lookup.
                        QFilter filter = new QFilter(targetField, "in", pkIds);
                        if (qFilter != null) {
                            filter.and(qFilter);
                        }
                        sb.append(String.format(ResManager.loadKDString("根据定义条件查询目标单，查询条件为：%s。", "ExecuteOperationJobHandler_16", "bos-wf-engine", new Object[0]), filter));
                        // Only "id" is loaded, since nothing beyond the primary keys is needed to
                        // invoke the operation.
                        DynamicObject[] targetObjs = BusinessDataServiceHelper.load(targetEntityNumber, "id", new QFilter[]{filter});
                        for (int k = 0; k < targetObjs.length; k++) {
                            Object id = targetObjs[k].getPkValue();
                            // The list check removes duplicate ids, which can occur when several
                            // event records point to the same target.
                            if (!targetBusinesskes.contains(id)) {
                                targetBusinesskes.add(id);
                            }
                        }
                        sb.append(String.format(ResManager.loadKDString("获取目标单ID集合“%s”。", "ExecuteOperationJobHandler_17", "bos-wf-engine", new Object[0]), WfUtils.listToString(targetBusinesskes, ",")));
                        break;
                }
            } else if (event instanceof EntityEvent) {
                targetEntityNumber = srcEntityNumber;
                if (WfUtils.isNotEmpty(filterJson)) {
                    FilterCondition filterCondition2 = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
                    FilterBuilder filterBuilder2 = new FilterBuilder(EntityMetadataCache.getDataEntityType(targetEntityNumber), filterCondition2);
                    filterBuilder2.buildFilter(false);
                    qFilter = filterBuilder2.getQFilter();
                    sb.append(String.format(ResManager.loadKDString("获取目标实体，过滤条件=%s。", "ExecuteOperationJobHandler_4", "bos-wf-engine", new Object[0]), qFilter));
                }
                List<String> businesskeys = ((EntityEvent) event).getBusinesskeys();
                ISimpleProperty prop2 = EntityMetadataCache.getDataEntityType(targetEntityNumber).getPrimaryKey();
                QFilter idf = null;
                // Business keys arrive as strings; they are turned into Long when the primary key
                // is a long property so the IN filter matches, and a non-numeric key throws
                // NumberFormatException.
                if (prop2 instanceof LongProp) {
                    List<Object> bpks = new ArrayList<>(businesskeys.size());
                    for (String itm : businesskeys) {
                        bpks.add(Long.valueOf(itm));
                    }
                    idf = new QFilter("id", "in", bpks);
                    // Only the key count is traced here, not the keys themselves.
                    sb.append(String.format("bpks:%s", Integer.valueOf(businesskeys.size())));
                } else {
                    idf = new QFilter("id", "in", businesskeys);
                    sb.append(String.format("businesskeys:%s", Integer.valueOf(businesskeys.size())));
                }
                // Try-with-resources closes the DataSet; the id filter and the optional stored
                // filter are passed together, and qFilter may be null here.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(ExecuteOperationJobHandler.class.getSimpleName(), targetEntityNumber, "id", new QFilter[]{idf, qFilter}, null)) {
                    while (dataSet != null && dataSet.hasNext()) {
                        Object id2 = dataSet.next().get("id");
                        if (!targetBusinesskes.contains(id2)) {
                            targetBusinesskes.add(id2);
                        }
                    }
                }
            } else {
                // Events that are not EntityEvent are rejected; the exception goes through the
                // catch block, so it is traced, reported and wrapped.
                throw new KDException(WFErrorCode.bizEventError(), new Object[]{ResManager.loadKDString("暂不支持非苍穹事件的操作。", "ExecuteOperationJobHandler_2", "bos-wf-engine", new Object[0])});
            }
            // The operation runs only when at least one target remains; otherwise control falls
            // through to the "not found" trace line.
            if (!targetBusinesskes.isEmpty()) {
                operation = (String) serviceParams.get(OPERATION);
                sb.append(String.format(ResManager.loadKDString("调用微服务接口，执行实体编码为“%1$s”的单据集合“%2$s”的%3$s操作。", "ExecuteOperationJobHandler_19", "bos-wf-engine", new Object[0]), targetEntityNumber, WfUtils.listToString(targetBusinesskes, ","), operation));
                long beginInvokeOperation = System.currentTimeMillis();
                OperationResult ret = invokeOperation(targetEntityNumber, operation, targetBusinesskes, configuration);
                long endInvokeOperation = System.currentTimeMillis();
                sb.append(String.format(ResManager.loadKDString("调用操作耗时：%d。", "ExecuteOperationJobHandler_20", "bos-wf-engine", new Object[0]), Long.valueOf(endInvokeOperation - beginInvokeOperation)));
                // A success count lower than the target count marks a partial failure; for
                // example, 3 targets with 2 successful ids take this path. A null result is
                // treated as full success.
                if (ret != null && targetBusinesskes.size() != ret.getSuccessPkIds().size()) {
                    StringBuilder ssb = new StringBuilder();
                    sb.append(ret.getMessage());
                    List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
                    boolean isError = false;
                    boolean isAllWarn = false;
                    Set<String> errorCodeSet = new HashSet<>();
                    // Each info is appended to the failure text, and error-level infos are
                    // classified to decide between failing the job and tolerating warnings.
                    if (errs != null && !errs.isEmpty()) {
                        ErrorLevel errorLevel = null;
                        int warnCount = 0;
                        for (IOperateInfo info : errs) {
                            ssb.append("\n").append(info.getTitle()).append(":").append(info.getMessage());
                            if (info instanceof OperateErrorInfo) {
                                String errorCode = ((OperateErrorInfo) info).getErrorCode();
                                // After the first Error or FatalError, later infos only add their
                                // error codes; their levels are no longer checked, so warnCount
                                // stops growing.
                                if (isError) {
                                    if (StringUtils.isNotEmpty(errorCode)) {
                                        errorCodeSet.add(errorCode);
                                    }
                                } else {
                                    errorLevel = ((OperateErrorInfo) info).getLevel();
                                    // An error info without a level adds its code but is not
                                    // counted as a warning, so it prevents isAllWarn.
                                    if (null == errorLevel) {
                                        if (StringUtils.isNotEmpty(errorCode)) {
                                            errorCodeSet.add(errorCode);
                                        }
                                    } else if (ErrorLevel.FatalError.getValue() != errorLevel.getValue() && ErrorLevel.Error.getValue() != errorLevel.getValue()) {
                                        warnCount++;
                                    } else {
                                        isError = true;
                                        sb.append(ResManager.loadKDString("发现红/黄色错误.", "ExecuteOperationJobHandler_30", "bos-wf-engine", new Object[0]));
                                        if (StringUtils.isNotEmpty(errorCode)) {
                                            errorCodeSet.add(errorCode);
                                        }
                                    }
                                }
                            }
                        }
                        // True only when every info was an OperateErrorInfo with a warning level,
                        // checked before any error was found; for example, 2 warnings among 3
                        // infos gives false.
                        isAllWarn = warnCount == errs.size();
                    } else {
                        // With no infos, isAllWarn stays false, so the check below throws with the
                        // result's message.
                        ssb.append(ret.getMessage());
                    }
                    // Fails unless all infos were warnings; a configuration switch can also force
                    // failure even when all are warnings.
                    if (isError || !isAllWarn || WfConfigurationUtil.ifEvtOpreationCatchAllErr()) {
                        sb.append(String.format(ResManager.loadKDString("执行失败，原因：%1$s%2$s。%1$s", "ExecuteOperationJobHandler_23", "bos-wf-engine", new Object[0]), "\r\n", ssb));
                        // Collected error codes are joined with commas into the validation error
                        // code, and the operation result is attached to the thrown exception.
                        KDBizException e = new KDBizException(WFErrorCode.businessBizOperationValidateError(StringUtils.join(errorCodeSet.toArray(), ",")), new Object[]{ssb.toString()});
                        WFBizOperationException bizErr = new WFBizOperationException(e, WFErrorCode.businessBizOperationError(), ssb.toString());
                        bizErr.setOperationResult(ret);
                        throw bizErr;
                    }
                    // All infos are warnings and failure is not forced: the warnings are kept in
                    // the trace, and the run is recorded as successful.
                    sb.append(ssb);
                }
                sb.append(ResManager.loadKDString("执行成功。", "ExecuteOperationJobHandler_24", "bos-wf-engine", new Object[0]));
                return;
            }
            // Reached when the current-entity or custom-relation lookup found no targets; the
            // tracking branches return earlier.
            sb.append(ResManager.loadKDString("未找到目标单，已返回。", "ExecuteOperationJobHandler_18", "bos-wf-engine", new Object[0]));
        } catch (Exception e2) {
            // The full stack trace goes into the trace, which the finally block saves into the
            // event log.
            sb.append(String.format(ResManager.loadKDString("操作执行失败，原因：%1$s%2$s。%1$s", "ExecuteOperationJobHandler_25", "bos-wf-engine", new Object[0]), "\r\n", WfUtils.getExceptionStacktrace(e2)));
            String errorMsg = formatExecptionMsg(job, edContext, e2);
            try {
                // A failure to send the error message is only traced, so the original exception is
                // still the one thrown.
                sendEventErrorMsg(edContext, errorMsg, job);
            } catch (Exception se) {
                sb.append(String.format(ResManager.loadKDString("消息发送失败，原因：%s。", "ExecuteOperationJobHandler_27", "bos-wf-engine", new Object[0]), WfUtils.getExceptionStacktrace(se)));
            }
            // Workflow business exceptions are rethrown unchanged; all others are wrapped in
            // KDException with their message.
            if (e2 instanceof WFBizException) {
                throw e2;
            }
            throw new KDException(e2, WFErrorCode.bizEventError(), new Object[]{String.format(ResManager.loadKDString("执行操作失败：%s", "ExecuteOperationJobHandler_31", "bos-wf-engine", new Object[0]), e2.getMessage())});
        } finally {
            // Runs on every exit, including early returns and exceptions, appending the total time
            // and the job's queue name.
            long end = System.currentTimeMillis();
            sb.append(String.format(ResManager.loadKDString("执行操作耗时：%dms，执行队列：%s。", "ExecuteOperationJobHandler_29", "bos-wf-engine", new Object[0]), Long.valueOf(end - begin), job.getQueueName()));
            // The trace is lost if an exception occurred before the log entity was built.
            if (evtLog != null) {
                evtLog.setContent(sb.toString());
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }
    }

    /**
     * Adds tracking-linked keys to the target list, narrowed by the stored filter when one exists;
     * a null or empty key set adds nothing.
     */
    private void buildBotpType(String targetEntityNumber, QFilter qFilter, List<Object> targetBusinesskes, HashSet<Long> targetPks) {
        if (targetPks == null || targetPks.isEmpty()) {
            return;
        }
        // With no filter, the linked keys are taken as is; coming from a set, they hold no
        // duplicates.
        if (qFilter == null) {
            for (Long pks : targetPks) {
                targetBusinesskes.add(pks);
            }
            return;
        }
        // Restricts the filter to the linked ids so the load returns only linked records that also
        // pass the filter.
        qFilter.and(new QFilter("id", "in", targetPks));
        DynamicObject[] targetObjs = BusinessDataServiceHelper.load(targetEntityNumber, "id", new QFilter[]{qFilter});
        for (int k = 0; k < targetObjs.length; k++) {
            Object id = targetObjs[k].getPkValue();
            if (!targetBusinesskes.contains(id)) {
                targetBusinesskes.add(id);
            }
        }
    }

    // Walks the dotted field path recursively, collecting the values (or pks) found at its end.
    private void getPksFromEventEntitys(List<Object> pks, DynamicObject base, List<String> fields, int i) {
        // The path is used up, so base is the object reached by the last segment and its primary
        // key is collected; for "entry.material" this adds each row's material pk.
        if (fields.size() == i) {
            pks.add(base.getPkValue());
            return;
        }
        Object result = base.get(fields.get(i));
        // A collection segment fans out over each row; for a multi-basedata row, the referenced
        // object in fbasedataid replaces the row before the walk continues.
        if (result instanceof DynamicObjectCollection) {
            for (DynamicObject dynObj : (DynamicObjectCollection) result) {
                int j = i;
                if (isMulBasedata(dynObj)) {
                    dynObj = (DynamicObject) dynObj.get("fbasedataid");
                }
                j++;
                getPksFromEventEntitys(pks, dynObj, fields, j);
            }
        } else if (result instanceof DynamicObject) {
            getPksFromEventEntitys(pks, (DynamicObject) result, fields, i + 1);
        } else {
            pks.add(result);
        }
    }

    private DynamicObject[] getEntityFromEvent(String entityNumber, KDBizEvent event, StringBuilder sb) {
        if (event instanceof EntityEvent) {
            EntityEvent entityEvent = (EntityEvent) event;
            List<String> businesskeys = entityEvent.getBusinesskeys();
            sb.append(String.format(ResManager.loadKDString("获取事件实体集entityNumber=%1$s，businesskeys=%2$s。", "ExecuteOperationJobHandler_26", "bos-wf-engine", new Object[0]), entityNumber, WfUtils.listToString(businesskeys, ",")));
            ISimpleProperty prop = EntityMetadataCache.getDataEntityType(entityNumber).getPrimaryKey();
            Object[] pkArray = new Object[businesskeys.size()];
            // Business keys are strings; they are converted to Long when the entity's primary key
            // is a long property so the load matches stored keys.
            if (prop instanceof LongProp) {
                for (int i = 0; i < pkArray.length; i++) {
                    pkArray[i] = Long.valueOf(businesskeys.get(i));
                }
            } else {
                pkArray = businesskeys.toArray(new String[businesskeys.size()]);
            }
            // Loads complete records by key, and the caller reads their primary keys and fields.
            return BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType(entityNumber));
        }
        // Only entity events carry business keys, so every other event type is rejected here.
        throw new KDException(WFErrorCode.bizEventError(), new Object[]{ResManager.loadKDString("暂不支持非苍穹事件的操作。", "ExecuteOperationJobHandler_2", "bos-wf-engine", new Object[0])});
    }

    /**
     * Decides whether a collection row belongs to a multi-basedata field by looking up the row
     * type's name among the parent entity's properties.
     */
    private boolean isMulBasedata(DynamicObject dynObj) {
        String fieldName = dynObj.getDynamicObjectType().getName();
        // A row whose parent is not a DynamicObject is never treated as multi-basedata.
        if (dynObj.getParent() instanceof DynamicObject) {
            IDataEntityType dataParentEntityType = ((DynamicObject) dynObj.getParent()).getDataEntityType();
            if (dataParentEntityType.getProperties().get(fieldName) instanceof MulBasedataProp) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the operation options and runs the named operation on all target ids in one call,
     * returning the operation result checked by execute.
     */
    private OperationResult invokeOperation(String entityNumber, String operation, List<?> ids, String configuration) {
        OperateOption options = OperateOption.create();
        // These fixed option values are set before setOperationParams, so configuration-specific
        // parameters are applied after them.
        options.setVariableValue("ishasright", String.valueOf(true));
        options.setVariableValue("mutex_ignoremodify", "true");
        options.setVariableValue("isFromBec", "true");
        setOperationParams(configuration, options);
        // The ids are passed as an Object array, mixing Long or String keys as collected by the
        // caller.
        return WfCommonUtil.executeOperate(operation, entityNumber, ids.toArray(), options);
    }
}
