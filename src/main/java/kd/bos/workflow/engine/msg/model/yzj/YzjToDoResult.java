/*
 * Maps to-do message outcome codes, "1" for success and "0" for failure, to localized labels. The
 * static getName returns null for a null or unknown code.
 */
package kd.bos.workflow.engine.msg.model.yzj;

import kd.bos.workflow.engine.MultiLangEnumBridge;

/**
 * 待办消息：处理结果
 *
 */
public enum YzjToDoResult {
    //成功
    SUCCESS("1", new MultiLangEnumBridge("成功", "YzjToDoResult_0", "bos-wf-engine")),
    //失败
    FAIL("0", new MultiLangEnumBridge("失败", "YzjToDoResult_1", "bos-wf-engine")),;

    private String number;
    private MultiLangEnumBridge bridge = null;

    YzjToDoResult(String number, MultiLangEnumBridge bridge)
    {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber()
    {
        return number;
    }

    /**
     * Scans both constants with case-sensitive equals, so "01" or " 1" also yields null.
     */
    public static String getName(String number){
        if (number == null){
            return null;
        }
        for (YzjToDoResult toDoResult : YzjToDoResult.values()){
            if (number.equals(toDoResult.getNumber())){
                return toDoResult.getName();
            }
        }
        return null;
    }

    public String getName()
    {
        // Resolves the label through the bridge on every call instead of caching the text in the
        // enum.
        return bridge.loadKDString();
    }
}
