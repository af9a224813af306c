/*
 * Resolves EL property names that start with "mc_" by calling a configured extension class's
 * parseExpression method and returning its result, while leaving every other property unresolved.
 * The number is looked up to a plain class path or to a JSON object with "class" and "appid" keys.
 * A list value from the previous step is first turned into reloaded base data objects when its
 * rows come from a multi-select base data field. The call then goes either to a remote application
 * service or to a local instance made by reflection. The variable scope set in the constructor is
 * the execution context for every call.
 */
package kd.bos.workflow.engine.impl.el;

import com.alibaba.fastjson.JSONObject;

import java.beans.FeatureDescriptor;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.el.ELContext;
import javax.el.ELResolver;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.AgentBusinessModelImpl;
import kd.bos.workflow.engine.impl.AgentExecutionImpl;
import kd.bos.workflow.engine.impl.AgentTaskImpl;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.engine.rule.ext.ExtExpressionPropUtil;
import kd.bos.workflow.engine.rule.ext.IExtExpressionParse;
import kd.bos.workflow.exception.ExceptionUtil;

import org.apache.commons.beanutils.MethodUtils;

/**
 * 业务模型扩展流程表达式解析器
 *   - 业务模型附属字段下，拆分出的流程扩展表达式进行解析
 * 	 - 会依据配置服务下流程扩展指定配置项，约定好调用接口方法parseExpression
 * 	 - 编号为mc_开头&&有配置项
 * 	 - 接口参数为执行实例及前置值
 * 
 */
public class ExtExpressionELResolver extends ELResolver {

    protected static Log logger = LogFactory.getLog(BusinessModelElResolver.class);
    
    /** 微服务云模式，远程调用扩展表达式  **/
    public static final String APPID = "appid";
    /**
     * The next five app ids mark the workflow's own services: an "appid" equal to any of them
     * keeps the call in-process instead of dispatching it remotely.
     */
    private static final String WF ="wf";
    private static final String WFS ="wfs";
    private static final String BEC ="bec";
    private static final String BPM ="bpm";
    private static final String WFTASK ="wftask";
    /**
     * JSON key whose value replaces the raw configuration string as the class path to load or to
     * name in the remote call.
     */
    public static final String CLASS = "class";
    
    /**
     * Set once in the constructor and mapped to an AgentExecution on each extension call.
     */
    protected VariableScope variableScope;

    public ExtExpressionELResolver(VariableScope variableScope) {
        this.variableScope = variableScope;
    }

    @Override
    public Object getValue(ELContext context, Object base, Object property) {
        String propStr = String.valueOf(property.toString());
        // 编号为mc_开头&&有配置项
        if (WfUtils.isNotEmptyString(property) && propStr.startsWith("mc_")) {
            // Marking the property resolved tells a composite EL resolver chain to stop here;
            // names without the prefix fall through with null so the next resolver can try them.
            context.setPropertyResolved(true);
            // 获取集合字段的真实数据
            return invokeExtPropParseMethod(propStr, variableScope, base);
        }// 不是扩展表达式编号
        return null;
    }

