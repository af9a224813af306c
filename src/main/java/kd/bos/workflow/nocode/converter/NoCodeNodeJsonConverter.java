/*
 * Converts a no-code designer node to a workflow-model node JSON and back, on top of the
 * superclass conversion. Name, documentation and diagram bounds map directly between the two
 * forms. No-code-only values are kept in the properties' extData under a "noCode_" prefix so the
 * reverse conversion can restore them. Subclasses use the protected helpers for two jobs: turning
 * a no-code participant object into a list of workflow participants and back, and building inbound
 * or outbound notification entries whose text becomes an expression.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.lang.Lang;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;

/**
 * 无代码节点模型json转化器
 *
 */
public class NoCodeNodeJsonConverter extends AbstractNoCodeJsonConverter {

    // 无代码属性加上noCode_前缀后存储到extData中
    protected static final String KEY_EXTENDED_DATA = "extData";
    /**
     * Second place getNoCodePropertyValue looks when extData has no matching key; nothing in this
     * class writes to it.
     */
    protected static final String KEY_NOCODE_DATA = "noCodeData";
    /**
     * Key template for extData entries: property "parentId" is stored as "noCode_parentId".
     */
    protected static final String KEY_NOCODEPROP_TPL = "noCode_%s";

    // 无代码参与者属性定义
    protected static final String KEY_PARTICIPANT_ID = "id";
    protected static final String KEY_PARTICIPANT_TYPE = "type";
    protected static final String KEY_PARTICIPANT_VALUE = "value";
    protected static final String KEY_PARTICIPANT_PROPERTY = "property";
    protected static final String KEY_PARTICIPANT_RELATIONTYPE = "relationType";
    protected static final String KEY_PARTICIPANT_REFERENCEPERSON = "referencePerson";
    protected static final String KEY_PARTICIPANT_REPORTTYPE = "reportType";
    protected static final String KEY_PARTICIPANT_PERSONRELATION = "personRelation";
    protected static final String KEY_PARTICIPANT_REFERENCEORG = "referenceOrg";
    protected static final String KEY_PARTICIPANT_ORGRELATION = "orgRelation";
    /**
     * getNoCodeParticipant formats this with an empty argument to get "ENTI_", which it strips
     * from reference ids.
     */
    protected static final String KEY_PARTICIPANT_ENTITYPREFIX = "ENTI_%s";
    /**
     * Each person-relation macro is wrapped with this, so macro m becomes referencePerson
     * "PROC_m".
     */
    protected static final String KEY_PARTICIPANT_PROCPREFIX = "PROC_%s";
    protected static final String KEY_PARTICIPANT_TYPE_PERSON = "person";
    protected static final String KEY_PARTICIPANT_TYPE_RELATION = "relation";
    protected static final String KEY_PARTICIPANT_RELATIONTYPE_ORG = "org";
    protected static final String KEY_PARTICIPANT_RELATIONTYPE_PERSON = "person";

    // 消息节点属性定义
    protected static final String KEY_INMSG = "inMsg";
    protected static final String KEY_OUTMSG = "outMsg";
    protected static final String KEY_MSG_ID = "id";
    protected static final String KEY_MSG_NOTIFY = "notify";
    protected static final String KEY_MSG_CONTENT = "content";
    protected static final String KEY_MSG_SENDEVT = "sendevt";
    protected static final String KEY_MSG_RECEIVER = "receiver";
    protected static final String KEY_MSG_NOTIFYTYPE = "notifytype";
    protected static final String KEY_MSG_MESSAGETYPE = "messagetype";

    /**
     * getOriginalContentKey upper-cases the field name into this template, so "content" becomes
     * "_CONTENT_".
     */
    protected static final String KEY_EXPRESSION_ORIGINALCONTENT_TPL = "_%s_";

    /**
     * Evaluates to "inMsg.receiver"; as an extData key its dot is turned into '#', giving
     * "noCode_inMsg#receiver".
     */
    protected static final String KEY_PROPERTY_INMSG_RECEIVER =
        KEY_INMSG + "." + KEY_MSG_RECEIVER;
    protected static final String KEY_PROPERTY_OUTMSG_RECEIVER =
        KEY_OUTMSG + "." + KEY_MSG_RECEIVER;

