/*
 * Builds the organization part of an address-procedure log message from multilingual templates.
 * getHead writes "{{...}}" segments describing the process's organization, its parent
 * organizations read from the bos_org entity, and how many alternative processes exist. Unless the
 * status is UNWANTED, it also adds an open-state segment and stores the collected organizations
 * back on the AddressProcedure. getContentList and getContentTips then format
 * per-alternative-process text, using type and start-condition messages from getModelTypeMsg and
 * getStartConditionMsg.
 */
package kd.bos.workflow.engine.impl.log.builder;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.pojo.AddressProcedure;
import kd.bos.workflow.engine.pojo.OrgInfo;
import kd.bos.workflow.engine.pojo.record.AlternativeProcess;

/**
 * <p>
 * 组织组件构建
 *
 */
public final class OrgComponentBuilder implements ComponentBuilder {


    @Override
    public StringBuilder getHead(AddressProcedure addressProcedure, OnlyMsgStatus only) {
        StringBuilder content = new StringBuilder();
        // Defaults used when no organization id is set, so the later add and setItemsOrgName calls
        // still receive values.
        OrgInfo mainOrgInfo = new OrgInfo();
        List<OrgInfo> orgNameByIds = new ArrayList<>(0);
        if (addressProcedure.getOrgId() == null) {
            //当前流程的组织未设置
            content.append("{{").append(AddressProcedureMultiLang.LANG_19.getDesc()).append(AddressProcedureMultiLang.LANG_37.getDesc());
        } else {
            //找到当前流程对应组织以及所在组织单元的组织
            mainOrgInfo = findOrgNameById(addressProcedure.getOrgId());
            // Parent organizations are fetched in one "in" query, and their order follows the
            // query result.
            orgNameByIds = findOrgNameByIds(addressProcedure.getParentOrgIds());
            // Each parent is rendered as 【name(number)】, so parents HQ/001 and East/002 become
            // 【HQ(001)】、【East(002)】 once joined at the next step.
            List<String> parentOrgNames = orgNameByIds.stream().map(item -> String.format("【%1$s(%2$s)】", item.getName(), item.getNumber()))
                    .collect(Collectors.toList());
            String join = Joiner.on("、").join(parentOrgNames);
            content.append("{{").append(AddressProcedureMultiLang.LANG_19.getDesc());
            content.append(String.format(AddressProcedureMultiLang.LANG_20.getDesc(), mainOrgInfo.getName() + "(" + mainOrgInfo.getNumber() + ")"));
            // With no parents found the joined text is blank and LANG_21 text takes its place;
            // otherwise the LANG_22 text is written before the list.
            if (StringUtils.isBlank(join)) {
                join = AddressProcedureMultiLang.LANG_21.getDesc();
            } else {
                content.append(AddressProcedureMultiLang.LANG_22.getDesc());
            }
            content.append(join).append("。").append("\n");
        }
        // Closes the first "{{" segment in both branches.
        content.append(AddressProcedureMultiLang.LANG_23.getDesc()).append("}}");

        // A null alternative list counts as empty, so the segment reports 0.
        List<AlternativeProcess> alternativeProcesses = Optional.ofNullable(addressProcedure.getAlternativeProcesses()).orElseGet(ArrayList::new);

        //取得了备选流程，构建当前流程存在几条备选流程
        content.append(String.format("{{" + AddressProcedureMultiLang.LANG_24.getDesc() + "}}",
                addressProcedure.getEntityNumber(),
                addressProcedure.getOperate(),
                addressProcedure.getOperate(),
                alternativeProcesses.size()));

        //参数构造此处判断，若是不需要构造全部的部分直接返回，准备构造后续部分
        if (OnlyMsgStatus.UNWANTED == only) {
            // Returning here also skips setItemsOrgName, so the procedure's item organizations
            // stay unset for UNWANTED.
            return content;
        }
        String open;
        // Any status other than TRUE, including null, reaches the else branch and uses LANG_17.
        if (OnlyMsgStatus.TRUE == only) {
            //构建全部组件 OPEN true
            open = AddressProcedureMultiLang.LANG_16.getDesc();
        } else {
            //构建部分 OPEN false
            open = AddressProcedureMultiLang.LANG_17.getDesc();
        }
        content.append(String.format("{{" + AddressProcedureMultiLang.LANG_25.getDesc() + "}}", open));

        //把流程所属组织一并加入上级组织列表
        orgNameByIds.add(mainOrgInfo);
        //添加流程所属组织的name&number
        addressProcedure.setItemsOrgName(orgNameByIds);

        return content;
    }


    private OrgInfo findOrgNameById(Long orgId) {
        QFilter qFilter = new QFilter("id", "=", orgId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org",
                "id,name,number", qFilter.toArray());
        return OrgInfo.from(dynamicObject);
    }

    private List<OrgInfo> findOrgNameByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection list = QueryServiceHelper.query("bos_org",
                "id,name,number", qFilter.toArray());
        return list.stream()
                .map(OrgInfo::from).collect(Collectors.toList());
    }


    /**
     * A null or empty input gives a new empty list.
     */
    @Override
    public List<String> getContentList(List<AlternativeProcess> list) {
        if (list == null || list.isEmpty()) {
            return new ArrayList<>(0);
        }
        return list.stream().map(item -> {
            String type = getModelTypeMsg(item.getProcessType());
            // The template gets, in order: organization name, process type, process name, start
            // rule and parsed condition. The start-condition status message is appended
            // afterwards.
            String format = String.format(AddressProcedureMultiLang.LANG_26.getDesc(),
                    item.getOrgName(),  //当前流程对应的组织的名称 ，
                    type,               //流程类型
                    item.getProcessName(), //流程的名称
                    item.getStartCondition(), //规则
                    item.getFormatParsedCondition()); //解析后的条件
            String result = getStartConditionMsg(item.getStartConditionStatus());
            format += result;
            return format;
        }).collect(Collectors.toList());

    }

    @Override
    public String getContentTips(AlternativeProcess item) {
        String type = getModelTypeMsg(item.getProcessType());
        // Without an organization name, the organization-free template is used instead.
        if (StringUtils.isEmpty(item.getOrgName())) {
            //当前流程没有配置企业组织的情况
            return getCommonContentTips(item);
        }
        return String.format(AddressProcedureMultiLang.LANG_27.getDesc(), item.getOrgName(), type, item.getProcessName(), item.getConditionShowText());
    }
    /**
     * LANG_9 takes the process type, process name and condition text, but no organization.
     */
    public String getCommonContentTips(AlternativeProcess item) {
        String type = getModelTypeMsg(item.getProcessType());
        return String.format(AddressProcedureMultiLang.LANG_9.getDesc(), type, item.getProcessName(), item.getConditionShowText());
    }
}
