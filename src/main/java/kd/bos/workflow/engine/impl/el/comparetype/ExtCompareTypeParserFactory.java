/*
 * Resolves a comparison operator code to a CompareTypeParser and evaluates it on two operands.
 * Codes are first bound to a class through registExtCompareTypeParser. parserExtCompareType then
 * uses a cached instance, or loads and instantiates the registered class on first use. It invokes
 * that instance's parser method reflectively and caches the instance after a successful call. Null
 * operands skip the parsers and are answered by getNullResult. Callers share one factory obtained
 * through newInstance.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.TypeConverter;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.comparetype.WfCompareTypeDto;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.exception.WFErrorCode;

import org.apache.commons.beanutils.MethodUtils;

/**
 * 扩展比较符工厂
 */
public class ExtCompareTypeParserFactory {

    /**
     * The factory is a shared singleton, so these synchronized maps are read and written by every
     * caller of the instance.
     */
    private Log logger = LogFactory.getLog(getClass());
    /**
     * Maps an operator code to its registered parser class; only registExtCompareTypeParser writes
     * it.
     */
    protected Map<String, Class<? extends CompareTypeParser>> extOperationParsers = Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds one parser instance per operator code, reused by every later call on the shared
     * factory, so parser implementations must hold no per-call state.
     */
    protected Map<String, CompareTypeParser> extOperationParserInstances = Collections.synchronizedMap(new HashMap<>());

    private static ExtCompareTypeParserFactory instance;

    private ExtCompareTypeParserFactory() {
    }

    /**
     * Creates the instance on the first call under a class-level lock; the inner null check stops
     * two threads that both saw null from each building a factory.
     */
    public static ExtCompareTypeParserFactory newInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ExtCompareTypeParserFactory.class) {
            if (instance == null) {
                instance = new ExtCompareTypeParserFactory();
            }
        }
        return instance;
    }

    public boolean parserExtCompareType(String compareType, Object left, Object right, TypeConverter converter) {
        logger.debug("开始解析：compareType：" + compareType + "，left：" + left + "，right：" + right);
        boolean result = false;
        try {
            // A null operand never reaches a parser; the answer depends only on the operator code.
            if (left == null || right == null) {
                return getNullResult(compareType);
            }
            CompareTypeParser parser = extOperationParserInstances.get(compareType);
            if (parser == null) {
                Class<? extends CompareTypeParser> clazz = extOperationParsers.get(compareType);
                if (clazz != null) {
                    // Loads the class again by name through ReflectUtil, then requires a
                    // no-argument constructor; any failure here is caught and wrapped below.
                    Class<? extends CompareTypeParser> cls = (Class<? extends CompareTypeParser>) ReflectUtil.loadClass(clazz.getName());
                    Constructor<? extends CompareTypeParser> constructor = cls.getDeclaredConstructor();
                    parser = constructor.newInstance();
                }
            }
            if (parser == null) {
                throw new KDException(WFErrorCode.conditionParseError(), new Object[]{String.format(ResManager.loadKDString("条件解析异常，找不到比较符为：%s的解析解析类。", "ExtCompareTypeParserFactory_1", "bos-wf-engine", new Object[0]), compareType)});
            }
            // The instance is cached only after this call returns without throwing, so a parser
            // that fails is created again on the next call.
            Object value = MethodUtils.invokeMethod(parser, "parser", new Object[]{left, right, converter});
            extOperationParserInstances.put(compareType, parser);
            logger.debug("解析结束：compareType：" + compareType + "，left：" + left + "，right：" + right + "，结果：" + value);
            // A null return maps to false; any other return is cast to Boolean.
            if (value != null) {
                result = (Boolean) value;
            }
            return result;
        } catch (Exception e) {
            // Any exception raised while resolving or running the parser is rewrapped as a
            // condition parse error carrying the operator code and the full stack trace.
            logger.debug("parserExtCompareType异常：" + e.getMessage());
            throw new KDException(WFErrorCode.conditionParseError(), new Object[]{String.format(ResManager.loadKDString("条件解析异常：比较符“%1$s”解析异常，原因：%2$s。", "ExtCompareTypeParserFactory_3", "bos-wf-engine", new Object[0]), compareType, WfUtils.getExceptionStacktrace(e))});
        }
    }

    /**
     * Binds a class to the dto's id only when a class name is given and the id is not yet bound,
     * so the first registration for an id wins; cached instances are left as they are.
     */
    public void registExtCompareTypeParser(WfCompareTypeDto dto) {
        String className = dto.getClassName();
        logger.debug(dto.getId() + ":[registExtCompareTypeParser]注册比较符解析类：" + className);
        if (WfUtils.isNotEmpty(className)) {
            extOperationParsers.computeIfAbsent(dto.getId(), (k) -> {
                return TypesContainer.getOrRegister(className);
            });
        }
    }

    /**
     * Returns true only for the codes NOTC and NBWF and false for any other code, null included.
     */
    public boolean getNullResult(String compareType) {
        boolean result = false;
        if ("NOTC".equals(compareType) || "NBWF".equals(compareType)) {
            result = true;
        }
        return result;
    }


}
