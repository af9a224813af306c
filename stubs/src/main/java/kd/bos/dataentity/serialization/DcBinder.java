/* Stand-in for the host platform: tells the serializers which type an element name stands for and which properties to write. */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

public class DcBinder {

	private boolean onlyDbProperty;
	private boolean serializeDefaultValue;

	/** The type an element (or JSON "_Type_") name stands for; null when unknown (the element is skipped). */
	public IDataEntityType tryBindToType(String elementName, Map<String, String> attributes) {
		return null;
	}

	/** Writes a simple property itself and returns true, or returns false to leave it to the serializer. */
	public boolean writeSimpleProperty(Element serObj, ISimpleProperty property, Object entity) {
		return false;
	}

	/** Reads a simple property itself and returns true, or returns false to leave it to the serializer. */
	public boolean readSimpleProperty(ISimpleProperty property, Element propElement, Object entity) {
		return false;
	}

	public boolean isOnlyDbProperty() {
		return onlyDbProperty;
	}

	public void setOnlyDbProperty(boolean onlyDbProperty) {
		this.onlyDbProperty = onlyDbProperty;
	}

	public boolean isSerializeDefaultValue() {
		return serializeDefaultValue;
	}

	public void setSerializeDefaultValue(boolean serializeDefaultValue) {
		this.serializeDefaultValue = serializeDefaultValue;
	}

	public DcJsonSerializer getDcJsonSerializer() {
		return new DcJsonSerializer(this);
	}

	/** The type of an entity: a DynamicObject's own type, else the type read from the Java class. */
	IDataEntityType typeOf(Object entity) {
		return entity instanceof DynamicObject ? ((DynamicObject) entity).getDataEntityType()
				: OrmUtils.getDataEntityType(entity.getClass());
	}

	/** The properties to write: all, or only the database ones. */
	List<IDataEntityProperty> propertiesOf(IDataEntityType type) {
		List<IDataEntityProperty> list = new ArrayList<>();
		for (IDataEntityProperty p : type.getProperties()) {
			if (!onlyDbProperty || !p.isDbIgnore()) {
				list.add(p);
			}
		}
		return list;
	}
}
