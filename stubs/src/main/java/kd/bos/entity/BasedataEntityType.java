/* Stand-in for the host platform: the type of base data: a main entity with a number and a name property. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

	private static final String NUMBER_PROPERTY = "number";
	private static final String NAME_PROPERTY = "name";

	public BasedataEntityType() {
	}

	public BasedataEntityType(String name) {
		super(name);
	}

	public String getNumberProperty() {
		return NUMBER_PROPERTY;
	}

	public String getNameProperty() {
		return NAME_PROPERTY;
	}
}
