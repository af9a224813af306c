/*
 * Names the properties of a bill circulate relation record and the values its status and type
 * hold. It also names request parameter keys, modes, permission strategies, card template ids,
 * stack limits, cache keys and form ids for the bill relation graph. Holds constants only.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

public class BillCirculateRelationConstants {
    /**
     * The private constructor blocks instances; the trailing semicolon is an empty member
     * declaration the language allows.
     */
    private BillCirculateRelationConstants() {};

    /**
     * Record property keys, all lowercase; ACTIVITYTYPE is stored under "acttype", so its key
     * differs from its constant name.
     */
    public static final String ENTITYNUMBER = "entitynumber";
    public static final String BUSINESSKEY = "businesskey";
    public static final String BILLNO = "billno";
    public static final String SOURCEID = "sourceid";
    public static final String BIZTRACENO = "biztraceno";
    public static final String PROCINSTID = "procinstid";
    public static final String PARENTPROCINSTID = "parentprocinstid";
    public static final String EXECUTIONID = "executionid";
    public static final String ACTINSTID = "actinstid";
    public static final String ACTIVITYID = "activityid";
    public static final String ACTIVITYTYPE = "acttype";
    public static final String BIZEVENTID = "bizeventid";
    public static final String BIZTRACEDESC = "biztracedesc";
    public static final String STATUS = "status"; // underway, complete
    /** 区别单据流转类型: {@code TYPE_BILLTYPE} / {@code TYPE_BIZFLOW} */
    public static final String TYPE = "type";
    /**
     * Identifier keys for the process side and the business side of a relation.
     */
    public static final String PROCIDENTIFIER = "procidentifier";
    public static final String BIZIDENTIFIER = "bizidentifier";

    /**
     * Keys for the creator, modifier and their timestamps on each record.
     */
    public static final String CREATORID = "creatorid";
    public static final String MODIFIERID = "modifierid";
    public static final String CREATEDATE = "createdate";
    public static final String MODIFYDATE = "modifydate";

    // value of status
    public static final String STATUS_UNDERWAY = "underway"; // underway
    public static final String STATUS_COMPLETE = "complete"; // complete

    // value of type
    public static final String TYPE_BIZFLOW = "bizflow";     //流程
    public static final String TYPE_BILLTYPE = "billtype";   //表单

    // parameter names
    public static final String PARAM_ENTITYNUMBER = "entityNumber";
    public static final String PARAM_BILLCARDS = "billCards";
    public static final String PARAM_MODE = "mode";
    public static final String PARAM_PERMSTRATEGY = "permStrategy";
    public static final String PARAM_BILLIDS = "billIds"; //具体的单据id
    public static final String PARAM_SERVERRENDER = "serverRender";
    public static final String PARAM_SELECTEDROWDATA = "selectedRowData";
    public static final String PARAM_ISBILLRELATIONGRAPH = "isBillRelationGraph";

    // Operations
    public static final String FUNCTION_SUM = "sum";
    public static final String FUNCTION_COUNT = "count";

    // mode
    public static final String MODE_BOTP = "botpmode";  //下推单据
    public static final String MODE_MIX = "mixmode";  //全部

    /** 返回关系节点的类型比如 本单、目标单、源单
     * SELF/TARGET/SOURCE
     */
    public static final String STACKTYPE = "stacktype";

    // try to cross tenant
    public static final String CROSSTENANT = "crosstenant";

    // Strategy of perm
    public static final String PERMSTRATEGY_ALL = "all";
    // not check user's permission for the business model
    public static final String PERMSTRATEGY_NONE = "none";

    // Card templates
    public static final String TPLTYPE_CARD = "bpm_billrelation_cardtpl";
    public static final String TPLTYPE_STACKEDCARD = "bpm_billrelation_stkcard";

    /**
     * The default id limit of 30000 stays below the ceiling of 100000 given by MAX_STACKIDSLIMIT.
     */
    public static final int DEFAULT_STACKSIZE = 3;
    public static final int DEFAULT_STACKIDSLIMIT = 30000;
    public static final int MAX_STACKIDSLIMIT = 100000;

    /**
     * Keys for cached values: a node id and the node and bill ids held in a stack.
     */
    public static final String CACHEKEY_ID = "id";
    public static final String CACHEKEY_STACKEDNODEIDS = "stackedNodeIds";
    public static final String CACHEKEY_STACKEDBILLIDS = "stackedBillIds";
    /** 单据关系节点栈的布局方向 */
    public static final String CACHEKEY_LAYOUT_HORIZONTAL = "horizontal";

    /**
     * Entity number of the voucher bill, paired with the TABLEID_VOUCHER value below.
     */
    public static final String ENTITYNUMBER_VOUCHER = "gl_voucher";
    /**
     * This is a boxed Long, so comparisons must use equals, because == compares references for
     * values outside the small cached range.
     */
    public static final Long TABLEID_VOUCHER = 310747324898894848L; //凭证单据的tableId

    /**
     * Form id of the bill relation graph.
     */
    public static final String FORMID_BILLRELATION = "bpm_billrelation_graph";

    // The process number to store circulate relation
    public static final String PROCNUMBER_CIRCULATERELATION = "bill_circulaterelation";

}
