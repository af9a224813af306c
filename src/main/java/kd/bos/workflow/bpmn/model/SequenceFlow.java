/*
 * Models a directed connection between two flow elements, held both as string references
 * (sourceRef, targetRef) and as direct element links that Jackson serialization leaves out.
 * Besides the refs, it carries a conditional rule whose expression is read and written through the
 * condition-expression accessors, plus aggregation, target-bill filter and bill relationship
 * settings. clone builds an empty flow and fills it through setValues, which gives it its own
 * copies of the nested rule and model objects but shares the linked elements. copy rewrites the
 * old model key to the new one in this flow itself (its rule, refs and bill relationship model)
 * before handing over to the parent copy.
 */
package kd.bos.workflow.bpmn.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.TargetBillsFilterCondition;

public class SequenceFlow extends FlowElement {

	/**
	 * One of the two values listed for aggregationType below; the other is
	 * AGGREGATIONTYPE_PLUGINAGGREGATE.
	 */
	public static final String AGGREGATIONTYPE_EXECUTIONAGGREGATE = "executionAggregate";
	/** 插件聚合 **/
	public static final String AGGREGATIONTYPE_PLUGINAGGREGATE = "pluginAggregate";

	/**
	 * Holds the condition expression; when this is null, getConditionExpression returns null and
	 * setConditionExpression has no effect.
	 */
	protected ConditionalRuleEntity conditionalRule;

	protected BillRelationshipModel billRelationshipModel;

	protected TargetBillsFilterCondition targetBillsFilterCondition;

	protected String sourceRef;
	protected String targetRef;
	protected String skipExpression;

	/** 聚合类型：executionAggregate、pluginAggregate **/
	protected String aggregationType;
	/** 插件聚合扩展类名 **/
	protected String aggregationPlugin;

	/** 是否启用聚合 **/
	protected boolean enableAggregation;
	/** 是否启用目标单过滤条件 **/
	protected boolean enableTargetBillsFilter;
	/** 是否生成目标单 **/
	protected boolean enableGenerateTarget;

	protected LinkControlIntensity controlIntensity;

	/**
	 * Object link to the source element, excluded from Jackson JSON, unlike sourceRef; setValues
	 * passes the same instance to a clone rather than copying it.
	 */
	@JsonIgnore
	protected FlowElement sourceFlowElement;
	@JsonIgnore
	protected FlowElement targetFlowElement;

	/**
	 * Starts as an empty list, so a fresh flow returns a list here rather than null unless
	 * setWaypoints is given null.
	 */
	protected List<Integer> waypoints = new ArrayList<>();

	protected String relationType;

	public SequenceFlow() {

	}

	public SequenceFlow(String sourceRef, String targetRef) {
		this.sourceRef = sourceRef;
		this.targetRef = targetRef;
	}

	public String getConditionExpression() {
		if (conditionalRule != null) {
			return conditionalRule.getExpression();
		}
		return null;
	}

	public void setConditionExpression(String conditionExpression) {
		// Only updates an existing rule: with no rule, or with a null expression, the call is
		// ignored and no rule is created.
		if (conditionExpression != null && conditionalRule != null) {
			conditionalRule.setExpression(conditionExpression);
		}
	}

	public String getSourceRef() {
		return sourceRef;
	}

	public void setSourceRef(String sourceRef) {
		this.sourceRef = sourceRef;
	}

	public String getTargetRef() {
		return targetRef;
	}

	public void setTargetRef(String targetRef) {
		this.targetRef = targetRef;
	}

	public String getSkipExpression() {
		return skipExpression;
	}

	public void setSkipExpression(String skipExpression) {
		this.skipExpression = skipExpression;
	}

	public FlowElement getSourceFlowElement() {
		return sourceFlowElement;
	}

	public void setSourceFlowElement(FlowElement sourceFlowElement) {
		this.sourceFlowElement = sourceFlowElement;
	}

	public FlowElement getTargetFlowElement() {
		return targetFlowElement;
	}

	public void setTargetFlowElement(FlowElement targetFlowElement) {
		this.targetFlowElement = targetFlowElement;
	}

	public List<Integer> getWaypoints() {
		return waypoints;
	}

	public void setWaypoints(List<Integer> waypoints) {
		this.waypoints = waypoints;
	}

	public ConditionalRuleEntity getConditionalRule() {
		return conditionalRule;
	}

	public void setConditionalRule(ConditionalRuleEntity conditionalRule) {
		this.conditionalRule = conditionalRule;
	}

	@Override
	public String toString() {
		// For example, refs start1 and task2 print as start1 --> task2, and a missing ref prints
		// as null.
		return sourceRef + " --> " + targetRef;
	}

	public BillRelationshipModel getBillRelationshipModel() {
		return billRelationshipModel;
	}

	public void setBillRelationshipModel(BillRelationshipModel billRelationshipModel) {
		this.billRelationshipModel = billRelationshipModel;
	}

	public TargetBillsFilterCondition getTargetBillsFilterCondition() {
		return targetBillsFilterCondition;
	}

	public void setTargetBillsFilterCondition(TargetBillsFilterCondition targetBillsFilterCondition) {
		this.targetBillsFilterCondition = targetBillsFilterCondition;
	}

	public String getAggregationType() {
		return aggregationType;
	}

	public void setAggregationType(String aggregationType) {
		this.aggregationType = aggregationType;
	}

