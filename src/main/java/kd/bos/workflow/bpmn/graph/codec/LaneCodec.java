/*
 * Codec for Lane cells with type "Lane" and group "FlowControl". PoolCodec calls it with the pool
 * id as parent.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.workflow.bpmn.model.Lane;

/**
 * @Description 泳道编码器
 */
public class LaneCodec extends GraphCellCodec {
	@Override
	protected String getType() {
		return "Lane";
	}

	@Override
	protected String getGroup() {
		return "FlowControl";
	}

	@Override
	protected Lane create() {
		return new Lane();
	}
}
