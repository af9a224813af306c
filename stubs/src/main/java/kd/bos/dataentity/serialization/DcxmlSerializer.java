/* Stand-in for the host platform: writes data entities (dynamic or plain Java) as XML and reads them back. */
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.PropertyValues;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DcxmlSerializer {

	private final DcBinder binder;
	private boolean indent;
	private boolean newlines;
	private boolean colloctionIgnorePKValue;

	public DcxmlSerializer(DcBinder binder) {
		this.binder = binder;
	}

	public void setIndent(boolean indent) {
		this.indent = indent;
	}

	public void setNewlines(boolean newlines) {
		this.newlines = newlines;
	}

	/** When set, the keys of objects read inside collections are not read, so they get new ones. */
	public void setColloctionIgnorePKValue(boolean colloctionIgnorePKValue) {
		this.colloctionIgnorePKValue = colloctionIgnorePKValue;
	}

	// ---- writing ----

	/** The entity as XML; the element names are the type and property names. The base entity is not used. */
	public String serializeToString(Object entity, Object baseEntity) {
		Document doc = DocumentHelper.createDocument();
		IDataEntityType type = binder.typeOf(entity);
		Element root = doc.addElement(type.getName());
		writeProperties(root, entity, type);
		OutputFormat format = indent ? OutputFormat.createPrettyPrint() : OutputFormat.createCompactFormat();
		format.setNewlines(newlines || indent);
		format.setEncoding("UTF-8");
		StringWriter out = new StringWriter();
		try {
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(doc);
			writer.close();
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return out.toString();
	}

	private void writeProperties(Element element, Object entity, IDataEntityType type) {
		for (IDataEntityProperty p : binder.propertiesOf(type)) {
			if (p instanceof ISimpleProperty) {
				writeSimple(element, (ISimpleProperty) p, entity);
			} else if (p instanceof ICollectionProperty) {
				Object v = p.getValue(entity);
				if (v instanceof Collection && !((Collection<?>) v).isEmpty()) {
					Element items = element.addElement(p.getName());
					for (Object item : (Collection<?>) v) {
						if (item != null) {
							IDataEntityType itemType = binder.typeOf(item);
							writeProperties(items.addElement(itemType.getName()), item, itemType);
						}
					}
				}
			} else if (p instanceof IComplexProperty) {
				Object v = p.getValue(entity);
				if (v instanceof DynamicObject) {
					writeProperties(element.addElement(p.getName()), v, ((DynamicObject) v).getDataEntityType());
				}
			}
		}
	}

	private void writeSimple(Element element, ISimpleProperty p, Object entity) {
		if (binder.writeSimpleProperty(element, p, entity)) {
			return;
		}
		Object v = entity instanceof DynamicObject ? ((DynamicObject) entity).getDataStorage().getLocalValue(p) : p.getValue(entity);
		if (v == null) {
			return;
		}
		if (v instanceof Map) {
			Map<?, ?> texts = (Map<?, ?>) v;
			if (texts.isEmpty()) {
				return;
			}
			Element e = element.addElement(p.getName());
			for (Map.Entry<?, ?> t : texts.entrySet()) {
				if (t.getValue() != null) {
					e.addElement(String.valueOf(t.getKey())).setText(t.getValue().toString());
				}
			}
			return;
		}
		if (!binder.isSerializeDefaultValue() && Objects.equals(v, p.getDefaultValue())) {
			return;
		}
		element.addElement(p.getName()).setText(PropertyValues.toText(v));
	}

	// ---- reading ----

	public Object deserializeFromString(String xml, Object entity) {
		try {
			return read(DocumentHelper.parseText(xml).getRootElement(), entity);
		} catch (DocumentException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public Object deserialize(URL url, Object entity) {
		try (InputStream in = url.openStream()) {
			return read(new SAXReader().read(in).getRootElement(), entity);
		} catch (IOException | DocumentException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private Object read(Element element, Object entity) {
		IDataEntityType type = entity != null ? binder.typeOf(entity) : binder.tryBindToType(element.getName(), attributes(element));
		if (type == null) {
			return null;
		}
		Object target = entity != null ? entity : type.createInstance();
		readProperties(element, target, type, false);
		return target;
	}

	private static Map<String, String> attributes(Element element) {
		Map<String, String> map = new HashMap<>();
		for (Attribute a : element.attributes()) {
			map.put(a.getName(), a.getValue());
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	private void readProperties(Element element, Object entity, IDataEntityType type, boolean collectionItem) {
		for (Element child : element.elements()) {
			IDataEntityProperty p = type.getProperties().get(child.getName());
			if (p instanceof ISimpleProperty) {
				ISimpleProperty sp = (ISimpleProperty) p;
				if (binder.readSimpleProperty(sp, child, entity)
						|| (collectionItem && colloctionIgnorePKValue && sp.isPrimaryKey())) {
					continue;
				}
				if (!child.elements().isEmpty() || sp.isLocalizable()) {
					LocaleString texts = new LocaleString();
					for (Element t : child.elements()) {
						texts.put(t.getName(), t.getText());
					}
					sp.setValue(entity, texts);
				} else {
					sp.setValue(entity, PropertyValues.parse(child.getText(), sp.getPropertyType()));
				}
			} else if (p instanceof ICollectionProperty) {
				Object list = p.getValue(entity);
				IDataEntityType itemType = ((ICollectionProperty) p).getItemType();
				for (Element itemElement : child.elements()) {
					Object item;
					if (list instanceof DynamicObjectCollection && itemType != null) {
						item = new DynamicObject((DynamicObjectType) itemType);
						readProperties(itemElement, item, itemType, true);
					} else {
						IDataEntityType t = itemType != null ? itemType : binder.tryBindToType(itemElement.getName(), attributes(itemElement));
						if (t == null) {
							continue;
						}
						item = t.createInstance();
						readProperties(itemElement, item, t, true);
					}
					((List<Object>) list).add(item);
				}
			} else if (p instanceof IComplexProperty) {
				IDataEntityType refType = ((IComplexProperty) p).getComplexType();
				if (refType instanceof DynamicObjectType) {
					DynamicObject ref = new DynamicObject((DynamicObjectType) refType);
					readProperties(child, ref, refType, false);
					p.setValue(entity, ref);
				}
			}
		}
	}
}
