/*
 * Declares the workflow service facade, joining IWorkflowCoreService and IWorkflowService with
 * access to the engine's runtime, task, repository, history and management services and to its
 * message service configs. On top of those accessors it declares operations to start a process by
 * key and version, apply rules to existing tasks or move them into folds, test a condition against
 * a variable scope, trigger event subscriptions, and complete tasks or call activities.
 */
package kd.bos.workflow.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.msg.MessageServiceConfig;

public interface WorkflowService extends IWorkflowCoreService, IWorkflowService {

    RuntimeService getRuntimeService();

    TaskService getTaskService();

    RepositoryService getRepositoryService();

    HistoryService getHistoryService();

    ManagementService getManagementService();

    List<MessageServiceConfig> getMessageServiceConfigs();

    void startProcessInstanceByKeyAndVersion(String processDefinitionKey, String version, String businessKey,
                                             Map<String, Object> variables);

    void applyRuleToExistTask(Long taskId, Long ruleId, String ruleType);

    void addExistTaskToFold(Long taskId, Long foldId, boolean newFold);

    boolean hasTrueCondition(String condition, VariableScope variableScope);


    /**
     * 触发启动对应的事件订阅任务
     */
    void triggerEventSubscribeJobs(DynamicObject[] bill, String eventId, Map<String, Object> eventPlus);

    Object triggerEventSubscribe(String subscribeId, String argsJsonStr);

    void completeTaskForNewPage(Long taskId, Long userId, String approveResult, String userComments,
                                Map<String, Object> variables);

    void completeCallActivity(Long id, Map<String, Object> variables);

}
