/*
 * Resolves EL expressions rooted at "proc". With no base, the identifier "proc" yields the Process
 * definition for the scope's task or execution. A property on that Process then resolves to the
 * process name, the bill id, a formatted start date or the current participant, or else to a macro
 * value from a parser that is called with the execution. A parser class declared in the process's
 * macro list is loaded by name and invoked by reflection; an undeclared name falls back to
 * ProcessMacroParserImpl. A task's transient locals are copied onto its execution for the lookup
 * and removed afterwards, and after parsing, enum combos and a user marker are recorded on the
 * WFElContext.
 */
package kd.bos.workflow.engine.impl.el;

import de.odysseus.el.context.WFElContext;
import de.odysseus.el.function.ArgsDescription;

import java.beans.FeatureDescriptor;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.el.ELContext;
import javax.el.ELResolver;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ProcessMacroParserImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.exception.ExceptionUtil;

import org.apache.commons.beanutils.MethodUtils;

public class ProcessMarcoElResolver extends ELResolver {

	protected static Log logger = LogFactory.getLog(ProcessMarcoElResolver.class);
	
	public static final String PROCESS_KEY = "proc";
	public static final String ENTRABILL = "entrabill";
	public static final String STARTTIME = "startTime";
	public static final String PROCNAME = "procName";
	
	/**
	 * The scope the expressions are evaluated against; any type other than the three checked below
	 * leaves both the process and the execution null.
	 */
	protected VariableScope variableScope;

	public ProcessMarcoElResolver(VariableScope variableScope) {
		this.variableScope = variableScope;
	}

	// 主要判断变量是不是宏参数
	public Object getValue(ELContext context, Object base, Object property) {
		// Marking the property resolved stops later resolvers in the chain, even when the scope
		// type is unhandled and null is returned.
		if (base == null && PROCESS_KEY.equals(property)) {
			context.setPropertyResolved(true);
			Process process = null;
			if (variableScope instanceof TaskEntityImpl) {
				process = ProcessDefinitionUtil.getProcess(((TaskEntityImpl) variableScope).getProcessDefinitionId(), ((TaskEntityImpl) variableScope).getProcessInstanceId());
			} else if (variableScope instanceof ExecutionEntityImpl) {
				process = ProcessDefinitionUtil.getProcess(((ExecutionEntityImpl) variableScope).getProcessDefinitionId(), ((ExecutionEntityImpl) variableScope).getProcessInstanceId());
			} else if (variableScope instanceof PreComputatorExecutionEntityImpl) {
				process = ProcessDefinitionUtil.getProcess(((PreComputatorExecutionEntityImpl) variableScope).getProcessDefinitionId(), ((PreComputatorExecutionEntityImpl) variableScope).getProcessInstanceId());
			}
			return process;
		} else {
			// 查看是否是宏参数
			if (base instanceof Process && !property.toString().startsWith("mc_")) {
				context.setPropertyResolved(true);
				ExecutionEntity execution = null;
				// Starts empty so the finally block has nothing to remove when the scope is not a
				// task.
				Set<String> taskLocaLVariables = new HashSet<>();
				try{
					if (variableScope instanceof TaskEntityImpl) {
						if( ((TaskEntityImpl) variableScope).getExecution() instanceof ExecutionEntityImpl ){
							execution = (ExecutionEntityImpl) ((TaskEntityImpl) variableScope).getExecution();
						}else if( ((TaskEntityImpl) variableScope).getExecution() instanceof PreComputatorExecutionEntityImpl ){
							execution = (PreComputatorExecutionEntityImpl)((TaskEntityImpl) variableScope).getExecution();
						}
						// The parser only sees the execution, so the task's transient local names
						// are copied onto it, with values read through getVariable, and are
						// removed again in the finally block.
						taskLocaLVariables = variableScope.getTransientVariablesLocal().keySet();
						if( !taskLocaLVariables.isEmpty() && execution != null ){
							for( String key : taskLocaLVariables ){
								execution.setTransientVariableLocal(key, variableScope.getVariable(key));
							}
						}
					} else if( variableScope instanceof ExecutionEntityImpl ){
						execution = (ExecutionEntityImpl) variableScope;
					} else if( variableScope instanceof PreComputatorExecutionEntityImpl ){
						execution = (PreComputatorExecutionEntityImpl) variableScope;
					}
					List<Macro> marcos = ((Process) base).getMacros();
					// These fixed names are checked before the macro list, so a macro with one of
					// these names is never parsed.
					if( PROCNAME.equals(property) ){
						return ((Process) base).getName();
					}

					if( ENTRABILL.equals(property) ){
						return ((Process) base).getEntraBillId();
					}

					// With no execution, startTime falls through to the macro loop, which skips
					// every macro, and the method ends by returning null.
					if( STARTTIME.equals(property) && execution != null ){
						Date date = execution.getProcessInstance().getCreateDate();
						if( date != null ) {
							// The process instance's create date is formatted as year-month-day,
							// with a new formatter on each call.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							return sdf.format(date);
						} else {
							return null;
						}
					}
					//通过${proc.currentParticipant}获取当前审批人
					if( VariableConstants.CURRENTPARTICIPANT.equals(property) ){
						// Read from this resolver's own scope rather than from the execution.
						return this.variableScope.getTransientVariableLocal(VariableConstants.CURRENTPARTICIPANT) ;
					}
					// Records whether a declared macro matched, so the built-in parser below is
					// used only when none did.
					boolean find = false;
					for (Macro marco : marcos) {
						if (marco != null && execution != null && marco.getName().equals(property)) {
							find = true;
							try{
								// A calculable argument description of the enclosing function is
								// passed to the parser as a transient variable.
								final ArgsDescription argsDes = ((WFElContext) context).peekArgsDescription();
								if (argsDes != null && argsDes.isCanCalculator()) {
									execution.setTransientVariable(VariableConstants.BUILDENUMMARCOMARK, argsDes);
								}
								// The parse class needs a constructor taking the property name as
								// a String and a parseMacro method taking the execution; any
								// failure, including one thrown by the parser, is wrapped in a
								// condition parse exception that names the macro.
								Class<?> _class = ReflectUtil.loadClass(marco.getParseClass());
								Constructor<?> cst = _class.getDeclaredConstructor(new Class[] { String.class });
								Object instance = cst.newInstance(property);
								Object returnVal =  MethodUtils.invokeMethod(instance, "parseMacro", new Object[] { execution });
								// This runs after parsing because it picks up the enum combos that
								// the parse may have left on the execution.
								buildFunctionArgs(execution, (WFElContext) context, property);
								buildMarcoExtPropParams(context, property, returnVal);
								return returnVal;
							}catch(Exception e){
								throw ExceptionUtil.createWFConditionParseException(marco.getName(), variableScope, e);
							}
						}
					}
					if (!find && execution != null) {
						try{
							final ArgsDescription argsDes = ((WFElContext) context).peekArgsDescription();
							if (argsDes != null && argsDes.isCanCalculator()) {
								execution.setTransientVariable(VariableConstants.BUILDENUMMARCOMARK, argsDes);
							}
							// Undeclared names go to the built-in parser, which requires the
							// property to be a String.
							ProcessMacroParserImpl impl = new ProcessMacroParserImpl((String) property);
							Object returnVal = impl.parseMacro(execution);
							buildFunctionArgs(execution, (WFElContext) context, property);
							buildMarcoExtPropParams(context, property, returnVal);
							return returnVal;
						} catch(Exception e){
							throw ExceptionUtil.createWFConditionParseException((String) property, variableScope, e);
						}
					}
				} finally{
					if( taskLocaLVariables != null && !taskLocaLVariables.isEmpty() && execution != null ){
						for( String key : taskLocaLVariables ){
							execution.removeTransientVariableLocal(key);
						}
					}
				}

				// Reached when there is no execution and the property is not one of the fixed
				// names.
				return null;
			}
		}
		return null;
	}

