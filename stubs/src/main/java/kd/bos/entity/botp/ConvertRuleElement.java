/* Stand-in for the host platform: a bill conversion rule (source bill -> target bill). */
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.LocaleString;

public class ConvertRuleElement {

	private String id;
	private LocaleString name;
	private boolean enabled = true;
	private boolean visibled = true;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isVisibled() {
		return visibled;
	}

	public void setVisibled(boolean visibled) {
		this.visibled = visibled;
	}
}
