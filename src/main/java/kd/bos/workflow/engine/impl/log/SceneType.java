/*
 * Lists the scenarios in which a log context is collected, each with a lowercase key and a
 * localized display name. RunTimeLog.end files each finished context in the command's map under
 * getType(), so two scenes sharing a key would land in one entry. setType changes the shared
 * constant.
 */
package kd.bos.workflow.engine.impl.log;

import kd.bos.workflow.engine.MultiLangEnumBridge;

public enum SceneType {
    TASKPARTICIPANTPARSE("taskparticipantparse", new MultiLangEnumBridge("任务处理人解析", "SceneType_0","bos-wf-engine")), 

    ADDRESS_PROCEDURE("addressprocedure", new MultiLangEnumBridge("寻址过程", "SceneType_1","bos-wf-engine")),

    JUST_ADDRESS_PROCEDURE("justaddressprocedure", new MultiLangEnumBridge("仅寻址", "SceneType_2","bos-wf-engine")),

    YUNZHIJIEPARTICIPANTADDBYJOGGLE("yunzhijieparticipantaddbyjoggle", new MultiLangEnumBridge("云之家接口通过接口添加处理人解析", "SceneType_3","bos-wf-engine")),

    YUNZHIJIEPARTICIPANTREMOVEBYJOGGLE("yunzhijieparticipantremovebyjoggle", new MultiLangEnumBridge("云之家接口通过接口删除处理人解析", "SceneType_4","bos-wf-engine")), 
    
    RECOVERSOURCETASK("recoversourcetask", new MultiLangEnumBridge("恢复节点任务", "SceneType_5","bos-wf-engine"));
    
    /**
     * Used as the map key by RunTimeLog.end.
     */
    private String type;
    private MultiLangEnumBridge multiLangEnumBridge;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    SceneType(String type, MultiLangEnumBridge multiLangEnumBridge) {
        this.type = type;
        this.multiLangEnumBridge=multiLangEnumBridge;
    }

    /**
     * Loaded from the bridge on every call rather than cached.
     */
    public String getName() {
        return multiLangEnumBridge.loadKDString();
    }
}
