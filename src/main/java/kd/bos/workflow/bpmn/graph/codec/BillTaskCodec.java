/*
 * Encodes and decodes linked bill nodes as BillTask cells in the FlowControl group. It only
 * supplies the type, group and new model object.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.workflow.bpmn.model.BillTask;

/**
 * 联动单据节点
 */
public class BillTaskCodec extends GraphCellCodec {
	
	/**front Designation*/
	protected String getType() {
		return "BillTask";
	}
	
	/**节点所属菜单组*/
	protected String getGroup() {
		return "FlowControl";
	}

	protected BillTask create() {
		return new BillTask();
	}
}
