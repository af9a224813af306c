/* Stand-in for the host platform: loads designer domain models. The stand-in host ships no domain model definitions, so every model is empty. */
package kd.bos.metadata.domainmodel.define;

import kd.bos.metadata.domainmodel.DomainModelType;

public class DomainModelTypeFactory {

	private DomainModelTypeFactory() {
	}

	public static DomainModelType getDomainModelType(String id, boolean runtime) {
		return new DomainModelType(id);
	}

	public static DomainModelType getDomainModelType(String id, boolean runtime, String lang) {
		return new DomainModelType(id);
	}
}
