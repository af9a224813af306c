/* Stand-in for the host platform: an element type of a designer domain model (a kind of node) with its properties. */
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class ElementType {

	private String id;
	private LocaleString name;
	private String extendClassName;
	private final List<Property> properties = new ArrayList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	/** The id of the element type this one extends. */
	public String getExtendClassName() {
		return extendClassName;
	}

	public void setExtendClassName(String extendClassName) {
		this.extendClassName = extendClassName;
	}

	public List<Property> getProperties() {
		return properties;
	}
}
