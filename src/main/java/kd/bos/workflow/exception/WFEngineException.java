package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 流程引擎异常基类
 */
public class WFEngineException extends WFException {

    private static final long serialVersionUID = 1L;

    /**
     * <div>
     *      <li><span>define exception type value</span>
     *      <li><span>系统相关异常</span>
     *      <li>定义值：system
     * </div>
     */
    public static final String EXCEPTION_TYPE_SYSTEM = "system";
    /**
     * <div>
     *      <li><span>define exception type value</span>
     *      <li><span>业务相关异常</span>
     *      <li>定义值：business
     * </div>
     */
    public static final String EXCEPTION_TYPE_BUSINESS = "business";
    /**
     * <div>
     *      <li><span>define exception type value</span>
     *      <li><span>子流程相关异常</span>
     *      <li>定义值：subProcess
     * </div>
     */
    public static final String EXCEPTION_TYPE_SUBPROCESS = "subProcess";
    /**
     * <div>
     *      <li><span>define exception type value</span>
     *      <li><span>业务引擎或其他问题</span>
     *      <li>定义值：engine
     * </div>
     */
    public static final String EXCEPTION_TYPE_ENGINE = "engine";
    /**
     * <div>
     *      <li><span>define exception type value</span>
     *      <li><span>rpa相关异常</span>
     *      <li>定义值：rpa
     * </div>
     */
    public static final String EXCEPTION_TYPE_RPA = "rpa";
    /**
     * <div>
     *      <li><span>define exception type value</span>
     *      <li>定义值：outSet
     * </div>
     */
    public static final String EXCEPTION_TYPE_OUTSET = "outSet";
    /**
     * <div>
     *      <li><span>define exception type value</span>
     *      <li><span>流程建模相关异常</span>
     *      <li>定义值：modelDefine
     * </div>
     */
    public static final String EXCEPTION_TYPE_MODELDEF = "modelDefine";
    /**
     * <div>
     *      <li><span>define exception type value</span>
     *      <li><span>参与者相关异常</span>
     *      <li>定义值：nullParticipant
     * </div>
     */
    public static final String EXCEPTION_TYPE_NULLPARTICI = "nullParticipant";
    /**
     * <div>
     *      <li><span>define exception type value</span>
     *      <li><span>条件解析相关异常</span>
     *      <li>定义值：conditionParse
     * </div>
     */
    public static final String EXCEPTION_TYPE_CONDITIONPARSE = "conditionParse";
    /**
     * <div>
     *      <li><span>define exception type value</span>
     *      <li><span>子流程未找到</span>
     *      <li>定义值：notFindSubprocess
     * </div>
     */
    public static final String EXCEPTION_TYPE_NOTFINDSUBPROCESS = "notFindSubprocess";
    /**
     * <div>
     *      <li><span>define exception type value</span>
     *      <li><span>消息服务</span>
     *      <li>定义值：messageService
     * </div>
     */
    public static final String EXCEPTION_TYPE_MESSAGESERVICE = "messageService";
    /**
     * <div>
     *      <li><span>define exception type value</span>
     *      <li><span>http请求</span>
     *      <li>定义值：httpRequest
     * </div>
     */
    public static final String EXCEPTION_TYPE_HTTPREQUEST = "httpRequest";
    /**
     * <div>
     *      <li><span>define exception type value</span>
     *      <li><span>配置导致的异常</span>
     *      <li>定义值：configuration
     * </div>
     */
    public static final String EXCEPTION_TYPE_CONFIGURATION = "configuration";
    /**
     * <div>
     *      <li><span>define exception type value</span>
     *      <li><span>流转路径相关异常</span>
     *      <li>定义值：circulateParse
     * </div>
     */
    public static final String EXCEPTION_TYPE_CIRCULATEPARSER = "circulateParse";
    /**
     * <div>
     *      <li><span>define exception type value</span>
     *      <li><span>会签结果异常</span>
     *      <li>定义值：jointAuditResult
     * </div>
     */
    public static final String EXCEPTION_TYPE_JOINTAUDITRESULT = "jointAuditResult";
    /**
     * <div>
     *      <li><span>define exception type value</span>
     *      <li><span>单据运算相关异常</span>
     *      <li>定义值：billCalc
     * </div>
     */
    public static final String EXCEPTION_TYPE_BILLCALC = "billCalc";
    /**
     * <div>
     *      <li><span>define exception type value</span>
     *      <li><span>业务挂接相关异常</span>
     *      <li>定义值：mountBiz
     * </div>
     */
    public static final String EXCEPTION_TYPE_MOUNT = "mountBiz";
    /**
	 * <div>
	 *      <li><span>define exception type value</span>
	 *      <li><span>流程实例流转次数上限</span>
	 *      <li>定义值：cycleNumbersExceed
	 * </div>
	 */
	public static final String EXCEPTION_TYPE_CYCLENUMBERSEXCEED = "cycleNumbersExceed";
	/**
	 * <div>
	 *      <li><span>define exception type value</span>
	 *      <li><span>目标单过滤条件</span>
	 *      <li>定义值：targetBillFilter
	 * </div>
	 */
	public static final String EXCEPTION_TYPE_TARGETBILLFILTER = "targetBillFilter";
	
