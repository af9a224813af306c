/*
 * Evaluates and assigns a JUEL value expression against a workflow variable scope, sending each
 * read and write through the engine's delegate interceptor. When the scope has a transient
 * key-entry variable, the condition is evaluated once per row of that entry collection of the
 * business object and combined by the union rule. The business object is found by getModel, which
 * tries transient data, the scope's model and the command context before looking it up through
 * getCacheDynamicObject, which caches lookups during next-node commands. EL and other failures are
 * wrapped into WFEngineException with the expression text.
 */
package kd.bos.workflow.engine.impl.el;

import de.odysseus.el.context.WFElContext;
import de.odysseus.el.util.ELResolverUtil;

import java.util.Iterator;

import javax.el.ELContext;
import javax.el.ELException;
import javax.el.MethodNotFoundException;
import javax.el.PropertyNotFoundException;
import javax.el.ValueExpression;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.invocation.ExpressionGetInvocation;
import kd.bos.workflow.engine.impl.delegate.invocation.ExpressionSetInvocation;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 
 * 基于JUEL的表达式，通过委托拦截器对ValueExpression进行取值与赋值；
 * 支持按单据分录逐行计算条件表达式。
 * 
 */
public class JuelExpression implements Expression {

    private static Log logger = LogFactory.getLog(JuelExpression.class.getName());

    protected String expressionText;

    protected ValueExpression valueExpression;

    private static final String ERRORDESCRIPTION = "Error while evaluating expression: ";

    public JuelExpression(ValueExpression valueExpression, String expressionText) {
        this.valueExpression = valueExpression;
        this.expressionText = expressionText;
    }

    @Override
    public Object getValue(VariableScope variableScope) {
        ELContext elContext = Context.getProcessEngineConfiguration().getExpressionManager().getElContext(variableScope);
        try {
            // A non-empty value names the entry collection on the business object whose rows are
            // evaluated one by one.
            String ruleKeyEntry = (String)variableScope.getTransientVariable(VariableConstants.CONDITIONRULE_KEYENTRY);
            logger.debug("ruleKeyEntry : " + ruleKeyEntry);
            if (WfUtils.isNotEmpty(ruleKeyEntry)) {// 单据多分录
                String unionRule = (String)variableScope.getTransientVariable(VariableConstants.CONDITIONRULE_UNIONRULE);
                DynamicObject model = getModel(variableScope);
                DynamicObjectCollection targetEntry = null;
                if (model != null) {
                    targetEntry = model.getDynamicObjectCollection(ruleKeyEntry);
                }
                // The current expression string is registered with the EL context, and
                // ELResolverUtil.clearAll is called before any row is evaluated.
                ELResolverUtil.setCurrentExpression(elContext, valueExpression.getExpressionString());
                ELResolverUtil.clearAll(elContext);
                // 任一分录满足即可，否则需全部分录满足
                boolean isAnyOne = "entryAnyOne".equals(unionRule);
                // A missing model, a missing collection or an empty collection makes the condition
                // false under either union rule.
                if (targetEntry == null || targetEntry.isEmpty()) {
                    logger.info("targetEntry is null or empty.");
                    return false;
                }
                for (DynamicObject entryItem : targetEntry) {
                    ((WFElContext)elContext).getEntryUnionParams().put(ruleKeyEntry, entryItem);
                    ExpressionGetInvocation invocation = new ExpressionGetInvocation(valueExpression, elContext);
                    Context.getProcessEngineConfiguration().getDelegateInterceptor().handleInvocation(invocation);
                    Object ret = invocation.getInvocationResult();
                    logger.debug("entryItem : " + entryItem + ":ret" + ret);
                    if (ret instanceof Boolean) {
                        // The loop stops early on the first true row under "entryAnyOne" and on
                        // the first false row otherwise. For rows giving true then false, any-one
                        // returns true at the first row and all-rows returns false at the second.
                        if ((isAnyOne && (boolean)ret) || (!isAnyOne && !(boolean)ret)) {
                            return ret;
                        }
                    } else {
                        // Each row must yield a Boolean; any other result aborts evaluation with
                        // an engine exception.
                        throw new WFEngineException("condition expression returns non-Boolean: " + ret + " ("
                            + ret.getClass().getName() + ")");
                    }
                }
                // Reached only when no row stopped the loop: any-one found no true row, so it
                // returns false, and all-rows found no false row, so it returns true.
                return !isAnyOne;
            } else {
                ELResolverUtil.clearAll(elContext);
                ELResolverUtil.setCurrentExpression(elContext, valueExpression.getExpressionString());
                ExpressionGetInvocation invocation = new ExpressionGetInvocation(valueExpression, elContext);
                Context.getProcessEngineConfiguration().getDelegateInterceptor().handleInvocation(invocation);
                // Single evaluation returns the raw result without the Boolean check used for
                // entry rows.
                return invocation.getInvocationResult();
            }
        } catch (PropertyNotFoundException pnfe) {
            throw new WFEngineException("Unknown property used in expression: " + expressionText, pnfe);
        } catch (MethodNotFoundException mnfe) {
            throw new WFEngineException("Unknown method used in expression: " + expressionText, mnfe);
        } catch (ELException ele) {
            throw new WFEngineException(ERRORDESCRIPTION + expressionText, ele);
        } catch (WFEngineException e) {
            // Engine exceptions, including the non-Boolean one thrown above, pass through
            // unchanged so they are not wrapped again.
            throw e;
        } catch (Exception e) {
            throw new WFEngineException(ERRORDESCRIPTION + expressionText, e);
        }
    }

