/*
 * Abstract base for macro parsers: it stores the macro text passed to the constructor so
 * subclasses can read it in their own parseMacro for an execution.
 */
package kd.bos.workflow.engine.impl.calculator;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public abstract class DefaultMacroParserImpl implements MacroParser {
    /**
     * 解析过程中的,要处理的宏
     */
    protected String macro;

    /**
     * @param macro
     *            处理的宏
     */
    public DefaultMacroParserImpl(String macro) {
        this.macro = macro;
    }

    /**
     * 获取宏对应的数据
     * 
     * @see kd.bos.workflow.engine.impl.calculator.MacroParser#parseMacro(kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity)
     */
    @Override
    public abstract Object parseMacro(ExecutionEntity execution);
}
