/*
 * Runs the external interfaces configured on an automatic task against a workflow execution,
 * either normally or as a withdrawal. Each interface entry is a JSON string parsed into
 * ServiceInfo. An entry bound to a different entity number is skipped, and an entry can override
 * the entity id. The interface type chooses the caller type and how the arguments are built.
 * executeExternalInterface walks every entry of a task. executeItemExternalInterface handles a
 * single entry, and for operations it also passes the batch of business keys held in a local
 * execution variable.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.model.ServiceInfo;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;

public class AutoTaskUtil {

    private static Log log = LogFactory.getLog(AutoTaskUtil.class);
    
    /**
     * Parses the JSON text with fastjson, mapping its fields onto ServiceInfo by name.
     */
    public static ServiceInfo getServiceInfoFromString(String infoStr) {
        return JSON.parseObject(infoStr, ServiceInfo.class);
    }
    
    /**
     * Processes the entries in list order. A null or empty list does nothing. The return value is
     * always null; results of the single calls are not kept.
     */
    public static Object executeExternalInterface(AutoTask autoTask, DelegateExecution execution, boolean withdraw) {
        List<String> extItfs = autoTask.getExtItf();
        if (extItfs != null && !extItfs.isEmpty()) {
            for (String extItf : extItfs) {
                // Reset from the task on every pass, so an entity id override from one entry never
                // carries into the next.
                String entityId = autoTask.getEntityId();
                ServiceInfo info = getServiceInfoFromString(extItf);
                extItf = info.getExtItf();
                // An empty entityNumber on the entry matches any execution. A non-empty one must
                // equal the execution's entity number exactly, or the entry is logged at debug
                // level and skipped.
                if(WfUtils.isNotEmpty(info.getEntityNumber())&&!info.getEntityNumber().equals(execution.getEntityNumber())) {
                    log.debug(String.format("entity is inconsistent: executionId: %s, %s - %s",execution.getId(),info.getEntityNumber(),execution.getEntityNumber()));
                    continue;
                }
                if(WfUtils.isNotEmpty(info.getEntityId())) {
                    entityId = info.getEntityId();
                }
                // Switching on a String throws NullPointerException when the string is null, so
                // the type lookup must return non-null.
                String type = ExternalInterfaceUtil.getExtItfType(extItf);
                ExtItfCallerType callerType = null;
                switch (type) {
                case "operation":
                    // withdraw picks the _WITHDRAW variant of each caller type. Operations get the
                    // resolved entity and the execution's business key.
                    callerType = withdraw ? ExtItfCallerType.OPERATION_WITHDRAW : ExtItfCallerType.OPERATION;
                    handleOperation(extItf, entityId, execution, callerType);
                    break;
                case "function":
                    callerType = withdraw ? ExtItfCallerType.FUNCTION_WITHDRAW : ExtItfCallerType.FUNCTION;
                    handleFunction(extItf, execution, callerType);
                    break;
                // Any type other than operation or function is run as a listener, which receives
                // only the execution as its argument.
                default:
                    callerType = withdraw ? ExtItfCallerType.LISTENER_WITHDRAW : ExtItfCallerType.LISTENER;
                    ExternalInterfaceUtil.executeExtItf(callerType, extItf, execution);
                }
            }
        }

        return null;
    }
    
    /**
     * Single-entry form of the loop body above. A mismatched entity number returns early instead
     * of moving on. Operations go through the business-key batch path.
     */
    public static void executeItemExternalInterface(String extItf, String entityId, DelegateExecution execution, boolean withdraw) {
        ServiceInfo info = getServiceInfoFromString(extItf);
        extItf = info.getExtItf();
        if(WfUtils.isNotEmpty(info.getEntityNumber())&&!info.getEntityNumber().equals(execution.getEntityNumber())) {
            log.debug(String.format("entity is inconsistent: executionId: %s, %s - %s",execution.getId(),info.getEntityNumber(),execution.getEntityNumber()));
            return;
        }
        if(WfUtils.isNotEmpty(info.getEntityId())) {
            entityId = info.getEntityId();
        }
        String type = ExternalInterfaceUtil.getExtItfType(extItf);
        ExtItfCallerType callerType = null;
        switch (type) {
        case "operation":
            callerType = withdraw ? ExtItfCallerType.OPERATION_WITHDRAW : ExtItfCallerType.OPERATION;
            handleOperationWithBusinessKeys(extItf, entityId, execution, callerType);
            break;
        case "function":
            callerType = withdraw ? ExtItfCallerType.FUNCTION_WITHDRAW : ExtItfCallerType.FUNCTION;
            handleFunction(extItf, execution, callerType);
            break;
        default:
            callerType = withdraw ? ExtItfCallerType.LISTENER_WITHDRAW : ExtItfCallerType.LISTENER;
            ExternalInterfaceUtil.executeExtItf(callerType, extItf, execution);
        }
    }
    
    /**
     * Builds the operation arguments as: entity number, the batch business keys, the current
     * business key if it is not already listed, then the execution twice. The entity number comes
     * from metadata looked up by id, or from the execution when that lookup yields nothing. The
     * execution must be an ExecutionEntity, or the casts throw ClassCastException.
     */
    private static Object handleOperationWithBusinessKeys(String extItf, String entityId, DelegateExecution execution, ExtItfCallerType callerType) {
        try {
            MainEntityType entity = EntityMetadataCache.getDataEntityTypeById(entityId);
            String entityNumber = null;
            if (entity != null && WfUtils.isNotEmpty(entity.getName())) {
                entityNumber = entity.getName();
            } else {
                entityNumber = ((ExecutionEntity) execution).getEntityNumber();
            }
            
            List<Object> params = new ArrayList<Object>(16);
            params.add(entityNumber);
            String businessKey = ((ExecutionEntity)execution).getBusinessKey();
            // The variable, when set, must hold a String, or the cast throws ClassCastException.
            String businessKeysStr = (String) execution.getVariableLocal(VariableConstants.VAR_BATCHCOMPENSATEBUSINESSKEY);
            if (WfUtils.isNotEmpty(businessKeysStr)) {
                // Splits on commas; trailing empty parts are dropped by split. For example, keys
                // "1001,1002" with business key "1003" give [number, "1001", "1002", "1003", exec,
                // exec]. With business key "1002", they give [number, "1001", "1002", exec, exec].
                params.addAll(Arrays.asList(businessKeysStr.split("\\,")));
            }
            if (!params.contains(businessKey))
                params.add(businessKey);
            params.add(execution);
            params.add(execution);
            return ExternalInterfaceUtil.executeExtItf(callerType, extItf, params.toArray());

        } catch (Exception e) {
            // The full stack trace is logged at info level before the exception is rethrown to the
            // caller.
            log.info(WfUtils.getExceptionStacktrace(e));
            throw e;
        }
    }
    
    /**
     * Calls the operation with four arguments: entity number, the execution's business key, and
     * the execution twice. The entity number comes from metadata looked up by id, or from the
     * execution as a fallback, and the execution must be an ExecutionEntity.
     */
    private static Object handleOperation(String extItf, String entityId, DelegateExecution execution, ExtItfCallerType callerType) {
        try {
            MainEntityType entity = EntityMetadataCache.getDataEntityTypeById(entityId);
            String entityNumber = null;
            if (entity != null && WfUtils.isNotEmpty(entity.getName())) {
                entityNumber = entity.getName();
            } else {
                entityNumber = ((ExecutionEntity) execution).getEntityNumber();
            }

            String businessKey = ((ExecutionEntity)execution).getBusinessKey();
            return ExternalInterfaceUtil.executeExtItf(callerType, extItf, 
                    entityNumber, businessKey, execution, execution);

        } catch (Exception e) {
            throw e;
        }
    }  

    private static Object handleFunction(String extItf, DelegateExecution execution, ExtItfCallerType callerType) {
        return null;
    }
}
