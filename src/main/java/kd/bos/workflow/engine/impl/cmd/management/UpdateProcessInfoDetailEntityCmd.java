/*
 * Collects activity renames from the scheme's JSON patch and writes them into the stored process
 * info details under the current request language, then syncs the process info's organization id.
 * Names are gathered into one map keyed by shape resourceId, first from the current patch's child
 * shapes. When the scheme is not the default one and the context flags the update as coming from
 * the parent, the parent scheme's stored patch operations are read next. Because the map is shared
 * and filled in that order, a parent rename overwrites a current one for the same resourceId.
 * Details are saved only when at least one name was found.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager;
import kd.bos.workflow.engine.impl.util.DynamicSchemeUtil;

/**
 * 更新流程配置中对应的配置项
 */
public class UpdateProcessInfoDetailEntityCmd implements Command<Void> {

    /**
     * Scheme being updated; its id locates the process info record and its parent scheme id
     * locates the parent patch.
     */
    private DynamicConfigSchemeEntity scheme;
    /**
     * Shape tree of the patch: a "childShapes" array of shapes, plus an optional top-level
     * "properties" object.
     */
    private JsonNode patchJsonNode;

    public UpdateProcessInfoDetailEntityCmd(DynamicConfigSchemeEntity scheme, JsonNode patchJsonNode) {
        this.scheme = scheme;
        this.patchJsonNode = patchJsonNode;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Maps resourceId to new name; a later put for the same resourceId replaces the earlier
        // value.
        Map<String, String> actMap = new HashMap<>(16);
        // 检查当前patch中节点名称是否变更过
        checkNameHasBeenModified(actMap, patchJsonNode);
        // 是否是由父级patch修改
        if(!scheme.isAcquiescence()
                && Boolean.TRUE.equals(commandContext.getAttribute(DynamicSchemeUtil.UPDATED_BY_PARENT))) {
            // 父方案
            JSONArray parentPatch = getParentSchemePatch(commandContext);
            // A null result, meaning no resource or empty data, adds nothing.
            checkNameHasBeenModified(actMap, parentPatch);
        }
        // 有修改
        if(!actMap.isEmpty()) {
            // 执行保存
            updateProcessInfoDetails(commandContext, actMap);
        }
        // The organization update runs whether or not any name changed.
        JsonNode properties = patchJsonNode.get("properties");
        if(properties != null) {
            updateProcessInfoOrgId(commandContext, properties);
        }
        return null;
    }

    /**
     * Acts only when "orgUnitId" is present, and saves only when the value differs from the stored
     * one; no process info for the scheme means no change. Jackson's longValue gives 0 for a node
     * that is not numeric.
     */
    private void updateProcessInfoOrgId(CommandContext commandContext, JsonNode properties){
        JsonNode orgUnitId = properties.get("orgUnitId");
        if(orgUnitId != null) {
            ProcessInfoEntityManager entityManager = commandContext.getProcessInfoEntityManager();
            ProcessInfoEntity processInfo = entityManager.findProcessInfoWithDetailsBySchemeId(scheme.getId());
            if (processInfo == null) {
                return;
            }
            long orgId = orgUnitId.longValue();
            // orgId is boxed to Long here, so equals compares the numeric values.
            if(! processInfo.getOrgId().equals(orgId)){
                processInfo.setOrgId(orgId);
                entityManager.update(processInfo);
            }
        }
    }

    /**
     * Returns the parent scheme's patch as an array of operations, or null when the resource is
     * missing or its data is empty.
     */
    private JSONArray getParentSchemePatch(CommandContext commandContext) {
        // 获取父方案
        DynamicConfigSchemeEntity parentScheme = commandContext.getDynamicConfigSchemeEntityManager()
                .findById(scheme.getParentSchemeId());
        // 获取patch json
        ResourceEntity resouce = commandContext.getResourceEntityManager().findById(parentScheme.getJsonPatchId());
        if (resouce == null) {
            return null;
        }
        String data = resouce.getData();
        if (WfUtils.isEmpty(data)) {
            return null;
        }
        return JSON.parseArray(data);
    }

