/*
 * Creates and saves a new audit-flow model for one bill entity by copying the graph of a template
 * model that is looked up by a fixed id. execute loads the template and derives a unique process
 * key through getAutoProcessNumber and exists. It fills a fresh ModelEntityImpl from the entity
 * metadata and the current request context. It then rewrites the template's graph JSON so that its
 * properties and node ids refer to the new key. The model and the rewritten graph go to
 * SaveModelCmd in the same command context, and the new model id is returned, or null when the
 * template is missing.
 */
package kd.bos.workflow.engine.impl.cmd.model.generate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.GenerateModelAutoKeyNumberCMD;
import kd.bos.workflow.engine.impl.cmd.model.SaveModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

/**
 * 创建空的流程模型
 */
public class CreateEmptyModel implements Command<Long> {

    protected Log logger = LogFactory.getLog(getClass());

    /**
     * Entity number the new model is bound to; it feeds the metadata lookup, the key prefix,
     * businessId and the graph properties.
     */
    private final String entityNumber;

    public CreateEmptyModel(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        //获取默认的流程模板
        Long DEFAULTMODEL = 1716752139562276864L;
        // When the template is not found, nothing is created and the command returns null.
        ModelEntity src = commandContext.getModelEntityManager().findById(DEFAULTMODEL);
        if (src == null) {
            return null;
        } else {
            //生成关键属性并设置到模型实体，根据关键属性创建模型实体
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(this.entityNumber);
            MetadataReader reader = new MetadataReader();
            // Metadata id of the entity, stored as entraBillId and also passed to the key
            // generator.
            String entityId = reader.loadIdByNumber(this.entityNumber, MetaCategory.Entity);
            String processNumber = getAutoProcessNumber(commandContext, this.entityNumber, entityId);
            // businessId is the entity number with "gpt" appended, e.g. "demo_bill" gives
            // "demo_billgpt"; the same value is written to the model and to the graph properties
            // so both agree.
            String businessId = String.format("%s%s", new Object[]{this.entityNumber, "gpt"});
            // The localized name pattern is filled with the entity's display name in the current
            // locale.
            String name = String.format(ResManager.loadKDString("%s审批流程", "CreateEmptyModel_1", "bos-wf-engine", new Object[0]), entityType.getDisplayName().getLocaleValue());
            ModelEntityImpl model = new ModelEntityImpl();
            // The id is generated before saving so that it can be returned once SaveModelCmd has
            // run.
            model.setId(ORM.create().genLongId("wf_model"));
            model.setCreatorId(RequestContext.get().getCurrUserId());
            model.setCreateDate(WfUtils.now());
            model.setBusinessId(businessId);
            model.setName(name);
            model.setKey(processNumber);
            model.setType(ModelType.AuditFlow.name());
            model.setOrgUnitId(RequestContext.get().getOrgId());
            model.setEntraBill(this.entityNumber);
            model.setEntraBillId(entityId);
            // The application is resolved from entraBillId, so this must follow setEntraBillId.
            model.setApplicationId(WfUtils.getApplicationIdByBillId(model.getEntraBillId()));
            // Carries graph_json to SaveModelCmd; it stays empty when the template data does not
            // parse to a JSON object, and the model is then saved without a graph.
            Map<String, Object> res = new HashMap();
            //基于默认模型创建新的模型
            ResourceEntity resSrc = commandContext.getResourceEntityManager().findById(src.getResourceId());
            String data = resSrc.getData();
            JSONObject root = JSON.parseObject(data);
            if (root != null) {
                // Top-level graph properties are overwritten with the same values just set on the
                // model, so the designer view matches the stored fields.
                JSONObject props = root.getJSONObject("properties");
                if (props == null) {
                    props = new JSONObject();
                }
                props.put("name", name);
                props.put("businessId", businessId);
                props.put("entraBillName", entityType.getDisplayName().getLocaleValue());
                props.put("entraBill", this.entityNumber);
                props.put("entraBillId", entityId);
                props.put("orgUnitId", model.getOrgUnitId());
                props.put("process_id", model.getNumber());
                //将节点编号和资源Id替换为新流程的编号
                try {
                    // Each start event, sequence flow and end event gets ids prefixed with the
                    // process key, e.g. key "Proc_demo_bill_audit_3" gives
                    // "Proc_demo_bill_audit_3_StartSignalEvent1",
                    // "Proc_demo_bill_audit_3_SequenceFlow2" and
                    // "Proc_demo_bill_audit_3_EndNoneEvent2".
                    JSONArray arr = root.getJSONArray("childShapes");
                    if (arr != null && arr.size() > 0) {
                        for(int i = 0; i < arr.size(); ++i) {
                            JSONObject t = (JSONObject)arr.get(i);
                            JSONObject s = t.getJSONObject("stencil");
                            String type = (String)s.get("id");
                            if ("StartSignalEvent".equalsIgnoreCase(type)) {
                                props = (JSONObject)t.get("properties");
                                props.put("number", "StartSignalEvent1");
                                props.put("itemId", processNumber + "_" + props.get("number"));
                                t.put("resourceId", props.get("itemId"));
                                JSONArray outs = t.getJSONArray("outgoing");
                                if (outs != null && outs.size() > 0) {
                                    JSONObject out = (JSONObject)outs.get(0);
                                    // The start event's outgoing link must carry the same id the
                                    // sequence flow receives below, or the edge would no longer
                                    // connect.
                                    out.put("resourceId", processNumber + "_" + "SequenceFlow" + 2);
                                }
                            } else if ("EndNoneEvent".equalsIgnoreCase(type)) {
                                props = (JSONObject)t.get("properties");
                                props.put("number", "EndNoneEvent2");
                                props.put("itemId", processNumber + "_" + props.get("number"));
                                t.put("resourceId", props.get("itemId"));
                            }else if ("SequenceFlow".equalsIgnoreCase(type)) {
                                props = (JSONObject)t.get("properties");
                                // The flow's outgoing and target references are set to the exact
                                // id the end event receives, keeping start, flow and end linked
                                // after renaming.
                                props.put("itemId", processNumber + "_" + "SequenceFlow" + 2);
                                t.put("resourceId", props.get("itemId"));
                                JSONArray outs = t.getJSONArray("outgoing");
                                if (outs != null && outs.size() > 0) {
                                    JSONObject out = (JSONObject)outs.get(0);
                                    out.put("resourceId", processNumber + "_" + "EndNoneEvent" + 2);
                                }
                                JSONObject target = t.getJSONObject("target");
                                if (target != null) {
                                    target.put("resourceId", processNumber + "_" + "EndNoneEvent" + 2);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while rewriting shapes is logged and swallowed; the graph is
                    // still serialized with whatever changes were applied, and the save goes
                    // ahead.
                    this.logger.error(WfUtils.getExceptionStacktrace(e));
                }
                res.put("graph_json", root.toJSONString());
            }
            new SaveModelCmd(model, res).execute(commandContext);
            return model.getId();
        }
    }

    /**
     * 生成流程编号
     */
    private String getAutoProcessNumber(CommandContext commandContext, String entityNumber, String entityId) {
        // The key generator receives the bill number, the entity id and the current org id. Its
        // number seeds a counter that is raised until no wf_model row uses the key, e.g. seed 3
        // with keys 3 and 4 already present yields "Proc_demo_bill_audit_5".
        Map<String, String> modelInfoMap = new HashMap();
        modelInfoMap.put("billNumber", entityNumber);
        modelInfoMap.put("entraBillId", entityId);
        modelInfoMap.put("orgUnitId", String.valueOf(RequestContext.get().getOrgId()));
        GenerateModelAutoKeyNumberCMD generateModelAutoKeyNumberCMD = new GenerateModelAutoKeyNumberCMD(modelInfoMap);
        int autoKeyNumber = generateModelAutoKeyNumberCMD.execute(commandContext);
        String prefix = "Proc_" + entityNumber + "_audit_";

        String newNumber;
        for(newNumber = prefix + autoKeyNumber; this.exists(newNumber); newNumber = prefix + autoKeyNumber) {
            ++autoKeyNumber;
        }

        return newNumber;
    }

    /**
     * Checks the key field of wf_model, so uniqueness is tested against every stored model and not
     * only those of this entity.
     */
    private boolean exists(String number) {
        QFilter[] filters = new QFilter[]{new QFilter("key", "=", number)};
        return QueryServiceHelper.exists("wf_model", filters);
    }
}
