/*
 * Resolves "task" in EL expressions to the current task entity and to properties read from it. The
 * bare identifier yields the scope when it is a TaskEntityImpl, and null otherwise. A property on
 * the task calls its matching public getter by reflection and formats a Date result as
 * year-month-day. "createDate" instead comes from the identity link of the current user. The
 * resolver is read-only.
 */
package kd.bos.workflow.engine.impl.el;

import java.beans.FeatureDescriptor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.el.ELContext;
import javax.el.ELResolver;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.exception.ExceptionUtil;

public class ProcessTaskElResolver extends ELResolver {

	protected static Log logger = LogFactory.getLog(ProcessTaskElResolver.class);
	
	public static final String PROCESS_KEY = "task";
	
	protected VariableScope variableScope;

	public ProcessTaskElResolver(VariableScope variableScope) {
		this.variableScope = variableScope;
	}

	// 解析task变量及其属性
	public Object getValue(ELContext context, Object base, Object property) {
		// The property is marked resolved even when the scope is not a task and null is returned.
		if (base == null && PROCESS_KEY.equals(property)) {
			context.setPropertyResolved(true);
			TaskEntityImpl task = null;
			if (variableScope instanceof TaskEntityImpl) {
				task = (TaskEntityImpl) variableScope;
			}
			return task;
		} else {
			if (base instanceof TaskEntityImpl) {
				context.setPropertyResolved(true);
				TaskEntityImpl task = (TaskEntityImpl) base;
				task.getEntityNumber();
				Class<?> clazz = task.getClass();
				Object obj = null;
				String prop = property.toString();
				// Builds the getter name, so "name" becomes "getName"; an empty property throws
				// StringIndexOutOfBoundsException here, outside the try.
				String methodName = "get" + prop.substring(0, 1).toUpperCase()+prop.substring(1, prop.length());
				// createDate is the modify date of the user's participant or coordinate link
				// rather than the task's own date. A transient taskRuleParticipant overrides the
				// logged-in user, the last matching link wins, and no match yields null.
				if ("createDate".equals(prop)) {
					List<IdentityLinkEntity> identityLinkEntityList = task.getIdentityLinks();
					String userId = RequestContext.get().getUserId();
					if(task.getTransientVariable("taskRuleParticipant")!=null) {
						userId = String.valueOf(task.getTransientVariable("taskRuleParticipant"));
					}
					if(identityLinkEntityList!=null && identityLinkEntityList.size()!= 0){
						for(IdentityLinkEntity identityLinkEntity : identityLinkEntityList){
							if (identityLinkEntity.getUserId().toString().equals(userId) && ("participant".equals(identityLinkEntity.getType())||"coordinate".equals(identityLinkEntity.getType()))){
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
								obj = sdf.format(identityLinkEntity.getModifyDate());
							}
						}
					}
				}else{
					try {
						// getMethod finds public getters, including inherited ones; a missing
						// getter or a failed call is wrapped in an exception naming the method.
						Method method = clazz.getMethod(methodName);
						method.getReturnType();
						obj = method.invoke(task);
						// Only Date results are formatted; every other value is returned as the
						// getter gave it.
						if(obj instanceof Date){
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							obj = sdf.format(obj);
						}
					} catch (Exception e) {
						throw ExceptionUtil.createWFConditionParseException(methodName, variableScope, e);
					}
				}				
				return obj;
			}
		}
		return null;
	}
	

	/**
	 * Task properties are exposed for reading only; setValue just logs.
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

	@Override
	public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext arg0, Object arg1) {
		return null;
	}
	
	@Override
	public Class<?> getType(ELContext arg0, Object arg1, Object arg2) {
		return Object.class;
	}

}
