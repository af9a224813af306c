/*
 * Evaluates the comparison operators of workflow condition expressions. The `operation` method
 * first normalizes its operands: a left string with commas becomes a list, and a digit string
 * without a leading zero becomes a `Long`. It then dispatches on the operator code to org-view,
 * user, role and org-type checks, to substring or set-membership tests, or, for unknown codes, to
 * `ExtCompareTypeParserFactory`. `parserExtCompareType` is a separate entry point that resolves a
 * parser from the two protected maps and calls `parseExpression` reflectively. The org-type and
 * role helpers take their managers from `Context.getCommandContext()`, and `getOrgViewType` reads
 * the `ELContext` set through `setContext`.
 */
package kd.bos.workflow.engine.impl.el;

import de.odysseus.el.context.WFElContext;
import de.odysseus.el.misc.ExpBooleanOperation;
import de.odysseus.el.misc.TypeConverter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.el.ELContext;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.comparetype.WfCompareTypeRegister;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.el.comparetype.CompareTypeParser;
import kd.bos.workflow.engine.impl.el.comparetype.ExtCompareTypeParserFactory;
import kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.exception.WFErrorCode;

import org.apache.commons.beanutils.MethodUtils;

public class ExpBooleanOperationImpl implements ExpBooleanOperation {
    private Log logger = LogFactory.getLog(getClass());
    /**
     * Parser classes keyed by compare-type code. `parserExtCompareType` consults this map only
     * when `extOperationParserInstances` has no entry for the code.
     */
    protected Map<String, Class<CompareTypeParser>> extOperationParsers = new HashMap();
    /**
     * Ready-made parser instances keyed by compare-type code, checked first. A parser built from
     * `extOperationParsers` is not stored here, so each call for such a code constructs a new
     * instance.
     */
    protected Map<String, CompareTypeParser> extOperationParserInstances = new HashMap();
    /**
     * Read only through `getContext` by `getOrgViewType`; it stays null until `setContext` is
     * called, and then view "01" is used.
     */
    private ELContext context = null;


    public ExpBooleanOperationImpl() {
    }


    /**
     * Looks up a cached instance, or else loads the registered class by name through `ReflectUtil`
     * and calls its no-argument constructor. It then invokes `parseExpression(left, right)` by
     * name through `MethodUtils`, and a null return counts as false. Any exception, including the
     * missing-parser `KDException` raised inside the `try`, is logged at info level and rethrown
     * as a new `KDException` that carries the compare type and the original message.
     */
    public boolean parserExtCompareType(String compareType, Object left, Object right) {
        this.dispatchLog("parserExtCompareType", compareType, left, right);
        boolean result = false;

        try {
            CompareTypeParser parser = this.extOperationParserInstances.get(compareType);
            if (parser == null) {
                Class<CompareTypeParser> clazz = this.extOperationParsers.get(compareType);
                if (clazz != null) {
                    Class<CompareTypeParser> cls = (Class<CompareTypeParser>) ReflectUtil.loadClass(clazz.getName());

                    Constructor<CompareTypeParser> cst = cls.getDeclaredConstructor(new Class[0]);
                    parser = cst.newInstance(new Object[0]);
                }
            }

            // This exception is thrown inside the `try`, so the `catch` below replaces it with the
            // generic parse-error message that embeds this message text.
            if (parser == null) {
                throw new KDException(
                        WFErrorCode.conditionParseError(),
                        new Object[]{String.format(ResManager.loadKDString("条件解析异常：找不到比较符“%s”的解析类。",
                                        "ExpBooleanOperationImpl_1", "bos-wf-engine", new Object[0]),
                                compareType)});
            } else {
                Object o = MethodUtils.invokeMethod(parser, "parseExpression", new Object[]{left, right});
                if (o != null) {
                    // A non-Boolean return makes this cast fail, and the failure surfaces through
                    // the `catch` as a parse error.
                    result = ((Boolean) o).booleanValue();
                }

                return result;
            }
        } catch (Exception e) {
            this.logger.info("parserExtCompareType异常：" + e.getMessage());
            throw new KDException(
                    WFErrorCode.conditionParseError(),
                    new Object[]{String.format(ResManager.loadKDString("条件解析异常：比较符“%1$s”解析异常，原因：%2$s。",
                                    "ExpBooleanOperationImpl_3", "bos-wf-engine", new Object[0]),
                            compareType, e.getMessage())});
        }
    }


