/*
 * Computes and applies structural differences between JSON trees. getPatch walks source and target
 * together (generateDiffs, then generateObjectDiffs and processIntersectionFields for objects,
 * generateSpecialDiffs for keyed arrays), reports removed, added and replaced values to a fresh
 * JsonDiffProcessor at JsonPointer paths, and returns that processor's patch. applyPatch merges a
 * patch object into the source in place through mergeObjectNode, which recurses into
 * mergeArrayNode for arrays. Array elements are matched by per-list unique keys from BpmnDiffUtil,
 * by hash codes for arrays of plain values, or replaced wholesale on a clear-add action.
 * Condition-rule objects get their expression rebuilt after a merge.
 */
package kd.bos.workflow.bpmn.diff;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Equivalence;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.workflow.bpmn.diff.comparator.IntegerValueComparator;
import kd.bos.workflow.bpmn.diff.comparator.StringAttributeComparator;
import kd.bos.workflow.bpmn.diff.enumeration.NodeType;
import kd.bos.workflow.bpmn.diff.patch.IPatch;
import kd.bos.workflow.bpmn.diff.pointer.json.JsonPointer;
import kd.bos.workflow.bpmn.diff.processor.DiffOperation;
import kd.bos.workflow.bpmn.diff.processor.IDiffProcessor;
import kd.bos.workflow.bpmn.diff.processor.JsonDiffProcessor;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.diff.util.JacksonUtils;
import kd.bos.workflow.bpmn.diff.util.JsonEquals;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.util.condition.ConditionalRuleHelper;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

import org.apache.log4j.Logger;

/**
 * Description: json差量计算，合并实现类. <br>
 */
public class JsonDiff implements IDiff<JsonNode> {

    /**
     * Path segment for an array element, built as key name and key value; e.g. key "id" with value
     * "t1" gives "[id:t1]".
     */
    private static final String FORMAT_TPL = "[%s:%s]";

    /**
     * Checked first in generateDiffs, so equal subtrees never produce operations, whatever their
     * type.
     */
    private final Equivalence<JsonNode> EQUIVALENCE = JsonEquals.getInstance();

    /**
     * Orders the keys of the TreeMaps in generateSpecialDiffs, and with them the order in which
     * that method emits its operations.
     */
    private StringAttributeComparator comparator = new StringAttributeComparator();

    private Logger log = Logger.getLogger(getClass());

    // 条件规则集合
    private Set<String> conditionTypes = ConditionalRuleType.getTypes();

    /**
     * Only an object merged with an object is handled; any other pairing returns the source
     * unchanged. The source tree is changed in place and returned.
     */
    @Override
    public JsonNode applyPatch(JsonNode source, JsonNode patch) {
        if (source.isObject() && patch.isObject()) {
            return mergeObjectNode((ObjectNode) source, (ObjectNode) patch);
        }

        return source;
    }

    // 是否是基础元素数组
    private boolean isBasicArray(ArrayNode patch) {
        // Only the first element is inspected, so callers must rule out an empty array first. The
        // array counts as basic if that element has a non-null hash-code key or value key.
        JsonNode item = patch.get(0);
        JsonNode keyNode = item.get(DiffConstants.KEY_HASHCODE);
        if (keyNode != null && !keyNode.isNull()) {
            return true;
        }

        keyNode = item.get(DiffConstants.KEY_VALUE);
        return keyNode != null && !keyNode.isNull();
    }

    // 是否有清空添加数组操作
    private boolean hasClearAddAction(JsonNode node) {
        // textValue is null for non-text nodes, so an action that is not a string never counts as
        // clear-add.
        JsonNode keyNode = node.get(DiffConstants.ACTION);
        return keyNode != null && DiffConstants.ACTION_CLEAR_ADD.equals(keyNode.textValue());
    }

