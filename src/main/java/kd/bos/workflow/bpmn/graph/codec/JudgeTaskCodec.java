/*
 * Codec for JudgeTask cells: type "JudgeTask", with create() returning a new JudgeTask.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.workflow.bpmn.model.JudgeTask;

/**
 * @Description 判断点编码器
 */
public class JudgeTaskCodec extends GraphCellCodec {
	@Override
	protected String getType() {
		return "JudgeTask";
	}

	@Override
	protected Object create() {
		return new JudgeTask();
	}
}
