/*
 * Supplies the workflow engine's multi-language texts through static getters, each passing a
 * Chinese default text, a resource key and the project name bos-wf-engine to a resource lookup.
 * Getters that return String use ResManager.loadKDString. Getters that return ILocaleString mostly
 * go through WfUtils.getPromptWordLocaleString, and three call ResManager.getLocaleString
 * directly. A few getters insert the configurable coordinate name from WfConfigurationUtil, two
 * deprecated ones delegate to StandardTips, and several return format templates whose %s or
 * %1$s/%2$s placeholders the caller must fill. The class holds no state and needs no call order.
 * Some keys are used by two getters, so editing that key's default or translation changes both
 * results.
 */
package kd.bos.workflow.engine;

import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 流程多语常量
 *
 */
public class WFMultiLangConstants {

	/**
	 * The constructor is private so the class is never instantiated, and all access goes through
	 * the static getters.
	 */
	private WFMultiLangConstants() {
	}
	
	/**
	 * 返回自动审批多语，默认值“自动审批”
	 */
	public static String getAutoAuditDefaultMessage() {
		// The first argument is the default text (the Javadoc calls it the default value), the
		// second is the key that translations are stored under, and the third is the resource
		// project. Nothing is kept in this class, so each call repeats the lookup.
		return ResManager.loadKDString("自动审批", "WFMultiLangConstants_1", "bos-wf-engine");
	}

	/**
	 * 获取多语返回自动审批ILocaleString
	 * @return
	 */
	public static ILocaleString getAutoAuditDefaultMessageLocaleString()
	{
		// This uses the same key and default as getAutoAuditDefaultMessage, but it returns the
		// ILocaleString built by WfUtils instead of a String.
		return WfUtils.getPromptWordLocaleString("自动审批","WFMultiLangConstants_1","bos-wf-engine");
	}

	/**
	 * 返回“离开节点时”事件名称的多语，默认值“离开节点时”
	 */
	public static String getSentEvtOutName() {
		return ResManager.loadKDString("离开节点时", "WFMultiLangConstants_2", "bos-wf-engine");
	}

	/**
	 * 返回“待办”任务类型的多语
	 */
	public static String getMessageTypeTodoName() {
		return ResManager.loadKDString("待办", "WFMultiLangConstants_3", "bos-wf-engine");
	}

	/**
	 * 返回“通知”任务类型的多语
	 */
	public static String getMessageTypeNotifyName() {
		return ResManager.loadKDString("通知", "WFMultiLangConstants_4", "bos-wf-engine");
	}

	/**
	 * 返回“活动节点创建时”事件名称的多语，默认值“正常进入时”
	 */
	public static String getSentEvtInName() {
		// The Javadoc names the event 活动节点创建时, but the default text returned here is 正常进入时. The
		// reject and task-received getters below follow the same pattern, each with its own
		// default and key.
		return ResManager.loadKDString("正常进入时", "WFMultiLangConstants_5", "bos-wf-engine");
	}
	
	/**
	 * 返回“活动节点创建时”事件名称的多语，默认值“驳回时”
	 */
	public static String getSentEvtInrejectName() {
		return ResManager.loadKDString("驳回时", "WFMultiLangConstants_6", "bos-wf-engine");
	}

	/**
	 * 返回“活动节点创建时”事件名称的多语，默认值“收到待办时”
	 */
	public static String getSentEvtIntaskReceivedName() {
		return ResManager.loadKDString("收到待办时", "WFMultiLangConstants_93", "bos-wf-engine");
	}

	/**
	 * 方案下拉列表空选项值，默认“无”
	 */
	public static String getNoSolutionTip() {
		return ResManager.loadKDString("无", "WFMultiLangConstants_7", "bos-wf-engine");
	}

	/**
	 * 返回姓名不能为空的提示信息
	 */
	public static String getTipsForUsernameIsNull() {
		return ResManager.loadKDString("姓名不能为空，请重新选择人员。", "WFMultiLangConstants_8", "bos-wf-engine");
	}

	/**
	 * 同意意见默认提示"同意"
	 */
	public static String getApproveMsgTip() {
		return ResManager.loadKDString("同意", "WFMultiLangConstants_9", "bos-wf-engine");
	}

	/**
	 * @deprecated 返回SQL选择未选择行的提示
	 */
	@Deprecated
	public static String getNoDataSelectedTip() {
		// This getter has no key of its own. The text comes entirely from
		// StandardTips.notSelectRowTips(), so its translation is maintained there rather than
		// under a WFMultiLangConstants key.
		return StandardTips.notSelectRowTips();
	}

