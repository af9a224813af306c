package kd.bos.workflow.bpmn.model;

import java.io.Serializable;

/**
 * Maps a Java exception class, optionally with its subclasses, to a BPMN error code.
 */
public class MapExceptionEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String errorCode;
	protected String className;
	/**
	 * True maps subclasses of className to errorCode as well; false maps only the class itself.
	 */
	protected boolean andChildren;

	/**
	 * There are no setters, so an entry stays as it was built.
	 */
	public MapExceptionEntry(String errorCode, String className, boolean andChildren) {
		this.errorCode = errorCode;
		this.className = className;
		this.andChildren = andChildren;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getClassName() {
		return className;
	}

	public boolean isAndChildren() {
		return andChildren;
	}
}
