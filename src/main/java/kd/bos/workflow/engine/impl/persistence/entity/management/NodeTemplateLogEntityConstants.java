/*
 * Holds the field keys of the node template log data object and the operation codes written into
 * its operation field. The keys match the literal strings the entity implementation uses, and the
 * manager joins them into its select list.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

public final class NodeTemplateLogEntityConstants {
	/**
	 * 私有构造
	 */
	private NodeTemplateLogEntityConstants() {
		// 私有构造
	}
	
	public static final String NUMBER = "number";
	
    public static final String NAME = "name";
	
    public static final String GROUP = "group";
	
    public static final String OLDVALUE = "oldvalue";
	
    /**
     * These are the keys of the detail fields written by the setDetail setters; unlike the plain
     * value keys, they are not in the manager's select list.
     */
    public static final String OLDVALUE_TAG = "oldvalue_tag";
	
    public static final String NEWVALUE = "newvalue";
    
    public static final String NEWVALUE_TAG = "newvalue_tag";
    
    public static final String OPERATION = "operation";
	
    public static final String STATUS = "status";

    public static final String CREATOR = "creator";

    public static final String ENABLE = "enable";

    public static final String MASTERID = "masterid";

    public static final String MODIFIER = "modifier";

    public static final String CREATETIME = "createtime";

    public static final String MODIFYTIME = "modifytime";
    
    public static final String NODETEMPLATEID = "nodetemplateid";

    /**
     * The codes below are values for the operation field: add, delete, import, enable, disable,
     * and change of base info or properties.
     */
    public static final String OPERATION_ADD = "add";

    public static final String OPERATION_DELETE = "delete";

    public static final String OPERATION_IMPORT = "import";

    public static final String OPERATION_ABLED = "abled";

    public static final String OPERATION_DISABLED = "disabled";

    public static final String OPERATION_CHANGEBASEINFO = "changebaseinfo";

    public static final String OPERATION_CHANGEPROPERTY = "changeproperty";
}
