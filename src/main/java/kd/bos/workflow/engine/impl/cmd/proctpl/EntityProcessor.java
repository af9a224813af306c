/*
 * Rewrites serialized process template data so that it refers to other entities, roles and
 * template ids. The constructor takes source-to-target maps for entity ids and role ids; when
 * entity pairs are given, it looks up the name and number of every source and target entity.
 * getReplacedData then swaps each source id, name and number for its target wherever it appears
 * quoted. addNullEntityIdRelation can add pairs whose target is empty, and the getters expose the
 * maps the replacements use.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;

public class EntityProcessor {

    private Map<String/* 源实体id */, String/* 目标实体id */> entityIdRelation = new HashMap<>();

    /**
     * Filled from the metadata query and by addNullEntityIdRelation; there the empty-string key
     * maps to "", so an empty target resolves to an empty name and number.
     */
    private Map<String/* 实体id */, String/* 实体名 */> entityIdNameMap = new HashMap<>();

    private Map<String/* 实体id */, String/* 实体number */> entityIdNumberMap = new HashMap<>();

    private Map<String/* 源角色id */, String/* 目标角色id */> roleIdRelation = new HashMap<>();

    private static final String TPL = "\"%s\"";

    /**
     * As a regex this matches an escaped quoted value such as \"id\", and as a replacement it
     * writes the same escaped form, since each doubled backslash stands for one literal backslash
     * in both.
     */
    private static final String SLASHTPL = "\\\\\"%s\\\\\"";

    private static final String SINGLEQUOTTPL = "'%s'";

    /** 日志对象 */
    private Log log = LogFactory.getLog(this.getClass());

    /**
     * A null or empty map leaves the default empty map, so no replacement of that kind is made. A
     * given entity map is kept as passed, and addNullEntityIdRelation later puts entries into it.
     */
    public EntityProcessor(Map<String, String> entityIdRelation, Map<String, String> roleIdRelation) {
        if (entityIdRelation != null && !entityIdRelation.isEmpty()) {
            this.entityIdRelation = entityIdRelation;

            initEntityInfo();
        }

        if (roleIdRelation != null && !roleIdRelation.isEmpty()) {
            this.roleIdRelation = roleIdRelation;
        }
    }

    /**
     * 初始化实体信息
     */
    private void initEntityInfo() {
        // Source and target ids are queried together so both sides of each pair get a name and a
        // number.
        Set<String> entityIds = new HashSet<>(entityIdRelation.keySet());
        entityIds.addAll(entityIdRelation.values());
        QFilter[] filters = new QFilter[] {new QFilter("dentityid", "in", entityIds)};
        DynamicObjectCollection entities = QueryServiceHelper.query("bos_entityobject", "name,number,dentityid", filters);
        // With no rows, the name and number maps stay empty and only id replacements can happen.
        if (entities == null || entities.isEmpty()) {
            return;
        }

        int size = entities.size();
        entityIdNameMap = new HashMap<>(size);
        entityIdNumberMap = new HashMap<>(size);

        for (DynamicObject entity : entities) {
            String entityId = entity.getString("dentityid");
            String number = entity.getString("number");
            String name = entity.getString("name");

            entityIdNameMap.put(entityId, name);
            entityIdNumberMap.put(entityId, number);
        }
    }

    /**
     * 替换数据模板中的实体名称和实体id
     * 
     * @param data
     *            数据模板数据
     * @param id
     *            流程模板ID
     * @param newId
     *            新流程模板ID
     * @return 替换后的数据模板数据
     */
    public String getReplacedData(String data, Long id, Long newId) {
        // Every replacement uses String.replaceAll, so each value acts as a regex pattern. For
        // each pair the id is replaced before the name and number; then the template id, then the
        // roles.
        for (Map.Entry<String, String> entry : entityIdRelation.entrySet()) {
            String entityId = entry.getKey();
            String newEntityId = entry.getValue();

            String entityName = entityIdNameMap.get(entityId);
            String newEntityName = entityIdNameMap.get(newEntityId);

            String entityNumber = entityIdNumberMap.get(entityId);
            String newEntityNumber = entityIdNumberMap.get(newEntityId);

            if (WfUtils.isNotEmpty(entityId) && newEntityId != null) {
                // Only the quoted, escaped and single-quoted forms of the id are replaced, so other
                // text that merely contains the id is left alone.
                data = data.replaceAll(String.format(TPL, entityId), String.format(TPL, newEntityId));
                data = data.replaceAll(String.format(SLASHTPL, entityId), String.format(SLASHTPL, newEntityId));
                data = data.replaceAll(String.format(SINGLEQUOTTPL, entityId), String.format(SINGLEQUOTTPL, newEntityId));
            }

            // Names are replaced only in plain double-quoted form: with name A mapped to B, "A"
            // becomes "B" but \"A\" stays.
            if (WfUtils.isNotEmpty(entityName) && newEntityName != null) {
                data = data.replaceAll(String.format(TPL, entityName), String.format(TPL, newEntityName));
            }

            if (WfUtils.isNotEmpty(entityNumber) && newEntityNumber != null) {
                data = data.replaceAll(String.format(TPL, entityNumber), String.format(TPL, newEntityNumber));
                data = data.replaceAll(String.format(SLASHTPL, entityNumber), String.format(SLASHTPL, newEntityNumber));
                data = data.replaceAll(String.format(SINGLEQUOTTPL, entityNumber), String.format(SINGLEQUOTTPL, newEntityNumber));
            }
        }

        // Only the double-quoted form is replaced: with id 100 and newId 200, "100" becomes "200".
        if (WfUtils.isNotEmpty(id) && WfUtils.isNotEmpty(newId)) {
            data = data.replaceAll(String.format(TPL, id), String.format(TPL, newId));
        }

        for (Map.Entry<String, String> entry : roleIdRelation.entrySet()) {
            String roleId = entry.getKey();
            String newRoleId = entry.getValue();
            if (WfUtils.isNotEmpty(roleId) && WfUtils.isNotEmpty(newRoleId)) {
                // Escapes each plus sign so replaceAll matches it literally rather than as a
                // quantifier. Role ids are replaced only in double-quoted and escaped-quoted form.
                roleId = roleId.replaceAll("\\+", "\\\\+");
                data = data.replaceAll(String.format(TPL, roleId), String.format(TPL, newRoleId));
                data = data.replaceAll(String.format(SLASHTPL, roleId), String.format(SLASHTPL, newRoleId));
            }
        }

        return data;
    }

    /**
     * 获取替换后的数据模板数据
     * 
     * @param data
     *            数据模板数据
     * @param idMap
     *            ID替换关系: [原ID, 新ID]
     * @return 替换后的数据模板数据
     */
    public String getReplacedData(String data, Map<Long, Long> idMap) {
        // Pairs are applied one after another on the already changed text, each only in
        // double-quoted form.
        for (Map.Entry<Long, Long> entry : idMap.entrySet()) {
            Long id = entry.getKey();
            Long newId = entry.getValue();
            data = data.replaceAll(String.format(TPL, id), String.format(TPL, newId));
        }
        return data;
    }

    /**
     * 添加目标实体为空的实体ID关系
     * 
     * @param entityNumber
     *            实体number
     * @param entityId
     *            实体id
     */
    public void addNullEntityIdRelation(String entityNumber, String entityId) {
        // With an empty target, getReplacedData turns "id" into "", and because "" maps to "" in
        // both maps, the number and name become "" too. If the metadata lookup fails, the error is
        // logged and the entity keeps whatever name it already had.
        entityIdRelation.put(entityId, "");
        entityIdNumberMap.put(entityId, entityNumber);
        entityIdNumberMap.put("", "");
        entityIdNameMap.put("", "");
        try {
            String entityName = String.valueOf(EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName());
            entityIdNameMap.put(entityId, entityName);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 获取新实体ID
     * 
     * @param entityId
     * @return 实体id
     */
    public String getNewEntityId(String entityId) {
        return entityIdRelation.get(entityId);
    }

    public String getEntityNumber(String entityId) {
        return entityIdNumberMap.get(entityId);
    }

    public String getEntityName(String entityId) {
        return entityIdNameMap.get(entityId);
    }

    /**
     * Returns the map's toString form, such as {a=b}; roles are returned the same way below.
     */
    public String getEntityIdRelationString() {
        return String.valueOf(entityIdRelation);
    }

    public String getRoleIdRelationString() {
        return String.valueOf(roleIdRelation);
    }

}
