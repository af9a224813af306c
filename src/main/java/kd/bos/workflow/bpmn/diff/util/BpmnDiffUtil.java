/*
 * Static helpers around a JSON diff engine for workflow BPMN models. They compute a JsonPatch
 * between two JSON texts or trees, turn a patch into a plain JSON object, and apply a patch to a
 * model given in several input forms. A second group walks model JSON and assigns element ids to
 * arrays whose field is registered in arrKeys with the key id, drawing new ids from the ORM. All
 * helpers share one Jackson mapper, one ORM handle and the field-to-key table, set up when the
 * class loads.
 */
package kd.bos.workflow.bpmn.diff.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.workflow.bpmn.diff.DiffConstants;
import kd.bos.workflow.bpmn.diff.IDiff;
import kd.bos.workflow.bpmn.diff.enumeration.DiffType;
import kd.bos.workflow.bpmn.diff.factory.DiffFactory;
import kd.bos.workflow.bpmn.diff.patch.JsonPatch;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

import org.apache.log4j.Logger;

public class BpmnDiffUtil {

    private static Logger log = Logger.getLogger(BpmnDiffUtil.class);

    /**
     * Shared mapper used for every parse and for creating empty nodes.
     */
    private static final ObjectMapper MAPPER = JacksonUtils.newMapper();

    private static final String ARRKEY_ID = "id";

    /**
     * ORM handle, used here only to generate new long ids.
     */
    private static final ORM orm = ORM.create();

    /**
     * Maps an array-valued field name to the property that identifies its elements; for a field
     * absent here getListElementUniqueKey returns null and the array is treated as a plain one.
     */
    private static final Map<String, String> arrKeys = new HashMap<>();

    /**
     * Element type of the entry collection of the wf_conditionalrule entity, resolved once at
     * class load; condition entry ids are generated against it, and a failure in this lookup fails
     * class initialisation.
     */
    private static final DynamicObjectType conditionType = new DynamicObject(EntityMetadataCache.getDataEntityType("wf_conditionalrule"))
            .getDynamicObjectCollection("entryentity").getDynamicObjectType();

    static {
        // Shape children and outgoing links are keyed by the resource id, reject options by
        // itemId, and every other listed array by id; only the id-keyed arrays get generated ids
        // below.
        arrKeys.put(DiffConstants.ITEM_CHILDSHAPES, DiffConstants.RESOURCE_ID);
        arrKeys.put(DiffConstants.ITEM_OUTGOING, DiffConstants.RESOURCE_ID);
        arrKeys.put(DiffConstants.ITEM_OPTIONALOPERATIONS, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_OPTIONALDECISIONITEMS, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_DECISIONOPTIONS, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_REJECTOPTIONS, "itemId");
        arrKeys.put(DiffConstants.ITEM_PARTICIPANT, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_CONDITION_ENTRY, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_EXECUTIONLISTENERS, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_TASKLISTENERS, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_VARIABLES, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_STARTITEMS, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_EVENTPARAMS, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_CUSTOMPARAMS, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_RPAPROCPARAMS, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_INMSG, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_OUTMSG, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_RECEIVER, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_TIMECONTROLS, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_INPARAMETERS, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_EXTENDBTNS, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_AUDITPOINTS, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_BILLSUBJECT, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_AUDITCOMMENTS, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_BILLEXCEPTIONOP, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_PAGEATTRCONFIG, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_MOBILEPAGEATTRCONFIG, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_PARTICIPANTALLOW, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_PARTICIPANTBLACKLIST, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_PAGEPARAMETER, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_ADVAPPSCHEMES, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_OPERATIONS, ARRKEY_ID);
        arrKeys.put(DiffConstants.ITEM_BACKSET, ARRKEY_ID);
    }

    /**
     * 将 patch 转为 JsonNode
     */
    public static JsonNode getBpmnPatch(JsonPatch patch) {
        // The patch is applied to an empty object, so the result holds only what the patch itself
        // writes; any failure is logged with its stack trace and rethrown as a KDException.
        ObjectNode ret = MAPPER.createObjectNode();
        try {
            patch.apply(ret);
        } catch (Exception e) {
            log.error(String.format("JsonPatch转JsonNode失败！原因：%s", WfUtils.getExceptionStacktrace(e)));
            throw new KDException(WFErrorCode.jsonPatchToBpmnPatchError(), new Object[] {e.getMessage()});
        }
        return ret;
    }

