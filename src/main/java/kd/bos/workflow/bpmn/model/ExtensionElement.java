/*
 * A named extension node with an optional namespace and prefix, free text and child nodes grouped
 * by name in insertion order, so it can hold a tree of any depth. addChildElement grows the tree
 * one child at a time. clone goes through setValues, which copies the base element values and then
 * rebuilds the child map from clones at every level.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 扩展元素：带文本、属性和子元素的命名节点
 */
public class ExtensionElement extends BaseElement {

	protected String name;
	protected String namespacePrefix;
	protected String namespace;
	protected String elementText;
	/**
	 * Each list keeps insertion order and may hold several children of the same name.
	 */
	protected Map<String, List<ExtensionElement>> childElements = new LinkedHashMap<String, List<ExtensionElement>>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNamespacePrefix() {
		return namespacePrefix;
	}

	public void setNamespacePrefix(String namespacePrefix) {
		this.namespacePrefix = namespacePrefix;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getElementText() {
		return elementText;
	}

	public void setElementText(String elementText) {
		this.elementText = elementText;
	}

	public Map<String, List<ExtensionElement>> getChildElements() {
		return childElements;
	}

	/**
	 * Children are grouped by name, like the extension elements of BaseElement; nameless ones
	 * are dropped.
	 */
	public void addChildElement(ExtensionElement childElement) {
		// Example: adding children named a, b, a gives {a=[first, third], b=[second]}; a null
		// child, or one with a null or empty name, adds nothing.
		if (childElement != null && childElement.getName() != null && !childElement.getName().isEmpty()) {
			List<ExtensionElement> elementList = childElements.get(childElement.getName());
			if (elementList == null) {
				elementList = new ArrayList<ExtensionElement>();
				childElements.put(childElement.getName(), elementList);
			}
			elementList.add(childElement);
		}
	}

	/**
	 * The map is taken as given, with none of the name checks addChildElement makes.
	 */
	public void setChildElements(Map<String, List<ExtensionElement>> childElements) {
		this.childElements = childElements;
	}

	@Override
	public ExtensionElement clone() {
		ExtensionElement clone = new ExtensionElement();
		clone.setValues(this);
		return clone;
	}

	/**
	 * Child elements are cloned, so the copy shares no nested element with the source.
	 */
	public void setValues(ExtensionElement otherElement) {
		super.setValues(otherElement);
		setName(otherElement.getName());
		setNamespacePrefix(otherElement.getNamespacePrefix());
		setNamespace(otherElement.getNamespace());
		setElementText(otherElement.getElementText());

		// Replaced before copying, so none of this element's earlier children survive.
		childElements = new LinkedHashMap<String, List<ExtensionElement>>();
		if (otherElement.getChildElements() != null && !otherElement.getChildElements().isEmpty()) {
			for (String key : otherElement.getChildElements().keySet()) {
				List<ExtensionElement> otherElementList = otherElement.getChildElements().get(key);
				// A key whose list is null or empty in the source is left out of the copy
				// altogether.
				if (otherElementList != null && !otherElementList.isEmpty()) {
					List<ExtensionElement> elementList = new ArrayList<ExtensionElement>();
					for (ExtensionElement extensionElement : otherElementList) {
						// Each clone runs setValues again, so the whole subtree is copied depth
						// first.
						elementList.add(extensionElement.clone());
					}
					childElements.put(key, elementList);
				}
			}
		}
	}
}