    // 合并数组节点
    private ArrayNode mergeArrayNode(String arrKey, ArrayNode source, ArrayNode patch) {
        // An empty patch leaves the source array untouched.
        if (patch.size() == 0) {
            return source;
        }

        // Checks run in this order: basic values by hash code, then a clear-add action (looked for
        // on the first entry only), then matching by the list's unique key.
        if (isBasicArray(patch)) {
            return mergeBaseEltArrayNode(source, patch);
        }

        if (hasClearAddAction(patch.get(0))) {
            return mergeClearActionArrayNode(source, patch);
        }

        // Arrays whose name has no registered unique key are left unmerged.
        String uniqueKey = BpmnDiffUtil.getListElementUniqueKey(arrKey);
        if (uniqueKey == null) {
            return source;
        }

        uniqueKey = BpmnDiffUtil.getFormatUniqueKey(uniqueKey);

        // node为数组元素；uniqueValue为数组元素中匹配项的值
        JsonNode node = null, uniqueValue = null;
        ObjectNode sourceNode = null;
        JsonNode independent = null, action = null;

        // key为解析后的数组匹配key的值；value为源数据中对应的匹配项
        Map<String, ObjectNode> sourceMap = new HashMap<>();
        // index记录匹配项对应的原数组索引
        Map<String, Integer> indexMap = new HashMap<>();
        // indexList存放索引，用于删除源码中对应的元素
        List<Integer> removed = new ArrayList<>();
        // keyNode获取计算后的key
        String text = null;
        // 索引
        int index = 0;

        // Indexes each source element by its unique-key text, falling back to BpmnDiffUtil when
        // the field is absent. Elements must be objects. If two elements share a key, the later
        // one overwrites the earlier in both maps.
        Iterator<JsonNode> iterator = source.iterator();
        while (iterator.hasNext()) {
            node = iterator.next();

            uniqueValue = node.get(uniqueKey);
            if (uniqueValue != null && !uniqueValue.isNull()) {
                text = uniqueValue.asText();
            } else {
                text = BpmnDiffUtil.getUniqueKeyValue(node, uniqueKey);
            }

            sourceMap.put(text, (ObjectNode) node);
            indexMap.put(text, index++);
        }

        iterator = patch.iterator();
        while (iterator.hasNext()) {
            node = iterator.next();

            // A remove entry must carry the unique key, since its text is read without a null
            // check.
            action = node.get(DiffConstants.ACTION);
            uniqueValue = node.get(uniqueKey);
            if (action != null && DiffConstants.ACTION_REMOVE.equals(action.asText())) {
                // 源码中不存在此项时，记录日志即可
                Integer idx = indexMap.get(uniqueValue.asText());
                // Indexes are only collected here. Removing now would shift later positions and
                // break the indexMap lookups used by source.set below.
                if (idx != null) {
                    removed.add(idx);
                } else {
                    log.info(String.format("%s\u4e2d\u672a\u627e\u5230\u7d22\u5f15\u4e3a%s\u7684\u5143\u7d20\uff01[%s]", source, idx, uniqueValue));
                }

                continue;
            }

            // A matched entry either replaces the source element at its original index when
            // flagged independent, or is deep-merged into it.
            if (uniqueValue != null) {
                sourceNode = sourceMap.get(uniqueValue.asText());
                if (sourceNode != null) {
                    independent = node.get(DiffConstants.INDEPENDENT);
                    // _independent_为true，表示此项为单独属性，不需要与源码进行合并
                    if (independent != null && independent.booleanValue()) {
                        source.set(indexMap.get(uniqueValue.asText()), node);
                    } else {
                        this.mergeObjectNode(sourceNode, (ObjectNode) node);
                    }

                    continue;
                }
                // 无匹配项时
                if (node.isObject()) {
                    // An unmatched entry with a composite key is added as a copy without the
                    // formatted key field. A plain-key entry carrying INHERIT is not added,
                    // because it describes only part of an element.
                    if (uniqueKey.indexOf(DiffConstants.KEY_SEPARATOR) > -1) {
                        // 处理复合式的key
                        ObjectNode copyNode = JacksonUtils.copyObjectNode((ObjectNode) node);
                        copyNode.remove(uniqueKey);
                        source.add(copyNode);
                    } else if (!node.has(DiffConstants.INHERIT)) {
                        // 处理普通元素项的key，不处理含_inherit_属性的数组项
                        source.add(node);
                    }
                } else {
                    source.add(node);
                }
            } else {
                // 无匹配值，直接添加
                source.add(node);
            }
        }

        // Collected indexes are sorted with IntegerValueComparator and then removed by position
        // after all other changes are made.
        if (!removed.isEmpty()) {
            // 索引排序后移除元素
            Collections.sort(removed, new IntegerValueComparator());
            for (Integer idx : removed) {
                source.remove(idx.intValue());
            }
        }

        return source;
    }

