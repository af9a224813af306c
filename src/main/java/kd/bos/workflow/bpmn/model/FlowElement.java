package kd.bos.workflow.bpmn.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.converter.field.TransIgnore;
import kd.bos.workflow.bpmn.graph.model.GraphIcon;

/**
 *	流程元素基类 <br>
 *	元模型中节点、连线等流程元素的基类：名称、类型（设计器模板类型）、说明、执行监听器及所在容器。
 */
public abstract class FlowElement extends BaseElement implements HasExecutionListeners {

	protected String name;
	protected String type;
	protected String documentation;
	/**
	 * Designer style of the shape or edge, as "key=value;" pairs.
	 */
	protected String style;
	/**
	 * True for elements added while the process runs (free flow, added signers), not designed.
	 */
	protected boolean dynamic;
	/**
	 * Set on the nodes added by an added signer (加签).
	 */
	protected boolean addSign;
	/**
	 * Values the designer shows on the cell.
	 */
	protected Map<String, Object> datas;
	/**
	 * Icon drawn on the cell in the flow chart, such as the current node mark.
	 */
	@JsonIgnore
	protected GraphIcon icon;
	protected List<ActivitiListener> executionListeners = new ArrayList<ActivitiListener>();
	/**
	 * The process or sub process holding this element; kept out of JSON, as it points back up.
	 */
	@JsonIgnore
	protected FlowElementsContainer parentContainer;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public boolean isAddSign() {
		return addSign;
	}

	public void setAddSign(boolean addSign) {
		this.addSign = addSign;
	}

	public Map<String, Object> getDatas() {
		return datas;
	}

	public void setDatas(Map<String, Object> datas) {
		this.datas = datas;
	}

	@TransIgnore
	@JsonIgnore
	public GraphIcon getIcon() {
		return icon;
	}

	public void setIcon(GraphIcon icon) {
		this.icon = icon;
	}

	/**
	 * The key of the bill header a node handles when the process runs over several bills; only
	 * user tasks have one.
	 */
	public String getBizIdentifyKey() {
		// Subclasses without a bill key keep this null.
		return null;
	}

	/**
	 * The decisions a handler can take at this node; only user tasks have any.
	 */
	public List<DecisionOption> getDecisionOptions() {
		// A new empty list on every call, so adding to it changes nothing the element holds.
		return new ArrayList<DecisionOption>();
	}

	@Override
	public List<ActivitiListener> getExecutionListeners() {
		return executionListeners;
	}

	@Override
	public void setExecutionListeners(List<ActivitiListener> executionListeners) {
		this.executionListeners = executionListeners;
	}

	@TransIgnore
	@JsonIgnore
	public FlowElementsContainer getParentContainer() {
		return parentContainer;
	}

	@TransIgnore
	@JsonIgnore
	public SubProcess getSubProcess() {
		SubProcess subProcess = null;
		// Null for elements that sit directly in a process, and before the container is set.
		if (parentContainer instanceof SubProcess) {
			subProcess = (SubProcess) parentContainer;
		}
		return subProcess;
	}

	/**
	 * setValues here copies neither the container nor the icon, so a clone has none until they are
	 * set.
	 */
	public void setParentContainer(FlowElementsContainer parentContainer) {
		this.parentContainer = parentContainer;
	}

	@Override
	public abstract FlowElement clone();

	/**
	 * Copies name, type and documentation; the listeners are cloned one by one.
	 */
	public void setValues(FlowElement otherElement) {
		super.setValues(otherElement);
		setName(otherElement.getName());
		setType(otherElement.getType());
		setDocumentation(otherElement.getDocumentation());
		setStyle(otherElement.getStyle());
		setDynamic(otherElement.isDynamic());
		setAddSign(otherElement.isAddSign());
		// datas is shared by reference, unlike the listeners, so changes to the map show in both
		// elements.
		setDatas(otherElement.getDatas());

		// A new list, so listeners added to the copy stay off the source; a null source list gives
		// an empty one.
		executionListeners = new ArrayList<ActivitiListener>();
		if (otherElement.getExecutionListeners() != null && !otherElement.getExecutionListeners().isEmpty()) {
			for (ActivitiListener listener : otherElement.getExecutionListeners()) {
				executionListeners.add(listener.clone());
			}
		}
	}
}
