package de.odysseus.el.context;

import de.odysseus.el.function.ArgsDescription;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.FunctionMapper;
import javax.el.VariableMapper;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * EL context of the workflow. Besides the resolver and the workflow functions it keeps the state
 * of one evaluation: the expression, the log of what was compared, the property being resolved,
 * the descriptions of the function arguments being evaluated (innermost on top), the entry row an
 * entry condition is checked on, and what the resolvers hand each other.
 */
public class WFElContext extends ELContext {

	protected ELResolver elResolver;
	protected FunctionMapper functionMapper = new WFFunctionMapper();
	protected String currentExpression;
	protected String currentProp;
	protected List<String> logMsg = new ArrayList<String>();
	/**
	 * WFAstFunction pushes a description before evaluating an argument and pops it afterwards, so
	 * the deque is empty between calls.
	 */
	protected Deque<ArgsDescription> argsDescriptions = new ArrayDeque<ArgsDescription>();
	protected Map<String, Object> entryUnionParams = new HashMap<String, Object>();
	/**
	 * Cleared by clearAll, so these values live for one evaluation only.
	 */
	protected Map<String, Object> marcoExtPropParams = new HashMap<String, Object>();
	protected IDataEntityProperty expLeftLastDynObjPropType;

	public WFElContext(ELResolver elResolver) {
		this.elResolver = elResolver;
	}

	@Override
	public ELResolver getELResolver() {
		return elResolver;
	}

	@Override
	public FunctionMapper getFunctionMapper() {
		return functionMapper;
	}

	/**
	 * Expressions of the workflow use no EL variables, only resolvers.
	 */
	@Override
	public VariableMapper getVariableMapper() {
		return null;
	}

	public String getCurrentExpression() {
		return currentExpression;
	}

	public void setCurrentExpression(String currentExpression) {
		this.currentExpression = currentExpression;
	}

	public String getCurrentProp() {
		return currentProp;
	}

	public void setCurrentProp(String currentProp) {
		this.currentProp = currentProp;
	}

	/**
	 * This is the live list, not a copy.
	 */
	public List<String> getLogMsg() {
		return logMsg;
	}

	public void addLogMsg(String msg) {
		logMsg.add(msg);
	}

	public void pushArgsDescription(ArgsDescription argsDescription) {
		// push adds on top, so peek sees the description pushed last.
		argsDescriptions.push(argsDescription);
	}

	/**
	 * poll gives null on an empty deque instead of throwing.
	 */
	public ArgsDescription popArgsDescription() {
		return argsDescriptions.poll();
	}

	/**
	 * The description of the innermost function argument being evaluated, or null outside any
	 * function call.
	 */
	public ArgsDescription peekArgsDescription() {
		return argsDescriptions.peek();
	}

	/**
	 * This is the live map; callers fill it directly, and clearAll empties it.
	 */
	public Map<String, Object> getEntryUnionParams() {
		return entryUnionParams;
	}

	public Object getMarcoExtPropParam(String key) {
		return marcoExtPropParams.get(key);
	}

	public void setMarcoExtPropParam(String key, Object value) {
		marcoExtPropParams.put(key, value);
	}

	public void removeMarcoExtPropParam(String key) {
		marcoExtPropParams.remove(key);
	}

	public IDataEntityProperty getExpLeftLastDynObjPropType() {
		return expLeftLastDynObjPropType;
	}

	public void setExpLeftLastDynObjPropType(IDataEntityProperty expLeftLastDynObjPropType) {
		this.expLeftLastDynObjPropType = expLeftLastDynObjPropType;
	}

	/**
	 * Forgets the state of the previous evaluation; the current expression is kept.
	 */
	public void clearAll() {
		currentProp = null;
		// The list is cleared in place, so a list got earlier from getLogMsg is emptied as well.
		logMsg.clear();
		argsDescriptions.clear();
		entryUnionParams.clear();
		marcoExtPropParams.clear();
		expLeftLastDynObjPropType = null;
	}
}
