package kd.bos.workflow.engine.impl.flowchart.cmd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoriableVariableByExecutionCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;

public class GetBizViewFlowchatDataCmd extends GetViewFlowchatDataCmd {
    private Map<String, Object> variables;
    private Boolean isFromMobile;

    public GetBizViewFlowchatDataCmd(HistoricProcessInstanceEntity hisProcInst, Boolean isFromMobile) {
        super(hisProcInst);
        this.isFromMobile = isFromMobile;
    }

    protected void initContext() {
        boolean isBizFlow = ProcessType.BizFlow.name().equals(workflowType);
        if (isBizFlow) {
            variables = new GetHistoriableVariableByExecutionCmd(procInstId,
                    new String[]{VariableConstants.BOOTNODEPREVNODEIDS, VariableConstants.BOOTNODEID}).execute(Context.getCommandContext());
        }

        super.initContext();
        if (isBizFlow) {
            String bootNodeId = (String) variables.get(VariableConstants.BOOTNODEID);
            if (WfUtils.isNotEmpty(bootNodeId)) {
                context.getSkipNodeIds().remove(bootNodeId);
            }
        }
    }

    @Override
    public Map<String, Object> getFlowchartInitData(Long procInstId) {
        Map<String, Object> result = super.getFlowchartInitData(procInstId);
        if (WfUtils.isEmptyForMap(result)) {
            return result;
        }
        if (ProcessType.BizFlow.name().equals(workflowType) && !isFromMobile) {
            initFloatLayerCellIds(result, procInstId);
        }
        return result;
    }

    protected void addSkipNode(HistoricActivityInstanceEntity entity, Map<String, HistoricActivityInstanceEntity> skipNodeActMap,
                               String actId, boolean isFirstUserTask) {
        super.addSkipNode(entity, skipNodeActMap, actId, isFirstUserTask);

        if (isFirstUserTask && ProcessType.BizFlow.name().equals(workflowType)) {
            if (variables == null || variables.isEmpty()) {
                return;
            }

            String prevNodeIds = (String) variables.get(VariableConstants.BOOTNODEPREVNODEIDS);
            if (prevNodeIds != null && prevNodeIds.contains(actId)) {
                skipNodeActMap.put(actId, entity);
            }
        }
    }

    private void initFloatLayerCellIds(Map<String, Object> data, Long procInstId) {
        if (WfUtils.isNotEmpty(procInstId)) {
            List<FlowElement> flowElementList = bpmnModel.getMainProcess().getFlowElementList();
            if (CollectionUtils.isNotEmpty(flowElementList)) {
                List<String> floatLayerCellIds = new ArrayList<String>(flowElementList.size());
                for (FlowElement flowElement : flowElementList) {
                    boolean showFloatLayer = isShowFloatLayer(flowElement);
                    if (showFloatLayer) {
                        floatLayerCellIds.add(flowElement.getId());
                    }
                }
                data.put("floatLayerCellIds", floatLayerCellIds);
            }
        }
    }

    private boolean isShowFloatLayer(FlowElement flowElement) {
        String type = flowElement.getType();
        if ("BillTask".equals(type)) {
            BillTask billTask = (BillTask) flowElement;
            if (WfUtils.isEmpty(billTask.getFloatLayerBillSummary())) {
                return false;
            } else {
                return hasNodeActivity(billTask.getEntityNumber(), hisActInstEntities);
            }
        } else if ("UserTask".equals(type)) {
            UserTask userTask = (UserTask) flowElement;
            if (WfUtils.isEmpty(userTask.getFloatLayerBillSummary())) {
                return false;
            } else {
                return hasNodeActivity(userTask.getEntityNumber(), hisActInstEntities);
            }
        } else if ("CallActivity".equals(type)) {
            CallActivity callActivity = (CallActivity) flowElement;
            if (WfUtils.isEmpty(callActivity.getFloatLayerBillSummary())) {
                return false;
            } else {
                return hasNodeActivity(callActivity.getEntityNumber(), hisActInstEntities);
            }
        }
        return false;
    }

    private boolean hasNodeActivity(String entityNumber, List<HistoricActivityInstanceEntity> historicActivities) {
        if (WfUtils.isNotEmpty(entityNumber) && CollectionUtils.isNotEmpty(historicActivities)) {
            for (HistoricActivityInstanceEntity historicActivitie : historicActivities) {
                if (entityNumber.equals(historicActivitie.getEntityNumber())) {
                    return true;
                }
            }
        }
        return false;
    }
}
