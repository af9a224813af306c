/*
 * Base codec that turns workflow objects into dom4j XML nodes and creates default workflow
 * objects. encode adds an element named by tagName under a document or element node, records the
 * object in currentObj, and then runs beforeEncodeObject, encodeObject and afterEncodeObject in
 * that order. All three hooks are empty here for subclasses to fill. initiation and
 * initDefaultElement start from create() and return the object, and the size getters pick node
 * dimensions from the context's model type.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowElementsContainer;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * @Description 图元素编码基类
 */
public class GraphObjectCodec {

	// 元素标签名称
	protected String tagName;
	// 元素类型
	protected String type;
	// 当前对象（注意，非线程安全）
	protected Object currentObj;

	/**
	 * The logger is named after the runtime subclass, not this base class.
	 */
	protected Log log = LogFactory.getLog(getClass());

	public GraphObjectCodec(String tagName) {
		this.tagName = tagName;
	}

	public String getTagName() {
		return tagName;
	}

	protected String getStencilType() {
		return type;
	}

	protected String getType() {
		return type;
	}

	protected void setType(String type) {
		this.type = type;
	}

	/**
	 * A non-empty type derived from a BaseElement by GraphCodecUtils takes precedence. Otherwise
	 * the codec's own getType() is used, which subclasses override.
	 */
	protected String getType(Object element) {
		if (element instanceof BaseElement) {

			String type = GraphCodecUtils.getElementType((BaseElement)element);
			if (WfUtils.isNotEmpty(type)) {
				return type;
			}
		}

		return getType();
	}

	protected String getGroup() {
		// Null by default. Subclasses return their palette group name.
		return null;
	}

	/**
	 * 获取根流程Id
	 *
	 * @param model
	 * @return
	 */
	protected String getProcessId(BpmnModel model) {
		return model.getMainProcess().getResourceId();
	}

	/**
	 * 获取父容器节点Id
	 *
	 * @param ctx
	 * @param obj
	 * @return
	 */
	protected String getParentContainerId(GraphCodecContext ctx, Object obj) {
		// The parent id is resolved in order: the context's current parent, then the resourceId of
		// the element's parent Process, then the main process's resourceId. Example: an element
		// with no context parent whose container is not a Process falls through to the main
		// process.
		BpmnModel model = ctx.getModel();
		String containerId = ctx.getCurrentNodeParent();
		if (WfUtils.isNotEmpty(containerId)) {
			return containerId;
		}
		
		if (obj instanceof FlowElement) {
			FlowElement element = (FlowElement)obj;
			FlowElementsContainer parentContainer = element.getParentContainer();
			if (parentContainer instanceof Process) {
				containerId = ((Process)parentContainer).getResourceId();
			}
		}
		
		if (WfUtils.isNotEmpty(containerId)) {
			return containerId;
		}

		return getProcessId(model);
	}

	/**
	 * 编码流程元素
	 *
	 * @param ctx
	 * @param element
	 * @return
	 */
	public String encodeFlowElement(GraphCodecContext ctx, BaseElement element) {
		// Builds a standalone document whose root element is named by tagName, fills it through
		// the protected overload, and returns the XML of that element only.
		Node document = GraphCodecUtils.createDocument();
		Node node = ((Document)document).addElement(getTagName());
		this.encodeFlowElement(ctx, element, node);

		return node.asXML();
	}

	/**
	 * 编码对象
	 * 
	 * @param ctx
	 * @param obj
	 * @return
	 */
	public Node encode(GraphCodecContext ctx, Object obj) {
		// Returns the new document rather than the created element.
		Node document = GraphCodecUtils.createDocument();
		encode(ctx, obj, document);
		return document;
	}

