/*
 * Carries the state of one conversion run: the process number, the main entity's id, number and
 * name, and a cache of entity information keyed by entity number. Converters receive this context
 * in every convert call, so an entity number looked up once is served from the cache for the rest
 * of the run.
 */
package kd.bos.workflow.nocode.converter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityObjectReader;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.nocode.NoCodeEntityInfo;

/**
 * 转换过程上下文
 */
public class NoCodeJsonConvertContext {

    /** 流程编码 */
    private String procNumber;
    /** 主实体ID */
    private String entityId;
    /** 主实体编码 */
    private String entityNumber;
    /** 主实体名称 */
    private String entityName;
    /** key为实体编码，value为实体信息VO */
    private Map<String, NoCodeEntityInfo> entityMap = new HashMap<>();

    public String getProcNumber() {
        return procNumber;
    }

    public void setProcNumber(String procNumber) {
        this.procNumber = procNumber;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Empty numbers return null with no lookup. On a cache miss, the method loads dentityid and
     * name for that number from the entity object cache and stores the result, so a later call
     * with the same number returns the same object without reading again.
     */
    public NoCodeEntityInfo getEntityInfo(String number) {
        if (WfUtils.isEmpty(number)) {
            return null;
        }
        NoCodeEntityInfo entityInfo = entityMap.get(number);
        if (entityInfo == null) {
            Map<Object, DynamicObject> entityObjectMap = EntityObjectReader.loadEntityObjectsFromCache(
                Arrays.asList("dentityid", "name"), new String[] {number});
            DynamicObject entityObject = entityObjectMap.get(number);
            entityInfo = new NoCodeEntityInfo(entityObject.getString("dentityid"), number,
                entityObject.getString("name"));
            entityMap.put(number, entityInfo);
        }
        return entityInfo;
    }

}