    /**
     * 对业务模型扩展流程表达式的解析，依约定方式调用扩展方法，进行获取
     * @param number 编号，其配置项形如：
     *  1）{"class":"类全路径", "appid":"服务实例编号" }
     *  2）类全路径
     * @param variableScope 当前变量作用域
     * @param preValue 前置值
     * @return 扩展方法的解析结果
     */
    public static Object invokeExtPropParseMethod(String number, VariableScope variableScope, Object preValue) {

        String parseClass = ExtExpressionPropUtil.getPraseClassByNumber(number);// 类全路径
        String appid = null;
        // A value such as {"class":"a.b.Parser","appid":"x"} contains the key and ends with a
        // brace, so it is parsed as JSON; a plain class path such as a.b.Parser fails the test and
        // is used directly.
        boolean flag = parseClass.contains(APPID) && parseClass.endsWith("}");// 配置有服务实例编号
        if (flag) {
            JSONObject jsonObject = (JSONObject)JSONObject.parse(parseClass);
            appid = (String)jsonObject.get(APPID);
            // A blank appid becomes "wf", which the next check treats as local, so JSON without an
            // appid still runs in-process.
            appid = StringUtils.isBlank(appid) ? WF :appid;
            // 基础模式不允许自己调用自己
            if(WF.equals(appid) || WFS.equals(appid) || BEC.equals(appid) || BPM.equals(appid) || WFTASK.equals(appid)){
                flag = false;
            }
            parseClass = (String)jsonObject.get(CLASS);
        }
        // An empty class path skips the extension entirely and yields null.
        if (WfUtils.isNotEmpty(parseClass)) {
            try {
                // Scope types outside the four checked leave execution null, and null is passed on
                // to the extension; for a task the task's own execution is used.
                AgentExecution execution = null;
                if(variableScope instanceof BusinessModelVariableScope) {
                    execution = (BusinessModelVariableScope)variableScope;
                }else if(variableScope instanceof ExecutionEntityImpl) {
                    execution = (ExecutionEntityImpl)variableScope;
                }else if(variableScope instanceof PreComputatorExecutionEntityImpl) {
                    execution = (PreComputatorExecutionEntityImpl)variableScope;
                }else if(variableScope instanceof TaskEntityImpl){
                    execution = ((TaskEntityImpl) variableScope).getExecution();
                }

                // 自定义的数据获取规则
                if (preValue instanceof List) {// 判断是否是List
                    List<?> tmp = (List<?>)preValue;
                    if (!tmp.isEmpty()) {// 不处理为空的数据，只处理有数据的
                        // Only rows from multi-select base data fields are collected; when at
                        // least one matches, the other rows are dropped, and when none match the
                        // original list is kept unchanged.
                        List<DynamicObject> multiRealData = new ArrayList<>();
                        boolean isBuild = false;
                        Object firstObj = tmp.get(0);
                        if (firstObj instanceof DynamicObject) {// 如果是List<DynamicObject>
                            for (DynamicObject obj : (List<DynamicObject>)tmp) {
                                if (isMulBasedata(obj)) {
                                    isBuild = true;
                                    // The "fbasedataid" entry holds the referenced base data
                                    // object, which is reloaded in full by its primary key and
                                    // entity name when both are present.
                                    DynamicObject realObj = (DynamicObject)obj.get("fbasedataid");
                                    String entityNumber = realObj.getDataEntityType().getName();
                                    Object pkValue = realObj.getPkValue();
                                    if (WfUtils.isNotEmpty(entityNumber) && pkValue != null) {
                                        realObj = WfUtils.findBusinessObject(String.valueOf(pkValue), entityNumber);
                                    }
                                    multiRealData.add(realObj);
                                }
                            }
                        } else if (firstObj instanceof List) {// 如果是List<DynamicObjectCollection>
                            for (DynamicObjectCollection col : (List<DynamicObjectCollection>)tmp) {
                                if (col.isEmpty()) {
                                    continue;
                                }
                                for (DynamicObject obj : col) {
                                    if (isMulBasedata(obj)) {
                                        isBuild = true;
                                        DynamicObject realObj = (DynamicObject)obj.get("fbasedataid");
                                        String entityNumber = realObj.getDataEntityType().getName();
                                        Object pkValue = realObj.getPkValue();
                                        if (WfUtils.isNotEmpty(entityNumber) && pkValue != null) {
                                            realObj = WfUtils.findBusinessObject(String.valueOf(pkValue), entityNumber);
                                        }
                                        multiRealData.add(realObj);
                                    }
                                }
                            }
                        }
                        if (isBuild) {
                            preValue = multiRealData;
                        }
                    }
                }
                if(flag){
                    // 获取微服务调用 实参
                    Object executionImpl = getMicroServiceInvokeExecutionImpl(execution);
                    // The remote service receives the class path, the method name
                    // "parseExpression" and the nested argument array with the wrapped execution
                    // and the previous value, and calls the parser on the target app.
                    return DispatchServiceHelper.invokeBOSService(appid, IWorkflowService.class.getSimpleName(), "invokeParseExpression", 
                        new Object[]{parseClass, "parseExpression", new Object[]{executionImpl, preValue}});
                }
                // The local path needs a no-argument constructor; a new parser instance is created
                // for every evaluation.
                Class<IExtExpressionParse> cls = (Class<IExtExpressionParse>)ReflectUtil.loadClass(parseClass);
                Constructor<?> cst = cls.getDeclaredConstructor();
                // MethodUtils finds a method named parseExpression that accepts AgentExecution and
                // Object, so a parser declaring compatible parameter types also matches.
                return MethodUtils.invokeMethod(cst.newInstance(), "parseExpression", new Object[] {execution, preValue}, new Class[] {AgentExecution.class, Object.class});
            } catch (Exception e) {
                // Any failure in loading, constructing, invoking or dispatching is rethrown as a
                // condition parse exception that carries the number and the scope.
                throw ExceptionUtil.createWFConditionParseException(number, variableScope, e);
            }
        }
        return null;
    }
    /**
     * 获取微服务服务调用中，需要的实参【解决微服务调用的兼容问题】
     * @param execution 执行实例
     * @return 可供远程调用传递的执行实例包装
     */
    private static Object getMicroServiceInvokeExecutionImpl(AgentExecution execution){
      Object executionImpl = null;
      if(execution instanceof BusinessModelVariableScope) {
          executionImpl = new AgentBusinessModelImpl((BusinessModelVariableScope)execution);
      }else if(execution instanceof ExecutionEntityImpl || execution instanceof PreComputatorExecutionEntityImpl ) {
    	   executionImpl = new AgentExecutionImpl((DelegateExecution)execution);
      }else if(execution instanceof TaskEntityImpl){
          executionImpl = new AgentTaskImpl((AgentTask) execution);
      }
      return executionImpl;
    }

