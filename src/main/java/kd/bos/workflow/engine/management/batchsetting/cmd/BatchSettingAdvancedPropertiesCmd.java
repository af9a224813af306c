package kd.bos.workflow.engine.management.batchsetting.cmd;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingProperty;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;
import kd.bos.workflow.engine.management.batchsetting.IPropertiesBatchSetter;
import kd.bos.workflow.engine.management.batchsetting.task.AbstractBatchSettingTask;

/**
 * Batch-sets one list of properties either at process level, when stencilType is "Diagram", or on
 * selected activities. idsMap maps process info ids to selected detail ids. getProcessInfoEntities
 * marks each info with the activity ids of its selected details, and isMatched admits a node only
 * if its id is among them or is "node_1". A "name" change is also written to the detail records'
 * activity names.
 */
public class BatchSettingAdvancedPropertiesCmd extends AbstractBatchSettingPropertiesCmd {

    /**
     * "Diagram" selects the process-level path; any other value updates child shapes.
     */
    private String stencilType;
    /**
     * Keys are process info ids; values are the ids of the selected detail records.
     */
    private Map<Long, List<Long>> idsMap;
    private List<BatchSettingProperty> properties;

    public BatchSettingAdvancedPropertiesCmd(String stencilType, Map<Long, List<Long>> idsMap,
        List<BatchSettingProperty> properties, AbstractBatchSettingTask task) {
        super(task);
        this.idsMap = idsMap;
        this.properties = properties;
        this.stencilType = stencilType;
    }

    @Override
    protected List<ProcessInfoEntity> getProcessInfoEntities(CommandContext commandContext) {
        ProcessInfoEntityManager manager = commandContext.getProcessInfoEntityManager();
        Set<Long> keys = idsMap.keySet();
        List<Long> ids = new ArrayList<>(keys);
        List<ProcessInfoEntity> infos = manager.findProcessInfoEntities(ids);
        int size = infos.size() * 2;
        List<Long> detailIds = new ArrayList<>(size);
        // Detail ids from every info are flattened so they can be queried in one call.
        for (Map.Entry<Long, List<Long>> entry : idsMap.entrySet()) {
            List<Long> values = entry.getValue();
            for (Long detailId : values) {
                detailIds.add(detailId);
            }
        }
        Map<Long, ProcessInfoEntity> infoMap = new HashMap<>(infos.size());
        for (ProcessInfoEntity info : infos) {
            infoMap.put(info.getId(), info);
        }
        List<ProcessInfoDetailEntity> details =
            manager.findFilteredProcessInfoDetailEntities(detailIds);
        for (ProcessInfoDetailEntity detail : details) {
            // Each detail's activity id is added to its owning info's filtered list; the detail's
            // processInfoId must be one of the loaded infos.
            infoMap.get(detail.getProcessInfoId()).getFilteredActivityIds()
                .add(detail.getActivityId());
        }
        return infos;
    }

    @Override
    public List<BatchSettingProperty> getBatchSettingProperties(String range) {
        // The same list is returned for every range, so process-level and node-level lookups get
        // identical settings.
        return properties;
    }

    @Override
    protected void batchSettingModelProperties(CommandContext commandContext,
        IPropertiesBatchSetter batchSetter, ProcessInfoEntity info, JSONObject model) {
        // Only one level is updated for each run, never both.
        if ("Diagram".equals(stencilType)) {
            super.updateProcessProperties(commandContext, batchSetter, model, info);
        } else {
            super.updateChildrenProperties(batchSetter, model, info);
            // Runs after the JSON update so the detail records carry the same new name as the
            // model.
            updateProcessInfoDetails(commandContext, info);
        }
    }

    private void updateProcessInfoDetails(CommandContext commandContext, ProcessInfoEntity info) {
        // Only the first "name" property is applied; the loop breaks after updating.
        for (BatchSettingProperty property : properties) {
            if (!"name".equals(property.getProperty())) {
                continue;
            }
            // The filtered ids are read first, because info is then reassigned to the entity
            // loaded by scheme id.
            List<String> filtered = info.getFilteredActivityIds();
            info = commandContext.getProcessInfoEntityManager()
                .findProcessInfoWithDetailsBySchemeId(info.getSchemeId());
            List<ProcessInfoDetailEntity> detailList = info.getDetails();
            for (ProcessInfoDetailEntity detail : detailList) {
                if (filtered.contains(detail.getActivityId())) {
                    ILocaleString activityName = detail.getActivityName();
                    // Only details whose activity id was selected are renamed, using the value's
                    // toString.
                    activityName.setLocaleValue(property.getValue().toString());
                }
            }
            commandContext.getProcessInfoEntityManager().update(info);
            break;
        }
    }

    @Override
    public boolean isMatched(Object node, ProcessInfoEntity info) {
        // Other node types keep the empty id and match only if the filtered list contains "".
        String resourceId = "";
        if (node instanceof JSONObject) {
            resourceId = ((JSONObject)node).getString("resourceId");
        } else if (node instanceof ProcessInfoDetailEntity) {
            resourceId = ((ProcessInfoDetailEntity)node).getActivityId();
        }
        // A resource id of "node_1" matches for every process, whatever the selection.
        if ("node_1".equals(resourceId)) {
            return true;
        }
        return info.getFilteredActivityIds().contains(resourceId);
    }

    @Override
    protected String getOperationName() {
        // Becomes the operation name recorded in the "wf_processinfo" log.
        return BatchSettingUtil.getAdvancedBatchSetBtnName();
    }

}
