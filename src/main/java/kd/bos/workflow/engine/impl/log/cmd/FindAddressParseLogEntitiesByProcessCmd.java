/*
 * Finds address-procedure parse logs related to a process instance. The instance is loaded first,
 * and its process definition id and business key are used as filters together with the two
 * address-procedure scene types. At most 1000 rows are returned, ascending.
 */
package kd.bos.workflow.engine.impl.log.cmd;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.SceneType;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.QueryWrapper;

/**
 * 根据流程实例Id 获取对应的日志记录
 *
 */
public class FindAddressParseLogEntitiesByProcessCmd implements Command<List<RuntimeParseLogEntity>> {

    private final Long processInstanceId;


    public FindAddressParseLogEntitiesByProcessCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public List<RuntimeParseLogEntity> execute(CommandContext commandContext) {
        // The instance id itself is not a filter. Logs from any instance with the same definition
        // and business key also match.
        ExecutionEntity entity = commandContext.getExecutionEntityManager().findById(processInstanceId);
        Long processDefinitionId = entity.getProcessDefinitionId();
        String businessKey = entity.getBusinessKey();
        QFilter[] qFilters = new QueryWrapper().eq("processdefintionid", processDefinitionId).eq("businesskey", businessKey)
                .in("opname", Lists.newArrayList(SceneType.ADDRESS_PROCEDURE.getType(), SceneType.JUST_ADDRESS_PROCEDURE.getType()))
                .getQFilters();
        return commandContext.getParseLogManager().getParseLogListDataByEntityNumANdBillNo(0, 1000, qFilters, "asc");
    }
}
