/*
 * Builds a localized display string for each workflow participant from a template such as
 * {name}|{position}, filling each {key} placeholder in every supported language.
 * getParticipantDisplayValue picks the template: the caller's, else the configuration-center
 * value, else the default. parseParticipantDisplayValue then resolves position and department once
 * for all users and fills the template user by user through getExpress and getValue. Position and
 * department come first from the command context's per-user cache, then from the user service's
 * job rows; for users with several jobs, the rows are narrowed by the bill's reference
 * organization and its subordinates. A key that resolves to nothing or fails is removed from the
 * string.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.cmd.model.FindBillSubjectByEntityNumberCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;

/**
 * 审批流处理人显示规则解析
 */
public class ParticipantExpressionParsing {

    private static Log logger = LogFactory.getLog(ParticipantExpressionParsing.class);

    /**
     * Default template, used when neither the caller nor the configuration center supplies one;
     * only this template turns on the pipe trimming in removeUselessLine.
     */
    public static final String DEFULTFORMAT="{name}|{position}";
    public static final String POSTIONINFO = "postionInfo";
    /**
     * Serves three roles: the position placeholder, the user-service field requested in
     * getUserPresentJob, and the inner-map entry holding a user's position. The department uses
     * the literal "dpt" in the same three roles.
     */
    public static final String POSITION = "position";
    /**
     * Field in each user-service result that holds the list of job rows; each row is a map with
     * position, dpt and ispartjob.
     */
    public static final String ENTRYENTITY = "entryentity";

    public ParticipantExpressionParsing() {
        logger.debug("construction method");
    }

    /**
     * Returns the instance registered in TypesContainer under this class name, creating and
     * registering it on first use.
     */
    public static ParticipantExpressionParsing getParticipantExpressionParsing() {
        return (ParticipantExpressionParsing) TypesContainer.getOrRegisterSingletonInstance("kd.bos.workflow.engine.impl.calculator.ParticipantExpressionParsing");
    }


    /**
     * Returns display strings keyed by user id. A null or empty displayInfo falls back to a
     * configured or default template. Null entries in users are removed from the collection as a
     * side effect.
     */
    public Map<Long,ILocaleString> getParticipantDisplayValue(DynamicObjectCollection users, VariableScope execution, ILocaleString displayInfo,String entityNumber,String businessKey) {
        logger.debug("ParticipantExpressionParsing——————————start");
        logger.debug(String.format("first,displayInfo is %s;displayInfo string is %s", displayInfo, WfUtils.isEmpty(displayInfo) ? null : displayInfo.toString()));
        // Set only when the built-in default is used, so empty pipe segments are trimmed for the
        // default layout while configured templates are left untouched.
        Boolean isHandle = Boolean.FALSE;
        if (WfUtils.isEmpty(displayInfo)) {
            logger.debug("second displayInfo is null,The value can be the configuration center or the default value");
            logger.debug(String.format("third, configuration center,isDisplaySetting is %s;  WfConfigurationUtil.getDisplayInfo() is %s", WfConfigurationUtil.isDisplaySetting(), WfConfigurationUtil.getDisplayInfo()));
            // The configuration-center value is used only when display settings are enabled and
            // the value is non-empty; otherwise the default applies.
            if (WfConfigurationUtil.isDisplaySetting() && WfUtils.isNotEmpty(WfConfigurationUtil.getDisplayInfo())) {
                logger.debug("fourth,配置中心可用，使用配置中心");
                displayInfo = new LocaleString(WfConfigurationUtil.getDisplayInfo());
            } else {
                logger.debug("fourth,The configuration center is unavailable. Use the default value");
                displayInfo = new LocaleString(DEFULTFORMAT);
                isHandle = Boolean.TRUE;
            }
        }
        logger.debug(String.format("fifth,displayInfo Final value is %s", displayInfo.toString()));

        return parseParticipantDisplayValue(users, displayInfo,execution,isHandle,entityNumber,businessKey);
    }



