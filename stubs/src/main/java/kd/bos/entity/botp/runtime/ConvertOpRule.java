/* Stand-in for the host platform: a conversion rule as offered to the user. */
package kd.bos.entity.botp.runtime;

public class ConvertOpRule {

	private final String ruleId;
	private final String ruleName;
	private boolean visibled = true;
	private boolean allBillType;

	public ConvertOpRule(String ruleId, String ruleName) {
		this.ruleId = ruleId;
		this.ruleName = ruleName;
	}

	public String getRuleId() {
		return ruleId;
	}

	public String getRuleName() {
		return ruleName;
	}

	public boolean isVisibled() {
		return visibled;
	}

	public void setVisibled(boolean visibled) {
		this.visibled = visibled;
	}

	public boolean isAllBillType() {
		return allBillType;
	}

	public void setAllBillType(boolean allBillType) {
		this.allBillType = allBillType;
	}
}
