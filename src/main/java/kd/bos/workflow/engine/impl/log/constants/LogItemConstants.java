/*
 * Field keys for user, operation name, description and date, shared by the log entities that
 * extend LogItemEntity.
 */
package kd.bos.workflow.engine.impl.log.constants;

public class LogItemConstants {
    public static final String USERNAME = "username";
    public static final String OPNAME = "opname";
    public static final String OPDESC = "opdesc";
    public static final String OPDATE = "opdate";
}
