/*
 * Builds message entries for up to topCount of a user's pending tasks. The task entity manager
 * supplies rows with start name, entity name, subject, handle state and creation date. Each row
 * becomes a map keyed by the public output constants, holding a localized title, the subject as
 * content, a localized state label and the arrival time. The state labels are resolved once per
 * command in the constructor.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 根据用户id获取其前N条未处理的任务
 */
public class GetToHandleTasksMessageCmd implements Command<List<Map<String, Object>>>, Serializable {

    private static final long serialVersionUID = 1698590707312617829L;
    private static Log logger = LogFactory.getLog(GetToHandleTasksMessageCmd.class);
    private Long userId;
    private Integer topCount;
    /**
     * Maps the raw handle state codes dismissed, willApproval, freeze and willHandled to localized
     * labels; any other code looks up to null.
     */
    private Map<String, String> stateMap = new HashMap<>();

    // 业务实体
    public static final String ENTITYNAME = "entityname";
    // 发起人
    public static final String STARTNAME = "startname";
    // 处理状态
    public static final String HANDLESTATE = "handlestate";
    // 到达时间
    public static final String CREATEDATE = "createdate";
    // 主题
    public static final String SUBJECT = "subject";

    // 单据id
    public static final String ID = "id";
    // 内容
    public static final String CONTENT = "content";
    // 标题
    public static final String TITLE = "title";
    // 时间
    public static final String TIME = "time";

    /**
     * Resolving the labels here makes each lookup in execute a plain map read. userId and topCount
     * are passed unchecked to the query.
     */
    public GetToHandleTasksMessageCmd(Long userId, Integer topCount) {
        this.userId = userId;
        this.topCount = topCount;
        stateMap.put("dismissed", ResManager.loadKDString("被驳回", "GetToHandleTasksMessageCmd_1", "bos-wf-engine", new Object[0]));
        stateMap.put("willApproval",ResManager.loadKDString("待审批","GetToHandleTasksMessageCmd_2","bos-wf-engine",new Object[0]));
        stateMap.put("freeze", ResManager.loadKDString("已冻结","GetToHandleTasksMessageCmd_3","bos-wf-engine",new Object[0]));
        stateMap.put("willHandled",ResManager.loadKDString("待处理","GetToHandleTasksMessageCmd_4","bos-wf-engine",new Object[0]));
    }

    public List<Map<String, Object>> execute(CommandContext commandContext) {
        List<Map<String, Object>> tasksForMsg = new ArrayList<>();

        DynamicObjectCollection taskResultCollection = null;
        try {
            // Every exception in the query or the row loop is caught below and logged at info
            // level with its message only. The maps built before the failure are still returned.
            taskResultCollection = commandContext.getTaskEntityManager().getTasksForMsgByUid(userId, topCount);
            // A null collection returns an immutable empty list, while every other path returns
            // the mutable ArrayList built above.
            if (taskResultCollection == null) {
                return Collections.emptyList();
            }

            for (DynamicObject taskResult : taskResultCollection) {
                Map<String, Object> map = new HashMap<>();
                // The title fills the localized pattern with the start name as first argument and
                // the entity name as second, so start name "A" and entity "B" give "A提交的B".
                map.put(ID, taskResult.getLong("id"));
                // 标题：<发起人>提交的<实体的名>
                map.put(TITLE, String.format(ResManager.loadKDString("%1$s提交的%2$s", "GetToHandleTasksMessageCmd_5", "bos-wf-engine", new Object[0]),
                        taskResult.getString(STARTNAME), taskResult.getString(ENTITYNAME)));
                // 内容：<流程内容>
                map.put(CONTENT, taskResult.getString(SUBJECT));
                String handleState = taskResult.getString(HANDLESTATE);
                // The handle state key is written only for rows with a non-empty state. For codes
                // missing from stateMap its value is null.
                if (WfUtils.isNotEmpty(handleState)) {
                    // 处理状态转换为显示文本
                    map.put(HANDLESTATE, stateMap.get(handleState));
                }
                // 到达时间
                map.put(TIME, taskResult.getDate(CREATEDATE));

                tasksForMsg.add(map);
            }

        } catch (Exception e) {
            logger.info("catch error info:" + e.getMessage());
        }

        return tasksForMsg;
    }
}
