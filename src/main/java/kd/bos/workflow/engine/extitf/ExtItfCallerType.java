package kd.bos.workflow.engine.extitf;

/**
 * 执行者类型
 * 
 */
public enum ExtItfCallerType
{
    /**
     * 网关条件方法
     */
    CONDITIONALRULE,
    /**
     * 参与者方法
     */
    PARTICIPANT,
    /**
     * 参与者结果方法
     */
    CALCULATEPARTICIPANT,
    /**
     * 监听器方法
     */
    LISTENER,
    /**
     * 撤回监听器方法
     */
    LISTENER_WITHDRAW,
    /**
     * 任务操作方法
     */
    OPERATION,
    /**
     * 任务撤回操作方法
     */
    OPERATION_WITHDRAW,
    /**
     * 自定义方法
     */
    FUNCTION,
    /**
     * 自定义撤回方法
     */
    FUNCTION_WITHDRAW,
    /**
     * 流程流转记录
     */

    FORMATFLOWRECORD,
    /**
     * 分组的流程流转记录
     */
    FORMATFLOWRECORDS,
    /**
     * 系统printFormat调用
     */
    TRDPRINTFORMATRECORDS,
    /**
     * 单据主题
     */
    BILLSUBJECT,
    /**
     * 节点事件监听抽取，为任务事件的监听点队列插件
     */
    HANDLEEVENT,
    /**
     * 时间控制
     */
    TIMECONTROL,
    /**
     * 任务监听器 是否可撤回
     */
    LISTENER_CANWITHDRAW,
    /**
     * 任务监听器 before 任务创建前
     */
    BEFOREHANDLETASK,
    /**
     * 任务监听器，创建任务
     */
    HANDLETASK,
    /**
     * 任务监听器 after 任务创建后
     */
    AFTERHANDLETASK,
    /**
     * 任务操作前后扩展插件
     */
    TASKOPERATIONPLUGIN,
    /**
     * 校验
     */
    VALIDATION,

    /**
     * 获取推送状态
     */
    GETPUSHSTATUS,
    /**
     * 获取单据权限
     */
    GETPERMISSIONS,
    /**
     * 自定义审批记录分组
     */
    CUSTOMAPPROVALRECORD,
    /**
     * 计算自定义业务工作流审批结果
     */
    CUSTOMBUSINESS,
    /**
     * 流程实例挂起后调用
     */
    AFTERSUSPENDPROCESS,
    /**
     * 流程实例激活后调用
     */
    AFTERACTIVEPROCESS,
    /**
     * 流程查看权限校验
     */
    CALALLOWVIEWCHATPROCESS,
    /**
     * 审批记录权限过滤
     */
    FILTERAPPROVALRECORDBYAUTH,
    /**
     * 任务过期策略
     */
    EXPIREPLUGIN,
    /**
     * 审批历史分组
     */
    GROUPNAMEFORAPPROVALRECORD

}
