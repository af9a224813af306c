/* Stand-in for the host platform: the results of the validators an operation ran. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {

	private final List<ValidateResult> validateErrors = new ArrayList<>();

	public List<ValidateResult> getValidateErrors() {
		return validateErrors;
	}
}
