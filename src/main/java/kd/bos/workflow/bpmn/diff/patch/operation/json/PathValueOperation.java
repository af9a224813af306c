/*
 * Writes a value into a Jackson object tree at a slash-separated pointer path, creating missing
 * objects and arrays on the way. A segment of the form [key:value] selects the array element whose
 * key field has that text, and apply consumes it together with the field before it. The tree is
 * changed in place and the same root is returned. getChildNode and getNode shape the leaf: a null
 * value becomes a marker object with _action_ set to remove, a container is used as is, and a
 * scalar is wrapped under _value_.
 */
package kd.bos.workflow.bpmn.diff.patch.operation.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.workflow.bpmn.diff.pointer.json.JsonPointer;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;

import org.apache.log4j.Logger;

public abstract class PathValueOperation extends JsonPatchOperation {

    protected final JsonNode value;
    private Logger log = Logger.getLogger(getClass());

    protected PathValueOperation(String op, JsonPointer path, JsonNode value) {
        super(op, path);
        this.value = value;
    }

    // 匹配 "[key:value]" 形式的数组元素定位段
    protected final static String REGEX = "\\[([\\w\\-]+):(.+?)\\]";
    
    /**
     * For "[id:task1]" this returns "task1"; a segment without the pattern comes back unchanged.
     */
    protected String getValue(String path) {
        return path.replaceFirst(REGEX, "$2");
    }

    /**
     * Returns the key part, "id" for "[id:task1]".
     */
    protected String getKey(String path) {
        return path.replaceFirst(REGEX, "$1");
    }

    /**
     * Returns the node the walk continues into, or null only when the final field takes the value
     * directly, after which apply's loop ends.
     */
    protected ObjectNode createJsonNode(ObjectNode parent, String key, String next, boolean isLast) {
        ObjectNode node = null;
        if (next.matches(REGEX)) { //复制到后面的数组中
            ArrayNode array = MAPPER.createArrayNode();
            parent.put(key, array);
            array.add(node = getChildNode(next, value, isLast));
        } else if (isLast) {
            parent.put(key, value);//复制节点后就结束了
        } else {
            node = MAPPER.createObjectNode();
            parent.put(key, node);
        }
        return node;
    }

    protected ObjectNode getChildNode(String next, JsonNode value, boolean isLast) {
        ObjectNode node = null;
        String key = getKey(next), path = getValue(next);
        if (isLast) {
            node = getNode(value, key, path);
        } else {
            node = MAPPER.createObjectNode();
            node.put(key, path);
        }
        return node;
    }

    private ObjectNode getNode(JsonNode value, String key, String path) {
        ObjectNode node;
        if (value == null) {
            node = MAPPER.createObjectNode();
            node.put(key, path);
            node.put("_action_", "remove");//待删除的节点
        } else if (value.isContainerNode()) {
            node = (ObjectNode) value;
        } else {
            node = getBaseTypeNode(value, key, path);
        }
        return node;
    }

    private ObjectNode getBaseTypeNode(JsonNode value, String key, String path) {
        ObjectNode node;
        node = MAPPER.createObjectNode();
        // Only replace keeps the locator pair beside the wrapped value; an add of 5 at [id:a]
        // gives {"_value_":5}, a replace gives {"id":"a","_value_":5}.
        if (OPERATION_REPLACE.equals(op)) {
            node.put(key, path);
        }
        node.put("_value_", value);
        return node;
    }

    protected ObjectNode getJsonNode(JsonNode jsonNode, String next, boolean isLast) {
        ObjectNode node;
        if (jsonNode.isArray()) {
            String key = getKey(next), path = getValue(next);
            ArrayNode array = (ArrayNode) jsonNode;
            JsonNode item = null;
            // Elements lacking the key get one from BpmnDiffUtil before matching, so this loop may
            // modify array elements even when none matches.
            for (JsonNode child : array) {
                item = child.get(key);
                if (item == null || item.isNull()) {
                    BpmnDiffUtil.createUniqueKeyValue(child, key);
                    item = child.get(key);
                }
                if (item != null && path.equals(item.textValue())) {
                    return (ObjectNode) child;
                }
            }
            // No element matched, so a new one built from the locator is appended and returned.
            node = getChildNode(next, value, isLast);
            array.add(node);
        } else {
            node = (ObjectNode) jsonNode;
        }
        return node;
    }

    @Override
    public JsonNode apply(JsonNode jsonNode) {
        ObjectNode node = (ObjectNode) jsonNode;//需要改变对象树的结构
        String realPath = this.path.toString(); //真实变更的操作路径
        // Example: "/process/[id:t1]/name" splits to process, [id:t1], name; a missing process
        // becomes an array holding {"id":"t1"}, the locator is skipped, and name then receives the
        // value.
        String[] paths = realPath.replaceFirst("^/|/$", "").split("/");
        ObjectNode temp = node;//临时节点
        String path = null, next;
        boolean isLast;//是否最后一个节点
        JsonNode valNode;
        for (int i = 0, size = paths.length; i < size; i++) {
            path = paths[i];
            next = i + 1 < size ? paths[i + 1] : "";
            // A field followed only by a final locator counts as last, since that locator picks
            // the element that becomes the leaf.
            isLast = i + 1 == size || next.matches(REGEX) && i + 2 == size;
            valNode = temp.get(path);
            if (valNode == null) {//child missing -> createJsonNode
                temp = createJsonNode(temp, path, next, isLast);
            } else if (isLast && !valNode.isArray() && !valNode.isObject()) {
                log.info("isLast==true, value is not an object or array.");
            } else {
                temp = getJsonNode(valNode, next, isLast);
            }
            // The locator segment was already used by the step above, so it is skipped.
            if (next.matches(REGEX)) {
                i++;
            }
        }
        return node;
    }

    @Override
    public String toString() {
        return "{\"op\": \"" + this.op + "\", \"path\": \"" + this.path + "\", \"value\": " + this.value + "}";
    }

}
