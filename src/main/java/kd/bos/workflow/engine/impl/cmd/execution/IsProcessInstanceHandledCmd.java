/*
 * Classifies how a process instance is being handled by asking RuntimeUtil in a fixed order:
 * missing, then running, then retrying.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHandleState;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

public class IsProcessInstanceHandledCmd implements Command<ProcessInstanceHandleState>,Serializable{

	private static final long serialVersionUID = -5443661824676750481L;
	
	protected Long processInstanceId;
	
	public IsProcessInstanceHandledCmd(Long id) {
		this.processInstanceId = id;
	}

	@Override
	public ProcessInstanceHandleState execute(CommandContext commandContext) {
		
		if(!RuntimeUtil.isExist(commandContext, processInstanceId)){
			return ProcessInstanceHandleState.NOTEXIST;
		}else if(RuntimeUtil.isRunning(commandContext, processInstanceId)){
			return ProcessInstanceHandleState.ISRUNNING;
		}else if(RuntimeUtil.isRetring(commandContext, processInstanceId)){
			return ProcessInstanceHandleState.ISRETRYING;
		}
		
		// An instance that exists but is neither running nor retrying yields null rather than a
		// state constant.
		return null;
	}

}
