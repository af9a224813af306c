/*
 * Codec for wait task nodes: it creates WaitTask elements, assigns them to the DisposeControl
 * group, and marks their node element so records are not shown in the flowchart.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.workflow.bpmn.model.WaitTask;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 等待活动编码解码器
 */
public class WaitTaskCodec extends GraphCellCodec {

    @Override
    protected String getType() {
        return "WaitTask";
    }

    @Override
    protected String getGroup(){
        return "DisposeControl";
    }

    @Override
    protected void setCellCommonAttributes(GraphCodecContext ctx, Node node, Object modelElement) {
        // The parent writes its common attributes first and this flag is added after them. The
        // node is cast to a dom4j Element, so it must be an element node.
        super.setCellCommonAttributes(ctx, node, modelElement);
        ((Element)node).addAttribute(GraphCodecConstants.VIEWFLOWCHART_SHOWRECORDS, "false");
    }

    @Override
    protected WaitTask create() {
        return new WaitTask();
    }
}