    @Override
    public void setValue(Object value, VariableScope variableScope) {
        ELContext elContext = Context.getProcessEngineConfiguration().getExpressionManager().getElContext(variableScope);
        try {
            // The assignment runs through the same delegate interceptor as reads; any failure is
            // wrapped with the expression text.
            ExpressionSetInvocation invocation = new ExpressionSetInvocation(valueExpression, elContext, value);
            Context.getProcessEngineConfiguration().getDelegateInterceptor().handleInvocation(invocation);
        } catch (Exception e) {
            throw new WFEngineException(ERRORDESCRIPTION + expressionText, e);
        }

    }

    @Override
    public String toString() {
        if (valueExpression != null) {
            return valueExpression.getExpressionString();
        }
        return super.toString();
    }
    /**
     * Sources are tried in order: the transient "model" variable, the business model scope's
     * model, the parsed business object during pre-computation, then a lookup by business key and
     * entity number.
     */
    private DynamicObject getModel(VariableScope variableScope) {
        DynamicObject dynObj = (DynamicObject)variableScope.getTransientVariable("model");
        if (dynObj != null) {
            return dynObj;
        }
        if (variableScope instanceof BusinessModelVariableScope) {
            DynamicObject model = ((BusinessModelVariableScope)variableScope).getModel();
            if (model != null) {
                return model;
            }
        }
        // 预计算时从命令上下文取已解析的业务对象
        if (variableScope instanceof PreComputatorExecutionEntityImpl
            || (variableScope instanceof TaskEntity && ((TaskEntity)variableScope)
                .getExecution() instanceof PreComputatorExecutionEntityImpl)) {
            CommandContext commandContext = Context.getCommandContext();
            if (commandContext != null && commandContext.getParsedBusinessObject() != null) {
                return commandContext.getParsedBusinessObject();
            }
        }
        String businessKey = null;
        String entityNumber = null;
        // Scopes that are not IBusinessModel leave both key and entity number null for the lookup.
        if (variableScope instanceof IBusinessModel) {
            businessKey = ((IBusinessModel)variableScope).getBusinessKey();
            entityNumber = ((IBusinessModel)variableScope).getEntityNumber();
        }
        try {
            return getCacheDynamicObject(entityNumber, businessKey, null);
        }catch(Exception e) {
            throw e;
        }  
    }
    /*
     * 取nextNodeCmd命令中的缓存数据（无则查库后缓存），或命令上下文中已解析的业务数据，否则直接查库
     */
    private DynamicObject getCacheDynamicObject(String entityNumber, String pk, DynamicObject sourceObj) {
        // 处于nextNodeCmd命令时使用缓存
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext != null && commandContext.isGetNextNodeCmd()) {
            // For entity "bill" and key "100" the cache key is "rule_bill.100", so repeated rule
            // checks within one next-node command reuse one loaded object.
            String cacheKey = String.format("rule_%s.%s", entityNumber, pk);
            DynamicObject obj = (DynamicObject)commandContext.getCachedDynamicObj().get(cacheKey);
            if (obj == null) {
                obj = WfUtils.findBusinessObject(pk, entityNumber);
                if (obj == null) {// 可能取不到数据，那么取原值
                    obj = sourceObj;
                }
                // A null result is stored as well, so a later call reads null and looks the object
                // up again.
                commandContext.getCachedDynamicObj().put(cacheKey, obj);
            }
            return obj;
        } else if (commandContext != null && ExpressionCalculatorUtil.fromContext(entityNumber, pk, commandContext)) {
            return commandContext.getParsedBusinessObject();
        } else {
            DynamicObject tmp = WfUtils.findBusinessObject(pk, entityNumber);
            if (tmp == null) {// 可能取不到数据，那么取原值
                // The only caller passes null as sourceObj, so a failed lookup returns null.
                tmp = sourceObj;
            }
            return tmp;
        }
    }
    
    @Override
    public String getExpressionText() {
        return expressionText;
    }

}
