package kd.bos.workflow.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * Helpers shared by the workflow and the event centre: bill operations, calls to application
 * services, the service nodes that run jobs, and small JSON and error helpers.
 */
public class WfCommonUtil {

    /**
     * Joins host and instance id in a node key, e.g. "hostA" and "1" give "hostA#1".
     */
    private static final String NODESEPARATOR = "#";

    private WfCommonUtil() {
    }

    /** Runs the operation on the bills of the ids. */
    public static OperationResult executeOperate(String operation, String entityNumber, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(operation, entityNumber, ids, option);
    }

    /** Runs the operation on the bills. */
    public static OperationResult executeOperate(String operation, String entityNumber, kd.bos.dataentity.entity.DynamicObject[] bills,
            OperateOption option) {
        return OperationServiceHelper.executeOperate(operation, entityNumber, bills, option);
    }

    /** Calls the method of an application's service by name. */
    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBOSServiceByAppId(appId, serviceName, methodName, args);
    }

    /** The key of a service node that runs jobs: its address and instance id. */
    public static String getServiceNodeIpInstanceId(String ip, String instanceId) {
        // isServiceNodeAlive rebuilds keys with this method, so the two always compare in the same
        // form.
        return ip + NODESEPARATOR + instanceId;
    }

    /** The service nodes that run jobs: this node only. */
    public static List<ServiceInfo> getServiceNodes() {
        // Only the current node is listed. Against this list, isServiceNodeAlive is true only for
        // this node's own key.
        List<ServiceInfo> nodes = new ArrayList<>(1);
        nodes.add(new ServiceInfo(WfUtils.getServerHost(), Instance.getInstanceId()));
        return nodes;
    }

    /** True when the node of the key (see getServiceNodeIpInstanceId) is among the nodes. */
    public static boolean isServiceNodeAlive(List<ServiceInfo> services, String executor) {
        // A null list or an empty executor gives false.
        if (services == null || WfUtils.isEmpty(executor)) {
            return false;
        }
        for (ServiceInfo service : services) {
            if (executor.equals(getServiceNodeIpInstanceId(service.getHost(), service.getInstanceId()))) {
                return true;
            }
        }
        return false;
    }

    /** The JSON object text as a map; empty text gives an empty map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getValueFromMapJson(String json) {
        if (WfUtils.isEmpty(json)) {
            // A new HashMap on each call, so the caller may change it.
            return new HashMap<>();
        }
        return JSON.parseObject(json, Map.class);
    }

    /** The flag of the key: true only for Boolean true or the text "true". */
    public static Boolean getBooleanValueFromJson(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        // The text form is compared ignoring case: true, "TRUE" and "true" give true, while "1" or
        // "yes" give false. The result is never null.
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    /** The stack trace of the error with all its causes. */
    public static String getExceptionDetailStacktrace(Exception e) {
        return ExceptionUtils.getStackTrace(e);
    }
}
