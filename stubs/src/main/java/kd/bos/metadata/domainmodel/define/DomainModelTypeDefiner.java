/* Stand-in for the host platform: the definition file (.model) of a designer domain model: the resource files of its element types. */
package kd.bos.metadata.domainmodel.define;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;

public class DomainModelTypeDefiner {

	private final List<Resource> elementResources = new ArrayList<>();

	@CollectionPropertyAttribute(name = "ElementResources", collectionItemPropertyType = Resource.class)
	public List<Resource> getElementResources() {
		return elementResources;
	}
}
