/*
 * Extends the audit task with countersign settings. These are a sign type, a business model, vote
 * and pass percentages, a custom pass type and pass count, flags for re-voting, skipping
 * countersign and showing rule content, and a custom class name. The public string constants name
 * approval modes and pass rules, such as parallel or serial approval, one-vote veto, and
 * proportional or custom passing. clone makes a new instance, and setValues copies the superclass
 * state and then each of the twelve fields declared here.
 */
package kd.bos.workflow.bpmn.model;

public class YunzhijiaTask extends AuditTask {
	private static final long serialVersionUID = -1212613720235917299L;
	/**
	 * 同时审批
	 */
	public static final String PARALLEL_AUDIT = "parallelAudit";
	/**
	 * 依次审批
	 */
	public static final String SERIAL_AUDIT = "serialAudit";
	/**
	 * 一人通过
	 */
	public static final String PASS_BY_ONE = "passByOne";
	/**
	 * 一票否决
	 */
	public static final String ONE_VOTE_VETO = "oneVoteVeto";
	/**
	 * 一致通过
	 */
	public static final String ALL_VOTE = "allVote";
	/**
	 * 按比例通过
	 */
	public static final String VOTE_ON_PROPORTION = "voteOnProportion";
	/**
	 * 按照人数比例通过
	 */
	public static final String VOTE_BY_PASS_PROPORTION = "voteByPassProportion";
	/**
	 * 自定义
	 */
	public static final String CUSTOM = "custom";
	/**
	 * 自定义方式：按比例通过
	 */
	public static final String PASSTYPE_PERCENT = "passByPercent";
	/**
	 * 自定义方式：按人数通过
	 */
	public static final String PASSTYPE_FRACTION = "passByFraction";
	/**
	 * 自定义方式：任意人通过
	 */
	public static final String PASSBYANYONE = "passByAnyOne";
	
	
	
	/**
	 * 自定义会签方式
	 */
	protected String customClassName;
	/**
	 * 会签类型
	 */
	protected String signType;
	/**
	 * 业务签核方式
	 */
	protected String businessModel;
	/**
	 * 一票否决人数占比
	 */
	protected double votePercentage;
	/**
	 * 按人数通过百分比
	 */
	protected double passPercentage;
	/**
	 *打回重新投票 
	 */
	protected boolean backToBackVote;
	/**
	 * 自定义方式
	 */
	protected String passtype;
	/**
	 * 通过人数
	 */
	protected String passfraction;
	/**
	 * 无需会签
	 */
	protected boolean noNeedCountersign;
	/**
	 * 是否显示条件内容
	 */
	protected boolean showThroughRules = true;
	/**
	 * 条件内容关系
	 */
	protected String throughRulesType = "initialization";
	/**
	 * 条件内容
	 */
	protected String rulesContent;

	@Override
	public YunzhijiaTask clone() {
		// A new instance starts with showThroughRules true and throughRulesType "initialization".
		// setValues then overwrites both with the source's values, so the clone matches the source
		// even where the source changed those defaults.
		YunzhijiaTask clone = new YunzhijiaTask();
		clone.setValues(this);
		return clone;
	}
	
	/**
	 * Copies every field declared in this class after the AuditTask state is copied by
	 * super.setValues. All of these values are strings, doubles or booleans, so plain assignment
	 * gives the copy independent values.
	 */
	public void setValues(YunzhijiaTask otherElement) {
		super.setValues(otherElement);
		this.setSignType(otherElement.getSignType());
		this.setBusinessModel(otherElement.getBusinessModel());
		this.setVotePercentage(otherElement.getVotePercentage());
		this.setPassPercentage(otherElement.getPassPercentage());
		this.setBackToBackVote(otherElement.getBackToBackVote());
		this.setPasstype(otherElement.getPasstype());
		this.setPassfraction(otherElement.getPassfraction());
		this.setNoNeedCountersign(otherElement.isNoNeedCountersign());
		this.setShowThroughRules(otherElement.isShowThroughRules());
		this.setThroughRulesType(otherElement.getThroughRulesType());
		this.setRulesContent(otherElement.getRulesContent());
		this.setCustomClassName(otherElement.getCustomClassName());
	}


	public String getSignType() {
		return signType;
	}

	public void setSignType(String signType) {
		this.signType = signType;
	}

	public String getBusinessModel() {
		return businessModel;
	}

	public void setBusinessModel(String businessModel) {
		this.businessModel = businessModel;
	}

	/**
	 * No range is enforced here. Any double that is set, including a negative value or one above
	 * 100, is stored and copied as it is.
	 */
	public double getVotePercentage() {
		return votePercentage;
	}

	public void setVotePercentage(double votePercentage) {
		this.votePercentage = votePercentage;
	}

	public double getPassPercentage() {
		return passPercentage;
	}

	public void setPassPercentage(double passPercentage) {
		this.passPercentage = passPercentage;
	}

	/**
	 * Named with get rather than is, unlike the other boolean accessors in this class, and
	 * setValues calls it by this name.
	 */
	public boolean getBackToBackVote() {
		return backToBackVote;
	}

	public void setBackToBackVote(boolean backToBackVote) {
		this.backToBackVote = backToBackVote;
	}

	public String getPasstype() {
		return passtype;
	}

	public void setPasstype(String passtype) {
		this.passtype = passtype;
	}

	/**
	 * The pass count is kept as a String, while the percentages are doubles. This class does no
	 * parsing or range checking on it.
	 */
	public String getPassfraction() {
		return passfraction;
	}

	public void setPassfraction(String passfraction) {
		this.passfraction = passfraction;
	}

	public boolean isNoNeedCountersign() {
		return noNeedCountersign;
	}

	public void setNoNeedCountersign(boolean noNeedCountersign) {
		this.noNeedCountersign = noNeedCountersign;
	}

	public boolean isShowThroughRules() {
		return showThroughRules;
	}

	public void setShowThroughRules(boolean showThroughRules) {
		this.showThroughRules = showThroughRules;
	}

	public String getThroughRulesType() {
		return throughRulesType;
	}

	public void setThroughRulesType(String throughRulesType) {
		this.throughRulesType = throughRulesType;
	}

	public String getRulesContent() {
		return rulesContent;
	}

	public void setRulesContent(String rulesContent) {
		this.rulesContent = rulesContent;
	}

	public String getCustomClassName() {
		return customClassName;
	}

	public void setCustomClassName(String customClassName) {
		this.customClassName = customClassName;
	}
	
	
}
