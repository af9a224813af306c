/*
 * Base for model processors, offering shared helpers. One builds a quoted IN list, one sets a BPMN
 * element property through GraphCodecUtils while skipping blank input, and one finds a bean
 * property by its type. Every subclass also inherits "procdefid" as its process definition field
 * unless it overrides it.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.beans.PropertyDescriptor;
import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

import org.apache.commons.beanutils.PropertyUtils;

public abstract class AbstractProcessor implements IModelProcessor {

	protected Log logger = LogFactory.getLog(getClass());

	/**
	 * Each value is wrapped in single quotes and comma-separated, e.g. ["a","b"] gives "('a','b')"
	 * and an empty list gives "()".
	 */
	protected String getInCondition(List<String> datas) {

		StringBuilder ret = new StringBuilder("(");
		int length = datas.size();
		for (int i = 0; i < length; i++) {

			ret.append('\'').append(datas.get(i)).append('\'');

			if (i < length - 1) {
				ret.append(',');
			}
		}

		return ret.append(')').toString();
	}

	protected void updateBpmnModelProperty(BaseElement element, String property, Object value) {

		try {
			// A null or empty property, a null value or a whitespace-only string leaves the
			// element unchanged.
			if (!WfUtils.isNotEmpty(property) || value == null) {
				return;
			}
			if (value instanceof String && "".equals(value.toString().trim())) {
				return;
			}

			logger.debug("updateBpmnModelProperty set property value: " + property + "  " + value);
			GraphCodecUtils.safeSetPropertyValue(element, property, value);
		} catch (Exception e) {
			// Any failure from the setter is rethrown as a KDException that carries the original
			// message.
			throw new KDException(WFErrorCode.updateBpmnModelDynamicPartialError(), new Object[] { e.getMessage() });
		}
	}

	/**
	 * Returns the name of the first descriptor whose type equals clazz exactly, with no subtype
	 * match. It returns null if obj is null or nothing matches, and the order is whatever
	 * PropertyUtils yields.
	 */
	protected String getPropertyName(Object obj, Class<?> clazz) {

		if (obj == null) {
			return null;
		}

		try {
			PropertyDescriptor[] descriptors = PropertyUtils.getPropertyDescriptors(obj);
			if (descriptors == null) {
				return null;
			}
			for (PropertyDescriptor descriptor : descriptors) {
				if (clazz.equals(descriptor.getPropertyType())) {
					return descriptor.getName();
				}
			}
			return null;
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public String getProcessDefinitionField() {

		return "procdefid";
	}
}
