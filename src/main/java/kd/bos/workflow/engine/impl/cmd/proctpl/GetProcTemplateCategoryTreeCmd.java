/*
 * Builds a two-level tree of process template categories under a fixed root with id "0" and a
 * localized label. All categories are loaded with name, id and parent. A first pass records the
 * top-level categories (those without a parent) in load order and collects, for each, the ids of
 * categories naming it as parent. A second pass turns these into tree nodes. Categories below the
 * second level are not shown.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntity;

/**
 * 获取流程模板分类树
 * 
 */
public class GetProcTemplateCategoryTreeCmd implements Command<TreeNode> {
    
    private Log log = LogFactory.getLog(this.getClass());

    @Override
    public TreeNode execute(CommandContext commandContext) {
        // "0" is also passed as the parent id of every node created below the root.
        String rootId = "0";
        TreeNode rootNode = new TreeNode(null, rootId, ResManager.loadKDString("全部", "GetProcTemplateCategoryTreeCmd_1", "bos-wf-engine", new Object[0]));

        List<ProcTemplateCategoryEntity> ret = commandContext.getProcTemplateCategoryEntityManager().findAllProcTemplateCategories(getSelectFields());
        // With no categories, the root is returned closed and without children.
        if (ret.isEmpty()) {
            return rootNode;
        }
        rootNode.setIsOpened(true);

        List<Long> children = null;
        List<Long> parents = new ArrayList<>(16);

        Map<Long , ProcTemplateCategoryEntity> entityMap = new LinkedHashMap<>(ret.size());
        Map<Long , List<Long>> relation = new LinkedHashMap<>(16);
        for (ProcTemplateCategoryEntity entity : ret) {
            Long id = entity.getId();
            entityMap.put(id, entity);
            Long parentId = entity.getParentId();
            // A top-level category gets an empty child list here, and relation.get keeps an
            // existing list if the id occurs twice.
            if (WfUtils.isEmpty(parentId)) {
                parents.add(id);
                children = relation.get(id);
                if (children == null) {
                    children = new ArrayList<>();
                    relation.put(id, children);
                }
            } else {
                // A child is attached only if its parent was already seen as a top-level category.
                // Example: if category 5 with parent 2 comes before category 2, or its parent is
                // itself a child, relation has no entry, so 5 is logged and left out.
                children = relation.get(parentId);
                if (children != null) {
                    children.add(id);
                } else {
                    log.warn(String.format("build relationship failed! id: %s, parentId: %s", id, parentId));
                }
            }
        }

        ProcTemplateCategoryEntity parent = null;
        ProcTemplateCategoryEntity child = null;
        for (Long parentId : parents) {
            parent = entityMap.get(parentId);
            TreeNode parentNode = new TreeNode(rootId, String.valueOf(parent.getId()), parent.getCategoryName());
            rootNode.addChild(parentNode);

            List<Long> childIds = relation.get(parentId);
            // A top-level node is opened only when it has at least one child.
            if (childIds != null && !childIds.isEmpty()) {
                parentNode.setIsOpened(true);
                for (Long childId : childIds) {
                    child = entityMap.get(childId);
                    TreeNode childNode = new TreeNode(rootId, String.valueOf(child.getId()), child.getCategoryName(), false);
                    parentNode.addChild(childNode);
                }
            }
        }
        
        return rootNode;
    }

    /**
     * 获取查询的列
     */
    private String getSelectFields() {
        // Produces "name,id,parent".
        return String.format("%s,%s,%s", "name", "id", "parent");
    }

}