    /**
     * Every branch starts from `result` false. BL, NB, IN, NI, CL and NC may return early, and
     * operand type combinations a branch does not handle leave false.
     */
    public boolean operation(String symbol, TypeConverter converter, Object o1, Object o2) {
        this.dispatchLog("operation", symbol, o1, o2);
        boolean result = false;
        if (o1 instanceof String) {
            // 44 is the char code of ','. For example, "100,200" becomes the list ["100","200"]
            // and "123" becomes `Long` 123, while "0123", "abc" and "" stay strings because the
            // regex needs at least one digit. A digit string beyond the `Long` range throws
            // `NumberFormatException` here.
            boolean split = ((String) o1).indexOf(44) > -1;
            if (split) {
                o1 = Arrays.asList(((String) o1).split(","));
            } else if (!((String) o1).startsWith("0") && ((String) o1).matches("^\\d+$")) {
                o1 = Long.valueOf(o1.toString());
            }
        }

        // The right operand is only ever converted to a number and never split, so a
        // comma-separated `o2` stays a `String`.
        if ((o2 instanceof String) && !((String) o2).startsWith("0") && ((String) o2).matches("^\\d+$")) {
            o2 = Long.valueOf(o2.toString());
        }

        this.logger.debug("ExpBooleanOperationImpl operation symbol:" + symbol);
        Iterator iterator;
        Long id;
        List r;
        switch (symbol) {
            // Equal ids count as belonging; otherwise view "01" is asked whether `o1` belongs to
            // `o2`. For a list the loop stops at the first true. For example, with ["100","200"]
            // and `o2`=200, 100 goes to the service, and 200 matches by equality, giving true.
            case "BS":
                if (o1 instanceof Long && o2 instanceof Long) {
                    if (o1.equals(o2)) {
                        result = true;
                        break;
                    }

                    result = OrgViewServiceHelper.isOrgBelongTo("01", (Long) o1, (Long) o2);
                    break;
                } else if (o1 instanceof List) {
                    r = (List) o1;
                    iterator = r.iterator();

                    do {
                        if (!iterator.hasNext()) {
                            break;
                        }

                        // Elements may be Long or numeric strings from a comma split.
                        id = Long.valueOf(String.valueOf(iterator.next()));
                        if (id.equals(o2)) {
                            result = true;
                        } else {
                            result = OrgViewServiceHelper.isOrgBelongTo("01", id, (Long) o2);
                        }
                    } while (!result);
                }
                break;
            // Same shape as BS, including the equality shortcut and the first-true exit over a
            // list, but it calls `isOrgInclude` on view "01".
            case "CS":
                if (o1 instanceof Long && o2 instanceof Long) {
                    if (o1.equals(o2)) {
                        result = true;
                        break;
                    }

                    result = OrgViewServiceHelper.isOrgInclude("01", (Long) o1, (Long) o2);
                    break;
                } else if (o1 instanceof List) {
                    r = (List) o1;
                    iterator = r.iterator();

                    do {
                        if (!iterator.hasNext()) {
                            break;
                        }

                        id = Long.valueOf(String.valueOf(iterator.next()));
                        if (id.equals(o2)) {
                            result = true;
                        } else {
                            result = OrgViewServiceHelper.isOrgInclude("01", id, (Long) o2);
                        }
                    } while (!result);
                }
                break;
            // Has no equality shortcut. For a list, the result is true as soon as any element
            // passes `isUserBelongTo`.
            case "BO":
                if (o1 instanceof Long && o2 instanceof Long) {
                    result = UserServiceHelper.isUserBelongTo((Long) o1, (Long) o2);
                    break;
                } else if (o1 instanceof List) {
                    r = (List) o1;
                    iterator = r.iterator();

                    do {
                        if (!iterator.hasNext()) {
                            break;
                        }

                        id = Long.valueOf(String.valueOf(iterator.next()));
                        result = UserServiceHelper.isUserBelongTo(id, (Long) o2);
                    } while (!result);
                }
                break;
            // NR is the plain negation of BR, so it is true whenever `isUserBelongToRole` returns
            // false, including for operand types that method does not handle.
            case "BR":
                result = this.isUserBelongToRole(o1, o2);
                break;
            case "NR":
                result = !this.isUserBelongToRole(o1, o2);
                break;
            case "BL":
                // Substring test of `o1`'s text within `o2`'s. If `o1` was split into a list
                // above, its text is the list form, e.g. "[a, b]", which rarely matches.
                if (o1 == null || o2 == null) return false;
                return o2.toString().contains(o1.toString());

            case "NB":
                if (o1 == null || o2 == null) return false;
                return !o2.toString().contains(o1.toString());

            // Every element of `o1` must appear in `o2`, compared as strings. For example, "1,2"
            // in "1,2,3" gives true, while an empty `o1` list leaves false.
            case "IN":
                if (o1 == null || o2 == null) return false;
                List<String> inv1 = transforStrList(o1);
                List<String> inv2 = transforStrList(o2);
                for (String v : inv1) {
                    if (!inv2.contains(v)) return false;
                    result = true;
                }
                break;
            // Returns true at the first element of `o1` missing from `o2`, and false when all are
            // present or `o1` is empty. A null operand counts as "not in".
            case "NI":
                if (o1 == null || o2 == null) return true;
                List<String> niv1 = transforStrList(o1);
                List<String> niv2 = transforStrList(o2);
                for (String v : niv1) {
                    if (!niv2.contains(v)) return true;
                    result = false;
                }
                break;
            // Reverses the direction of IN: every element of `o2` must appear in `o1`. For
            // example, `o1` "1,2,3" and `o2` "2,3" gives true.
            case "CL":
                if (o1 == null || o2 == null) return false;
                List<String> clv1 = transforStrList(o1);
                List<String> clv2 = transforStrList(o2);
                for (String v : clv2) {
                    if (!clv1.contains(v)) return false;
                    result = true;
                }
                break;
            // Mirror of NI with the roles swapped: true at the first element of `o2` absent from
            // `o1`.
            case "NC":
                if (o1 == null || o2 == null) return true;
                List<String> ncv1 = transforStrList(o1);
                List<String> ncv2 = transforStrList(o2);
                for (String v : ncv2) {
                    if (!ncv1.contains(v)) return true;
                    result = false;
                }
                break;
            case WfCompareTypeRegister.ORG_BT:
                result = this.isOrgBelongToOrgType(o1, o2);
                break;
            case WfCompareTypeRegister.ORG_NOTBT:
                result = !this.isOrgBelongToOrgType(o1, o2);
                break;
            case WfCompareTypeRegister.USER_BT:
                result = this.isUserBelongToOrgType(o1, o2);
                break;
            case WfCompareTypeRegister.USER_NOTBTU:
                result = !this.isUserBelongToOrgType(o1, o2);
                break;
            default:
                //获取扩展操作符解析器
                ExtCompareTypeParserFactory parser = ExtCompareTypeParserFactory.newInstance();
                result = parser.parserExtCompareType(symbol, o1, o2, converter);
        }

        return result;
    }

