/*
 * Lays out the bill relation graph left to right, with x as the main axis and y as the cross axis,
 * so each hook maps the superclass's axis-neutral layout onto node x/y, width/height and the
 * locX/locY cursor. Cards are 216 wide and 132 high, with 80 between columns. Flows enter targets
 * at the left middle, and flows that skip past the next column are rerouted to enter from the top
 * or bottom.
 */
package kd.bos.workflow.bizflow.graph.render;

import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.graph.model.GraphIcon;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.GraphicOffset;
import kd.bos.workflow.bpmn.model.SequenceFlow;

/**
 * 横着的业务流程图
 */

public class HorizontalBillRelationGraphRender extends AbstractBillRelationGraphServerRender {


    public HorizontalBillRelationGraphRender(int stackLimit , String permstrategy){
        super(stackLimit,permstrategy);
    }

    @Override
    protected int getGraphWidth(BillRelation root) {
        return getNodeMainAxisWholeWidth(root);
    }

    @Override
    protected int getGraphHeight(BillRelation root) {
        return getNodeCrossAxisWholeWidth(root);
    }

    @Override
    protected int getNodeSpacing() {
        return 80;
    }

    @Override
    protected int getRootLocationY(BillRelation root, int height, int pageHeight) {
        // Centres the root vertically, e.g. pageHeight 600 gives (600 - 132) / 2 = 234.
        return (pageHeight - getNodeCrossAxisWidth())/2;
    }

    @Override
    protected int getLocationX(int x) {
        // Next column start is x plus card width plus spacing, e.g. 0 becomes 296.
        return x + getNodeMainAxisWidth() + getNodeSpacing();
    }

    @Override
    protected void resetCrossAxisLocation(int x, int y) {
        // Only the cross-axis cursor locY is reset; x is ignored.
        locY = y;
    }

    @Override
    protected int getNodeCrossAxisWidth(BillRelation node) {
        return node.getHeight();
    }

    @Override
    protected int getNodeMainAxisWidth(BillRelation node) {
        return node.getWidth();
    }

    @Override
    protected int getNodeMainAxisWidth() {
        return 216;
    }

    @Override
    protected int getNodeCrossAxisWidth() {
        return 132;
    }

    @Override
    protected int getCrossAxisLocation() {
        return locY;
    }

    @Override
    protected int getMainAxisLocation() {
        return locX;
    }

    @Override
    protected void setCrossAxisLocation(int location) {
        locY = location;
    }

    @Override
    protected void setNodeMainAxisLocation(BillRelation node , int location){
        node.setX(location);
    }

    @Override
    protected void setNodeCrossAxisLocation(BillRelation node , int location){
        node.setY(location);
    }

    @Override
    protected void setNodeCrossAxisGraphicInfo(GraphicInfo info , int location){
        info.setY(location);
    }

    @Override
    protected int getNodeCrossAxisLocation(BillRelation node) {
        return node.getY();
    }


    @Override
    protected SequenceFlow createSequenceFlow(BpmnModel bpmnModel , FlowElement source, FlowElement target){
        SequenceFlow sequenceFlow = super.createSequenceFlow(bpmnModel, source, target);
        // Appends the left-middle entry point to the style built by the superclass.
        sequenceFlow.setStyle(String.format("%sentryX=0;entryY=0.5;" , sequenceFlow.getStyle()));
        return sequenceFlow;
    }

    @Override
    protected String locationChanged(GraphicInfo source, GraphicInfo target, String flowStyle){
        // A target no more than one column step (296) to the right keeps its style, and null is
        // returned.
        if(target.getX() - source.getX() <= getNodeMainAxisWidth() + getNodeSpacing()){
            return null;
        }
        String flowDefaultEntry = "entryX=0;entryY=0.5;";
        // A target at or below the source's bottom edge is entered at top centre, any other at
        // bottom centre; replace has effect only if the style still holds the default entry text.
        if(target.getY() >= (source.getY()+getNodeCrossAxisWidth())){
            return flowStyle.replace(flowDefaultEntry , "entryX=0.5;entryY=0;");
        }else {
            return flowStyle.replace(flowDefaultEntry , "entryX=0.5;entryY=1;");
        }
    }


    @Override
    protected void createIconGraphicOffset(GraphIcon icon, GraphicInfo source, GraphicInfo target, String flowStyle) {
        // Offsets are computed only for flows entering at left middle, with absent keys counting
        // as that default, and only when the target starts right of the source's right edge.
        String entryX = GraphCodecUtils.getStyleValue(flowStyle, "entryX", "0");
        String entryY = GraphCodecUtils.getStyleValue(flowStyle, "entryY", "0.5");
        if (!("0".equals(entryX) && "0.5".equals(entryY))) {
            return;
        }
        if(target.getX() <= (source.getX()+source.getWidth())){
            return;
        }
        double x1 = source.getX() + source.getWidth();
        double y1 = source.getY() + (source.getHeight() / 2.0);
        double x2 = target.getX();
        double y2 = target.getY() + (target.getHeight() / 2.0);
        // Worked case: source at 0,0 and target at 296,0, both 216x132, with a 20x20 icon give x =
        // 80 / 4 + 10 = 30; since y2 equals y1, y = 10, so the offset is (-30, -10).
        double x = (x2 - x1) / 4 + (icon.getWidth() / 2.0) ;
        if(y2 >= y1){
            double y = (y2 - y1) / 2 + (icon.getHeight()/2.0);
            icon.setOffset(new GraphicOffset(0.0 - x , 0.0 - y));
        } else {
            double y = (y1 - y2) / 2 - (icon.getHeight()/2.0);
            icon.setOffset(new GraphicOffset(0.0 - x , y));
        }
    }
}
