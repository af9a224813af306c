/*
 * Repairs the stored definitions of every process that is still in process. It finds the
 * in-process definition ids, then runs BpmnModelUtil.disposeDynamicPartial over each matching
 * dynamic configuration scheme and each related process model. A failure on one scheme or model is
 * recorded in a message buffer and logged, and the loop carries on. After both passes, the
 * wf_confcenter entry keyed renovateWorkTransferRelatedData is saved with value "true". The
 * collected failure messages are returned.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnJsonStringCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * <p>修复工作移交相关数据。</p>
 */
public class RenovateWorkTransferRelatedDataCmd implements Command<String>, Serializable {

    private static final long serialVersionUID = -4479864053067018320L;

    private static Log logger = LogFactory.getLog(RenovateWorkTransferRelatedDataCmd.class);

    /**
     * Field name of the config center value column, shared by the insert and update branches of
     * saveWfConfCenter.
     */
    private static final String VALUE = "value";

    @Override
    public String execute(CommandContext commandContext) {
        StringBuilder resultInfos = new StringBuilder();

        // Both repair passes use this one id set, so the schemes and models come from the same
        // snapshot of in-process definitions.
        Set<Long> inProcessProcDefIds = new GetInProcessProcDefIdsCmd().execute(commandContext);
        if (inProcessProcDefIds != null && !inProcessProcDefIds.isEmpty()) {
            disposeSchemeDynamicPartial(commandContext, inProcessProcDefIds, resultInfos);

            disposeModelDynamicPartial(commandContext, inProcessProcDefIds, resultInfos);

            // This runs even when some repairs failed. In that case the flag is still "true" and
            // the failures show only in the returned string.
            saveWfConfCenter("true");

            return resultInfos.toString();
        }

        // With no in-process definitions the result is null, not an empty string, and the config
        // center entry is not written.
        return null;
    }

    // 动态配置方案
    private void disposeSchemeDynamicPartial(CommandContext commandContext, Set<Long> inProcessProcDefIds,
                                             StringBuilder resultInfos) {
        QFilter[] qFilters = {
                new QFilter("processDefinitionId", "in", inProcessProcDefIds)
        };

        List<DynamicConfigSchemeEntity> schemes = commandContext.getDynamicConfigSchemeEntityManager()
                .findByQueryFilters(qFilters);
        // Each scheme has its own try block, so an exception moves on to the next scheme instead
        // of aborting the loop.
        for (DynamicConfigSchemeEntity scheme : schemes) {
            try {
                String modelJson = new GetConfigSchemeBpmnJsonStringCmd(scheme.getId(), scheme.getState())
                        .execute(commandContext);
                BpmnModelUtil.disposeDynamicPartial(modelJson, scheme);
            } catch (Exception e) {
                // The message records the scheme id and the exception message. The full stack
                // trace is written to the log at info level.
                resultInfos.append(String.format(
                        ResManager.loadKDString("schemeID为“%1$s”的动态配置方案修复失败，原因：%2$s。",
                                "RenovateWorkTransferRelatedDataCmd_0",
                                "bos-wf-engine"),
                        scheme.getId(), e.getMessage())
                );
                logger.info("修复配置方案出错，原因：" + WfUtils.getExceptionStacktrace(e));
            }
        }
    }

    // 流程模型
    private void disposeModelDynamicPartial(CommandContext commandContext, Set<Long> inProcessProcDefIds,
                                            StringBuilder resultInfos) {
        // Models are reached through t_wf_procdef. If no model ids are found, the model pass ends
        // without querying models.
        Set<Long> modelIds = new GetModelIdsByProcDefIdsCmd(inProcessProcDefIds).execute(commandContext);
        if (modelIds == null || modelIds.isEmpty()) {
            return;
        }

        QFilter[] filters = {
                new QFilter("id", "in", modelIds)
        };

        List<ModelEntity> models = commandContext.getModelEntityManager().findByQueryFilters(filters);

        for (ModelEntity model : models) {
            try {
                Long modelId = model.getId();
                Long resourceId = model.getBPMNXMLID();
                // Models without an id or a BPMN resource id are skipped silently and add no
                // message.
                if (WfUtils.isEmpty(modelId) || WfUtils.isEmpty(resourceId)) {
                    continue;
                }

                ResourceEntity resource = commandContext.getResourceEntityManager().findById(resourceId);
                // A resource id that no longer resolves is also skipped without a message.
                if (resource == null) {
                    continue;
                }

                String modelJson = resource.getData();
                BpmnModelUtil.disposeDynamicPartial(modelJson, modelId);
            } catch (Exception e) {
                resultInfos.append(String.format(
                        ResManager.loadKDString("modelID为“%1$s”的流程模型修复失败，原因：%2$s。",
                                "RenovateWorkTransferRelatedDataCmd_1",
                                "bos-wf-engine"),
                        model.getId(), e.getMessage())
                );
                logger.info("修复流程模型出错，原因：" + WfUtils.getExceptionStacktrace(e));
            }
        }
    }

    /**
     * Upserts the wf_confcenter row with key renovateWorkTransferRelatedData. If the row is
     * missing, a new global entry is built with a localised description. Otherwise only its value
     * is changed. The row is saved in both cases. value must be non-null, because value.equals is
     * called on the existing-row path.
     */
    public static void saveWfConfCenter(String value) {
        QFilter[] qFilters = {
                new QFilter("key", "=", "renovateWorkTransferRelatedData")
        };
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                "wf_confcenter", "type,key,value,description", qFilters);

        if (dynamicObject == null) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("wf_confcenter");
            dynamicObject = new DynamicObject(dataEntityType);
            dynamicObject.set("type", "global");
            dynamicObject.set("key", "renovateWorkTransferRelatedData");
            dynamicObject.set(VALUE, value);
            dynamicObject.set("description", ResManager.loadKDString(
                    "修复工作移交相关数据",
                    "RenovateWorkTransferRelatedDataCmd_2",
                    "bos-wf-engine"));
        } else {
            // The value is set only when it differs from the stored one. The save below still runs
            // either way.
            if (!value.equals(dynamicObject.getString(VALUE))) {
                dynamicObject.set(VALUE, value);
            }
        }

        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }
}