    // 清空添加合并数组元素节点
    private ArrayNode mergeClearActionArrayNode(ArrayNode source, ArrayNode patch) {
        // The source is emptied first. Each object entry of the patch is then appended with its
        // ACTION field stripped, and non-object entries are dropped. The patch's own nodes are
        // changed and reused.
        source.removeAll();

        JsonNode node = null;
        ObjectNode objNode = null;

        Iterator<JsonNode> iterator = patch.iterator();
        while (iterator.hasNext()) {
            node = iterator.next();
            if (node instanceof ObjectNode) {
                objNode = (ObjectNode) node;
                objNode.remove(DiffConstants.ACTION);
                source.add(objNode);
            }
        }

        return source;
    }

    // 合并数组基础元素节点
    private ArrayNode mergeBaseEltArrayNode(ArrayNode source, ArrayNode patch) {
        // Keys each source value by the text of its JsonNode hash code, matching the hash-code
        // field written into patch entries. With duplicate values, the last index wins.
        Map<String, Integer> indexMap = new HashMap<>();
        // 计算原数组顺序
        Iterator<JsonNode> iterator = source.iterator();
        JsonNode node = null;
        String text = null;
        int index = 0;
        while (iterator.hasNext()) {
            node = iterator.next();
            text = String.valueOf(node.hashCode());
            indexMap.put(text, index++);
        }

        iterator = patch.iterator();
        // indexList存放索引，用于删除源码中对应的元素
        List<Integer> removed = new ArrayList<>();
        JsonNode action = null, uniqueValue = null;
        while (iterator.hasNext()) {
            node = iterator.next();
            action = node.get(DiffConstants.ACTION);
            uniqueValue = node.get(DiffConstants.KEY_HASHCODE);

            // A remove entry is looked up by its hash-code text. A miss is only logged.
            if (action != null && DiffConstants.ACTION_REMOVE.equals(action.asText())) {
                text = uniqueValue.asText();
                Integer idx = indexMap.get(text);
                if (idx != null) {
                    removed.add(idx);
                } else {
                    // 源码中不存在此项时，记录日志即可
                    log.info(String.format("%s\u4e2d\u672a\u627e\u5230\u7d22\u5f15\u4e3a%s\u7684\u5143\u7d20\uff01[%s]", source, idx, text));
                }

            } else if (uniqueValue == null || source.get(text = uniqueValue.asText()) == null) {
                // Appends the plain value held in the entry's value field, not the wrapper entry.
                source.add(node.get(DiffConstants.KEY_VALUE));
            } else {
                source.set(indexMap.get(text), node.get(DiffConstants.KEY_VALUE));
            }

        }

        // Removal by position happens only after the pass, in the sorted order, so earlier
        // removals cannot shift indexes still waiting to be used.
        if (!removed.isEmpty()) {
            // 索引排序后移除元素
            Collections.sort(removed, new IntegerValueComparator());
            for (Integer idx : removed) {
                source.remove(idx.intValue());
            }
        }

        return source;
    }

