/*
 * Imports node templates and their groups from a list of models, using only the first template and
 * first group each model carries. For each model it resolves a group id: a stored group whose
 * number matches wins, then one whose name matches, then the imported group's own id. That id is
 * written into the template row, and the group is inserted when no stored group has it. The
 * template is then covered, added or skipped according to the strategy mapped to its number. Both
 * write paths record an import log through the command context saved by execute, so the private
 * helpers rely on execute having stored it first.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.deploy.NodeTemplateModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateGroupEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateGroupEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateLogEntityConstants;

/**
 * 导入新增节点模板
 */
public class AddNodeTemplateByImportCmd implements Command<Void> {

    /**
     * Keyed by template number; a number with no entry, or with a value other than "cover" or
     * "add", leaves that template unchanged.
     */
    private Map<String, String> treatmentStrategyMap;

    private List<NodeTemplateModel> nodeTemplateModels;

    /**
     * Set at the start of execute and read by addNodetemplateLog, so the log command runs in the
     * same context as the writes it records.
     */
    private CommandContext commandContext;

    public AddNodeTemplateByImportCmd(Map<String, String> treatmentStrategyMap,
        List<NodeTemplateModel> nodeTemplateModels) {
        this.treatmentStrategyMap = treatmentStrategyMap;
        this.nodeTemplateModels = nodeTemplateModels;
    }

    @Override
    public Void execute(CommandContext commandContext) {

        this.commandContext = commandContext;
        NodeTemplateEntityManager nodeTemplateEntityManager = commandContext.getNodeTemplateEntityManager();
        NodeTemplateGroupEntityManager nodeTemplateGroupEntityManager = commandContext.getNodeTemplateGroupEntityManager();

        for (NodeTemplateModel nodeTemplateModel : nodeTemplateModels) {
            List<DynamicObject> templates = nodeTemplateModel.getTemplates();
            // Each model must carry at least one template and one group, since get(0) on an empty
            // list throws; any further entries are ignored.
            DynamicObject template = templates.get(0);
            List<DynamicObject> groups = nodeTemplateModel.getGroups();
            DynamicObject group = groups.get(0);
            String nodeGroupNumber = group.getString("number");
            ILocaleString nodeGroupName = group.getLocaleString("name");
            // 查询节点分组
            List<NodeTemplateGroupEntity> nodeTemplateGroupEntityList= nodeTemplateGroupEntityManager
                .findByQueryFilters(new QFilter[] {new QFilter("number", "=", nodeGroupNumber)
                    .or(new QFilter("name", "=", nodeGroupName.getLocaleValue()))});
            // Zero means "no match yet" in the isEmpty checks below, so a stored group with id 0
            // can never be picked.
            Long groupIdByNumber = 0L;
            Long groupIdByName = 0L;
            // The loop stops at the first number match; only the first name match is kept, and the
            // search goes on so a later row's number match is still seen.
            for (NodeTemplateGroupEntity nodeTemplateGroupEntity : nodeTemplateGroupEntityList) {
                // 根据number进行匹配
                if (nodeGroupNumber.equals(nodeTemplateGroupEntity.getNumber())) {
                    groupIdByNumber = nodeTemplateGroupEntity.getId();
                    break;
                }
                // 根据name进行匹配
                if (WfUtils.isEmpty(groupIdByName) && (WfUtils.isEmpty(nodeGroupName.getLocaleValue())
                    || nodeGroupName.getLocaleValue().equals(nodeTemplateGroupEntity.getName().getLocaleValue()))) {
                    // When the imported name's locale value is empty, the first
                    // non-number-matching row returned is taken as the name match.
                    groupIdByName = nodeTemplateGroupEntity.getId();
                }
            }
            // Example: imported group number G1 named Approval; the query returns A (number G2,
            // name Approval, id 5) and then B (number G1, id 9). A sets the name match to 5, and B
            // then breaks the loop with a number match of 9, so groupId is 9. With no rows at all,
            // both ids stay 0 and the next line falls back to the imported group's id.
            Long groupId = (WfUtils.isEmpty(groupIdByNumber)) ? groupIdByName : groupIdByNumber;
            groupId = (WfUtils.isEmpty(groupId)) ? group.getLong("id") : groupId;
            // 设置节点模板分组标识
            template.set("groupid", groupId);
            // 判断当前数据库中是否存在该节点模板组
            NodeTemplateGroupEntity nodeTempalteGroupEntity = nodeTemplateGroupEntityManager.findById(groupId);
            // A stored row is missing only when neither lookup matched and the imported id is not
            // already stored. The group is then inserted under its imported id, so the groupid
            // just written into the template points at a real row.
            if (nodeTempalteGroupEntity == null) {
                nodeTempalteGroupEntity = nodeTemplateGroupEntityManager.create();
                setNodeTemplateGroupProperty(nodeTempalteGroupEntity, group);
                EntityQueryBuilder<NodeTemplateGroupEntity> nodeTemplateGroupQueryBuilder =
                    nodeTemplateGroupEntityManager.createQueryBuilder();
                    // 过滤非自定义分组的
                nodeTemplateGroupQueryBuilder.addFilter("number", "is not null", null);
                // Only the sequence column of the single highest-sequence group is read, which is
                // enough to place the new group after it.
                nodeTemplateGroupQueryBuilder.setSelectFields("sequence");
                nodeTemplateGroupQueryBuilder.orderBy("sequence desc");
                nodeTemplateGroupQueryBuilder.setLimit(1);
                List<NodeTemplateGroupEntity> nodeTemplateGroups = nodeTemplateGroupEntityManager.findByQueryBuilder(nodeTemplateGroupQueryBuilder);
                // At least one group with a number must already exist, or get(0) throws before
                // anything is inserted.
                NodeTemplateGroupEntity nodeTemplateGroup = nodeTemplateGroups.get(0);
                // A null sequence counts as 0; for example, a highest sequence of 7 gives the new
                // group 8, and a null one gives 1.
                Integer sequence = (Integer) nodeTemplateGroup.getSequence() == null ? 0 : nodeTemplateGroup.getSequence();
                nodeTempalteGroupEntity.setSequence(sequence + 1);
                nodeTemplateGroupEntityManager.insert(nodeTempalteGroupEntity);
            }
            String templateNumber = template.getString("number");
            // The strategy is looked up by template number, so two imported templates sharing a
            // number get the same treatment.
            String treatmentStrategy = treatmentStrategyMap.get(templateNumber);
            // 添加节点模板
            if ("cover".equals(treatmentStrategy)) {
                // 覆盖原节点
                coverNodeTemplate(template, templateNumber, nodeTemplateEntityManager);
            } else if ("add".equals(treatmentStrategy)) {
                addNewNodeTemplate(template, nodeTemplateEntityManager);
            }
        }
        return null;
    }

