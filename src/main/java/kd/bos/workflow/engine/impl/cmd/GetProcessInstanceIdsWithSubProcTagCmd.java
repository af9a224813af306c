/*
 * Returns those of the given process instance ids that the execution entity manager reports as
 * carrying a sub-process tag.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 *  
 * 获取带子流程标记的流程实例ID
 *
 */
public class GetProcessInstanceIdsWithSubProcTagCmd implements Command<List<Long>>, Serializable {

    private static final long serialVersionUID = -7741563663790773254L;

    private List<Long> processInstanceIds;

    public GetProcessInstanceIdsWithSubProcTagCmd(List<Long> processInstanceIds) {
        this.processInstanceIds = processInstanceIds;
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
    	List<Long> ret = new ArrayList<>();
		// A null or empty input returns a new empty list without querying the execution manager.
		if(WfUtils.isEmptyForCollection(this.processInstanceIds)) {
			return ret;
		}
		// The manager's list is returned directly, replacing the empty placeholder.
		ret = commandContext.getExecutionEntityManager().getProcessInstanceIdsWithSubProcTag(processInstanceIds);
        return ret;
    }

}
