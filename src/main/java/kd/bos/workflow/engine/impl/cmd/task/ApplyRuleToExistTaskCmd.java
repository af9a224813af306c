/*
 * Applies one user's task rule to existing tasks, either in the calling thread or on a pool thread
 * that carries the request context. Both paths pass the same user id, rule id and the mode text
 * rule, and the command always returns null.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.impl.cmd.task.thread.ExecuteRuleThread;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.taskrule.VerifyConditionUtils;

public class ApplyRuleToExistTaskCmd implements Command<Object> {

    private Long userId;
    private Long ruleId;

    private boolean async;

    public ApplyRuleToExistTaskCmd(Long userId, Long ruleId, boolean async) {
        this.userId = userId;
        this.ruleId = ruleId;
        this.async = async;
    }

    @Override
    public Object execute(CommandContext commandContext) {
        // When async, the command returns before the rule has run, so the caller sees neither its
        // outcome nor its errors.
        if (async) {
            ThreadPools.executeOnceIncludeRequestContext("ApplyRuleToExistTask",
                new ExecuteRuleThread(this.ruleId, this.userId, "rule"));
            return null;
        } else {
            VerifyConditionUtils.executeTaskRuleCalculate(userId, ruleId, "rule");
            return null;
        }
    }
}
