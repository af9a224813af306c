package kd.bos.workflow.bizflow.graph.model;

/**
 * Immutable: the field, aggregate function and show content are set only in the constructor.
 * BillCardTpl creates one per addBillCardTplConfig call.
 */
public class BillCardConfig {

	private String field;

	private String aggregateFunction;// 聚合函数

	private String showContent;

	public BillCardConfig(String field, String aggregateFunction, String showContent) {
		this.field = field;
		this.aggregateFunction = aggregateFunction;
		this.showContent = showContent;
	}

	public String getField() {
		return field;
	}

	public String getAggregateFunction() {
		return aggregateFunction;
	}

	public String getShowContent() {
		return showContent;
	}
}
