/*
 * Encodes and decodes sub-process call nodes as CallActivity cells in the FlowControl group. While
 * decoding, it turns the incoming and outgoing parameter lists from lists of maps into IOParameter
 * objects before setting them on the model. Every other property goes to the parent's setter
 * unchanged.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.IOParameter;
import kd.bos.workflow.exception.WFErrorCode;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * 子流程结构编解码
 */
public class CallActivityCodec extends GraphCellCodec {
	
	/**前端缩略图分类*/
	@Override
	protected String getType() {
		return "CallActivity";
	}
	
	/**节点所属菜单组*/
	@Override
	protected String getGroup() {
		return "FlowControl";
	}

	@Override
	protected CallActivity create() {
		return new CallActivity();
	}
	
	/**处理入参参数与出参参数*/
	@Override
	protected void setBasePropValue(Object model, String name, Object val) {
		// Only these two property names take this path. Each list element is a map whose
		// paramNumber and paramValue entries are copied into a new IOParameter, in list order.
		if("outParameters".equals(name) || "inParameters".equals(name)){
			try {
				// If the property is not writable or the value is not a List, nothing is set and
				// no error is raised; a null value, for example, leaves the model untouched.
				if(PropertyUtils.isWriteable(model, name) && val instanceof List) {
					List<IOParameter> parameters = new ArrayList<IOParameter>(16);
					for(Map<String,Object> i:(List<Map<String,Object>>)val){
						IOParameter ioParameter = new IOParameter();
						ioParameter.setParamNumber((String)i.get("paramNumber"));//参数名称
						// The key read here is "paramValue", in the same case as the name key
						// "paramNumber".
						ioParameter.setParamValue((String)i.get("paramValue"));//关联表达式
						parameters.add(ioParameter);
					}
					PropertyUtils.setProperty(model,name,parameters);
				}
			} catch (Exception e) {
				// Any failure is rethrown as a KDException carrying the cause's message. Examples
				// are an element that is not a Map, or a map entry that is not a String, which
				// causes a ClassCastException.
				throw new KDException(WFErrorCode.startEventInitError(),e.getMessage(),e);
			}
		}else{
			super.setBasePropValue(model, name, val);
		}
	}

}
