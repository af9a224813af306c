package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holder of the extension elements and attributes of a model element or entity, each grouped by
 * name in insertion order.
 */
public class ExtensionAttributesImpl implements HasExtensionAttributes {

	private static final long serialVersionUID = 1L;

	protected Map<String, List<ExtensionElement>> extensionElements = new LinkedHashMap<String, List<ExtensionElement>>();
	protected Map<String, List<ExtensionAttribute>> attributes = new LinkedHashMap<String, List<ExtensionAttribute>>();

	public Map<String, List<ExtensionElement>> getExtensionElements() {
		return extensionElements;
	}

	public void setExtensionElements(Map<String, List<ExtensionElement>> extensionElements) {
		this.extensionElements = extensionElements;
	}

	@Override
	public Map<String, List<ExtensionAttribute>> getAttributes() {
		return attributes;
	}

	@Override
	public void setAttributes(Map<String, List<ExtensionAttribute>> attributes) {
		this.attributes = attributes;
	}

	/**
	 * The first attribute of this name whose namespace equals the given one; a null namespace
	 * matches only attributes without namespace.
	 */
	@Override
	public String getAttributeValue(String namespace, String name) {
		// Attributes are keyed by name only; the namespace is checked on each entry of the list.
		List<ExtensionAttribute> attributeList = attributes.get(name);
		if (attributeList != null && !attributeList.isEmpty()) {
			for (ExtensionAttribute attribute : attributeList) {
				// equals is called on the argument, so a null attribute namespace never matches a
				// non-null argument.
				if ((namespace == null && attribute.getNamespace() == null) || (namespace != null && namespace.equals(attribute.getNamespace()))) {
					return attribute.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Attributes of the same name are kept side by side; nameless ones are ignored.
	 */
	@Override
	public void addAttribute(ExtensionAttribute attribute) {
		if (attribute != null && attribute.getName() != null && !attribute.getName().isEmpty()) {
			List<ExtensionAttribute> attributeList = attributes.get(attribute.getName());
			// The list is created on first use, so every name added through this method maps to a
			// non-empty list.
			if (attributeList == null) {
				attributeList = new ArrayList<ExtensionAttribute>();
				attributes.put(attribute.getName(), attributeList);
			}
			// Duplicates are not checked. The same attribute added twice is stored twice, and
			// getAttributeValue returns the first match.
			attributeList.add(attribute);
		}
	}
}
