/*
 * Static helpers shared by the event engine: collection emptiness checks, service lookup,
 * stack-trace text for logs, business object loading with per-command caching, and a liveness
 * check for a job's executor node.
 */
package kd.bos.bec.engine;

import java.util.Collection;
import java.util.List;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.service.EvtService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.util.WfCommonUtil;

import org.apache.commons.lang.exception.ExceptionUtils;

public class EvtUtils {
    private static Log logger = LogFactory.getLog(EvtUtils.class);

    /**
     * <p/>
     * Method description 判断集合是否非空
     *
     * @param collection
     * @return boolean
     */
    public static boolean isNotEmptyForCollection(@SuppressWarnings("rawtypes") Collection collection) {
        return !isEmptyForCollection(collection);
    }

    /**
     * <p/>
     * Method description 获取事件服务
     *
     * @return EvtService
     */
    public static EvtService getEvtService() {
        return ServiceFactory.getService(WorkflowService.class).getService(EvtService.class);
    }

    /**
     * <p/>
     * Method description 判断集合是否空
     *
     * @param collection
     * @return boolean
     */
    public static boolean isEmptyForCollection(@SuppressWarnings("rawtypes") Collection collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * 获取异常栈
     * 
     * @param exception
     * @return
     */
    public static String getExceptionStacktrace(Throwable exception) {
        // A null exception yields a fixed text instead of throwing.
        if (exception == null) {
            return "exception is null!!!!";
        }
        // The two license error codes return only the message, not the full stack trace; any other
        // exception returns the full stack trace.
        if (exception instanceof WFEngineException && ((WFEngineException) exception).getErrorCode() != null
                && (WFErrorCode.licenseVerifyException().getCode().equalsIgnoreCase(((WFEngineException) exception).getErrorCode().getCode())
                        || WFErrorCode.licenseExceedLimitException().getCode().equalsIgnoreCase(((WFEngineException) exception).getErrorCode().getCode()))) {
            return exception.getMessage();
        }
        return ExceptionUtils.getStackTrace(exception);
    }

    public static DynamicObject findBusinessObject(String businessKey, String entityNumber) {
        return findBusinessObject(businessKey, entityNumber, null);
    }

    /**
     * Returns null for an empty key or when loading fails for any reason. The key is parsed to
     * Long when the entity's primary key is a LongProp, so a non-numeric key also ends in the
     * catch.
     */
    public static DynamicObject findBusinessObject(String businessKey, String entityNumber, String fields) {
        if (WfUtils.isEmpty(businessKey)) {
            return null;
        }
        DynamicObject dynObj = null;
        try {
            CommandContext commandContext = Context.getCommandContext();

            // For example, entity "bill" and key "42" give cache key "findbizobj_bill.42".
            String cacheKey = String.format("findbizobj_%s.%s", entityNumber, businessKey);

            // Only full objects (fields == null) are read from or written to the command cache, so
            // a partial load never replaces a full one.
            if ((commandContext != null) && (fields == null)) {
                dynObj = (DynamicObject) commandContext.getCachedDynamicObj().get(cacheKey);
                if (dynObj != null) {
                    return dynObj;
                }
            }
            MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
            dynObj = null;
            // A limit of -1 loads the object normally; any other value is passed as the entry
            // limit to the loadSingle overload.
            int limit = WfConfigurationUtil.getMaxEntryCount(entityNumber);
            if (entity.getPrimaryKey() instanceof LongProp) {
                if (fields != null) {
                    dynObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(businessKey), entityNumber, fields);
                } else {
                    if (limit == -1) {
                        dynObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(businessKey), entityNumber);
                    } else {
                        dynObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(businessKey), entity, -1, limit);
                    }
                }
            } else {
                if (fields != null) {
                    dynObj = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber, fields);
                } else {
                    if (limit == -1) {
                        dynObj = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
                    } else {
                        dynObj = BusinessDataServiceHelper.loadSingle(businessKey, entity, -1, limit);
                    }
                }
            }
            // The cache lives on the current command context, so entries are shared only by calls
            // within that command.
            if ((commandContext != null) && (fields == null)) {
                commandContext.getCachedDynamicObj().put(cacheKey, dynObj);
            }
        } catch (Exception e) {
            // The message records that the bill may have been deleted; the error is logged, not
            // rethrown.
            logger.info(String.format("单据[%s]可能已被删除,错误原因[%s]", businessKey, e.getMessage()));
            return null;
        }
        return dynObj;
    }

    /**
     * Returns whether the job's executor node is among the live services. A live node increments
     * the cached entry for the job's root job; a dead node removes that entry.
     */
    public static boolean checkJobExecutorAlive(EvtJobEntity entity, List<ServiceInfo> services) {
        boolean alive = WfCommonUtil.isServiceNodeAlive(services, entity.getExecutor());
        if (alive) {
            logger.info(String.format("job[%s] 正在执行中，执行机状态正常，更新缓存。", entity.getId()));
            WfCacheHelper.putCurrentExecuteRootJobInc(entity.getRootJobId());
            return true;
        } else {
            logger.info(String.format("job[%s] 正在执行中，原执行机已宕机，删除缓存。", entity.getId()));
            WfCacheHelper.removeCurrentExecuteRootJob(entity.getRootJobId());
            return false;
        }
    }
}
