/*
 * SDK-public contract for a task center navigation entry tied to a user. It has a localized name,
 * sort name and number, a parent id with a list of child entries, an item count, and the task
 * center rule both by id and as a TaskCenterRuleEntity. It also carries activity state, category
 * and icon fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface TaskCenterNavigationEntity  extends Entity {

	Long getUserid();

	void setUserid(Long userid);

	ILocaleString getName();

	void setName(ILocaleString name);

	String getSortName();

	void setSortName(String sortName);

	String getNumber();

	void setNumber(String number);


	Long getParentid();

	void setParentid(Long parentid);

	Long getTaskcenterruleid();

	void setTaskcenterruleid(Long taskcenterruleid);

	String getActivitstate();

	void setActivitstate(String activitstate);

	/**
	 * Children are set and read as a whole list, independently of the parentid value declared
	 * above.
	 */
	List<TaskCenterNavigationEntity> getChildren();

	void setChildren(List<TaskCenterNavigationEntity> children);

	int getCount();

	void setCount(int count);

	TaskCenterRuleEntity getTaskCenterRuleEntity();

	void setTaskCenterRuleEntity(TaskCenterRuleEntity taskCenterRuleEntity);

	String getMenuSvg();

	void setMenuSvg(String menuSvg);

	String getImgSrc();

	void setImgSrc(String imgSrc);

	String getHoverImgSrc();

	void setHoverImgSrc(String hoverImgSrc);

	String getCategory();

	void setCategory(String category);

}