    /**
     * Returns an empty map when users is null, empty or holds only null entries. Otherwise it
     * holds one entry per user, each with an extra "GLang" item equal to that entry's toString
     * value.
     */
    private Map<Long,ILocaleString> parseParticipantDisplayValue(DynamicObjectCollection users, ILocaleString express,VariableScope execution, Boolean isHandle,String entityNumber,String businessKey) {

        Map<Long,ILocaleString> resultMap = new HashMap<>();
        List<Long> userIds = getUserIds(users);
        if (userIds.isEmpty()){
            return resultMap;
        }
        //步骤：单据配置  -> 公式配置   -> 具体指中的参数规则 -> 取具体的值
        List<String> keys = ExpressionCalculatorUtil.getKeywords(express.getLocaleValue());
        Map<Long,Map<String,ILocaleString>> usersPositionAndDptMap = new HashMap<>();
        // Position and department lookups call the user and organization services, so they run
        // once for the whole list and only when the template names position or dpt.
        if (keys.contains(POSITION)||keys.contains("dpt")){
            usersPositionAndDptMap = getPostion(userIds,entityNumber,businessKey);
        }
        for(DynamicObject user : users) {
            Long userId = user.getLong("id");
            ILocaleString expressForUser = getExpress(express, execution, isHandle,usersPositionAndDptMap,keys,user,userId);
            expressForUser.put("GLang",expressForUser.toString());
            resultMap.put(userId,expressForUser);
        }

        return resultMap;

    }

    /**
     * Copies the template into every supported language, falling back to toString where a language
     * item is missing, then replaces each key in turn. Example with the default template, name
     * Alice and an empty position: "Alice|{position}" becomes "Alice|", and removeUselessLine
     * reduces it to "Alice".
     */
    private ILocaleString getExpress(ILocaleString express, VariableScope execution, Boolean isHandle, Map<Long, Map<String, ILocaleString>> usersPositionAndDptMap, List<String> keys, DynamicObject user, Long userId) {
        ILocaleString expressForUser = new LocaleString();
        for (Lang lang : WfUtils.getSupportLangs()) {
            expressForUser.put(lang.toString(),WfUtils.isEmpty(express.getItem(lang.toString())) ?express.toString() : express.getItem(lang.toString()));
        }
        for(String key :keys){
            if(WfUtils.isEmpty(key)){
                continue;
            }

            // Null for users absent from the position map. In that case the position and dpt keys
            // throw inside getValue, the exception reaches the catch block, and the placeholder is
            // dropped.
            Map<String,ILocaleString> positionAndDptMap = usersPositionAndDptMap.get(userId);

            try {
                ILocaleString value = getValue(execution, positionAndDptMap, key, user, userId);
                for (Lang lang: WfUtils.getSupportLangs()){
                    // A value lacking this language falls back to its toString; an empty result
                    // erases the placeholder instead of leaving {key} visible.
                    String langValue = WfUtils.isEmpty(value.getItem(lang.toString())) ? value.toString():value.getItem(lang.toString());
                    String expressLangValue = expressForUser.getItem(lang.toString());
                    if(WfUtils.isEmpty(expressLangValue) || WfUtils.isEmpty(expressLangValue)){
                       continue;
                    }
                    expressLangValue = WfUtils.isEmpty(langValue) ? expressLangValue.replace("{"+key+"}",""):expressLangValue.replace("{"+key+"}",langValue);
                    expressForUser.put(lang.toString(),expressLangValue);
                }
            } catch (Exception e) {
                for (Lang lang: WfUtils.getSupportLangs()){
                    if(WfUtils.isEmpty(expressForUser.getItem(lang.toString()))){
                        continue;
                    }
                    expressForUser.put(lang.toString(),expressForUser.getItem(lang.toString()).replace("{"+key+"}",""));
                }

                logger.warn("subjectParser key[" + key + "] error:" +WfUtils.getExceptionStacktrace(e));
            }

           // Trimming runs after each key rather than once at the end, so removeUselessLine sees
           // partly filled strings; with the default template this still keeps at most name and
           // position.
           for (Lang lang: WfUtils.getSupportLangs()) {
               String expressString = expressForUser.getItem(lang.toString());
               if(WfUtils.isEmpty(expressString)){
                   continue;
               }
               expressString = removeUselessLine(expressString,isHandle);
               expressForUser.put(lang.toString(),expressString);
           }
        }
        return expressForUser;
    }