	/**
	 * Moves enum combos left on the execution into the current argument description, and only when
	 * that description is calculable; removing the transient keeps the combos from carrying over
	 * to a later macro.
	 */
	private void buildFunctionArgs(ExecutionEntity execution, final WFElContext wfElContext, Object property) {
		Object combos = execution.getTransientVariable(VariableConstants.ENUMMARCOCOMBOS);
		ArgsDescription argsDescription = wfElContext.peekArgsDescription();
		if (combos != null && argsDescription != null && argsDescription.isCanCalculator()) {
			execution.removeTransientVariable(VariableConstants.ENUMMARCOCOMBOS);
			argsDescription.setProperty(String.valueOf(property));
			wfElContext.peekArgsDescription().setSpecialVal(combos);
		}
	}

	/**
	 * For properties that return users (initiator, lastAssignee, names ending in "Assignee",
	 * currentParticipant), maps "procUser.<hash of value>" to "bos_user". For example, the value
	 * "42" has hash 1662, giving "procUser.1662", and a null value counts as "", giving
	 * "procUser.0". Only the "Assignee" suffix check is case-sensitive.
	 */
	public static  void buildMarcoExtPropParams(ELContext context, Object property, Object returnVal) {
		String ptmp = String.valueOf(property);
		if( "initiator".equalsIgnoreCase(ptmp) || "lastAssignee".equalsIgnoreCase(ptmp) || ptmp.endsWith("Assignee")
			|| VariableConstants.CURRENTPARTICIPANT.equalsIgnoreCase(String.valueOf(property)) ) {
			WFElContext wfElContext = (WFElContext) context;
			if( returnVal == null ) {
				returnVal = "";
			}
			String key = String.format("%s.%s", "procUser", String.valueOf(returnVal.hashCode()) );
			wfElContext.setMarcoExtPropParam(key, "bos_user");
		}
	}
	

	/**
	 * Macro values are computed, never stored; setValue only logs.
	 */
	@Override
	public boolean isReadOnly(ELContext context, Object base, Object property) {
		// 不能修改
		return true;
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		// 不能修改
		logger.debug("【sonar审计】不能为空方法");
	}

	@Override
	public Class<?> getCommonPropertyType(ELContext arg0, Object arg1) {
		return Object.class;
	}

	/**
	 * No descriptors are offered for tooling.
	 */
	@Override
	public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext arg0, Object arg1) {
		return null;
	}
	
	@Override
	public Class<?> getType(ELContext arg0, Object arg1, Object arg2) {
		return Object.class;
	}

}
