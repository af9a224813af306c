package kd.bos.workflow.engine.impl.flowchart.cmd;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecContext;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.cmd.GetSchemeIdByProcDefIdAndDymCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;

import org.dom4j.Node;

public class GetViewFlowchatDataByProcDefIdCmd extends GetPreComputerViewFlowchatDataCmd {
    private Long procDefId;
    private DynamicObject billObj;

    public GetViewFlowchatDataByProcDefIdCmd(Long procDefId, DynamicObject billObj) {
        super(false, false, null);
        this.procDefId = procDefId;
        this.billObj = billObj;
    }

    public Map<String, Object> execute(CommandContext commandContext) {
        if (WfUtils.isNotEmpty(procDefId)) {
            return getFlowchartInitDataByprocDefId(procDefId, billObj);
        } else {
            return null;
        }
    }

    public Map<String, Object> getFlowchartInitDataByprocDefId(Long procDefId, DynamicObject billObj) {
        Map<String, Object> result = new HashMap<String, Object>();

        Long schemeId = new GetSchemeIdByProcDefIdAndDymCmd(procDefId, billObj).execute(Context.getCommandContext());

        if (this.bpmnModel == null) {
            bpmnModel = new GetBpmnModelCmd(procDefId, schemeId, null).execute(Context.getCommandContext());
        }
        context = new GraphCodecContext(bpmnModel);

        if (billObj != null) {
            initContext(procDefId, schemeId, billObj);
        }
        setContextConfig();

        Node node = GraphCodecUtils.convertBpmnModelToNode(bpmnModel, context);
        adjustFlowSequence(node, context.getPreEdgeIds());

        result.put("graph_xml", node.asXML());

        Object error = context.getOtherInfo("tips");
        if (error != null) {
            result.put("tips", error);
        }

        return result;
    }

    private void initContext(Long procDefId, Long schemaId, DynamicObject billObj) {
        IPreComputorRecord precomputationProcess = new DefaultPrecomputatorCmd(procDefId, schemaId, billObj).execute(Context.getCommandContext());
        initPrecomputationContext(precomputationProcess);
    }

}
