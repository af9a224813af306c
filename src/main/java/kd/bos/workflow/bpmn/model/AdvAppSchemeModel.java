/*
 * Holds a flag and a list of AdvAppScheme entries for an element, and builds independent copies of
 * them through clone.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 高级审批方案
 * 
 */
public class AdvAppSchemeModel extends BaseElement {

	private boolean advAppSchemeWhenMatch = false;
	private List<AdvAppScheme> advAppSchemes;

	/**
	 * The copy gets a new list holding aas.clone() of each entry, so the two models never share a
	 * list. A null or empty list here still gives the copy an empty list rather than null.
	 */
	public AdvAppSchemeModel clone() {
		AdvAppSchemeModel clone = new AdvAppSchemeModel();
		clone.setAdvAppSchemeWhenMatch(isAdvAppSchemeWhenMatch());
		List<AdvAppScheme> advAppSchemesClone = new ArrayList<AdvAppScheme>();
		if (null != advAppSchemes && !advAppSchemes.isEmpty()) {
			for (AdvAppScheme aas : advAppSchemes) {
				advAppSchemesClone.add(aas.clone());
			}
		}
		clone.setAdvAppSchemes(advAppSchemesClone);
		return clone;
	}

	public boolean isAdvAppSchemeWhenMatch() {
		return advAppSchemeWhenMatch;
	}

	public void setAdvAppSchemeWhenMatch(boolean advAppSchemeWhenMatch) {
		this.advAppSchemeWhenMatch = advAppSchemeWhenMatch;
	}

	public List<AdvAppScheme> getAdvAppSchemes() {
		return advAppSchemes;
	}

	public void setAdvAppSchemes(List<AdvAppScheme> advAppSchemes) {
		this.advAppSchemes = advAppSchemes;
	}

}
