/* Stand-in for the host platform: a property of a designer element type: name, caption, group and editor settings. */
package kd.bos.metadata.domainmodel;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Property {

	private String propertyName;
	private LocaleString name;
	private String groupId;
	private LocaleString group;
	private Map<String, Object> editor;

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public LocaleString getGroup() {
		return group;
	}

	public void setGroup(LocaleString group) {
		this.group = group;
	}

	public Map<String, Object> getEditor() {
		return editor;
	}

	public void setEditor(Map<String, Object> editor) {
		this.editor = editor;
	}
}