    /**
     * 获取 json diff patch
     */
    public static JsonPatch getJsonDiffPatch(String src, String tgt) {
        JsonNode source = null;
        JsonNode target = null;
        // Without a source JSON (e.g. no earlier model handed to the change log) there is nothing
        // to compare, and the patch is empty.
        if (src == null) {
            return diffJson(source, target);
        }
        try {
            // On a parse failure the error is logged and rethrown, so no diff is computed.
            source = MAPPER.readTree(src);
            target = MAPPER.readTree(tgt);
        } catch (Exception e) {
            log.error(String.format("字符串JSON转JsonNode失败！原因：%s", WfUtils.getExceptionStacktrace(e)));
            throw new KDException(WFErrorCode.mergeDiffsError(), new Object[] {e.getMessage()});
        }
        return diffJson(source, target);
    }
    /**
     * 计算patch
     */
    public static JsonPatch diffJson(JsonNode source, JsonNode target) {
        // The cast assumes the JSON diff returns a JsonPatch; either argument may arrive as null,
        // as getJsonDiffPatch passes when src is null.
        IDiff<JsonNode> diff = DiffFactory.getDiff(DiffType.JSON);
        return (JsonPatch) diff.getPatch(source, target);
    }

    /**
     * 计算两个JsonNode的差异，返回BPMN Patch
     */
    public static JsonNode getBpmnPatch(JsonNode source, JsonNode target) {
        JsonPatch patch = BpmnDiffUtil.diffJson(source, target);
        return BpmnDiffUtil.getBpmnPatch(patch);
    }

    /**
     * 含‘-’的键包装为 _key_ 形式
     */
    public static String getFormatUniqueKey(String key) {
        // Only keys that contain the separator character are wrapped by the template; any other
        // key, such as a plain id, comes back unchanged.
        if (key.indexOf(DiffConstants.KEY_SEPARATOR) > -1) {
            return String.format(DiffConstants.UNIQUE_KEY_TPL, key);
        }
        return key;
    }

    public static JsonNode applyPatch(JsonNode source, JsonNode patch) {
        // A null patch is a no-op that returns the same source instance; failures from the engine
        // are logged and wrapped in a KDException.
        if (null == patch) {
            return source;
        }

        try {
            IDiff<JsonNode> diff = DiffFactory.getDiff(DiffType.JSON);
            return diff.applyPatch(source, patch);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
            throw new KDException(WFErrorCode.mergeDiffsError(), new Object[] {e.getMessage()});
        }
    }

    public static JsonNode applyPatch(String source, String patch) {
        // Returns null, not the source, when either text fails WfUtils.isNotEmpty; the texts go
        // through getNode, which yields null rather than throwing on bad JSON.
        if (WfUtils.isNotEmpty(source) && WfUtils.isNotEmpty(patch)) {
            return applyPatch(getNode(source), getNode(patch));
        }
        return null;
    }

    public static JsonNode applyPatch(String source, JsonNode patch) {
        if (WfUtils.isNotEmpty(source) && null!=patch) {
            return applyPatch(getNode(source), patch);
        }
        return null;
    }

    public static JsonNode applyPatch(JsonNode source, String patch) {
        String temp = null;
        // A null, blank or {} patch returns the source unchanged without parsing; any other text
        // must parse, or the error is wrapped in a KDException.
        if (patch != null && !"".equals(temp = patch.trim()) && !"{}".equals(temp)) {
            JsonNode patchNode = null;
            try {
                patchNode = MAPPER.readTree(patch);
            } catch (Exception e) {
                log.error(WfUtils.getExceptionStacktrace(e));
                throw new KDException(WFErrorCode.mergeDiffsError(), new Object[] {e.getMessage()});
            }
            return applyPatch(source, patchNode);
        }
        return source;
    }

    public static JsonNode applyPatch(JsonNode source, InputStream patch) {
        JsonNode patchNode = null;
        try {
            patchNode = MAPPER.readTree(patch);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
            throw new KDException(WFErrorCode.mergeDiffsError(), new Object[] {e.getMessage()});
        }
        return applyPatch(source, patchNode);
    }


    /**
     * 产生唯一键值
     * @param fmtKey id,_id-type_, id(array)
     * @return 唯一键值
     */
    public static String createUniqueKeyValue(JsonNode jsonNode, String fmtKey) {
        // A node that is not an object is left alone and yields an empty string.
        String ret = "";
        if (jsonNode.isObject()) {
            ObjectNode node = (ObjectNode)jsonNode;
            ret = getUniqueKeyValue(node, fmtKey);
            // The computed value is written back onto the node under the formatted key itself, for
            // example under _id-type_.
            node.put(fmtKey, ret);
            return ret;
        }

        return ret;
    }

