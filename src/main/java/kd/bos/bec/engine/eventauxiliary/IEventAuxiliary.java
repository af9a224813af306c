package kd.bos.bec.engine.eventauxiliary;

import java.util.List;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * 业务事件组件辅助接口，用于处理不同业务事件下的一些特殊情况，例如事件参数转换和变量生成
 */
public interface IEventAuxiliary {

    /**
     * 创建事件消息实体
     */
    KDBizEvent createBizEvent(Map<String, Object> payload);


    /**
     * 创建事件消息实体,json为参数传递过来的
     */
    KDBizEvent createBizEvent(Map<String, Object> payload, List<String> businesskeys, String json);

    /**
     * 变量生成
     */
    VariableScope getVariableScope(Map<String, Object> payload);

    /**
     * 获取事件消息的bizkey
     */
    String getEventBizKey(Map<String, Object> payload);

}
