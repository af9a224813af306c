/*
 * Something that can render itself as a path string.
 */
package kd.bos.workflow.bpmn.diff.pointer;

@FunctionalInterface
public interface IPointer {

    String getPath();

}
