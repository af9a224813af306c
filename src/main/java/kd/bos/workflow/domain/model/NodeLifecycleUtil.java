/*
 * Runs lifecycle plugins set up for a form entity when a process model or definition is published,
 * saved, imported, exported, suspended or activated, or has a scheme imported or exported. Each
 * listener method finds the entity id from its input and asks getLifecycleConfig for the plugin
 * class and app id stored under its operation key. It returns quietly when none is found.
 * Otherwise it passes the config, a lifecycle method name and its arguments to executePlugin,
 * which makes a remote invokeBizPlugin call on that app's workflow service. getProcessVariable
 * supplies the default variable values given to publish plugins.
 */
package kd.bos.workflow.domain.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class NodeLifecycleUtil {

    private NodeLifecycleUtil() {}

    public static final String LIFE_CYCLE_LISTENER = "lifecycleListener";

    /**
     * These are the method names sent to the remote plugin, one per lifecycle event. Each listener
     * method pairs one of them with its own operation key, such as publish with afterPublish or
     * importScheme with afterImportScheme.
     */
    public static final String METHOD_LIFECYCLE_PUBLISH = "afterPublish";

    public static final String METHOD_LIFECYCLE_SAVE = "afterSave";

    public static final String METHOD_LIFECYCLE_IMPORT = "afterImport";

    public static final String METHOD_LIFECYCLE_EXPORT = "afterExport";

    public static final String METHOD_LIFECYCLE_SUSPEND = "afterSuspend";

    public static final String METHOD_LIFECYCLE_ACTIVATE = "afterActivate";

    public static final String METHOD_LIFECYCLE_IMPORTSCHEME = "afterImportScheme";

    public static final String METHOD_LIFECYCLE_EXPORTSCHEME = "afterExportScheme";

    /**
     * Templates for debug messages; the %s takes the entity id or the definition id.
     */
    private static final String LIFECYCLECONFIG_NOT_FOUND = "LifecycleConfig not found. entrabillid: %s";

    private static final String PROCESSDEFINITION_NOT_FOUND = "ProcessDefinition not found. processDefinitionId: %s";

    /**
     * Keys of the map that getLifecycleConfig writes and executePlugin reads, so both sides depend
     * on these same constants.
     */
    private static final String CLAZZ = "clazz";

    private static final String APP_ID = "appId";

    private static Log log = LogFactory.getLog(NodeLifecycleUtil.class);

    /**
     * The repository service is looked up from the service factory on every call.
     */
    private static RepositoryService getRepositoryService() {
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        return service.getRepositoryService();
    }

    /**
     * Model release Behavioral Interpretation Information
     *
     * @param deploymentId
     */
    public static void executeLifecyclePublishListener(Long deploymentId) {
        // One deployment can hold several process definitions, so each is handled alone. Each
        // definition looks up the publish config for its own entity and is skipped if there is
        // none. Otherwise it passes its definition id and the default variables of its resource to
        // afterPublish.
        QFilter[] filters = new QFilter[]{new QFilter("deploymentid", "=",
            deploymentId)};
        List<ProcessDefinitionEntity> entities = getRepositoryService().findEntitiesByFilters(
            "wf_processdefinition", filters);

        if(entities.isEmpty()) {
            log.debug(String.format("ProcessDefinition not found. deploymentId: %s", deploymentId));
            return;
        }

        for (ProcessDefinitionEntity entity : entities) {
            Map<String, Object> returnDate = getLifecycleConfig(entity.getEntraBillId(), "publish");
            if(returnDate == null) {
                continue;
            }
            executePlugin(returnDate, METHOD_LIFECYCLE_PUBLISH, entity.getId(), getProcessVariable(entity.getResourceId()));
        }
    }

    /**
     * Model Saving Behavioral Interpretation Information
     *
     * @param model
     * @param modelJson
     */
    public static void executeLifecycleSaveListener(ModelEntity model, String modelJson) {
        // The save plugin gets the model id, the model key, and a map holding the caller's JSON
        // under modelJson.
        Map<String, Object> returnDate = getLifecycleConfig(model.getEntraBillId(), "save");
        if(returnDate == null) {
            return;
        }
        Map<String, Object> paramter = new HashMap<>(5);
        paramter.put("modelJson", modelJson);
        executePlugin(returnDate, METHOD_LIFECYCLE_SAVE, model.getId(), model.getKey(), paramter);
    }

    /**
     * Model Import Behavioral Interpretation Information
     *
     * @param model
     */
    public static void executeLifecycleImportListener(DynamicObject model) {
        // Import and export read the key and the entrabillid_id field from the dynamic object. The
        // plugin therefore gets the process number as a string, with an empty parameter map,
        // rather than a numeric id.
        String processNumber = model.getString("key");
        String entrabillid = model.getString("entrabillid_id");
        Map<String, Object> returnDate = getLifecycleConfig(entrabillid, "import");
        if(returnDate == null) {
            return;
        }

        Map<String, Object> paramter = new HashMap<>(5);
        executePlugin(returnDate, METHOD_LIFECYCLE_IMPORT, processNumber, paramter);
    }

    /**
     * Model Export Behavioral Interpretation Information
     *
     * @param model
     */
    public static void executeLifecycleExportListener(DynamicObject model) {
        String entrabillid = model.getString("entrabillid_id");
        String processNumber = model.getString("key");
        Map<String, Object> returnDate = getLifecycleConfig(entrabillid, "export");
        if(returnDate == null) {
            return;
        }

        Map<String, Object> paramter = new HashMap<>(5);
        executePlugin(returnDate, METHOD_LIFECYCLE_EXPORT, processNumber, paramter);
    }

    /**
     * Model Disable Behavioral Interpretation Information
     *
     * @param procDefId
     */
    public static void executeLifecycleSuspendListener(Long procDefId) {
        // Suspend, activate and both scheme listeners share one pattern. The definition is loaded
        // by id to find its entity, and a missing definition is only logged at debug. The plugin
        // gets the definition id and an empty parameter map.
        ProcessDefinitionEntity entity = getRepositoryService().getProcessdefineById(procDefId);
        if(entity == null) {
            log.debug(String.format(PROCESSDEFINITION_NOT_FOUND, procDefId));
            return;
        }
        Map<String, Object> returnDate = getLifecycleConfig(entity.getEntraBillId(), "suspend");
        if(returnDate == null) {
            return;
        }

        Map<String, Object> paramter = new HashMap<>(5);
        executePlugin(returnDate, METHOD_LIFECYCLE_SUSPEND, procDefId, paramter);
    }

    /**
     * Model Enabling Act of Interpretation Information
     *
     * @param procDefId
     */
    public static void executeLifecycleActivateListener(Long procDefId) {
        ProcessDefinitionEntity entity = getRepositoryService().getProcessdefineById(procDefId);
        if(entity == null) {
            log.debug(String.format(PROCESSDEFINITION_NOT_FOUND, procDefId));
            return;
        }
        Map<String, Object> returnDate = getLifecycleConfig(entity.getEntraBillId(), "activate");
        if(returnDate == null) {
            return;
        }

        Map<String, Object> paramter = new HashMap<>(5);
        executePlugin(returnDate, METHOD_LIFECYCLE_ACTIVATE, procDefId, paramter);
    }

    /**
     * Model Export Plan Behavioral Interpretation Information
     *
     * @param procDefId
     */
    public static void executeLifecycleExportSchemeListener(Long procDefId) {
        ProcessDefinitionEntity entity = getRepositoryService().getProcessdefineById(procDefId);
        if(entity == null) {
            log.debug(String.format(PROCESSDEFINITION_NOT_FOUND, procDefId));
            return;
        }
        Map<String, Object> returnDate = getLifecycleConfig(entity.getEntraBillId(), "exportScheme");
        if(returnDate == null) {
            return;
        }

        Map<String, Object> paramter = new HashMap<>(5);
        executePlugin(returnDate, METHOD_LIFECYCLE_EXPORTSCHEME, procDefId, paramter);
    }

    /**
     * Model import plan behavioral interpretation information
     *
     * @param procDefId
     */
    public static void executeLifecycleImportSchemesListener(Long procDefId) {
        ProcessDefinitionEntity entity = getRepositoryService().getProcessdefineById(procDefId);
        if(entity == null) {
            log.debug(String.format(PROCESSDEFINITION_NOT_FOUND, procDefId));
            return;
        }
        Map<String, Object> returnDate = getLifecycleConfig(entity.getEntraBillId(), "importScheme");
        if(returnDate == null) {
            return;
        }

        Map<String, Object> paramter = new HashMap<>(5);
        executePlugin(returnDate, METHOD_LIFECYCLE_IMPORTSCHEME, procDefId, paramter);
    }

    /**
     * Getting Process Variables
     *
     * @param resourceId
     */
    public static Map<String, Object> getProcessVariable(Long resourceId) {
        // Only the data column of the resource row with this id is read; a missing row gives an
        // empty map.
        QFilter[] filters = new QFilter[] {new QFilter("id", "=", resourceId)};
        List<ResourceEntity> resources = getRepositoryService().findEntitiesByFilters("wf_resource", filters, "data", null);
        if(resources == null || resources.isEmpty()) {
            return new HashMap<>();
        } else {
            JSONObject data = JSON.parseObject(resources.get(0).getData());
            JSONObject properties = data.getJSONObject("properties");
            // The variable list sits under properties at the path variableGroup.variables in the
            // stored JSON. Each entry is a map whose name and defaultvalue become one key and one
            // value of the result.
            List<Map<String, Object>> variables = (List<Map<String, Object>>)BpmnModelUtil.getProperty(properties, String.format("%s.%s", "variableGroup", "variables"));
            if(variables == null || variables.isEmpty()) {
                log.debug("variables is empty.");
                return new HashMap<>();
            }

            Map<String, Object> result = new HashMap<>(variables.size());
            // Entries with the same name overwrite each other, so the last one in the list wins; a
            // variable without a defaultvalue maps to null.
            for(Map<String, Object> variable : variables) {
                result.put((String)variable.get("name"), variable.get("defaultvalue"));
            }

            return result;
        }
    }

    /**
     * Calling the Cloud Plugin
     *
     * @param config
     * @param method
     * @param args
     * @return Object
     */
    public static Object executePlugin(Map<String, Object> config, String method, Object... args) {
        // An empty config returns null before any remote call is made.
        if(WfUtils.isEmptyForMap(config)) {
            return null;
        }

        String plugin = (String)config.get(CLAZZ);
        String appId = (String)config.get(APP_ID);
        // A config without an app id sends the call to the wf app.
        if(WfUtils.isEmpty(appId)) {
            appId = "wf";
        }
        Object result = null;
        try {
            // The varargs array goes in as one element, so the remote side receives the plugin
            // class, the method name and a nested argument array. For example, save sends [class,
            // afterSave, [modelId, key, {modelJson=...}]].
            result = DispatchServiceHelper.invokeBOSService(appId, IWorkflowService.class.getSimpleName(),
                    "invokeBizPlugin", new Object[] {plugin, method, args});
        } catch(Exception e) {
            throw e;
        }

        return result;
    }

    /**
     * Getting the Cycle Plugin Configuration
     *
     * @param entityId
     * @param operateKey
     * @return Map<String, Object>
     */
    public static Map<String, Object> getLifecycleConfig(String entityId, String operateKey) {
        // Reads the lifecycle config of the Diagram stencil for this entity. A missing config, or
        // no listener for the operation key, returns null, and every listener method treats null
        // as nothing to run.
        JSONObject config = ModelConfigUtil.getStencilsLifecycleConfig("Diagram", entityId);
        if(config == null) {
            log.debug(String.format(LIFECYCLECONFIG_NOT_FOUND, entityId));
            return null;
        }

        // The entry at listeners.<operateKey>, such as listeners.publish, is itself a JSON string
        // that holds class and appid.
        String plugin = (String)BpmnModelUtil.getProperty(config, "listeners." + operateKey);
        if(WfUtils.isEmpty(plugin)) {
            log.debug(String.format("lifecycleListener-%s not found.", operateKey));
            return null;
        }

        JSONObject data = JSON.parseObject(plugin);
        // The listener's lowercase appid takes priority over the config's appId. If both are
        // absent, the map stores null, and executePlugin later falls back to wf.
        String appId = data.getString("appid");
        if(WfUtils.isEmpty(appId)) {
            appId = config.getString("appId");
        }

        Map<String, Object> returnDate = new HashMap<>(2);
        returnDate.put(CLAZZ, data.getString("class"));
        returnDate.put(APP_ID, appId);
        return returnDate;
    }
}