    /**
     * A `Long` gets one check. A string, split on commas, needs every non-empty id to pass, and
     * the loop stops at the first false. A list also needs every element to pass, and an empty
     * string or empty list gives false. Each org id gets its own view type from `getOrgViewType`,
     * and `o2` must render as a decimal long.
     */
    private boolean isOrgBelongToOrgType(Object o1, Object o2) {
        Boolean result = false;
        OrgTypeEntityManager orgTypeEntityManager = Context.getCommandContext().getOrgTypeEntityManager();

        if ((o1 instanceof Long) || (o1 instanceof String)) {
            if (o1 instanceof Long) {
                String orgViewType = getOrgViewType((Long) o1);
                result = orgTypeEntityManager.isOrgBelongToOrgType(Long.valueOf(String.valueOf(o1)), Long.valueOf(String.valueOf(o2)), orgViewType);
            } else if (o1 instanceof String) {
                //包含逗号，兼容组织和单据组织的判断
                String orgs = String.valueOf(o1);
                // For example, "100,,200" skips the empty segment and checks 100 then 200. The
                // result is that of the last id checked, which is false if any one failed.
                if (orgs.contains(",")) {
                    String[] allOrg = orgs.split(",");
                    //循环处理
                    for (String oid : allOrg) {
                        if (WfUtils.isNotEmpty(oid)) {
                            String orgViewType = getOrgViewType(Long.valueOf(String.valueOf(oid)));
                            result = orgTypeEntityManager.isOrgBelongToOrgType(Long.valueOf(String.valueOf(oid)), Long.valueOf(String.valueOf(o2)), orgViewType);
                            if (!result) {
                                break;
                            }
                        }
                    }
                } else {
                    if (WfUtils.isEmpty(orgs)) {
                        return false;
                    }
                    String orgViewType = getOrgViewType(Long.valueOf(String.valueOf(orgs)));
                    result = orgTypeEntityManager.isOrgBelongToOrgType(Long.valueOf(orgs), Long.valueOf(String.valueOf(o2)), orgViewType);
                }
            }

        } else if (o1 instanceof List) {
            List<Object> r = (List) o1;
            Iterator itr = r.iterator();
            // The do-while continues only while `result` stays true, so one failing element ends
            // the loop with false.
            do {
                if (!itr.hasNext()) {
                    break;
                }
                Object id = itr.next();
                String orgViewType = getOrgViewType(Long.valueOf(String.valueOf(id)));
                result = orgTypeEntityManager.isOrgBelongToOrgType(Long.valueOf(String.valueOf(id)), Long.valueOf(String.valueOf(o2)), orgViewType);
            } while (result);
        }
        return result;
    }

