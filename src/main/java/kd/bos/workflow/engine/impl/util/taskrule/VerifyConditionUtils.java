/*
 * Runs a user's task-center rules against a task: each enabled rule's condition expression is
 * evaluated on the task, and when it passes, the rule's registered operations are executed. A
 * matching enabled rule with a Transfer operation takes precedence, and once its transfer runs no
 * other rule is processed. Otherwise, if any matching rule sets the task to the urgent level,
 * setTaskLevel operations for the important level are stripped from the rules first, so urgency
 * wins over importance. Folder-type rules also require the task and the owner's participant link
 * to be displayed. executeTaskRuleCalculate re-applies one rule across all tasks the user
 * participates in.
 */
package kd.bos.workflow.engine.impl.util.taskrule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterOperationMetaEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.task.center.operation.IOperation;
import kd.bos.workflow.engine.task.center.operation.OperationsRegister;
import kd.bos.workflow.engine.task.center.operation.SetTaskLevelOperation;

/**
 * @descript:任务中心自定义条件规则校验工具类
 */
public class VerifyConditionUtils {

    private static Log logger = LogFactory.getLog(VerifyConditionUtils.class);
    /**
     * Only rules whose getActivitstate equals this value are evaluated; every other state skips
     * the rule everywhere in this class.
     */
    public static final String ACTIVITSTATEENABLE = "enable";
    /**
     * Rule type and scene value: folder rules get extra display checks in verifyOneRuleAndExecute,
     * and in executeTaskRuleCalculate a folder id is first mapped to its rule id.
     */
    public static final String SCENE_FOLDER = "folder";
    public static final String SCENE_RULE = "rule";

    private VerifyConditionUtils() {
    }

