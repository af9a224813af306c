/*
 * Runs a configured business operation on the records named by an event's business keys when a
 * custom event job fires. execute restores the dispatch context and parses the subscription config
 * into a parameter map. It hands that map to executeCustomOpertaion, which splits the source
 * event's businesskey into ids, narrows them with an optional saved filter, loads the surviving
 * records and passes their ids to invokeOperation. Progress and timings are written into one
 * StringBuilder, which execute stores on the event log in its finally block. An unacceptable
 * operation result becomes a WFBizOperationException, which execute reports through
 * sendEventErrorMsg before rethrowing.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.WfCommonUtil;

/**
 * 执行自定义事件调用苍穹操作服务
 */
public class ExeCustomEvtOperationJobHandler extends AbstractEventServiceJobHandler {

    private static Log log = LogFactory.getLog(ExeCustomEvtOperationJobHandler.class);

    /**
     * Job type key returned by getType.
     */
    public static final String TYPE = "customevent-execute-operation";

    /**
     * Parameter key whose value is the target entity's metadata id, not its number;
     * executeCustomOpertaion converts it with MetadataDao.getNumberById.
     */
    public static final String TARGETENTITY = "targetentity";

    public static final String OPERATION = "operation";

    /**
     * Parameter key holding a serialized FilterCondition that further restricts which records the
     * operation runs on.
     */
    public static final String FILTERGRIDAP = "filtergridap";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getName() {
        return "execute custom event operation service";
    }

    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
        CommandContext commandContext) {
        // Collects the run's progress text; executeCustomOpertaion appends to this same builder,
        // and the finally block writes it to the event log.
        StringBuilder sb = new StringBuilder();
        long begin = System.currentTimeMillis();
        sb.append(
            ResManager.loadKDString("开始执行：自定义事件调用苍穹操作服务。", "ExeCustomEvtOperationJobHandler_0", "bos-wf-engine"));
        // Called before the try, so a failure here skips both the error message and the log save.
        EventDispatchContext edContext = restoreEventContext(configuration);
        EventLogEntity evtLog = null;
        try {
            if (WfUtils.isNotEmpty(configuration)) {
                changeContext(configuration, edContext);
            }
            // The log is built inside the try; if changeContext or this call throws, evtLog stays
            // null and the finally block saves nothing.
            evtLog = buildEventLog(edContext, job);
            String config = edContext.getSubscriptionConfig();
            // The subscription config is JSON for a flat map holding the targetentity, operation
            // and filtergridap keys read by executeCustomOpertaion.
            Map<String, Object> serviceParams = (Map<String, Object>)SerializationUtils
                .fromJsonString(config, Map.class);
            executeCustomOpertaion(serviceParams, sb, job, configuration);

        }
        catch (Exception e) {
            sb.append(String.format(
                ResManager.loadKDString("事件“发送信息%1$d”执行失败，原因：%2$s。",
                    "ExeCustomEvtOperationJobHandler_5", "bos-wf-engine"),
                job.getId(), e.getMessage()));
            // Errors go to the event's error-message channel before rethrowing; a failure while
            // sending is only recorded in the log text, so the original exception still
            // propagates.
            String errorMsg = formatExecptionMsg(job, edContext, e);
            try {
                sendEventErrorMsg(edContext, errorMsg, job);
            }
            catch (Exception se) {
                sb.append(String.format(
                    ResManager.loadKDString("发送异常消息失败，详细信息：%s。", "ExeCustomEvtOperationJobHandler_7",
                        "bos-wf-engine"),
                    WfUtils.getExceptionStacktrace(se)));
            }
            // Rethrown so the job framework sees the failure; the finally block still appends the
            // elapsed time and saves the log.
            throw e;
        }

        finally {
            long end = System.currentTimeMillis();
            sb.append(String.format(
                ResManager.loadKDString("执行自定义事件调用苍穹操作服务耗时：%dms。", "ExeCustomEvtOperationJobHandler_8",
                    "bos-wf-engine"),
                (end - begin)));
            if (null != evtLog) {
                evtLog.setContent(sb.toString());
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }
    }

    /**
     * Executes the named operation on the given ids with fixed option flags that mark the call as
     * coming from the event engine and set the rights and modify-mutex variables to true.
     */
    private static OperationResult invokeOperation(String entityNumber, String operation, List<?> ids,
        String configuration) {
        OperateOption options = OperateOption.create();
        options.setVariableValue("ishasright", String.valueOf(true));
        options.setVariableValue("mutex_ignoremodify", "true");
        options.setVariableValue("isFromBec", "true");
        // Runs after the fixed flags are set, so the job configuration can add its own operation
        // variables.
        setOperationParams(configuration, options);
        return WfCommonUtil.executeOperate(operation, entityNumber, ids.toArray(), options);
    }

    /**
     * Does the whole run for one job and reports outcomes only through sb, except for an
     * unacceptable operation result, which throws. Returns quietly when no ids remain; a missing
     * entity or operation only appends a parameter error.
     */
    public static void executeCustomOpertaion(Map<String, Object> serviceParams, StringBuilder sb, EvtJobEntity job,
        String configuration) {
        String targetEntityId = (String)serviceParams.get(TARGETENTITY);
        String operation = (String)serviceParams.get(OPERATION);
        if (WfUtils.isNotEmpty(targetEntityId) && WfUtils.isNotEmpty(operation)) {
            String targetEntityNumber = MetadataDao.getNumberById(targetEntityId);

            // Record ids come from the source job's event JSON, not from serviceParams.
            String json = EventJobHandlerUtil.getJsonEventSrcByJobId(job.getSrcJobId());
            List<String> pks = new ArrayList<>();
            if (WfUtils.isNotEmpty(json)) {
                JSONObject jobj = JSON.parseObject(json);
                String businesskeys = jobj.getString("businesskey");
                if (WfUtils.isNotEmpty(businesskeys)) {

                    // Splits comma lists and drops empty pieces, so "101,,102" gives
                    // ["101","102"]; a value with no comma is kept whole.
                    if (businesskeys.contains(",")) {
                        String[] pk = businesskeys.split("\\,");
                        for (String p : pk) {
                            if (WfUtils.isNotEmpty(p)) {
                                pks.add(p);
                            }
                        }
                    }
                    else {
                        pks.add(businesskeys);
                    }
                }
            }
            if (pks.isEmpty()) {
                sb.append(ResManager.loadKDString("找不到要执行的操作的实体pk。", "ExeCustomEvtOperationJobHandler_1",
                    "bos-wf-engine"));
                return;
            }

            QFilter filter = null;
            String filterJson = (String)serviceParams.get(FILTERGRIDAP);
            if (WfUtils.isNotEmpty(filterJson)) {
                FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson,
                    FilterCondition.class);
                FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(targetEntityNumber),
                    filterCondition);
                filterBuilder.buildFilter(false);
                filter = filterBuilder.getQFilter();
            }

            // The query filters on "id", and the ids are converted to Long when the primary key is
            // a LongProp so the in-list matches its type; a non-numeric id then throws
            // NumberFormatException, which reaches execute's catch.
            ISimpleProperty prop = EntityMetadataCache.getDataEntityType(targetEntityNumber).getPrimaryKey();
            QFilter pkFilter = null;
            if (prop instanceof LongProp) {

                List<Object> bpks = new ArrayList<>(pks.size());
                for (String itm : pks) {
                    bpks.add(Long.valueOf(itm));
                }
                pkFilter = new QFilter("id", "in", bpks);
            }
            else {
                pkFilter = new QFilter("id", "in", pks);
            }
            // The optional saved filter is ANDed on, so the operation only runs on records that
            // both exist and match it.
            if (filter != null) {
                pkFilter.and(filter);
            }
            // Loading only the id field confirms which keys still exist before the operation is
            // called.
            DynamicObject[] targetObjs = BusinessDataServiceHelper.load(targetEntityNumber, "id",
                new QFilter[] {pkFilter});
            // Duplicate pk values are skipped, so each record is passed to the operation once; for
            // example, "5,5" yields a single id.
            List<String> targetBusinesskes = new ArrayList<>(targetObjs.length);
            for (int k = 0; k < targetObjs.length; k++) {
                String pkValue = String.valueOf(targetObjs[k].getPkValue());
                if (!targetBusinesskes.contains(pkValue)) {
                    targetBusinesskes.add(pkValue);
                }
            }
            // Reached when none of the event's keys exist or pass the filter; the run ends without
            // calling the operation.
            if (targetBusinesskes.isEmpty()) {
                sb.append(ResManager.loadKDString("找不到要执行的操作的实体pk。", "ExeCustomEvtOperationJobHandler_1",
                    "bos-wf-engine"));
                return;
            }

            long beginInvokeOperation = System.currentTimeMillis();
            OperationResult ret = invokeOperation(targetEntityNumber, operation, targetBusinesskes, configuration);
            long endInvokeOperation = System.currentTimeMillis();
            sb.append(ResManager.loadKDString("调用操作耗时", "ExeCustomEvtOperationJobHandler_9", "bos-wf-engine"))
                .append(endInvokeOperation - beginInvokeOperation);

            // The result is examined only when the count of successful ids differs from the count
            // sent; a null result skips this check and is logged as success.
            if (ret != null && targetBusinesskes.size() != ret.getSuccessPkIds().size()) {
                StringBuilder ssb = new StringBuilder();
                sb.append(ret.getMessage());
                List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
                // isAllWarn becomes true only when every entry is an OperateErrorInfo with a
                // non-null level other than FatalError or Error; any other entry, or an empty
                // list, leaves it false.
                boolean isError = false, isAllWarn = false;
                if (null != errs && !errs.isEmpty()) {
                    ErrorLevel errorLevel = null;
                    int warnCount = 0;
                    for (IOperateInfo info : errs) {
                        ssb.append("\n").append(info.getTitle()).append(":").append(info.getMessage());
                        // Once an error-level entry is found, later entries are still added to the
                        // message text but are no longer classified.
                        if (!isError && info instanceof OperateErrorInfo) {
                            errorLevel = ((OperateErrorInfo)info).getLevel();
                            if (null == errorLevel) {
                                continue;
                            }
                            if (ErrorLevel.FatalError.getValue() == errorLevel.getValue()
                                || ErrorLevel.Error.getValue() == errorLevel.getValue()) {
                                isError = true;
                                log.warn("发现红/黄色错误。");
                            }
                            else {
                                warnCount += 1;
                            }
                        }
                    }
                    // Example: three warning-level entries give warnCount 3 and isAllWarn true,
                    // while two warnings plus a plain IOperateInfo give 2 against 3, so isAllWarn
                    // is false.
                    isAllWarn = warnCount == errs.size();
                }
                // Throws unless every entry is a warning, and the configuration switch can force a
                // throw even then; the exception carries the OperationResult for callers.
                if (isError || !isAllWarn || WfConfigurationUtil.ifEvtOpreationCatchAllErr()) {
                    sb.append(String.format(
                        ResManager.loadKDString("执行失败，错误信息：%s。", "ExeCustomEvtOperationJobHandler_2", "bos-wf-engine"),
                        ssb));
                    WFBizOperationException bizErr = new WFBizOperationException(null,
                        WFErrorCode.businessBizOperationError(), ssb.toString());
                    bizErr.setOperationResult(ret);
                    throw bizErr;
                }
                else {
                    // In the all-warning case the messages are kept in the log and the run still
                    // counts as successful.
                    sb.append(ssb);
                }
            }
            sb.append(ResManager.loadKDString("执行成功。", "ExeCustomEvtOperationJobHandler_3", "bos-wf-engine"));
        }
        else {
            sb.append(ResManager.loadKDString("参数异常，找不到实体编码或操作。", "ExeCustomEvtOperationJobHandler_4",
                "bos-wf-engine"));
        }
    }
}
