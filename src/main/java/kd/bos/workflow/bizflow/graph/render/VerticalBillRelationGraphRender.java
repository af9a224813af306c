/*
 * Lays out the bill relation graph top to bottom, with y as the main axis and x as the cross axis,
 * so the axis hooks map the superclass's layout onto node y/x, height/width and the locY/locX
 * cursor. Cards are 132 high and 216 wide, with 100 between rows. Flows leave sources at bottom
 * centre, a style appended again after each location recalculation. Flows that skip past the next
 * row get a side entry, and icons on flows entering at top centre get an offset.
 */
package kd.bos.workflow.bizflow.graph.render;

import java.util.Map;

import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.graph.model.GraphIcon;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.GraphicOffset;
import kd.bos.workflow.bpmn.model.SequenceFlow;

/**
 * 竖着的业务流程图
 */

public class VerticalBillRelationGraphRender extends AbstractBillRelationGraphServerRender {





    public VerticalBillRelationGraphRender(int stackLimit , String permstrategy){
        super(stackLimit,permstrategy);
    }

    @Override
    protected int getGraphWidth(BillRelation root) {
        return getNodeCrossAxisWholeWidth(root);
    }

    @Override
    protected int getGraphHeight(BillRelation root) {
        return getNodeMainAxisWholeWidth(root);
    }

    @Override
    protected int getNodeSpacing() {
        return 100;
    }

    @Override
    protected int getRootLocationX(BillRelation root, int width, int pageWidth) {
        // Centres the root horizontally, e.g. pageWidth 1000 gives (1000 - 216) / 2 = 392.
        return (pageWidth - getNodeCrossAxisWidth()) / 2;
    }

    @Override
    protected int getLocationY(int y) {
        // Next row start is y plus card height plus spacing, e.g. 0 becomes 232.
        return y + getNodeMainAxisWidth() + getNodeSpacing();
    }

    @Override
    protected void resetCrossAxisLocation(int x, int y) {
        // Only the cross-axis cursor locX is reset; y is ignored.
        locX = x;
    }

    @Override
    protected int getNodeCrossAxisWidth(BillRelation node) {
        return node.getWidth();
    }

    @Override
    protected int getNodeMainAxisWidth(BillRelation node) {
        return node.getHeight();
    }

    @Override
    protected int getNodeMainAxisWidth() {
        return 132;
    }

    @Override
    protected int getNodeCrossAxisWidth() {
        return 216;
    }

    @Override
    protected int getCrossAxisLocation() {
        return locX;
    }

    @Override
    protected int getMainAxisLocation() {
        return locY;
    }

    @Override
    protected void setCrossAxisLocation(int location) {
        locX = location;
    }

    @Override
    protected void setNodeMainAxisLocation(BillRelation node , int location){
        node.setY(location);
    }

    @Override
    protected void setNodeCrossAxisLocation(BillRelation node , int location){
        node.setX(location);
    }

    @Override
    protected void setNodeCrossAxisGraphicInfo(GraphicInfo info , int location){
        info.setX(location);
    }

    @Override
    protected int getNodeCrossAxisLocation(BillRelation node) {
        return node.getX();
    }



    @Override
    protected SequenceFlow createSequenceFlow(BpmnModel bpmnModel , FlowElement source, FlowElement target){
        SequenceFlow sequenceFlow = super.createSequenceFlow(bpmnModel, source, target);
        // Appends the bottom-centre exit point to the style built by the superclass.
        sequenceFlow.setStyle(String.format("%sexitX=0.5;exitY=1;" , sequenceFlow.getStyle()));
        return sequenceFlow;
    }

    @Override
    protected void recalculateLocation(Map<String, GraphicInfo> locationMap, Map<String, BillRelation> relMap, BillRelation relation, Map<String, Integer> distanceMap, Map<Integer, BillRelation> newLocMap) {
        // After the superclass repositions the relation, the bottom-centre exit is appended again
        // to each of its source flows.
        super.recalculateLocation(locationMap, relMap, relation, distanceMap, newLocMap);
        for (SequenceFlow flow : relation.getSrcFlows()) {
            flow.setStyle( String.format("%s%s" , flow.getStyle() , "exitX=0.5;exitY=1;"));
        }
    }

    @Override
    protected String locationChanged(GraphicInfo source, GraphicInfo target, String flowStyle){
        // A target no more than one row step (232) below keeps its style, and null is returned.
        if(target.getY() - source.getY() <= getNodeMainAxisWidth() + getNodeSpacing()){
            return null;
        }
        // A target starting at or right of the source's right edge is entered at its left middle,
        // any other at its right middle; the entry is appended rather than replaced.
        if(target.getX() >= (source.getX()+getNodeCrossAxisWidth())){
            return String.format("%sentryX=0;entryY=0.5;" , flowStyle);
        }else {
            return String.format("%sentryX=1;entryY=0.5;" , flowStyle);
        }
    }


    @Override
    protected void createIconGraphicOffset(GraphIcon icon, GraphicInfo source, GraphicInfo target, String flowStyle) {
        // Offsets are computed only for flows entering at top centre, with absent keys counting as
        // that default, and only when the target starts below the source's bottom edge.
        String entryX = GraphCodecUtils.getStyleValue(flowStyle, "entryX", "0.5");
        String entryY = GraphCodecUtils.getStyleValue(flowStyle, "entryY", "0");
        if (!("0.5".equals(entryX) && "0".equals(entryY))) {
            return;
        }
        if(target.getY() <= (source.getY()+source.getHeight())){
            return;
        }

        double x1 = source.getX() + source.getWidth() / 2.0;
        double y1 = source.getY() + source.getHeight();

        // Both horizontal centres are taken with the source's width.
        double x2 = target.getX() + source.getWidth() / 2.0;
        double y2 = target.getY();
        // Worked case: source at 0,0 sized 216x132 and target at 0,232, with a 20x20 icon, give y
        // = 100 / 4 + 10 = 35; since x2 equals x1, x = 10, so the offset is (-10, -35).
        double y = (y2 - y1) / 4 + (icon.getHeight() / 2.0) ;

        if(x2 >= x1){
            double x = (x2 - x1) / 2 + (icon.getWidth()/2.0);
            icon.setOffset(new GraphicOffset(0.0 - x , 0.0 - y));
        } else {
            double x = (x1 - x2) / 2 - (icon.getWidth()/2.0);
            icon.setOffset(new GraphicOffset( x , 0.0 - y));
        }

    }
}
