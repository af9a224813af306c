/*
 * Holds one dynamic configuration scheme as seen while a workflow path is evaluated: its id, raw
 * condition expression, display text, localized name, whether it is the default scheme and whether
 * its condition matched. The entity constructor copies these values from a
 * DynamicConfigSchemeEntity and marks default schemes as already matched. The no-arg constructor
 * leaves every field null so the fields can be filled one by one. After a condition is evaluated,
 * setParsedCondition(VariableScope) records the EL context's log messages as the condition with
 * values filled in, and getFormatParsedCondition reshapes that text for display.
 */
package kd.bos.workflow.engine.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Joiner;

import de.odysseus.el.context.WFElContext;

import java.util.List;

import javax.el.ELContext;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.util.FormatParsedConditionUtil;

public class SchemePathItem {
	
	/***
	 * 方案ID
	 * */
	private Long schemeId;
	/***
	 * 方案条件
	 * */
	private String schemeCondition;
	/***
	 * 带变量值的条件
	 * */
	private String parsedCondition;
	/***
	 * 是否命中条件
	 * */
	private Boolean conditionStatus;
	/***
	 * 是否默认方案
	 * */
	private Boolean defaultScheme;
	/**
	 * 条件-判断时显示文本 
	 */
	private String showText;
	
	/**
	 * The localized name is read from JSON through LocalStringDeserializer instead of Jackson's
	 * default handling.
	 */
	@JsonDeserialize(using=LocalStringDeserializer.class)
	private ILocaleString name;


	/**
	 * tmp and its condition text are dereferenced without checks, so neither may be null. A
	 * default (acquiescence) scheme gets both defaultScheme and conditionStatus true, so it counts
	 * as matched without evaluation. For any other scheme, conditionStatus stays null rather than
	 * false until setConditionStatus is called.
	 */
	public SchemePathItem(DynamicConfigSchemeEntity tmp) {
		this.schemeId = tmp.getSchemeId();
		this.schemeCondition = tmp.getConditionExpression();
		this.showText = tmp.getConditionText().toString();
		boolean acquiescence = tmp.isAcquiescence();
		if(acquiescence) {
			this.defaultScheme = true;
			this.conditionStatus = true;
		}else {
			this.defaultScheme = false;
		}
		name = tmp.getName();
	}

	public SchemePathItem() {
	}


	/**
	 * Returns and leaves parsedCondition unchanged unless scope is a BusinessModelVariableScope
	 * whose cached EL context is a WFElContext. In that case every log message is kept and joined
	 * with newlines, so messages ["a=1", "b=2"] become "a=1\nb=2".
	 */
	public void setParsedCondition(VariableScope scope) {
		if(scope == null) {
			return;
		}
		if (!(scope instanceof BusinessModelVariableScope)) {
			return;
		}
		BusinessModelVariableScope bizScope = (BusinessModelVariableScope)scope;
		ELContext cachedElContext = bizScope.getCachedElContext();
		if(cachedElContext == null) {
			return;
		}
		if (!(cachedElContext instanceof de.odysseus.el.context.WFElContext)) {
			return;
		}
		WFElContext wfElContext = (WFElContext) cachedElContext;
		this.parsedCondition = Joiner.on("\n").join(wfElContext.getLogMsg());
	}

	public ILocaleString getName() {
		return name;
	}

	public void setName(ILocaleString name) {
		this.name = name;
	}

	public Boolean getDefaultScheme() {
		return defaultScheme;
	}

	public void setDefaultScheme(Boolean defaultScheme) {
		this.defaultScheme = defaultScheme;
	}

	public Long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(Long schemeId) {
		this.schemeId = schemeId;
	}

	public String getSchemeCondition() {
		return schemeCondition;
	}

	public String getShowText() {
		return showText;
	}

	/**
	 * Returns this so the show text can be set in a call chain, unlike the other setters.
	 */
	public SchemePathItem setShowText(String showText) {
		this.showText = showText;
		return this;
	}

	public void setSchemeCondition(String schemeCondition) {
		this.schemeCondition = schemeCondition;
	}

	public String getParsedCondition() {
		return parsedCondition;
	}

	@JsonIgnore
	public String getFormatParsedCondition() {
		List<String> strings = FormatParsedConditionUtil.format(this.parsedCondition);
		if(strings.isEmpty()) {
			return getParsedCondition();
		}
		return Joiner.on("\n").join(strings);
	}

	public void setParsedCondition(String parsedCondition) {
		this.parsedCondition = parsedCondition;
	}

	public Boolean getConditionStatus() {
		return conditionStatus;
	}

	public void setConditionStatus(Boolean conditionStatus) {
		this.conditionStatus = conditionStatus;
	}

	@Override
	public String toString() {
		return "SchemePathItem{" +
				"schemeId=" + schemeId +
				", schemeCondition='" + schemeCondition + '\'' +
				", parsedCondition='" + parsedCondition + '\'' +
				", conditionStatus=" + conditionStatus +
				", defaultScheme=" + defaultScheme +
				", showText='" + showText + '\'' +
				", name=" + name +
				'}';
	}
}