    @Override
    public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
        // The superclass result must already hold a "properties" object, which the steps below
        // fill in place.
        JSONObject workflowJson = super.convertToWorkflowJson(context, noCodeJson);
        // 位置信息
        JSONObject bounds = convertWorkflowBounds(noCodeJson);
        // convertWorkflowBounds returns an empty object unless both size and position exist, so
        // bounds are then left out entirely.
        if (!bounds.isEmpty()) {
            workflowJson.put("bounds", bounds);
        }

        JSONObject properties = workflowJson.getJSONObject("properties");
        // 名称
        String name = noCodeJson.getString("name");
        // Name and documentation are copied as they are, null included, into the properties.
        properties.put("name", name);
        // 说明
        String documentation = noCodeJson.getString("documentation");
        properties.put("documentation", documentation);
        // 父节点ID
        String parentId = noCodeJson.getString("parentId");
        // parentId is written on every call, so extData exists on every converted node even when
        // it has no parent.
        setNoCodePropertyValue(properties, "parentId", parentId);
        // 父节点ID集合
        Object parentIds = noCodeJson.get(NoCodeConverterConstants.PROPERTY_PARENTIDS);
        if (parentIds != null) {
            // parentIds and designerData are stored only when present, so an absent key stays
            // absent after the round trip.
            setNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_PARENTIDS, parentIds);
        }
        // 无代码前端设计数据
        Object designerData = noCodeJson.get(NoCodeConverterConstants.PROPERTY_DESIGNERDATA);
        if (designerData != null) {
            setNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_DESIGNERDATA, designerData);
        }

        return workflowJson;
    }

    // 转换BOS流程设计图节点位置信息
    private JSONObject convertWorkflowBounds(JSONObject noCodeJson) {
        JSONObject bounds = new JSONObject();
        JSONObject size = noCodeJson.getJSONObject(NoCodeConverterConstants.PROPERTY_SIZE);
        JSONObject position = noCodeJson.getJSONObject("position");
        // Position plus size becomes two corner points: x=100, y=50, width=200, height=80 gives
        // upperLeft (100,50) and lowerRight (300,130). A missing coordinate or dimension reads as
        // 0 through getDoubleValue.
        if (size != null && position != null) {
            double width = size.getDoubleValue(NoCodeConverterConstants.SIZE_WIDTH);
            double height = size.getDoubleValue(NoCodeConverterConstants.SIZE_HEIGHT);
            double x = position.getDoubleValue("x");
            double y = position.getDoubleValue("y");

            JSONObject upperLeft = new JSONObject();
            upperLeft.put("x", x);
            upperLeft.put("y", y);
            bounds.put("upperLeft", upperLeft);

            JSONObject lowerRight = new JSONObject();
            lowerRight.put("x", x + width);
            lowerRight.put("y", y + height);
            bounds.put("lowerRight", lowerRight);
        }

        return bounds;
    }

    /**
     * Reverse of convertToWorkflowJson: name and parentId are always put, while documentation,
     * parentIds, designerData and bounds are added only when found.
     */
    @Override
    public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
        JSONObject noCodeJson = super.convertToNoCodeJson(context, workflowJson);

        JSONObject properties = workflowJson.getJSONObject("properties");
        // 名称
        String name = properties.getString("name");
        noCodeJson.put("name", name);
        // 说明
        String documentation = properties.getString("documentation");
        // Documentation is skipped when null, unlike name, which is put even when null.
        if (documentation != null) {
            noCodeJson.put("documentation", documentation);
        }
        // 父节点ID
        String parentId = (String)getNoCodePropertyValue(properties, "parentId");
        // The cast assumes parentId was stored as a string, as convertToWorkflowJson writes it.
        noCodeJson.put("parentId", parentId);
        // 父节点ID集合
        Object parentIds = getNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_PARENTIDS);
        if (parentIds != null) {
            noCodeJson.put(NoCodeConverterConstants.PROPERTY_PARENTIDS, parentIds);
        }
        // 无代码前端设计数据
        Object designerData = getNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_DESIGNERDATA);
        if (designerData != null) {
            noCodeJson.put(NoCodeConverterConstants.PROPERTY_DESIGNERDATA, designerData);
        }

        JSONObject bounds = workflowJson.getJSONObject("bounds");
        // Bounds are optional in the workflow JSON; without them the node has no position or size.
        if (bounds != null) {
            convertBounds(noCodeJson, bounds);
        }

        return noCodeJson;
    }

    /**
     * Inverse of convertWorkflowBounds: upperLeft (100,50) and lowerRight (300,130) give position
     * (100,50) and size 200 by 80. Each object is tagged with its type constant, and nothing is
     * written unless both corners exist.
     */
    private void convertBounds(JSONObject noCodeJson, JSONObject bounds) {
        JSONObject upperLeft = bounds.getJSONObject("upperLeft");
        JSONObject lowerRight = bounds.getJSONObject("lowerRight");
        if (upperLeft == null || lowerRight == null) {
            return;
        }

        double ulX = upperLeft.getDoubleValue("x");
        double ulY = upperLeft.getDoubleValue("y");
        JSONObject position = new JSONObject();
        position.put("x", ulX);
        position.put("y", ulY);
        position.put(NoCodeConverterConstants.PROPERTY_TYPE, NoCodeConverterConstants.TYPE_POSITIONINFO);
        noCodeJson.put("position", position);

        double lrX = lowerRight.getDoubleValue("x");
        double lrY = lowerRight.getDoubleValue("y");
        JSONObject size = new JSONObject();
        size.put(NoCodeConverterConstants.SIZE_WIDTH, lrX - ulX);
        size.put(NoCodeConverterConstants.SIZE_HEIGHT, lrY - ulY);
        size.put(NoCodeConverterConstants.PROPERTY_TYPE, NoCodeConverterConstants.TYPE_SIZEINFO);
        noCodeJson.put(NoCodeConverterConstants.PROPERTY_SIZE, size);
    }

    /**
     * Tries three places in order. First extData under "noCode_" plus the path with dots turned
     * into '#'. Then extData under "noCode_" plus the path with its dots kept. Then noCodeData
     * under the '#' form without a prefix. For "inMsg.receiver" the tries are
     * "noCode_inMsg#receiver", "noCode_inMsg.receiver" and noCodeData "inMsg#receiver". Returns
     * null when none match or both containers are missing.
     */
    protected Object getNoCodePropertyValue(JSONObject properties, String property) {
        Object value = null;
        String oriProperty = property;
        // 属性路径中的.替换为#
        if (property.indexOf('.') > -1) {
            property = property.replace('.', '#');
        }

        String noCodeProperty = String.format(KEY_NOCODEPROP_TPL, property);
        JSONObject extData = properties.getJSONObject(KEY_EXTENDED_DATA);
        if (extData != null) {
            value = extData.get(noCodeProperty);
            if (value == null) {
                value = extData.get(String.format(KEY_NOCODEPROP_TPL, oriProperty));
            }
        }

        if (value == null) {
            JSONObject noCodeData = properties.getJSONObject(KEY_NOCODE_DATA);
            if (noCodeData != null) {
                value = noCodeData.get(property);
            }
        }

        return value;
    }

    /**
     * Always writes to extData, creating it on first use, and only under the '#' form of the key,
     * which is what getNoCodePropertyValue tries first.
     */
    protected void setNoCodePropertyValue(JSONObject properties, String property, Object value) {
        JSONObject extDataData = properties.getJSONObject(KEY_EXTENDED_DATA);
        if (extDataData == null) {
            extDataData = new JSONObject();
            properties.put(KEY_EXTENDED_DATA, extDataData);
        }

        // 属性路径中的.替换为#
        if (property.indexOf('.') > -1) {
            property = property.replace('.', '#');
        }

        String noCodeProperty = String.format(KEY_NOCODEPROP_TPL, property);
        extDataData.put(noCodeProperty, value);
    }

    /**
     * 无代码参与者json转流程模型参与者json
     * 
     * @param noCodeParticipants 无代码参与者json，仅支持json object格式
     * @param property 无代码属性名称
     * @return 流程模型参与者json
     */
    protected JSONArray createParticipantJson(Object noCodeParticipants, String property) {
        JSONArray participants = new JSONArray();

        if (noCodeParticipants instanceof JSONObject) {
            // Works on a serialise-and-reparse copy because the macro and fixed-org helpers remove
            // lists from their config objects; the caller's object keeps its lists.
            JSONObject noCodeParticipant = JSON.parseObject(((JSONObject)noCodeParticipants).toJSONString());
            // 固定用户
            JSONArray persons = noCodeParticipant.getJSONArray("person");
            if (persons != null && !persons.isEmpty()) {
                for (Object item : persons) {
                    // Person ids must be strings; each one becomes one participant of type
                    // "person".
                    String personId = (String)item;
                    participants.add(createPersonParticipantJson(personId, property));
                }
            }

            // 宏
            JSONObject personRelation = noCodeParticipant.getJSONObject("personRelation");
            if (personRelation != null && !personRelation.isEmpty()) {
                // The call order fixes the order of the output entries: oneself, indirect
                // superior, superior, equal, then subordinate.
                addPersonRelationMacroParticipants(participants, personRelation, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_ONESELF,
                    property);
                addPersonRelationMacroParticipants(participants, personRelation,
                    "indirectSuperior", property);
                addPersonRelationMacroParticipants(participants, personRelation, "superior",
                    property);
                addPersonRelationMacroParticipants(participants, personRelation, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_EQUAL,
                    property);
                addPersonRelationMacroParticipants(participants, personRelation, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_SUBORDINATE,
                    property);
            }

            // 固定组织
            JSONObject orgRelation = noCodeParticipant.getJSONObject("orgRelation");
            if (orgRelation != null && !orgRelation.isEmpty()) {
                // Org relations follow the person entries, in the order all, manager, then direct.
                addOrgRelationFixedOrgParticipants(participants, orgRelation, "all",
                    property);
                addOrgRelationFixedOrgParticipants(participants, orgRelation, "manager",
                    property);
                addOrgRelationFixedOrgParticipants(participants, orgRelation, NoCodeConverterConstants.PARTICIPANT_ORGRELATION_DIRECT,
                    property);
            }

            // 扩展数据
            String extParticipantJson = getExtendParticipantJsonString(noCodeParticipant, property);
            // This runs after the helpers above, so the packed relation objects no longer hold the
            // macro and fixed-org lists already turned into separate participants. At most one
            // NoCodeParticipant entry is added, carrying what is left as a JSON string.
            if (extParticipantJson != null) {
                JSONObject extendParticipant = new JSONObject();
                extendParticipant.put(KEY_PARTICIPANT_ID, BpmnDiffUtil.getListElementId("participant"));
                extendParticipant.put(KEY_PARTICIPANT_TYPE, "NoCodeParticipant");
                extendParticipant.put(KEY_PARTICIPANT_VALUE, extParticipantJson);
                extendParticipant.put(KEY_PARTICIPANT_PROPERTY, property);
                participants.add(extendParticipant);
            }
        } else {
            // Anything other than a JSON object, null included, yields an empty participant list
            // after this warning.
            log.warn(String.format("invalid value: %s, %s",
                noCodeParticipants != null ? noCodeParticipants.getClass() : "null", noCodeParticipants));
        }

        return participants;
    }

    /**
     * Returns null when personRelation, orgRelation and appRole are all missing or empty.
     * Otherwise it packs the three, plus the property name, as text shaped {"participant":{...}}.
     */
    private String getExtendParticipantJsonString(JSONObject noCodeParticipant, String property) {
        JSONObject personRelation = noCodeParticipant.getJSONObject("personRelation");
        JSONObject orgRelation = noCodeParticipant.getJSONObject("orgRelation");
        JSONArray appRole = noCodeParticipant.getJSONArray(NoCodeConverterConstants.PARTICIPANT_APPROLE);
        if ((personRelation == null || personRelation.isEmpty()) && (orgRelation == null || orgRelation.isEmpty())
            && (appRole == null || appRole.isEmpty())) {
            return null;
        } else {
            JSONObject data = new JSONObject();
            JSONObject participant = new JSONObject();
            participant.put(KEY_PARTICIPANT_PROPERTY, property);
            participant.put(KEY_PARTICIPANT_PERSONRELATION, personRelation);
            participant.put(KEY_PARTICIPANT_ORGRELATION, orgRelation);
            participant.put(NoCodeConverterConstants.PARTICIPANT_APPROLE, appRole);
            data.put("participant", participant);
            return data.toJSONString();
        }
    }

    /**
     * Takes the macros list out of the config for one relation type, removing it, and adds one
     * person-relation participant per macro with referencePerson "PROC_" plus the macro. A missing
     * config, a missing or empty list, or an unlisted relation type adds nothing.
     */
    private void addPersonRelationMacroParticipants(JSONArray participants, JSONObject personRelation,
        String relationType, String property) {
        JSONObject config = personRelation.getJSONObject(relationType);
        if (config == null) {
            return;
        }

        JSONArray macros = (JSONArray)config.remove(NoCodeConverterConstants.PARTICIPANT_PERSON_MACROS);
        if (macros != null && !macros.isEmpty()) {
            switch (relationType) {
                case NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_ONESELF:
                    for (Object macro : macros) {
                        participants.add(createPersonRelationSelfParticipantJson(String.format(KEY_PARTICIPANT_PROCPREFIX,
                            macro), property));
                    }
                    break;
                case "indirectSuperior":
                    for (Object macro : macros) {
                        participants
                            .add(createPersonRelationIndirectSuperiorParticipantJson(String.format(
                                KEY_PARTICIPANT_PROCPREFIX, macro), property));
                    }
                    break;
                case "superior":
                    for (Object macro : macros) {
                        participants
                            .add(createPersonRelationSuperiorParticipantJson(String.format(KEY_PARTICIPANT_PROCPREFIX,
                                macro), property));
                    }
                    break;
                case NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_EQUAL:
                    for (Object macro : macros) {
                        participants.add(createPersonRelationEqualParticipantJson(String.format(
                            KEY_PARTICIPANT_PROCPREFIX, macro), property));
                    }
                    break;
                case NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_SUBORDINATE:
                    for (Object macro : macros) {
                        participants
                            .add(createPersonRelationSubordinateParticipantJson(String.format(KEY_PARTICIPANT_PROCPREFIX,
                                macro), property));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 创建"自己"类型的宏参数json
     * 
     * @param property 无代码属性名称
     * @return 参与者json
     */
    protected JSONObject createPersonRelationSelfParticipantJson(String referencePerson, String property) {
        // The relation is looked up under the ONESELF key but written with the SELF value, which
        // is the value getNoCodeParticipant matches when it rebuilds the self list.
        return createPersonRelationParticipantJson(referencePerson, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_SELF, property);
    }

    private JSONObject createPersonRelationIndirectSuperiorParticipantJson(String referencePerson, String property) {
        return createPersonRelationParticipantJson(referencePerson, "indirectSuperior", property);
    }

    private JSONObject createPersonRelationSuperiorParticipantJson(String referencePerson, String property) {
        return createPersonRelationParticipantJson(referencePerson, "superior", property);
    }

    private JSONObject createPersonRelationEqualParticipantJson(String referencePerson, String property) {
        return createPersonRelationParticipantJson(referencePerson, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_EQUAL, property);
    }

    private JSONObject createPersonRelationSubordinateParticipantJson(String referencePerson, String property) {
        return createPersonRelationParticipantJson(referencePerson, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_SUBORDINATE, property);
    }

    /**
     * Shared builder for every person-relation entry. It sets type "relation", relationType
     * "person", the given reference and relation, and a report type fixed to "admin_org".
     */
    private JSONObject createPersonRelationParticipantJson(String referencePerson, String personRelation,
        String property) {
        JSONObject participant = new JSONObject();
        // Each entry gets its own id from BpmnDiffUtil.getListElementId, using the "participant"
        // prefix.
        participant.put(KEY_PARTICIPANT_ID, BpmnDiffUtil.getListElementId("participant"));
        participant.put(KEY_PARTICIPANT_TYPE, KEY_PARTICIPANT_TYPE_RELATION);
        participant.put(KEY_PARTICIPANT_RELATIONTYPE, KEY_PARTICIPANT_RELATIONTYPE_PERSON);
        participant.put(KEY_PARTICIPANT_REFERENCEPERSON, referencePerson);
        participant.put(KEY_PARTICIPANT_PERSONRELATION, personRelation);
        participant.put(KEY_PARTICIPANT_REPORTTYPE, "admin_org");
        participant.put(KEY_PARTICIPANT_PROPERTY, property);
        return participant;
    }

    /**
     * 获取参与者字段对应的存入extData字段中的key
     * 
     * @param property 参与者字段名
     * @return 参与者字段对应的存入extData字段中的key
     */
    protected String getParticipantSourceDataKey(String property) {
        // Dots become underscores: "inMsg.receiver" gives "inMsg_receiver_sourceData".
        // getNoCodePropertyValue then looks that up as "noCode_inMsg_receiver_sourceData".
        return String.format("%s_%s", property.replace(".", "_"), "sourceData");
    }

    /**
     * 流程模型参与者json转无代码参与者json
     * 
     * @param participants 流程模型参与者json列表
     * @param property 无代码属性名称
     * @return 无代码参与者json
     */
    protected Object getNoCodeParticipant(JSONArray participants, String property, JSONObject properties) {
        // A raw no-code value saved in extData under this property wins; the participant list is
        // decoded only when none was saved.
        Object noCodeParticipants = getNoCodePropertyValue(properties, property);
        if (noCodeParticipants != null) {
            return noCodeParticipants;
        }

        JSONArray persons = new JSONArray();

        // 宏 自己
        JSONArray selfPersons = new JSONArray();

        // 组织 该组织全员
        JSONArray orgAllPersons = new JSONArray();

        // Only three kinds are recovered: fixed persons, SELF person relations and "all" org
        // relations. Every other entry is dropped, and relation details beyond the reference id
        // are not carried back.
        for (Object item : participants) {
            JSONObject participant = (JSONObject)item;
            String type = participant.getString(KEY_PARTICIPANT_TYPE);
            String value = participant.getString(KEY_PARTICIPANT_VALUE);
            // An empty argument leaves just "ENTI_", which is stripped from reference ids below,
            // so "ENTI_x" becomes "x".
            String perfix = String.format(KEY_PARTICIPANT_ENTITYPREFIX, "");

            switch (type) {
                // 用户
                case KEY_PARTICIPANT_TYPE_PERSON:
                    // For a person entry the user id sits in value.
                    persons.add(value);
                    break;
                // 关系
                case KEY_PARTICIPANT_TYPE_RELATION:
                    String relationType = participant.getString(KEY_PARTICIPANT_RELATIONTYPE);
                    // 人员
                    if (KEY_PARTICIPANT_RELATIONTYPE_PERSON.equals(relationType)) {
                        String personRelation = participant.getString(KEY_PARTICIPANT_PERSONRELATION);
                        String referencePerson = participant.getString(KEY_PARTICIPANT_REFERENCEPERSON);
                        if (NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_SELF.equals(personRelation)) {
                            selfPersons.add(referencePerson.replace(perfix, ""));
                        }
                    }
                    // 组织
                    else if (KEY_PARTICIPANT_RELATIONTYPE_ORG.equals(relationType)) {
                        String orgRelation = participant.getString(KEY_PARTICIPANT_ORGRELATION);
                        String referenceOrg = participant.getString(KEY_PARTICIPANT_REFERENCEORG) != null
                            ? participant.getString(KEY_PARTICIPANT_REFERENCEORG) : value;
                        if ("all".equals(orgRelation)) {
                            // The org id is read from "referenceOrg", or from "value" where
                            // createOrgRelationParticipantJson writes it.
                            orgAllPersons.add(referenceOrg.replace(perfix, ""));
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        JSONObject noCodeParticipant = new JSONObject();
        // "person" is always present, possibly as an empty array; personRelation and orgRelation
        // appear only when something was recovered.
        noCodeParticipant.put("person", persons);

        if (!selfPersons.isEmpty()) {
            JSONObject personRelation = new JSONObject();
            personRelation.put(NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_SELF, selfPersons);
            noCodeParticipant.put("personRelation", personRelation);
        }

        if (!orgAllPersons.isEmpty()) {
            JSONObject orgRelation = new JSONObject();
            orgRelation.put("all", orgAllPersons);
            noCodeParticipant.put("orgRelation", orgRelation);
        }

        // The source data is read from its own extData key and put even when it is null.
        Object sourceData = getNoCodePropertyValue(properties, getParticipantSourceDataKey(property));
        noCodeParticipant.put(NoCodeConverterConstants.PROPERTY_SOURCEDATA, sourceData);

        return noCodeParticipant;
    }

    /**
     * Takes the fixed-org list out of the config for one relation type and adds one org
     * participant per entry. Ids pass through String.valueOf, so a numeric 42 becomes "42". A
     * missing config, an empty list or an unlisted type adds nothing.
     */
    private void addOrgRelationFixedOrgParticipants(JSONArray participants, JSONObject orgRelation, String relationType,
        String property) {
        JSONObject config = orgRelation.getJSONObject(relationType);
        if (config == null) {
            return;
        }

        JSONArray orgs = (JSONArray)config.remove(NoCodeConverterConstants.PARTICIPANT_FIXED_ORG);
        if (orgs != null && !orgs.isEmpty()) {
            switch (relationType) {
                case "all":
                    for (Object org : orgs) {
                        participants.add(createOrgRelationFixedOrgAllStaffParticipantJson(String.valueOf(org), property));
                    }
                    break;
                case "manager":
                    for (Object org : orgs) {
                        participants
                            .add(createOrgRelationFixedOrgManagerParticipantJson(String.valueOf(org), property));
                    }
                    break;
                case NoCodeConverterConstants.PARTICIPANT_ORGRELATION_DIRECT:
                    for (Object org : orgs) {
                        participants.add(createOrgRelationFixedOrgDirectParticipantJson(String.valueOf(org), property));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 创建固定用户类型参与者json
     * 
     * @param personId 用户ID
     * @param property 无代码属性名称
     * @return 用户参与者json
     */
    protected JSONObject createPersonParticipantJson(String personId, String property) {
        JSONObject participant = new JSONObject();
        participant.put(KEY_PARTICIPANT_ID, BpmnDiffUtil.getListElementId("participant"));
        participant.put(KEY_PARTICIPANT_TYPE, KEY_PARTICIPANT_TYPE_PERSON);
        participant.put(KEY_PARTICIPANT_VALUE, personId);
        participant.put(KEY_PARTICIPANT_PROPERTY, property);
        return participant;
    }

    private JSONObject createOrgRelationFixedOrgAllStaffParticipantJson(String orgId, String property) {
        return createOrgRelationParticipantJson(orgId, "all", property);
    }

    private JSONObject createOrgRelationFixedOrgManagerParticipantJson(String orgId, String property) {
        return createOrgRelationParticipantJson(orgId, "manager", property);
    }

    private JSONObject createOrgRelationFixedOrgDirectParticipantJson(String orgId, String property) {
        return createOrgRelationParticipantJson(orgId, NoCodeConverterConstants.PARTICIPANT_ORGRELATION_DIRECT, property);
    }

    /**
     * Org entries carry the org id in value rather than referenceOrg, which is why
     * getNoCodeParticipant falls back to value.
     */
    private JSONObject createOrgRelationParticipantJson(String orgId, String orgRelation, String property) {
        JSONObject participant = new JSONObject();
        participant.put(KEY_PARTICIPANT_ID, BpmnDiffUtil.getListElementId("participant"));
        participant.put(KEY_PARTICIPANT_TYPE, KEY_PARTICIPANT_TYPE_RELATION);
        participant.put(KEY_PARTICIPANT_RELATIONTYPE, KEY_PARTICIPANT_RELATIONTYPE_ORG);
        participant.put(KEY_PARTICIPANT_VALUE, orgId);
        participant.put(KEY_PARTICIPANT_ORGRELATION, orgRelation);
        participant.put(KEY_PARTICIPANT_PROPERTY, property);

        return participant;
    }

    /**
     * 获取参与者ID
     *
     * @param participants 参与者json列表
     * @return 参与者ID
     */
    protected String getParticipantId(JSONArray participants) {
        // Reads only the first entry's value; a null or empty list gives null.
        if (participants != null && !participants.isEmpty()) {
            JSONObject participant = participants.getJSONObject(0);
            return participant.getString(KEY_PARTICIPANT_VALUE);
        }

        return null;
    }

    /**
     * 创建进入消息通知json
     * 
     * @param noCodeJson 无代码json
     * @param msgContentKey 无代码消息内容字段名称
     * @param sendEvent 发送时机
     * @return 消息通知json
     */
    protected JSONObject createInMsgJson(JSONObject noCodeJson, String msgContentKey, String sendEvent) {
        return createMsgJson(noCodeJson, msgContentKey, sendEvent, true);
    }

    /**
     * 创建发出消息通知json
     * 
     * @param noCodeJson 无代码json
     * @param msgContentKey 无代码消息内容字段名称
     * @param sendEvent 发送时机
     * @return 消息通知json
     */
    protected JSONObject createOutMsgJson(JSONObject noCodeJson, String msgContentKey, String sendEvent) {
        return createMsgJson(noCodeJson, msgContentKey, sendEvent, false);
    }

    /**
     * Builds one notification entry whose id prefix is "inMsg" or "outMsg" depending on isInMsg.
     */
    private JSONObject createMsgJson(JSONObject noCodeJson, String msgContentKey, String sendEvent, boolean isInMsg) {
        JSONObject item = new JSONObject();

        item.put(KEY_MSG_ID, BpmnDiffUtil.getListElementId(isInMsg ? KEY_INMSG : KEY_OUTMSG));

        Object contentValue = noCodeJson.get(msgContentKey);
        boolean notify = true;
        String content = null;
        // If the field holds an object, content and check are read from it, and a missing check
        // reads as false, which turns notify off. Any other value is converted with String.valueOf
        // and notify stays true.
        if (contentValue instanceof JSONObject) {
            JSONObject contentInfo = (JSONObject)contentValue;
            content = contentInfo.getString(KEY_MSG_CONTENT);
            notify = contentInfo.getBooleanValue("check");
        } else {
            content = String.valueOf(contentValue);
        }

        item.put(KEY_MSG_NOTIFY, notify);

        // The raw text is kept under the original-content key, e.g. "_CONTENT_", so it can be
        // restored later. The expression form goes under "content" as a JSON string keyed by the
        // current language name.
        item.put(getOriginalContentKey(msgContentKey), content);

        JSONObject jsonContent = new JSONObject();
        jsonContent.put(Lang.get().name(), getContentExpression(content));
        item.put(KEY_MSG_CONTENT, jsonContent.toJSONString());

        // notifytype is read from the node itself, not from the content object.
        String notifyType = noCodeJson.getString(KEY_MSG_NOTIFYTYPE);
        item.put(KEY_MSG_NOTIFYTYPE, notifyType);

        item.put(KEY_MSG_SENDEVT, sendEvent);
        // Every entry built here is of message type "notify" and carries the send event given by
        // the caller.
        item.put(KEY_MSG_MESSAGETYPE, "notify");
        return item;
    }

    protected String getContentExpression(String content) {
        return getContentExpression(content, true);
    }

    protected String getContentExpression(String content, boolean substring) {
        content = String.format("%s%s", NoCodeConverterConstants.EXPRESSION_PREFIX, content);
        if (!substring) {
            return replaceDollarSymbol(content);
        }

        int index = content.indexOf("@@");
        if (index > -1) {
            return replaceDollarSymbol(content.substring(0, index));
        } else {
            return replaceDollarSymbol(content);
        }
    }

    /**
     * 获取消息内容字段对应的原始内容json中的key
     * 
     * @param contentProperty 无代码消息内容字段名
     * @return 消息内容字段对应的原始内容json中的key
     */
    protected String getOriginalContentKey(String contentProperty) {
        // Used both when writing the raw content and when reading it back, so both sides get the
        // same key for the same field name.
        return String.format(KEY_EXPRESSION_ORIGINALCONTENT_TPL, contentProperty.toUpperCase());
    }

    /**
     * The lazy match stops at the first closing brace, so "${proc.a}-${proc.b}" becomes
     * "{proc.a}-{proc.b}"; a dollar sign not followed by "{proc." stays.
     */
    private String replaceDollarSymbol(String content) {
        // ${proc.xxx} 替换为 {proc.xxx}
        return content.replaceAll("\\$(\\{proc\\..+?\\})", "$1");
    }

}
