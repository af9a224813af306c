/*
 * Counts process definition infos matching a SQL filter fragment and its bound parameters by
 * delegating to the process definition info entity manager.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 *  获取流程定义信息查询数量
 */
public class GetProcessDefinitionInfoCountCmd implements Command<Long>,Serializable{

	private static final long serialVersionUID = 5278493569877830716L;
	private String filterSql;
	/**
	 * params is transient, so a serialized copy of this command arrives with null parameters.
	 */
	private transient List<Object> params;
	
	public GetProcessDefinitionInfoCountCmd(String filterSql,
			List<Object> params) {
		this.filterSql = filterSql;
		this.params = params;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		return commandContext.getProcessDefinitionInfoEntityManager().getProcessDefinitionInfosCount(filterSql,params);
	}

}
