/*
 * Builds the page attribute settings (hidden, editable and required fields; shown and hidden
 * buttons) for the node of one task, for either the PC or the mobile client. execute looks up the
 * task, loads the BPMN model for its process definition and instance, and finds the flow element
 * by the task definition key. If that element is a UserTask with a bill setting,
 * getAuditHideAndDisplayBtnAttrs picks the PC or mobile configuration. putResultsNew then turns
 * each comma-separated list of field numbers and names into field info entries. A missing task, a
 * non-UserTask element or an absent bill setting all yield an empty config.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.BillPageAttributeConfigModel;
import kd.bos.workflow.bpmn.model.BillPageAttributeConfigModelDetail;
import kd.bos.workflow.bpmn.model.BillPageAttributeConfigModelDetailFieldInfo;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.billpage.BillPageAttributeConfig;
import kd.bos.workflow.engine.dynprocess.billpage.BillPageAttributeConfigDetail;
import kd.bos.workflow.engine.dynprocess.billpage.BillPageAttributeConfigDetailFieldInfo;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFException;

/**
 * @Description:解析单据页面属性设置<br>
 * */
public class GetBillPageAttributeConfigCmd implements Command<BillPageAttributeConfig>, Serializable {

    private static final long serialVersionUID = 4784475301027144897L;
    /**
     * Only the exact value "pc" selects the desktop settings; any other type, null included,
     * selects the mobile settings, since PC.equals(type) is null-safe.
     */
    private static final String PC = "pc";

    /**
     * Id of the running task whose node settings are read.
     */
    private Long taskId;

    /**
     * Client channel, compared against PC in getAuditHideAndDisplayBtnAttrs.
     */
    private String type;

    public GetBillPageAttributeConfigCmd(Long taskId, String type) {
        this.taskId = taskId;
        this.type = type;
    }

    @Override
    public BillPageAttributeConfig execute(CommandContext commandContext) {
        // Created before any lookup so every early exit still returns a non-null, empty config.
        BillPageAttributeConfig result = new BillPageAttributeConfig();

        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        // An unknown task id is not an error; the caller just gets no settings.
        if (taskEntity == null) {
            return result;
        }

        // The model is resolved with both definition and instance ids, so it belongs to this
        // running instance rather than only to the definition.
        BpmnModel bpmnModel =
            new GetBpmnModelCmd(taskEntity.getProcessDefinitionId(), taskEntity.getProcessInstanceId()).execute(commandContext);
        FlowElement flowElement = bpmnModel.getFlowElement(taskEntity.getTaskDefinitionKey());
        // instanceof is also false for a null element, so a key missing from the model falls
        // through to the empty result.
        if (flowElement instanceof UserTask) {
            UserTask userTask = (UserTask)flowElement;

            BillSetting billSetting = userTask.getBillSetting();
            if (billSetting != null) {
                getAuditHideAndDisplayBtnAttrs(billSetting, result);
            }
        }
        return result;
    }

    /**
     * 获取字段信息
     * 
     * @param billSetting
     * @param result
     */
    private void getAuditHideAndDisplayBtnAttrs(BillSetting billSetting, BillPageAttributeConfig result) {
        // A non-null list here means the setting was stored in the old list-based structure. Even
        // an empty list counts and leads to the exception below; only null moves on to the new
        // model.
        List<BillPageAttributeConfigEntity> pageAttrConfigs = null;
        if (PC.equals(type)) {
            pageAttrConfigs = billSetting.getPageAttrConfig();
        } else {
            pageAttrConfigs = billSetting.getMobilePageAttrConfig();
        }
        if (pageAttrConfigs == null) {// 新版
            BillPageAttributeConfigModel newConfigs = null;
            if (PC.equals(type)) {
                newConfigs = billSetting.getPageAttrConfigModel();
            } else {
                newConfigs = billSetting.getMobilePageAttrConfigModel();
            }
            // A null model from the bill setting is tolerated; putResultsNew returns without
            // touching the result.
            putResultsNew(result, newConfigs);
            return;
        }
        throw new WFException(ResManager.loadKDString("旧版结构，请进入工作流设计器重新保存下。", "GetBillPageAttributeConfigCmd_1",
            "bos-wf-engine", new Object[0]));

    }

    private void putResultsNew(BillPageAttributeConfig result, BillPageAttributeConfigModel configModel) {
        if (configModel == null) {
            return;
        }

        BillPageAttributeConfigModelDetail fieldConfigs = configModel.getField();
        // The field section fills only hide, modify and mustinput; the button section below fills
        // only display and hide.
        if (WfUtils.isNotNullObject(fieldConfigs)) {
            BillPageAttributeConfigDetail fieldDetail = new BillPageAttributeConfigDetail();
            fieldDetail.setHide(packageBillPageAttributeConfigDetail(fieldConfigs.getHide()));
            fieldDetail.setModify(packageBillPageAttributeConfigDetail(fieldConfigs.getModify()));
            fieldDetail.setMustinput(packageBillPageAttributeConfigDetail(fieldConfigs.getMustinput()));
            result.setField(fieldDetail);
        }
        BillPageAttributeConfigModelDetail btnConfigs = configModel.getBtn();
        if (WfUtils.isNotNullObject(btnConfigs)) {
            // Sections absent from the model leave the matching result property unset rather than
            // empty.
            BillPageAttributeConfigDetail btnField = new BillPageAttributeConfigDetail();
            btnField.setDisplay(packageBillPageAttributeConfigDetail(btnConfigs.getDisplay()));
            btnField.setHide(packageBillPageAttributeConfigDetail(btnConfigs.getHide()));
            result.setBtn(btnField);
        }

    }

    /**
     * 将逗号分隔的字段编码和字段名称拆分为字段信息列表
     * 
     * @param configs
     * @return
     */
    private List<BillPageAttributeConfigDetailFieldInfo> packageBillPageAttributeConfigDetail(
        BillPageAttributeConfigModelDetailFieldInfo configs) {
        // Null or empty inputs give an immutable empty list, so callers must not add to the
        // returned list.
        if (configs == null) {
            return Collections.emptyList();
        }
        String fieldNumbers = configs.getFieldnumber();
        if (WfUtils.isEmpty(fieldNumbers)) {
            return Collections.emptyList();
        }
        // Numbers and names are paired by position. Example: fieldnumber "amount,date" and
        // fieldname "Amount,Date" produce two entries, (amount, Amount) and (date, Date).
        String[] numbers = fieldNumbers.split(",");
        String[] fieldNames = configs.getFieldname().split(",");
        // Sized by the number count, which decides how many entries are built.
        List<BillPageAttributeConfigDetailFieldInfo> detailFieldInfoList = new ArrayList<>(numbers.length);
        for (int i = 0; i < numbers.length; i++) {
            BillPageAttributeConfigDetailFieldInfo detailFieldInfo = new BillPageAttributeConfigDetailFieldInfo();
            detailFieldInfo.setFieldnumber(numbers[i]);
            detailFieldInfo.setFieldname(fieldNames[i]);
            detailFieldInfoList.add(detailFieldInfo);
        }
        return detailFieldInfoList;
    }

}
