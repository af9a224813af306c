/*
 * Circulates one workflow task to a list of users by wrapping its inputs in a one-task
 * CirculateOperationParam and running CirculateTaskCmd inside the given command context. The
 * circulation message is first trimmed to a length cap, and the batch outcome is turned into a map
 * with an "issuccess" flag and, on failure, a "message" entry. Exceptions are caught and reported
 * in the same map rather than thrown.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.CirculateTaskCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.operation.CirculateOperationParam;

/**
 * 任务传阅
 *
 */
public class TaskCirculationCmd implements Command<Map>, Serializable {

    private static Log logger = LogFactory.getLog(TaskCirculationCmd.class);

    private Long taskId;// 任务id

    private List<Long> userIds;// 被传阅人的id

    private ILocaleString circulationMsg;// 传阅信息

    private Long senderUserId;
    /**
     * Set to true by the first constructor when the sender id is 0; the second constructor then
     * overwrites it with its explicit argument.
     */
    private Boolean isAutoCirculate = Boolean.FALSE;// 是否自动传阅，默认为否

    /**
     * Length limit handed to WfUtils.subILocaleString when trimming the circulation message.
     */
    private static final int MAX_CIRCULATEMSG = 2000;

    private static final String ISSUCCESS = "issuccess";

    private static final String MESSAGE = "message";

    public TaskCirculationCmd(Long taskId, List<Long> userIds, ILocaleString circulationMsg, Long senderUserId) {
        this.taskId = taskId;
        this.userIds = userIds;
        this.circulationMsg = circulationMsg;
        this.senderUserId = senderUserId;
        // A sender id of 0 is read as an automatic circulation with no human sender.
        if (senderUserId == 0L) {
            this.isAutoCirculate = Boolean.TRUE;
        }
    }

    public TaskCirculationCmd(Long taskId, List<Long> userIds, ILocaleString circulationMsg, Long senderUserId,
        Boolean isAutoCirculate) {
        this(taskId, userIds, circulationMsg, senderUserId);
        // Runs after the delegating call, so an explicit flag wins over the inferred one: sender 0
        // with false ends as false.
        this.isAutoCirculate = isAutoCirculate;
    }

    @Override
    public Map execute(CommandContext commandContext) {

        Map<String, Object> executeResult = new HashMap<String, Object>();

        try {
            //处理传阅描述超长问题
            if (this.circulationMsg != null) {
                // A null result leaves the original message in place.
                ILocaleString circulationMsgRepair = WfUtils.subILocaleString(circulationMsg, MAX_CIRCULATEMSG);
                if (circulationMsgRepair != null) {
                    this.circulationMsg = circulationMsgRepair;
                }
            }

            List<Long> taskIds = new ArrayList<Long>();
            // The batch command takes a list, so the single task id is wrapped in a one-element
            // list.
            taskIds.add(taskId);

            CirculateOperationParam circulateOperationParam = new CirculateOperationParam();
            circulateOperationParam.setCirculateMsg(circulationMsg);
            circulateOperationParam.setCirculateUserIds(userIds);
            circulateOperationParam.setOperaterId(senderUserId);
            circulateOperationParam.setTaskIds(taskIds);

            CirculateTaskCmd circulateTaskCmd = new CirculateTaskCmd(circulateOperationParam, isAutoCirculate);

            BatchOperateResult batchOperateResult = circulateTaskCmd.execute(commandContext);

            executeResult.put(ISSUCCESS, batchOperateResult.isSuccess());

            if (!batchOperateResult.isSuccess()) {
                // Only failures add the "message" key; callers should check "issuccess" first.
                executeResult.put(MESSAGE, batchOperateResult.getValidateMsg());
            }

        } catch (Exception e) {
            // Any exception becomes a failure entry, so callers get a map instead of an exception;
            // the message may be null.
            executeResult.put(ISSUCCESS, false);
            executeResult.put(MESSAGE, e.getMessage());
            logger.error("circulate task[%s] is error[%s]", taskId, WfUtils.getExceptionStacktrace(e));
        }

        return executeResult;
    }

}
