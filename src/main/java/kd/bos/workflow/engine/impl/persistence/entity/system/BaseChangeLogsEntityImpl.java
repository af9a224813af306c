/*
 * Wraps a change log DynamicObject, with each accessor reading or writing one key from
 * BaseChangeLogsEntityConstants. getPersistentState builds the flat map for storage from the id
 * and from the base form id, type, operation, title and detail when they are non-null. showdetail
 * and modifier are readable and writable but are not put into that map. Setters write to the
 * dynamicObject field, while getters read through getDynamicObject().
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class BaseChangeLogsEntityImpl extends AbstractEntity implements BaseChangeLogsEntity, Serializable {
    private static final long serialVersionUID = -3654559824387902470L;

    public BaseChangeLogsEntityImpl() {
    }

    public BaseChangeLogsEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }


    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        Long id = getId();
        // id is stored even when null; each later key is added only when its value is non-null.
        persistentState.put("id", id);
        Long baseFormId = getBaseFormId();
        if(baseFormId != null) {
            persistentState.put(BaseChangeLogsEntityConstants.BASEFORMID, baseFormId);
        }
        String type = getType();
        if(type != null) {
            persistentState.put(BaseChangeLogsEntityConstants.TYPE, type);
        }
        String op = getOp();
        if(op != null) {
            persistentState.put(BaseChangeLogsEntityConstants.OP, op);
        }
        // Title and detail go into the map as ILocaleString objects, so all of their language
        // values are kept rather than a single string.
        ILocaleString title = getTitle();
        if(title != null) {
            persistentState.put(BaseChangeLogsEntityConstants.TITLE, title);
        }
        ILocaleString detail = getDetail();
        if(detail != null) {
            persistentState.put(BaseChangeLogsEntityConstants.DETAIL, detail);
        }
        return persistentState;
    }

    @Override
    public void setBaseFormId(Long baseFormId) { dynamicObject.set(BaseChangeLogsEntityConstants.BASEFORMID,baseFormId); }

    @Override
    @SimplePropertyAttribute(name = BaseChangeLogsEntityConstants.BASEFORMID)
    public Long getBaseFormId() {
        return getDynamicObject().getLong(BaseChangeLogsEntityConstants.BASEFORMID);
    }

    @Override
    public void setType(String type) { dynamicObject.set(BaseChangeLogsEntityConstants.TYPE,type); }

    @Override
    @SimplePropertyAttribute(name = BaseChangeLogsEntityConstants.TYPE)

    public String getType() {
        return getDynamicObject().getString(BaseChangeLogsEntityConstants.TYPE);
    }

    @Override
    public void setOp(String op) { dynamicObject.set(BaseChangeLogsEntityConstants.OP,op); }
    @Override
    @SimplePropertyAttribute(name = BaseChangeLogsEntityConstants.OP)
    public String getOp() {
        return getDynamicObject().getString(BaseChangeLogsEntityConstants.OP);
    }

    @Override
    public void setDetail(ILocaleString detail) { dynamicObject.set(BaseChangeLogsEntityConstants.DETAIL,detail); }
    @Override
    @SimplePropertyAttribute(name = BaseChangeLogsEntityConstants.DETAIL)
    public ILocaleString getDetail() {
        // Detail and title are read as ILocaleString, the multi-language value type, which is the
        // same type their setters accept.
        return getDynamicObject().getLocaleString(BaseChangeLogsEntityConstants.DETAIL);
    }

    @Override
    public void setShowDetail(ILocaleString showDetail) {  dynamicObject.set(BaseChangeLogsEntityConstants.SHOWDETAIL,WfMultiLangUtils.subString(showDetail,0,980)); }
    @Override
    @SimplePropertyAttribute(name = BaseChangeLogsEntityConstants.SHOWDETAIL)
    public ILocaleString getShowDetail() {
        return getDynamicObject().getLocaleString(BaseChangeLogsEntityConstants.SHOWDETAIL);
    }

    @Override

    public void setTitle(ILocaleString title) { dynamicObject.set(BaseChangeLogsEntityConstants.TITLE,title); }
    @Override
    @SimplePropertyAttribute(name = BaseChangeLogsEntityConstants.TITLE)
    public ILocaleString getTitle() {
        return getDynamicObject().getLocaleString(BaseChangeLogsEntityConstants.TITLE);
    }

    @Override
    public void setModifier(String modifier) { dynamicObject.set(BaseChangeLogsEntityConstants.MODIFIER,modifier); }
    @Override
    @SimplePropertyAttribute(name = BaseChangeLogsEntityConstants.MODIFIER)
    public String getModifier() {
        return getDynamicObject().getString(BaseChangeLogsEntityConstants.MODIFIER);
    }


}
