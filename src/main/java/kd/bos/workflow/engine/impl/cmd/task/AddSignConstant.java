/*
 * String keys and values for adding extra signers to a task: page control and field keys, where
 * the new signers are placed, how their added step completes, result codes, and the form ids of
 * the PC and mobile add-sign pages. Every member is a public static final String, so the class
 * holds no state.
 */
package kd.bos.workflow.engine.impl.cmd.task;

public class AddSignConstant {
    public static final String BTNADDSIGN = "btnaddsign";                    //加签按钮
    public static final String ALLOWADDSING = "allowaddsign";                    //是否允许加签
    public static final String ADDSIGNTYPE = "addsigntype";                    //加签类型
    /**
     * The key text is "userids" and does not follow the constant's name, so code should refer to
     * this constant rather than spell the key by hand.
     */
    public static final String ADDSIGNUSERS = "userids";                    //加签人员
    public static final String ADDSIGNMSG = "addsignmsg";                    //加签意见
    public static final String ADDSIGNDEALTYPE = "addsigndealtype";            //加签完成后的处理方式
    /**
     * ADDSIGNBEFORE and ADDSIGNAFTER are the two placement codes; they are plain strings, so they
     * are matched exactly and case matters.
     */
    public static final String ADDSIGNBEFORE = "addsignbefore";                //添加到前面
    public static final String ADDSIGNAFTER = "addsignafter";                //添加到后面
    /**
     * This constant and the next three are the alternative completion-mode codes for an add-sign
     * step; a value outside these four matches none of them.
     */
    public static final String ADDSIGNDEALTYPEONE = "one";                    //只要一个人审批通过即可
    public static final String ADDSIGNDEALTYPEANYONE = "anyone";            //其中任意一个人处理即完成
    public static final String ADDSIGNDEALTYPESEQ = "seq";                    //按顺序依次通过
    public static final String ADDSIGNDEALTYPEYZJ = "yzj";                    //依据云之家设置
    public static final String ADDSIGNYZJTYPE = "yzjtype";                    //云之家类型
    public static final String ADDSINGSUCCESS = "addsignsucces";            //加签成功
    public static final String CLEARSUCCESS = "clearSuccess";            //清空成功
    public static final String ADDSIGNINFO = "addsigninfo";                    //加签信息
    public static final String ADDSIGNINFONODENAME = "addsigninfonodename";                    //加签起始节点
    public static final String TASKID = "taskid";                            //任务id
    public static final String PROCESSINSTANCEID = "processInstanceId";                    //流程实例id

    public static final String WF_ADDSINGPAGEMOBILE = "wf_addsignmobile";        //移动端加签页面formid
    public static final String WF_ADDSINGPAGE = "wf_addsignpage";                //pc加签页面formid
    public static final String SHOWADDSIGNPAGECALLBACK = "showAddSignPageCallBack"; //加签页面方法
    public static final String DEVICE = "device";                                //标识
    public static final String MOBILE = "mobile";                                //标识
    public static final String NORESOURCE = "noresource";
    public static final String ADDSIGNKEY = "addSign";
    /**
     * ADDSIGNMOD_PERSON and ADDSIGNMOD_NODE are two mode codes, the lowercase strings "person" and
     * "node".
     */
    public static final String ADDSIGNMOD_PERSON = "person";
    public static final String ADDSIGNMOD_NODE = "node";
}