	/**
	 * 返回SQL多选的提示
	 * @deprecated
	 */
	@Deprecated
	public static String getMoreDataSelectedTip() {
		// This uses the same delegation as getNoDataSelectedTip, but to
		// StandardTips.selectMultiRowTips(), and it adds nothing to the returned text.
		return StandardTips.selectMultiRowTips();
	}

	/**
	 * 返回单据不存在的提示
	 */
	public static String getBillNotExistTip() {
		return ResManager.loadKDString("单据不存在,可能已被删除。", "WFMultiLangConstants_12", "bos-wf-engine");
	}

	/**
	 * 返回“协调意见”默认提示信息
	 */
	public static String getCoordinateMsgDefaultTip() {
		// The loaded template has one %s, and String.format puts the configured coordinate name
		// there. With a configured name X, the result reads 请填写您的X意见，谢谢。 The name is fetched from
		// WfConfigurationUtil on every call rather than stored here.
		return String.format(
				ResManager.loadKDString("请填写您的%s意见，谢谢。", "WFMultiLangConstants_13", "bos-wf-engine"),
				WfConfigurationUtil.getCoordinateName());
	}
	
	/**
	 * 返回流程实例默认的状态名称
	 */
	public static String getDefaultStateName() {
		// This shares key _14 and default 处理中 with getSSCStateName1, so both getters return the
		// same text, and a translation change to that key affects both.
		return ResManager.loadKDString("处理中", "WFMultiLangConstants_14", "bos-wf-engine");
	}
	
	/**
	 * 返回流程实例为挂起状态的名称
	 */
	public static String getHangUpStateName() {
		return ResManager.loadKDString("已挂起", "WFMultiLangConstants_15", "bos-wf-engine");
	}

	/**
	 * 返回流程实例为已异常挂起状态的名称
	 */
	public static String getAbnormalHangUpStateName() {
		return ResManager.loadKDString("已异常挂起", "WFMultiLangConstants_44", "bos-wf-engine");
	}

	/**
	 * 返回流程实例为已异常状态的名称
	 */
	public static String getAbnormalErrorStateName() {
		return ResManager.loadKDString("发生异常", "WFMultiLangConstants_91", "bos-wf-engine");
	}

	/**
	 * 返回流程实例为已手动挂起状态的名称
	 */
	public static String getManualHangUpStateName() {
		return ResManager.loadKDString("已手动挂起", "WFMultiLangConstants_45", "bos-wf-engine");
	}

	/**
	 * 返回流程实例为待分配状态的名称
	 */
	public static String getSSCStateName0() {
		// The digit suffix is the only thing that tells these getSSCStateName getters apart.
		// Nothing in this class maps a state value to one of them, so callers choose the getter
		// themselves.
		return ResManager.loadKDString("待分配", "WFMultiLangConstants_16", "bos-wf-engine");
	}
	
	/**
	 * 返回流程实例为处理中状态的名称
	 */
	public static String getSSCStateName1() {
		// This is the same call as getDefaultStateName, with the same key and default. Editing
		// either one's key changes what both return.
		return ResManager.loadKDString("处理中", "WFMultiLangConstants_14", "bos-wf-engine");
	}
	
	/**
	 * 返回流程实例为已完成状态的名称
	 */
	public static String getSSCStateName2() {
		return ResManager.loadKDString("已完成", "WFMultiLangConstants_17", "bos-wf-engine");
	}
	
	/**
	 * 返回流程实例为待影像上传状态的名称
	 */
	public static String getSSCStateName3() {
		return ResManager.loadKDString("待影像上传", "WFMultiLangConstants_18", "bos-wf-engine");
	}
	
	/**
	 * 返回修改处理人对话框的Caption
	 */
	public static String getBOSUserModifyCaption() {
		return ResManager.loadKDString("请选择下一步处理人", "WFMultiLangConstants_19", "bos-wf-engine");
	}
	
	/**
	 * 返回“节点离开时”的提示
	 */
	public static String getTextWhenNodeLeaves() {
		// The key and word order differ from getSentEvtOutName's 离开节点时, so the two texts are
		// looked up and translated separately even though they read alike.
		return ResManager.loadKDString("节点离开时", "WFMultiLangConstants_20", "bos-wf-engine");
	}
	
	/**
	 * 返回“处理人改变”的提示
	 */
	public static String getTextWhenNodeRun() {
		return ResManager.loadKDString("处理人改变", "WFMultiLangConstants_21", "bos-wf-engine");
	}
	
