/* Stand-in for the host platform: the outcome of a push: the target bill and the target objects made. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

	private boolean success;
	private String message;
	private String targetEntityNumber;
	private final List<DynamicObject> targetDataObjects = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public void setTargetEntityNumber(String targetEntityNumber) {
		this.targetEntityNumber = targetEntityNumber;
	}

	/** The objects the push made, for the push's stand-in to fill. */
	public List<DynamicObject> getTargetDataObjects() {
		return targetDataObjects;
	}

	/** The target objects made, their references filled through the provider. */
	public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType, boolean fillReference) {
		if (fillReference && provider != null && !targetDataObjects.isEmpty()) {
			provider.fillReferenceData(targetDataObjects.toArray(), targetType);
		}
		return new ArrayList<>(targetDataObjects);
	}
}