    // 合并两个json对象
    private ObjectNode mergeObjectNode(ObjectNode sourceNode, ObjectNode patchNode) {
        // Clear-add replaces every field of the source object with the patch's fields and then
        // drops the ACTION marker.
        if (hasClearAddAction(patchNode)) {
            sourceNode.removeAll();
            sourceNode.putAll(patchNode);
            sourceNode.remove(DiffConstants.ACTION);

            return sourceNode;
        }

        Iterator<Map.Entry<String, JsonNode>> patchFields = patchNode.fields();
        Map.Entry<String, JsonNode> entry = null;
        String key = null;
        JsonNode value = null, independent = null, sourceValue = null;

        while (patchFields.hasNext()) {
            entry = patchFields.next();

            key = entry.getKey();
            value = entry.getValue();
            sourceValue = sourceNode.get(key);
            independent = value.get(DiffConstants.INDEPENDENT);

            // An independent value replaces the source field whole, without recursion.
            if (independent != null && independent.booleanValue()) {
                sourceNode.put(key, value);
                continue;
            }

            // 源码为null，拷贝patch中节点
            if (sourceValue == null || sourceValue.isNull()) {
                // 跳过key为_inherit_或者内置属性key
                if (!DiffConstants.INHERIT.equals(key) && key.indexOf(DiffConstants.KEY_SEPARATOR) <= -1) {
                    // For a field the source lacks, the INHERIT marker and keys containing
                    // KEY_SEPARATOR are never copied. Arrays and objects are cleaned of patch-only
                    // markers before the patch node itself is inserted.
                    if (value.isArray()) {
                        checkArrayPatch(key, (ArrayNode) value);

                        sourceNode.put(key, value);
                    } else if (value.isObject()) {
                        // An object carrying INHERIT describes only changes to something that does
                        // not exist here, so it is skipped.
                        if (value.has(DiffConstants.INHERIT)) {
                            // patch包含_inherit_属性的对象，不拷贝
                            log.info("Object has inherit...");
                        } else {
                            checkObjectPatch(key, (ObjectNode) value);

                            sourceNode.put(key, value);
                        }
                    } else {
                        sourceNode.put(key, value);
                    }
                }
            } else if (value == null || value.isNull()) {
                // patch节点为null，移除
                sourceNode.remove(key);
            } else if (sourceValue.isArray()) {
                // Merged in place, so the return value is not needed. The patch value must be an
                // array whenever the source value is one.
                mergeArrayNode(key, (ArrayNode) sourceValue, (ArrayNode) value);
            } else if (sourceValue.isObject()) {
                this.mergeObjectNode((ObjectNode) sourceValue, (ObjectNode) value);
            } else {
                sourceNode.put(key, value);
            }

            // 条件规则节点，需要重新生成表达式
            if (isConditionRule(sourceValue) || isConditionRule(value)) {
                // Rebuilds the expression on the node now stored under the key. For a newly copied
                // field, that node is the patch node itself.
                regenerateExpression(sourceNode.get(key), value);
            }
        }

        return sourceNode;
    }

    // 检测数组差量对象中的节点
    private void checkArrayPatch(String key, ArrayNode patch) {
        // Strips patch-only markers from an array that is about to be inserted where the source
        // had none. Keyed lists drop entries marked INHERIT and entries whose action is anything
        // but clear-add.
        if (patch.size() == 0) {
            return;
        }

        if (BpmnDiffUtil.getListElementUniqueKey(key) != null) {
            Iterator<JsonNode> iter = patch.iterator();
            JsonNode node = null, action = null;
            while (iter.hasNext()) {
                node = iter.next();
                if (node.has(DiffConstants.INHERIT)) {
                    iter.remove();
                } else {
                    action = node.get(DiffConstants.ACTION);
                    if (action != null && !DiffConstants.ACTION_CLEAR_ADD.equals(action.textValue())) {
                        iter.remove();
                    }
                }
            }
        } else if (this.isBasicArray(patch)) {
            // In a basic array, entries with an action are dropped and value wrappers are
            // unwrapped and moved to the end. For example, one wrapper holding "x" becomes just
            // "x". Entries with neither field stay ahead of the unwrapped values.
            Iterator<JsonNode> iter = patch.iterator();
            JsonNode node = null;
            ArrayNode values = BpmnDiffUtil.createArrayNode();
            while (iter.hasNext()) {
                node = iter.next();
                if (node.has(DiffConstants.ACTION)) {
                    iter.remove();
                } else if (node.has(DiffConstants.KEY_VALUE)) {
                    // 将_value_添加至数组末尾
                    values.add(node.get(DiffConstants.KEY_VALUE));
                    iter.remove();
                }
            }

            patch.addAll(values);
        }
    }

    // 检测复合对象差量对象中的节点
    private void checkObjectPatch(String key, ObjectNode patch) {
        // Recurses through every nested object so arrays at any depth are cleaned. Each field name
        // is passed on as the list name used to look up unique keys.
        Iterator<String> iterator = patch.fieldNames();
        String name = null;
        JsonNode node = null;
        while (iterator.hasNext()) {
            name = iterator.next();
            node = patch.get(name);
            if (node.isArray()) {
                checkArrayPatch(name, (ArrayNode) node);
            } else if (node.isObject()) {
                checkObjectPatch(name, (ObjectNode) node);
            }
        }
    }

