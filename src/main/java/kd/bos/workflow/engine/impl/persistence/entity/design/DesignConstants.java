/*
 * Collects the property-name strings that the entity classes pass to DynamicObject getters and
 * setters, to @SimplePropertyAttribute and to persistent-state maps, grouped by the entity that
 * uses them. Several constants in different groups hold the same string, so they address one and
 * the same property. Changing a value here renames that property for every entity that reads it
 * through any of those constants.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

public final class DesignConstants {

	// model entity
	public static final String MODELID = "modelid";
	public static final String APPID = "appid";
	
	//audit point
	public static final String TYPE = "type";
	public static final String AUDITPOINTSEQ = "auditpointseq";
	public static final String PROCESSINSTANCE_ID = "processinstanceid";
	public static final String EXECUTION_ID = "executionid";
	public static final String ACTIVITYINSTANCE_ID = "activityinstanceid";
	public static final String TASK_ID = "taskid";
	public static final String ACT_ID = "actid";
	public static final String BUSINESSKEY = "businesskey";
	public static final String ENTITYNUMBER = "entitynumber";
	public static final String CONDITION = "condition";
	/**
	 * The constant name drops the "is" prefix, but the stored key is "isdisplay"; code that writes
	 * the key by hand has to use the stored form.
	 */
	public static final String DISPLAY = "isdisplay";
	public static final String DISPLAYNAME = "displayname";
	public static final String DESCRIPTIONEXPRESSION = "descriptionexpression";
	public static final String DESCRIPTION = "description";
	// businessrule entity
	public static final String BUSINESSRULE = "businessrule";
	public static final String CHECKRESULT = "checkresult";
	public static final String ISNEEDREASON = "isneedreason";
	public static final String FAILEDREASONEXPRESSION = "failedreasonexpression";
	public static final String FAILEDREASON = "failedreason";
	public static final String ISNEEDMARK ="isneedmark";
	public static final String ISIMMEDIATELY = "isimmediately";
	
	//usertask entity
	public static final String ASSIGNEE_ID = "assigneeid";
	public static final String ASSIGNEENAME = "assigneename";
			
	public static final String CREATER_ID="createrid";
	/**
	 * Holds the same string as MODIFIERID in the designer group, so either constant reads and
	 * writes the same property.
	 */
	public static final String MODIFIER_ID="modifierid";
	//ExpressionExt entity
	public static final String EXPRESSIONTEMPLATE = "expressionTemplate";
	/**
	 * This group, together with expressionTemplate above and the keys below down to ISPREINSDATA,
	 * holds the fields ExpressionExtEntityImpl maps. The select list in
	 * ExpressionExtEntityManagerImpl spells these names as a literal, including the mixed-case
	 * expressionTemplate, so a rename here has to be repeated there.
	 */
	public static final String STRUCTURENUMBER = "structurenumber";
	public static final String PARSECLASS = "parseclass";
	
	/**
	 * NUMBER is also the key that ExpressionExtEntityManagerImpl.findByNumber filters on, and NAME
	 * is read as a locale string rather than a plain string.
	 */
	public static final String NUMBER = "number";
	public static final String NAME = "name";
	public static final String CONTROLTYPE = "controltype";
	public static final String VALUETYPE = "valuetype";
	public static final String COMPARETYPE = "comparetype";
	public static final String HASQUOTES = "hasquotes";
	public static final String VALUEENTITYNUMBER = "valueentitynumber";
	public static final String ORDER = "order";
	public static final String VALUECOMBOITEMS = "valuecomboitems";
	public static final String USECOUNT = "usecount";
	public static final String ISPREINSDATA = "ispreinsdata";
	
	// BusinessProcessEntity entity
	public static final String BUSINESSID = "businessid";	
	// DesignerEntity entity
    public static final String KEYWORD = "key";
    /**
     * The constant is named CATEGORY but the stored key is "categoryid".
     */
    public static final String CATEGORY = "categoryid";
    public static final String VERSION = "version";
    public static final String DEPLOYMENTID = "deploymentid";
    public static final String BPMNXMLID = "bpmnxmlid";
    public static final String PNGID = "pngid";
    /**
     * Holds the same string as CREATOR_ID in the category group further down.
     */
    public static final String CREATORID = "creatorid";
    public static final String MODIFIERID = "modifierid";
    public static final String GRAPHID="graphid";
    public static final String ENTRABILL="entrabill";
    public static final String ENTRABILLID="entrabillid";
    public static final String ORGUNITID="orgunitid";
    public static final String ORGVIEWID="orgviewid";
    public static final String OPERATION="operation";
    public static final String PARENTPROCID = "parentprocid";
    
    public static final String PUBLISH = "publish";
    public static final String DISCARD = "discard";
    /**
     * Holds the same string as APPLICATION_ID in the category group.
     */
    public static final String APPLICATIONID = "applicationid";
    
    //扩展字段，业务模板
    public static final String TEMPLATE = "template";
    public static final String TEMPLATENUMBER = "templatenumber";
    public static final String TEMPLATEVERSION = "templateversion";
    //主管道实例
    public static final String PRIMARYSUBPROCESS = "primarysubprocess";
	
	// ModelCategoryEntity entity
	public static final String LEAF = "isleaf";
	public static final String PARENT_ID = "parentid";
	public static final String APPLICATION_ID = "applicationid";
	/**
	 * Holds the same string as CREATORID in the designer group, just as APPLICATION_ID holds the
	 * same string as APPLICATIONID.
	 */
	public static final String CREATOR_ID = "creatorid";
	
	// DeploymentEntity entity
	public static final String DEPLOYMENT_ID = "deploymentid";
	
	// DeployedResourceEntity entity
	public static final String DATA = "data";
	public static final String CONTENT = "content";
	public static final String GENERATED = "generated";

	// ModelExtEntity entity
	public static final String CURRENTLANGUAGE = "currentlanguage";
	public static final String PROCNUMBER = "procnumber";
	/**
	 * The ORIGINAL and NEW keys come in matching pairs for version, model id, process definition
	 * id and resource id.
	 */
	public static final String ORIGINALVERSION = "originalversion";
	public static final String ORIGINALMODELID = "originalmodelid";
	public static final String ORIGINALPROCDEFID = "originalprocdefid";
	public static final String ORIGINALRESOURCEID = "originalresourceid";
	public static final String NEWVERSION = "newversion";
	public static final String NEWMODELID = "newmodelid";
	public static final String NEWPROCDEFID = "newprocdefid";
	public static final String NEWRESOURCEID = "newresourceid";
}
