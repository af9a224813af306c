/*
 * Runs one batch property update over a set of process infos and reports progress to a task. It
 * loads each info's stored model resource, and custom-scheme infos also get their scheme
 * activities attached. The scheme-type setter then changes the model JSON, and the result is saved
 * back with refreshed multi-language terms. Base-data references and change and operation logs are
 * recorded for each info. After all infos are processed, the data and operation caches of every
 * affected scheme are cleared, and the task receives its final feedback. Subclasses choose the
 * infos, the settings and node matching, and they pass this command to the setter as the settings
 * source.
 */
package kd.bos.workflow.engine.management.batchsetting.cmd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.deployer.VersionUtils;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnJsonStringCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnModelCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicSchemeUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;
import kd.bos.workflow.engine.management.batchsetting.IBatchSettingProperties;
import kd.bos.workflow.engine.management.batchsetting.IPropertiesBatchSetter;
import kd.bos.workflow.engine.management.batchsetting.task.AbstractBatchSettingTask;

public abstract class AbstractBatchSettingPropertiesCmd
    implements IBatchSettingProperties, Command<Void> {

    protected Log log = LogFactory.getLog(getClass());

    /**
     * Receives progress updates during both phases and one feedbackResult call at the end.
     */
    protected AbstractBatchSettingTask task;

    public AbstractBatchSettingPropertiesCmd(AbstractBatchSettingTask task) {
        this.task = task;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        List<ProcessInfoEntity> infos = getProcessInfoEntities(commandContext);
        int size = infos.size();
        Set<Long> defaultSchemeIds = new HashSet<>(size);
        Set<Long> customSchemeIds = new HashSet<>(size);
        List<Long> customSchemeInfoIds = new ArrayList<>(size);
        List<Long> resIds = new ArrayList<>(size);
        for (ProcessInfoEntity info : infos) {
            resIds.add(info.getResourceId());
            // Any scheme type other than "custom", including null, is treated as a default scheme.
            if ("custom".equals(info.getSchemeType())) {
                customSchemeInfoIds.add(info.getId());
                customSchemeIds.add(info.getSchemeId());
            } else {
                defaultSchemeIds.add(info.getSchemeId());
            }
        }

        // Activities are looked up only for custom-scheme infos, keyed by process info id.
        Map<Long, List<ProcessInfoDetailEntity>> activitiesMap =
            findCustomSchemeActivities(commandContext, customSchemeInfoIds);

        Map<Long, ResourceEntity> resMap = findResources(commandContext, resIds);

        int count = 0, progress = 0;
        for (ProcessInfoEntity info : infos) {
            updateProperties(commandContext, info, resMap, activitiesMap);
            count++;
            // Integer percentage: with 3 infos, progress goes 33, 66, 100.
            progress = 100 * count / size;
            String description = String.format(
                ResManager.loadKDString("更新流程属性 %1$s / %2$s", "AbstractBatchSettingPropertiesCmd_1",
                    "bos-wf-engine"),
                count, size);
            task.updateProgress(progress, description);
        }

        // Runs once after every info is updated, so caches are not reloaded from half-updated
        // schemes.
        clearSchemeCache(commandContext, defaultSchemeIds, customSchemeIds);

        task.feedbackResult();
        return null;
    }

    private Map<Long, List<ProcessInfoDetailEntity>> findCustomSchemeActivities(
        CommandContext commandContext, List<Long> customSchemeInfoIds) {
        // Skips the query for an empty id list and returns a mutable empty map.
        if (customSchemeInfoIds.isEmpty()) {
            return new HashMap<>();
        }
        return commandContext.getProcessInfoEntityManager()
            .findCustomSchemeActivities(customSchemeInfoIds);
    }

    /**
     * Adds the child schemes of the default schemes to the caller's customSchemeIds set. It then
     * clears the data cache and the operation cache of every scheme it finds.
     */
    private void clearSchemeCache(CommandContext commandContext, Set<Long> defaultSchemeIds,
        Set<Long> customSchemeIds) {
        DynamicConfigSchemeEntityManager schemeEntityManager =
            commandContext.getDynamicConfigSchemeEntityManager();
        // 查询默认方案对应的自定义方案ID（如果有）
        QFilter[] filters =
            new QFilter[] {new QFilter(ManagementConstants.PARENTSCHEMEID, "in", defaultSchemeIds)};
        List<DynamicConfigSchemeEntity> entities = schemeEntityManager.findByQueryFilters(filters,
            "id", null);
        if (entities != null && !entities.isEmpty()) {
            for (DynamicConfigSchemeEntity entity : entities) {
                // Child ids of the default schemes go into the same set, so an id already present
                // is not added twice.
                customSchemeIds.add(entity.getId());
            }
        }

        // 清除方案数据缓存
        List<Long> schemeIds =
            new ArrayList<>(defaultSchemeIds.size() + customSchemeIds.size());
        schemeIds.addAll(defaultSchemeIds);
        schemeIds.addAll(customSchemeIds);
        String fields = String.format("%s,%s,%s,%s", "id", "number", "isdefault",
            "processdefinitionid");
        List<DynamicConfigSchemeEntity> schemes =
            schemeEntityManager.findSchemesByIds(fields, schemeIds);
        // Progress is measured against the number of requested ids, not the number of schemes
        // found.
        int count = 0, progress = 0, size = schemeIds.size();
        BpmnModel model = null;
        for (DynamicConfigSchemeEntity scheme : schemes) {
            DynamicSchemeUtil.disposeCache(commandContext, scheme);
            // The BPMN model is loaded for each scheme because disposing the operation cache needs
            // it.
            model = new GetConfigSchemeBpmnModelCmd(scheme.getId()).execute(commandContext);
            DynamicSchemeUtil.disposeOperationCache(commandContext, scheme, model);
            String progressFormat =
                ResManager.loadKDString(
                    "清除方案缓存 %1$s / %2$s", "AbstractBatchSettingPropertiesCmd_2", "bos-wf-engine");
            // The pre-increment makes the first message read 1 / size.
            String description = String.format(progressFormat, ++count, size);
            progress = 100 * count / size;
            task.updateProgress(progress, description);
        }
    }

    /**
     * Loads all resources with one "in" query and indexes them by id; ids with no row are simply
     * absent from the map.
     */
    private Map<Long, ResourceEntity> findResources(CommandContext commandContext,
        List<Long> resIds) {
        Map<Long, ResourceEntity> resMap = new HashMap<>(resIds.size());
        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
        EntityQueryBuilder<ResourceEntity> resQueryBuilder = resourceManager.createQueryBuilder();
        resQueryBuilder.addFilter("id", "in", resIds);
        List<ResourceEntity> resources = resourceManager.findByQueryBuilder(resQueryBuilder);
        for (ResourceEntity resource : resources) {
            resMap.put(resource.getId(), resource);
        }
        return resMap;
    }

    /**
     * Expects resMap to hold this info's resource. The original data string is kept so that the
     * logs can compare it with the updated JSON.
     */
    private void updateProperties(CommandContext commandContext, ProcessInfoEntity info,
        Map<Long, ResourceEntity> resMap, Map<Long, List<ProcessInfoDetailEntity>> activitiesMap) {
        ResourceEntity resource = resMap.get(info.getResourceId());
        // 获取模型数据JSON字符串
        String data = resource.getData();
        // 获取批量设置器
        IPropertiesBatchSetter batchSetter =
            BatchSettingUtil.getPropertiesBatchSetter(info.getSchemeType());
        // 将模型数据JSON字符串转换为模型JSON对象
        JSONObject model = batchSetter.getModelDataJSON(data);
        // 将自定义方案的流程图节点添加到流程信息中，以用于属性批量设置
        List<ProcessInfoDetailEntity> customSchemeActivities = activitiesMap.get(info.getId());
        if (customSchemeActivities != null && !customSchemeActivities.isEmpty()) {
            // Mutates the info's own activity list so the setter can match custom-scheme
            // activities as well.
            info.getActivities().addAll(customSchemeActivities);
        }
        // 批量设置模型属性
        batchSettingModelProperties(commandContext, batchSetter, info, model);
        // 更新资源对象
        updateResource(commandContext, resource, model, info.getProcdefId());
        // 记录基础资料引用（流程和方案）
        recordBaseDataRef(commandContext, info, resource.getData());
        // 记录日志
        recordLogs(commandContext, batchSetter, info, resource, data);
    }

    private void recordBaseDataRef(CommandContext commandContext, ProcessInfoEntity info,
        String data) {
        // data is the updated resource JSON. For custom schemes the scheme's own BPMN JSON is read
        // instead.
        String modelJson = data;
        if ("custom"
            .equals(info.getSchemeType())) {
            modelJson =
                new GetConfigSchemeBpmnJsonStringCmd(info.getSchemeId(), null).execute(commandContext);
        }
        BpmnModelUtil.recordBaseDataRef(modelJson, info.getProcdefId(), info.getSchemeId());
    }

    private void updateResource(CommandContext commandContext, ResourceEntity resource,
        JSONObject model, Long procDefId) {
        // WriteMapNullValue keeps keys whose value is null, so a property set to null stays in the
        // saved JSON instead of disappearing.
        resource
            .setData(
                JSONObject.toJSONString(
                    model, new SerializerFeature[] {SerializerFeature.WriteMapNullValue}));

        // 多语言词条更新
        ILocaleString content = resource.getContent();
        // Without localized content, only the model data is saved.
        if (content == null) {

            commandContext.getResourceEntityManager().update(resource);
        } else {
            String procName = null;
            String procNumber = null;
            Map<String, Object> multiData = null;
            ProcessDefinitionEntity procdefEntity = null;

            JSONObject properties = model.getJSONObject("properties");
            // Name and number come from the model's root properties when both are present.
            // Otherwise the process definition's locale name and key are used.
            if (isPropertiesHasRequiredProps(properties)) {
                procName = properties.getString("name");
                procNumber = properties.getString("process_id");
            } else {
                procdefEntity = getProcessDefinitionEntity(commandContext, procDefId);
                procName = procdefEntity.getName().getLocaleValue();
                procNumber = procdefEntity.getKey();
            }

            // Only the entry for the current request language is rebuilt; entries for other
            // languages are left as stored.
            String lang = RequestContext.get().getLang().toString();
            String dataStr = content.get(lang);
            if (WfUtils.isNotEmpty(dataStr)) {
                multiData = JSON.parseObject(dataStr);
            } else {
                // The definition is loaded lazily, since the fallback branch above may already
                // have fetched it.
                if (procdefEntity == null) {
                    procdefEntity = getProcessDefinitionEntity(commandContext, procDefId);
                }
                // A new template is stamped with the version after the definition's current one.
                String version = VersionUtils.getNextVersion(procdefEntity.getVersion());
                multiData = ExtractMultiLanguageWordsUtil.getMultiLangResourceTemplate(
                    resource.getId(), procName, procdefEntity.getModelId(), version, lang);
            }

            // 抽取词条
            Map<String, Object> terms =
                ExtractMultiLanguageWordsUtil.getExtractedMultiLangTerms(model, procNumber);
            // The freshly extracted terms replace the whole "data" entry.
            multiData.put("data", terms);
            content.put(lang, JSONObject.toJSONString(multiData));

            commandContext.getResourceEntityManager().update(resource);
        }
    }

    private boolean isPropertiesHasRequiredProps(JSONObject properties) {
        // Both values must be non-null; empty strings still pass.
        return properties != null && properties.getString("name") != null
            && properties.getString("process_id") != null;
    }

    private ProcessDefinitionEntity getProcessDefinitionEntity(CommandContext commandContext, Long id) {
        // Loads only the four fields that the callers read.
        return commandContext.getProcessDefinitionEntityManager()
            .findById(id, "modelid,version,name,key");
    }

    /**
     * 批量设置模型属性
     * @param commandContext
     * @param batchSetter
     * @param info
     * @param model
     */
    protected void batchSettingModelProperties(CommandContext commandContext,
        IPropertiesBatchSetter batchSetter, ProcessInfoEntity info, JSONObject model) {
        // 更新流程属性
        updateProcessProperties(commandContext, batchSetter, model, info);
        // 更新流程图节点属性
        updateChildrenProperties(batchSetter, model, info);
    }

    /**
     * 更新流程属性
     * @param commandContext
     * @param batchSetter
     * @param model
     * @param info
     */
    protected void updateProcessProperties(CommandContext commandContext,
        IPropertiesBatchSetter batchSetter, JSONObject model, ProcessInfoEntity info) {
        // This command is passed as the IBatchSettingProperties, so the setter asks it for
        // settings by range and for node matching.
        batchSetter.updateProcessProperties(commandContext, model, info, this);
    }

    /**
     * 更新流程图节点属性
     * @param batchSetter
     * @param model
     * @param info
     */
    protected void updateChildrenProperties(IPropertiesBatchSetter batchSetter, JSONObject model,
        ProcessInfoEntity info) {
        // Again passes this command as the settings source and matcher for each child shape.
        batchSetter.updateChildrenProperties(model, info, this);
    }

    private void recordLogs(CommandContext commandContext, IPropertiesBatchSetter batchSetter,
        ProcessInfoEntity info, ResourceEntity resource, String data) {
        // 记录批量属性设置日志
        batchSetter.recordBatchSettingLogs(commandContext, info, data, resource.getData());
        // 记录操作日志
        String description =
            String.format(ResManager.loadKDString("流程ID：%1$s，方案ID：%2$s",
                "AbstractBatchSettingPropertiesCmd_3", "bos-wf-engine"),
                info.getProcdefId(), info.getSchemeId());
        // The operation log goes under "wf_processinfo", using the operation name from the
        // subclass.
        WfUtils.addLog("wf_processinfo", getOperationName(), description);
    }

    protected abstract String getOperationName();

    protected abstract List<ProcessInfoEntity> getProcessInfoEntities(
        CommandContext commandContext);

}
