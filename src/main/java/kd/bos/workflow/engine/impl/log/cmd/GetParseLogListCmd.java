/*
 * Serializable command that forwards a paged parse-log query to the parse log manager. The offset,
 * row limit, filter array and order string are passed through unchanged.
 */
package kd.bos.workflow.engine.impl.log.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;

public class GetParseLogListCmd implements Command<List<RuntimeParseLogEntity>>,
        Serializable {
    private static final long serialVersionUID = -9105611001314891687L;

    /**
     * Nothing is validated here, so the paging values and filters reach the manager exactly as the
     * caller gave them.
     */
    private int start;
    private int limit;
    private QFilter[] filters;
    private String orderBy;

    public GetParseLogListCmd(int start, int limit, QFilter[] filters, String orderBy) {
        super();
        this.start = start;
        this.limit = limit;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    @Override
    public List<RuntimeParseLogEntity> execute(CommandContext commandContext) {
        return commandContext.getParseLogManager().getParseLogListDataByEntityNumANdBillNo(start, limit, filters, orderBy);
    }
}