	/**
	 * 返回请求协调对话框的提示信息
	 */
	public static String getTipsForRequestCoordinate() {
		// The body is identical to getCoordinateMsgDefaultTip, using key _13 and the same
		// configured coordinate name. For the same configuration, the two getters return equal
		// strings.
		return String.format(
				ResManager.loadKDString("请填写您的%s意见，谢谢。", "WFMultiLangConstants_13", "bos-wf-engine"),
				WfConfigurationUtil.getCoordinateName());
	}
	
	/**
	 * 返回数据不存在时的提示信息
	 */
	public static String getNotExistTryRefreshTip() {
		return ResManager.loadKDString("查看的数据不存在，请刷新重试。", "WFMultiLangConstants_22", "bos-wf-engine");
	}
	
	/**
	 * 返回启用流程的默认值
	 */
	public static String getEnableProcessName() {
		return ResManager.loadKDString("启用流程", "WFMultiLangConstants_23", "bos-wf-engine");
	}

	/**
	 * 返回禁用流程的默认值
	 */
	public static String getDisableProcessName() {
		return ResManager.loadKDString("禁用流程", "WFMultiLangConstants_24", "bos-wf-engine");
	}
	
	/**
	 * 返回流程-当前节点参与人 的默认值
	 */
	public static String getCurrentParticipantName() {
		// The key carries the WorkflowMsgNotifyConfigurePlugin prefix, so the translation is
		// stored under that key and not a WFMultiLangConstants one. getTaskReceiverName does the
		// same with suffix 9.
		return ResManager.loadKDString("流程-当前节点参与人", "WorkflowMsgNotifyConfigurePlugin_8", "bos-wf-engine");
	}
	
	/**
	 * 返回流程-任务接收人 的默认值
	 */
	public static String getTaskReceiverName() {
		return ResManager.loadKDString("流程-任务接收人", "WorkflowMsgNotifyConfigurePlugin_9", "bos-wf-engine");
	}
	
	/**
	 * 获取流程节点属性配置界面初始化失败文本
	 * 
	 * @return 结果 %1$s节点(%2$s) 属性配置界面初始化失败。
	 */
	public static String getNodePropConfigInitErrorTip() {
		// The returned text is a template, not a finished message. The caller fills %1$s with the
		// text before 节点 and %2$s with the text inside the brackets. For example,
		// String.format(tip, "A", "n1") gives A节点(n1) 属性配置界面初始化失败。
		return ResManager.loadKDString("%1$s节点(%2$s) 属性配置界面初始化失败。", "WFMultiLangConstants_25",
				"bos-wf-engine");
	}
	
	/**
	 * 获取连线属性配置界面初始化失败文本
	 * 
	 * @return 结果 “%s”连线属性配置界面初始化失败。
	 */
	public static String getSequenceFlowConfigInitErrorTip() {
		// The template has one %s placeholder, inside the quotes, which the caller fills with a
		// connection's name or label before showing it.
		return ResManager.loadKDString("“%s”连线属性配置界面初始化失败。", "WFMultiLangConstants_26",
				"bos-wf-engine");
	}

	
	/**
	 * 获取节点属性复制节点属性失败的文本
	 * 
	 * @return “%1$s的源节点%2$s在模型中不存在，节点属性复制失败。”
	 */
	public static String getCellSourceTip() {

		// This is a positional template: %1$s comes before 的源节点 and %2$s after it. Passing the
		// caller's two arguments in the opposite order swaps them in the message.
		return ResManager.loadKDString("%1$s的源节点%2$s在模型中不存在，节点属性复制失败。", "WFMultiLangConstants_27",
				"bos-wf-engine");
	}

	
	/**
	 * 获取处理人多语
	 * @return
	 */
	public static String getParticipantsNameLabel()
	{
		// The default ends with a full-width colon, so a value can be appended directly after the
		// returned label.
		return ResManager.loadKDString("处理人：","WFMultiLangConstants_28", "bos-wf-engine");
	}
	
	/**
	 * 获取默认多语 通过规则：任一人审批
	 * @return "通过规则：任一人审批"
	 */
    public static String getApprovalByAnyoneName()
	{
        return ResManager.loadKDString("通过规则：任一人审批。","WFMultiLangConstants_29","bos-wf-engine");
	}
    
    /**
     * 加签 标题
     * @return
     */
    public static String getTitleAddSign() {
    	// Key _31 is also used by getAddSignName, which returns the same default 加签 as an
    	// ILocaleString instead of a String.
    	return ResManager.loadKDString("加签","WFMultiLangConstants_31", "bos-wf-engine");
    }
    
    /**
     * 加签成功
     * @return
     */
    public static String getTitleAddSignSuccess() {
    	return ResManager.loadKDString("加签成功。","WFMultiLangConstants_32", "bos-wf-engine");
    }
    
