/* Stand-in for the host platform: a file to hand out (export): name and text content. */
package kd.bos.metadata.deploy;

import java.io.Serializable;

public class DeployFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String fileName;
	private final String fileContent;

	public DeployFile(String fileName, String fileContent) {
		this.fileName = fileName;
		this.fileContent = fileContent;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileContent() {
		return fileContent;
	}
}
