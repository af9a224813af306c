/*
 * Collects the string keys, style fragments, colors, sizes and fixed ids that the graph codecs
 * share, so encoding and decoding write and read the same names and defaults. Several values come
 * in pairs that must change together: the width and height of each node kind, the canvas size and
 * its A4 rectangle, and the entry and exit anchor defaults. The codecs here read
 * VIEWFLOWCHART_SHOWRECORDS, the swimlane bounds and the start/end node size from this class.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.workflow.bpmn.graph.model.GraphRectangle;

/**
 * A final class whose every member is static, so it serves only as a holder of shared values.
 */
public final class GraphCodecConstants {
	
	public static final String EXTEND_CONTROL_CATEGORY = "ExtendControl";
	
	/**审批流模型*/
	public static final String AUDITFLOW_MODEL = "WorkflowModel";
	/**业务流模型*/
	public static final String BIZFLOW_MODEL = "BizFlowModel";
	/**抽象工作流模型*/
	public static final String WORKFLOW_MODEL = "AbstractWorkflowModel";
	/**模型类型属性*/
	public static final String STENCIL_MODELTYPE = "ModelType";
	
	/**模型起始节点ID*/
	public static final String FIRST_CELL_ID = "node_0";
	/**流程本身的ID*/
	public static final String PROCESS_ITEMID = "node_1";
	/**模型图元类型属性名称</br>
	 * 创建图元模板信息与节点信息都包含该属性*/
	public static final String STENCIL_TYPE = "type";
	/**模型图元固定编码属性名称*/
	public static final String STENCIL_NUMBER = "number";
	/**模型图元名称属性名称*/
	public static final String STENCIL_NAME = "name";
	/**模型图元ID属性，唯一标识ItemId*/
	public static final String STENCIL_ITEMID = "itemId";
	
	/**默认流向长度*/
	public static final int DEFAULT_FLOW_LENGTH = 70;
	/**
	 * An alternative to DEFAULT_FLOW_LENGTH that is 190 longer (260 against 70), for flows that
	 * need more room between two nodes.
	 */
	public static final int DEFAULT_FLOW_WITHWORDS_LENGTH = 260;
	/**画布宽高，竖版A4*/
	public static final int DEFAULT_CANVAS_WIDTH = 826;
	/**
	 * Paired with DEFAULT_CANVAS_WIDTH: 826 by 1169 keeps the A4 portrait ratio (1169 / 826 is
	 * about 1.415, against 297 / 210 at about 1.414). PAGE_FORMAT_A4_PORTRAIT repeats these
	 * numbers as strings, so a change to one must be made in both.
	 */
	public static final int DEFAULT_CANVAS_HEIGHT = 1169;
	/**起始元素y坐标默认尺寸（左上角为原点）*/
	public static final int DEFAULT_START_COORDINATE_Y = 100;
	/**泳道边界内是默认填充值*/
	public static final int DEFAULT_SWIMLANE_PADDING = 10;
	/**标题栏默认高度*/
	public static final int DEFAULT_STARTSIZE = 40;
	/**
	 * Default swimlane width, paired with the 280 height below.
	 */
	public static final int DEFAULT_SWIMLANE_BOUNDS_WIDTH = 200;
	/**泳道默认高度*/
	public static final int DEFAULT_SWIMLANE_BOUNDS_HEIGHT = 280;
	
	/**竖直向上的偏移量*/
	public static final int SHIFTING_ON_STRAIGHTUP = 80;
	
	/**开始结束事件宽度*/
	public static final int STARTOREND_WIDTH = 115;
	/**
	 * Start and end event height, paired with STARTOREND_WIDTH.
	 */
	public static final int STARTOREND_HEIGHT = 45;
	
	/**默认通用节点宽度*/
	public static final int COMMON_WIDTH = 150;
	/**
	 * With COMMON_WIDTH this gives a 150 by 50 node. EndEventCodec's size overrides return the 115
	 * by 45 start/end size instead.
	 */
	public static final int COMMON_HEIGHT = 50;
	
	/**云之家节点宽度*/
	public static final int YUNZHIJIA_WIDTH = 162;
	/**业务流程节点尺寸*/
	public static final int BIZFLOW_NODE_WIDTH = 148;
	/**
	 * Business flow nodes are 148 by 48, two pixels smaller each way than the common 150 by 50
	 * node.
	 */
	public static final int BIZFLOW_NODE_HEIGHT = 48;
	/**关系图节点宽度*/
	public static final int RELATION_GRAPH_NODE_WIDTH = 216;
	/**
	 * Relation graph nodes are 216 by 132. If they are laid out with the 80 horizontal and 100
	 * vertical gaps below, a grid of them repeats every 296 pixels across (216 + 80) and 232 down
	 * (132 + 100).
	 */
	public static final int RELATION_GRAPH_NODE_HEIGHT = 132;
	/**关系图节点垂直方向间隔*/
	public static final int RELATION_GRAPH_VERTICAL_SPACE = 100;
	/**关系图节点水平方向间隔*/
	public static final int RELATION_GRAPH_HORIZONTAL_SPACE = 80;
	
