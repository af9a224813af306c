/*
 * Serializable command that returns the parse log manager's count of rows matching the given
 * filters. The filter array has the same form that GetParseLogListCmd takes.
 */
package kd.bos.workflow.engine.impl.log.cmd;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetParsrLogCountCmd implements Command<Integer>,
        Serializable {
    private static final long serialVersionUID = -9105611001314891682L;

    private QFilter[] filters;

    public GetParsrLogCountCmd(QFilter[] filters) {
        super();

        this.filters = filters;
    }

    @Override
    public Integer execute(CommandContext commandContext) {
        return commandContext.getParseLogManager().getParseLogCountByEntityNumANdBillNo(filters);
    }
}
