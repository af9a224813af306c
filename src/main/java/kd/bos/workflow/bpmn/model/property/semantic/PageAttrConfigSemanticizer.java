/*
 * Renders a JSON list of page field attribute settings as text, one "field:flags;" entry per item.
 * convert deserializes the JSON into a list of maps. resolve normalizes each item, either a map or
 * a BillPageAttributeConfigEntity, into a map of field name, hide and modify, and getAliasByParams
 * appends that map's text. translate returns null.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;

public class PageAttrConfigSemanticizer implements Semanticizer {

    private String path;
    private static final String MODIFY = "modify";
    private static final String FIELDNAME = "fieldname";

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public PageAttrConfigSemanticizer(String path) {
        this.path = path;
    }

    @Override
    public String convert(String value, String elementType) {
        // The list is declared with String elements, but it is deserialized with Map.class as the
        // element type. resolve tests each element's runtime type with instanceof, so the declared
        // generic type is never relied on.
        List<String> fieldConfigs = SerializationUtils.fromJsonStringToList(value, Map.class);

        return resolve(fieldConfigs);
    }

    @Override
    public String translate(String prop) {
        return null;
    }

    /**
     * Input that is not a List returns null, and an empty list returns an empty string.
     */
    private String resolve(Object value) {
        if (value instanceof List) {
            StringBuilder alias = new StringBuilder();
            Map<String, Object> map = null;
            List list = (List)value;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof Map) {
                    map = getParamsByMap((Map<String, Object>)list.get(i));
                } else if (list.get(i) instanceof BillPageAttributeConfigEntity) {
                    map = getParamsByEntity(list.get(i));
                }
                if (map != null) {
                    getAliasByParams(alias, map);
                }
            }
            return alias.toString();
        }
        return null;
    }

    private Map<String, Object> getParamsByEntity(Object item) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (item instanceof BillPageAttributeConfigEntity) {
            BillPageAttributeConfigEntity entity = (BillPageAttributeConfigEntity)item;
            // 字段名
            map.put(FIELDNAME, entity.getFieldname());
            // 隐藏
            map.put(ManagementConstants.HIDE, entity.isHide());
            // 可修改
            map.put(MODIFY, entity.isModify());
        }
        return map;
    }

    /**
     * Normalizes a raw map. hide stays null when it is absent, and otherwise becomes true only for
     * a real Boolean true. modify becomes true only for a Boolean true, so {fieldname: "a", hide:
     * "true"} gives hide false and modify false.
     */
    private Map<String, Object> getParamsByMap(Map<String, Object> item) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(FIELDNAME, item.get(FIELDNAME));
        Object hide = item.get(ManagementConstants.HIDE);
        if (null != hide) {
            if (getBooleanValue(item.get(ManagementConstants.HIDE))) {
                map.put(ManagementConstants.HIDE, Boolean.TRUE);
            } else {
                map.put(ManagementConstants.HIDE, Boolean.FALSE);
            }
        } else {
            map.put(ManagementConstants.HIDE, null);
        }
        if (getBooleanValue(item.get(MODIFY))) {
            map.put(MODIFY, Boolean.TRUE);
        } else {
            map.put(MODIFY, Boolean.FALSE);
        }
        return map;
    }

    /**
     * Writes the field name and a colon, then the hide label when hide is true. A comma follows
     * only when both labels are present, then the modify label when modify is true, and finally
     * ';'. A field with hide true and modify true yields "f:" + hide label + "," + modify label +
     * ";", and a field with neither yields "f:;".
     */
    private StringBuilder getAliasByParams(StringBuilder alias, Map<String, Object> map) {
        alias.append(map.get(FIELDNAME)).append(':');
        Object hide = map.get(ManagementConstants.HIDE);
        boolean haveHideName = true;
        if (null != hide) {
            if ((Boolean)hide) {
                alias.append(ResManager.loadKDString("隐藏", "PageAttrConfigSemanticizer_0", "bos-wf-engine"));
            } else {
                haveHideName = false;
            }
        } else {
            haveHideName = false;
        }

        if ((Boolean)map.get(MODIFY)) {
            if (haveHideName) {
                alias.append(',');
            }
            alias.append(ResManager.loadKDString("可修改", "PageAttrConfigSemanticizer_1", "bos-wf-engine"));
        }
        alias.append(';');
        return alias;
    }

    /**
     * Only an actual Boolean counts. Strings, numbers and null all give false.
     */
    private boolean getBooleanValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean)value;
        }
        return false;
    }
}
