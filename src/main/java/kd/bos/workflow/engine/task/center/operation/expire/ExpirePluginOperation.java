/*
 * Runs a configured extension as the expire action of a workflow task, and supplies its form
 * entry. execute reads the implementation name under "plugin" and reloads the task. Under the same
 * per-task lock format used by the auto-audit expire operation, it calls the external interface
 * with caller type EXPIREPLUGIN. An Exception from the lock or the plugin is caught and only
 * written to the debug log.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.LockConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

public class ExpirePluginOperation implements IExpireOperation {

    private static Log logger = LogFactory.getLog(ExpireSendMessageOperation.class);

    @Override
    public void execute(OperationContext context, Map<String, Object> params) {
        // A missing or null plugin entry does nothing.
        if (params != null && params.get("plugin") != null) {
            String value = (String)params.get("plugin");
            // 获取任务
            Long taskId = context.getTaskId();
            TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
            // No task row means the task was already handled, so no lock is taken and the plugin
            // is not called.
            if (task == null) {
                logger.debug(String.format("task[%s] may has been dealed.", taskId));
                return;
            }
            try {
                try (DLock lock = DLock.create(String.format(LockConstants.EXPIREOPERATION, context.getTaskId()), "ExpirePluginOperation").fastMode()) {
                    // Waits up to 60 seconds. A task still locked by another expire action is
                    // skipped with a debug log and not retried here.
                    boolean lockNotNeededOrSuccess = lock.tryLock(60 * 1000);
                    if (lockNotNeededOrSuccess) {
                        ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.EXPIREPLUGIN, value, task);
                    } else {
                        logger.debug(String.format("taskId[%s] is executing by other thread.", taskId));
                    }
                }
            } catch (Exception ex) {
                // 插件执行异常仅记录日志，不向外抛出
                logger.debug(String.format("expire plugin error, implemetation:%s,message:%s", value, WfUtils.getExceptionStacktrace(ex)));
            }
        }
    }

    @Override
    public Map<String, Object> getOperationMeta() {
        Map<String, Object> meta = new HashMap<>(3);
        // pluginExpire identifies this operation in the expire configuration, and wf_pluginexpire
        // is the form used to configure it.
        meta.put("value", "pluginExpire");
        meta.put("name", ResManager.loadKDString("插件", "ExpirePluginOperation_0", "bos-wf-engine"));
        meta.put("formId", "wf_pluginexpire");
        return meta;
    }
}
