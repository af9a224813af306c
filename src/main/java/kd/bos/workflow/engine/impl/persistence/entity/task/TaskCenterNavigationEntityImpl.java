/*
 * Wraps one wf_tasknavigation record, a node in a user's task-center navigation tree, around a
 * DynamicObject. User id, name, number, parent id, linked rule id and activity state are read and
 * written straight through that object and reported by getPersistentState. Children, count, icons,
 * menu SVG, category, sort name and the loaded rule live only in Java fields.
 * TaskCenterNavigationEntityManagerImpl fills the rule field after loading and reads it on insert
 * and update to keep the rule record in step with the node.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TaskCenterNavigationEntityImpl extends AbstractEntity implements TaskCenterNavigationEntity, Serializable {
    private static final long serialVersionUID = 2789919959326265347L;
    /**
     * Child nodes for building the tree; held only in memory, never stored in the dynamic object
     * nor in the persistent state.
     */
    private List<TaskCenterNavigationEntity> children;
    /**
     * Display count for the node; an in-memory value like children, never part of the persistent
     * state.
     */
    protected int count;
    /**
     * Rule loaded by the manager from taskcenterruleid, or set by the caller before insert or
     * update; the manager inserts, updates or deletes the rule record according to whether this is
     * present.
     */
    protected TaskCenterRuleEntity taskCenterRuleEntity;
    /**
     * This and the presentation fields below are plain Java fields, not copied into the dynamic
     * object, so getPersistentState does not report them.
     */
    private String menuSvg;
    private String imgSrc;
    private String hoverImgSrc;
    private String category;
    /**
     * Served from this field, not from the sortname property named by SORTNAME.
     */
    private String sortName;

    public static final String ACTIVITSTATE = "activitstate";
    public static final String TASKCENTERRULEID = "taskcenterruleid";
    public static final String PARENTID = "parentid";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String SORTNAME = "sortname";

    public static final String USERID = "userid";

    /**
     * Wraps an existing record; every persisted getter and setter below goes through the dynamic
     * object held here.
     */
    public TaskCenterNavigationEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    public TaskCenterNavigationEntityImpl() {
    }

    @Override
    public String getDynObjTypeName() {
        // Matches the entity name that TaskCenterNavigationEntityManagerImpl queries.
        return "wf_tasknavigation";
    }

    @Override
    @SimplePropertyAttribute(name = USERID)
    public Long getUserid() {
        return dynamicObject.getLong(USERID);
    }

    @Override
    public void setUserid(Long userid) {
        dynamicObject.set(USERID, userid);
    }

    @Override
    @SimplePropertyAttribute(name = NAME)
    public ILocaleString getName() {
        return dynamicObject.getLocaleString(NAME);
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set(NAME, name);
    }

    @Override
    @SimplePropertyAttribute(name = NUMBER)
    public String getNumber() {
        return dynamicObject.getString(NUMBER);
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set(NUMBER, number);
    }

    @Override
    @SimplePropertyAttribute(name = PARENTID)
    public Long getParentid() {
        return dynamicObject.getLong(PARENTID);
    }

    @Override
    public void setParentid(Long parentid) {
        dynamicObject.set(PARENTID, parentid);
    }

    @Override
    @SimplePropertyAttribute(name = TASKCENTERRULEID)
    public Long getTaskcenterruleid() {
        return dynamicObject.getLong(TASKCENTERRULEID);
    }

    @Override
    public void setTaskcenterruleid(Long taskcenterruleid) {
        dynamicObject.set(TASKCENTERRULEID, taskcenterruleid);
    }

    @Override
    @SimplePropertyAttribute(name = ACTIVITSTATE)
    public String getActivitstate() {
        return dynamicObject.getString(ACTIVITSTATE);
    }

    @Override
    public void setActivitstate(String activitstate) {
        dynamicObject.set(ACTIVITSTATE, activitstate);
    }

    @Override
    public String getImgSrc() {
        return imgSrc;
    }

    @Override
    public void setImgSrc(String imgSrc) {
        this.imgSrc = imgSrc;
    }

    @Override
    public String getHoverImgSrc() {
        return hoverImgSrc;
    }

    @Override
    public void setHoverImgSrc(String hoverImgSrc) {
        this.hoverImgSrc = hoverImgSrc;
    }

    @Override
    public Object getPersistentState() {
        // Builds a map of the stored fields: id and userid are always put, even when null, while
        // name, number, parentid, taskcenterruleid and activitstate are put only when non-null.
        // In-memory fields such as children, count and the rule entity are left out.
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("id", getId());
        persistentState.put(USERID, getUserid());
        ILocaleString name = getName();
        if (name != null) {
            persistentState.put("name", name);
        }
        String number = getNumber();
        if (number != null) {
            persistentState.put("number", number);
        }
        Long parentid = getParentid();
        if (parentid != null) {
            persistentState.put("parentid", parentid);
        }
        Long taskcenterruleid = getTaskcenterruleid();
        if (taskcenterruleid != null) {
            persistentState.put("taskcenterruleid", taskcenterruleid);
        }
        String activitstate = getActivitstate();
        if (activitstate != null) {
            persistentState.put("activitstate", activitstate);
        }
        return persistentState;
    }

    @Override
    public List<TaskCenterNavigationEntity> getChildren() {
        return children;
    }

    @Override
    public void setChildren(List<TaskCenterNavigationEntity> children) {
        this.children = children;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public TaskCenterRuleEntity getTaskCenterRuleEntity() {
        return taskCenterRuleEntity;
    }

    @Override
    public void setTaskCenterRuleEntity(TaskCenterRuleEntity taskCenterRuleEntity) {
        this.taskCenterRuleEntity = taskCenterRuleEntity;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public String getMenuSvg() {
        return menuSvg;
    }

    @Override
    public void setMenuSvg(String menuSvg) {
        this.menuSvg = menuSvg;
    }

    @Override
    public String getSortName() {
        return sortName;
    }

    @Override
    public void setSortName(String sortName) {
        this.sortName = sortName;
    }
}
