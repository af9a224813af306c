/*
 * Codec for RPATask cells: type "RPATask", group "DisposeControl", with create() returning a new
 * RPATask.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.workflow.bpmn.model.RPATask;

/**
 * @Description RPA节点编码器
 */
public class RPATaskCodec extends GraphCellCodec {
	@Override
	protected String getType() {
		return "RPATask";
	}
	@Override
	protected String getGroup() {
		return "DisposeControl";
	}
	@Override
	protected RPATask create() {
		return new RPATask();
	}
}
