/*
 * Builds events from caller-supplied JSON, keeping only the fields the event definition marks for
 * pass-through. The input text is parsed, each object in it is walked with every configured dotted
 * path by the recursive convertItem, and the filtered objects are returned as a JSON array that
 * becomes the JsonEvent source. getVariableScope wraps the unfiltered payload JSON in an
 * EventModelVariableScope, and getEventBizKey gives one key per event number.
 */
package kd.bos.bec.engine.eventauxiliary;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import kd.bos.bec.engine.EventConstants;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.model.EventArgs;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 基于JSON结构数据的事件参数绑定处理类
 */
public class JsonEventAuxiliary extends DefaultEventAuxiliary {

    @Override
    public KDBizEvent createBizEvent(Map<String, Object> payload) {
        String jsonStr = (String) payload.get(EventConstants.EVENT_PARAMS_JSON);
        String eventNumber = (String) payload.get("eventNumber");
        String source = convertToJsonString(eventNumber, jsonStr);
        JsonEvent event = new JsonEvent(source);
        event.setEventNumber(eventNumber);
        return event;
    }

    @Override
    public KDBizEvent createBizEvent(Map<String, Object> payload, List<String> businesskeys, String json) {
        String eventNumber = (String) payload.get("eventNumber");
        // Takes the JSON from the json argument instead of the payload; the businesskeys argument
        // is not read.
        String source = convertToJsonString(eventNumber, json);
        JsonEvent event = new JsonEvent(source);
        event.setEventNumber(eventNumber);
        return event;
    }

    public String convertToJsonString(String eventNumber, String jsonStr) {
        // 需要透传的字段
        List<EventArgs> transferEventArgs = getTransferEventArgs(eventNumber);
        Object json = JSON.parse(jsonStr);

        JSONArray jsonArray = new JSONArray();

        // Each array element produces one output object, kept even when none of its paths matched,
        // so the output length equals the input length.
        if (json instanceof JSONArray) {
            JSONArray srcJsonArray = (JSONArray) json;
            for (int i = 0; i < srcJsonArray.size(); i++) {
                JSONObject objJson = new JSONObject();
                for (EventArgs e : transferEventArgs) {
                    String number = e.getConfignumber();
                    Queue<String> queue = new LinkedList<>();
                    for (String s : number.split("\\.")) {
                        queue.offer(s);
                    }
                    convertItem(objJson, queue, srcJsonArray.getJSONObject(i));
                }
                jsonArray.add(objJson);
            }

        } else if (json instanceof JSONObject) {
            JSONObject objJson = new JSONObject();
            for (EventArgs e : transferEventArgs) {
                String number = e.getConfignumber();
                Queue<String> queue = new LinkedList<>();
                for (String s : number.split("\\.")) {
                    queue.offer(s);
                }
                convertItem(objJson, queue, (JSONObject) json);
            }
            jsonArray.add(objJson);
        }
        return jsonArray.toJSONString();
    }

    private void convertItem(JSONObject base, Queue<String> structures, JSONObject srcJson) {

        String key = structures.poll();
        Object result = srcJson.get(key);
        // On the last segment the value is copied as found, whatever its type, including null for
        // a missing key.
        if (structures.isEmpty()) {
            base.put(key, result);
        } else {
            if (result instanceof JSONObject) {
                // Reuses the object created by an earlier path so that paths sharing a prefix,
                // like head.a and head.b, fill one nested object.
                JSONObject nextBase = base.getJSONObject(key);
                if (nextBase == null) {
                    nextBase = new JSONObject();
                    base.put(key, nextBase);
                }
                convertItem(nextBase, structures, (JSONObject) result);
            } else if (result instanceof JSONArray) {
                JSONArray resultArray = base.getJSONArray(key);
                if (resultArray == null) {
                    resultArray = new JSONArray();
                    base.put(key, resultArray);
                }
                JSONArray srcJa = (JSONArray) result;
                for (int i = 0; i < srcJa.size(); i++) {
                    // Every array element walks its own copy of the remaining segments; for
                    // items.sku on {"items":[{"sku":"a"},{"sku":"b"}]} the output is
                    // {"items":[{"sku":"a"},{"sku":"b"}]}, merged by index with other items paths.
                    Queue<String> queue = new LinkedList<>(structures);
                    JSONObject nextBase;
                    if (i > resultArray.size() - 1) {
                        nextBase = new JSONObject();
                        resultArray.add(nextBase);
                    } else {
                        nextBase = resultArray.getJSONObject(i);
                    }
                    convertItem(nextBase, queue, srcJa.getJSONObject(i));
                }
            } else {
                // Segments remain but the value is neither object nor array; a missing key reaches
                // here with null and has nothing to transfer, so it is skipped.
                if (result == null) {
                    return;
                }
                throw new KDException(WFErrorCode.eventArgsParseJsonError(), new Object[]{String.format(ResManager.loadKDString("当前结果类型“%1$s”无法向下获取值%2$s。", "JsonEventAuxiliary_0", "bos-wf-engine", new Object[0]), result.getClass(), structures)});
            }
        }
    }

    @Override
    public VariableScope getVariableScope(Map<String, Object> payload) {
        // The scope is built from the raw payload JSON, not from the filtered pass-through result.
        String json = (String) payload.get(EventConstants.EVENT_PARAMS_JSON);
        return new EventModelVariableScope(json);
    }

    @Override
    public String getEventBizKey(Map<String, Object> payload) {
        String eventNumber = (String) payload.get("eventNumber");
        // All events with the same number share one key, e.g. custom=evtA, whatever the payload
        // contents.
        return String.format("custom=%s", eventNumber);
    }
}
