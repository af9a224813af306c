/* Stand-in for the host platform: a resource file named by a domain model definition. */
package kd.bos.metadata.domainmodel.define;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class Resource {

	private String fileName;

	@SimplePropertyAttribute(name = "FileName")
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