    /**
     * 请选择一行
     * @return
     */
    public static String getPleaseSelectALineTip() {
    	return ResManager.loadKDString("请选择一行。","WFMultiLangConstants_33", "bos-wf-engine");
    }
    
    /**
     * 转换错误
     * @return
     */
    public static String getCloneFieldError() {
    	return ResManager.loadKDString("转换错误。","WFMultiLangConstants_34", "bos-wf-engine");
    }
    
    public static String getEntityNullTip() {
    	return ResManager.loadKDString("实体ID不能为空。","WFMultiLangConstants_35", "bos-wf-engine");
    }
    
    public static ILocaleString getUserTaskName(){
    	// From here, most getters return ILocaleString through WfUtils.getPromptWordLocaleString
    	// with the same argument order of default text, key, then project.
    	return WfUtils.getPromptWordLocaleString("人工", "WFMultiLangConstants_36", "bos-wf-engine");
    }
    
    public static ILocaleString getAddSignAuditName(){
    	return WfUtils.getPromptWordLocaleString("审批", "WFMultiLangConstants_37", "bos-wf-engine");
    }
    
    public static ILocaleString getAddSignYzjAuditName(){
    	return WfUtils.getPromptWordLocaleString("会审", "WFMultiLangConstants_38", "bos-wf-engine");
    }
    
    public static ILocaleString getRejectName() {
    	return WfUtils.getPromptWordLocaleString("驳回", "WFMultiLangConstants_39", "bos-wf-engine");
    }

    public static ILocaleString getNotAgreeName() {
    	return WfUtils.getPromptWordLocaleString("不同意", "WFMultiLangConstants_99", "bos-wf-engine");
    }
    
    public static ILocaleString getForceRejectName() {
    	return WfUtils.getPromptWordLocaleString("强制驳回", "WFMultiLangConstants_100", "bos-wf-engine");
    }

    public static ILocaleString getRejectTerminalName() {
    	return WfUtils.getPromptWordLocaleString("否决", "WFMultiLangConstants_103", "bos-wf-engine");
    }
    
    /**
     * 驳回至加签人
     * @return "驳回至加签人"
     */
    public static ILocaleString getRejectToAddSignName() {
    	return WfUtils.getPromptWordLocaleString("驳回至加签人", "WFMultiLangConstants_55", "bos-wf-engine");
	}

	public static ILocaleString getAgreeName() {
    	// This uses the same key _9 and default 同意 as getApproveMsgTip, which returns the text as
    	// a String instead of an ILocaleString.
    	return WfUtils.getPromptWordLocaleString("同意", "WFMultiLangConstants_9", "bos-wf-engine");
    }
    
    public static ILocaleString getAddSignName() {
    	return WfUtils.getPromptWordLocaleString("加签", "WFMultiLangConstants_31", "bos-wf-engine");
    }
    
    public static ILocaleString getAbandonName() {
    	return WfUtils.getPromptWordLocaleString("终止", "WFMultiLangConstants_40", "bos-wf-engine");
    }
    
    public static ILocaleString getSystem() {
    	return WfUtils.getPromptWordLocaleString("系统", "WFMultiLangConstants_41", "bos-wf-engine");
    }

	/**
	 * 获取审批记录 "父流程跳转"
	 */
    public static ILocaleString getParentProcessJumpText() {
    	return WfUtils.getPromptWordLocaleString("父流程跳转", "WFMultiLangConstants_42", "bos-wf-engine");
    }
    
    /**
     * 获取审批记录 "父流程终止"
     */
    public static ILocaleString getParentProcessAbortText() {
    	return WfUtils.getPromptWordLocaleString("父流程终止", "WFMultiLangConstants_43", "bos-wf-engine");
    }

    /**
     * 获取审批记录 "父流程整单撤回"
     */
    public static ILocaleString getParentProcessWithdrawText() {
    	return WfUtils.getPromptWordLocaleString("父流程整单撤回", "WFMultiLangConstants_102", "bos-wf-engine");
    }

	/**
	 * 获取审批记录 "驳回至父流程"
	 */
	public static ILocaleString getRejectToParentProcessAbortText(){
		// This one is built directly with ResManager.getLocaleString, not through
		// WfUtils.getPromptWordLocaleString like its ILocaleString neighbours. getForceAbortText
		// and getSubProcessTerminateText do the same.
		return ResManager.getLocaleString("驳回至父流程","WFMultiLangConstants_110", "bos-wf-engine");
	}
    
    
    /**
     * 无法撤回。
     * @return
     */
    public static String getUnallowedWithdrawText() {
    	// The key carries the WithdrawTaskCmd prefix, so this text is kept under that key and not
    	// a WFMultiLangConstants one.
    	return ResManager.loadKDString("无法撤回。", "WithdrawTaskCmd_2", "bos-wf-engine");
    }
    
