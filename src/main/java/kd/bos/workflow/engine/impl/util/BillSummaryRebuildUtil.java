/*
 * Rebuilds the runtime form and entity metadata of mobile bill summary configurations.
 * rebuildAllMetadataOfBillSummaryCfg reads config header rows from the workflow database. It turns
 * each row into a wf_mbillsummary_cfg DynamicObject, loading names in every locale and the entry
 * rows through separate queries. Each object then goes to rebuildBillSummaryConfigRuntimeMeta.
 * That method calls buildMetadata, which takes the summary template's runtime metadata and gives
 * it the config's identity. buildMetadata fills the head and entry panels from the target bill's
 * fields, styled by the template's "tpl" default controls, and the form and entity metadata are
 * then written together.
 */
package kd.bos.workflow.engine.impl.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BillNoField;
import kd.bos.metadata.entity.businessfield.MaterielField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.workflow.engine.WfMultiLangUtils;

/**
 * 移动端单据概览元数据创建或更新工具
 */
public final class BillSummaryRebuildUtil {
    
    /**
     * Property names on the config object and its entry rows; several also serve as SQL column
     * aliases, so an alias and its constant must stay identical for the get calls on plain rows to
     * find the value.
     */
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String FNAME = "fname";
    private static final String FILEDNAME = "fieldname";
    private static final String ENTRYLOCATIONNAME = "entrylocationname";
    private static final String ENTRYENTITY = "entryentity";
    private static final String FIELDID = "fieldid";
    private static final String FIELDKEY = "fieldkey";
    private static final String ISHEADFIELD = "isheadfield";
    private static final String ENTRYLOCATION = "entrylocation";
    private static final String FIELDPERCENT = "fieldpercent";
    private static final String FONTCOLOR = "fontcolor";
    private static final String FONTSIZE = "fontsize";
    private static final String EDITABLE = "editable";
    private static final String STRETCH = "stretch";
    /**
     * Shared background colour for the outer entry panel, its inner panel, label and button, so
     * each entry block renders as one uniform strip.
     */
    private static final String COLORVALUE = "#F8F9FB";
    /**
     * The trailing spaces in SELECT and FROM are needed because the fragments are concatenated
     * directly with the column lists and table names.
     */
    private static final String SELECT = "SELECT ";
    private static final String FROM = "FROM ";
    
    /**
     * Only static members; instances are not meant to exist.
     */
    private BillSummaryRebuildUtil(){
        
    }
    
    
    /**
     * 重建所有移动端单据概览的运行时元数据，表单模板传递时重建该模板下的所有配置的元数据；
     * 移动端单据概览配置编码传递时重建该配置的元数据，优先响应参数summaryTplId。
     * @param summaryTplId 移动端单据概览配置的表单模板ID
     * @param billSummaryCfgNumber 移动端单据概览配置编码
     */
    public static void rebuildAllMetadataOfBillSummaryCfg(String summaryTplId, String billSummaryCfgNumber){
        // The name column fragment comes from WfMultiLangUtils and refers to aliases a and b,
        // which must match the aliases used in the FROM clause below.
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_mbillsummary_cfg", "a", "b", FNAME, FNAME, NAME);
        // The first placeholder binds the current language, so the LEFT JOIN keeps at most the
        // current-locale translation while still returning configs that have none; the WHERE
        // clause appended below supplies the second placeholder.
        String sql = new StringBuilder().append(SELECT).append("a.fid,a.fnumber,").append(nameSQL).append(",a.fstatus,a.fenable,a.fbilltype,a.fsummarytpl,a.fdefaultrows,a.fdefaultdatarows ")
                .append(FROM).append("t_wf_mbillsummarycfg a LEFT JOIN t_wf_mbillsummarycfg_l b on a.FID=b.FID and b.FLOCALEID=? ").toString();
        String lang = RequestContext.get().getLang().name();
        Object[] params;
        // summaryTplId takes precedence when both arguments are given; if both are blank, nothing
        // is queried or rebuilt.
        if(StringUtils.isNotBlank(summaryTplId)) {
            sql += "WHERE a.fsummarytpl= ?";
            // fsummarytpl is compared against the template number, so the template ID is first
            // converted to its number.
            String summaryTplnum = MetadataDao.getNumberById(summaryTplId);
            params = new Object[]{lang, summaryTplnum};
        } else {
            if(StringUtils.isNotBlank(billSummaryCfgNumber)){
                sql += "WHERE a.fnumber= ?";
                params = new Object[]{lang, billSummaryCfgNumber};
            } else {
                return;
            }
        }

        List<DynamicObject> billSummaryConfigObjects = new ArrayList<>();
        // Rows are only collected inside this try block, and the rebuild loop runs after it, so no
        // metadata read or write happens while this DataSet is still open.
        try (DataSet ds = DB.queryDataSet("rebuildAllMetadataOfBillSummaryCfg", DBRoute.workflow, sql, params)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("wf_mbillsummary_cfg");
                Row row = iter.next();
                newDynamicObject.set(NUMBER, row.get("fnumber"));
                // The name is rebuilt from all locales by getNameValue, not from the single
                // current-language column of this query, so the stored metadata gets every
                // translation.
                newDynamicObject.set(NAME, getNameValue(row.get("fid")));
                newDynamicObject.set("status", row.get("fstatus"));
                newDynamicObject.set("enable", row.get("fenable"));
                newDynamicObject.set("billtype_Id", row.get("fbilltype"));
                // summarytplnum keeps the template number; buildMetadata resolves it back to a
                // form ID.
                newDynamicObject.set("summarytplnum", row.get("fsummarytpl"));
                newDynamicObject.set("defaultrows", row.get("fdefaultrows"));
                newDynamicObject.set("defaultdatarows", row.get("fdefaultdatarows"));
                String fid = row.getString("fid");
                // Fills entryentity of this object with the config's field rows before it is
                // queued for rebuilding.
                getEntryEntityDatas(newDynamicObject, fid);
                billSummaryConfigObjects.add(newDynamicObject);
            }
        } 
        