    /**
     * 判断字段拆分的是否是集合基础资料字段
     * @param dynObj 框架根据字段拆分出的数据
     * @return 是否为多选基础资料字段的数据
     */
    public static boolean isMulBasedata(DynamicObject dynObj) {
        if (dynObj == null) {
            return false;
        }
        // The row's type name is taken as the field name in the parent entity. For example, a row
        // typed "mulfield" whose parent entity declares "mulfield" as a MulBasedataProp returns
        // true; a null row or a row without a DynamicObject parent returns false.
        String fieldName = dynObj.getDynamicObjectType().getName();
        if (dynObj.getParent() instanceof DynamicObject) {
            IDataEntityType dataParentEntityType = ((DynamicObject)dynObj.getParent()).getDataEntityType();
            if (dataParentEntityType.getProperties().get(fieldName) instanceof MulBasedataProp) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Builds a text key from a value: a Long or String as text, a DynamicObject by its primary
     * key, and a list of DynamicObjects as comma-joined "id" values; null and an empty list give
     * "".
     */
    private static String getKey(Object preValue) {
        String keyWord = "";
        if (preValue == null) {
            return keyWord;
        }
        if (preValue instanceof Long) {
            keyWord = String.valueOf(preValue);
        } else if(preValue instanceof DynamicObject) {
            DynamicObject dynObj = (DynamicObject)preValue;
            keyWord = String.valueOf(dynObj.getPkValue());
        } else if(preValue instanceof String) {
            keyWord = preValue.toString();
        } else if(preValue instanceof List) {
            if(((List<?>)preValue).isEmpty()){
                return "";
            }
            if (((List<?>)preValue).get(0) instanceof DynamicObject) {
                StringBuilder sb = new StringBuilder();
                for (DynamicObject d : (List<DynamicObject>)preValue) {
                    sb.append(',').append(d.get("id"));
                }
                // The loop adds a comma before each id, so ids 1 and 2 give ",1,2" and the
                // substring drops the leading comma to give "1,2".
                if (sb.length() > 1) {
                    keyWord = sb.substring(1);
                }
            }
        } else {
            keyWord = preValue.toString();
        }
        return keyWord;
    }

    @Override
    public Class<?> getCommonPropertyType(ELContext context, Object base) {
        return Object.class;
    }

    @Override
    public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
        // The EL API allows null when no feature descriptors are offered.
        return null;
    }

    @Override
    public Class<?> getType(ELContext context, Object base, Object property) {
        return Object.class;
    }

    @Override
    public boolean isReadOnly(ELContext context, Object base, Object property) {
        // Properties resolved here are read-only, so setValue only logs.
        return true;
    }

    @Override
    public void setValue(ELContext context, Object base, Object property, Object value) {
        logger.debug("【sonar审计】不能为空方法");
    }

}