    /**
     * 流程图
     */
    public static String getFlowChartName()
	{
		// This and the next few getters reuse ApprovalPluginNew keys, so the text returned is
		// whatever is stored for those keys.
		return ResManager.loadKDString("流程图","ApprovalPluginNew_39", "bos-wf-engine");
	}
    
    /**
     * 流程预测
     */
    public static String getPreComputatorName()
	{
		return ResManager.loadKDString("流程预测","ApprovalPluginNew_62", "bos-wf-engine");
	}

	/**
	 * 全部审批记录
	 */
    public static String getAllApprovalRecordName() {
		return ResManager.loadKDString("全部审批记录","ApprovalPluginNew_70", "bos-wf-engine");
	}
    
    /**
     * 群组讨论
     */
    public static String getGroupDiscussName()
	{
		return ResManager.loadKDString("群组讨论","ApprovalPluginNew_45", "bos-wf-engine");
	}
    
    /**
     * 会审讨论
     */
    public static String getReviewDiscussName()
	{
		return ResManager.loadKDString("会审讨论","ApprovalPluginNew_46", "bos-wf-engine");
	}
    
    /**
     * X意见转交中 X名称可配置
     * @return
     */
    public static String getCoTransferName() {
    	// No resource lookup happens here. The two configured names are joined with nothing
    	// between them, so names X and Y give XY, and any translation must come from
    	// WfConfigurationUtil itself.
    	return String.format("%1$s%2$s", WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getTransferName());
    }
    
    /**
     * 任务已处理
     * @return
     */
    public static String getTaskAlreadyDealName() {
    	// The key suffix 2_1 is matched as one whole string like any other key.
    	return ResManager.loadKDString("任务已处理，无法再次提交。", "ApprovalPluginNew_2_1", "bos-wf-engine");
    }
    
    public static String getToDoTextName() {
    	return ResManager.loadKDString("待定","ApprovalPluginNew_1", "bos-wf-engine");
    }
    
    
    /**
     * 请输入意见的提示
     * @return
     */
    public static String getTaskCoordinateMsgName() {
    	// This follows the same pattern as the coordinate tips above, but uses
    	// ApprovalPluginNew_4's template 请输入%s意见。 With a configured name X, the result is 请输入X意见。
    	return String.format(ResManager.loadKDString("请输入%s意见。", "ApprovalPluginNew_4", "bos-wf-engine"),WfConfigurationUtil.getCoordinateName());
    }
    
  /**
   * 该单据所在流程没有节点流转信息
   * @return
   */
    public static String getProcessNodeNoInfo() {
    	return ResManager.loadKDString("该单据所在流程没有节点流转信息。", "WFMultiLangConstants_46", "bos-wf-engine"); 
    }
    
    /**
     * 查看流程图出错：%s。
     * @return
     */
     public static String getViewFlowChartErrorInfo() {
     	// The text is returned unformatted, and the caller fills the single %s with the error
     	// detail before showing it.
     	return ResManager.loadKDString("查看流程图出错：%s。", "WFMultiLangConstants_47", "bos-wf-engine"); 
     }
     
     /**
      * 暂无相关数据，无法查看单据关系图。
      */
     public static String getBillRelationNoDatasTip() {
    	 return ResManager.loadKDString("暂无相关数据，无法查看单据关系图。", "WFMultiLangConstants_84", "bos-wf-engine"); 
     }
     
     /**
  	 * 当前值不是表达式,表达式页面将显示默认值。
  	 * 
  	 * @return 结果 
  	 */
    public static String getValueIsNotExpressionTip() {
 	   return ResManager.loadKDString("当前值不是表达式，表达式页面将显示默认值。","WFMultiLangConstants_30","bos-wf-engine");
  	}
    
    /**
     * 任务创建之后
     * @return
     */
    public static String getTextAfterCreateTask() {
    	return ResManager.loadKDString("任务创建之后","WFMultiLangConstants_48","bos-wf-engine");
    }
    
    /**
     * 任务转交之后
     * @return
     */
    public static String getTextAfterTransferTask() {
    	return ResManager.loadKDString("任务转交之后","WFMultiLangConstants_49","bos-wf-engine");
    }
    
    /**
     * 请求协办之后
     * @return
     */
    public static String getTextAfterCoordinateReq() {
    	return ResManager.loadKDString("请求协办之后","WFMultiLangConstants_51","bos-wf-engine");
    }
    
    /**
     * 回复协办之后
     * @return
     */
    public static String getTextAfterCoordinateReply() {
    	return ResManager.loadKDString("回复协办之后","WFMultiLangConstants_52","bos-wf-engine");
    }
    
