package kd.bos.workflow.engine.impl.cfg;

/**
 * DelegateExpression 字段注入模式
 */
public enum DelegateExpressionFieldInjectionMode {

    /*
    兼容模式
    DelegateExpression类型的JavaDelegate只允许配置field类型的扩展元素
     */
    COMPATIBILITY,

    /*
    混合模式
    DelegateExpression类型的JavaDelegate既可以配置field类型的扩展元素，也可以配置其他类型的扩展元素
     */
    MIXED,

    /*
    禁用DelegateExpression字段注入，不允许配置任何field类型的扩展元素
     */
    DISABLED

}