	/**
	 * 编码对象
	 * 
	 * @param ctx
	 * @param obj
	 * @param parent
	 * @return
	 */
	protected Node encode(GraphCodecContext ctx, Object obj, Node parent) {
		Node node = null;
		// A parent that is neither a document nor an element creates no node. In that case null is
		// returned and no hook runs.
		if (parent.getNodeType() == Node.DOCUMENT_NODE) {
			node = ((Document)parent).addElement(getTagName());
		} else if (parent.getNodeType() == Node.ELEMENT_NODE) {
			node = ((Element)parent).addElement(getTagName());
		}
		if (null != node) {
			// 设置当前操作的对象引用
			this.setCurrentObj(obj);

			// Subclasses depend on this order: before, encode, after, all on the same node.
			this.beforeEncodeObject(ctx, obj, node);
			this.encodeObject(ctx, obj, node);
			this.afterEncodeObject(ctx, obj, node);
		}
		return node;
	}

	/**
	 * 编码流程元素
	 * 
	 * @param ctx
	 * @param obj
	 * @param node
	 */
	protected void encodeFlowElement(GraphCodecContext ctx, BaseElement obj, Node node) {

	}

	/**
	 * 编码对象
	 * 
	 * @param ctx
	 * @param obj
	 * @param node
	 */
	protected void encodeObject(GraphCodecContext ctx, Object obj, Node node) {

	}

	/**
	 * 对象编码之前
	 * 
	 * @param ctx
	 * @param obj
	 * @param node
	 */
	protected void beforeEncodeObject(GraphCodecContext ctx, Object obj, Node node) {

	}

	/**
	 * 对象编码之后
	 * 
	 * @param ctx
	 * @param obj
	 * @param node
	 */
	protected void afterEncodeObject(GraphCodecContext ctx, Object obj, Node node) {

	}

	// 流程元素初始化
	protected Object create() {
		// The base returns a plain Object. Subclasses return their model type.
		return new Object();
	}

	// 默认流程元素初始化
	@SuppressWarnings("unchecked")
	public <T> T initDefaultElement(ElementType elementType) {
		// Unchecked cast, so the caller's T must match the type that create() returns.
		return (T)this.initDefaultElement(this.create(), elementType);
	}

	@SuppressWarnings("unchecked")
	protected <T> T initDefaultElement(T element, ElementType elementType) {

		return element;
	}

	// 流程元素初始化
	public Object initiation(ElementType elementType, GraphCodecContext context) {
		// The base only records the created object as currentObj. Subclasses add defaults on top.
		return this.initiation(this.create(), elementType, context);
	}

	@SuppressWarnings("unchecked")
	protected Object initiation(Object obj, ElementType elementType, GraphCodecContext context) {
		// 设置当前操作的对象引用
		this.setCurrentObj(obj);

		return obj;
	}

	protected int getHeight(GraphCodecContext context) {
		// The biz flow size is used only when the model type equals BIZFLOW_MODEL. Any other
		// value, including null, gets the common size.
		if (GraphCodecConstants.BIZFLOW_MODEL.equals(context.getModelType())) {
			return this.getBizFlowNodeHeight();
		} else {
			return this.getCommonNodeHeight();
		}
	}

	protected int getCommonNodeHeight() {
		return GraphCodecConstants.COMMON_HEIGHT;
	}

	protected int getWidth(GraphCodecContext context) {
		if (GraphCodecConstants.BIZFLOW_MODEL.equals(context.getModelType())) {
			return this.getBizFlowNodeWidth();
		} else {
			return this.getCommonNodeWidth();
		}
	}

	protected int getCommonNodeWidth() {
		return GraphCodecConstants.COMMON_WIDTH;
	}

	protected int getBizFlowNodeHeight() {
		return GraphCodecConstants.BIZFLOW_NODE_HEIGHT;
	}

	protected int getBizFlowNodeWidth() {
		return GraphCodecConstants.BIZFLOW_NODE_WIDTH;
	}

	protected int getX() {
		return 0;
	}

	protected int getY() {
		return 0;
	};

	public Object getCurrentObj() {
		return currentObj;
	}

	public void setCurrentObj(Object currentObj) {
		this.currentObj = currentObj;
	}
}