    /**
     * Collects the ids of non-null users and removes null entries from the caller's collection
     * through the iterator, so the later loop in parseParticipantDisplayValue sees no nulls.
     */
    private List<Long> getUserIds(DynamicObjectCollection users) {
        List<Long> userIds = new ArrayList<>();
        if (users != null && !users.isEmpty()) {
            Iterator<DynamicObject> userIterator = users.iterator();

            while (userIterator.hasNext()) {
                DynamicObject user = userIterator.next();
                if (user == null) {
                    logger.debug(String.format("user is null,it's value:%s",user));
                    userIterator.remove();
                } else {
                    userIds.add(user.getLong("id"));
                }
            }
        }
        return userIds;
    }

    /**
     * Any key containing "mc" anywhere is evaluated as the bill model expression ${model.key}.
     * Other keys use the fixed cases, and unknown keys read the user object's property of that
     * name.
     */
    private ILocaleString getValue(VariableScope execution, Map<String, ILocaleString> positionAndDptMap, String key, DynamicObject user, Long userId) {
        ILocaleString value = new LocaleString();
        boolean isModelProp = key.contains("mc") ? true:false;
        if(isModelProp){
            String expressKey = "${model."+key.trim()+"}";
            //获取其他值
            Object val = ExpressionCalculatorUtil.parseValue(user,execution,expressKey,null,false);
            // A null result becomes an empty LocaleString, which getExpress turns into removal of
            // the placeholder.
            value = val == null ? new LocaleString():new LocaleString(val.toString());

        }else{
            switch (key) {
                case "name":
                    value = WfUtils.findUserName(userId);
                    break;
                case "nameWithoutNumber":
                    // Stays an empty LocaleString when the user has no name, so the placeholder is
                    // erased.
                    if(null!=user && WfUtils.isNotEmpty(user.getLocaleString("name"))){
                        value = user.getLocaleString("name");
                    }
                    break;
                case "position":
                    // Null when the map has no position entry, as for users with no job rows;
                    // getExpress then throws on it and removes the placeholder.
                    value = positionAndDptMap.get(POSITION);
                    break;
                case "dpt":
                    // Falls back to the name of the user's main organization when the map holds no
                    // department.
                    value = positionAndDptMap.get("dpt")==null?getMainDpt(userId):positionAndDptMap.get("dpt");
                    break;
                default:
                    value = new LocaleString(user.getString(key));
                    break;
            }
        }
        return value;
    }

    /**
     * Looks up the user's main organization id and reads the name of that bos_org record; returns
     * an empty LocaleString when no record or name is found.
     */
    private ILocaleString getMainDpt(Long userId) {
        ILocaleString expressOfBill = new LocaleString();
        long mainOrgId = UserServiceHelper.getUserMainOrgId(userId);

        QFilter qFilter = new QFilter("id", "=", mainOrgId);

        QFilter[] filters = {qFilter};
        DynamicObject mainOrg = BusinessDataServiceHelper.loadSingle("bos_org","name",filters);
        if(null!= mainOrg && WfUtils.isNotEmpty(mainOrg.getLocaleString("name"))){
            expressOfBill = mainOrg.getLocaleString("name");
        }
        return expressOfBill;
    }

    /**
     * Used only with the default template. It splits on | and keeps at most the first two
     * segments, dropping an empty first one. Examples: "|Manager" gives "Manager"; "Alice|" gives
     * "Alice" because split drops trailing empty segments; "a|b|c" gives "a|b".
     */
    private String removeUselessLine(String express,Boolean isHandle) {
        //如果是姓名{name}   单据字段 {mc_sdfghj}   ，姓名|职位|部门

        if(isHandle && WfUtils.isNotEmpty(express)){
            String[] expressArray = express.split("\\|");
            if(null == expressArray){
                return express;
            } else if(expressArray.length == 1){
                express = expressArray[0];
            }else if(expressArray.length > 1){
                express = WfUtils.isEmpty(expressArray[0]) ==true ? expressArray[1]:(expressArray[0]+"|" + expressArray[1]);
            }
        }

        return express;
    }

