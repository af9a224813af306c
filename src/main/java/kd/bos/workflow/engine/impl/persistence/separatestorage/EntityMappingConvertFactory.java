/*
 * Maps the standard workflow history and job entity numbers and table names to their counterparts
 * for a separate storage key, such as the "nocode" copies. A lazily created singleton builds two
 * lookup maps once: one is keyed by entity number and one by table name, and both point at the
 * same EntityTableMappingModel for each entity. The one-argument converters read the storage key
 * that the current thread carries through ThreadTruck and pass it to the two-argument forms. Those
 * return the input unchanged unless separate storage is enabled in configuration and the key is
 * neither blank nor "original". Unregistered names, and keys with no mapping, also come back
 * unchanged.
 */
package kd.bos.workflow.engine.impl.persistence.separatestorage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

public class EntityMappingConvertFactory {

    /**
     * Created on the first call to get(); the lookup maps are filled in the constructor and
     * written nowhere else, so all callers share them.
     */
    private static EntityMappingConvertFactory instance;

    /**
     * Key is the standard entity number, e.g. "wf_hitaskinst"; the value holds the replacement
     * names for each storage key.
     */
    private Map<String, EntityTableMappingModel> entityNumberMap = new HashMap<String, EntityTableMappingModel>(16);

    /**
     * Key is the exact standard table name registered below, so "t_wf_hidynresource" matches while
     * "t_wf_hidynamicresource", built from the entity number, would not.
     */
    private Map<String, EntityTableMappingModel> tableNameMap = new HashMap<String, EntityTableMappingModel>(16);

    private EntityMappingConvertFactory() {
        initEntityMappingList();
    }

    /**
     * The first check skips the lock once the instance exists; the second check, inside the lock,
     * stops two threads that both saw null from each building one.
     */
    public static EntityMappingConvertFactory get() {
        if (instance != null) {
            return instance;
        }
        synchronized (EntityMappingConvertFactory.class) {
            if (instance == null) {
                instance = new EntityMappingConvertFactory();
            }
        }
        return instance;
    }

    public String convertEntityNumber(String entityNumber) {
        // When the thread carries no key, null is passed on and the two-argument form returns the
        // entity number as is.
        String separateStorageKey = (String) ThreadTruck.get("separateStorageKey");
        return convertEntityNumber(entityNumber, separateStorageKey);
    }

    public String convertEntityNumber(String entityNumber, String separateStorageKey) {
        // Three early exits keep the standard name: separate storage disabled, no key, or the
        // "original" key, which stands for the standard storage itself.
        if (!WfConfigurationUtil.enableSeparateStorage() || StringUtils.isBlank(separateStorageKey) || SeparateStorageType.ORIGINAL.getKey().equals(separateStorageKey)) {
            return entityNumber;
        }
        EntityTableMappingModel model = entityNumberMap.get(entityNumber);
        if (model != null) {
            Map<String, String> sEntityNumberMap = model.getSeparateEntityNumberMap();
            if (WfUtils.isNotEmptyForMap(sEntityNumberMap)) {
                // Example: "wf_hitaskinst" with key "nocode" yields "wf_nocode_hitaskinst". A key
                // with no entry gives null from the lookup, and then the standard number is
                // returned.
                return StringUtils.isNotBlank(sEntityNumberMap.get(separateStorageKey)) ? sEntityNumberMap.get(separateStorageKey) : entityNumber;
            }
        }
        return entityNumber;
    }

    /**
     * Same flow as convertEntityNumber, but it looks up by table name and reads the model's
     * table-name map.
     */
    public String convertTableName(String tableName) {
        String separateStorageKey = (String) ThreadTruck.get("separateStorageKey");
        return convertTableName(tableName, separateStorageKey);
    }

    public String convertTableName(String tableName, String separateStorageKey) {
        if (!WfConfigurationUtil.enableSeparateStorage() || StringUtils.isBlank(separateStorageKey) || SeparateStorageType.ORIGINAL.getKey().equals(separateStorageKey)) {
            return tableName;
        }
        EntityTableMappingModel model = tableNameMap.get(tableName);
        if (model != null) {
            Map<String, String> sTableNameMap = model.getSeparateTableNameMap();
            if (WfUtils.isNotEmptyForMap(sTableNameMap)) {
                // Example: "t_wf_taskjob" with key "nocode" yields "t_wf_nocode_taskjob"; a blank
                // mapped value also falls back to the input.
                return StringUtils.isNotBlank(sTableNameMap.get(separateStorageKey)) ? sTableNameMap.get(separateStorageKey) : tableName;
            }
        }
        return tableName;
    }

