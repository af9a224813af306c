/*
 * Holds the key names, fixed values, type markers, expression pattern and template ids that the
 * converters use when reading and writing both JSON forms. This lets each direction of a
 * conversion spell every key the same way. The expression pattern matches text such as
 * ${proc.amount} or { proc.x}: an optional dollar sign, a brace, optional spaces, "proc.", then
 * the shortest run of characters up to the next closing brace. The class holds only constants and
 * cannot be instantiated.
 */
package kd.bos.workflow.nocode.converter;

/**
 * 常量类
 */
public final class NoCodeConverterConstants {

    /**
     * Key of the node list in a no-code process JSON, kept beside EDGES so both collections are
     * read and written under the same names.
     */
    public static final String NODES = "nodes";
    /**
     * Key of the edge list; each edge is converted by NoCodeEdgeJsonConverter, which the factory
     * registers for SequenceFlow.
     */
    public static final String EDGES = "edges";
    /** 无代码流程元数据存储中其业务配置的key */
    public static final String NOCODEWFMETADATA = "NoCodeWfMetaData";

    // ---------- 属性名 ----------
    /** 类型属性名 */
    public static final String PROPERTY_TYPE = "_Type_";
    /** ID属性名 */
    public static final String PROPERTY_ID = "id";
    /** 模板属性名 */
    public static final String PROPERTY_KEY = "key";
    /** 名称属性名 */
    public static final String PROPERTY_NAME = "name";
    /** 节点模板属性名 */
    public static final String PROPERTY_NUMBER = "number";
    /** 节点唯一标识属性名 */
    public static final String PROPERTY_ITEMID = "itemId";
    /** 表单属性名 */
    public static final String PROPERTY_FORMID = "formId";
    /** 触发方式属性名 */
    public static final String PROPERTY_FIRETYPE = "fireType";
    /** 父节点ID属性名 */
    public static final String PROPERTY_PARENTID = "parentId";
    /** 父节点IDs属性名 */
    public static final String PROPERTY_PARENTIDS = "parentIds";
    /** 描述属性名 */
    public static final String PROPERTY_DOCUMENTATION = "documentation";
    /** 主实体标识属性名 */
    public static final String PROPERTY_ENTITYID = "entityId";
    /** 主实体名称属性名 */
    public static final String PROPERTY_ENTITYNAME = "entityName";
    /** 主实体编码属性名 */
    public static final String PROPERTY_ENTITYNUMBER = "entityNumber";
    /** 任务主题属性名 */
    public static final String PROPERTY_TASKSUBJECT = "taskSubject";
    /** 任务内容属性名 */
    public static final String PROPERTY_CONTENT = "content";
    /** 处理人提示消息属性名 */
    public static final String PROPERTY_NOTIFYAPPROVERMSG = "notifyApproverMsg";
    /** 通过后通知发起人提示消息属性名 */
    public static final String PROPERTY_NOTIFYINITIATORPASSMSG = "notifyInitiatorPassMsg";
    /** 驳回后通知发起人提示消息属性名 */
    public static final String PROPERTY_NOTIFYINITIATORREJECTMSG = "notifyInitiatorRejectMsg";
    /** 消息通知内容属性名 */
    public static final String PROPERTY_NOTIFYMSG_CONTENT = "content";
    /** 消息通知复选框属性名 */
    public static final String PROPERTY_NOTIFYMSG_CHECK = "check";
    /** 驳回必填备注属性名 */
    public static final String PROPERTY_NOTIFYMSGMUSTINPUT = "notifyMsgMustInput";
    /** 其他属性配置属性名 */
    public static final String PROPERTY_SETTING = "setting";
    /** 表达式属性名 */
    public static final String PROPERTY_EXPRESSION = "expression";
    /** 参考节点ID属性名 */
    public static final String PROPERTY_REFNODEID = "refNodeId";
    /** 指定审批人属性名 */
    public static final String PROPERTY_INPUTUSER = "inputUser";
    /** 填写人内容属性名 */
    public static final String PROPERTY_INPUTCONTENT = "inputContent";
    /** 节点名称属性名 */
    public static final String PROPERTY_NODENAME = "nodeName";
    /** 虚拟节点属性名 */
    public static final String PROPERTY_ISNULLNODE = "isNullNode";
    /** 条件汇聚方式属性名 */
    public static final String PROPERTY_LEAVEMODE = "leaveMode";
    /** 执行顺序属性名 */
    public static final String PROPERTY_SEQUENCE = "seq";
    /** 过滤条件属性名 */
    public static final String PROPERTY_FILTER = "filter";
    /** 单据ID属性名 */
    public static final String PROPERTY_BILLID = "billId";
    /** 来源数据属性名 */
    public static final String PROPERTY_SOURCEDATA = "sourceData";
    /** 允许转交属性名 */
    public static final String PROPERTY_ALLOWTRANSFER = "allowTransfer";
    /** 允许发送待办属性名 */
    public static final String PROPERTY_ALLOWSENDTODO = "allowSendTodo";
    /** 触发流程属性名 */
    public static final String PROPERTY_TRIGGERPROCESS = "triggerProcess";
    /** 新表单模式属性名 */
    public static final String PROPERTY_NEWMODE = "newMode";
    /** 循环属性名 */
    public static final String PROPERTY_LOOPBY = "loopby";
    /** 设计数据属性名 */
    public static final String PROPERTY_DESIGNERDATA = "designerData";
    /** 驳回到节点属性名 */
    public static final String PROPERTY_REJECTNODES = "rejectNodes";
    /** 触发方式属性名 */
    public static final String PROPERTY_FIREKIND = "fireKind";

