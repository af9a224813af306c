/*
 * Abandons every root process instance reached from the audit-flow or business-flow executions of
 * one business key. It queries executions matching those process types, the business key and a
 * parentid of 0. It then collects their distinct non-zero root instance ids and runs
 * AbandonProcessCmd on each within the same command context. A failure on one root is logged and
 * does not stop the others.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.runtime.Execution;

/**
 * 将 businessKey 对应所有的流程实例直接废弃
 *
 */
public class AbandonRootProcessInstance implements Command<Void> {
    public static final Log log = LogFactory.getLog(AbandonRootProcessInstance.class);

    public final String businessKey;

    public AbandonRootProcessInstance(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        QFilter qFilter = new QFilter("processtype", "in", Lists.newArrayList(ModelType.AuditFlow.name(), ModelType.BizFlow.name()));
        QFilter qFilter2 = new QFilter("businesskey", "=", businessKey);
        QFilter qFilter3 = new QFilter("parentid", "=", Integer.valueOf(0));
        List<ExecutionEntity> instances = commandContext.getExecutionEntityManager().findByQueryFilters(new QFilter[]{qFilter, qFilter2, qFilter3});

        if (instances == null || instances.isEmpty()) {
            return null;
        }

        // The Set removes duplicates, so several executions sharing one root abandon it only once.
        // Null and 0 root ids are dropped before the loop.
        Set<Long> collect = instances.stream().filter(item -> (item.getRootProcessInstanceId() != null && item.getRootProcessInstanceId() != 0L)).map(Execution::getRootProcessInstanceId).collect(Collectors.toSet());
        for (Long root : collect) {
            // Throwable, not just Exception, is caught, so even errors are logged at warn and the
            // loop moves on to the next root.
            try {
                new AbandonProcessCmd(root).execute(commandContext);
            } catch (Throwable err) {
                log.warn(err);
            }
        }

        return null;
    }
}
