/* Stand-in for the host platform: a designer domain model: its element types by id and its categories. */
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DomainModelType {

	private final String id;
	private final Map<String, ElementType> elementTypes = new LinkedHashMap<>();
	private final List<Category> categories = new ArrayList<>();

	public DomainModelType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public ElementType getElementType(String elementTypeId) {
		return elementTypes.get(elementTypeId);
	}

	public Map<String, ElementType> getElementTypes() {
		return elementTypes;
	}

	public List<Category> getCategories() {
		return categories;
	}
}
