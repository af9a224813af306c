package kd.bos.workflow.bpmn.converter;

/**
 * A property of an element as the designer shows it: its name and, for a property kept in a
 * group of the designer, the group's name.
 */
public class PropInfo {

	private final String name;
	/**
	 * Both fields are fixed at construction, so an instance never changes.
	 */
	private final String groupId;

	public PropInfo(String name, String groupId) {
		this.name = name;
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public String getGroupId() {
		return groupId;
	}
}
