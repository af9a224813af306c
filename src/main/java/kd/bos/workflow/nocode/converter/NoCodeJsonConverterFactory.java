/*
 * Maps a type string to the converter that handles it, with one shared instance per registered
 * type, created when the class loads. Types with no registered converter get a new generic
 * NoCodeNodeJsonConverter on each call, so getConverter never returns null.
 */
package kd.bos.workflow.nocode.converter;

import java.util.HashMap;
import java.util.Map;

/**
 * json转换器的工厂类
 */
public class NoCodeJsonConverterFactory {

    /** key：类型  value：转换器 */
    private static Map<String, INoCodeJsonConverter> converters = new HashMap<>();

    static {
        // Keys are either element names or template names from NoCodeConverterConstants; the two
        // start event kinds each get their own instance of the same converter class.
        converters.put("BPMNDiagram", new NoCodeProcessJsonConverter());
        converters.put("SequenceFlow", new NoCodeEdgeJsonConverter());
        converters.put("StartSignalEvent", new NoCodeStartEventJsonConverter());
        converters.put("StartTimerEvent", new NoCodeStartEventJsonConverter());
        converters.put("EndNoneEvent", new NoCodeEndEventJsonConverter());
        converters.put(NoCodeConverterConstants.TEMPLATE_NOCODEAUDITTASK, new NoCodeAuditTaskJsonConverter());
        converters.put(NoCodeConverterConstants.TEMPLATE_NOCODEUSERTASK, new NoCodeUserTaskJsonConverter());
        converters.put(NoCodeConverterConstants.TEMPLATE_NOCODENOTIFYTASK, new NoCodeNotifyTaskJsonConverter());
        converters.put(NoCodeConverterConstants.TEMPLATE_NOCODEGATEWAY, new NoCodeGatewayJsonConverter());
        converters.put(NoCodeConverterConstants.TEMPLATE_NOCODEJUDGETASK, new NoCodeJudgeTaskJsonConverter());
        converters.put(NoCodeConverterConstants.TEMPLATE_QUERYDATAAUTOTASK, new NoCodeQueryDataTaskJsonConverter());
        converters.put(NoCodeConverterConstants.TEMPLATE_CALCULATEAUTOTASK, new NoCodeCalculateTaskJsonConverter());
        converters.put(NoCodeConverterConstants.TEMPLATE_NEWBILLAUTOTASK, new NoCodeNewBillAutoTaskJsonConverter());
        converters.put(NoCodeConverterConstants.TEMPLATE_UPDATEBILLAUTOTASK, new NoCodeUpdateBillAutoTaskJsonConverter());
        converters.put(NoCodeConverterConstants.TEMPLATE_APIINVOKEAUTOTASK, new NoCodeApiInvokeAutoTaskJsonConverter());
    }

    /**
     * 不希望产生实例
     */
    private NoCodeJsonConverterFactory() {
    }

    /**
     * 根据传入的类型参数获取转换器
     *
     * @param type 类型
     * @return 转换器
     */
    public static INoCodeJsonConverter getConverter(String type) {
        // Unknown types, null included, fall through to the generic node converter, because
        // HashMap.get returns null for any key that was never registered.
        INoCodeJsonConverter converter = converters.get(type);
        if (converter != null) {
            return converter;
        }
        return new NoCodeNodeJsonConverter();
    }

}
