/*
 * Command that returns one page of operation log rows. It passes its stored start, limit, filter
 * SQL, parameters and ordering unchanged to the operation log entity manager of the context it
 * runs in.
 */
package kd.bos.workflow.engine.impl.cmd.operationlog;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetOperationLogListCmd implements Command<DynamicObjectCollection>,Serializable {
	private static final long serialVersionUID = -1170027619573391985L;
	private int start;         
	private int limit;
	private String filterSql;
	/**
	 * Transient, so params are dropped when the command is serialized and come back null after
	 * default deserialization.
	 */
	private transient List<Object> params;
	private String orderBy;
	
	public GetOperationLogListCmd(int start,int limit,String filterSql,List<Object> params,String orderBy) {
		this.start = start;
		this.limit = limit;
		this.filterSql = filterSql;
		this.params = params;
		this.orderBy = orderBy;
	}
	
	@Override
	public DynamicObjectCollection execute(CommandContext commandContext) {
		return commandContext.getOperationLogEntityManager().getOperationLogList(start, limit, filterSql, params, orderBy);
	}

}