    /**
     * Same structure and all-must-pass rule as `isOrgBelongToOrgType`, but it passes no view type.
     */
    private boolean isUserBelongToOrgType(Object o1, Object o2) {
        Boolean result = false;
        OrgTypeEntityManager orgTypeEntityManager = Context.getCommandContext().getOrgTypeEntityManager();

        if ((o1 instanceof Long) || (o1 instanceof String)) {
            if (o1 instanceof Long) {
                result = orgTypeEntityManager.isUserBelongToOrgType(Long.valueOf(String.valueOf(o1)), Long.valueOf(String.valueOf(o2)));
            } else if (o1 instanceof String) {
                //包含逗号，兼容组织和单据用户的判断
                String users = String.valueOf(o1);
                if (users.contains(",")) {
                    String[] allUser = users.split(",");
                    //循环处理
                    for (String uid : allUser) {
                        if (WfUtils.isNotEmpty(uid)) {
                            result = orgTypeEntityManager.isUserBelongToOrgType(Long.valueOf(String.valueOf(uid)), Long.valueOf(String.valueOf(o2)));
                            if (!result) {
                                break;
                            }
                        }
                    }
                } else {
                    if (WfUtils.isEmpty(users)) {
                        return false;
                    }
                    result = orgTypeEntityManager.isUserBelongToOrgType(Long.valueOf(users), Long.valueOf(String.valueOf(o2)));
                }
            }
        } else if (o1 instanceof List) {
            List<Object> r = (List) o1;
            Iterator itr = r.iterator();
            do {
                if (!itr.hasNext()) {
                    break;
                }
                Object id = itr.next();
                result = orgTypeEntityManager.isUserBelongToOrgType(Long.valueOf(String.valueOf(id)), Long.valueOf(String.valueOf(o2)));
            } while (result);
        }
        return result;
    }