    /**
     * 协办取消之后
     * @return
     */
    public static String getTextAfterCoordinateCancel() {
    	return ResManager.loadKDString("协办取消之后","WFMultiLangConstants_53","bos-wf-engine");
    }
    
    public static String getUpdating() {
    	return ResManager.loadKDString("正在更新","WFMultiLangConstants_54","bos-wf-engine");
		
	}

	/**
	 * 等待
	 */
	public static String getWaiting(){
		// Key _109 sits out of numeric order among its neighbours, but keys are matched as exact
		// strings, so the order has no effect.
		return ResManager.loadKDString("等待","WFMultiLangConstants_109","bos-wf-engine");
	}

    /**
     * 测试计划已被删除。
     */
    public static String getTestingPlanDeleted(){
        return ResManager.loadKDString("测试计划已被删除。","WFMultiLangConstants_62","bos-wf-engine");
    }

    /**
     * 强制终止
     * @return
     */
    public static ILocaleString getAbandonCause() {
    	return WfUtils.getPromptWordLocaleString("强制终止", "WFMultiLangConstants_63", "bos-wf-engine");
    }
    
    /**
     * 自动审批：TaskId:%1$s  AssigneeId:%2$s
     */
    public static String getAutoTaskInfo() {
    	// This template has two positional placeholders: the task id goes into %1$s after TaskId:
    	// and the assignee id into %2$s after AssigneeId:. String.format(t, 1001, 2002) gives
    	// 自动审批：TaskId:1001  AssigneeId:2002, keeping the two spaces.
    	return ResManager.loadKDString("自动审批：TaskId:%1$s  AssigneeId:%2$s", "WFMultiLangConstants_68", "bos-wf-engine");
    }
    
    /**
     * 待办任务批量处理请求缺少任务ID参数。
     * @return
     */
    public static String getTaskTodoLang() {
    	return ResManager.loadKDString("待办任务批量处理请求缺少任务ID参数。", "WFMultiLangConstants_69", "bos-wf-engine");
    }
    
    /**
     * 单据类型
     * @return
     */
	public static String getBillFilterNname() {
		return ResManager.loadKDString("单据类型", "WFMultiLangConstants_70", "bos-wf-engine");
	}
	
	/**
	 * 单据
	 * @return
	 */
	public static ILocaleString getBill() {
		return WfUtils.getPromptWordLocaleString("单据","WFMultiLangConstants_56","bos-wf-engine");
	}
	
	
	/**
	 * 手动下推
	 * @return
	 */
	public static String getManualPush() {
		return ResManager.loadKDString("手动下推", "WFMultiLangConstants_57", "bos-wf-engine");
    }

    /**
     * 自动转换
     * @return
     */
    public static String getAutoConvert() {
        // The Javadoc says 自动转换, but the default returned is only 自动.
        return ResManager.loadKDString("自动", "WFMultiLangConstants_58", "bos-wf-engine");
    }

    /**
     * 未定义转换规则。
     * @return
     */
    public static String getUndefineConvertMethod() {
        return ResManager.loadKDString("未定义转换规则。", "WFMultiLangConstants_59", "bos-wf-engine");
    }

    /**
     * 请先配置“基本信息”中的“来源单据”。
     * @return
     */
    public static String getUnConfigSourceEntityNumber() {
        return ResManager.loadKDString("请先配置“基本信息”中的“来源单据”。", "WFMultiLangConstants_60", "bos-wf-engine");
    }

    /**
     * 基本信息
     * @return
     */
    public static String getBasicInfo() {
        return ResManager.loadKDString("基本信息", "WFMultiLangConstants_61", "bos-wf-engine");
    }

	/**
	 * 流程实例 启动时
	 */
	public static String getProcInstStratName() {
		// This and the next two getters give the process-instance start, complete and terminate
		// labels under consecutive keys _71 to _73.
		return ResManager.loadKDString("流程实例启动时","WFMultiLangConstants_71","bos-wf-engine");
	}

	/**
	 * 流程实例 完成时
	 */
	public static String getProcInstCompleteName() {
		return ResManager.loadKDString("流程实例完成时","WFMultiLangConstants_72","bos-wf-engine");
	}

	/**
	 * 流程实例 终止时
	 */
	public static String getProcInstAbanName() {
		return ResManager.loadKDString("流程实例终止时","WFMultiLangConstants_73","bos-wf-engine");
	}

	public static String getAbandonCauseSuccess() {
		// This is a String result message under key _64, separate from getAbandonCause, which
		// returns 强制终止 as an ILocaleString under key _63.
		return ResManager.loadKDString("强制终止成功。", "WFMultiLangConstants_64", "bos-wf-engine");
	}
	