	/**画布  A4 竖版纸张*/
	public static final GraphRectangle PAGE_FORMAT_A4_PORTRAIT = new GraphRectangle("0","0","826","1169");
	/**默认顶点样式*/
	public static final String DEFAULT_VERTEX_STYLE = "whiteSpace=wrap;spacingLeft=50;spacingRight=10;overflow=hidden;";
	/**默认边样式 直角边*/
	public static final String DEFAULT_EDGE_STYLE = "edgeStyle=orthogonalEdgeStyle;rounded=1;html=1;jettySize=auto;orthogonalLoop=1;";
	/**默认泳道样式*/
	public static final String DEFAULT_POOL_STYLE = "html=1;horizontal=0;startSize=20;strokeColor=#BBBBBB;strokeWidth=1;align=center;fillColor=#FFF;";
	/**
	 * Shares the pool style's stroke color, stroke width, horizontal=0 and centering. It drops the
	 * pool's startSize and fill color and uses a swimlane fill with no swimlane line.
	 */
	public static final String DEFAULT_LANE_STYLE = "html=1;horizontal=0;swimlaneFillColor=white;swimlaneLine=0;strokeColor=#BBBBBB;strokeWidth=1;align=center;";
	/**两端为空心圆点的虚线边样式*/
	public static final String NOFILL_OVAL_STYLE = "startArrow=oval;endArrow=oval;startFill=0;endFill=0;dashed=1;";
	/**保持图形的一些约束状态*/
	public static final String CELL_LOCK_STYLE = "movable=0;resizable=0;rotatable=0;deletable=0;editable=0;connectable=0;";

	/**BPMN模型*/
	public static final String BPMNMODEL="BpmnModel";
	
	/**设置节点引用*/
	public static final String SET_NODES_REFERENCE="set_nodes_reference";
	/**节点是否为动态节点*/
	public static final String IS_DYNAMIC_NODE = "is_dynamic_node";
	/**节点是否为动态加签节点*/
	public static final String IS_DYNAMIC_ADDSIGN = "is_dynamic_addsign";
	
	/**顶点 边上的点 X，即横向偏移量*/
	public static final String STYLE_ENTRY_X = "entryX";
	/**顶点 边上的点 Y，即纵向偏移量*/
	public static final String STYLE_ENTRY_Y = "entryY";
	/**针对边 exitX打头箭头在顶点上的位置*/
	public static final String STYLE_EXIT_X = "exitX";
	/**针对边 exitY打头箭头在顶点上的位置*/
	public static final String STYLE_EXIT_Y = "exitY";
	/**
	 * Anchor values are fractions of the node's width and height with the origin at the top left.
	 * With an entry of 0.5,0 and an exit of 0.5,1, a default edge enters at the top center and
	 * leaves at the bottom center. On a 150 by 50 node, the exit point is 75 across and 50 down.
	 */
	public static final String DEFAULT_ENTRY_X = "0.5";
	/**
	 * Zero puts the default entry point on the node's top edge.
	 */
	public static final String DEFAULT_ENTRY_Y = "0";
	/**
	 * The same horizontal fraction as the entry, so the default entry and exit points line up
	 * vertically.
	 */
	public static final String DEFAULT_EXIT_X = "0.5";
	/**
	 * One puts the default exit point on the bottom edge, so default edges run from the bottom of
	 * one node to the top of the next.
	 */
	public static final String DEFAULT_EXIT_Y = "1";
	
	/**流程名称*/
	public static final String PROCESS_NAME = "name";
	/**流程编码*/
	public static final String PROCESS_NUMBER = "number";
	/**业务ID*/
	public static final String PROCESS_BUSINESSID = "businessid";
	/**流程描述*/
	public static final String PROCESS_DESCRIPTION = "documentation";
	/**业务组织ID*/
	public static final String PROCESS_ORG = "orgUnitId";
	/**自定义流程入口单据实体id*/
	public static final String PROCESS_ENTRA_BILL = "entraBill";
	/**自定义流程入口id*/
	public static final String PROCESS_ENTRA_BILLID = "entraBillId";
	/**自定义流程入口名称*/
	public static final String PROCESS_ENTRA_BILLNAME = "entraBillName";
	/**流程应用ID*/
	public static final String PROCESS_APPLICATION_ID="applicationId";
	/**流程是否为子流程*/
	public static final String PROCESS_ISSUBPROCESS="subProcess";
	
	/**审批节点审核层级*/
	public static final String FEATURES_APPROVAL_LEVEL = "approval_level";
	/**审批节点审核层级(云之家)*/
	public static final String FEATURES_YUNZHIJIA_LEVEL = "yunzhijia_level";
	
