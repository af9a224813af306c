/*
 * Holds the settings of a repeat job: a lock key, a strategy for when the job is found locked, and
 * a type string, all changeable after construction.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

public class RepeatJobModel {
    /**
     * The three key constants are Strings held in Object-typed fields, with values matching the
     * field names repeatJobStrategy, lockKey and type.
     */
    public static final Object REPEATJOBSTRATEGYKEY = "repeatJobStrategy";

    public static final Object LOCKKEY = "lockKey";

    public static final Object TYPE = "type";

    private String lockKey = null;
    private JobLockedStrategy repeatJobStrategy;
    private String type;

    public RepeatJobModel(String lockKey, JobLockedStrategy repeatJobStrategy, String type) {
        this.lockKey = lockKey;
        this.repeatJobStrategy = repeatJobStrategy;
        this.type = type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }


    public enum JobLockedStrategy {
        DISCARD,
        NOTHING,
        SERIAL,
        REPICKER;
    };
    public String getLockKey() {
        return lockKey;
    }

    public JobLockedStrategy getRepeatJobStrategy() {
        return repeatJobStrategy;
    }

    public void setLockKey(String lockKey) {
        this.lockKey = lockKey;
    }

    public void setRepeatJobStrategy(JobLockedStrategy repeatJobStrategy) {
        this.repeatJobStrategy = repeatJobStrategy;
    }
}
