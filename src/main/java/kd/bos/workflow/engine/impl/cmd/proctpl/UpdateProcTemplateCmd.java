/*
 * Overwrites a template from edited graph JSON. The properties block supplies the template's name,
 * description, business id, org and bound entity number, and the full JSON replaces the resource
 * data. Both rows are updated before multilingual words are extracted again.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;

public class UpdateProcTemplateCmd implements Command<Void> {

    private Long templateId;
    private String modelJson;

    public UpdateProcTemplateCmd(Long templateId, String modelJson) {
        this.templateId = templateId;
        this.modelJson = modelJson;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
        ProcTemplateEntityManager procTplManager = commandContext.getProcTemplateEntityManager();
        ProcTemplateEntity template = procTplManager.findById(templateId);

        JSONObject data = JSON.parseObject(modelJson);
        JSONObject properties = data.getJSONObject("properties");
        // The name is always replaced, even when the property is absent.
        template.setName(new LocaleString(properties.getString("name")));
        String description = properties.getString("documentation");
        // Missing documentation keeps the previous description, whereas SaveProcTemplateCmd sets
        // it to null.
        if (description != null) {
            template.setDescription(new LocaleString(description));
        }
        template.setIdentification(properties.getString("businessId"));
        // getLong returns null for a missing orgUnitId, and that null is set on the template as
        // is.
        template.setOrgId(properties.getLong("orgUnitId"));
        template.setEntityNumber(properties.getString("entraBill"));

        // 更新流程资源数据
        Long resourceId = template.getResourceId();
        ResourceEntity resource = resourceManager.findById(resourceId);
        // The incoming JSON is stored verbatim, not merged into the existing resource data.
        resource.setData(modelJson);
        resourceManager.update(resource);
        procTplManager.update(template);

        // 抽取词条
        String name = String.valueOf(template.getName());
        // Word extraction uses the resource id, the name text and the template number once both
        // rows are saved.
        ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(resourceId, name, template.getId(), "", template.getNumber());

        return null;
    }

}