	/**正在处理后缀*/
	public static final String SUFFIX_PROCESSING = "PROCESSING";
	/**跳过处理后缀*/
	public static final String SUFFIX_SKIP = "SKIP";
	/**经过后缀*/
	public static final String SUFFIX_TRAVERSED = "TRAVERSED";
	/**未经过后缀*/
	public static final String SUFFIX_UNTRAVERSED = "UNTRAVERSED";
	/**默认后缀*/
	public static final String SUFFIX_DEFAULT = "USE";
	/**其他状态后缀-挂起*/
	public static final String SUFFIX_HANGUP = "HANGUP";
	/**其他状态后缀-取消*/
	public static final String SUFFIX_CANCEL = "CANCEL";
	
	/**正在处理字体颜色*/
	public static final String FONTCOLOR_PROCESSING = "#FFFFFF";
	/**跳过处理字体颜色*/
	public static final String FONTCOLOR_SKIP = "#BBBBBB";
	/**经过连线颜色*/
	public static final String EDGECOLOR_TRAVERSED = "#7F93BC";
	/**未经过连线颜色*/
	public static final String EDGECOLOR_UNTRAVERSED = "#C7C7C7";
	/**单据流转关系连线颜色*/
	public static final String EDGECOLOR_BILLREALTION = "#A1CFFF";
	/**连接子流程的连线颜色*/
	public static final String EDGECOLOR_CONNECT_TO_SUBPROCESS = "#45A6F9";
	/**预计算连线颜色*/
	public static final String EDGECOLOR_PRECOMPUTATOR = "#13BBAD";
	/**正在处理背景色*/
	public static final String CURRENT_ELLIPSIS_BACKGROUND = "#4F99F2";
	/**挂起背景色*/
	public static final String SUSPEND_ELLIPSIS_BACKGROUND = "#FEE6E6";
	/**节点部分显示文本块背景*/
	public static final String LABEL_ELLIPSIS_BACKGROUND = "ellipsisBackgroundColor";
	
	/**查看流程图时是否显示记录*/
	public static final String VIEWFLOWCHART_SHOWRECORDS = "showRecords";
	
	/**网格是否开启*/
	public static final String GRID_ENABLED = "gridEnabled";
	/**是否显示图形所用画布*/
	public static final String PAGE_VISIBLE = "pageVisible";
	
	/**style stream 样式可改变大小？*/
	public static final String STYLE_RESIZABLE = "resizable";
	/**style stream 样式可删除？*/
	public static final String STYLE_DELETABLE = "deletable";
	/**style stream 样式可移动？*/
	public static final String STYLE_MOVABLE = "movable";
	/**图元是否位于边之上*/
	public static final String RELATIVE = "relative";
	/**对于图元位于边之上标识，在前端边上的偏移量*/
	public static final String OFFSET = "offset";
	/**
	 * Keys for the x and y parts of the offset stored for a cell placed on an edge or border.
	 */
	public static final String OFFSET_X = "x";
	public static final String OFFSET_Y = "y";
	/**
	 * Both boundary offsets are -12. With the origin at the top left, this moves a boundary cell
	 * 12 left and 12 up from its anchor point.
	 */
	public static final String BOUNDARY_OFFSET_X = "-12";
	public static final String BOUNDARY_OFFSET_Y = "-12";
	
	/**实体名称*/
	public static final String ENTITYNAME = "entityName";
	/**实体编码*/
	public static final String ENTITYNUMBER = "entityNumber";
	/**实体ID*/
	public static final String ENTITYID = "entityId";
	
	/**类型*/
	public static final String KEY_TYPE = "type";
	/**标题*/
	public static final String KEY_TITLE = "title";
	/**插件*/
	public static final String KEY_PLUGIN = "plugin";
	/**图元 itemId*/
	public static final String KEY_ITEMID = "itemId";
	/**小标题*/
	public static final String KEY_SUBTITLE = "subtitle";
	/**连线标题*/
	public static final String KEY_LINKTITLE = "linktitle";
	/**业务键*/
	public static final String KEY_BUSINESSKEY = "businessKey";
	/**业务键集合*/
	public static final String KEY_BUSINESSKEYS = "businessKeys";
	/**实体名称*/
	public static final String KEY_ENTITYNAME = "entityName";
	/**业务流程 当前节点 实体编码*/
	public static final String KEY_ENTITYNUMBER = "entityNumber";
	/**业务流当前 活动节点实例id*/
	public static final String KEY_ACTIVITYINSTID = "activityInstId";
	/**是否堆叠*/
	public static final String KEY_ISSTACKED = "isStacked";
	/**业务流程 当前节点是否存在自定义关联关系*/
	public static final String KEY_HASCUSTOMRELATION = "hasCustomRelation";
	/**业务流程 节点下面包含的单据id（多单据）*/
	public static final String KEY_BILLIDS = "billIds";
	/**数据中心账号id*/
	public static final String KEY_ACCOUNTID = "accountId";
	/**租户id*/
	public static final String KEY_TENANTID = "tenantId";
	/**是否上锁*/
	public static final String KEY_LOCK = "lock";
	/**上锁提示*/
	public static final String KEY_LOCKTIP = "lockTip";

	/**
	 * Private, so no instance can ever be created; callers use the static fields directly.
	 */
	private GraphCodecConstants() {}
}