    /**
     * 验证条件并处理
     * 转办处理优先级最高，当触发转办后，其他任务规则不予处理
     * 除紧急外其他任务处理优先级一致
     *
     * @param taskId 任务id
     * @param userId 任务处理人
     */
    public static void verifyConditionsAndExecute(Long taskId, Long userId) {

        if (WfUtils.isEmpty(userId)) {
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        // A null task id also ends processing here, before any rule lookup.
        if (WfUtils.isEmpty(userId) || WfUtils.isEmpty(taskId)) {
            return;
        }

        TaskEntity task = null;

        // 先查询当前用户的规则
        List<TaskCenterRuleEntity> centerRules = commandContext.getTaskCenterRuleEntityManager().getTaskCenterRulesByUserId(userId);

        // A user without rules needs no evaluation, so the task is left as it is.
        if (centerRules == null || centerRules.size() <= 0) {
            return;
        }
        // 检查该用户所有的任务规则中是否有转办, 且处于激活转办状态
        // 有转办的话直接执行转办
        TaskCenterRuleEntity ruleEntity = null;
        TaskCenterOperationMetaEntity transferOperation = null;
        // Only the first enabled rule holding a Transfer operation is chosen, and within it only
        // its first Transfer entry; later transfer rules are never considered for the priority
        // path.
        for (TaskCenterRuleEntity i : centerRules) {
            String activitState = i.getActivitstate();
            if (ACTIVITSTATEENABLE.equals(activitState)) {
                List<TaskCenterOperationMetaEntity> operationList = i.getOperationMetas();
                for (TaskCenterOperationMetaEntity o : operationList) {
                    if ("Transfer".equals(o.getOperationkey())) {
                        transferOperation = o;
                        break;
                    }
                }
                if (transferOperation != null) {
                    ruleEntity = i;
                    break;
                }
            }
        }

        boolean passVerifyConditions = false;
        if (ruleEntity != null && transferOperation != null) {
            // The task is loaded only when a transfer candidate exists; otherwise task stays null
            // and the callees below load it themselves.
            task = commandContext.getTaskEntityManager().findById(taskId);
            if (task != null) {
                // 判断是否满足 所有规则 中的 转办规则
                String key = ConditionUtil.getConInstKey(taskId + "_" + userId, "taskAutoRule");
                try {
                    passVerifyConditions = ConditionUtil.hasTrueCondition(ruleEntity.getExpression(), task, key);
                } catch (Exception e) {
                    // An evaluation error leaves passVerifyConditions false, so processing falls
                    // through to the ordinary rules instead of failing the caller.
                    logger.warn(String.format("error occur for rule[%s][%s],exception is [%s]", ruleEntity.getExpression(), ruleEntity.getId(), e.getMessage()));
                }
                if (passVerifyConditions) {
                    // 直接执行转办
                    IOperation operation = OperationsRegister.getInstance().getOperation("Transfer");
                    Map<String, Object> params = new HashMap<>();
                    params.put("params", transferOperation.getOperateparams());
                    params.put("taskId", taskId);
                    params.put("userId", userId);
                    params.put("taskRuleId", ruleEntity.getId());
                    params.put("taskEntity", task);
                    // Operations receive a map with the keys params, taskId, userId, taskRuleId
                    // and taskEntity, the same shape executeOperations builds.
                    operation.execute(null, params);
                }
            }
        }
        // Reached when there is no transfer rule, the task was not found, or the transfer
        // condition failed.
        if (!passVerifyConditions) {
            // 判断是否是急件
            boolean isUrgency = VerifyConditionUtils.isUrgency(taskId, task, centerRules);
            if (isUrgency) {
                // 遍历centerRules，把设置为重要的操作删除
                Iterator<TaskCenterRuleEntity> ruleIterator = centerRules.iterator();
                while (ruleIterator.hasNext()) {
                    TaskCenterRuleEntity centerRule = ruleIterator.next();
                    String activitState = centerRule.getActivitstate();
                    if (ACTIVITSTATEENABLE.equals(activitState)) {
                        // removeImportant edits the rule's own operation list in place, so the
                        // later verifyOneRuleAndExecute call on the same rule sees the reduced
                        // list.
                        List<TaskCenterOperationMetaEntity> operationList = VerifyConditionUtils.removeImportant(centerRule, isUrgency);
                        if (operationList.isEmpty()) {
                            // 规则中只有设置为重要的操作，删去此项规则
                            ruleIterator.remove();
                        }
                    }
                }
            }
            for (TaskCenterRuleEntity centerRule : centerRules) {
                String activitState = centerRule.getActivitstate();
                if (ACTIVITSTATEENABLE.equals(activitState)) {
                    // When task is still null, each call loads it again by id, since the loaded
                    // entity is not passed back here.
                    verifyOneRuleAndExecute(userId, taskId, commandContext, centerRule, task);
                }
            }
        }
    }

    /**
     * 验证一条规则对应的条件，然后校验任务是否满足并执行相应操作
     *
     * @param ruleownerId    规则拥有者，任务的待办人
     * @param taskId         任务id
     * @param commandContext
     * @param centerRule     验证的规则
     * @param task           任务Entity
     */
    public static void verifyOneRuleAndExecute(Long ruleownerId, Long taskId, CommandContext commandContext, TaskCenterRuleEntity centerRule, TaskEntity task) {
        // A rule without an expression can never match, so it never executes operations.
        String expression = centerRule.getExpression();
        if (WfUtils.isEmpty(expression)) {
            return;
        }
        boolean passVerifyConditions = false;
        if (task == null) {
            task = commandContext.getTaskEntityManager().findById(taskId);
        }
        if (task != null) {
            String type = centerRule.getType();
            if (SCENE_FOLDER.equals(type)) {
                // 1. 判断待办是否显示在当前分页
                if (!task.isDisplay() || "mobile".equals(task.getEndType())) {
                    return;
                }
                List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
                if (identityLinks == null) {
                    return;
                }
                // 获取规则拥有者的参与者
                IdentityLinkEntity ruleOwnerIdentityLink = null;
                for (IdentityLinkEntity identityLinkEntity : identityLinks) {
                    // The link is matched on the rule's own user id, not on ruleownerId.
                    if (identityLinkEntity.getUserId().equals(centerRule.getUserid())) {
                        ruleOwnerIdentityLink = identityLinkEntity;
                        break;
                    }
                }
                // 2. 判断该参与者是否显示且不属于合并任务
                if (ruleOwnerIdentityLink == null
                        || !ruleOwnerIdentityLink.isDisplay()
                        || ruleOwnerIdentityLink.getCompositeTaskId() > 0) {
                    // Any of these cases leaves the task untouched by this folder rule.
                    return;

                }
            }
            // The key uses the rule's user id, the same form isUrgency builds, so both evaluate
            // under one condition instance key.
            String key = ConditionUtil.getConInstKey(taskId + "_" + centerRule.getUserid(), "taskAutoRule");
            try {
                //2.判断该规则集内其中一条于是否通过
                passVerifyConditions = ConditionUtil.hasTrueCondition(expression, task, key);
            } catch (Exception e) {
                logger.warn(e.getMessage());
                // Errors count as not matching; only the message is logged.
                passVerifyConditions = false;
            }
            if (passVerifyConditions) {
                //3.取出操作满足的话，执行操作
                List<TaskCenterOperationMetaEntity> operateMetas = centerRule.getOperationMetas();
                // Sorting is in place on the rule's list and orders by numeric id, so ids "12" and
                // "3" run as 3 then 12, not in string order; a non-numeric id throws
                // NumberFormatException out of this method.
                Collections.sort(operateMetas, new Comparator<TaskCenterOperationMetaEntity>() {
                    @Override
                    public int compare(TaskCenterOperationMetaEntity o1, TaskCenterOperationMetaEntity o2) {
                        return Long.compare(Long.parseLong(o1.getId()), Long.parseLong(o2.getId()));
                    }
                });
                executeOperations(operateMetas, task, ruleownerId, centerRule.getId());
            }
        }
    }

    /**
     * 执行任务操作
     *
     * @param operateMetas 原数据
     * @param taskEntity   任务Entity
     * @param ruleOwnerId  规则拥有者，任务的待办人
     * @param taskRuleId   任务规则id
     */
    private static void executeOperations(List<TaskCenterOperationMetaEntity> operateMetas, TaskEntity taskEntity, Long ruleOwnerId, Long taskRuleId) {
        // A null or empty operation list runs nothing.
        if (operateMetas == null || operateMetas.size() < 1) {
            return;
        }

        for (TaskCenterOperationMetaEntity operateMeta : operateMetas) {
            //1.取出对应的操作
            String fieldName = operateMeta.getOperationkey();
            // Each entry is looked up in the registry by its operation key and run in list order,
            // one after another.
            IOperation operation = OperationsRegister.getInstance().getOperation(fieldName);
            //2.把对应的任务参数，传入执行方法
            Map<String, Object> params = new HashMap<>();
            params.put("params", operateMeta.getOperateparams());
            params.put("taskId", taskEntity.getId());
            params.put("userId", ruleOwnerId);
            params.put("taskRuleId", taskRuleId);
            params.put("taskEntity", taskEntity);
            operation.execute(null, params);
        }
    }

    /**
     * 执行任务操作
     *
     * @param operateMetas 原数据
     * @param taskId       任务id
     * @param taskRuleId   任务规则id
     */
    @Deprecated
    public static void executeOperations(List<TaskCenterOperationMetaEntity> operateMetas, Long taskId, Long ruleOwnerId, Long taskRuleId) {
        // Loads the task by id and delegates to the entity-based overload.
        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
        VerifyConditionUtils.executeOperations(operateMetas, task, ruleOwnerId, taskRuleId);
    }

    /**
     * 重新计算各个过滤方案的自动条件规则
     *
     * @param userId
     */
    public static void executeTaskRuleCalculate(Long userId, Long ruleId, String sence) {
        // User, rule id and scene are all required; any missing one ends the recalculation.
        if (WfUtils.isEmpty(userId) || WfUtils.isEmpty(ruleId) || WfUtils.isEmpty(sence)) {
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        // 获取当前用户所有参与类型的待办, 用于过滤查询任务
        QFilter filter = new QFilter("userid", "=", userId);
        QFilter notNullFilter = new QFilter("taskid", "is not null", 0);
        QFilter typeFilter = new QFilter("type", "=", "participant");
        QFilter[] filters = new QFilter[]{filter, notNullFilter, typeFilter};
        // Only participant-type links of this user that carry a task id are read, fetching just
        // the id and taskId fields.
        List<IdentityLinkEntity> identityLinkEntitys = commandContext.getIdentityLinkEntityManager().findByQueryFilters(filters, "id,taskId", null);
        // 获取当前用户当前规则
        if (SCENE_FOLDER.equals(sence)) {
            // In the folder scene the incoming id is a navigation entry id, replaced here by the
            // rule id stored on that entry.
            ruleId = commandContext.getTaskCenterNavigationEntityManager().findById(ruleId).getTaskcenterruleid();
        }
        TaskCenterRuleEntity centerRule = null;
        List<TaskCenterRuleEntity> centerRules = commandContext.getTaskCenterRuleEntityManager().getTaskCenterRulesByUserId(userId);
        // 获取对应的规则
        for (TaskCenterRuleEntity taskCenterRuleEntity : centerRules) {
            if (ruleId.equals(taskCenterRuleEntity.getId())) {
                centerRule = taskCenterRuleEntity;
                break;
            }
        }

        if (centerRule != null) {
            // The set removes duplicates when the user has several links to the same task.
            Set<Long> taskIds = new HashSet<>();
            for (IdentityLinkEntity identityLinkEntity : identityLinkEntitys) {
                Long taskid = identityLinkEntity.getTaskId();
                if (WfUtils.isNotEmpty(taskid)) {
                    taskIds.add(taskid);
                }
            }

            QFilter taskIdFilter = new QFilter("id", "in", taskIds);
            List<TaskEntity> tasks = commandContext.getTaskEntityManager().findByQueryFilters(new QFilter[]{taskIdFilter});
            // The rule's own list is refilled for each task; once emptied, getOperationMetas would
            // rebuild a new list from the entry rows, so the list is held here.
            List<TaskCenterOperationMetaEntity> operationMetas = centerRule.getOperationMetas();
            List<TaskCenterOperationMetaEntity> allOperations = new ArrayList<>(operationMetas);
            for (TaskEntity t : tasks) {
                try {
                    // Restoring the full list for each task undoes what removeImportant removed
                    // for the previous task, so an important-level operation stripped for an
                    // urgent task is back for the next, non-urgent one.
                    operationMetas.clear();
                    operationMetas.addAll(allOperations);
                    // 检查该任务是否是紧急任务( 通过当前用户的设置获取)
                    List<TaskCenterOperationMetaEntity> operationList = VerifyConditionUtils.removeImportant(centerRule, isUrgency(t.getId(), t, centerRules));
                    // An empty list also occurs when the rule had no operations at all; either way
                    // the task is skipped.
                    if (operationList.isEmpty()) {
                        // 紧急任务需剔除设置为重要的操作，如果规则只有此操作，则直接跳过该条待办
                        continue;
                    }
                    // 判断划分的任务是否满足用户规则
                    VerifyConditionUtils.verifyOneRuleAndExecute(userId, t.getId(), commandContext, centerRule, t);
                } catch (Exception e) {
                    // A failure on one task is logged without the exception, and the loop moves on
                    // to the next task.
                    logger.error("自动条件规则应用错误：taskId:" + t.getId() + ",rule:" + ((centerRule == null) ? "null" : centerRule.getId()) + "，user:" + userId);
                }
            }
        }
    }

    /**
     * Returns true as soon as an enabled rule with an expression matches the task and holds a
     * setTaskLevel operation whose levelId equals the urgent level; a missing task or no such rule
     * gives false.
     */
    public static boolean isUrgency(Long taskId, TaskEntity task, List<TaskCenterRuleEntity> centerRules) {
        if (task == null) {
            CommandContext commandContext = Context.getCommandContext();
            task = commandContext.getTaskEntityManager().findById(taskId);
        }
        if (task == null) {
            return Boolean.FALSE;
        }
        for (TaskCenterRuleEntity rule : centerRules) {
            String activitState = rule.getActivitstate();
            String expression = rule.getExpression();
            if (WfUtils.isEmpty(expression)) {
                continue;
            }
            if (ACTIVITSTATEENABLE.equals(activitState)) {
                boolean passVerifyConditions = false;
                String key = ConditionUtil.getConInstKey(task.getId() + "_" + rule.getUserid(), "taskAutoRule");
                try {
                    //2.判断该规则集内其中一条于是否通过
                    passVerifyConditions = ConditionUtil.hasTrueCondition(expression, task, key);
                } catch (Exception e) {
                    logger.warn(e.getMessage());
                    passVerifyConditions = false;
                }
                if (passVerifyConditions) {
                    List<TaskCenterOperationMetaEntity> operationList = rule.getOperationMetas();
                    for (TaskCenterOperationMetaEntity o : operationList) {
                        if ("setTaskLevel".equals(o.getOperationkey())) {
                            // Single quotes are turned into double quotes so the stored parameter
                            // text parses as JSON.
                            String param = o.getOperateparams().replace("'", "\"");
                            Map<String, Object> paramsMap = SerializationUtils.fromJsonString(param, Map.class);
                            // levelId is read as a string and then parsed to a long; a non-string
                            // or non-numeric value throws here, outside the try block.
                            String markId = (String) paramsMap.get("levelId");
                            if (SetTaskLevelOperation.URGENCY.longValue() == Long.parseLong(markId)) {
                                return Boolean.TRUE;
                            }
                        }
                    }
                }
            }
        }
        return Boolean.FALSE;
    }


    /**
     * Returns the rule's own operation list: unchanged when the task is not urgent, otherwise with
     * every important-level setTaskLevel entry removed from that same list.
     */
    public static List<TaskCenterOperationMetaEntity> removeImportant(TaskCenterRuleEntity centerRule, boolean isUrgency) {
        List<TaskCenterOperationMetaEntity> operationList = centerRule.getOperationMetas();
        if (!isUrgency) {
            return operationList;
        }
        // 说明有规则将其变为紧急,需要剔除相应的设置为重要的操作
        Iterator<TaskCenterOperationMetaEntity> iterator = operationList.iterator();
        while (iterator.hasNext()) {
            TaskCenterOperationMetaEntity o = iterator.next();
            if ("setTaskLevel".equals(o.getOperationkey())) {
                // Parameters are parsed the same way as in isUrgency: single quotes become double
                // quotes, then levelId is read as a string.
                String param = o.getOperateparams().replace("'", "\"");
                Map<String, Object> paramsMap = SerializationUtils.fromJsonString(param, Map.class);
                String markId = (String) paramsMap.get("levelId");
                // 剔除设置为重要的操作
                if (SetTaskLevelOperation.IMPORTANT.longValue() == Long.parseLong(markId)) {
                    // Removal goes through the iterator, so the list shrinks safely while it is
                    // being walked.
                    iterator.remove();
                }
            }
        }
        return operationList;
    }
}
