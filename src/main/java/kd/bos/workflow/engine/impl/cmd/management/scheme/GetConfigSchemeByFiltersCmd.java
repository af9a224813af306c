/*
 * Runs a caller-supplied array of QFilter conditions against the dynamic configuration scheme
 * entity manager and returns the matching schemes as loaded, adding no conditions of its own.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;

public class GetConfigSchemeByFiltersCmd implements Command<List<DynamicConfigSchemeEntity>>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The array reference is kept as given, so changes the caller makes to it before execute runs
     * reach the query.
     */
    private QFilter[] filters;

    public GetConfigSchemeByFiltersCmd(QFilter[] filters) {
        this.filters = filters;
    }

    @Override
    public List<DynamicConfigSchemeEntity> execute(CommandContext commandContext) {
        return commandContext.getDynamicConfigSchemeEntityManager().findByQueryFilters(this.filters);
    }
}
