package kd.bos.workflow.engine.management.batchsetting;

import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;

/**
 * Chosen per scheme type. For each process info the command calls getModelDataJSON, then the
 * update methods, then recordBatchSettingLogs with the pre-update and post-update JSON.
 */
public interface IPropertiesBatchSetter {
    /**
     * 将模型数据JSON字符串转换为模型JSON对象
     * @param data
     * @return
     */
    JSONObject getModelDataJSON(String data);

    /**
     * 批量设置流程属性
     * @param commandContext
     * @param model
     * @param info
     * @param batchSetting
     */
    void updateProcessProperties(CommandContext commandContext, JSONObject model,
        ProcessInfoEntity info, IBatchSettingProperties batchSetting);

    /**
     * 批量设置流程图节点属性
     * @param model
     * @param info 流程信息对象
     * @param batchSetting
     */
    void updateChildrenProperties(JSONObject model, ProcessInfoEntity info,
        IBatchSettingProperties batchSetting);

    /**
     * 记录批量设置日志
     * @param commandContext
     * @param processInfo
     * @param before
     * @param after
     */
    void recordBatchSettingLogs(CommandContext commandContext, ProcessInfoEntity processInfo,
        String before, String after);
}