    /**
     * Value constants for the fireKind property named just above, kept next to their key rather
     * than in the value section.
     */
    public static final String PROPERTY_FIREKIND_BILLSUBMIT = "billSubmit";
    /**
     * Compared as plain strings, so any value stored under fireKind must match this spelling
     * exactly.
     */
    public static final String PROPERTY_FIREKIND_BIZOPERATE = "bizOperate";

    // ---------- 属性值 ----------
    /** 离开模式 - 条件汇聚 */
    public static final String LEAVEMODE_PARALLEL = "parallel";
    /** 离开模式 - 唯一汇聚 */
    public static final String LEAVEMODE_EXCLUSION = "exclusion";
    /** 网关模板 - 分叉 */
    public static final String FORK = "fork";
    /** 网关模板 - 条件汇聚 */
    public static final String JOIN = "join";
    /**
     * A property key, not a value: NoCodeGatewayJsonConverter writes
     * FlowNode.OUTSET_LEAVEWHENFRISTONE under it for the exclusion leave mode, and reads any other
     * value found there back as parallel.
     */
    public static final String OUTSET = "outSet";
    /**
     * Key paired with OUTSET for the incoming side; the gateway converter reads and writes only
     * OUTSET, not this key.
     */
    public static final String INSET = "inSet";
    /** 流出分支的网关合流方式 - 条件汇聚 */
    public static final String OUTSET_LEAVEWHENALLMEET = "leavewhenallmeet";
    /** 流入分支的网关合流方式 - 条件汇聚 */
    public static final String INSET_ENTERWHENALLARRIVE = "enterwhenallarrive";

    // ---------- 类型 ----------
    /** 尺寸类型 */
    public static final String TYPE_SIZEINFO = "SizeInfo";
    /** 位置类型 */
    public static final String TYPE_POSITIONINFO = "PositionInfo";
    /** 自动服务类型 */
    public static final String TYPE_AUTOSERVICE = "AutoService";
    /** 服务包入参类型 */
    public static final String TYPE_INPARAM = "InParam";
    /** 服务包出参类型 */
    public static final String TYPE_OUTPARAM = "OutParam";
    /** 宽度 */
    public static final String SIZE_WIDTH = "width";
    /** 高度 */
    public static final String SIZE_HEIGHT = "height";
    /** x坐标 */
    public static final String POSITION_X = "x";
    /** y坐标 */
    public static final String POSITION_Y = "y";

    /** 其他 */
    public static final String PROPERTY_SIZE = "size";
    /**
     * Edge endpoint keys: in the no-code JSON they hold plain node ids, while the edge converter
     * stores them through createResourceIdJson on the workflow side and reads them back with
     * getResourceIdFromJson.
     */
    public static final String PROPERTY_SOURCE = "source";
    /**
     * The target id is also used to build the edge's outgoing entry.
     */
    public static final String PROPERTY_TARGET = "target";
    /**
     * Key of a node's position, listed next to PROPERTY_SIZE and the PositionInfo coordinate keys.
     */
    public static final String PROPERTY_POSITION = "position";
    public static final String PROPERTY = "property";
    public static final String PARTICIPANT = "participant";

