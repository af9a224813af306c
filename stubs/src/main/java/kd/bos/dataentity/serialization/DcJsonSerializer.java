/* Stand-in for the host platform: writes data entities (dynamic or plain Java) as JSON and reads them back. */
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.PropertyValues;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DcJsonSerializer {

	/** The key holding an object's type name. */
	public static final String TYPE_KEY = "_Type_";

	private final DcBinder binder;
	private boolean isLocaleValueFull;
	private boolean serializeComplexProperty = true;

	public DcJsonSerializer(DcBinder binder) {
		this.binder = binder;
	}

	/** When set, multilingual values are written with every locale, else as the current locale's text. */
	public void setIsLocaleValueFull(boolean isLocaleValueFull) {
		this.isLocaleValueFull = isLocaleValueFull;
	}

	/** When cleared, referenced objects are written with their key only. */
	public void setSerializeComplexProperty(boolean serializeComplexProperty) {
		this.serializeComplexProperty = serializeComplexProperty;
	}

	// ---- writing ----

	/** The entity as JSON; the base entity is not used. */
	public String serializeToString(Object entity, Object baseEntity) {
		return JSON.toJSONString(toJson(entity), SerializerFeature.DisableCircularReferenceDetect);
	}

	private JSONObject toJson(Object entity) {
		IDataEntityType type = binder.typeOf(entity);
		JSONObject json = new JSONObject(true);
		json.put(TYPE_KEY, type.getName());
		writeProperties(json, entity, type, false);
		return json;
	}

	private void writeProperties(JSONObject json, Object entity, IDataEntityType type, boolean keyOnly) {
		for (IDataEntityProperty p : binder.propertiesOf(type)) {
			if (p instanceof ISimpleProperty) {
				ISimpleProperty sp = (ISimpleProperty) p;
				if (keyOnly && !sp.isPrimaryKey()) {
					continue;
				}
				Object v = entity instanceof DynamicObject ? ((DynamicObject) entity).getDataStorage().getLocalValue(sp) : sp.getValue(entity);
				if (v == null || (!(v instanceof Map) && !binder.isSerializeDefaultValue() && Objects.equals(v, sp.getDefaultValue()))) {
					continue;
				}
				if (v instanceof Map) {
					if (((Map<?, ?>) v).isEmpty()) {
						continue;
					}
					json.put(p.getName(), isLocaleValueFull || !(v instanceof ILocaleString) ? new JSONObject((Map<String, Object>) (Map) v)
							: ((ILocaleString) v).getLocaleValue());
				} else if (v instanceof Date || v instanceof BigDecimal || v instanceof Class || v instanceof Enum || v instanceof byte[]) {
					json.put(p.getName(), PropertyValues.toText(v));
				} else {
					json.put(p.getName(), v);
				}
			} else if (keyOnly) {
				continue;
			} else if (p instanceof ICollectionProperty) {
				Object v = p.getValue(entity);
				if (v instanceof Collection && !((Collection<?>) v).isEmpty()) {
					JSONArray items = new JSONArray();
					for (Object item : (Collection<?>) v) {
						if (item != null) {
							items.add(toJson(item));
						}
					}
					json.put(p.getName(), items);
				}
			} else if (p instanceof IComplexProperty) {
				Object v = p.getValue(entity);
				if (v instanceof DynamicObject) {
					JSONObject ref = new JSONObject(true);
					writeProperties(ref, v, ((DynamicObject) v).getDataEntityType(), !serializeComplexProperty);
					json.put(p.getName(), ref);
				}
			}
		}
	}

	// ---- reading ----

	public Object deserializeFromString(String text, Object entity) {
		JSONObject json = JSON.parseObject(text);
		IDataEntityType type = entity != null ? binder.typeOf(entity)
				: binder.tryBindToType(json.getString(TYPE_KEY), Collections.<String, String>emptyMap());
		if (type == null) {
			return null;
		}
		Object target = entity != null ? entity : type.createInstance();
		readProperties(json, target, type);
		return target;
	}

	@SuppressWarnings("unchecked")
	private void readProperties(JSONObject json, Object entity, IDataEntityType type) {
		for (Map.Entry<String, Object> e : json.entrySet()) {
			IDataEntityProperty p = type.getProperties().get(e.getKey());
			Object v = e.getValue();
			if (p instanceof ISimpleProperty) {
				if (v instanceof Map) {
					LocaleString texts = new LocaleString();
					for (Map.Entry<String, Object> t : ((Map<String, Object>) v).entrySet()) {
						texts.put(t.getKey(), t.getValue() == null ? null : t.getValue().toString());
					}
					p.setValue(entity, texts);
				} else if (((ISimpleProperty) p).isLocalizable()) {
					p.setValue(entity, v == null ? null : v.toString());
				} else {
					p.setValue(entity, PropertyValues.convert(v, p.getPropertyType()));
				}
			} else if (p instanceof ICollectionProperty && v instanceof JSONArray) {
				Object list = p.getValue(entity);
				IDataEntityType itemType = ((ICollectionProperty) p).getItemType();
				for (Object o : (JSONArray) v) {
					JSONObject itemJson = (JSONObject) o;
					IDataEntityType t = list instanceof DynamicObjectCollection && itemType != null ? itemType
							: binder.tryBindToType(itemJson.getString(TYPE_KEY), Collections.<String, String>emptyMap());
					if (t == null && itemType != null) {
						t = itemType;
					}
					if (t == null) {
						continue;
					}
					Object item = t instanceof DynamicObjectType ? new DynamicObject((DynamicObjectType) t) : t.createInstance();
					readProperties(itemJson, item, t);
					((List<Object>) list).add(item);
				}
			} else if (p instanceof IComplexProperty && v instanceof JSONObject) {
				IDataEntityType refType = ((IComplexProperty) p).getComplexType();
				if (refType instanceof DynamicObjectType) {
					DynamicObject ref = new DynamicObject((DynamicObjectType) refType);
					readProperties((JSONObject) v, ref, refType);
					p.setValue(entity, ref);
				}
			}
		}
	}
}
