/*
 * Maps to-do message state codes (create, deal, check, delete, init) to localized labels held in
 * multilingual bridges. Codes are lowercase English words, while labels come from the bridge.
 */
package kd.bos.workflow.engine.msg.model.yzj;

import kd.bos.workflow.engine.MultiLangEnumBridge;

/**
 * 待办消息：状态
 *
 */
public enum YzjToDoState {
    //创建
    CREATE("create", new MultiLangEnumBridge("创建", "YzjToDoState_0", "bos-wf-engine")),
    //处理
    DEAL("deal", new MultiLangEnumBridge("处理", "YzjToDoState_1", "bos-wf-engine")),
    //检查
    CHECK("check", new MultiLangEnumBridge("检查", "YzjToDoState_2", "bos-wf-engine")),
    //删除
    DELETE("delete", new MultiLangEnumBridge("删除", "YzjToDoState_3", "bos-wf-engine")),
    //创建模板
    INIT("init", new MultiLangEnumBridge("创建模板", "YzjToDoState_4", "bos-wf-engine"))
    ;

    private String number;
    private MultiLangEnumBridge bridge = null;

    YzjToDoState(String number, MultiLangEnumBridge bridge)
    {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber()
    {
        return number;
    }

    /**
     * Linear scan over the five constants with case-sensitive equals, so "Create", an unknown word
     * or null all return null rather than a label.
     */
    public static String getName(String number){
        if (number == null){
            return null;
        }
        for (YzjToDoState toDoState : YzjToDoState.values()){
            if (number.equals(toDoState.getNumber())){
                return toDoState.getName();
            }
        }
        return null;
    }

    public String getName()
    {
        // Asks the bridge for the label on each call; nothing is cached.
        return bridge.loadKDString();
    }
}
