/*
 * Reports, for each given business key, the no-code flow instances tied to it and their states.
 * execute first adds active top-level executions from the runtime execution table, each with its
 * suspension state. It then adds instances from the no-code history process table with their end
 * type, skipping any instance id already listed. The result maps each key that has at least one
 * instance to its list; keys with none are absent.
 */
package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoryConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

/**
 * @Description 无代码流程获取业务数据对应流程状态
 */
public class NoCodeFlowGetBizProcessStatusCmd implements Command<Map<String, List<BizProcessStatus>>>, Serializable {

    private String[] businessKeys = null;

    public NoCodeFlowGetBizProcessStatusCmd(String[] businessKeys) {
        // Keeps a copy of the caller's array, so later changes to that array do not change the
        // query. A null array fails here in the constructor.
        this.businessKeys = businessKeys.clone();
    }

    @Override
    public Map<String, List<BizProcessStatus>> execute(CommandContext commandContext) {

        Map<String, List<BizProcessStatus>> resultMap = new HashMap<>();
        // The order matters. Runtime states go in first, so if the history table holds the same
        // instance id, the suspension-state entry is kept and the history row is skipped.
        getInProcessApplyProcessStatus(resultMap);
        getApplyedProcessStatus(resultMap);

        return resultMap;
    }

    /**
     * 获取进行中流程状态
     *
     * @param map 保存流程状态的集合
     */
    private void getInProcessApplyProcessStatus(Map<String, List<BizProcessStatus>> map) {
        QFilter q1 = new QFilter("businessKey", "in", businessKeys);
        QFilter q2 = new QFilter("active", "=", true);
        // A parentId of 0 keeps root executions only, and active true drops inactive ones. Both
        // are limited to no-code flow processes.
        QFilter q3 = new QFilter("parentId", "=", 0L);
        QFilter q4 = new QFilter("processtype", "=", ModelType.NoCodeFlow.name());
        DynamicObjectCollection cl = QueryServiceHelper.query("wf_execution", "businesskey, "
                + "suspensionstate, " + "processinstanceid", new QFilter[]{q1, q2, q3, q4}, "createdate desc");
        if (WfUtils.isEmptyForCollection(cl)) {
            return;
        }
        for (DynamicObject obj : cl) {
            String businessKey = obj.getString("businessKey");
            List<BizProcessStatus> list = map.get(businessKey);
            // A key seen for the first time gets a new list, which is put back into the map after
            // each add.
            if (CollectionUtil.isEmpty(list)) {
                list = new ArrayList<>(map.size());
            }
            String processStatus = obj.getString("suspensionstate");
            // The caption is derived from the stored suspension state code, not read from the
            // table.
            String processStatusName = SuspensionState.SuspensionStateUtil.getStateCaption(processStatus);
            Long processInstanceId = obj.getLong("processinstanceid");
            list.add(new BizProcessStatus(processStatus, processStatusName, processInstanceId));
            map.put(obj.getString("businesskey"), list);
        }
    }

    /**
     * 获取已结束表的流程实例状态
     *
     * @param map 保存流程状态的集合
     */
    private void getApplyedProcessStatus(Map<String, List<BizProcessStatus>> map) {
        // This query has no active or parent filter, so it takes every no-code history instance
        // for the keys.
        QFilter q1 = new QFilter("businessKey", "in", businessKeys);
        QFilter q2 = new QFilter("processtype", "=", ModelType.NoCodeFlow.name());
        // Rows come newest first, so each key's history entries follow its runtime entries, also
        // in descending creation date.
        DynamicObjectCollection cl = QueryServiceHelper.query(EntityNumberConstant.getHiProcInstEntityNumber(SeparateStorageType.NOCODE.getKey()),
                "id, businesskey, endtype", new QFilter[]{q1, q2}, "createdate desc");
        if (WfUtils.isEmptyForCollection(cl)) {
            return;
        }
        for (DynamicObject obj : cl) {
            String businessKey = obj.getString("businessKey");
            List<BizProcessStatus> list = map.get(businessKey);
            if (CollectionUtil.isEmpty(list)) {
                list = new ArrayList<>(map.size());
            }
            Long processInstanceId = obj.getLong("id");
            // Only ids not yet present are added. For example, instance 100 already added by the
            // runtime query keeps its suspension-state entry, and its history end type is not
            // added.
            if (isAdd(list, processInstanceId)) {
                String processStatus = obj.getString("endtype");
                // The caption comes from getProcessName, which gives an empty string for end types
                // it does not list.
                list.add(new BizProcessStatus(processStatus, getProcessName(processStatus), processInstanceId));
                map.put(obj.getString("businesskey"), list);
            }
        }
    }