        if(CollectionUtil.isNotEmpty(billSummaryConfigObjects)) {
            for(DynamicObject billSummmaryConfigObject : billSummaryConfigObjects) {
                rebuildBillSummaryConfigRuntimeMeta(billSummmaryConfigObject);
            }
        }
    }
    
    /**
     * 获得多语言名称
     */
    private static Object getNameValue (Object id){
        // No locale filter here, so there is one row per translation; a config without
        // translations still yields one row with null locale and name.
        String sql = "SELECT a.fid,b.flocaleid,b.fname FROM t_wf_mbillsummarycfg a LEFT JOIN t_wf_mbillsummarycfg_l b on a.FID=b.FID where a.fid=? ";
        Object[] params = new Object[]{id};
        Map<String, String> map = new HashMap<String, String>();
        try (DataSet ds = DB.queryDataSet("getNameValue", DBRoute.workflow, sql, params)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                    Row row = iter.next();
                    String namestr = row.getString("fname");
                    String locale = row.getString("flocaleid");
                    // If two rows carry the same locale, the later one overwrites the earlier.
                    map.put(locale, namestr);
            }
        } 
        // Maps locale to name, e.g. {zh_CN -> 名称, en_US -> Name}, into a LocaleString.
        return LocaleString.fromMap(map);
    }
    
    /**
     * 查询移动端单据概览的配置分录数据
     */
    private static void getEntryEntityDatas(DynamicObject newDynamicObject,String fid){
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNumber = "wf_mbillsummary_cfg";
        // Two multilingual fragments, aliased fieldname and entrylocationname, built against the
        // same a and b aliases as the FROM clause.
        String fieldNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "ffieldname", FILEDNAME, FILEDNAME);
        String entryLocationNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fentrylocationname", ENTRYLOCATIONNAME, ENTRYLOCATIONNAME);
        // Every column alias equals a property key read below (ffieldpercen becomes fieldpercent),
        // because toPlainDynamicObjectCollection exposes columns under their aliases.
        String sql = new StringBuilder().append(SELECT).append("a.fentryid entryid,a.ffieldid fieldid,a.ffieldkey fieldkey,").append(fieldNameSQL)
                .append(",a.ffieldtype fieldtype,a.fisheadfield isheadfield,a.fisdefaultshow isdefaultshow,a.fentrylocation entrylocation,a.fentrylocationid entrylocationid,").append(entryLocationNameSQL)
                .append(",a.feditable editable,a.ffieldpercen fieldpercent,a.ffontcolor fontcolor,a.ffontsize fontsize ").append(FROM)
                .append("t_wf_mbillsumarycfgentry a LEFT JOIN t_wf_mbillsumarycfgentry_l b on a.FENTRYID=b.FENTRYID and b.FLOCALEID=? WHERE a.fid = ?").toString();
        String lang = RequestContext.get().getLang().name();
        // fid arrives as a string from the header row and is parsed to long for the numeric entry
        // foreign key; the language again binds the join's locale placeholder.
        Object[] params = new Object[]{lang, Long.parseLong(fid)};
        
        // Rows are created from the entry collection's own type, so each new row has exactly the
        // entry schema of wf_mbillsummary_cfg.
        DynamicObjectCollection newRets = newDynamicObject.getDynamicObjectCollection(ENTRYENTITY);
        DynamicObjectType dynamicObjectType = newRets.getDynamicObjectType();
        
        try (DataSet ds = DB.queryDataSet("getEntryEntityDatas", DBRoute.workflow, sql, params)) {
            DynamicObjectCollection rets = ORM.create().toPlainDynamicObjectCollection(ds);
            for( DynamicObject dynamicObject : rets){
                // A fresh row per result row; the plain query rows are not added directly because
                // their type differs from the entry type.
                DynamicObject tempDynamicObject = (DynamicObject) dynamicObjectType.createInstance();
                //初始化非多语言字段
                tempDynamicObject.set(FIELDID, dynamicObject.get(FIELDID));
                tempDynamicObject.set(FIELDKEY, dynamicObject.get(FIELDKEY));
                tempDynamicObject.set("fieldtype", dynamicObject.get("fieldtype"));
                tempDynamicObject.set(ISHEADFIELD, dynamicObject.get(ISHEADFIELD));
                tempDynamicObject.set(EDITABLE, dynamicObject.get(EDITABLE));
                tempDynamicObject.set("isdefaultshow", dynamicObject.get("isdefaultshow"));
                tempDynamicObject.set("entrylocationid", dynamicObject.get("entrylocationid"));
                tempDynamicObject.set(ENTRYLOCATION, dynamicObject.get(ENTRYLOCATION));
                tempDynamicObject.set(FIELDPERCENT, dynamicObject.get(FIELDPERCENT));
                tempDynamicObject.set(FONTCOLOR, dynamicObject.get(FONTCOLOR));
                tempDynamicObject.set(FONTSIZE, dynamicObject.get(FONTSIZE));
                
                //循环值集多语言字段并赋值
                List<Object> list = getFieldNameValue(dynamicObject.get("entryid"));
                tempDynamicObject.set(FILEDNAME, list.get(0));
                tempDynamicObject.set(ENTRYLOCATIONNAME, list.get(1));
                
                // Rows are appended to the collection obtained from newDynamicObject, in query
                // order; createMeta later iterates them in this order.
                newRets.add(tempDynamicObject);
            }
            newDynamicObject.set(ENTRYENTITY, newRets);
        } 
    }
    /**
     * 获得分录表多语言字段并循环赋值
     */
    private static List<Object> getFieldNameValue(Object id){
        // Always returns exactly two LocaleStrings, field name then entry location name; the
        // caller relies on this order.
        List<Object> list = new ArrayList<Object>();
        String sql = "SELECT b.ffieldname fieldname,b.fentrylocationname entrylocationname,b.flocaleid localeid FROM t_wf_mbillsumarycfgentry_l b WHERE b.FENTRYID = ?";
        Map<String, String> fieldNameMap = new HashMap<String, String>();
        Map<String, String> entryLocationNameMap = new HashMap<String, String>();
        Object[] params = new Object[]{id};

        try (DataSet ds = DB.queryDataSet("getFieldNameValue", DBRoute.workflow, sql, params)) {
            DynamicObjectCollection rets = ORM.create().toPlainDynamicObjectCollection(ds);
            for(DynamicObject dynamicObject : rets){
                String locale = dynamicObject.getString("localeid");
                String fieldNameStr = dynamicObject.getString(FILEDNAME);
                String entryLocationNameStr = dynamicObject.getString(ENTRYLOCATIONNAME);
                
                // Both maps get the same locale key per row; a later row with the same locale
                // overwrites the earlier values.
                fieldNameMap.put(locale, fieldNameStr);
                entryLocationNameMap.put(locale, entryLocationNameStr);
            }
        } 
        list.add(LocaleString.fromMap(fieldNameMap));
        list.add(LocaleString.fromMap(entryLocationNameMap));
        return list;
    }
    
    /**
     * Reads the summary template's runtime form and entity metadata, rekeys both to the lowercased
     * config number, and fills them with one control and one field per config entry whose field
     * still exists on the bill. Returns the form metadata with the entity bound to it.
     */
    public static AbstractMetadata buildMetadata(DynamicObject mobileConfig)  {
        String summaryTpl = mobileConfig.getString("summarytplnum");
        String partentId = MetadataDao.getIdByNumber(summaryTpl, MetaCategory.Form);
        // The lowercased number becomes the key of both form and entity and is the lookup value
        // for an existing ID, e.g. config number WF_SUM01 gives key wf_sum01.
        String summaryNumber = mobileConfig.getString(NUMBER).toLowerCase();
        FormMetadata formMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(partentId, MetaCategory.Form);
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(partentId, MetaCategory.Entity);
        // Binding lets rebuildBillSummaryConfigRuntimeMeta obtain the entity metadata back from
        // the returned form.
        formMetadata.bindEntityMetadata(entityMetadata);
        //通过编号加载已存在的元数据Id,便于覆盖已生成的元数据
        String metaId = getRuntimeMetadataIdByNumber(summaryNumber);
        if(metaId == null){
            metaId = DBServiceHelper.genStringId();
        }
        // Form, entity and the form's entity link all share one ID, either reused or newly
        // generated.
        formMetadata.setId(metaId);
        entityMetadata.setId(metaId);
        formMetadata.setEntityId(metaId);
        // The config's OrmLocaleValue name is copied into a plain LocaleString shared by form and
        // entity.
        LocaleString name = LocaleString.fromMap(mobileConfig.getLocaleString(NAME));
        formMetadata.setName(name);
        entityMetadata.setName(name);
        formMetadata.setKey(summaryNumber);
        entityMetadata.setKey(summaryNumber);
        // The template becomes the parent, and its ID plus a fixed metadata ID are appended to the
        // inherited comma-separated path.
        formMetadata.setParentId(partentId);
        entityMetadata.setParentId(partentId);
        formMetadata.setInheritPath(formMetadata.getInheritPath() + ',' + partentId + ',' + "/Y1PEU0BGY8S");
        entityMetadata.setInheritPath(entityMetadata.getInheritPath() + ',' + partentId + ',' + "/Y1PEU0BGY8S");
        
        // The head panel is looked up by a fixed control ID in the template; if absent, a column
        // panel keyed flex_bill_head is created with the form ID as parent.
        FlexPanelAp uiHeadMeta = (FlexPanelAp) formMetadata.getItem("Y6qV0PTOrG");
        if(uiHeadMeta == null){
            //单据头 page_head Y6qV0PTOrG
            uiHeadMeta = createFlexContainter(formMetadata.getId(),"bill_head",ResManager.loadKDString("单据头", "WorkflowServiceImpl_15", "bos-wf-engine", new Object[0]));
        }
        FlexPanelAp uiContainerMeta = (FlexPanelAp) formMetadata.getItem("rj752Awy6l");
        if(uiContainerMeta == null){
            //单据体 page_entity rj752Awy6l
            uiContainerMeta = createFlexContainter(formMetadata.getId(),"bill_entity",ResManager.loadKDString("单据体", "WorkflowServiceImpl_16", "bos-wf-engine", new Object[0]));
        }
        
        //把模版中的默认属性放到map中
        Map<String, Map<String,Object>> map = initDefaultFields(formMetadata, entityMetadata);
        Map<String, EntityItem<?>> entityItems = new HashMap<>();
        // createMeta appends controls into both panels' item lists and collects the bill fields
        // into entityItems keyed by field ID.
        createMeta(mobileConfig,uiHeadMeta,uiContainerMeta,entityItems,map);
        // The panels' children are copied into the form's flat item list, and the index is rebuilt
        // after the additions.
        formMetadata.getItems().addAll(uiHeadMeta.getItems());
        formMetadata.getItems().addAll(uiContainerMeta.getItems());
        formMetadata.createIndex(true);
        
        // Added from a HashMap, so entity item order does not follow config order; entries sharing
        // a field ID keep only the last field.
        entityMetadata.getItems().addAll(entityItems.values());
        entityMetadata.createIndex(true);
        return formMetadata;
    }
    
    /**
     * 创建FlexPanel布局控件
     */
    private static FlexPanelAp createFlexContainter(String id, String flexId, String flexName){
        // Builds a growing column panel that stretches its children, keyed "flex_" + flexId (e.g.
        // flex_bill_entity) and parented to the given form ID.
        FlexPanelAp flexPanelAp=new FlexPanelAp();
        flexPanelAp.setId(DBServiceHelper.genStringId());
        flexPanelAp.setKey("flex_"+flexId);
        // The localized panel name is inserted into the localized "Flex面板_%s" pattern.
        flexPanelAp.setName(new LocaleString(String.format(ResManager.loadKDString("Flex面板_%s", "WorkflowServiceImpl_17", "bos-wf-engine", new Object[0]),flexName)));
        flexPanelAp.setGrow(1);
        flexPanelAp.setDirection("column");
        flexPanelAp.setAlignItems(STRETCH);
        flexPanelAp.setParentId(id);
        return flexPanelAp;
    }
    
    /**
     * 通过编码加载已存在的运行时元数据Id，不存在时返回null.
     */
    private static String getRuntimeMetadataIdByNumber(String number){
        String sql = String.format("select FID from %s where FNUMBER = ? ", (Object[]) new String[]{"T_META_FORM"});
        // Type 12 is java.sql.Types.VARCHAR; the number is bound to the single positional
        // placeholder.
        SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FNUMBER", 12, (Object) number)};
        ResultSetHandler<String> action = new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                // Only the first matching FID is returned; no row gives null, which makes
                // buildMetadata generate a new ID.
                if(rs.next()){
                    return rs.getString("FID");
                }
                return null;
            }
        };
        return DB.query(DBRoute.meta, sql, params,action);
    }
    
    /**
     * 初始化移动端单据概览模板的默认属性
     */
    private static Map<String, Map<String,Object>> initDefaultFields(FormMetadata formMetadata, EntityMetadata entityMetadata){
        // Only entity items whose key starts with "tpl" are collected; two such items of the same
        // class leave only the later one in the map.
        Map<String, Map<String, Object>> initDefaultFields = new HashMap<>();
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        for(int i = 0; i < entityItems.size(); i++){
            EntityItem<?> controlAp = entityItems.get(i);
            if(controlAp.getKey().startsWith("tpl")){
                Map<String, Object> map = new HashMap<>();
                // The form control is found by the entity item's ID, which relies on the template
                // giving a field and its control the same ID.
                map.put("formmeta", formMetadata.getItem(controlAp.getId()));
                map.put("entitymeta", controlAp);
                String controlType = controlAp.getClass().getSimpleName();
                initDefaultFields.put(controlType,map);
            }
        }
        return initDefaultFields;
    }
    
    /**
     * 创建移动端单据概览配置的运行时元数据
     */
    private static void createMeta(DynamicObject mobileConfig,FlexPanelAp uiHeadMeta,FlexPanelAp uiContainerMeta,Map<String, EntityItem<?>> entityItems,Map<String, Map<String, Object>> map){
        // billtype_Id holds the bill's entity number, which is resolved to its ID to read the
        // bill's runtime entity and form metadata.
        String entityNum = mobileConfig.getString("billtype_Id");
        MetadataReader reader = new MetadataReader();
        String entityId = reader.loadIdByNumber(entityNum, MetaCategory.Entity);
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        FormMetadata formMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
        //得到单据实体的元数据
        Map<String, EntityItem<?>> mapItems = getItems(entityMetadata);
        //已生成布局的单据体位置
        List<String> flexAps = new ArrayList<>();
        DynamicObjectCollection cfgEntries = mobileConfig.getDynamicObjectCollection(ENTRYENTITY);
        // Holds the field taken over from the template control by copyProperties; null when no
        // template applied.
        Field<?> fieldCopy = null;
        for(int i = 0; i < cfgEntries.size();i++){
            DynamicObject object = cfgEntries.get(i);
            String fieldkey = object.getString(FIELDKEY);
            String fieldId = object.getString(FIELDID);
            OrmLocaleValue fieldNames = (OrmLocaleValue)object.getLocaleString(FILEDNAME);            
            LocaleString fieldName = LocaleString.fromMap(fieldNames);
            //字段可能存在被删除的情况
            EntityItem<?> entity = mapItems.get(fieldkey);
            if(entity instanceof Field){
                // The bill's own field object is modified in place below (mandatory flag, ID, key,
                // name, column name) and then stored in entityItems.
                Field<?> field = (Field<?>) entity;
                FieldAp fieldAp = new FieldAp();
                //BillNoField、MaterielField用文本控件的样式
                if((entity instanceof BillNoField || entity instanceof MaterielField) && map.get("TextField") != null){
                    field.setMustInput(false);
                    copyProperties(fieldAp, map.get("TextField"));
                } else {
                    // Other fields use the template of the same class; without one, non-attachment
                    // fields get a 30% label, right-aligned label and left-aligned value, and
                    // attachments get no defaults.
                    String controlType = entity.getClass().getSimpleName();
                    if(map.get(controlType) != null){
                        //直接能取到对应控件
                        copyProperties(fieldAp, map.get(controlType));
                    } else if (!"AttachmentField".equals(controlType)){
                        fieldAp.setLabelWidth(new LocaleString("30%"));
                        fieldAp.setTextAlign("right");
                        fieldAp.setFieldTextAlign("left");
                    }
                }   
                //从单据表单的控件继承显示格式属性
                if(formMetadata != null){
                    ControlAp<?> formItem = formMetadata.getItem(fieldId);
                    if(formItem instanceof FieldAp || formItem instanceof EntryFieldAp){
                        fieldAp.setNoDisplayScaleZero(((FieldAp)formItem).isNoDisplayScaleZero());
                        fieldAp.setDisplayFormatString(((FieldAp)formItem).getDisplayFormatString());
                    }
                }
                field.setId(entity.getId());
                field.setKey(entity.getKey());
                field.setName(fieldName);
                //清空字段对应的数据库字段名
                field.setFieldName("");
                // Read before setField below replaces it, so fieldCopy is still the template's
                // field; its multi-line flag is carried onto the bill field.
                fieldCopy = fieldAp.getField();
                if(fieldCopy instanceof MuliLangTextField){
                    ((MuliLangTextField)field).setMutiLine(((MuliLangTextField)fieldCopy).isMutiLine());
                }
                // The control reuses the bill field's ID and key, so the summary's control IDs
                // equal the bill's field IDs.
                fieldAp.setId(fieldId);
                fieldAp.setKey(fieldkey);
                fieldAp.setName(fieldName);
                fieldAp.setField(field);
                fieldAp.setFieldId(fieldId);
                // Clears any visibility copied from the template.
                fieldAp.setVisible(null);
                // Config values override template values: label width when non-blank, colour when
                // non-blank, font size only when not 0.
                if(StringUtils.isNotBlank(object.getString(FIELDPERCENT))){
                    //标签宽度
                    fieldAp.setLabelWidth(new LocaleString(object.getString(FIELDPERCENT)));
                }
                if(StringUtils.isNotBlank(object.getString(FONTCOLOR))){
                    //标签字体颜色
                    fieldAp.setForeColor(object.getString(FONTCOLOR));
                }
                if(object.getInt(FONTSIZE) != 0){
                    //标签字体大小
                    fieldAp.setFontSize(object.getInt(FONTSIZE));
                }
                // Editable fields are locked only in view state and shown in blue; others are
                // locked in edit, new and view states, overriding the template's lock.
                if(object.getBoolean(EDITABLE)){
                    //字段可编辑性
                    fieldAp.setLock("view");
                    fieldAp.setForeColor("#4598f0");
                } else {
                    fieldAp.setLock("edit,new,view");
                }
                // Every field, head or entry, is placed in the head panel; entry fields
                // additionally trigger a navigation block in the container panel.
                fieldAp.setParentId(uiHeadMeta.getId());
                uiHeadMeta.getItems().add(fieldAp);
                //非单据头字段按所属单据体生成入口布局
                if(!object.getBoolean(ISHEADFIELD)) {
                    String entryKey = object.getString(ENTRYLOCATION);
                    OrmLocaleValue entryLocationName = (OrmLocaleValue)object.getLocaleString(ENTRYLOCATIONNAME);
                    // The block label uses the location name of the first configured field of that
                    // entry location.
                    LocaleString entryName = LocaleString.fromMap(entryLocationName);
                    //该单据体未生成flex_panel则生成
                    if(!flexAps.contains(entryKey)){
                        flexAps.add(entryKey);
                        // 布局
                        FlexPanelAp flexPanelAp = new FlexPanelAp();
                        flexPanelAp.setId(DBServiceHelper.genStringId());
                        flexPanelAp.setKey("flex_" + entryKey);
                        flexPanelAp.setGrow(1);
                        flexPanelAp.setDirection("row");
                        flexPanelAp.setAlignItems(STRETCH);
                        Style style =  new Style();
                        Margin margin =  new Margin();
                        margin.setLeft("18px");
                        margin.setTop("12px");
                        margin.setRight("13px");
                        margin.setBottom("0px");
                        style.setMargin(margin);
                        flexPanelAp.setStyle(style);
                        flexPanelAp.setAlignContent("center");
                        flexPanelAp.setHeight(new LocaleString("40px"));
                        flexPanelAp.setRadius("15px");
                        flexPanelAp.setBackColor(COLORVALUE);
                        flexPanelAp.setParentId(uiContainerMeta.getId());
                        // The outer row panel is made clickable, so the whole 40px rounded strip
                        // reacts to taps, not just the icon.
                        flexPanelAp.setClickable(true);
                        // 内层布局
                        FlexPanelAp flexflexAp = new FlexPanelAp();
                        flexflexAp.setId(DBServiceHelper.genStringId());
                        flexflexAp.setKey("flex_flex_" + entryKey);
                        flexflexAp.setGrow(1);
                        flexflexAp.setDirection("column");
                        flexflexAp.setAlignItems(STRETCH);
                        flexflexAp.setJustifyContent("center");
                        flexflexAp.setBackColor(COLORVALUE);
                        flexflexAp.setParentId(flexPanelAp.getId());
                        // 文本
                        LabelAp labelAp = new LabelAp();
                        labelAp.setId(DBServiceHelper.genStringId());
                        labelAp.setKey("flex_flex_label_" + entryKey);
                        labelAp.setName(entryName);
                        labelAp.setFontSize(14);
                        Style labelStyle = new Style();
                        Margin labelMargin = new Margin();
                        labelMargin.setLeft("12px");
                        labelStyle.setMargin(labelMargin);
                        labelAp.setStyle(labelStyle);
                        labelAp.setForeColor("#1D1D1D");
                        labelAp.setBackColor(COLORVALUE);
                        labelAp.setParentId(flexflexAp.getId());
                        // 图标按钮
                        ButtonAp buttonAp = new ButtonAp();
                        buttonAp.setId(DBServiceHelper.genStringId());
                        buttonAp.setKey("button_" +entryKey);
                        buttonAp.setBackColor(COLORVALUE);
                        buttonAp.setButtonStyle(3);
                        buttonAp.setImgHeight("16px");
                        buttonAp.setImageKey("icons/mobile/navigation_bar/icon_details.png");
                        buttonAp.setParentId(flexPanelAp.getId());
                        // All four controls are added flat to the container; the nesting is
                        // expressed only by their parent IDs.
                        uiContainerMeta.getItems().add(flexPanelAp);
                        uiContainerMeta.getItems().add(flexflexAp);
                        uiContainerMeta.getItems().add(labelAp);
                        uiContainerMeta.getItems().add(buttonAp);
                    }
                } 
                // Only fields that passed the checks above reach the entity metadata; each one is
                // keyed by its config field ID.
                entityItems.put(fieldId,field);
            }
        }
    }
    
    /**
     * 按标识封装实体元数据项
     */
    private static Map<String, EntityItem<?>> getItems(EntityMetadata entityMetadata){
        // Keys are field keys; if two items share a key, the later one wins.
        Map<String, EntityItem<?>> mapItems = new HashMap<>(2);
        List<EntityItem<?>> items = entityMetadata.getItems();
        for(EntityItem<?> item : items) {
            mapItems.put(item.getKey(), item);
        }
        //返回一个包含所有实体元数据项的map
        return mapItems;
    }
    
    /**
     * 拷贝模板属性
     */
    private static void copyProperties(FieldAp fieldAp, Map<String, Object> map){
        // Every style property of the template control is copied, including its Field, which
        // createMeta reads as fieldCopy before replacing it.
        FieldAp tplFieldAp = (FieldAp)map.get("formmeta");
        //字段生成，融合表单模板中的属性
        fieldAp.setAlignSelf(tplFieldAp.getAlignSelf());
        fieldAp.setBackColor(tplFieldAp.getBackColor());
        fieldAp.setComboShowStyle(tplFieldAp.getComboShowStyle());
        fieldAp.setComboShowType(tplFieldAp.getComboShowType());
        fieldAp.setCustomeStyles(tplFieldAp.getCustomeStyles());
        fieldAp.setDateSelectType(tplFieldAp.getDateSelectType());
        fieldAp.setDefaultShowPicture(tplFieldAp.getDefaultShowPicture());
        fieldAp.setDisplayFormatString(tplFieldAp.getDisplayFormatString());
        fieldAp.setFieldBackColor(tplFieldAp.getFieldBackColor());
        fieldAp.setFieldFontSize(tplFieldAp.getFieldFontSize());
        fieldAp.setFieldForeColor(tplFieldAp.getFieldForeColor());
        fieldAp.setFieldStyle(tplFieldAp.getFieldStyle());
        fieldAp.setFieldTextAlign(tplFieldAp.getFieldTextAlign());
        fieldAp.setFontSize(tplFieldAp.getFontSize());
        fieldAp.setForeColor(tplFieldAp.getForeColor());
        fieldAp.setGrow(tplFieldAp.getGrow());
        fieldAp.setHeight(tplFieldAp.getHeight());
        fieldAp.setLabelDirection(tplFieldAp.getLabelDirection());
        fieldAp.setLabelWidth(tplFieldAp.getLabelWidth());
        // The copied lock, visibility and possibly label width and colours are later overridden in
        // createMeta by config values.
        fieldAp.setLock(tplFieldAp.getLock());
        fieldAp.setRadius(tplFieldAp.getRadius());
        fieldAp.setShrink(tplFieldAp.getShrink());
        fieldAp.setStyle(tplFieldAp.getStyle());
        fieldAp.setTextAlign(tplFieldAp.getTextAlign());
        fieldAp.setVisible(tplFieldAp.getVisible());
        fieldAp.setWidth(tplFieldAp.getWidth());
        fieldAp.setAutoWrap(tplFieldAp.isAutoWrap());
        fieldAp.setAutoTextWrap(tplFieldAp.isAutoTextWrap());
        fieldAp.setField(tplFieldAp.getField());
    }

    /**
     * 通过编码检查移动端单据概览配置是否存在
     */
    public static boolean checkBillSummaryCfgNumber(String number){
        // Selecting the constant 1 means any matching row makes the handler return true.
        String sql = String.format("select 1 from %s where FNUMBER = ? ", (Object[]) new String[]{"t_wf_mbillsummarycfg"});
        SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FNUMBER", 12, (Object) number)};
        ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if(rs.next()){
                    return (rs.getInt(1) > 0);
                }
                return Boolean.FALSE;
            }
        };
        // Returns true when at least one config on the workflow route has this number, false
        // otherwise.
        return DB.query(DBRoute.workflow, sql, params,action);
    }
    
    /**
     * 重建移动端单据概览配置的运行时元数据
     */
    public static void rebuildBillSummaryConfigRuntimeMeta(DynamicObject billSummmaryConfigObject) {
        MetadataWriter writer = new MetadataWriter("MobileFormModel");
        // buildMetadata always returns the form metadata, so the cast holds and the bound entity
        // is obtained from it.
        AbstractMetadata metadata = BillSummaryRebuildUtil.buildMetadata(billSummmaryConfigObject);
        AbstractMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
        // Form and entity are passed together in a single rebuildRuntimeMeta call.
        writer.rebuildRuntimeMeta(new AbstractMetadata[]{metadata, entityMetadata});
    }
}
