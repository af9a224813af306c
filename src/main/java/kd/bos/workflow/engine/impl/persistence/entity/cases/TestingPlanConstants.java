/*
 * Holds the string property keys read, written and listed by the case, path and decision entity
 * classes and their managers, together with keys named after the plan interface's properties and
 * five state values. A key's value is the property name every accessor using it reaches.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

/**
 * 测试计划和测试用例通用常量
 */
public final class TestingPlanConstants {

	/**
	 * A private constructor on a final class means it cannot be instantiated or extended; only its
	 * static fields are used.
	 */
	private TestingPlanConstants() {

	}
    
    /**
     * Keys used by TestingCaseEntityImpl and its manager; changing a value renames the property
     * all those accessors use.
     */
    public static final String NAME = "name";
    public static final String NUMBER = "number";
    public static final String SCENE = "scene";
    public static final String KEYWORDS= "keywords";
    public static final String MAINPOINT= "mainpoint";
    public static final String TESTPOINT= "testpoint";
    public static final String ENABLE = "enable";
    public static final String SCHEMEMAPJSON = "schememapjson";
    public static final String PROCDEFID = "procdefid";
    public static final String CREATER = "creater";
    public static final String MODIFIER = "modifier";
    public static final String PROCESSRESOURCE = "processresource";
    public static final String NEWPROCDEFID = "newprocdefid";
    /**
     * Appear only in the case manager's select list; no case accessor reads them.
     */
    public static final String MODIFYDATE = "modifydate";
    public static final String CREATEDATE = "createdate";
    /**
     * PLANID and NODEID are shared by the decision and path entities.
     */
    public static final String PLANID = "planid";
    public static final String NODEID = "nodeid";
    /**
     * DECISIONS, plural, is the decision entity's key; DECISION, singular, further down, is the
     * path entity's.
     */
    public static final String DECISIONS = "decisions";
    public static final String DESCRIPTION = "description";
    public static final String CASEID = "caseid";
    public static final String STARTERID = "starterid";
    public static final String STARTERNAME = "startername";
    public static final String ENTITYNUMBER = "entitynumber";
    public static final String ENTITYNAME = "entityname";
    public static final String PATH = "path";
    public static final String BUSINESSKEY = "businesskey";
    public static final String AUTOTEST = "autotest";
    public static final String STATE = "state";
    public static final String SCHEMEID = "schemeid";
    public static final String SCHEMENAME = "schemename";
    /**
     * Distinct from the CREATER and MODIFIER keys the case entity uses.
     */
    public static final String CREATORID = "creatorid";
    public static final String MODIFIERID = "modifierid";
    public static final String BILLJSON = "billjson";
    public static final String NEWSCHEMEID = "newschemeid";
    public static final String RESULTINFO = "resultinfo";
    public static final String NEWBUSINESSKEY = "newbusinesskey";
    public static final String BILLNO = "billno";
    public static final String EXPECTEDGRAPH = "expectedgraph";
    public static final String STARTTIME = "starttime";
    public static final String ENDTIME = "endtime";
    public static final String PASSED = "passed";
    public static final String ERRORINFO = "errorinfo";
    
    /**
     * Values rather than keys; comparisons against them are literal, so refer to these constants
     * instead of retyping the strings.
     */
    public static final String STATE_FAILED = "failed";
    public static final String STATE_SUCCESS = "successed";
    public static final String STATE_NOT_RUNNING = "notrunning";
    public static final String STATE_RUNNING = "running";
    public static final String STATE_TERMINATED = "terminated";
    
    /**
     * Keys used only by TestingPathEntityImpl and the path manager's select list.
     */
    public static final String NODENAME = "nodename";
    public static final String ACTIVITYTYPE = "activitytype";
    public static final String EXECUTIONTYPE = "executiontype";
    public static final String DECISION = "decision";
    public static final String ASSIGNEEID = "assigneeid";
    public static final String VARIABLES = "variables";
    public static final String MODIFYEXP = "modifyexp";
    public static final String ACTINSTID = "actinstid";
    public static final String SOURCEID = "sourceid";
    public static final String TARGETID = "targetid";
    public static final String STEP = "step";
    public static final String CYCLE = "cycle";
    public static final String LEVEL = "level";
    
}