    /**
     * @Return Map<Long,Map<String,ILocaleString>>
     * Map<String,ILocaleString> 中放职位，部门
     * */
    private Map<Long,Map<String,ILocaleString>> getPostion(List<Long> userIds,String entityNumber,String businessKey){
        // The cache lookup in getUserPresentJobFormCache checks for a null context and then finds
        // nothing.
        CommandContext commandContext = Context.getCommandContext();
       return getUserPresentJob(userIds,entityNumber,commandContext,businessKey);

    }

    /**
     * @Return Map<Long,Map<String,ILocaleString>>
     * Map<String,ILocaleString> 中放职位，部门
     * */
    private Map<Long,Map<String,ILocaleString>> getUserPresentJob(List<Long> userIds,String entityNumber,CommandContext commandContext,String businessKey) {

        // Fills in the users cached in the command context and removes their ids from userIds, so
        // only uncached users are looked up below.
        Map<Long,Map<String,ILocaleString>> usersPresentJobMap = getUserPresentJobFormCache(userIds,commandContext);


        if (!userIds.isEmpty()) {

            logger.debug("这从commandContext中取不到了，要根据单据流程属性解析");

            // Loads each remaining user's job rows with position, department and part-time flag.
            List<Map<String,Object>> userInfoList = UserServiceHelper.get(userIds, (List)null,new String[]{POSITION, "dpt", "ispartjob"});
            Iterator<Map<String,Object>> userInfoIterator = userInfoList.iterator();
            while (userInfoIterator.hasNext()) {

                Map<String,Object> userInfo = userInfoIterator.next();
                if(null == userInfo){
                    continue;
                }
                List<Object> entryEntitys = userInfo.get(ENTRYENTITY) == null ? new ArrayList<>():((List)userInfo.get(ENTRYENTITY));
                for(Object entryEntity : entryEntitys){
                    Map<String,ILocaleString> userPositionAndDptMap = new HashMap<>(2);
                    Map<String,Object> entryentityMap = (Map<String,Object>)entryEntity;
                    // Only primary jobs are taken here, and when a user has several primary rows
                    // the last one wins. These entries are a baseline that
                    // getPositionByBillSubject may override.
                    if(!(Boolean)entryentityMap.get("ispartjob")){
                        ILocaleString position = (ILocaleString)entryentityMap.get(POSITION);
                        DynamicObject orgDynamicObject = (DynamicObject)entryentityMap.get("dpt");
                        ILocaleString dpt = orgDynamicObject.getLocaleString("name");
                        userPositionAndDptMap.put("dpt",dpt);
                        userPositionAndDptMap.put(POSITION, position);
                        logger.debug(String.format("Major job; position is %s;dpt is %s",position.toString(),dpt.toString()));
                        usersPresentJobMap.put((Long)userInfo.get("id"),userPositionAndDptMap);
                    }

                }

            }

            // putAll lets the reference-organization result replace the primary-job entry; a user
            // whose jobs all lie outside the reference organization gets an empty map there,
            // replacing the primary job.
            Map<Long,Map<String,ILocaleString>> userifnotmain =  getPositionByBillSubject( entityNumber, businessKey,userInfoList);
            usersPresentJobMap.putAll(userifnotmain);
        }
        return usersPresentJobMap;
    }

