package kd.bos.workflow.bpmn.diff.patch;

/**
 * One patch turns a source document into the target document.
 */
@FunctionalInterface
public interface IPatch<T> {

	/**
	 * Convert source by applying this patch
	 *
	 * @param source to use in this patch
	 * @return converted source object
	 */
	T apply(T source);

}
