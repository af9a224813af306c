/*
 * Builds entity-based business events: for a list of bill keys it loads the bills and copies into
 * JSON only the fields the event definition marks for pass-through. createBizEvent reads the
 * event, entity and operation from the payload, and convertToJsonString loads the bills and hands
 * each dotted field path to the recursive convertItem, which walks nested entities and entry
 * collections. The resulting JSON array becomes the EntityEvent source. getVariableScope and
 * getEventBizKey derive a variable scope and a deduplication-style key from the same payload
 * fields.
 */
package kd.bos.bec.engine.eventauxiliary;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import kd.bos.bec.engine.EventConstants;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.EventArgs;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 基于实体事件参数转换和事件参数绑定处理类
 */
public class EntityEventAuxiliary extends DefaultEventAuxiliary {

    /**
     * The payload must hold a non-null key list under the business-keys parameter, because
     * convertToJsonString reads its size.
     */
    @Override
    public KDBizEvent createBizEvent(Map<String, Object> payload) {

        // 事件编码
        String eventNumber = (String) payload.get("eventNumber");
        // 实体编码
        String entityNumber = (String) payload.get("entityNumber");
        // 操作
        String operation = (String) payload.get("operation");
        // 单据id
        List<String> businesskeys = (List<String>) payload.get(EventConstants.EVENT_PARAMS_BUSINESSKEYS);

        String srcJson = convertToJsonString(eventNumber, entityNumber, businesskeys);

        EntityEvent event = new EntityEvent(srcJson);
        event.setBusinesskeys(businesskeys);
        event.setEntityNumber(entityNumber);
        event.setEventNumber(eventNumber);
        event.setOperation(operation);

        return event;
    }

    /**
     * 创建事件，单据id由参数传入
     */
    @Override
    public KDBizEvent createBizEvent(Map<String, Object> payload, List<String> businesskeys, String json) {
        // 事件编码
        String eventNumber = (String) payload.get("eventNumber");
        // 实体编码
        String entityNumber = (String) payload.get("entityNumber");
        // 操作
        String operation = (String) payload.get("operation");

        String srcJson = convertToJsonString(eventNumber, entityNumber, businesskeys);

        EntityEvent event = new EntityEvent(srcJson);
        event.setBusinesskeys(businesskeys);
        event.setEntityNumber(entityNumber);
        event.setEventNumber(eventNumber);
        event.setOperation(operation);

        return event;
    }

    /**
     * 拼出事件的json数组
     */
    public String convertToJsonString(String eventNumber, String entityNumber, List<String> businesskeys) {
        // 获取需要透传的字段
        List<EventArgs> transferEventArgs = getTransferEventArgs(eventNumber);
        // One JSON object per loaded bill is collected here and serialized as the event source.
        JSONArray jsonArray = new JSONArray();
        // 组织加载数据的主键集合
        List<Object> bpks = new ArrayList<>(businesskeys.size());
        ISimpleProperty prop = EntityMetadataCache.getDataEntityType(entityNumber).getPrimaryKey();
        // Keys arrive as strings and are converted to the entity's primary-key type before
        // loading; with a Long key, a non-numeric entry makes Long.valueOf throw
        // NumberFormatException.
        if (prop instanceof LongProp) { // 主键为Long的集合实体
            for (String itm : businesskeys) {
                bpks.add(Long.valueOf(itm));
            }
        } else {
            for (String itm : businesskeys) { // 主键为String的集合实体
                bpks.add(String.valueOf(itm));
            }
        }
        // 加载基于主键和实体的单据数据
        DynamicObject[] bills = BusinessDataServiceHelper.load(bpks.toArray(), EntityMetadataCache.getDataEntityType(entityNumber));

        for (DynamicObject obj : bills) {
            JSONObject objJson = new JSONObject();
            for (EventArgs e : transferEventArgs) {
                String number = e.getConfignumber();
                Queue<String> queue = new LinkedList<>();
                // A path such as entry.material.name becomes the queue [entry, material, name],
                // which convertItem consumes one segment per level.
                for (String s : number.split("\\.")) {
                    queue.offer(s);
                }
                convertItem(objJson, queue, obj);
            }
            // Bills that yielded no transferred field are left out, so the array can be shorter
            // than the key list; the rest are tagged with their primary key.
            if (!objJson.isEmpty()) {
                objJson.put("businesskey", obj.getPkValue());
                jsonArray.add(objJson);
            }

        }

        return jsonArray.toJSONString();
    }

