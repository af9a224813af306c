/* Stand-in for the host platform: loads designer domain models: the element types (id and name) listed in the resource domainmodel/<model id>.properties (java.util.Properties, id = name); a model without that resource is empty. */
package kd.bos.metadata.domainmodel.define;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;

public class DomainModelTypeFactory {

	private DomainModelTypeFactory() {
	}

	public static DomainModelType getDomainModelType(String id, boolean runtime) {
		DomainModelType type = new DomainModelType(id);
		InputStream in = DomainModelTypeFactory.class.getClassLoader().getResourceAsStream("domainmodel/" + id + ".properties");
		if (in == null) {
			return type;
		}
		Properties elements = new Properties();
		try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			elements.load(reader);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read the domain model " + id, e);
		}
		for (String elementId : elements.stringPropertyNames()) {
			ElementType elementType = new ElementType();
			elementType.setId(elementId);
			elementType.setName(new LocaleString(elements.getProperty(elementId)));
			type.getElementTypes().put(elementId, elementType);
		}
		return type;
	}

	public static DomainModelType getDomainModelType(String id, boolean runtime, String lang) {
		return getDomainModelType(id, runtime);
	}
}
