/*
 * Returns the nodes of a process instance that were hung up by hand, as a map built by the
 * duration detail entity manager from the instance id.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 *  
 * 获取流程人工挂起的ID  
 *
 */
public class GetProcessManualHangUpNodeIdsCmd implements Command<Map<String, String>>, Serializable {

	private static final long serialVersionUID = -2111324573803248802L;
	private Long procInstId;
	
	public GetProcessManualHangUpNodeIdsCmd(Long procInstId) {
		this.procInstId = procInstId;
	}
	
	@Override
	public Map<String, String> execute(CommandContext commandContext) {
		return commandContext.getDurationDetailEntityManager().getManualHangUpNodeIdsByProcInstId(this.procInstId);
	}

}
