/*
 * Looks up a single parse log by id. The query is capped at one row in descending order, and the
 * first row is returned when present.
 */
package kd.bos.workflow.engine.impl.log.cmd;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntityImpl;

public class FindParseLogById implements Command<RuntimeParseLogEntity> {

    private final Long id;

    public FindParseLogById(Long id) {
        this.id = id;
    }

    @Override
    public RuntimeParseLogEntity execute(CommandContext commandContext) {
        QFilter[] filters = {new QFilter("id", "=", id)};
        List<RuntimeParseLogEntity> result = commandContext.getParseLogManager().getParseLogListDataByEntityNumANdBillNo(0, 1, filters, "desc");
        // When no row matches, a newly created entity is returned in place of a stored one.
        if (result.isEmpty()) {
            return RuntimeParseLogEntityImpl.create();
        } else {
            return result.get(0);
        }
    }
}