    /**
     * 判断是否需要添加该流程实例（集合中尚不存在时添加）
     *
     * @param bizProcesses      已有的流程状态集合
     * @param processInstanceId 流程实例id
     */
    private boolean isAdd(List<BizProcessStatus> bizProcesses, Long processInstanceId) {
        // Scans the key's list in order and compares ids with equals. The first match stops the
        // scan and returns false.
        boolean isAdd = Boolean.TRUE;
        for (BizProcessStatus status : bizProcesses) {
            if (status.getProcessInstanceId().equals(processInstanceId)) {
                isAdd = Boolean.FALSE;
                break;
            }
        }
        return isAdd;
    }

    /**
     * 获取流程结束状态名称
     *
     * @param endType 终止结束类型
     */
    private static String getProcessName(String endType) {
        // Maps each known end type constant to a localized caption loaded from the bos-wf-engine
        // resource project.
        String processName = "";
        switch (endType) {
            case HistoryConstants.ENDTYPE_NORMAL:
                processName = ResManager.loadKDString("正常结束", "GetBizProcessStatusCmd_1", "bos-wf-engine", new Object[0]);
                break;
            case HistoryConstants.ENDTYPE_SUBMITWITHDRAW:
                processName = ResManager.loadKDString("提交撤回结束", "GetBizProcessStatusCmd_2", "bos-wf-engine", new Object[0]);
                break;
            case HistoryConstants.ENDTYPE_AUDITABORT:
                processName = ResManager.loadKDString("审批终止", "GetBizProcessStatusCmd_3", "bos-wf-engine", new Object[0]);
                break;
            case HistoryConstants.ENDTYPE_FORCEABORT:
                processName = ResManager.loadKDString("管理员强制终止", "GetBizProcessStatusCmd_4", "bos-wf-engine", new Object[0]);
                break;
            case HistoryConstants.ENDTYPE_BILLEXCEPABORT:
                processName = ResManager.loadKDString("例外终止", "GetBizProcessStatusCmd_5", "bos-wf-engine", new Object[0]);
                break;
            case HistoryConstants.ENDTYPE_BILLABORT:
                processName = ResManager.loadKDString("整单撤回终止", "GetBizProcessStatusCmd_6", "bos-wf-engine", new Object[0]);
                break;
            case HistoryConstants.ENDTYPE_ABORT:
                processName = ResManager.loadKDString("终止", "GetBizProcessStatusCmd_7", "bos-wf-engine", new Object[0]);
                break;
            case HistoryConstants.ENDTYPE_ABORTBYPARENTPROCJUMP:
                processName = ResManager.loadKDString("父流程跳转结束", "GetBizProcessStatusCmd_8", "bos-wf-engine", new Object[0]);
                break;
            case HistoryConstants.ENDTYPE_ABORTBYPARENTPROCABORT:
                processName = ResManager.loadKDString("父流程终止结束", "GetBizProcessStatusCmd_9", "bos-wf-engine", new Object[0]);
                break;
            case HistoryConstants.ENDTYPE_ABORTBYPARENTPROCWITHDRAW:
                processName = ResManager.loadKDString("父流程整单撤回结束", "GetBizProcessStatusCmd_10", "bos-wf-engine", new Object[0]);
                break;
            // Any other end type leaves the empty caption in place.
            default:
        }
        return processName;
    }
}
