/*
 * Returns the count of enabled process definitions from the process definition entity manager,
 * narrowed to one type when a non-blank type is set.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 *
 * 查询可用的流程的数据
 *
 */
public class GetEnableProcessCountCmd implements Command<Long>, Serializable {

	/**
	 * Left null by the no-arg constructor, which makes execute count enabled processes of all
	 * types.
	 */
	private String type;

    public GetEnableProcessCountCmd() {

    }
	
	public GetEnableProcessCountCmd(String type) {
		this.type=type;
	}

	private static final long serialVersionUID = -4960223919865002083L;

	@Override
	public Long execute(CommandContext commandContext) {
		// A null, empty or whitespace-only type falls through to the unfiltered count.
		if(StringUtils.isNotBlank(type)) {
			return commandContext.getProcessDefinitionEntityManager().getEnableProcessCountByType(type);
		}else {
			return commandContext.getProcessDefinitionEntityManager().getEnableProcessCount();
		}		
	}
}