    /**
     * Builds the debug line even when debug logging is off. The first argument is the method name;
     * each further value is followed by its class when non-null. For example:
     * "Boolean-Method:[operation]Params:[BS,class java.lang.String,100,class
     * java.lang.Long,null,]".
     */
    private void dispatchLog(Object... args) {
        if (args != null) {
            List<Object> params = Arrays.asList(args);
            if (params != null && params.size() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("Boolean-Method:[%s]", params.get(0)))
                        .append("Params:[");

                for (int i = 1; i < params.size(); i++) {
                    sb.append(params.get(i)).append(",");
                    if (params.get(i) != null) {
                        sb.append(params.get(i).getClass()).append(",");
                    }
                }
                sb.append("]");
                this.logger.debug(sb.toString());
            }
        }
    }


    /**
     * List elements become their `toString`, and a comma string is split into a fixed-size list,
     * which is fine because callers only read it. Java's `split` drops trailing empty segments, so
     * "1,2," yields ["1","2"]. Any other value becomes a single-element list.
     */
    private List<String> transforStrList(Object o) {
        List<String> resultList = new ArrayList<>();
        if (o instanceof List) {
            for (Object i : ((List) o)) {
                resultList.add(i.toString());
            }
        } else if (o instanceof String) {
            String os = o.toString();
            if (os.contains(",")) {
                resultList = Arrays.asList(os.split(","));
            } else {
                resultList.add(o.toString());
            }
        } else {
            resultList.add(o.toString());
        }
        return resultList;
    }

    public ELContext getContext() {
        return context;
    }

    /**
     * Must be set before `operation` for org-type checks to take the view from the left operand's
     * `OrgProp`.
     */
    public void setContext(ELContext context) {
        this.context = context;
    }

    //获取OrgProp中的orgFunc
    private String getOrgViewType(Long orgId) {
        String orgViewType = "01";
        if (getContext() != null && getContext() instanceof WFElContext) {
            IDataEntityProperty propertyType = ((WFElContext) getContext()).getExpLeftLastDynObjPropType();
            if (propertyType instanceof OrgProp) {
                OrgProp orgProp = (OrgProp) propertyType;
                String orgFunc = orgProp.getOrgFunc();
                //orgFunc为空时，根据组织是否具有"01"职能确定视图类型
                if (WfUtils.isEmpty(orgFunc)
                        && !OrgUnitServiceHelper.checkOrgFunction(orgId, "01")) {
                    orgFunc = "15";
                }
                if (WfUtils.isNotEmpty(orgFunc)) {
                    orgViewType = orgFunc;
                }
            }
        }
        return orgViewType;
    }

    //用户是否属于角色
    private boolean isUserBelongToRole(Object o1, Object o2) {
        // A single `Long` or `String` user gets one lookup. A list is converted to `Long` values
        // and checked in one batch call, and any other type gives false.
        boolean result = Boolean.FALSE;
        RoleEntityManager roleEntityManager = Context.getCommandContext().getRoleEntityManager();
        if ((o1 instanceof Long) || (o1 instanceof String)) {
            result = roleEntityManager.isUserBelongToRole(WfUtils.getLongValueFromObj(o1), WfUtils.getLongValueFromObj(o2));
        } else if (o1 instanceof List) {
            List<Object> r = (List) o1;
            List<Long> collect = r.stream().mapToLong(WfUtils::getLongValueFromObj).boxed().collect(Collectors.toList());
            result = roleEntityManager.isUsersBelongToRole(collect, WfUtils.getLongValueFromObj(o2));
        }
        return result;
    }

}
