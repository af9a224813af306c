/* Stand-in for the host platform: the root entity item of entity design metadata, with its operations. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.operation.Operation;

public class MainEntity extends EntityItem<Object> {

	private final List<Operation> operations = new ArrayList<>();

	public List<Operation> getOperations() {
		return operations;
	}
}