	public static String getProcessAbandonMsg() {
		return ResManager.loadKDString("流程终止", "WFMultiLangConstants_65", "bos-wf-engine");
	}
	
	public static String getProcessDeleteMsg() {
		return ResManager.loadKDString("流程删除", "WFMultiLangConstants_66", "bos-wf-engine");
	}
	
	public static String getProcessInstanceDeleteMsg() {
		return ResManager.loadKDString("有源单则回退到源单，否则终止流程", "WFMultiLangConstants_67", "bos-wf-engine");
	}

	/**
	 * 清除当前单据信息
	 */
	public static String getBillDeleteMsg() {
		return ResManager.loadKDString("清除当前单据信息", "WFMultiLangConstants_90", "bos-wf-engine");
	}	
	
	/**
	 * 流程单据信息
	 */
	public static String getFlowBillInfo() {
		return ResManager.loadKDString("流程单据信息","WFMultiLangConstants_78", "bos-wf-engine");
	}
	
	/**
	 * “所属组织”不在您的管辖组织范围内，不能进行操作。
	 */
	 public static String getNotAdminForOperation() {
		 return ResManager.loadKDString("“所属组织”不在您的管辖组织范围内，不能进行操作。","WFMultiLangConstants_79", "bos-wf-engine");
	 
	 }
	 
	 /**
	  * 当前任务不存在，可能已被处理。
	  */
	 public static String getTaskIsNotExist() {
		 return ResManager.loadKDString("当前任务不存在，可能已被处理。","WFMultiLangConstants_76", "bos-wf-engine");
	 }
	 
	 
	 /**
	  * taskId为空，不能进行操作。
	  */
	 public static String getTaskIdIsNull() {
		 return ResManager.loadKDString("taskId为空，不能进行操作。","WFMultiLangConstants_74", "bos-wf-engine");
	 }
	 
	 /**
	  * 不能操作，当前任务已处理或您不是任务处理人。
	  */
	 public static String getIsNotTaskParticipant() {
		 return ResManager.loadKDString("不能操作，当前任务已处理或您不是任务处理人。","WFMultiLangConstants_75", "bos-wf-engine");
	 }
	 
	 
	 
	 /**
	  * 处理异常待办失败。原因：%s
	  */
	 public static String getDealTodoFail() {
		 // This is a template, and %s receives the failure reason from the caller.
		 return ResManager.loadKDString("处理异常待办失败。原因：%s","WFMultiLangConstants_77", "bos-wf-engine");
	 }
	 
	 /**
	  * 流程已结束。
	  * @return
	  */
	 public static String flowOverText() {
			
		 // The key carries the UpgradeWithdrawTaskCmd prefix, so this text's translation is kept
		 // under that key.
		 return ResManager.loadKDString("流程已结束。", "UpgradeWithdrawTaskCmd_2", "bos-wf-engine");
	 }
	 
	 /**
	  * 任务已挂起，不能下推。请稍后再试，或联系管理员。
	  */
	 public static String getTaskSuspendedInfo() {
		 return ResManager.loadKDString("任务已挂起，不能下推。请稍后再试，或联系管理员。","WFMultiLangConstants_80", "bos-wf-engine");
	 }
	 
	 /**
	  * 请按要求填写“节点单据”。	
	  */
	 public static String getNodeBillNotNull() {
		 return ResManager.loadKDString("请按要求填写“节点单据”。","WFMultiLangConstants_81", "bos-wf-engine");
	 }
	 
	 /**
	  * 单据节点的来源单据不能为空。
	  */
	 public static String getBillTaskSourceBillNotNull() {
		 return ResManager.loadKDString("单据节点的来源单据不能为空。","WFMultiLangConstants_82", "bos-wf-engine");
	 }
	 
	 /**
	  * 您选择的操作过多，已超过最大限制，部分操作已取消选择。
	  */
	 public static String getOperationOverlengthTip() {
		 return ResManager.loadKDString("您选择的操作过多，已超过最大限制，部分操作已取消选择。","WFMultiLangConstants_83", "bos-wf-engine");
	 }
	 
	 /**
	  * 单据实例终止时
	  */
	 public static String getBillProcInstCompleteName() {
		 // The Javadoc and default both read 单据实例终止时, even though the method name says Complete.
		 // Callers get the terminate text.
		 return ResManager.loadKDString("单据实例终止时","WFMultiLangConstants_85", "bos-wf-engine");
	 }
	 
