/*
 * Encodes workflow sequence flows as graph edge cells. It writes source and target attributes,
 * control-intensity flags and a conversion-mode label, and it builds an edge style whose colour
 * depends on traversal state. For dynamic flows that still carry the default edge style,
 * beforeEncodeObject picks entry and exit connection points on the two nodes' bounds through
 * getConnectPoints, getOptimumConnectPoints and getFlowLocation. When no suitable pair exists, it
 * reserves two bend points through getTurningPoints and getSuitableCoordinate. Bend points are
 * stored by flow id in the model's flow location map, and later flows read them back, so results
 * depend on the order in which flows are encoded.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.workflow.bpmn.graph.model.GraphPoint;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EventSubProcess;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.LinkControlIntensity;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.property.SpecialPropertyUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.billconv.BillConvertConstant;
import kd.bos.workflow.exception.WFErrorCode;

import org.dom4j.Element;
import org.dom4j.Node;

public class SequenceFlowCodec extends GraphCellCodec {

	/**
	 * Connection points are fractions of a node's width and height held as strings; for example,
	 * topPoint is x 0.5, y 0, the middle of the top edge. They are compared as strings elsewhere,
	 * so "0.5" and "0.50" would not match.
	 */
	private final GraphPoint topPoint = new GraphPoint("0.5", "0");
	private final GraphPoint bottomPoint = new GraphPoint("0.5", "1");
	private final GraphPoint leftPoint = new GraphPoint("0", "0.5");
	private final GraphPoint rightPoint = new GraphPoint("1", "0.5");
	/**
	 * These fallback lists are filled in the constructor, and only index 0 is read, which gives
	 * the right point for vertical layouts and the top point for horizontal ones.
	 */
	private final List<GraphPoint> VERTICAL_PRIOR_POINTS = new ArrayList<GraphPoint>();
	private final List<GraphPoint> HORIZONTAL_PRIOR_POINTS = new ArrayList<GraphPoint>();
	private static final String VALUE = "value";
	/**
	 * The backslash is escaped, so the label holds a literal backslash followed by n between the
	 * flow name and the conversion text, not a real line break.
	 */
	private static final String FORMATSHOWVALUE = "%s\\n%s";

	public SequenceFlowCodec() {
		edge = 1;
		// The template takes a base style followed by entryX, entryY, exitX and exitY, matching
		// the order of the SequenceFlowLocation getters used in beforeEncodeObject.
		styleTpl = "%sentryX=%s;entryY=%s;exitX=%s;exitY=%s;";
		VERTICAL_PRIOR_POINTS.add(rightPoint); // idx=0
		VERTICAL_PRIOR_POINTS.add(leftPoint);
		HORIZONTAL_PRIOR_POINTS.add(topPoint); // idx=0
		HORIZONTAL_PRIOR_POINTS.add(bottomPoint);
	}

	@Override
	public String getType() {
		return "SequenceFlow";
	}

	@Override
	protected String getStencilType() {
		return "SequenceFlow";
	}

	@Override
	protected String getGroup() {
		return "DesignControl";
	}

	@Override
	protected void beforeEncodeObject(final GraphCodecContext ctx, final Object obj, final Node node) {
		super.beforeEncodeObject(ctx, obj, node);
		SequenceFlow flow = (SequenceFlow) obj;
		FlowElement source = flow.getSourceFlowElement();
		FlowElement target = flow.getTargetFlowElement();
		String expectStyle = GraphCodecConstants.DEFAULT_EDGE_STYLE;
		// Only dynamic flows with both ends set and a style still equal to the default are laid
		// out; a flow with a customised style keeps it unchanged.
		if (flow.isDynamic() && source != null && target != null && expectStyle.equals(flow.getStyle())) {
			final SequenceFlowLocation location = this.getConnectPoints(ctx, (FlowNode) source, (FlowNode) target);
			// Bend points recorded here are read back by getTurningPoints when later flows share a
			// connection point on the same node.
			if (location.getInfos() != null) {
				ctx.getModel().getFlowLocationMap().put(flow.getId(), location.getInfos());
			}
			// Example: entry at the top and exit at the bottom produce the default style followed
			// by entryX=0.5;entryY=0;exitX=0.5;exitY=1;.
			flow.setStyle(String.format(styleTpl,
					GraphCodecConstants.DEFAULT_EDGE_STYLE,
					location.getEntryX(), location.getEntryY(), location.getExitX(), location.getExitY()));
		}
	}

	@Override
	protected Object getPropertyValue(final Object obj, final Property prop, final boolean isGroupProp) {
		try {
			// defaultflow is read through SpecialPropertyUtil instead of the generic property
			// path, and any exception from either path is rethrown as a KDException wrapping the
			// cause.
			if ("defaultflow".equals(prop.getPropertyName())) {
				return SpecialPropertyUtil.getProperty(obj, prop.getPropertyName());
			} else {
				return super.getPropertyValue(obj, prop, isGroupProp);
			}
		} catch (Exception e) {
			throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(), e);
		}
	}

	@Override
	protected void setCellCommonAttributes(GraphCodecContext ctx, Node node, Object obj) {
		super.setCellCommonAttributes(ctx, node, obj);
		if (obj instanceof SequenceFlow) {
			SequenceFlow flow = (SequenceFlow) obj;
			Element elm = (Element) node;
			// The source and target attributes carry the referenced node ids, so the edge links to
			// its vertex cells.
			elm.addAttribute("source", flow.getSourceRef());
			elm.addAttribute("target", flow.getTargetRef());

			LinkControlIntensity controlIntensity = flow.getControlIntensity();
			// The nested properties/controlIntensity object is written only when at least one bind
			// flag is set; each set flag is written as "1", and a cleared flag is omitted rather
			// than written as "0".
			if (controlIntensity != null && (controlIntensity.isBindToPrevNode() || controlIntensity.isBindToNextNode())) {
				Element properties = elm.addElement(OBJECT);
				properties.addAttribute("as", "properties");
				Element group = properties.addElement(OBJECT);
				if (controlIntensity.isBindToPrevNode()) {
					group.addAttribute("bindToPrevNode", "1");
				}
				if (controlIntensity.isBindToNextNode()) {
					group.addAttribute("bindToNextNode", "1");
				}
				group.addAttribute("as", "controlIntensity");
			}
			// A value attribute is added only for BOTP target-bill relations whose target is a
			// bill, automatic or user task and whose conversion mode is push, draw or auto.
			// Example: name "A" with the push mode gives "A\n" followed by the push text, and an
			// empty name gives the mode text alone.
			String name = getName(obj, ctx);
			BillRelationshipModel billConversionInfo = flow.getBillRelationshipModel();
			if (billConversionInfo != null) { // 没配置转换的情况，不用于显示
				if (BillConvertConstant.RELATIONTYPE_BOTPTARGETBILLS.equals(billConversionInfo.getRelationType())) {
					if (flow.getTargetFlowElement() instanceof BillTask || flow.getTargetFlowElement() instanceof AutoTask
							|| flow.getTargetFlowElement() instanceof UserTask) {
						String formatValue = null;
						String conversionMode = billConversionInfo.getConversionMode();
						if (BillConvertConstant.CONVERSIONMODE_PUSH.equals(conversionMode)) {
							formatValue = WFMultiLangConstants.getManualPush();
						} else if (BillConvertConstant.CONVERSIONMODE_DRAW.equals(conversionMode)) {
							formatValue = WFMultiLangConstants.getManualDraw();
						} else if ("auto".equals(conversionMode)) {
							formatValue = WFMultiLangConstants.getAutoConvert();
						}
						if (WfUtils.isNotEmpty(formatValue)) {
							if (WfUtils.isNotEmpty(name)) {
								elm.addAttribute(VALUE, String.format(FORMATSHOWVALUE, name, formatValue));
							} else {
								elm.addAttribute(VALUE, formatValue);
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected SequenceFlow create() {
		return new SequenceFlow();
	}

	@Override
	protected String getStyle(Object element, ElementType elementType) {
		// Elements whose type extends bizflow get the default edge style with an extra fixed
		// strokeColor entry appended; all other elements get the default style alone.
		if ("bizflow".equals(elementType.getExtendClassName())) {
			return String.format("%s%s=%s;",
					GraphCodecConstants.DEFAULT_EDGE_STYLE, "strokeColor",
					"#7F93BC");
		} else {
			return GraphCodecConstants.DEFAULT_EDGE_STYLE;
		}
	}

	@Override
	protected String getStyle(final Object obj, final GraphCodecContext ctx) {
		String style = this.getOriginalStyle(obj, ctx);
		if (style == null) { // 没有样式时不进行编码
			return null;
		}
		// The edge is taken from the context's current node rather than from obj, so the context
		// must point at this flow when the style is built.
		SequenceFlow edge = (SequenceFlow) ctx.getCurrentNode();
		String color = null; // 颜色为空表示不改变原有颜色
		// The branches are checked in order and the first match wins: precomputed edges, which are
		// also dashed; then traversed edges; then edges touching a subprocess, which also get the
		// no-fill oval style and a perimeter spacing of 25; then untraversed edges in a simple
		// bizflow chart view; then bill-relation charts.
		if (ctx.getPreEdgeIds().contains(edge.getId())) {
			color = GraphCodecConstants.EDGECOLOR_PRECOMPUTATOR;
			style = this.updateStyleProperty(style, "dashed", "1");
		} else if (ctx.getTraversedEdgeIds().contains(edge.getId())) {
			color = GraphCodecConstants.EDGECOLOR_TRAVERSED;
		} else if (edge.getSourceFlowElement() instanceof SubProcess || edge.getTargetFlowElement() instanceof SubProcess) {
			color = GraphCodecConstants.EDGECOLOR_CONNECT_TO_SUBPROCESS;
			style = style + GraphCodecConstants.NOFILL_OVAL_STYLE + "targetPerimeterSpacing=25;sourcePerimeterSpacing=25;";
		} else if (GraphCodecConstants.BIZFLOW_MODEL.equals(ctx.getModelType()) && ctx.isViewFlowchart()) { // 简单流程图查看
			color = GraphCodecConstants.EDGECOLOR_UNTRAVERSED;
		} else if (ctx.isBillRelation()) {
			color = GraphCodecConstants.EDGECOLOR_BILLREALTION;
		}
		// A null colour leaves the stroke colour from the original style untouched; otherwise the
		// colour is written with an !important suffix.
		if (color != null) {
			style = this.updateStyleProperty(style, "strokeColor", String.format("%s!important;", color));
		}
		return style;
	}

	protected SequenceFlowLocation getConnectPoints(final GraphCodecContext ctx, final FlowNode source,
			final FlowNode target) {
		SequenceFlowLocation optimumLocation = this.getOptimumConnectPoints(ctx, source, target);
		// An event subprocess always gets the flow at its top when it is the target, or from its
		// bottom when it is the source; if both ends are event subprocesses, only the entry is
		// overridden.
		if (target instanceof EventSubProcess) {
			optimumLocation.setEntryX(topPoint.getX());
			optimumLocation.setEntryY(topPoint.getY());
		} else if (source instanceof EventSubProcess) {
			optimumLocation.setExitX(bottomPoint.getX());
			optimumLocation.setExitY(bottomPoint.getY());
		}
		return optimumLocation;
	}

	/**
	 * 根据源、目标节点位置，确定最优连接点，具体规则如下：<br>
	 * 1、源节点、目标节点平行布局，分别优先选择根据水平、垂直方向具有相同连接点的连接点<br>
	 * 2、源节点、目标节点平行布局，分别优先选择根据水平、垂直方向具有同方向的连接点<br>
	 * 3、水平或者垂直无空闲连接点，根据优先级选择有空闲连接点的连接点<br>
	 *
	 * @param ctx
	 * @param source
	 * @param target
	 * @return SequenceFlowLocation
	 */
	protected SequenceFlowLocation getOptimumConnectPoints(final GraphCodecContext ctx, final FlowNode source,
			final FlowNode target) {
		// 如果源节点与目标节点为同一个节点，则直接返回出口与入口分别为右与左的点
		if (source.equals(target)) {
			// The four-argument constructor takes the entry first, so a self-loop enters at the
			// right point and leaves at the left.
			return new SequenceFlowLocation(rightPoint.getX(), rightPoint.getY(), leftPoint.getX(),
					leftPoint.getY());
		}
		// Both nodes must have entries in the location map, because a missing one makes the
		// coordinate reads below fail with a NullPointerException.
		BpmnModel bpmnModel = ctx.getModel();
		Map<String, GraphicInfo> locationMap = bpmnModel.getLocationMap();
		GraphicInfo srcLocation = locationMap.get(source.getId());
		GraphicInfo tgtLocation = locationMap.get(target.getId());
		List<GraphPoint> sourcePoints = null;
		List<GraphPoint> targetPoints = null;
		GraphPoint point = null;
		boolean isVertical = true; // 源节点与目标节点之间的布局是否为垂直布局
		// Coordinates grow downward, so a smaller source y means the target is below. Example: a
		// source at y 100 with height 50 and a target at y 300 give isTopToBottom true, and the
		// gap of 200 exceeds 50, so the layout counts as vertical.
		boolean isTopToBottom = srcLocation.getY() - tgtLocation.getY() < 0; // 目标节点是否位于源节点下方
		boolean isLeftToRight = srcLocation.getX() - tgtLocation.getX() < 0; // 目标节点是否位于源节点右方
		// isStraightUp holds when the target's horizontal span lies within the source's span
		// widened by SHIFTING_ON_STRAIGHTUP on both sides.
		boolean isStraightUp = tgtLocation.getX() >= srcLocation.getX() - GraphCodecConstants.SHIFTING_ON_STRAIGHTUP
				&& tgtLocation.getX() + tgtLocation.getWidth() <= srcLocation.getX() + srcLocation.getWidth()
						+ GraphCodecConstants.SHIFTING_ON_STRAIGHTUP; // 目标节点位于源节点的左右子范围中
		// Only the source height is compared, so nodes offset vertically by less than that height
		// are treated as side by side, however far apart they are horizontally.
		if (Math.abs(srcLocation.getY() - tgtLocation.getY()) > srcLocation.getHeight()) { // 源节点与目标节点在垂直方向的距离大于源节点的高度则认为是垂直方向
			point = VERTICAL_PRIOR_POINTS.get(0); // 垂直方向优先返回初始连接点
			sourcePoints = findFreeConnectPoints(ctx, source);
			targetPoints = findFreeConnectPoints(ctx, target);
		} else { // 水平方向
			isVertical = false;
			point = HORIZONTAL_PRIOR_POINTS.get(0); // 水平方向优先返回初始连接点
			sourcePoints = findFreeConnectPoints(ctx, source);
			targetPoints = findFreeConnectPoints(ctx, target);
		}
		List<GraphicInfo> infos = null;
		// 优先获取源节点和目标节点平行布局且（水平或垂直方向）有相同空闲连接点的连接点信息.
		SequenceFlowLocation location = this.getFlowLocation(isVertical, isTopToBottom, isLeftToRight, isStraightUp, sourcePoints,
				targetPoints);
		if (location != null) {
			return location;
		}
		// 如果没有空闲连接点，则首先取其中一个，然后确认预留拐点
		sourcePoints.retainAll(targetPoints);
		if (!sourcePoints.isEmpty()) { // 如果有相同的可用连接点点，则直接返回
			point = sourcePoints.get(0);
		} else { // 一个连接点已经满了，就预留拐点
			// With no shared point, the priority point (right for vertical, top for horizontal) is
			// used on both ends, and two bend points are reserved beside the nodes.
			infos = this.getTurningPoints(ctx, source, target, point, isVertical);
		}
		location = new SequenceFlowLocation(point.getX(), point.getY());
		if (infos != null) {
			location.setInfos(infos);
		}
		return location;
	}

	/**
	 * 获取源节点和目标节点平行布局且（水平或垂直方向）有相同空闲连接点的连接点信息，
	 * 例如源节点下方连接点与目标节点上方连接点都未被占用、或者源节点左侧连接点与目标节点右侧连接点都未被占用
	 *
	 * @param isVertical
	 *            ：源与目标节点的连接方向是否是垂直方向
	 * @param isTopToBottom
	 *            ：目标节点是否在源节点的下方
	 * @param isLeftToRight
	 *            ：目标节点是否在源节点的右方
	 * @param isStraightUp
	 *            ：目标节点位于源节点的左右子范围中
	 * @param sourcePoints
	 *            ：源节点的空闲连接点
	 * @param targetPoints
	 *            ：目标节点的空闲连接点
	 * @return SequenceFlowLocation
	 */
	protected SequenceFlowLocation getFlowLocation(final boolean isVertical, final boolean isTopToBottom,
			final boolean isLeftToRight, final boolean isStraightUp, final List<GraphPoint> sourcePoints,
			final List<GraphPoint> targetPoints) {
		// Null is returned when both lists are empty, when a vertical pair lacks the facing
		// top/bottom pair and the target is straight above or below, or when a horizontal pair has
		// neither facing side available.
		if (targetPoints.isEmpty() && sourcePoints.isEmpty()) {
			return null;
		}
		SequenceFlowLocation location = null;
		// Vertical layouts need both facing points for the direct pair; otherwise, unless the
		// target is straight above or below, each end falls back on its own to the side facing the
		// other node. Example: a target below and to the right, with the source bottom missing,
		// exits from the right point and enters at the top if that point is listed.
		if (isVertical) {
			if (isTopToBottom) {
				if (sourcePoints.contains(bottomPoint) && targetPoints.contains(topPoint)) {
					location = new SequenceFlowLocation(topPoint.getX(), topPoint.getY(), bottomPoint.getX(),
							bottomPoint.getY());
				} else if (!isStraightUp) {
					location = new SequenceFlowLocation();
					if (sourcePoints.contains(bottomPoint)) {
						location.setExitX(bottomPoint.getX());
						location.setExitY(bottomPoint.getY());
					} else {
						location.setExitX(isLeftToRight ? rightPoint.getX() : leftPoint.getX());
						location.setExitY(isLeftToRight ? rightPoint.getY() : leftPoint.getY());
					}
					if (targetPoints.contains(topPoint)) {
						location.setEntryX(topPoint.getX());
						location.setEntryY(topPoint.getY());
					} else {
						location.setEntryX(isLeftToRight ? leftPoint.getX() : rightPoint.getX());
						location.setEntryY(isLeftToRight ? leftPoint.getY() : rightPoint.getY());
					}
				}
			} else {
				if (sourcePoints.contains(topPoint) && targetPoints.contains(bottomPoint)) {
					location = new SequenceFlowLocation(bottomPoint.getX(), bottomPoint.getY(), topPoint.getX(),
							topPoint.getY());
				} else if (!isStraightUp) {
					location = new SequenceFlowLocation();
					if (sourcePoints.contains(topPoint)) {
						location.setExitX(topPoint.getX());
						location.setExitY(topPoint.getY());
					} else {
						location.setExitX(isLeftToRight ? rightPoint.getX() : leftPoint.getX());
						location.setExitY(isLeftToRight ? rightPoint.getY() : leftPoint.getY());
					}
					if (targetPoints.contains(bottomPoint)) {
						location.setEntryX(bottomPoint.getX());
						location.setEntryY(bottomPoint.getY());
					} else {
						location.setEntryX(isLeftToRight ? leftPoint.getX() : rightPoint.getX());
						location.setEntryY(isLeftToRight ? leftPoint.getY() : rightPoint.getY());
					}
				}
			}
		} else {
			if (isLeftToRight) {
				// Horizontal layouts accept the facing sides when either node lists its side, not
				// both; left to right, the flow enters at the target's left and exits at the
				// source's right.
				if (sourcePoints.contains(rightPoint) || targetPoints.contains(leftPoint)) {
					location = new SequenceFlowLocation(leftPoint.getX(), leftPoint.getY(), rightPoint.getX(),
							rightPoint.getY());
				}
			} else {
				if (sourcePoints.contains(leftPoint) || targetPoints.contains(rightPoint)) {
					location = new SequenceFlowLocation(rightPoint.getX(), rightPoint.getY(), leftPoint.getX(),
							leftPoint.getY());
				}
			}
		}
		return location;
	}

	/**
	 * Flows are matched by the connection point parsed from their styles, incoming flows by entry
	 * and outgoing flows by exit, with the defaults used when the style lacks the key; the
	 * comparison is exact string equality with the point's coordinates.
	 */
	protected List<SequenceFlow> getSequenceFlowByConnectPoint(final FlowNode vertex, final GraphPoint connectPoint) {
		List<SequenceFlow> flows = new ArrayList<SequenceFlow>();
		List<SequenceFlow> incoming = vertex.getIncomingFlows();
		List<SequenceFlow> outgoing = vertex.getOutgoingFlows();
		String x = null, y = null;
		for (SequenceFlow flow : incoming) {
			x = GraphCodecUtils.getStyleValue(flow.getStyle(), GraphCodecConstants.STYLE_ENTRY_X, GraphCodecConstants.DEFAULT_ENTRY_X);
			y = GraphCodecUtils.getStyleValue(flow.getStyle(), GraphCodecConstants.STYLE_ENTRY_Y, GraphCodecConstants.DEFAULT_ENTRY_Y);
			if (x.equals(connectPoint.getX()) && y.equals(connectPoint.getY())) {
				flows.add(flow);
			}
		}
		for (SequenceFlow flow : outgoing) {
			x = GraphCodecUtils.getStyleValue(flow.getStyle(), GraphCodecConstants.STYLE_EXIT_X, GraphCodecConstants.DEFAULT_EXIT_X);
			y = GraphCodecUtils.getStyleValue(flow.getStyle(), GraphCodecConstants.STYLE_EXIT_Y, GraphCodecConstants.DEFAULT_EXIT_Y);
			if (x.equals(connectPoint.getX()) && y.equals(connectPoint.getY())) {
				flows.add(flow);
			}
		}
		return flows;
	}

	/**
	 * 根据源与目标节点位置以及所选连接点位置计算预留拐点
	 *
	 * @param ctx
	 * @param source
	 * @param target
	 * @param connectPoint
	 * @param isVertical
	 * @return List<GraphicInfo>
	 */
	protected List<GraphicInfo> getTurningPoints(final GraphCodecContext ctx, final FlowNode source, final FlowNode target,
			final GraphPoint connectPoint, final boolean isVertical) {
		// The bend lane goes outward from the chosen side, with -1 for the left point in vertical
		// layouts or the top point in horizontal ones, and +1 otherwise.
		int symbol = (isVertical && "0".equals(connectPoint.getX()))
				|| (!isVertical && "0".equals(connectPoint.getY())) ? -1 : 1;
		List<GraphicInfo> points = new ArrayList<>();
		List<SequenceFlow> flows = new ArrayList<SequenceFlow>();
		// Flows already using the same point on either node are gathered, and the first stored
		// bend of each marks a lane that is already taken.
		flows.addAll(this.getSequenceFlowByConnectPoint(source, connectPoint));
		flows.addAll(this.getSequenceFlowByConnectPoint(target, connectPoint));
		Map<String, List<GraphicInfo>> locationMap = ctx.getModel().getFlowLocationMap();
		List<GraphicInfo> infos = null;
		List<GraphicInfo> turnPoints = new ArrayList<>();
		for (SequenceFlow flow : flows) {
			infos = locationMap.get(flow.getId());
			if (infos != null && !infos.isEmpty()) {
				turnPoints.add(infos.get(0));
			}
		}
		Map<String, GraphicInfo> location = ctx.getModel().getLocationMap();
		GraphicInfo sourceLoc = location.get(source.getId());
		GraphicInfo targetLoc = location.get(target.getId());
		double x1 = 0, y1 = 0, x2 = 0, y2 = 0;
		// In a vertical layout, both bends keep their own node's y at the point's fraction and
		// share one x beside the source; in a horizontal layout, they keep their x and share one
		// y. Example: a horizontal layout with the top point, a source at y 100 and no taken lanes
		// gives symbol -1 and both bends at y 60.
		if (isVertical) {
			y1 = sourceLoc.getY() + sourceLoc.getHeight() * Double.parseDouble(connectPoint.getY());
			y2 = targetLoc.getY() + targetLoc.getHeight() * Double.parseDouble(connectPoint.getY());
			x1 = x2 = getSuitableCoordinate(turnPoints,
					symbol == -1 ? sourceLoc.getX() : sourceLoc.getX() + sourceLoc.getWidth(), isVertical, symbol);
		} else {
			x1 = sourceLoc.getX() + sourceLoc.getWidth() * Double.parseDouble(connectPoint.getX());
			x2 = targetLoc.getX() + targetLoc.getWidth() * Double.parseDouble(connectPoint.getX());
			y1 = y2 = getSuitableCoordinate(turnPoints,
					symbol == -1 ? sourceLoc.getY() : sourceLoc.getY() + sourceLoc.getHeight(), isVertical, symbol);
		}
		GraphicInfo graphic1 = new GraphicInfo();
		graphic1.setX(x1);
		graphic1.setY(y1);
		GraphicInfo graphic2 = new GraphicInfo();
		graphic2.setX(x2);
		graphic2.setY(y2);
		points.add(graphic1);
		points.add(graphic2);
		return points;
	}

	/**
	 * 增加一个适当的坐标
	 *
	 * @param infos
	 * @param start
	 * @param isVertical
	 * @param symbol
	 * @return double
	 */
	protected double getSuitableCoordinate(final List<GraphicInfo> infos, final double start, final boolean isVertical,
			final int symbol) {
		// Steps are 20 units in the symbol's direction. With no taken lanes the result is two
		// steps out; otherwise it tries one step, then two, and so on until no lane matches.
		// Example: start 200, symbol 1 and a taken x of 220 reject 220 and return 240.
		int i = 1, step = 20 * symbol;
		if (infos.isEmpty()) {
			return start + step * 2;
		}
		boolean stop = false;
		double ret = 0;
		while (!stop) {
			ret = start + i * step;
			for (GraphicInfo info : infos) {
				// Exact double equality is used, so a taken lane blocks only a candidate with
				// exactly the same coordinate.
				if (ret == (isVertical ? info.getX() : info.getY())) {
					i++;
					stop = false;
					break;
				} else {
					stop = true;
				}
			}
		}
		return ret;
	}
}
