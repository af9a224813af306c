/*
 * Keeps a fixed registry of the entities whose rows can be compacted, keyed by entity number, and
 * answers lookups against it. The static block fills the map once when the class loads, with three
 * entries. Each entry names the property that receives the compacted result, the comma-separated
 * fields collected from rows, and the process instance id field. Both property lookups go through
 * getCompactConfig, so an empty or unregistered entity number yields null from all three lookups.
 */
package kd.bos.workflow.engine.impl.clean.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManagerImpl;

/**
 * 实体自动精简配置工厂
 */
public class EntityCompactConfigFactory {

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private EntityCompactConfigFactory() {}

    /**
     * Filled only by the static initializer. getCompactEntitys returns this same instance, so any
     * change a caller makes is seen by every later lookup.
     */
    private static final Map<String, EntityCompactConfigParam> compactEntityMap = new HashMap<>(16);

    static {
        // 实例跟踪表
        compactEntityMap.put("wf_hiactinst",
            new EntityCompactConfigParam("wf_hiactinst", HistoricProcCompactEntityImpl.ACTINFO,
                "id,processinstanceid,billno,businesskey,durationinmillis,targetelementid,createdate,calledprocessinstanceid,entitynumber,assigneeid,modifydate,activityname,executiontype,taskid,sourceelementid,realdurationinmillis,endtime,activitytype,parenttaskid,skipreason,activityid",
                "processInstanceId"));
        // 操作日志表
        compactEntityMap.put("wf_operationlog",
            new EntityCompactConfigParam("wf_operationlog", "operationlog",
                OperationLogEntityManagerImpl.SELECT_FIELDS, "procinstid"));
        // 处理人表
        compactEntityMap.put("wf_hiparticipant",
            new EntityCompactConfigParam("wf_hiparticipant", "hiparticipant",
                "id,type,userId,taskId,processInstanceId,processDefId,ownerId,transferOpinion,createDate,modifyDate,subscribesign,parenttaskid,endTime,durationInMillis,priority,username,compositetaskid,usernameformatter,delegateid,display,trustname,trustnameformat,currentsubject,readtime",
                "processInstanceId"));
    }

    /**
     * 根据实体标识获取实体的自动精简配置。
     * 
     * @param entityNumber 实体标识
     * @return 精简配置，实体标识为空或未配置时返回null
     */
    public static EntityCompactConfigParam getCompactConfig(String entityNumber) {
        // Stops before the map lookup when WfUtils.isEmpty reports the number empty.
        if (WfUtils.isEmpty(entityNumber)) {
            return null;
        }

        // An unregistered number also yields null. For example, "wf_job" is not a key, so
        // getCompactConfig("wf_job") returns null.
        return compactEntityMap.get(entityNumber);
    }

    /**
     * 根据实体标识获取实体某个关联字段相同的多行记录汇总后精简的字段集合。
     * 
     * @param entityNumber 实体标识
     * @return 字段集合，未配置时返回null
     */
    public static String getCollectPropertys(String entityNumber) {
        // For "wf_hiactinst" this returns the long comma-separated field list registered in the
        // static block.
        EntityCompactConfigParam config = getCompactConfig(entityNumber);
        if (config != null) {
            return config.getCollectPropertys();
        }

        return null;
    }

    /**
     * 根据实体标识获取实体的把某个关联字段相同的多行记录汇总后精简的字段名称。
     * 
     * @param entityNumber 实体标识
     * @return 字段名称，未配置时返回null
     */
    public static String getCompactPropertyName(String entityNumber) {
        // For "wf_operationlog" this returns "operationlog". For "wf_hiparticipant" it returns
        // "hiparticipant".
        EntityCompactConfigParam config = getCompactConfig(entityNumber);
        if (config != null) {
            return config.getCompactPropertyName();
        }

        return null;
    }

    /**
     * 获取所有需要支持自动精简的实体的配置参数。
     * 
     * @return 实体标识与配置参数的映射
     */
    public static Map<String, EntityCompactConfigParam> getCompactEntitys() {
        // Returns the live registry rather than a copy. Iterating it gives exactly the three
        // registered entries, in HashMap order.
        return compactEntityMap;
    }

}
