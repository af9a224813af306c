/* Stand-in for the host platform: checks the format of a phone number. */
package kd.bos.permission.util;

public class PhoneI18nValidator {

	private final String errorMsg;

	public PhoneI18nValidator(String phone, boolean international) {
		this.errorMsg = phone != null && phone.matches("\\+?[0-9][0-9 -]{4,19}") ? null : "invalid phone number";
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