	public LinkControlIntensity getControlIntensity() {
		return controlIntensity;
	}

	public void setControlIntensity(LinkControlIntensity controlIntensity) {
		this.controlIntensity = controlIntensity;
	}

	@Override
	public SequenceFlow clone() {
		SequenceFlow clone = new SequenceFlow();
		clone.setValues(this);
		return clone;
	}

	public void setValues(SequenceFlow otherFlow) {
		// Scalar settings are assigned unconditionally, so a null or false in otherFlow overwrites
		// this flow's value.
		super.setValues(otherFlow);
		setSourceRef(otherFlow.getSourceRef());
		setTargetRef(otherFlow.getTargetRef());
		setSkipExpression(otherFlow.getSkipExpression());
		setRelationType(otherFlow.getRelationType());
		setAggregationType(otherFlow.getAggregationType());
		setAggregationPlugin(otherFlow.getAggregationPlugin());
		setEnableAggregation(otherFlow.isEnableAggregation());
		setEnableTargetBillsFilter(otherFlow.isEnableTargetBillsFilter());
		setEnableGenerateTarget(otherFlow.isEnableGenerateTarget());
		// The nested objects below are set only when present in otherFlow; when absent, this flow
		// keeps whatever it already had, which matters if setValues is called on a populated flow
		// rather than on a fresh clone.
		if (otherFlow.getControlIntensity() != null) {
			setControlIntensity(otherFlow.getControlIntensity().clone());
		}

		if (otherFlow.getConditionalRule() != null) {
			// Gives this flow a separate rule object produced by BaseConditionalRuleEntity.clone,
			// cast back to ConditionalRuleEntity.
			setConditionalRule((ConditionalRuleEntity) ((BaseConditionalRuleEntity) otherFlow.getConditionalRule()).clone());
		}

		// Source and target elements are shared, not duplicated, so both flows point at the same
		// element objects.
		if (otherFlow.getSourceFlowElement() != null) {
			setSourceFlowElement(otherFlow.getSourceFlowElement());
		}

		if (otherFlow.getTargetFlowElement() != null) {
			setTargetFlowElement(otherFlow.getTargetFlowElement());
		}
		if (otherFlow.getBillRelationshipModel() != null) {
			setBillRelationshipModel(otherFlow.getBillRelationshipModel().clone());
		}
		if (otherFlow.getTargetBillsFilterCondition() != null) {
			setTargetBillsFilterCondition(otherFlow.getTargetBillsFilterCondition().clone());
		}
	}

	@Override
	public BaseElement copy(DuplicateModel model) {

		String modelKeyOld = model.getModelKeyOld();
		String modelKey = model.getModelKey();

		// The rule and refs are rewritten first and the bill relationship model is updated in
		// place next; only then does the parent copy run, and its result is returned.
		super.copyForConditionalRuleEntity(getConditionalRule(), modelKeyOld, modelKey);
		this.copyForRef(modelKeyOld, modelKey);

		if (this.billRelationshipModel != null) {
			billRelationshipModel.copy(model);
		}

		return super.copy(model);
	}

	private void copyForRef(String modelKeyOld, String modelKey) {
		this.copyForRefSource(modelKeyOld, modelKey);
		this.copyForRefTarget(modelKeyOld, modelKey);
	}

	private void copyForRefSource(String oldValue, String newValue) {
		// The replacement is applied only when it is non-empty, so an empty result leaves the
		// existing sourceRef unchanged; copyForRefTarget follows the same rule for targetRef.
		String sourceRef = super.getCopyValueForReplace(this.getSourceRef(), oldValue, newValue);
		if (WfUtils.isNotEmpty(sourceRef)) {
			this.setSourceRef(sourceRef);
		}
	}

	private void copyForRefTarget(String oldValue, String newValue) {
		String targetRef = super.getCopyValueForReplace(this.getTargetRef(), oldValue, newValue);
		if (WfUtils.isNotEmpty(targetRef)) {
			this.setTargetRef(targetRef);
		}
	}

	public void setOrignalExpression(String originalExpression) {
		// Stored as the originalExpression attribute; a null or empty value is skipped, so this
		// setter cannot clear an earlier value.
		if (WfUtils.isNotEmpty(originalExpression)) {
			addAttribute("originalExpression", originalExpression);
		}
	}

	public String getOrignalExpression() {
		return this.getAttributeValue("originalExpression");
	}

	public String getRelationType() {
		return relationType;
	}

	public void setRelationType(String relationType) {
		this.relationType = relationType;
	}

	public String getAggregationPlugin() {
		return aggregationPlugin;
	}

	public void setAggregationPlugin(String aggregationPlugin) {
		this.aggregationPlugin = aggregationPlugin;
	}

	public boolean isEnableAggregation() {
		return enableAggregation;
	}

	public void setEnableAggregation(boolean enableAggregation) {
		this.enableAggregation = enableAggregation;
	}

	public boolean isEnableTargetBillsFilter() {
		return enableTargetBillsFilter;
	}

	public void setEnableTargetBillsFilter(boolean enableTargetBillsFilter) {
		this.enableTargetBillsFilter = enableTargetBillsFilter;
	}

	public boolean isEnableGenerateTarget() {
		return enableGenerateTarget;
	}

	public void setEnableGenerateTarget(boolean enableGenerateTarget) {
		this.enableGenerateTarget = enableGenerateTarget;
	}
}
