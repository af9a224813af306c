/*
 * Finds variable instances that match a filter array by delegating to the variable instance
 * manager, along with an extra parameter and a cache-check flag.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;

/**
 * 查询过滤条件组 查询变量
 *
 */
public class GetVariablesByFiltersCmd implements Command<List<VariableInstanceEntity>>, Serializable {

    private static final long serialVersionUID = 1L;
    
    private QFilter[] filters;
    
    private boolean checkCache;
    /**
     * This field is transient, so after Java serialization the parameter is null while filters and
     * checkCache are kept.
     */
    private transient Object parameter;
    
    public GetVariablesByFiltersCmd(QFilter[] filters, Object parameter, boolean checkCache) {
    	// The array is cloned, so later changes to the caller's array do not affect this command,
    	// though the QFilter objects themselves are shared. A null array throws
    	// NullPointerException.
    	this.filters = filters.clone();
        this.parameter = parameter;
        this.checkCache = checkCache;
    }

	public List<VariableInstanceEntity> execute(CommandContext commandContext) {
		return commandContext.getVariableInstanceEntityManager().findVariableInstancesByFilters(filters, parameter,
				checkCache);
    }
}