    /**
     * @Return Map<Long,Map<String,ILocaleString>>
     * Map<String,ILocaleString> 中放职位，部门
     * */
    private Map<Long,Map<String,ILocaleString>> getUserPresentJobFormCache(List<Long> userIds,CommandContext commandContext) {
        // A user enters the result only when the cached position is non-empty, and that id is then
        // removed from userIds. Users with no cache entry, or an empty cached position, stay in
        // userIds for the service lookup.
        Map<Long,Map<String,ILocaleString>> usersPresentJobMap = new HashMap<>(userIds.size());
        Iterator<Long> userIdsIterator = userIds.iterator();
        while(userIdsIterator.hasNext()){
            Long userId = userIdsIterator.next();
            Map<String,ILocaleString> userPresentJobMap = new HashMap<>(2);
            ILocaleString position = new LocaleString();
            ILocaleString dpt = new LocaleString();
            if(commandContext != null && commandContext.getUserPosoitionCache(userId)!=null){
                ParticipantPositionEntity positionEntity = commandContext.getUserPosoitionCache(userId);
                position = WfUtils.isEmpty(positionEntity.getUserPosition()) == true ? new LocaleString():positionEntity.getUserPosition();
                dpt = WfUtils.isEmpty(positionEntity.getDpt()) == true ? new LocaleString():positionEntity.getDpt();
            }

            if(WfUtils.isNotEmpty(position)){
                userPresentJobMap.put(POSITION,position);
                userPresentJobMap.put("dpt",dpt);
                usersPresentJobMap.put(userId,userPresentJobMap);
                userIdsIterator.remove();
            }
        }
        return usersPresentJobMap;
    }

    /**
     * @param entityNumber-单据类型
     * @param businessKey-单据id
     * @param userInfoList-通过UserServiceHelper取出来的用户信息
     *
     * @return Map<Long,Map<String,ILocaleString>> userId,Map<String,ILocaleString> 中放职位，部门
     * */
    private Map<Long,Map<String,ILocaleString>> getPositionByBillSubject(String entityNumber,String businessKey,List<Map<String,Object>> userInfoList){

        // Settles users with zero or one job row and removes them from userInfoList, so the loop
        // below handles only users with two or more rows.
        Map<Long,Map<String,ILocaleString>> usersPositionAndDptMap = getUserPositionInfo(userInfoList);
        List<Long> referOrgAllSubordinateOrgs = getReferOrgAllSubordinateOrgs(entityNumber,businessKey);
        // Without a reference organization, users with several jobs keep the primary-job entry
        // from getUserPresentJob.
        if(referOrgAllSubordinateOrgs == null || referOrgAllSubordinateOrgs.isEmpty()){
            logger.debug("referOrgAllSubordinateOrgs is null,get main");
            return usersPositionAndDptMap;
        }
        for (Map<String,Object> userInfo : userInfoList ) {
            Map<String,ILocaleString> userPositionAndDptMap = new HashMap<>(2);

                    List<Map<String,Object>>entryentityRows = (List<Map<String,Object>>)userInfo.get(ENTRYENTITY);
                    Iterator<Map<String,Object>> entryentityRowIterator =  entryentityRows.iterator();
                    List<Long> userDptIds = new ArrayList<>(entryentityRows.size());
                    Map<Long,Map<String,Object>> dptIdAndValueMap = new HashMap<>(entryentityRows.size());
                    while(entryentityRowIterator.hasNext()){
                        Map<String,Object> entryentityRow = entryentityRowIterator.next();
                        DynamicObject dptDynamicObject = (DynamicObject)entryentityRow.get("dpt");
                        Long userDptId = dptDynamicObject.getLong("id");
                        // Keeps only job rows whose department lies in the reference organization
                        // set, indexed by department id; for a repeated department id the map
                        // keeps the later row.
                        if(!referOrgAllSubordinateOrgs.contains(userDptId)){
                            continue;
                        }
                        userDptIds.add(userDptId);
                        dptIdAndValueMap.put(userDptId,entryentityRow);
                    }
            setUserPositionAndMap( usersPositionAndDptMap, userInfo, userPositionAndDptMap, userDptIds, dptIdAndValueMap);
        }

        return usersPositionAndDptMap;
    }


