/*
 * Key names of the designer's JSON in two groups: fields of a shape object itself, and keys looked
 * up inside that shape's "properties" object. The converters read both groups by these names, so
 * renaming a value here changes which JSON they understand.
 */
package kd.bos.workflow.bpmn.converter.constants;

/**
 * Names used in the designer's JSON: shape fields and element properties.
 */
public class StencilConstants {

	// shape fields
	public static final String EDITOR_STENCIL = "stencil";
	/**
	 * A shape's nested shapes, as an array of shape objects.
	 */
	public static final String EDITOR_CHILD_SHAPES = "childShapes";
	/**
	 * Read inside the "stencil" object, not on the shape itself, giving the shape's type name.
	 */
	public static final String EDITOR_STENCIL_ID = "id";
	/**
	 * The shape's own id; the element id falls back to it when the "overrideid" property is
	 * missing or empty.
	 */
	public static final String EDITOR_SHAPE_ID = "resourceId";
	public static final String EDITOR_SHAPE_PROPERTIES = "properties";
	public static final String EDITOR_SHAPE_STYLE = "style";
	public static final String EDITOR_OUTGOING = "outgoing";
	public static final String EDITOR_TARGET = "target";
	public static final String EDITOR_BOUNDS = "bounds";
	public static final String EDITOR_DOCKERS = "dockers";

	// element properties
	public static final String PROPERTY_OVERRIDE_ID = "overrideid";
	public static final String PROPERTY_NAME = "name";
	public static final String PROPERTY_NUMBER = "number";
	public static final String PROPERTY_DOCUMENTATION = "documentation";
	public static final String PROPERTY_ERRORREF = "errorref";
	public static final String PROPERTY_MESSAGEREF = "messageref";
	public static final String PROPERTY_SIGNALREF = "signalref";
	public static final String PROPERTY_TERMINATE_ALL = "terminateAll";
	public static final String PROPERTY_CANCEL_ACTIVITY = "cancelactivity";
	public static final String PROPERTY_SEQUENCEFLOW_DEFAULT = "defaultflow";
}
