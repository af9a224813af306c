/*
 * Builds the JSON resource of a new, empty no-code flow: a root "node_1" with a name,
 * organisation, type and generated key, plus one start signal node. Any other process type yields
 * null.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.nocode.converter.NoCodeConverterConstants;

/**
 * 新建一个空白流程的资源
 */
public class CreateBlankProcessResourceCmd implements Command<String> {
    private String procType;
    private Map<String, Object> config;
    /**
     * The logger is per instance and named after the runtime class.
     */
    private Log log =  LogFactory.getLog(getClass());
    public CreateBlankProcessResourceCmd(String procType, Map<String, Object> config) {
        this.procType = procType;
        this.config = config;
    }

    @Override
    public String execute(CommandContext commandContext) {
        log.debug(String.valueOf(config));
        // Only the NoCodeFlow model type gets a resource; config is only logged, never used to
        // build it.
        if (ModelType.NoCodeFlow.name().equals(this.procType)) {
            JSONObject resource = this.createNoCodeFlowBlankResource();
            return resource.toJSONString();
        }
        return null;
    }

    private JSONObject createNoCodeFlowBlankResource() {
        JSONObject resource = new JSONObject();
        // 资源固定为node_1
        resource.put("id", "node_1");
        // The default name is a localized string loaded from the bos-wf-engine resource.
        resource.put("name", ResManager.loadKDString("未命名流程", "CreateBlankProcessResourceCmd_1", "bos-wf-engine", new Object[0]));
        long orgId = RequestContext.get().getOrgId();
        // An org id of 0 means the request has no org, so the root org is used.
        if (orgId == 0L) {
            orgId = OrgUnitServiceHelper.getRootOrgId();
        }
        resource.put("orgUnitId", orgId);
        // 固定常量
        resource.put(NoCodeConverterConstants.PROPERTY_TYPE, NoCodeConverterConstants.NOCODEWFMETADATA);
        // The key is "Proc_" + today's date as yyyyMMdd + "_" + the current epoch milliseconds, so
        // two calls in the same millisecond get the same key.
        String procNumber = String.format("Proc_%s_%s", new SimpleDateFormat("yyyyMMdd").format(new Date()), System.currentTimeMillis());
        
        resource.put("key", procNumber);
        // 创建节点
        JSONArray nodes = new JSONArray();
        JSONObject startEvent = new JSONObject();
        // 触发
        String startNumber = String.format("%s%s", "StartSignalEvent", "0");
        startEvent.put("number", startNumber);
        // 固定值StartSignalEvent
        startEvent.put(NoCodeConverterConstants.PROPERTY_TYPE, "StartSignalEvent");
        startEvent.put(NoCodeConverterConstants.PROPERTY_FIRETYPE, "newSubmit");
        // node_1
        startEvent.put("parentId", "node_1");
        
        // The item id is the process key plus "_StartSignalEvent0", so it changes with every
        // generated key.
        startEvent.put("itemId", String.format("%s_%s", procNumber, startNumber));
        startEvent.put("name", ResManager.loadKDString("流程触发", "CreateBlankProcessResourceCmd_2", "bos-wf-engine", new Object[0]));
        
        nodes.add(startEvent);
        resource.put("nodes", nodes);
        return resource;
    }

}