    /**
     * Decides one user's entry from the matching rows. No match stores an empty map; one match
     * stores that row. Several matches go through getOrgIdList and are used only when a single
     * highest-level department remains; otherwise nothing is stored and the primary-job entry
     * stays.
     */
    private void setUserPositionAndMap( Map<Long, Map<String, ILocaleString>> usersPositionAndDptMap, Map<String, Object> userInfo, Map<String, ILocaleString> userPositionAndDptMap, List<Long> userDptIds, Map<Long, Map<String, Object>> dptIdAndValueMap) {
        if(userDptIds.isEmpty()){
            // userDptIds is null,get main
            usersPositionAndDptMap.put((Long)userInfo.get("id"),userPositionAndDptMap);
            return;
        } else if(userDptIds.size()==1){
            ILocaleString position = (ILocaleString)dptIdAndValueMap.get(userDptIds.get(0)).get(POSITION);
            DynamicObject dptDynamicObject = (DynamicObject)dptIdAndValueMap.get(userDptIds.get(0)).get("dpt");
            ILocaleString dptName = dptDynamicObject.getLocaleString("name");
            userPositionAndDptMap.put(POSITION,position);
            userPositionAndDptMap.put("dpt",dptName);
            usersPositionAndDptMap.put((Long)userInfo.get("id"),userPositionAndDptMap);
            logger.debug(String.format("userDptIds only one,position is %s;dptName is %s",position.toString(),dptName.toString()));
            return;
        }else{
            // Example: matching departments at levels 3, 4 and 4 leave one id, and its row is
            // used; levels 3 and 3 leave two ids, so no entry is written.
            List<Long> orgIdList = getOrgIdList(userDptIds);
            if(orgIdList.size()==1){
                ILocaleString position = (ILocaleString)dptIdAndValueMap.get(orgIdList.get(0)).get(POSITION);
                DynamicObject dptDynamicObject = (DynamicObject)dptIdAndValueMap.get(orgIdList.get(0)).get("dpt");
                ILocaleString dptName = dptDynamicObject.getLocaleString("name");
                userPositionAndDptMap.put(POSITION,position);
                userPositionAndDptMap.put("dpt",dptName);
                usersPositionAndDptMap.put((Long)userInfo.get("id"),userPositionAndDptMap);
                logger.debug(String.format("There's only one left after we cut out the tissue,position is %s;dptName is %s",position.toString(),dptName.toString()));
                return;
            }
        }
    }

    /**
     * Users with no job rows get an empty map. Users with one row get that row's position and
     * department, even when it is part-time. Both kinds are removed from userInfoList through the
     * iterator, while null entries and users with several rows stay in the list.
     */
    private Map<Long, Map<String, ILocaleString>> getUserPositionInfo( List<Map<String,Object>> userInfoList) {
        Map<Long, Map<String, ILocaleString>> usersPositionAndDptMap = new HashMap<>();


        Iterator<Map<String,Object>> userInfoIterator = userInfoList.iterator();
        while (userInfoIterator.hasNext()) {
            Map<String,Object> userInfo = userInfoIterator.next();
            if(null == userInfo){
                continue;
            }
            ILocaleString position = null;
            Map<String,ILocaleString>  userPositionAndDptMap = new HashMap<>(2);
            List<Object>entryentity = (List<Object>)userInfo.get(ENTRYENTITY);
            if(entryentity==null || entryentity.isEmpty()){
                logger.debug("收集user职位信息时，发现职位和部门没有，返回个null");
                usersPositionAndDptMap.put((Long)userInfo.get("id"),userPositionAndDptMap);
                userInfoIterator.remove();
            }else if(entryentity.size() == 1){
                Map<String,ILocaleString> entryentityMap = (Map<String,ILocaleString>)entryentity.get(0);
                position = entryentityMap.get(POSITION);
                DynamicObject orgDynamicObject = (DynamicObject)entryentityMap.get("dpt");
                ILocaleString dpt = orgDynamicObject.getLocaleString("name");
                userPositionAndDptMap.put("dpt",dpt);
                userPositionAndDptMap.put(POSITION, position);
                usersPositionAndDptMap.put((Long)userInfo.get("id"),userPositionAndDptMap);
                userInfoIterator.remove();
            }

        }

        return usersPositionAndDptMap;
    }


