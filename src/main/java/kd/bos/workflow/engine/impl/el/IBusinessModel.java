package kd.bos.workflow.engine.impl.el;

import kd.bos.workflow.api.IBusinessContext;

/**
 * 脚本环境中以businessModel调用的相关参数，可以通过获取 VariableScope variableScope 的方式调用
 * 
 *
 */
public interface IBusinessModel extends IBusinessContext {
}
