/*
 * Minimal EL context that supplies only a new WFFunctionMapper on each request and returns null
 * for both the resolver and the variable mapper.
 */
package kd.bos.workflow.engine.impl.el;

import de.odysseus.el.context.WFFunctionMapper;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.FunctionMapper;
import javax.el.VariableMapper;

public class ParsingElContext extends ELContext {
    
    @Override
    public ELResolver getELResolver() {
        return null;
    }

    @Override
    public FunctionMapper getFunctionMapper() {
        return new WFFunctionMapper();
    }

    @Override
    public VariableMapper getVariableMapper() {
        return null;
    }

}
