/*
 * Encodes and decodes approval nodes as AuditTask graph cells. It reuses the user task codec and
 * changes only the cell type, menu group, new model object and one group lookup rule.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.metadata.domainmodel.Property;
import kd.bos.workflow.bpmn.model.AuditTask;

/**
 * 审批节点结构的编解码<br>
 * 前端对应graph类型AuditTask
 */
public class AuditTaskCodec extends UserTaskCodec {
	
	/**前端缩略图分类*/
	public String getType() {
		return "AuditTask";
	}
	
	/**前端缩略图组*/
	protected String getGroup() {
		return "DisposeControl";
	}

	@Override
	protected AuditTask create() {
		return new AuditTask();
	}
	
	@Override
	protected boolean needFindInGroup(Property prop,Object value) {
		String propName = prop.getPropertyName();
		// The message property is never looked up in a group, whatever its value; every other
		// property follows the parent's rule.
		if("message".equals(propName))return false;
		return super.needFindInGroup(prop,value);
	}
}
