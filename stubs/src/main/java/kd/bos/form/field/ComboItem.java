/* Stand-in for the host platform: an item of a drop-down list. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

	private String id;
	private LocaleString caption;
	private String value;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public LocaleString getCaption() {
		return caption;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}


	public ComboItem() {
	}

	public ComboItem(LocaleString caption, String value) {
		this.caption = caption;
		this.value = value;
	}
}