    public static String getUniqueKeyValue(JsonNode node, String fmtKey) {
        // Only templates of the form _word-word_ (one or more words joined by '-') are computed;
        // anything else is returned as given.
        if(!fmtKey.matches("_\\w+(\\-\\w+)*_")){
           return fmtKey;
        }

        // Every underscore is removed, inner ones too, and the rest is split on the key separator.
        // For example, _id-type_ gives id and type; for a node whose id is the number 5 and which
        // has no type, the text 5 hashes to 53, type is skipped, and the result is 53.
        String[] keys = fmtKey.replace("_", "").split(String.valueOf(DiffConstants.KEY_SEPARATOR));
        StringBuilder id = new StringBuilder();
        JsonNode temp = null;
        for (String key : keys) {
            temp = node.get(key);
            if (null==temp || temp.isNull()) {
                continue;
            }
            // The node's JSON text is hashed, so a text value is hashed with its quotes; hashes
            // are concatenated without a delimiter and may be negative.
            id.append(String.valueOf(temp).hashCode());
        }
        return id.toString();
    }

    /**
     * 获取数组类型属性的值唯一类型，为null说明不是数组类型属性
     */
    public static String getListElementUniqueKey(String key) {
        return arrKeys.get(key);
    }

    /**
     * 转JsonNode
     */
    public static JsonNode getNode(String content) {
        JsonNode node = null;
        try {
            // Bad or null content is logged and gives null instead of an exception, so callers
            // must handle a null node.
            node = MAPPER.readTree(content);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
        return node;
    }

    /**
     * 创建一个空的Json对象
     */
    public static ObjectNode createObjectNode() {
        return MAPPER.createObjectNode();
    }

    /**
     * 创建一个空的Json 数组
     */
    public static ArrayNode createArrayNode() {
        return MAPPER.createArrayNode();
    }

    /**
     * 获取数组类型属性字段的新id值
     * @param field 数组属性的字段名称
     */
    public static String getListElementId(String field) {
        String number = null;
        // Condition entries draw ids from the condition entry type, web and mobile page attribute
        // configs from the wf_billpageattrcfgmodel entity, and every other field from
        // wf_billdyninfomodel; each call generates one fresh id.
        switch (field) {
            case DiffConstants.ITEM_CONDITION_ENTRY:
                return String.valueOf(orm.genLongId(conditionType));
            case DiffConstants.ITEM_PAGEATTRCONFIG:
            case DiffConstants.ITEM_MOBILEPAGEATTRCONFIG:
                number = "wf_billpageattrcfgmodel";
                break;
            default:
                number = "wf_billdyninfomodel";
                break;
        }
        return String.valueOf(orm.genLongId(number));
    }

    public static List<String> getOrderedConditionEntityIds(int size) {
        List<String> ids = new ArrayList<>();
        if (size > 0) {
            // All ids come from one batch request, kept in the order the ORM returns them; a size
            // of zero or less gives an empty list.
            long[] itemIds = orm.genLongIds(conditionType, size);
            for (int i = 0; i < size; i++) {
                ids.add(String.valueOf(itemIds[i]));
            }
        }
        return ids;
    }

    /**
     * 为json中数组元素补全缺失的id值
     */
    public static String fixArrayElementId(String json) {
        try {
            // Text that does not parse or is not a JSON object is returned as given; otherwise ids
            // are filled in place and the tree is reserialised with toString.
            JsonNode jsonNode = getNode(json);
            int index = 0;
            if (null == jsonNode || !jsonNode.isObject()) {
                return json;
            }
            ObjectNode node = (ObjectNode)jsonNode;
            fixArrayElementId(node, index);
            return node.toString();
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
            throw new KDException(WFErrorCode.fixArrayElementIdError(), new Object[] {e.getMessage()});
        }
    }

    public static void fixArrayElementId(ObjectNode node, int index) {
        // Recurses depth-first through nested objects; arrays go to fixArrayNodeElementId, which
        // recurses back into their object elements, so arrays at any depth are reached.
        Iterator<Map.Entry<String, JsonNode>> iterator = node.fields();
        Map.Entry<String, JsonNode> entry = null;
        String field = null;
        JsonNode value = null;
        while (iterator.hasNext()) { //遍历子节点，如果有数组，就解决数组的问题
            entry = iterator.next();
            field = entry.getKey();
            value = entry.getValue();
            if (value.isArray()) {
                fixArrayNodeElementId(index, field, value);
            } else if (value.isObject()) {
                fixArrayElementId((ObjectNode)value, index);
            }
        }
    }

    /**
     * 修复数组节点元素id值
     * @param index 索引
     * @param field 字段
     * @param value 字段值
     */
    private static void fixArrayNodeElementId(int index, String field, JsonNode value) {
        ArrayNode array = (ArrayNode)value;
        // The field name decides the key: only arrays registered with the key id get ids filled,
        // while resource-id, itemId and unregistered arrays are only walked for nested arrays.
        String arrKey = getListElementUniqueKey(field);
        Iterator<JsonNode> arrIterator = array.elements();
        JsonNode child = null;
        if (ARRKEY_ID.equals(arrKey)) {
            JsonNode idNode = null;
            String id = null;
            while (arrIterator.hasNext()) {
                child = arrIterator.next();
                // A missing, blank or "0" id counts as absent and is replaced. Every element is
                // walked further, so nested arrays of elements that keep their id are fixed too.
                if (child.isObject() && ((idNode=child.get(ARRKEY_ID)) == null ||
                        "".equals(id = idNode.asText().trim()) || "0".equals(id))) {
                    ObjectNode objNode = (ObjectNode)child;
                    // The new id is a string made from an ORM long id; for example, an element
                    // {"id":"0"} in a registered array gets a new id, while {"id":"12"} keeps its
                    // value.
                    objNode.put(arrKey, getListElementId(field));
                }
                if (child.isObject()) {
                    fixArrayElementId((ObjectNode)child, index);
                }
            }
        } else {
            while (arrIterator.hasNext()) {
                child = arrIterator.next();
                if (child.isObject()) {
                    fixArrayElementId((ObjectNode)child, index);
                }
            }
        }
    }

    /**
     * Unlike fixArrayElementId, this replaces every id in id-keyed arrays, not only missing ones,
     * working in place on the fastjson tree and returning the same object; null or empty input
     * comes back as is.
     */
    public static JSONObject regenerateListPropertyId(JSONObject properties) {
        if (null==properties || properties.isEmpty()) {
            return properties;
        }
        Set<String> keys = properties.keySet();
        for (String key : keys) {
            Object value = properties.get(key);
            if (value instanceof JSONArray) {
                regenerateArrayNodePropertyId(key, value);
            } else if (value instanceof JSONObject) {
                regenerateListPropertyId((JSONObject)value);
            }
        }
        return properties;
    }

    private static void regenerateArrayNodePropertyId(String key, Object value) {
        // Non-object elements are skipped; each object element is searched for nested arrays after
        // its own id is replaced, so arrays at any depth get new ids.
        String arrKey = getListElementUniqueKey(key);
        JSONArray array = (JSONArray)value;
        int size = array.size();
        for (int i = 0; i < size; i++) {
            Object val = array.get(i);
            if (val instanceof JSONObject) {
                JSONObject object = (JSONObject)val;
                // Built-in custom parameters keep their ids; every other object in an id-keyed
                // array gets a fresh one.
                if (ARRKEY_ID.equals(arrKey) && !isSpecialData(key, object)) {
                    object.put(arrKey, getListElementId(key));
                }
                regenerateListPropertyId(object);
            }
        }
    }

    /**
     * 自定义参数中的内置数据，其id不重新生成
     */
    private static boolean isSpecialData(String key, JSONObject object) {
        // Only a real Boolean true under builtin counts; the string "true" does not.
        return DiffConstants.ITEM_CUSTOMPARAMS.equals(key) && Boolean.TRUE.equals(object.get("builtin"));
    }

    /**
     * 值为 true 的 JsonNode
     */
    public static final JsonNode INHERIT_TRUE = BpmnDiffUtil.getNode(DiffConstants.VALUE_TRUE);

    /**
     * Map对象中添加一个特殊的标识属性，代表该属性是独立的
     */
    public static void markAsIndependent(Map<String, Object> properties) {
        // A null map is ignored; otherwise the INDEPENDENT flag is set to true, replacing any
        // earlier value.
        if (properties != null) {
            properties.put(DiffConstants.INDEPENDENT, true);
        }
    }
}
