/* Stand-in for the host platform: a language enabled on the platform. */
package kd.bos.inte.api;

public class EnabledLang {

	private final String number;
	private final String name;
	private final Boolean isDefault;

	public EnabledLang(String number, String name, Boolean isDefault) {
		this.number = number;
		this.name = name;
		this.isDefault = isDefault;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public Boolean getIsDefault() {
		return isDefault;
	}
}
