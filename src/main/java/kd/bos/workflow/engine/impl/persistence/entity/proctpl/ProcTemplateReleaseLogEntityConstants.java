/*
 * Property names for reading and writing a process template release log record, shared by the
 * entity wrapper and by its manager's filters, ordering and field lists.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

public final class ProcTemplateReleaseLogEntityConstants {
    public static final String PROCTPLID = "proctpl";
    public static final String VERSION = "version";
    public static final String OLDRESOURCEID = "oldresourceid";
    public static final String NEWRESOURCEID = "newresourceid";
    public static final String CREATORID = "creatorid";
    public static final String CREATEDATE = "createdate";

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private ProcTemplateReleaseLogEntityConstants() {

    }
}
