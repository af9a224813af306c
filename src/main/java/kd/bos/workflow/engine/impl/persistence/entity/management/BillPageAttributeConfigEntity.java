/*
 * Declares a deprecated entity for per-field page settings within a process: page and field
 * numbers and names, hide and modify flags, the process definition id and task definition key, a
 * number and a name, and creator and modifier ids.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Marked deprecated, so the compiler warns at each use of this type.
 */
@Deprecated
public interface BillPageAttributeConfigEntity extends Entity {

    String getNumber();

    void setNumber(String number);

    String getPagenumber();

    void setPagenumber(String pagenumber);

    String getFieldnumber();

    void setFieldnumber(String fieldnumber);

    boolean isHide();

    void setHide(boolean hide);

    boolean isModify();

    void setModify(boolean modify);

    Long getProcessdefinitionid();

    void setProcessdefinitionid(Long processdefinitionid);

    String getTaskdefinitionkey();

    void setTaskdefinitionkey(String taskdefinitionkey);

    String getName_2();

    void setName(String name);

    String getPagename();

    void setPagename(String pagename);

    String getFieldname();

    void setFieldname(String fieldname);

    Long getCreatorid();

    void setCreatorid(Long creatorid);

    Long getModifierid();

    void setModifierid(Long modifierid);
}
