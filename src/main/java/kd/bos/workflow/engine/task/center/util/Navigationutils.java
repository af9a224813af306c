/*
 * Converts a list of task-center navigation entities into a tree of NavigationTreeNode objects. It
 * copies each entity's display fields and recurses into its children, so the output has the same
 * shape as the input hierarchy.
 */
package kd.bos.workflow.engine.task.center.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;

/**
 * 导航工具类
 * 
 */
public class Navigationutils {

	/**
	 * 实体转导航树节点
	 */
	public static List<NavigationTreeNode> getNavigationNodes(List<TaskCenterNavigationEntity> entityList) {
		// Always returns a list and never null. A null input gives an empty list, which also ends
		// the recursion for entities whose children are null.
		List<NavigationTreeNode> NavigationNodes = new ArrayList<NavigationTreeNode>();
		if (entityList != null) {
			for (TaskCenterNavigationEntity entity : entityList) {
				NavigationTreeNode node = new NavigationTreeNode();
				node.setId(entity.getId() + "");
				node.setName(WfUtils.isNotEmpty(entity.getName()) ? entity.getName().toString() : "");
				node.setNumber(entity.getNumber());
				node.setCategory(entity.getCategory());
				// A parent id of 1 is rewritten to the literal "message"; any other parent id,
				// e.g. 42, becomes the string "42".
				node.setParentid(entity.getParentid() == 1 ? "message" : entity.getParentid() + "");
				node.setActivitstate(entity.getActivitstate());
				node.setTaskcenterruleid(entity.getTaskcenterruleid() + "");
				node.setCount(entity.getCount());
				node.setMenuSvg(entity.getMenuSvg());
				node.setImgSrc(entity.getImgSrc());
				node.setHoverImgSrc(entity.getHoverImgSrc());
				node.setChildren(getNavigationNodes(entity.getChildren()));
				NavigationNodes.add(node);
			}
		}
		return NavigationNodes;
	}
}