    /**
     * Walks the child shapes and records each non-empty name, e.g.
     * {"resourceId":"UserTask1","properties":{"name":"Review"}} puts UserTask1 -> Review. A
     * missing or empty name is skipped, so it never clears a stored name.
     */
    private void checkNameHasBeenModified(Map<String, String> actMap, JsonNode jsonNode) {
        if(jsonNode == null) {
            return;
        }
        JsonNode children = jsonNode.get("childShapes");
        // A missing or non-array "childShapes" adds nothing.
        if (children instanceof ArrayNode) {
            ArrayNode shapes = (ArrayNode) children;
            Iterator<JsonNode> iterator = shapes.iterator();
            while (iterator.hasNext()) {
                JsonNode shape = iterator.next();
                JsonNode resourceId = shape.get("resourceId");
                JsonNode properties = shape.get("properties");
                JsonNode nameNode = properties.get("name");
                String name = null;
                if (nameNode != null && WfUtils.isNotEmpty(name = nameNode.textValue())) {
                    actMap.put(resourceId.textValue(), name);
                }
            }
        }
    }

    /**
     * Reads rename operations from a patch array. Only an operation whose whole path matches the
     * pattern counts, e.g. "/childShapes/[resourceId:UserTask1]/properties/name" with value
     * "Review" puts UserTask1 -> Review. Longer paths and other properties are ignored.
     */
    private void checkNameHasBeenModified(Map<String, String> actMap, JSONArray patch) {
        if(patch == null || patch.isEmpty()){
            return;
        }
        JSONObject item = null;
        String regex = "/childShapes/\\[resourceId:(.+?)\\]/properties/name";
        for (int i = 0, size = patch.size(); i < size; i++) {
            item = patch.getJSONObject(i);
            String path = item.getString("path");
            if (path.matches(regex)) {
                actMap.put(path.replaceFirst(regex, "$1"), item.getString("value"));
            }
        }
    }


    /**
     * Loads the process info with its details and sets each renamed activity's name under the
     * current language only, leaving other languages as they were. Renames with no matching detail
     * are skipped. The whole record is saved once at the end.
     */
    private void updateProcessInfoDetails(CommandContext commandContext, Map<String, String> actMap) {
        ProcessInfoEntityManager entityManager = commandContext.getProcessInfoEntityManager();
        ProcessInfoEntity processInfo = entityManager.findProcessInfoWithDetailsBySchemeId(scheme.getId());
        if (processInfo == null) {
            return;
        }
        ProcessInfoDetailEntity detail = null;
        List<ProcessInfoDetailEntity> details = processInfo.getDetails();
        // 当前语言信息
        String lang = RequestContext.get().getLang().toString();
        for (Map.Entry<String, String> entry : actMap.entrySet()) {
            String resourceId = entry.getKey();
            // Matches the shape resourceId against the detail's activity id.
            detail = getProcessInfoDetail(details, resourceId);
            if (detail == null) {
                continue;
            }
            String name = entry.getValue();
            ILocaleString activityName = detail.getActivityName();
            // A detail without a name gets a new locale string so the current language can be
            // added.
            if (activityName == null) {
                activityName = new LocaleString();
            }
            activityName.put(lang, name);
            detail.setActivityName(activityName);
        }
        processInfo.setDetails(details);
        entityManager.update(processInfo);
    }

    /**
     * Linear search that returns the first detail with an equal activity id, or null if none
     * matches.
     */
    private ProcessInfoDetailEntity getProcessInfoDetail(List<ProcessInfoDetailEntity> entities, String activityId) {
        for (ProcessInfoDetailEntity entity : entities) {
            if (activityId.equals(entity.getActivityId())) {
                return entity;
            }
        }
        return null;
    }
}