    // 重新生成表达式
    private void regenerateExpression(JsonNode sourceNode, JsonNode patchNode) {
        // Nothing happens for a missing or JSON-null node. The condition field must be an array
        // and the node must be an object. No conditions, or an empty list, gives an empty
        // expression.
        if (sourceNode != null && !sourceNode.isNull()) {
            ArrayNode conditions = (ArrayNode) sourceNode.get(DiffConstants.ITEM_CONDITION_ENTRY);
            if (conditions != null && conditions.size() > 0) {
                String condExpression = ConditionalRuleHelper.getConditionExpression(conditions);
                ((ObjectNode) sourceNode).put("expression", condExpression);
            } else {
                ((ObjectNode) sourceNode).put("expression", "");
            }

            return;
        }
    }

    // 是否为条件表达式节点
    private boolean isConditionRule(JsonNode node) {
        // A node counts as a condition rule only if it has both an expression field and the
        // condition-entry field.
        return node != null && node.has("expression") && node.has(DiffConstants.ITEM_CONDITION_ENTRY);
    }

    // 是否插件类条件规则：type属于条件规则类型
    private boolean isPluginConditionalRule(JsonNode node) {
        // Plugin rules are recognised by having both plugin and type, with type in the set from
        // ConditionalRuleType.getTypes.
        if (node != null && node.has("plugin") && node.has("type")
            && conditionTypes.contains(node.get("type").asText())) {
            return true;
        }

        return false;
    }

    @Override
    public IPatch<JsonNode> getPatch(JsonNode source, JsonNode target) {
        // Any failure while diffing is logged with its stack trace and rethrown as a KDException
        // carrying the generateDiffsError code and the cause's message.
        IDiffProcessor<JsonNode> processor = new JsonDiffProcessor();

        // 计算差量
        try {
            generateDiffs(processor, JsonPointer.empty(), source, target);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
            throw new KDException(WFErrorCode.generateDiffsError(), new Object[]{e.getMessage()});
        }

        return processor.getPatch();
    }

    /**
     * Checks run in this order: equal gives nothing; different node types give a replace, e.g.
     * text "1" against number 1; differing plain values give a replace. Containers go on to object
     * or array handling.
     */
    private void generateDiffs(IDiffProcessor<JsonNode> processor, JsonPointer pointer, JsonNode source,
        JsonNode target) {
        // 相同，不生成差量
        if (EQUIVALENCE.equivalent(source, target)) {
            return;
        }

        NodeType firstType = NodeType.getNodeType(source);
        NodeType secondType = NodeType.getNodeType(target);
        if (firstType != secondType) {
            // 类型不一致，Replace差量
            processor.valueReplaced(pointer, source, target);
            return;
        }

        if (!source.isContainerNode()) {
            // 为值节点，且值不一致，Replace差量
            processor.valueReplaced(pointer, source, target);
            return;
        }

        // A target object flagged independent is emitted whole as one add, with no field-level
        // diff.
        if (firstType == NodeType.OBJECT) {
            JsonNode independent = target.get(DiffConstants.INDEPENDENT);
            if (independent != null && independent.booleanValue()) {
                processor.valueAdded(pointer, target);
                return;
            }

            generateObjectDiffs(processor, pointer, (ObjectNode) source, (ObjectNode) target);
        } else if (source.size() > 0 && !source.get(0).isContainerNode() || target.size() > 0
            && !target.get(0).isContainerNode()) {
            // 基础数据数组
            generateSpecialDiffs(processor, pointer, (ArrayNode) source, (ArrayNode) target,
                DiffConstants.KEY_HASHCODE);
        } else {
            log.info(String.format("%s\u4e0d\u5c5e\u4e8e\u5904\u7406\u8303\u56f4\u5185\u7684\u6570\u7ec4\uff01", pointer));
        }
    }