    /**
     * 只有需要透传的字段才要取,肯定有一个确定的字段,所以queue不用判空
     */
    private void convertItem(JSONObject base, Queue<String> structures, DynamicObject obj) {

        // The queue is shared with the caller and shrinks by one segment per call, so the
        // remaining segments describe what is still to be walked below this value.
        String key = structures.poll();
        Object result = obj.get(key);

        if (result instanceof DynamicObjectCollection) {
            if (structures.isEmpty()) {
                // When the path ends on a collection or entity, the whole value is serialized
                // through the platform serializer and stored as parsed JSON.
                base.put(key, JSON.parse(SerializationUtils.toJsonString(result)));
            } else {
                // Reuses an array already created by an earlier path so that rows merge by index:
                // paths entry.qty and entry.price give entry:[{qty,price},...] rather than two
                // separate arrays.
                JSONArray nextBase = base.getJSONArray(key);
                if (nextBase == null) {
                    nextBase = new JSONArray();
                    base.put(key, nextBase);
                }

                DynamicObjectCollection col = (DynamicObjectCollection) result;
                for (int i = 0; i < col.size(); i++) {
                    // Each row gets its own copy of the remaining segments, because the recursive
                    // call consumes the queue and every row must walk the same sub-path.
                    Queue<String> queue = new LinkedList<>(structures);
                    JSONObject jsonItem;
                    if (i > nextBase.size() - 1) {
                        jsonItem = new JSONObject();
                        nextBase.add(jsonItem);
                    } else {
                        jsonItem = nextBase.getJSONObject(i);
                    }
                    convertItem(jsonItem, queue, col.get(i));
                }
            }
        } else if (result instanceof DynamicObject) {
            if (structures.isEmpty()) {
                base.put(key, JSON.parse(SerializationUtils.toJsonString(result)));
            } else {
                JSONObject nextBase = base.getJSONObject(key);
                if (nextBase == null) {
                    nextBase = new JSONObject();
                    base.put(key, nextBase);
                }
                // A single nested entity walks on with the same queue; no copy is needed since
                // only one branch follows.
                convertItem(nextBase, structures, (DynamicObject) result);
            }
        } else {
            // A plain value cannot be walked further; a null value with segments left has
            // nothing to transfer and is skipped.
            if (result == null && !structures.isEmpty()) {
                return;
            }
            if (!structures.isEmpty()) {
                // A plain non-null value cannot be navigated into, so a path that continues past
                // it is a configuration error reported with the value's class and the unused
                // segments.
                throw new KDException(WFErrorCode.eventArgsParseJsonError(), new Object[]{String.format(ResManager.loadKDString("当前结果类型“%1$s”无法获取值“%2$s”。", "EntityEventAuxiliary_0", "bos-wf-engine", new Object[0]), result.getClass(), structures)});
            }
            base.put(key, result);
        }
    }

    @Override
    public VariableScope getVariableScope(Map<String, Object> payload) {
        // 实体编码
        String entityNumber = (String) payload.get("entityNumber");
        // 单据id
        List<String> businesskeys = (List<String>) payload.get(EventConstants.EVENT_PARAMS_BUSINESSKEYS);
        // A variable scope bound to one bill is only possible for exactly one key; otherwise null
        // is returned. The key list must be non-null.
        if (businesskeys.size() == 1) {
            return new BusinessModelVariableScope(businesskeys.get(0), entityNumber);
        } else {
            return null;
        }
    }

    @Override
    public String getEventBizKey(Map<String, Object> payload) {
        // 事件编码
        String eventNumber = (String) payload.get("eventNumber");
        // 实体编码
        String entityNumber = (String) payload.get("entityNumber");
        // 操作
        String operation = (String) payload.get("operation");
        // 单据id
        List<String> businesskeys = (List<String>) payload.get(EventConstants.EVENT_PARAMS_BUSINESSKEYS);
        // Without exactly one key the key covers the whole operation, e.g. evtA=bd_bill.save; with
        // the single key "1" it becomes evtA=bd_bill.49.save, since "1".hashCode() is 49.
        if (businesskeys == null || businesskeys.size() != 1) {
            return String.format("%s=%s.%s", eventNumber, entityNumber, operation);
        }
        String businesskey = businesskeys.get(0);
        return String.format("%s=%s.%s.%s", eventNumber, entityNumber, businesskey.hashCode(), operation);
    }


}
