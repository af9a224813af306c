/* Stand-in for the host platform: a category of element types in a designer domain model. */
package kd.bos.metadata.domainmodel;

import kd.bos.dataentity.entity.LocaleString;

public class Category {

	private String id;
	private LocaleString name;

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
}