    private void generateObjectDiffs(IDiffProcessor<JsonNode> processor, JsonPointer pointer, ObjectNode source,
        ObjectNode target) {
        // TreeSets sort the field names, so removals and then additions are emitted in
        // alphabetical order.
        Set<String> firstFields = Sets.newTreeSet(Sets.newHashSet(source.fieldNames()));
        Set<String> secondFields = Sets.newTreeSet(Sets.newHashSet(target.fieldNames()));

        // 记录是否有增删操作
        boolean numModify = false;

        for (String field : Sets.difference(firstFields, secondFields)) {
            processor.valueRemoved(pointer.append(field), source.get(field));
            numModify = true;
        }

        for (String field : Sets.difference(secondFields, firstFields)) {
            processor.valueAdded(pointer.append(field), target.get(field));
            numModify = true;
        }

        if (numModify) {
            // The parent list's name is the text after the last '/' of the parent pointer. It is
            // used to check whether this object is an element of a keyed list.
            String parent = pointer.parent().toString();
            parent = parent.substring(parent.lastIndexOf('/') + 1, parent.length());

            // 指定列表的元素对象有属性增删时，添加_inherit_标识
            boolean isSpecListElt = BpmnDiffUtil.getListElementUniqueKey(parent) != null;
            if (isSpecListElt) {
                // Marks an element diff as partial. On merge, an unmatched array entry or absent
                // object carrying this marker is not created.
                processor.valueAdded(pointer.append(DiffConstants.INHERIT), BpmnDiffUtil.INHERIT_TRUE);
            }
        }

        Sets.SetView<String> intersectFields = Sets.intersection(firstFields, secondFields);
        this.processIntersectionFields(processor, pointer, source, target, intersectFields);
    }

    // 处理相同属性名，但属性值不同的对象差量
    private void processIntersectionFields(IDiffProcessor<JsonNode> processor, JsonPointer pointer, ObjectNode source,
        ObjectNode target, Sets.SetView<String> intersectFields) {
        // 判断父级字段是否为指定列表
        String parent = pointer.parent().toString();
        parent = parent.substring(parent.lastIndexOf('/') + 1, parent.length());
        boolean isSpecListElt = BpmnDiffUtil.getListElementUniqueKey(parent) != null;

        // 处理intersectFields字段中不同的对象
        List<DiffOperation<JsonNode>> diffs = processor.getDiffOperations();
        int size = diffs.size();

        String uniqueKey = null;
        JsonNode src = null, tgt = null;
        for (String field : intersectFields) {
            // Style and bounds fields are never diffed.
            if ("style".equals(field) || "bounds".equals(field)) {
                continue;
            }
            uniqueKey = BpmnDiffUtil.getListElementUniqueKey(field);
            src = source.get(field);
            tgt = target.get(field);
            // Only a field with a registered unique key and arrays on both sides uses keyed
            // matching. Anything else goes through the generic diff.
            if (uniqueKey == null || !src.isArray() || !tgt.isArray()) {
                this.generateDiffs(processor, pointer.append(field), source.get(field), target.get(field));
            } else {
                this.generateSpecialDiffs(processor, pointer.append(field), (ArrayNode) src, (ArrayNode) tgt,
                    uniqueKey);
            }
        }

        // 指定列表的元素对象产生了差量时，添加_inherit_标识
        if (isSpecListElt && !intersectFields.isEmpty() && diffs.size() > size) {
            // Same partial-element marker as in generateObjectDiffs, added only when a shared
            // field actually changed.
            processor.valueAdded(pointer.append(DiffConstants.INHERIT), BpmnDiffUtil.INHERIT_TRUE);
        }

        // 条件规则对象、插件类条件规则对象产生了差量时，补充type和_inherit_
        if ((isConditionRule(source) || isPluginConditionalRule(source)) && diffs.size() > size) {
            // The rule's type is copied into the patch alongside INHERIT whenever a condition or
            // plugin rule changed.
            processor.valueAdded(pointer.append("type"), source.get("type"));
            processor.valueAdded(pointer.append(DiffConstants.INHERIT), BpmnDiffUtil.INHERIT_TRUE);
        }
    }

