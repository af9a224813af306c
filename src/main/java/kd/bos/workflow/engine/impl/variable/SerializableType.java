/*
 * Variable type for any other Serializable object: setValue writes it with Java serialization and
 * keeps the bytes as Base64 text, and getValue decodes that text. Both share the cachedValue slot,
 * so a cached object is returned without decoding.
 */
package kd.bos.workflow.engine.impl.variable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.codec.binary.Base64;

import kd.bos.workflow.exception.WFEngineException;

/**
 * 其余可序列化的对象：Java 序列化后以 Base64 文本存放在文本值中
 */
public class SerializableType implements VariableType {

	@Override
	public String getTypeName() {
		return "serializable";
	}

	@Override
	public boolean isCachable() {
		return true;
	}

	@Override
	public boolean isAbleToStore(Object value) {
		// instanceof is false for null, so null is never given this type.
		return value instanceof Serializable;
	}

	@Override
	public Object getValue(ValueFields valueFields) {
		Object cachedObject = valueFields.getCachedValue();
		// The cached object comes before the text; setValue caches what it writes, so that same
		// object is returned rather than a decoded copy.
		if (cachedObject != null) {
			return cachedObject;
		}
		String text = valueFields.getTextValue();
		if (text == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decodeBase64(text)))) {
			Object deserializedObject = in.readObject();
			valueFields.setCachedValue(deserializedObject);
			return deserializedObject;
		} catch (IOException | ClassNotFoundException e) {
			// Corrupt Base64 or a class that cannot be loaded ends in a WFEngineException naming
			// the variable.
			throw new WFEngineException("Couldn't deserialize object in variable '" + valueFields.getName_2() + "'", e);
		}
	}

	@Override
	public void setValue(Object value, ValueFields valueFields) {
		// Cached first, so even a null value replaces an earlier cached object.
		valueFields.setCachedValue(value);
		if (value == null) {
			valueFields.setTextValue(null);
			return;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(baos)) {
			out.writeObject(value);
		} catch (IOException e) {
			throw new WFEngineException("Couldn't serialize value '" + value + "' in variable '" + valueFields.getName_2() + "'", e);
		}
		// Runs after try-with-resources has closed the ObjectOutputStream, so all buffered bytes
		// are in baos before encoding.
		valueFields.setTextValue(Base64.encodeBase64String(baos.toByteArray()));
	}
}
