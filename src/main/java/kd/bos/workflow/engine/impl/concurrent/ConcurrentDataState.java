/*
 * Lifecycle markers stored in a row's state field: rows are picked up while in create, and are set
 * to dealDone when kept rather than deleted.
 */
package kd.bos.workflow.engine.impl.concurrent;

/**
 * Concurrent data state.<br>
 */
public enum ConcurrentDataState {
    
    /**
     * 待处理
     */
    CREATE("create"),

    /**
     * 已处理
     */
    DEALDONE("dealDone"),
    ;
	
    /**
     * 状态
     */
    private String state;

    ConcurrentDataState(String state) {
        this.state = state;
    }

    /**
     *
     * @return state
     */
    public String getState() {
        return state;
    }
	
}