    // 两个按唯一标识匹配元素的数组的差量
    private void generateSpecialDiffs(IDiffProcessor<JsonNode> processor, JsonPointer pointer, ArrayNode source,
        ArrayNode target, String uniqueKey) {
        // Each element gets a key text, and the key-text sets of both sides are split into
        // removed, added and common elements. Duplicate key texts collapse to the last element on
        // each side.
        Map<String, JsonNode> sourceMap = new TreeMap<>(comparator);
        Map<String, JsonNode> targetMap = new TreeMap<>(comparator);
        Map<String, String> srcKeyMap = new HashMap<>();
        Map<String, String> tgtKeyMap = new HashMap<>();
        int firstSize = source.size();
        int secondSize = target.size();

        // A composite unique key lists several field names joined by KEY_SEPARATOR. The path then
        // uses the formatted key name from BpmnDiffUtil.
        String[] keys = uniqueKey.split(String.valueOf(DiffConstants.KEY_SEPARATOR));
        String fmtKey = BpmnDiffUtil.getFormatUniqueKey(uniqueKey);

        JsonNode node = null, temp = null;
        String text = null;
        StringBuilder id = null;

        for (int i = 0; i < firstSize; i++) {
            node = source.get(i);

            if (keys.length > 1) {
                // 复合式的key类型：根据若干唯一属性值的哈希码来生成key
                id = new StringBuilder();
                for (String key : keys) {
                    temp = node.get(key);
                    if (temp != null && !temp.isNull()) {
                        // The composite key text concatenates the String.hashCode of each present
                        // field's JSON text. Missing fields add nothing, so two elements differing
                        // only in absent fields share a key.
                        id.append(String.valueOf(temp).hashCode());
                    }
                }

                text = id.toString();
                srcKeyMap.put(text, fmtKey);
            } else if (!node.isContainerNode()) {
                // Plain values are keyed by node hash code. Here uniqueKey is the hash-code
                // constant passed by generateDiffs.
                text = String.valueOf(node.hashCode());
                srcKeyMap.put(text, uniqueKey);
            } else {
                temp = node.get(uniqueKey);
                if (temp == null) {
                    // An object element lacking its unique field aborts the diff, reporting the
                    // path, the element index and the key.
                    throw new WFException(
                        String.format(ResManager.loadKDString("%1$s%2$s\u5dee\u91cf\u8ba1\u7b97\u5931\u8d25\uff0c\u552f\u4e00\u6807\u8bc6\uff1a%3$s\u3002", "JsonDiff_2",
                            "bos-wf-engine", new Object[0]), pointer, i, uniqueKey));
                }

                text = temp.asText();
                srcKeyMap.put(text, uniqueKey);
            }

            sourceMap.put(text, node);
        }

        Map<String, Integer> tgtIndexMap = new HashMap<>(secondSize);
        for (int i = 0; i < secondSize; i++) {
            node = target.get(i);

            if (keys.length > 1) {
                // 复合式的key类型：根据若干唯一属性值的哈希码来生成key
                id = new StringBuilder();
                for (String key : keys) {
                    temp = node.get(key);
                    if (temp != null && !temp.isNull()) {
                        id.append(String.valueOf(temp).hashCode());
                    }
                }

                text = id.toString();
                tgtKeyMap.put(text, fmtKey);
            } else if (!node.isContainerNode()) {
                text = String.valueOf(node.hashCode());
                tgtKeyMap.put(text, uniqueKey);
            } else {
                temp = node.get(uniqueKey);
                if (temp == null) {
                    throw new WFException(
                        String.format(ResManager.loadKDString("%1$s%2$s\u5dee\u91cf\u8ba1\u7b97\u5931\u8d25\uff0c\u552f\u4e00\u6807\u8bc6\uff1a%3$s\u3002", "JsonDiff_2",
                            "bos-wf-engine", new Object[0]), pointer, i, uniqueKey));
                }

                text = temp.asText();
                tgtKeyMap.put(text, uniqueKey);
            }

            targetMap.put(text, node);
            // Keeps the target position so an added element is taken from the target array by its
            // index.
            tgtIndexMap.put(text, i);
        }

        for (String key : Sets.difference(sourceMap.keySet(), targetMap.keySet())) {
            processor.valueRemoved(pointer.append(String.format(FORMAT_TPL, srcKeyMap.get(key), key)),
                sourceMap.get(key));
        }

        for (String key : Sets.difference(targetMap.keySet(), sourceMap.keySet())) {
            processor.valueAdded(pointer.append(String.format(FORMAT_TPL, tgtKeyMap.get(key), key)),
                target.get(tgtIndexMap.get(key)));
        }

        // Elements present on both sides are diffed recursively under their "[name:value]" path
        // segment.
        for (String key : Sets.intersection(sourceMap.keySet(), targetMap.keySet())) {
            this.generateDiffs(processor, pointer.append(String.format(FORMAT_TPL, srcKeyMap.get(key), key)),
                sourceMap.get(key), targetMap.get(key));
        }
    }

}
