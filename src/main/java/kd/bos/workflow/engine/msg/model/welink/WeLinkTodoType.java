/*
 * Lists the three WeLink to-do actions, each pairing a fixed lowercase number with a display name
 * that MultiLangEnumBridge loads localized on each call.
 */
package kd.bos.workflow.engine.msg.model.welink;

import kd.bos.workflow.engine.MultiLangEnumBridge;

public enum WeLinkTodoType {
    CREATE("create", new MultiLangEnumBridge("创建", "WeLinkTodoType_0", "bos-wf-engine")),
    DEAL("deal", new MultiLangEnumBridge("处理", "WeLinkTodoType_1", "bos-wf-engine")),
    DELETE("delete", new MultiLangEnumBridge("删除", "WeLinkTodoType_2", "bos-wf-engine"));

    private String number;
    private MultiLangEnumBridge bridge = null;

    WeLinkTodoType(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Matches the number exactly and with case; null or an unknown value such as "Create" gives
     * null, while "deal" gives DEAL's localized name.
     */
    public static String getName(String number) {
        if (number == null) {
            return null;
        }
        for (WeLinkTodoType todoType : values()) {
            if (number.equals(todoType.getNumber())) {
                return todoType.getName();
            }
        }
        return null;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }
}
