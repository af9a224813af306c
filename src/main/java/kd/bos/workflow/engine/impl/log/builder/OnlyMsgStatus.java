package kd.bos.workflow.engine.impl.log.builder;

/**
 * 组件构建时的消息输出状态
 *
 */
public enum OnlyMsgStatus {
    /**
     * true:  构建全部的组件息
     * false: 构建部分的组件息
     * unwanted: 不需要
     */
    TRUE, FALSE, UNWANTED
}
