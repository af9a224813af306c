/*
 * Plain holder whose setters each return this, so a caller can build it in one chain starting from
 * get(); nothing is validated and unset fields stay null.
 */
package kd.bos.workflow.engine.impl.log.pojo;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 生成流程跳转条件解析日志传递参数
 *
 */
public class InsertConditionParseLogParam {

    private String conditionalRule;                     // 流程走向条件
    private ExecutionEntity executionEntity;            // 流程走向出口
    private String expressResult;                       // 流程走向条件解析结果
    private String markKey;                             // 日志解析场景
    private String businessKey;                         // 业务主键

    public String getConditionalRule() {
        return conditionalRule;
    }

    /**
     * Static factory equivalent to new; for example,
     * get().setConditionalRule(rule).setExpressResult(result).setBusinessKey(key) yields one
     * filled instance.
     */
    public static InsertConditionParseLogParam get(){
        return new InsertConditionParseLogParam();
    }

    /**
     * Like every setter here, it stores the value as given and returns the same instance for
     * chaining.
     */
    public InsertConditionParseLogParam setConditionalRule(String conditionalRule) {
        this.conditionalRule = conditionalRule;
        return this;
    }

    public ExecutionEntity getExecutionEntity() {
        return executionEntity;
    }

    /**
     * The execution is held by reference, not copied.
     */
    public InsertConditionParseLogParam setExecutionEntity(ExecutionEntity executionEntity) {
        this.executionEntity = executionEntity;
        return this;
    }

    public String getExpressResult() {
        return expressResult;
    }

    public InsertConditionParseLogParam setExpressResult(String expressResult) {
        this.expressResult = expressResult;
        return this;
    }

    public String getMarkKey() {
        return markKey;
    }

    public InsertConditionParseLogParam setMarkKey(String markKey) {
        this.markKey = markKey;
        return this;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public InsertConditionParseLogParam setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
        return this;
    }
}
