/*
 * Provides, for each list type ("handled" or "applyed"), a map from field keys to the column
 * expressions used in queries, plus the reverse map from expression back to key. init() builds all
 * four maps on the first request and stores them in static HashMaps. The "handled" map combines
 * fixed columns on alias "a" with business-mapping fields read from entity metadata, taking that
 * metadata from comment history or task history depending on configuration. The "applyed" map is
 * fixed.
 */
package kd.bos.workflow.engine.impl.persistence.separatestorage;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;

public class FieldNameAliasMapper {
    private static final String ENDTIME = "endtime";
    private static final String CREATEDATE = "createdate";
    private static final String SENDERNAME = "sendername";
    private static final String HANDLESTATE = "handlestate";
    private static final String SUBJECT = "subject";
    private static final String STARTNAME = "startname";
    private static final String ENTITYNAME = "entityname";
    private static final String BILLNO = "billno";
    private static final String PRESENTASSIGNEE = "presentassignee";
    private static final String B_FENTRABILLNAME = "b.fentrabillname";
    private static final String B_FSUBJECT = "b.FSUBJECT";
    private static final String PROANDVERSION = "proandversion";
    private static final String SUBJECTSHOW = "subjectshow";
    private static final String ENTRABILLNAMESHOW = "entrabillnameshow";

    /**
     * Outer key is the list type; an unknown type makes both getters return null.
     */
    private static Map<String, Map<String, String>> fieldNameAliasMap = new HashMap<>();
    private static Map<String, Map<String, String>> aliasFieldNameMap = new HashMap<>();


    public static Map<String, String> getFieldNameAliasMap(String type) {
        // init() fills both static maps in one call, so an empty map on either side builds both;
        // later calls reuse them without reading configuration again.
        if (WfUtils.isEmptyForMap(fieldNameAliasMap)) {
            init();
        }
        return fieldNameAliasMap.get(type);
    }

    public static Map<String, String> getAliasFieldNameMap(String type) {
        if (WfUtils.isEmptyForMap(aliasFieldNameMap)) {
            init();
        }
        return aliasFieldNameMap.get(type);
    }


    private static void init() {
        Map<String, String> handledFieldNameAliasMap = new HashMap<>();
        handledFieldNameAliasMap.put("id", "a.fid");
        handledFieldNameAliasMap.put(CREATEDATE, "a.fcreatedate");
        handledFieldNameAliasMap.put(ENDTIME, "a.fendtime");
        handledFieldNameAliasMap.put(BILLNO, "a.fbillno");
        handledFieldNameAliasMap.put("entitynumber", "a.FENTITYNUMBER");
        handledFieldNameAliasMap.put(SUBJECT, SUBJECT);
        handledFieldNameAliasMap.put(ENTITYNAME, ENTITYNAME);
        handledFieldNameAliasMap.put(STARTNAME, STARTNAME);
        handledFieldNameAliasMap.put(HANDLESTATE, "a.f" + HANDLESTATE);
        handledFieldNameAliasMap.put(SENDERNAME, SENDERNAME);
        handledFieldNameAliasMap.put("name", "name");
        handledFieldNameAliasMap.put("presentassignee", "a.fpresentassignee");
        // Only when both settings hold are end time taken from "a.ftime" and business fields from
        // "wf_hicomment" metadata; otherwise business fields come from "wf_hitaskinst". putAll
        // runs after the fixed entries, so a metadata field with the same key replaces the fixed
        // expression.
        if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            handledFieldNameAliasMap.put("endtime", "a.ftime");
            handledFieldNameAliasMap.putAll(getTaskBusinessSelectFields("wf_hicomment", "a", "f", "b"));
        } else {
            handledFieldNameAliasMap.putAll(getTaskBusinessSelectFields("wf_hitaskinst", "a", "f", "b"));
        }
        fieldNameAliasMap.put("handled", handledFieldNameAliasMap);
        // Turns a column expression back into its key, e.g. "a.fcreatedate" into "createdate";
        // keys mapped to themselves, such as "subject", map back unchanged.
        aliasFieldNameMap.put("handled", getExchangeKeyValueResult(handledFieldNameAliasMap));

        Map<String, String> applyedFieldNameAliasMap = new HashMap<>();
        applyedFieldNameAliasMap.put("id", "a.fid");
        applyedFieldNameAliasMap.put(CREATEDATE, "a.fcreatedate");
        applyedFieldNameAliasMap.put(ENDTIME, "a.fendtime");
        applyedFieldNameAliasMap.put("entitynumber", "a.FENTITYNUMBER");
        applyedFieldNameAliasMap.put(SUBJECTSHOW, B_FSUBJECT);
        applyedFieldNameAliasMap.put(ENTRABILLNAMESHOW, B_FENTRABILLNAME);
        applyedFieldNameAliasMap.put("handletime", "a.fduration");
        applyedFieldNameAliasMap.put(PROANDVERSION, "b.FNAME");
        applyedFieldNameAliasMap.put(BILLNO, "a.fbillno");
        fieldNameAliasMap.put("applyed", applyedFieldNameAliasMap);
        aliasFieldNameMap.put("applyed", getExchangeKeyValueResult(applyedFieldNameAliasMap));
    }

    /**
     * When two keys share a value, only one survives, and which one depends on HashMap iteration
     * order.
     */
    private static Map<String, String> getExchangeKeyValueResult(Map<String, String> sourceMap) {
        Map<String, String> targetMap = new HashMap<>(sourceMap.size());
        sourceMap.forEach((key, value) -> {
            String s = targetMap.put(value, key);
        });
        return targetMap;
    }

    /**
     * 获取实体中绑定流程任务业务字段的映射
     * key = 字段标识， value = 带表别名的字段别名
     */
    private static Map<String, String> getTaskBusinessSelectFields(String entityNumber, String tableAlias, String tableGroupAlias, String mulAlias) {
        // The table alias is the default; a MuliLangTextProp switches to the multilingual alias,
        // and a field with a table group switches to the group alias, which wins over the
        // multilingual one. With init()'s arguments, a plain field whose alias is fdesc becomes
        // "a.fdesc" and a grouped one "f.fdesc".
        Map<String, String> map = new HashMap<>();
        if (WfUtils.isNotEmpty(entityNumber)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            Boolean allowExtendTaskFields = WfConfigurationUtil.isAllowExtendTaskFields();
            for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
                // Extension fields count only when configuration allows extending task fields;
                // standard business-mapping fields are taken regardless.
                if (TaskExtendFieldUtil.isBusinessMappingField(entry.getValue()) || (allowExtendTaskFields && TaskExtendFieldUtil.isBusinessMappingExtField(entry.getValue()))) {
                    IDataEntityProperty property = entry.getValue();
                    String alias = tableAlias;
                    if (entry.getValue() instanceof MuliLangTextProp) {
                        alias = mulAlias;
                    }
                    if (entry.getValue().getTableGroup() != null) {
                        alias = tableGroupAlias;
                    }
                    // With the literals passed from init(), alias is never null, so the dotted
                    // form is used.
                    String field = alias != null ? (alias + "." + property.getAlias()) : property.getAlias();
                    map.put(entry.getKey(), field);
                }
            }
        }
        return map;
    }
}
