/*
 * Starts timed processes for no-code flows, where the bill records come from a service call
 * configured on the start element. startProcess sets a thread-local storage key for the life of
 * the command. getStartProcessBillInfos reads the service coordinates and parameters from the
 * element's extData attributes, invokes the service and turns at most the first 1000 returned maps
 * into bill infos.
 */
package kd.bos.workflow.engine.timing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

public class NoCodeProcessStarter extends AbstractProcessStarter {

    private static final String KEY_NUMBER = "number";
    private static final String KEY_VALUE = "value";
    private static final String KEY_ENTITYNUMBER = "entityNumber";
    private static final String KEY_BUSINESSKEY = "businessKey";
    private static final String KEY_INITIATOR = "initiator";
    private static final String KEY_SEPARATESTORAGE = "separateStorageKey";

    @Override
    public void startProcess(CommandContext commandContext, TimingStartProcessParam param) {
        try {
            // The marker is set before the base flow runs, so everything the start does in this
            // thread sees the "nocode" key.
            ThreadTruck.put(KEY_SEPARATESTORAGE, "nocode");
            super.startProcess(commandContext, param);
            // The key is removed only when the command context closes, not right after super
            // returns, so it stays set for the rest of the command.
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("timer-start-nocode-process") {
                @Override
                public void closed(CommandContext commandContext) {
                    ThreadTruck.remove(KEY_SEPARATESTORAGE);
                }
            });
        } catch (Exception e) {
            // When super.startProcess throws, the close listener has not been registered yet, so
            // the key is cleared here and the exception is rethrown unchanged.
            ThreadTruck.remove(KEY_SEPARATESTORAGE);
            throw e;
        }

    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<StartProcessBillInfo> getStartProcessBillInfos(ProcessDefinitionEntity processDefinition,
        FlowElement startElement) {

        List<StartProcessBillInfo> billInfos = null;

        String appId = getAutoServiceConfig(startElement, "appId");
        String cloudId = getAutoServiceConfig(startElement, "cloudId");
        String methodName = getAutoServiceConfig(startElement, "methodName");
        String serviceName = getAutoServiceConfig(startElement, "serviceName");

        // The attribute holds a JSON array of objects whose "number" and "value" entries become
        // the keys and values of the service argument. For example, [{"number":"org","value":1}]
        // becomes {org=1}, and a repeated number overwrites the earlier value.
        String paramStr = startElement.getAttributeValue("extData.noCode_params");
        JSONArray inParams = JSON.parseArray(paramStr);

        Map<String, Object> param = new HashMap<>();
        for (Object parameter : inParams) {
            JSONObject inParam = (JSONObject)parameter;
            String number = inParam.getString(KEY_NUMBER);
            Object value = inParam.get(KEY_VALUE);
            param.put(number, value);
        }

        log.debug(String.format(
            "invoke-biz-service cloudId: %s, appId: %s, sreviceName: %s, methodName: %s, parameter: %s", cloudId, appId,
            serviceName, methodName, param));

        // 调用无码服务获取单据数据
        Object result = DispatchServiceHelper.invokeService("kd.bos.nocode.servicehelper", cloudId, serviceName,
            methodName, new Object[] {param});

        // A result that is not a List leaves billInfos null, which the base class treats as
        // nothing to start.
        if (result instanceof List) {
            List<Map<String, Object>> list = (List<Map<String, Object>>)result;

            int size = list.size();
            int max = 1000;

            // Capacity is min(size, 1000), matching the most entries that will be copied.
            billInfos = new ArrayList<>((Math.min(size, max)));

            for (int i = 0; i < size; i++) {
                // Only indexes 0 to 999 are processed. With 1500 results, for example, 1000 bill
                // infos are returned and the other 500 are skipped after a debug log.
                if (i >= max) {
                    log.debug("The maximum processing value (1000) has been reached, and no further processing will be carried out.");
                    return billInfos;
                }

                Map<String, Object> map = list.get(i);
                StartProcessBillInfo billInfo = new StartProcessBillInfo();
                // String.valueOf turns a missing key into the text "null", not a null reference.
                billInfo.setEntityNumber(String.valueOf(map.get(KEY_ENTITYNUMBER)));
                billInfo.setBusinessKey(String.valueOf(map.get(KEY_BUSINESSKEY)));
                billInfo.setInitiator(String.valueOf(map.get(KEY_INITIATOR)));

                billInfos.add(billInfo);
            }
        }

        return billInfos;
    }

    /**
     * Reads one setting of the configured service from the attribute
     * extData.noCode_autoService.<key>, e.g. key appId reads extData.noCode_autoService.appId.
     */
    private String getAutoServiceConfig(FlowElement element, String key) {
        return element.getAttributeValue(String.format("extData.noCode_autoService.%s", key));
    }
}
