/*
 * Shared base for the workflow web API handlers. It calls remote BOS services through a
 * DispatchService looked up by app id, checks that the workflow engine can run, and logs each API
 * call with its parameters. It also resolves user ids from user numbers or from a task's
 * participants. Subclasses call assertInServiceAndLog before doing any work: it throws when the
 * engine cannot run and otherwise writes one debug line. The user lookups read bos_user and
 * wf_participant records through BusinessDataServiceHelper.loadFromCache and skip null records and
 * blank ids.
 */
package kd.bos.workflow.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.exception.WFErrorCode;

/*
 * 流程app开放API的基类
 */
public class AbstractWorkflowApiService implements IBillWebApiPlugin {
    /**
     * One logger per concrete subclass, because getClass() returns the runtime type;
     * dispatchBizInvokeLog writes through it at debug level.
     */
    protected Log logger = LogFactory.getLog(this.getClass());

    /**
     * Maps the given app id to the app that hosts its services, then looks up that app's
     * DispatchService.
     */
    private static DispatchService serviceLookup(String appId) {
        String serviceAppId = ServiceLookup.getServiceAppId(appId);
        return (DispatchService) ServiceLookup.lookup(DispatchService.class, serviceAppId);
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String method, Object... paras) {
        DispatchService dispatchService = serviceLookup(appId);
        // The target is addressed by the ServiceFactory class name, service name and method name,
        // and paras are passed by position, so their order must match the target method's
        // parameters.
        return dispatchService.invoke("kd.bos.service.ServiceFactory", serviceName, method, paras);
    }

    public static Object invokeBOSService(String serviceName, String method, Object... paras) {
        // Unlike invokeBOSServiceByAppId, this looks up the "bos" app directly and does no app-id
        // mapping.
        DispatchService dispatchService = (DispatchService) ServiceLookup.lookup(DispatchService.class, "bos");
        return dispatchService.invoke("kd.bos.service.ServiceFactory", serviceName, method, paras);
    }

    public void assertInServiceAndLog(String apiName, Map<String, Object> data) {
        boolean canRunWf = WfConfigurationUtil.canRunWorkflow();
        // When the engine cannot run, a KDException is thrown instead of a failure result being
        // returned, so the calling handler stops before any lookup or service call.
        if (canRunWf) {
            final Object[] objParams;
            if (data != null && !data.isEmpty()) {
                // One slot for apiName at index 0 plus one per map entry. For example, data
                // {taskId=5, userId=7} gives [apiName, "taskId:5", "userId:7"], in the map's
                // iteration order.
                objParams = new Object[data.size() + 1/* apiName */];
                objParams[0] = apiName;
                Set<Entry<String, Object>> entrys = data.entrySet();
                int index = 1;
                Iterator<Entry<String, Object>> iter = entrys.iterator();
                while (iter.hasNext()) {
                    final Entry<String, Object> entry = iter.next();
                    objParams[index] = entry.getKey() + ":" + entry.getValue();
                    index++;
                }
            } else {
                // With null or empty data, only the api name is logged.
                objParams = new Object[] { apiName };
            }
            this.dispatchBizInvokeLog(objParams);
        } else {
            throw new KDException(WFErrorCode.workflowEngineNotConfiguration());
        }

    }

    private void dispatchBizInvokeLog(final Object... objParams) {
        if (objParams == null) {
            return;
        }
        final List<Object> params = Arrays.asList(objParams);
        if (params != null && !params.isEmpty()) {
            final StringBuilder sb = new StringBuilder();
            // The first element is the api name and the rest form the parameter list. For example,
            // this produces Workflow-webApi-Method:[addTaskComment]Params:[taskId:5,userId:7,],
            // with a comma after every parameter, including the last.
            sb.append(String.format("Workflow-webApi-Method:[%s]", params.get(0).toString())).append("Params:[");
            for (int i = 1; i < params.size(); i++) {
                sb.append(params.get(i)).append(',');
            }
            sb.append(']');
            this.logger.debug(sb.toString());
        }
    }

    /*
     * 通过userNumber 得到用户显式id
     */
    public Long getUserIdByNumber(String numberStr) {
        // A blank or null number returns null without a query, and a number that matches no user
        // also yields null.
        if (StringUtils.isNotBlank(numberStr)) {
            List<String> userNums = new ArrayList<String>(1);
            userNums.add(numberStr);
            List<Long> userIds = getUserIdsByNumbers(userNums);
            if (userIds.isEmpty()) {
                return null;
            }
            // If several users match, the first id in the returned map's iteration order is used.
            return userIds.get(0);
        }
        return null;
    }

    /*
     * 通过number列表返回id列表
     */
    public List<Long> getUserIdsByNumbers(List<String> numberStrs) {
        // numberStrs must be non-null because its size is read first.
        List<Long> userIds = new ArrayList<Long>(numberStrs.size());

        // An in-filter on number loads only the id field of the matching bos_user records, through
        // the cache-backed loader.
        QFilter userNofilter = new QFilter("number", "in", numberStrs);
        QFilter[] cusFilterArray = new QFilter[] { userNofilter };
        Map<Object, DynamicObject> userDOMap = BusinessDataServiceHelper.loadFromCache("bos_user",
                "id",
                cusFilterArray);

        for (Entry<Object, DynamicObject> entry : userDOMap.entrySet()) {
            DynamicObject userDO = entry.getValue();
            if (userDO != null) {
                Long userid = userDO.getLong("id");
                // Ids are kept in the returned map's order, not the input order, and numbers with
                // no user are simply absent, so results cannot be paired with inputs by index.
                if (StringUtils.isNotBlank(userid)) {
                    userIds.add(userid);
                }
            }
        }

        return userIds;
    }

    /**
     * 判断任务是否存在
     */
    public boolean isTaskExist(Long taskId) {
        // Existence is tested by id against the wf_hitaskinst entity.
        return QueryServiceHelper.exists("wf_hitaskinst", taskId);
    }

    /**
     * 获取任务对应的 userId
     */
    public List<Long> getUserIdsByTaskId(Long taskId) {
        List<Long> userIds = new ArrayList<Long>();

        // Every wf_participant row matching this single task id contributes its userid, and
        // duplicates are not removed.
        QFilter userNofilter = new QFilter("taskId", "in", taskId);
        QFilter[] cusFilterArray = new QFilter[] { userNofilter };
        Map<Object, DynamicObject> taskDOMap = BusinessDataServiceHelper
                .loadFromCache("wf_participant", "userid",
                        cusFilterArray);
        for (Entry<Object, DynamicObject> entry : taskDOMap.entrySet()) {
            DynamicObject taskDO = entry.getValue();
            if (taskDO != null) {
                Long userid = taskDO.getLong("userid");
                if (StringUtils.isNotBlank(userid)) {
                    userIds.add(userid);
                }
            }
        }
        return userIds;
    }

}
