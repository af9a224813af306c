/*
 * Lets tests see which hooks were called for which bill, and in what order, by reading the static
 * CALLS list. Every condition is answered as true. CALLS is never cleared here, so readers should
 * pick their entries by business key.
 */
package kd.bos.workflow.engine.extitf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.workflow.api.AgentExecution;

/** A test plug-in: records each call as "method:businessKey"; its participant is the process variable pluginUser. */
public class RecordingWorkflowPlugin extends WorkflowPlugin {

	/**
	 * A synchronized wrapper keeps appends from concurrent hook calls from corrupting the list.
	 */
	static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

	@Override
	public List<Long> calcUserIds(AgentExecution execution) {
		CALLS.add("calcUserIds:" + execution.getBusinessKey());
		// The variable passes through String.valueOf, so both a Long and a numeric String work. A
		// missing variable becomes "null" and fails in Long.valueOf.
		return Collections.singletonList(Long.valueOf(String.valueOf(execution.getVariable("pluginUser"))));
	}

	@Override
	public boolean hasTrueCondition(AgentExecution execution) {
		CALLS.add("hasTrueCondition:" + execution.getBusinessKey());
		return true;
	}

	@Override
	public void notify(AgentExecution execution) {
		CALLS.add("notify:" + execution.getBusinessKey());
	}
}