	public static final String EXCEPTION_TYPE_ADDSIGN = "addSignNoEelement";
	
	/**
	 * Defaults to engine; subclasses overwrite it after their super call.
	 */
	protected String type = WFEngineException.EXCEPTION_TYPE_ENGINE;
	
	/**
	 * 异常情况的处理方案
	 */
	protected String solution;
	
	protected Long processDefId;
	
	protected Long processInstanceId;
	
	protected String businessKey;
	
	protected String elementId;
	
	private String contextMsg;

	public WFEngineException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
		// Picks a default solution from the error code; subclass constructors run later and may
		// replace it.
		if (WFErrorCode.configurationError().equals(errorCode)) {
			solution = Solution.CONFIG_CENTER.getDesc();
		} else if(WFErrorCode.jobUnKnowError().equals(errorCode)) {
			solution = Solution.JOB_UNKNOWN.getDesc();
		} else {
			solution = Solution.MODIFY_PROCESS.getDesc();
		}
	}
	
	/**
	 * Leaves solution null; getSolution returns null unless a subclass or setSolution fills it.
	 */
	public WFEngineException(ErrorCode errorCode, Object[] args) {
		super(null, errorCode, args);
	}

	public WFEngineException(String message, Throwable cause) {
		super(cause, WFErrorCode.engineError(), message);
	}

	public WFEngineException(String message) {
		// A fresh Exception is passed as the cause so the call matches the cause-taking super
		// constructor.
		super(new Exception(), WFErrorCode.engineError(), message);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSolution() {
		// With context set, Solution.DEFAULT is used as a format string taking the solution and
		// then the context message.
		if (this.contextMsg != null) {
			return String.format(Solution.DEFAULT.getDesc(), solution, this.contextMsg);
		}
		return solution;
	}

	public void setSolution(String solution) {
		this.solution = solution;
	}

	public Long getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(Long processDefId) {
		this.processDefId = processDefId;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}
	
	public void setElementId(String actId){
		this.elementId = actId;
	}
	
	public String getElementId(){
		return elementId;
	}

	public void setContextMsg(String msg) {
		this.contextMsg = msg;
	}
	
	public String getContextMsg() {
		return this.contextMsg;
	}
	
	/**
	 * 判断异常是否需要进行重试
	 * @return true-需要重试；false-不需要重试
	 */
    public boolean needsRetry() {
        // Licence errors and a missing outgoing sequence are never retried. The last one is
        // compared by code string, ignoring case, and only when errorCode is non-null.
        if(WFErrorCode.licenseVerifyException().equals(this.errorCode)
            || WFErrorCode.licenseExceedLimitException().equals(this.errorCode)
            || (errorCode != null
                && WFErrorCode.noOutgoingSequenceError().getCode().equalsIgnoreCase(errorCode.getCode()))) {
            return false;
        }
        return true;
    }
    
    /**
     * 判断异常是否需要挂起流程实例。
     * @return true-需要挂起；false-不需要挂起
     */
    public boolean needsSuspendProinstance () {
        return true;
    }

    /**
     * 一些特定异常抛出时不需要发送消息
     * @return true-需要发送，false-不需要发送
     */
    public boolean needsSendAlarmMsg () {
        return true;
    }
}
