/*
 * Keeps F7 properties and properties with an empty value type. When an entity number is set, only
 * those whose entity number equals it pass.
 */
package kd.bos.workflow.engine.rule.util.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;

/**
 * 单据变量控件过滤
 *
 */
public class F7PropertyFilter implements PropertyFilter {
	/**
	 * Set by PropertyFilterFactory from text such as "F7.x", which gives "x".
	 */
	private String entityNmber;

	public F7PropertyFilter(String entityNmber) {
		this.entityNmber = entityNmber;
	}

	public F7PropertyFilter() {

	}

	public String getEntityNmber() {
		return entityNmber;
	}

	public void setEntityNmber(String entityNmber) {
		this.entityNmber = entityNmber;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * kd.bos.workflow.engine.rule.util.filter.PropertyFilter#propFilter(java.util.
	 * List)
	 */
	@Override
	public List<ExpressionProperty> propFilter(List<ExpressionProperty> props) {
		List<ExpressionProperty> ret = new ArrayList<ExpressionProperty>();
		// An empty or null entity number lets every F7 or untyped property through.
		boolean onlyType = WfUtils.isNotEmpty(entityNmber);
		for (ExpressionProperty prop : props) {
			String type = prop.getValuetype();
			// Untyped properties are treated like F7 ones, so they are subject to the same entity
			// restriction.
			if ("F7".equalsIgnoreCase(type) || WfUtils.isEmpty(type)) {
				if (onlyType) {
					if (entityNmber.equals(prop.getEntityNumber())) {
						ret.add(prop);
					}
				} else {
					ret.add(prop);
				}
			}
		}
		return ret;
	}
}
