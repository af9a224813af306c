/*
 * Lists the two ways a process instance can be suspended, each pairing a stored code ("1" or "2")
 * with a multi-language display name loaded through MultiLangEnumBridge.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.MultiLangEnumBridge;

/**
 * 流程实例挂起类型
 *
 */
public enum SuspendType {
    ERRORSUSPEND("1", new MultiLangEnumBridge("异常挂起", "SuspendType_0", "bos-wf-engine")),
    MANUALSUSPEND("2", new MultiLangEnumBridge("手动挂起", "SuspendType_1", "bos-wf-engine"));

    private String code;
    private MultiLangEnumBridge bridge = null;

    SuspendType(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * Maps a stored code to its localized name by scanning all constants; a null or unknown code
     * returns null rather than throwing.
     */
    public static String getName(String code) {
        if (code == null) {
            return null;
        }
        for (SuspendType suspendType : values()) {
            if (code.equals(suspendType.getCode())) {
                return suspendType.getName();
            }
        }

        return null;
    }

    public String getName() {
        return bridge.loadKDString();
    }

}
