/* Stand-in for the host platform: writes runtime metadata. The stand-in host renders no forms, so it only keeps what it was handed. */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class MetadataWriter {

	private final String modelType;
	private final List<AbstractMetadata> written = new ArrayList<>();

	public MetadataWriter(String modelType) {
		this.modelType = modelType;
	}

	public void rebuildRuntimeMeta(AbstractMetadata[] metadatas) {
		written.addAll(Arrays.asList(metadatas));
	}

	public String getModelType() {
		return modelType;
	}

	public List<AbstractMetadata> getWritten() {
		return written;
	}
}
