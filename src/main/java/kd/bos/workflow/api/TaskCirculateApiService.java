/*
 * Circulates one workflow task to one or more users. The input is checked in stages. First the
 * required keys must be present. Next the task is loaded from wf_hitaskinst, and its BPMN node
 * must be a UserTask whose circulate model allows circulation. Then the comma-separated user ids
 * are parsed and vetted, and the message is converted to an ILocaleString. When api_v1 checks are
 * on, the caller must be related to the task or hold the handler permission before
 * IWorkflowService.taskCirculate is invoked. Validation problems come back as ApiResult.fail, and
 * a KDException from the service call becomes ApiResult.ex.
 */
package kd.bos.workflow.api;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 对应IWorkflowService服务的taskCirculate方法，提供任务传阅操作。
 *
 */
public class TaskCirculateApiService extends AbstractWorkflowApiService {

    public TaskCirculateApiService() {
    }

    @SuppressWarnings("unchecked")
    public ApiResult doCustomService(Map<String, Object> map) {
        // The three keys are checked in order, so only the first missing one is named in the
        // message.
        if (WfUtils.isEmptyString(map.get("taskId"))) {
            return ApiResult.fail(String.format(ResManager.loadKDString("参数“%s”为空，请检查。", "TaskCirculateForBatchApiService_1","bos-wf-engine",new Object[0]), "taskId"));
        } else if (WfUtils.isEmptyString(map.get("userId"))) {
            return ApiResult.fail(String.format(ResManager.loadKDString("参数“%s”为空，请检查。", "TaskCirculateForBatchApiService_1","bos-wf-engine",new Object[0]), "userId"));
        } else if (WfUtils.isEmptyString(map.get("circulationMsg"))) {
            return ApiResult.fail(String.format(ResManager.loadKDString("参数“%s”为空，请检查。", "TaskCirculateForBatchApiService_1","bos-wf-engine",new Object[0]), "circulationMsg"));
        } else {
            assertInServiceAndLog("taskCirculate", map);
            // These are declared outside the try block so that the permission check and the
            // service call after it can still use the parsed values.
            Long taskId = 0L;
            List<Long> userIds = new ArrayList();
            ILocaleString circulationMsg = null;
            try {
                // A non-numeric taskId throws NumberFormatException here, and the outer catch
                // reports it as a format error.
                taskId = Long.parseLong(map.get("taskId").toString());

                //先判断节点是否支持传阅
                DynamicObject taskInfo;
                // Any exception from here until the node check, such as a failed model lookup, is
                // reported as a node-parsing error with its stack trace.
                try {
                    taskInfo = BusinessDataServiceHelper.loadSingle(taskId, "wf_hitaskinst");
                    if(taskInfo == null) {
                        return ApiResult.fail(String.format(ResManager.loadKDString("未找到相关任务，数据已删除，不能%s。", "TaskCirculationCmd_3", "bos-wf-engine", new Object[0]),
                                WfConfigurationUtil.getCirculationName()));
                    }
                    WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                    // The model is resolved from both the definition id and the instance id stored
                    // on the task record.
                    BpmnModel bpmnModel = wfService.getRepositoryService().getBpmnModel(
                            taskInfo.getLong("processdefinitionid"), taskInfo.getLong("processinstanceid"));
                    FlowElement flowElement = bpmnModel.getFlowElement(taskInfo.getString("taskdefinitionkey"));
                    // All three conditions must hold: the node is a UserTask, it has a circulate
                    // model, and isCirculateWhenMatch returns true. A UserTask with no circulate
                    // model, for example, is rejected here.
                    if (!(flowElement instanceof UserTask) ||
                            ((UserTask) flowElement).getCirculateModel() == null ||
                            !((UserTask) flowElement).getCirculateModel().isCirculateWhenMatch()) {
                        return ApiResult.fail(
                                String.format(ResManager.loadKDString("当前任务节点不支持“%s”，请检查流程配置。",
                                        "TaskCirculateApiService_2", "bos-wf-engine", new Object[0]),
                                        WfConfigurationUtil.getCirculationName()));
                    }
                } catch (Exception e) {
                    return ApiResult.fail(String.format(ResManager.loadKDString("解析节点信息出错，请检查taskID是否正确。错误信息：%s。", "TaskCirculateApiService_3", "bos-wf-engine", new Object[0]), WfUtils.getExceptionStacktrace(e)));
                }

                // userId is a comma-separated list such as "101,102". Each piece goes through
                // Long.valueOf, so "101,,102" or "101, 102" throws and ends in the format-error
                // result. Duplicates are kept as given.
                String userStr = map.get("userId").toString();
                if (WfUtils.isNotEmpty(userStr)) {
                    String[] arrs = userStr.split(",");
                    for (String val : arrs) {
                        userIds.add(Long.valueOf(val));
                    }
                }

                // The list is empty when no id was parsed; for example, "," splits into an empty
                // array.
                if (userIds.isEmpty()) {
                    return ApiResult.fail(String.format(ResManager.loadKDString("“%s”人的参数错误，请检查userID是否正确。", "TaskCirculateApiService_4", "bos-wf-engine", new Object[0]), WfConfigurationUtil.getCirculationName()));
                }

                // Self-circulation is rejected only when the single recipient is the context's
                // user. A list like "5,7", where 5 is that user, goes on.
                if (userIds.size() == 1 && userIds.contains(Long.valueOf(RequestContext.get().getUserId()))) {
                    return ApiResult.fail(String.format(ResManager.loadKDString("“%1$s”不能“%2$s”给自己，请检查。", "TaskCirculateApiService_5", "bos-wf-engine", new Object[0]), WfConfigurationUtil.getCirculationName(), WfConfigurationUtil.getCirculationName()));
                }

                // 任一传阅人不可用则不允许传阅
                for (Long userId : userIds) {
                    if (!UserServiceHelper.isUserEnable(userId.longValue())) {
                        return ApiResult.fail(String.format(ResManager.loadKDString("“%1$s”不可用（人员不存在或已禁用），请重新选择。", "TaskCirculationForBatchCmd_4", "bos-wf-engine", new Object[0]), WfConfigurationUtil.getCirculationName(),
                                WfConfigurationUtil.getCirculationName()));
                    }
                }

                String circulationMsgStr = map.get("circulationMsg").toString();
                // A value wrapped in braces is parsed as a JSON object and converted by
                // WfMultiLangUtils. Any other text is converted by WfUtils. Malformed JSON inside
                // braces throws and is caught below as a format error.
                if (circulationMsgStr != null && circulationMsgStr.startsWith("{") && circulationMsgStr.endsWith("}")) {
                    JSONObject circulatMsg = (JSONObject) JSONObject.parse(circulationMsgStr);
                    circulationMsg = WfMultiLangUtils.getMultiLangValue(circulatMsg);
                } else {
                    circulationMsg = WfUtils.getMultiLangValue(circulationMsgStr);
                }
            } catch (Exception e) {
                return ApiResult.fail(String.format(ResManager.loadKDString("参数格式错误，请检查，错误信息：%s。", "TaskCirculateApiService_7", "bos-wf-engine", new Object[0]), WfUtils.getExceptionStacktrace(e)));
            }

            try {
                // The relationship and handler-permission checks run only when api_v1 checking is
                // enabled; passing either one is enough.
                if (WfPermUtils.isNeedCheckApiPer("api_v1")) {
                    List<Long> taskIds = new ArrayList(1);
                    taskIds.add(taskId);
                    boolean isRelation = WfPermUtils.isTaskRelationship(taskIds, RequestContext.get().getCurrUserId());
                    if (!isRelation && !WfPermUtils.hasTaskHandlerPerm("api_v1")) {
                        return ApiResult.fail(ResManager.loadKDString("您没有“待办任务”的“处理”权限，且不是任务干系人，不能进行任务传阅。", "TaskCirculateApiService_8", "bos-wf-engine", new Object[0]));
                    }
                }

                // The service's return value is not used, and success carries a fixed text.
                this.invokeBOSService("IWorkflowService", "taskCirculate", taskId, userIds, circulationMsg);
                return ApiResult.success("taskCirculate sucesss");
            } catch (KDException e) {
                return ApiResult.ex(e);
            }
        }
    }

}