    /**
     * Copies the imported row's id, number, name, audit fields, status, enable flag,
     * initialization flag and master id onto the new entity, so the group keeps its exported id;
     * the sequence is left for the caller to set.
     */
    private void setNodeTemplateGroupProperty(NodeTemplateGroupEntity nodeTemplateGroupEntity, DynamicObject group) {
        Long id = group.getLong("id");
        String number = group.getString("number");
        ILocaleString name = group.getLocaleString("name");
        Long creatorId = group.getLong("creator_id");
        Long modifier = group.getLong("modifier_id");
        String status = group.getString("status");
        String enable = group.getString("enable");
        String initialization = group.getString("isinitialization");
        Long masterId = group.getLong("masterid");
        Date createTime = group.getDate("createtime");
        Date modifyTime = group.getDate("modifytime");
        nodeTemplateGroupEntity.setId(id);
        nodeTemplateGroupEntity.setNumber(number);
        nodeTemplateGroupEntity.setName(name);
        nodeTemplateGroupEntity.setCreatorId(creatorId);
        nodeTemplateGroupEntity.setModifierId(modifier);
        nodeTemplateGroupEntity.setStatus(status);
        nodeTemplateGroupEntity.setEnable(enable);
        nodeTemplateGroupEntity.setInitialization(initialization);
        nodeTemplateGroupEntity.setMasterId(masterId);
        nodeTemplateGroupEntity.setCreateTime(createTime);
        nodeTemplateGroupEntity.setModifyTime(modifyTime);
    }

    /**
     * Inserts before logging so the log sees the stored entity, and passes a null old template
     * because nothing existed before. Passing true makes setNodeTemplateProperty also copy the
     * group id.
     */
    private void addNewNodeTemplate(DynamicObject template, NodeTemplateEntityManager nodeTemplateEntityManager) {
        NodeTemplateEntity nodeTemplate = nodeTemplateEntityManager.create();
        nodeTemplate.setNumber(template.getString("number"));
        setNodeTemplateProperty(nodeTemplate, template, true);
        nodeTemplateEntityManager.insert(nodeTemplate);
        addNodetemplateLog(null, nodeTemplate);
    }

