/*
 * Lets an element hold extension attributes grouped by key into lists, read one value by namespace
 * and name, and add attributes one at a time.
 */
package kd.bos.workflow.bpmn.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.converter.field.TransIgnore;

/**
 * 带扩展属性的元素的接口 <br>
 * 通过实现该接口可以把扩展属性标签加到各个元素中。
 */
public interface HasExtensionAttributes extends Serializable {

	@TransIgnore
	public Map<String, List<ExtensionAttribute>> getAttributes();

	public String getAttributeValue(String namespace, String name);

	public void addAttribute(ExtensionAttribute attribute);

	@TransIgnore
	public void setAttributes(Map<String, List<ExtensionAttribute>> attributes);
}