    /**
     * Adds one entry for each storage key that applies now: only the thread's key when it is a
     * known one, otherwise every key of SeparateStorageType. Example with no thread key and
     * separate storage enabled: "wf_hiprocinst" gives {"original"="wf_hiprocinst",
     * "nocode"="wf_nocode_hiprocinst"}; with separate storage disabled, both values are
     * "wf_hiprocinst".
     */
    public Map<String, String> getAllConvertedEntityNumber(String entityNumber) {
        Map<String, String> result = new HashMap<String, String>();
        List<String> storageKeys = SeparateStorageUtil.getSeparateStorageKeys();
        storageKeys.forEach(key -> {
            String s = result.put(key, convertEntityNumber(entityNumber, key));
        });
        return result;
    }

    /**
     * Registers each of the nine entities the same way. A one-entry map sends the "nocode" key to
     * the replacement entity number and another sends it to the replacement table name. One model
     * is built from both maps and stored under its entity number and under its table name. A
     * storage key with no entry here makes conversions return the standard name.
     */
    private void initEntityMappingList() {

        Map<String, String> hiProcInstEntityNumberMap = new HashMap<String, String>(1);
        hiProcInstEntityNumberMap.put(SeparateStorageType.NOCODE.getKey(), "wf_nocode_hiprocinst");
        Map<String, String> hiProcInstTableNameMap = new HashMap<String, String>(1);
        hiProcInstTableNameMap.put(SeparateStorageType.NOCODE.getKey(), "t_wf_nocode_hiprocinst");
        EntityTableMappingModel hiProcInstMappingModel = new EntityTableMappingModel("wf_hiprocinst", "t_wf_hiprocinst", hiProcInstEntityNumberMap, hiProcInstTableNameMap);
        entityNumberMap.put("wf_hiprocinst", hiProcInstMappingModel);
        tableNameMap.put("t_wf_hiprocinst", hiProcInstMappingModel);

        Map<String, String> hiTaskInstEntityNumberMap = new HashMap<String, String>(1);
        hiTaskInstEntityNumberMap.put(SeparateStorageType.NOCODE.getKey(), "wf_nocode_hitaskinst");
        Map<String, String> hiTaskInstTableNameMap = new HashMap<String, String>(1);
        hiTaskInstTableNameMap.put(SeparateStorageType.NOCODE.getKey(), "t_wf_nocode_hitaskinst");
        EntityTableMappingModel hiTaskInstMappingModel = new EntityTableMappingModel("wf_hitaskinst", "t_wf_hitaskinst", hiTaskInstEntityNumberMap, hiTaskInstTableNameMap);
        entityNumberMap.put("wf_hitaskinst", hiTaskInstMappingModel);
        tableNameMap.put("t_wf_hitaskinst", hiTaskInstMappingModel);

        Map<String, String> hiActInstEntityNumberMap = new HashMap<String, String>(1);
        hiActInstEntityNumberMap.put(SeparateStorageType.NOCODE.getKey(), "wf_nocode_hiactinst");
        Map<String, String> hiActInstTableNameMap = new HashMap<String, String>(1);
        hiActInstTableNameMap.put(SeparateStorageType.NOCODE.getKey(), "t_wf_nocode_hiactinst");
        EntityTableMappingModel hiActInstMappingModel = new EntityTableMappingModel("wf_hiactinst", "t_wf_hiactinst", hiActInstEntityNumberMap, hiActInstTableNameMap);
        entityNumberMap.put("wf_hiactinst", hiActInstMappingModel);
        tableNameMap.put("t_wf_hiactinst", hiActInstMappingModel);

        Map<String, String> hiIdentityLinkEntityNumberMap = new HashMap<String, String>(1);
        hiIdentityLinkEntityNumberMap.put(SeparateStorageType.NOCODE.getKey(), "wf_nocode_hiparticipant");
        Map<String, String> hiIdentityLinkTableNameMap = new HashMap<String, String>(1);
        hiIdentityLinkTableNameMap.put(SeparateStorageType.NOCODE.getKey(), "t_wf_nocode_hiparticipant");
        EntityTableMappingModel hiIdentityLinkMappingModel = new EntityTableMappingModel("wf_hiparticipant", "t_wf_hiparticipant", hiIdentityLinkEntityNumberMap, hiIdentityLinkTableNameMap);
        entityNumberMap.put("wf_hiparticipant", hiIdentityLinkMappingModel);
        tableNameMap.put("t_wf_hiparticipant", hiIdentityLinkMappingModel);

        Map<String, String> hiVarInstEntityNumberMap = new HashMap<String, String>(1);
        hiVarInstEntityNumberMap.put(SeparateStorageType.NOCODE.getKey(), "wf_nocode_hivarinst");
        Map<String, String> hiVarInstTableNameMap = new HashMap<String, String>(1);
        hiVarInstTableNameMap.put(SeparateStorageType.NOCODE.getKey(), "t_wf_nocode_hivarinst");
        EntityTableMappingModel hiVarInstMappingModel = new EntityTableMappingModel("wf_hivarinst", "t_wf_hivarinst", hiVarInstEntityNumberMap, hiVarInstTableNameMap);
        entityNumberMap.put("wf_hivarinst", hiVarInstMappingModel);
        tableNameMap.put("t_wf_hivarinst", hiVarInstMappingModel);

        Map<String, String> hiUserActInstEntityNumberMap = new HashMap<String, String>(1);
        hiUserActInstEntityNumberMap.put(SeparateStorageType.NOCODE.getKey(), "wf_nocode_hiuseractinst");
        Map<String, String> hiUserActInstTableNameMap = new HashMap<String, String>(1);
        hiUserActInstTableNameMap.put(SeparateStorageType.NOCODE.getKey(), "t_wf_nocode_hiuseractinst");
        EntityTableMappingModel hiUserActInstMappingModel = new EntityTableMappingModel("wf_hiuseractinst", "t_wf_hiuseractinst", hiUserActInstEntityNumberMap, hiUserActInstTableNameMap);
        entityNumberMap.put("wf_hiuseractinst", hiUserActInstMappingModel);
        tableNameMap.put("t_wf_hiuseractinst", hiUserActInstMappingModel);

        Map<String, String> commentEntityNumberMap = new HashMap<String, String>(1);
        commentEntityNumberMap.put(SeparateStorageType.NOCODE.getKey(), "wf_nocode_hicomment");
        Map<String, String> commentEntityTableNameMap = new HashMap<String, String>(1);
        commentEntityTableNameMap.put(SeparateStorageType.NOCODE.getKey(), "t_wf_nocode_hicomment");
        EntityTableMappingModel commentEntityMappingModel = new EntityTableMappingModel("wf_hicomment", "t_wf_hicomment", commentEntityNumberMap, commentEntityTableNameMap);
        entityNumberMap.put("wf_hicomment", commentEntityMappingModel);
        tableNameMap.put("t_wf_hicomment", commentEntityMappingModel);

        Map<String, String> hiDynResourceEntityNumberMap = new HashMap<String, String>(1);
        hiDynResourceEntityNumberMap.put(SeparateStorageType.NOCODE.getKey(), "wf_nocode_hidynresource");
        Map<String, String> hiDynResourceTableNameMap = new HashMap<String, String>(1);
        hiDynResourceTableNameMap.put(SeparateStorageType.NOCODE.getKey(), "t_wf_nocode_hidynresource");
        // Here the entity number and table name differ in stem ("hidynamicresource" versus
        // "hidynresource"), so neither key can be derived from the other.
        EntityTableMappingModel hiDynResourceMappingModel = new EntityTableMappingModel("wf_hidynamicresource", "t_wf_hidynresource", hiDynResourceEntityNumberMap, hiDynResourceTableNameMap);
        entityNumberMap.put("wf_hidynamicresource", hiDynResourceMappingModel);
        tableNameMap.put("t_wf_hidynresource", hiDynResourceMappingModel);

        Map<String, String> taskJobEntityNumberMap = new HashMap<String, String>(1);
        taskJobEntityNumberMap.put(SeparateStorageType.NOCODE.getKey(), "wf_nocode_taskjob");
        Map<String, String> taskJobTableNameMap = new HashMap<String, String>(1);
        taskJobTableNameMap.put(SeparateStorageType.NOCODE.getKey(), "t_wf_nocode_taskjob");
        EntityTableMappingModel taskJobMappingModel = new EntityTableMappingModel("wf_taskjob", "t_wf_taskjob", taskJobEntityNumberMap, taskJobTableNameMap);
        entityNumberMap.put("wf_taskjob", taskJobMappingModel);
        tableNameMap.put("t_wf_taskjob", taskJobMappingModel);
    }
}