    /**
     * Overwrites the stored template of the same number. Because it passes false, the existing
     * template keeps its current group even though the import row's groupid was updated.
     */
    private void coverNodeTemplate(DynamicObject template, String templateNumber,
            NodeTemplateEntityManager nodeTemplateEntityManager) {
        QFilter[] filters = new QFilter[] {new QFilter("number", "=", templateNumber)};
        List<NodeTemplateEntity> nodeTemplates = nodeTemplateEntityManager.findByQueryFilters(filters);
        // A stored template with this number must exist, since get(0) throws otherwise; if several
        // share the number, only the first returned is changed.
        NodeTemplateEntity nodeTemplate = nodeTemplates.get(0);
        // The clone is taken before any property changes so the log can compare the old and new
        // states.
        NodeTemplateEntity oldNodeTemplate = ((NodeTemplateEntityImpl) nodeTemplate).clone();
        setNodeTemplateProperty(nodeTemplate, template, false);
        addNodetemplateLog(oldNodeTemplate, nodeTemplate);
        nodeTemplateEntityManager.update(nodeTemplate);
    }

    private void addNodetemplateLog(NodeTemplateEntity oldNodeTemplate, NodeTemplateEntity nodeTemplate) {
        // Both import paths log with the import operation code; the old template is null for an
        // add and the pre-change clone for a cover.
        new AddNodeTemplateLogCmd(oldNodeTemplate, nodeTemplate, NodeTemplateLogEntityConstants.OPERATION_IMPORT).execute(commandContext);
    }

    /**
     * Copies every imported column except the number onto the entity and stamps the modify time
     * and modifier from the current request. The group id is set only for a new template.
     */
    private void setNodeTemplateProperty(NodeTemplateEntity nodeTemplate, DynamicObject template, Boolean isAddNew) {
        ILocaleString name = template.getLocaleString("name");
        String stencilType = template.getString("stenciltype");
        String appId = template.getString("appid");
        String entityId = template.getString("entityid");
        Boolean initialization = template.getBoolean("isinitialization");
        Boolean isExtend = template.getBoolean("isextend");
        Boolean isSystemNode = template.getBoolean("issystemnode");
        Long creatorId = template.getLong("creator_id");
        String developmentType = template.getString("developmenttype");
        String enable = template.getString("enable");
        String status = template.getString("status");
        Long masterId = template.getLong("masterid");
        String properties = template.getString("properties");
        String bizIdentification = template.getString("bizidentification");
        String cloudId = template.getString("cloudid");
        String processType = template.getString("processtype");
        String version = template.getString("version");
        Date createDate = template.getDate("createtime");
        if(isAddNew) {
            // "groupid" holds the id resolved in execute; if it is empty, the value falls back to
            // the row's "groupid_id" column.
            String groupId = (WfUtils.isNotEmpty(template.getString("groupid")))
            ? template.getString("groupid") : template.getString("groupid_id");
            nodeTemplate.setGroupId(groupId);
        }
        nodeTemplate.setILocaleStringName(name);
        nodeTemplate.setStencilType(stencilType);
        nodeTemplate.setAppId(appId);
        nodeTemplate.setEntityId(entityId);
        nodeTemplate.setInitialization(initialization);
        nodeTemplate.setExtend(isExtend);
        nodeTemplate.setSystemNode(isSystemNode);
        nodeTemplate.setCreatorId(creatorId);
        nodeTemplate.setDevelopmentType(developmentType);
        nodeTemplate.setEnable(enable);
        nodeTemplate.setStatus(status);
        nodeTemplate.setMasterId(masterId);
        nodeTemplate.setProperties(properties);
        nodeTemplate.setBizIdentification(bizIdentification);
        nodeTemplate.setCloudId(cloudId);
        nodeTemplate.setProcessType(processType);
        nodeTemplate.setVersion(version);
        // The creation time comes from the imported row, while the modification time and modifier
        // come from this import, so a covered template shows who imported it.
        nodeTemplate.setCreateTime(createDate);
        nodeTemplate.setModifyTime(new Date());
        nodeTemplate.setModifierId(Long.valueOf(RequestContext.get().getUserId()));
    }
}
