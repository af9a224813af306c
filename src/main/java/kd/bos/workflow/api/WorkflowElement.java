package kd.bos.workflow.api;

/**
 * A node of a process model as plug-ins see it: id, number, name, type and business key.
 *
 * @param <T> the model element it describes
 */
public interface WorkflowElement<T> {

    /**
     * Every element must supply id and number. The other three getters default to null, so callers
     * must check.
     */
    String getId();

    String getNumber();

    /** The name; elements that have none give null. */
    default String getName() {
        return null;
    }

    /** The node type, such as "UserTask"; elements that have none give null. */
    default String getType() {
        return null;
    }

    /** The business key of the node; elements that have none give null. */
    default String getBizIdentifyKey() {
        return null;
    }
}