    /**
     * Returns the departments that share the smallest level value found in bos_adminorg_structure
     * for the given ids under filter view = 1, relying on the ascending level sort.
     */
    public  List<Long> getOrgIdList(List<Long> userDptIds){

        List<Long> orgIdList = new ArrayList<>( );
        logger.debug("剔除掉和参照组织无关的人员任职部门后剩下多个，需要计算，部门值为："+userDptIds);
        QFilter filter1 = new QFilter("org", "in", userDptIds);
        QFilter filter2 = new QFilter("view", "=", 1L);

        QFilter[] filters = {filter1,filter2};// 过滤条件
        String sort = "level ASC";// 排序字段
        String selects = "org,level,longnumber";
        DynamicObject[] structureArray = BusinessDataServiceHelper.load("bos_adminorg_structure", selects, filters,sort);
        // An empty query result returns an empty list, so setUserPositionAndMap stores nothing for
        // the user.
        if(structureArray ==null || structureArray.length < 1){
            logger.debug("根据剔除后的多个部门iD，按照level倒叙查，查出来为空,返回position值为：空");
            return orgIdList;
        }
        // Zero marks that no row has been taken yet. The first row sets the level, rows at an
        // equal level are added, and the first larger level ends the scan.
        int level = 0;
        for(DynamicObject structureDynamicObject : structureArray){
            int tmp = structureDynamicObject.getInt("level");
            Long orgId = structureDynamicObject.getLong("org.id");
            if(level == 0){
                logger.debug("第一次进入查找，组织id为"+orgId);
                level = tmp;
                orgIdList.add(orgId);
            }else if(level == tmp){
                logger.debug("有相等的情况");
                orgIdList.add(orgId);
            }else if(level < tmp){
                logger.debug("找到下一级了，可以跳出了");
                break;
            }
        }
        return orgIdList;
    }


    /**
     * @param entityNumber-单据类型
     * @param businessKey-单据id
     *
     * @return List<Long> 参照组织及其所有下级组织的id
     * */
    private List<Long> getReferOrgAllSubordinateOrgs(String entityNumber,String businessKey){
        // Finds the bill subject configured for this entity and evaluates its reference
        // organization field on the bill identified by businessKey.
        CommandContext commandContext = Context.getCommandContext();
        FindBillSubjectByEntityNumberCmd findWfCmdByKeyCmd = new FindBillSubjectByEntityNumberCmd(entityNumber);
        BillSubjectModelEntity billSubjectByEntity = findWfCmdByKeyCmd.execute(commandContext);
        Object referOrganizationValue = null;
        if (billSubjectByEntity != null) {
                      //分析流程属性上的参照组织
            String referOrganization = billSubjectByEntity.getReferOrganization();
            // A failed evaluation is only logged; the value stays null, so the organization list
            // below stays empty.
            try {
                referOrganizationValue = ExpressionCalculatorUtil.getFieldValue(entityNumber, businessKey, referOrganization);

            } catch (Exception e) {
                logger.debug(String.format("ParticipantExpressionParsing.getReferOrgAllSubordinateOrgs:analysis referOrganization error:%s", WfUtils.getExceptionStacktrace(e)));
            }
            logger.debug(String.format("单据流程属性中的参照组织不是空，拿到那个值,参照组织字段值为：%s；真实值为:%s", billSubjectByEntity,referOrganizationValue));
        }
        List<Long> orgIds = new ArrayList<>();

        //获取分析参照组织字段值
        if( null != referOrganizationValue){
            logger.debug("计算出来的单据流程属性中的参照组织不是空,参照组织值为："+referOrganizationValue);
            // The field value may be a single id or a list of ids; any other type adds nothing.
            if(referOrganizationValue instanceof Long){
                Long referOrgId = (Long)referOrganizationValue;
                if(WfUtils.isNotEmpty(referOrgId)){
                    orgIds.add(referOrgId);
                }
                logger.debug(String.format("组织属于long,计算出来的参照组织为%s",orgIds));
            }else if(referOrganizationValue instanceof List){
                orgIds.addAll((List)referOrganizationValue);
                logger.debug(String.format("组织属于list,计算出来的参照组织为%s",orgIds));
            }
        }
        // Expands the ids to include all subordinate organizations. The caller treats a null or
        // empty result as having no reference organization.
        List<Long> referOrgAllSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("01", orgIds, true);

        return referOrgAllSubordinateOrgs;
    }
}
