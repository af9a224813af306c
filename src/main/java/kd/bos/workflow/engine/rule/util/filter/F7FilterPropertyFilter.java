/*
 * Keeps F7 properties, limited to one entity number when one is set, and also every property whose
 * structure number starts with "proc".
 */
package kd.bos.workflow.engine.rule.util.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;

/**
 * 单据变量控件和函数的基础数据控件（函数统计个数时，无法选择基础资料）的过滤
 *
 *
 */
public class F7FilterPropertyFilter implements PropertyFilter {
	/**
	 * When this is null or empty, every F7 property passes; PropertyFilterFactory builds this
	 * filter without setting it.
	 */
	private String entityNmber;

	public F7FilterPropertyFilter(String entityNmber) {
		this.entityNmber = entityNmber;
	}

	public F7FilterPropertyFilter() {
	}

	public String getEntityNmber() {
		return entityNmber;
	}

	public void setEntityNmber(String entityNmber) {
		this.entityNmber = entityNmber;
	}

	@Override
	public List<ExpressionProperty> propFilter(List<ExpressionProperty> props) {
		List<ExpressionProperty> ret = new ArrayList<ExpressionProperty>();
		// The entity restriction is decided once before the loop, so a non-empty entity number
		// compares against each property's entity number.
		boolean onlyType = WfUtils.isNotEmpty(entityNmber);
		for (ExpressionProperty prop : props) {
			String type = prop.getValuetype();
			String structurenumber = prop.getStructurenumber();
			if ("F7".equalsIgnoreCase(type)) {
				if (onlyType) {
					if (entityNmber.equals(prop.getEntityNumber())) {
						ret.add(prop);
					}
				} else {
					ret.add(prop);
				}
			}
			// This check is independent of the value type and of the entity restriction.
			if(structurenumber!=null&&structurenumber.startsWith("proc")){
				ret.add(prop);
			}
		}
		return ret;
	}
}
