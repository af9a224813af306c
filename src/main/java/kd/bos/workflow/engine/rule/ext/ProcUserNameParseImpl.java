/*
 * Turns users, given as ids, user DynamicObjects, collections or lists of them, or a
 * comma-separated id string, into a comma-separated list of user names in the language chosen by
 * getLang. Objects that already carry a name add it directly through getNameByDynamicObject. Ids
 * and unnamed objects are collected in userIds and resolved in one batch from the cached bos_user
 * entity at the end of parseExpression. Names read directly come first in the result, followed by
 * the names loaded in the batch.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 人员解析为人员名称的实现类。<br>
 * 参数列表：
 * <p>
 * Long：不定长的用户id变量
 * <p>
 * DynamicObject: 单个动态对象，有名称时取名称，否则按id查找用户名称。
 * <p>
 * DynamicObjectCollection: 动态对象集合，处理方式同上。
 * <p>
 * 返回类型：String
 */
public class ProcUserNameParseImpl implements IExtExpressionParse {
    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        String result = null;
        // The language is worked out before the null check, so it is resolved even for a null
        // param.
        String lang = getLang(execution);
        if (param == null) {
            return null;
        }

        // getNameByDynamicObject adds to this list the ids it could not name, and the batch lookup
        // below reads it.
        List<Long> userIds = new ArrayList<>();
        if (param instanceof Long) {
            // A Long adds no name yet; its name comes from the batch lookup.
            userIds.add((Long) param);
        } else if (param instanceof DynamicObject) {
            // For a single object the result is its name, or an empty string when it has none,
            // until the batch lookup fills it in.
            result = getNameByDynamicObject((DynamicObject) param, userIds, lang);
        } else if (param instanceof DynamicObjectCollection) {
            DynamicObjectCollection users = (DynamicObjectCollection) param;
            // getNameByDynamicObject returns "" for unnamed objects, so the isNotEmpty check keeps
            // them from adding empty entries.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < users.size(); i++) {
                String userName = getNameByDynamicObject(users.get(i), userIds, lang);
                if (WfUtils.isNotEmpty(userName)) {
                    sb.append(',').append(userName);
                }
            }
            if (sb.length() > 1) {
                result = sb.substring(1);
            }
        } else if (param instanceof String) {
            if (WfUtils.isNotEmptyString(param)) {
                try {
                    String paramStr = param.toString();
                    if (paramStr.contains(",")) {
                        // Empty pieces, such as the middle one in "1,,2", are skipped.
                        String[] uidArr = paramStr.split(",");
                        for (int i = 0; i < uidArr.length; i++) {
                            if (WfUtils.isNotEmpty(uidArr[i])) {
                                userIds.add(Long.valueOf(uidArr[i]));
                            }
                        }
                    } else {
                        userIds.add(Long.valueOf(paramStr));
                    }

                } catch (Exception e) {
                    throw new KDException(WFErrorCode.conditionParseError(), new Object[]{String.format(
                            ResManager.loadKDString("ProcUserNameParseImpl解析出错，参数“%s”。", "ProcUserNameParseImpl_1", "bos-wf-engine", new Object[0]),
                            param)});
                }
            }
        } else if (param instanceof List) {
            if (((List) param).isEmpty()) {
                return null;
            }
            // Only the first element decides how the list is read; if it is of any other type, no
            // names or ids are added and the result is null.
            if (((List) param).get(0) instanceof DynamicObject) {
                StringBuilder sb = new StringBuilder();
                for (DynamicObject d : (List<DynamicObject>) param) {
                    String userName = getNameByDynamicObject(d, userIds, lang);
                    if (WfUtils.isNotEmpty(userName)) {
                        sb.append(',').append(userName);
                    }
                }
                if (sb.length() > 1) {
                    result = sb.substring(1);
                }
            } else if (((List) param).get(0) instanceof DynamicObjectCollection) {
                StringBuilder sb = new StringBuilder();
                for (DynamicObjectCollection collection : (List<DynamicObjectCollection>) param) {
                    for (DynamicObject d : collection) {
                        String userName = getNameByDynamicObject(d, userIds, lang);
                        if (WfUtils.isNotEmpty(userName)) {
                            sb.append(',').append(userName);
                        }
                    }
                }
                if (sb.length() > 1) {
                    result = sb.substring(1);
                }
            }
        } else {
            // Any other type is rejected here; null never gets this far because of the early
            // return.
            throw new KDException(WFErrorCode.conditionParseError(), new Object[]{String
                    .format(ResManager.loadKDString("ProcUserNameParseImpl解析出错，参数“%s”。", "ProcUserNameParseImpl_1", "bos-wf-engine", new Object[0]),
                            param)});
        }

        // Skipped when every name came straight from the objects, so no query is made.
        if (userIds.size() > 0) {
            QFilter[] filterUsers = new QFilter[1];
            filterUsers[0] = new QFilter("id", "in", userIds);
            String selectFileds = "id,name";
            // One query loads all collected ids and fetches only the id and name fields.
            Map<Object, DynamicObject> userInfo = BusinessDataServiceHelper.loadFromCache("bos_user", selectFileds, filterUsers);
            if (userInfo != null && userInfo.size() > 0) {
                StringBuilder names = new StringBuilder();
                for (DynamicObject obj : userInfo.values()) {
                    String userName = WfMultiLangUtils.getCurrentLang(obj.getLocaleString("name"), lang);
                    if (WfUtils.isNotEmpty(userName)) {
                        names.append(',').append(userName);
                    }
                }
                String re = names.toString();
                // names starts with a comma, so appending it to an existing result keeps the
                // separator, while a fresh result drops the leading comma. If no loaded user has a
                // name, re is empty and the result is left as it is.
                if (WfUtils.isNotEmpty(result)) {
                    result += re;
                } else if (WfUtils.isNotEmpty(re)) {
                    result = re.substring(1);
                }
            }
        }

        return result;
    }

    /**
     * Returns the name in the given language when the object has one; otherwise it records the
     * object's id for the batch lookup and returns an empty string, which callers treat as no name
     * yet.
     */
    private String getNameByDynamicObject(DynamicObject dynamicObject, List<Long> userIds, String lang) {
        ILocaleString tmp = dynamicObject.getLocaleString("name");
        if (tmp != null) {
            return WfMultiLangUtils.getCurrentLang(tmp, lang);
        } else {
            userIds.add(dynamicObject.getLong("id"));
            return "";
        }
    }

    /**
     * Picks the language in this order: the execution's Lang variable when it is a String, then a
     * non-empty lang variable on the current task, then the request context language, and zh_CN
     * when there is no request context. Without a command context, only the request language or
     * zh_CN is used.
     */
    private String getLang(AgentExecution execution) {
        String lang = Optional.ofNullable(RequestContext.get())
                .map(RequestContext::getLang)
                .map(Lang::toString)
                .orElseGet(Lang.zh_CN::toString);
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext == null) {
            return lang;
        }
        Object o = Optional.ofNullable(execution)
                .map(e -> e.getVariable("Lang"))
                .orElseGet(Object::new);
        if (o instanceof String) {
            return (String) o;
        }
        // A null execution also yields a plain Object above, so it is checked again here.
        if (execution != null && execution.getCurrentTask() != null) {
            String var = (String) execution.getCurrentTask().getVariable("lang");
            if (WfUtils.isNotEmpty(var)) {
                return var;
            }
        }
        return lang;
    }

    /**
     * Returns an empty string when the user, the name, the item for lang or the locale value is
     * missing; otherwise it returns the name's locale value.
     */
    private String getUserName(Long userId, String lang) {
        User user = WfUtils.findUserById(userId);
        if (user == null) {
            return "";
        }
        ILocaleString name = user.getName();
        if (name == null) {
            return "";
        }
        String nameItem = name.getItem(lang);
        if (nameItem == null) {
            return "";
        }
        String localeValue = name.getLocaleValue();
        if (localeValue == null) {
            return "";
        }
        return localeValue;
    }
}