    // ------------------------------------------------------------
    /** 参与人-经办人范围类型-人员 */
    public static final String PARTICIPANT_TYPE_PERSON = "person";
    /** 参与人-经办人范围类型-人员关系 */
    public static final String PARTICIPANT_TYPE_PERSONRELATION = "personRelation";
    /** 参与人-经办人范围类型-人员关系-本人 */
    public static final String PARTICIPANT_PERSONRELATION_SELF = "self";
    /** 参与人-经办人范围类型-人员关系-自己 */
    public static final String PARTICIPANT_PERSONRELATION_ONESELF = "oneself";
    /** 参与人-经办人范围类型-人员关系-上级的上级 */
    public static final String PARTICIPANT_PERSONRELATION_INDIRECTSUPERIOR = "indirectSuperior";
    /** 参与人-经办人范围类型-人员关系-上级 */
    public static final String PARTICIPANT_PERSONRELATION_SUPERIOR = "superior";
    /** 参与人-经办人范围类型-人员关系-同级 */
    public static final String PARTICIPANT_PERSONRELATION_EQUAL = "equal";
    /** 参与人-经办人范围类型-人员关系-下级 */
    public static final String PARTICIPANT_PERSONRELATION_SUBORDINATE = "subordinate";
    /** 参与人-经办人范围类型-组织关系 */
    public static final String PARTICIPANT_TYPE_ORGRELATION = "orgRelation";
    /** 参与人-经办人范围类型-组织关系-全部 */
    public static final String PARTICIPANT_ORGRELATION_ALL = "all";
    /** 参与人-经办人范围类型-组织关系-本部门下属所有人员 */
    public static final String PARTICIPANT_ORGRELATION_MANAGER = "manager";
    /** 参与人-经办人范围类型-组织关系-本部门内人员 */
    public static final String PARTICIPANT_ORGRELATION_DIRECT = "direct";
    /** 参与人-选择组织 */
    public static final String PARTICIPANT_FIXED_ORG = "_orgs_";
    /** 参与人-人员变量 */
    public static final String PARTICIPANT_PERSON_MACROS = "_macros_";
    /** 参与人-系统角色 */
    public static final String PARTICIPANT_APPROLE = "appRole";

    // ---------- 表达式 ----------
    /** 表达式前缀 */
    public static final String EXPRESSION_PREFIX = "#NOCODE#";
    /** 表达式字符串正则 */
    public static final String REGEX_PROC_EXPRESSION = "\\$?\\{\\s*proc\\..+?\\}";

    // ---------- 节点模板名称 ----------
    /** 消息通知节点 */
    public static final String TEMPLATE_NOCODENOTIFYTASK = "NoCodeNotifyTask";
    /** 消息通知节点模板 */
    public static final Long TEMPLATEID_NOCODENOTIFYTASK = 1397078032597925555L;
    /** 单据审批节点 */
    public static final String TEMPLATE_NOCODEAUDITTASK = "NoCodeAuditTask";

    /** 单据审批节点模板 */
    public static final Long TEMPLATEID_NOCODEAUDITTASK = 1397078032597923333L;
    /** 网关模板 */
    public static final String TEMPLATE_NOCODEGATEWAY = "NoCodeGateway";
    /** 网关节点模板 */
    public static final Long TEMPLATEID_NOCODEGATEWAY = 1397078032597924444L;
    /** 条件判断节点 */
    public static final String TEMPLATE_NOCODEJUDGETASK = "NoCodeJudgeTask";
    /** 条件判断节点模板 */
    public static final Long TEMPLATEID_NOCODEJUDGETASK = 1397078032597924455L;
    /** 用户任务节点 */
    public static final String TEMPLATE_NOCODEUSERTASK = "NoCodeUserTask";
    /** 用户任务节点模板 */
    public static final Long TEMPLATEID_NOCODEUSERTASK = 1397078032597923344L;
    /** 单表查询 */
    public static final String TEMPLATE_QUERYDATAAUTOTASK = "QueryDataAutoTask";
    /** 单表查询任务模板 */
    public static final Long TEMPLATEID_QUERYDATAAUTOTASK = 1397078032597921111L;
    /** 自定义计算任务 */
    public static final String TEMPLATE_CALCULATEAUTOTASK = "CalculateAutoTask";
    /** 自定义计算任务模板 */
    public static final Long TEMPLATEID_CALCULATEAUTOTASK = 1397078032597926666L;
    /** 单据新增任务 */
    public static final String TEMPLATE_NEWBILLAUTOTASK = "NewBillAutoTask";
    /** 单据新增任务模板 */
    public static final Long TEMPLATEID_NEWBILLAUTOTASK = 1397078032597921122L;
    /** 单据修改任务 */
    public static final String TEMPLATE_UPDATEBILLAUTOTASK = "UpdateBillAutoTask";
    /** 单据修改任务模板 */
    public static final Long TEMPLATEID_UPDATEBILLAUTOTASK = 1397078032597921133L;
    /** API调用任务 */
    public static final String TEMPLATE_APIINVOKEAUTOTASK = "ApiInvokeAutoTask";
    /** API调用任务模板 */
    public static final Long TEMPLATEID_APIINVOKEAUTOTASK = 1854999599907919872L;

    /**
     * The private constructor keeps the class as a holder of static constants only.
     */
    private NoCodeConverterConstants() {
    }
}