	 public static ILocaleString getDelegateLocaleString(){
		 // The template itself is returned as an ILocaleString. %1$s and %2$s, on either side of
		 // 委托, are left for the caller to fill.
		 return WfUtils.getPromptWordLocaleString("%1$s 委托 %2$s", "WFMultiLangConstants_86","bos-wf-engine");
     }
	 
	 public static ILocaleString getOveredName(){
		 // This has the same default 已完成 as getSSCStateName2, but under key _87 instead of _17, so
		 // the two can be translated separately.
		 return WfUtils.getPromptWordLocaleString("已完成", "WFMultiLangConstants_87","bos-wf-engine");
     }
	 
	 public static ILocaleString getRuningName(){
		 return WfUtils.getPromptWordLocaleString("正在运行", "WFMultiLangConstants_88","bos-wf-engine");
     }

	/**
	 * 手动上拉
	 */
	public static String getManualDraw() {
		return ResManager.loadKDString("手动上拉","WFMultiLangConstants_89", "bos-wf-engine");
	}

	/**
	 * 参数错误，请检查。
	 */
	public static String getParamsErrorName() {
		return ResManager.loadKDString("参数错误，请检查。","WFMultiLangConstants_92", "bos-wf-engine");
	}

	/**
	 * 	计算任务参与人时
	 */
	public static String getCulcParticipant() {
		return ResManager.loadKDString("计算任务参与人时","WFMultiLangConstants_94", "bos-wf-engine");
	}

	/**
	 * 调用者不是流程管理员，不能调用该接口。
	 */
	public static String getOperateIsNotAdminName(){
		return ResManager.loadKDString("调用者不是流程管理员，不能调用该接口。","WFMultiLangConstants_95", "bos-wf-engine");
	}

	/**
	 * 不存在
	 */
	public static String getNotExistName(){
		return ResManager.loadKDString("不存在","WFMultiLangConstants_96", "bos-wf-engine");
	}

	/**
	 * 没有启用
	 */
	public static String getNotEnableName(){
		return ResManager.loadKDString("没有启用","WFMultiLangConstants_97", "bos-wf-engine");
	}

	/**
	 * 调用者不是流程管理员，且无相应功能权限。
	 */
	public static String getOperateIsNotAdminAndNoPermName(){
		return ResManager.loadKDString("调用者不是流程管理员，且无相应功能权限。","WFMultiLangConstants_98", "bos-wf-engine");
	}
	/**
	 * 该会审任务已被其他人强制驳回，您无需处理。
	 */
	public static String getTaskIsForceRejectName() {
		return ResManager.loadKDString("该会审任务已被其他人强制驳回，您无需处理。","WFMultiLangConstants_101","bos-wf-engine");
	}

	/**
	 * 异常终止
	 */
	public static ILocaleString getAbendText() {
		return WfUtils.getPromptWordLocaleString("异常终止", "WFMultiLangConstants_104", "bos-wf-engine");
	}

	/**
	 * 废弃流程
	 */
	public static ILocaleString getDiscardProcessText() {
		return WfUtils.getPromptWordLocaleString("废弃流程", "WFMultiLangConstants_105", "bos-wf-engine");
	}


	/**
	 * 流程实例状态：任务删除
	 */
	public static String getSSCStateName5() {
		// This continues the getSSCStateName numbering with suffix 5 and returns a String like the
		// others in that group.
		return ResManager.loadKDString("任务删除", "WFMultiLangConstants_106", "bos-wf-engine");
	}


	/**
	 * 流程实例状态：流程废弃
	 */
	public static String getSSCStateName6() {
		// The default 流程废弃 is a separate key from getDiscardProcessText's 废弃流程, which is returned
		// as an ILocaleString.
		return ResManager.loadKDString("流程废弃", "WFMultiLangConstants_107", "bos-wf-engine");
	}

	/**
	 * 等待前置任务处理中
	 * @return "等待前置任务处理中"
	 */
	public static String getWaitingForProcessingStateName() {
		return ResManager.loadKDString("等待前置任务处理中", "WFMultiLangConstants_108", "bos-wf-engine");
	}

	/**
	 * 管理员终止
	 * @return
	 */
	public static ILocaleString getForceAbortText() {
		// Like getRejectToParentProcessAbortText, this is built directly with
		// ResManager.getLocaleString instead of WfUtils.
		return ResManager.getLocaleString("管理员终止", "WFMultiLangConstants_111", "bos-wf-engine");
	}

	/**
	 * 子流程终止
	 * @return
	 */
	public static ILocaleString getSubProcessTerminateText() {
		// This uses the same direct ResManager.getLocaleString call as the getter above, under key
		// _112 with default 子流程终止.
		return ResManager.getLocaleString("子流程终止", "WFMultiLangConstants_112", "bos-wf-engine");
	}
}
