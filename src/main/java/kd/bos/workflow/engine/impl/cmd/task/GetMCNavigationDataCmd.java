/*
 * Builds the message-center navigation menus for one user and returns them keyed by section.
 * Pending counts come from the message quantity summary service, and compensation counts are
 * merged into that list in place. Multi-language menu names for every bill type in the list are
 * then resolved, first from a shared cache and otherwise from metadata tables. From these the code
 * builds four general task nodes with per-bill-type children, one transfer node, one delegate
 * node, the user's custom navigation tree, and one node per configured message type. The summary
 * list and the name map are computed once in execute and shared by every builder, so both must
 * exist before any node is built.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.menuconfig.MenuConfigUtil;
import kd.bos.message.menuconfig.MessageMenuConfigObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;
import kd.bos.workflow.util.WfComMultiLangUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Workflow command run through a CommandContext; its only per-instance input is the user id given
 * to the constructor, and each execute call rebuilds every menu from live service, cache and
 * database data.
 */
public class GetMCNavigationDataCmd implements Command<HashMap<String, List<TaskCenterNavigationEntity>>>, Serializable {
    private static Log logger = LogFactory.getLog(GetMCNavigationDataCmd.class);
    private static final long serialVersionUID = 1L;
    private Log log = LogFactory.getLog(this.getClass());
    /**
     * TASK and MESSAGE are keys of the result map; the "transfer", "delegate" and "custom" keys
     * are written as literals in execute.
     */
    private static final String TASK = "task";
    private static final String MESSAGE = "message";
    /**
     * Configuration value that switches getEntityNameImmapping to read display names from the
     * runtime entity metadata cache; it is compared case-insensitively against the
     * msg.mcNavigationMenuNameType setting.
     */
    private static final String METADATACACHE = "metadataCache";

    /**
     * User whose summary counts, compensation data and custom navigation rules are loaded; set
     * only by the constructor.
     */
    private long userId;

    private static final String NUMBER = "number";
    /**
     * Second fallback language key used by getBackUpName after "GLang".
     */
    private static final String ZH_CN = "zh_CN";
    /**
     * Selectors for getSourceNameImmapping: SOURCESYSTEM picks the sysnumber/sysname columns, and
     * any other value picks biznumber/bizname.
     */
    private static final String SOURCESYSTEM = "sourceSystem";
    private static final String SOURCEBIZ = "sourceBiz";

    public GetMCNavigationDataCmd(long userId) {
        this.userId = userId;
    }

    /**
     * 工作流任务首页 -- 个人中心菜单图标 
     */
    public enum MCNavigationItemSvg {
        
        /**
         * Each constant pairs a section or message-type number with an icon font class;
         * getSvgByMsgType matches message type numbers against these numbers.
         */
        TOHANDLE("tohandle", "kdfont-daiban"), 
        HANDLED("handled", "kdfont-renwu"),
        TOAPPLY("toApply", "kdfont-zaiban"), 
        APPLYED("applyed", "kdfont-yibanshenqing"),
        TRANSFER("transfer", "kdfont-hebingtiaozhengchongxiao"),
        DELEGATE("delegate", "kdfont-weituojiaoyi"), 
        CUSTOM("custom", "kdfont-wenjianjia2"),
        ALARM("alarm", "kdfont-yujing4"), 
        WARNING("warning", "kdfont-yujing"), 
        MESSAGE("message", "kdfont-tongzhi"),
        NOTICE("notice", "kdfont-zhaobiaogonggao"), 
        ACTIVITY("activity", "kdfont-xiaoxi6"),
        EXTENDTYPE("extendType", " kdfont-xiaoxi6");//扩展类型的默认图标

        private String number;
        private String svgValue;

        MCNavigationItemSvg(String number, String svgValue) {
            this.number = number;
            this.svgValue = svgValue;
        }

        public String getNumber() {
            return this.number;
        }

        public String getSvgValue() {
            return this.svgValue;
        }

        /**
         * Case-insensitive linear search over all constants; a null or unmatched type falls back
         * to EXTENDTYPE, because equalsIgnoreCase(null) returns false. For example "Notice" yields
         * "kdfont-zhaobiaogonggao", while "approval" yields EXTENDTYPE's icon.
         */
        public static String getSvgByMsgType(String msgType) {
            MCNavigationItemSvg target = null;
            MCNavigationItemSvg[] values = MCNavigationItemSvg.values();
            for (int i = 0; i < values.length; i++) {
                if (values[i].getNumber().equalsIgnoreCase(msgType)) {
                    target = values[i];
                    break;
                }
            }
            if (target == null) {
                target = EXTENDTYPE;
            }
            return target.getSvgValue();
        }
    }

    @Override
    public HashMap<String, List<TaskCenterNavigationEntity>> execute(CommandContext commandContext) {
        
        // The summary list is fetched before anything else because the name lookup and every
        // builder below read it, and compensation rows have already been merged into it at this
        // point.
        List<QuantitySummaryInfo> quantitySummaryInfos = this.getQuantitySummaryInfos();
        // Name resolution must run before getGeneralNavigationNodes, which labels each child node
        // from this billType-to-language-to-name map.
        Map<String, Map<String, String>> menuNameImapping = this.getMenuNameImapping(quantitySummaryInfos);
        
        List<TaskCenterNavigationEntity> generalNavigationNodes = this.getGeneralNavigationNodes(quantitySummaryInfos, menuNameImapping);
        List<TaskCenterNavigationEntity> transferNavigationNodes = this.getTransferNavigationNodes(quantitySummaryInfos);
        List<TaskCenterNavigationEntity> delegateNavigationNodes = this.getDelegateNavigationNodes(quantitySummaryInfos);
        List<TaskCenterNavigationEntity> customNavigationNodes = this.getCustomNavigationNodes(commandContext, quantitySummaryInfos, this.userId);
        List<TaskCenterNavigationEntity> msgNavigationNodes = this.getMsgNavigationNodes(quantitySummaryInfos);
        // The result always holds all five keys; the list under each key may be empty, but the
        // custom list can also be whatever the entity manager returned when it had no rules.
        HashMap<String, List<TaskCenterNavigationEntity>> resultData = new HashMap();
        resultData.put(TASK, generalNavigationNodes);
        resultData.put("transfer", transferNavigationNodes);
        resultData.put("delegate", delegateNavigationNodes);
        resultData.put("custom", customNavigationNodes);
        resultData.put(MESSAGE, msgNavigationNodes);
        return resultData;
    }
    
    /**
     * 获取消息中心待处理件（用户待办数据聚合查询服务）
     */
    private List<QuantitySummaryInfo> getQuantitySummaryInfos() {
        // The list returned by the service is later extended in place by
        // calculateCompensationData, so it has to be modifiable.
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummary(this.userId);
        this.calculateCompensationData(service, quantitySummaryInfos);
        return quantitySummaryInfos;
    }
    
    /**
     * 查询代办补偿数据
     * @param service
     * @param quantitySummaryInfos
     */
    private void calculateCompensationData(MessageQuantitySummaryServcie service, List<QuantitySummaryInfo> quantitySummaryInfos) {
        // Merges compensation rows into the main summary. A row whose dataType and billType both
        // equal an existing row's values (case-sensitive) adds its count to that row. Otherwise it
        // is appended, so a later compensation row with the same key merges into the appended one.
        // Example: existing (tohandle, 1&leave, 5) plus compensation (tohandle, 1&leave, 2) gives
        // 7, while compensation (handled, bos_x, 1) is appended.
        List<QuantitySummaryInfo> compensationData = service.calculateCompensationData(this.userId);
        if (!compensationData.isEmpty()) {
            logger.debug(String.format("GetMCNavigationDataCmd compensationdata is : %s", compensationData.toString()));
            for (QuantitySummaryInfo quantitySummaryInfo : compensationData) {
                boolean isExist = false;
                String dataType = quantitySummaryInfo.getDataType();
                String billType = quantitySummaryInfo.getBillType();
                int quantitysum = quantitySummaryInfo.getQuantitysum();
                for (QuantitySummaryInfo qs : quantitySummaryInfos) {
                    if (qs.getDataType().equals(dataType) && qs.getBillType().equals(billType)) {
                        qs.setQuantitysum(qs.getQuantitysum() + quantitysum);
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    quantitySummaryInfos.add(quantitySummaryInfo);
                }
            }
        }
    }
    
    /**
    * 根据billTypes判断缓存中是否存在，存在则取出，不存在则从db取，然后放入到缓存中
    * @param quantitySummaryInfos 消息中心服务返回的代办数据
    * @return 菜单显示名map billType: {lang: name}
    */
   private Map<String, Map<String, String>> getMenuNameImapping(List<QuantitySummaryInfo> quantitySummaryInfos) {
       // Distinct non-empty bill types from the summary; rows with an empty bill type never get a
       // menu name.
       Set<String> billTypes = quantitySummaryInfos.stream().filter(qsInfo -> WfUtils.isNotEmpty(qsInfo.getBillType()))
               .map(item -> item.getBillType()).collect(Collectors.toSet());
       Map<String, Map<String, String>> menuNameImappings = new HashMap<String, Map<String, String>>();
       Set<String> noCacheBillTypes;
       // The cache holds the whole billType-to-language-to-name map as one JSON string; only bill
       // types missing from it are resolved from the database.
       String nameCache = MsgServiceCacheHelper.getMCEntityNameCache();
       if (WfUtils.isNotEmpty(nameCache)) {
           menuNameImappings = SerializationUtils.fromJsonString(nameCache, Map.class);
           Set<String> keys = menuNameImappings.keySet();
           noCacheBillTypes = billTypes.stream().filter(billType -> !keys.contains(billType)).collect(Collectors.toSet());
       }
       else {
           noCacheBillTypes = billTypes;
       }
       
       // When every bill type is cached, the cached map is returned without any database access.
       if (noCacheBillTypes == null || noCacheBillTypes.isEmpty()) {
           return menuNameImappings;
       }
       // Newly resolved names are merged and the full map is written back to the cache. When
       // nothing resolves, the cache is left unchanged, so those bill types are looked up again on
       // the next call.
       Map<String, Map<String, String>> currentMenuNames = getMenuNamesByBillTypes(noCacheBillTypes);
       if (currentMenuNames != null && !currentMenuNames.isEmpty()) {
           menuNameImappings.putAll(currentMenuNames);
           MsgServiceCacheHelper.putMCEntityNameCache(SerializationUtils.toJsonString(menuNameImappings));
       }
       return menuNameImappings;
   }
   
   /**
    * 根据单据标识获取类生成对应的多语言菜单名称
    * 3&,4&拼装菜单名称时需要来源系统的多语言名称和业务类型的多语言名称，所以用billType为key返回数据，便于查缓存
    * @param billTypes
    * @return billType: {lang: name}
    */
   private Map<String, Map<String, String>> getMenuNamesByBillTypes(Set<String> billTypes) {
       // Partitions bill types by prefix and resolves each group differently. "1&" types are named
       // by their second segment as a business type; "3&" types by source system (second segment)
       // and business type (third). "4&" types use source system plus an entity number (third).
       // Anything else is treated as an entity number itself. All groups end up keyed by the full
       // bill type string.
       Map<String, Map<String, String>> menuNamesImmapping = new HashMap<String, Map<String, String>>();
       
       Set<String> commonTaskBillTypes = billTypes.stream().filter(item -> item.startsWith("1&")).collect(Collectors.toSet());
       Set<String> outerNoEntityTaskBillTypes = billTypes.stream().filter(item -> item.startsWith("3&")).collect(Collectors.toSet());
       Set<String> outerEntityTaskBillTypes = billTypes.stream().filter(item -> item.startsWith("4&")).collect(Collectors.toSet());
       Set<String> cosmicEntityTaskBillTypes = billTypes.stream().filter(item -> !commonTaskBillTypes.contains(item)
           && !outerEntityTaskBillTypes.contains(item) && !outerNoEntityTaskBillTypes.contains(item)).collect(Collectors.toSet());

       if(!commonTaskBillTypes.isEmpty()) {
           // For "1&leave" the looked-up business type is "leave"; joinMenuNameImmapping later
           // finds it again as the last segment.
           Set<String> bizTypes = commonTaskBillTypes.stream().map(item -> item.split("&")[1]).collect(Collectors.toSet());
           Map<String, Map<String, String>> bizTypeNameImmapping = this.getSourceNameImmapping(bizTypes, SOURCEBIZ);
           menuNamesImmapping.putAll(this.joinMenuNameImmapping(commonTaskBillTypes, null, bizTypeNameImmapping));
       }
       
       if(!cosmicEntityTaskBillTypes.isEmpty()) {
           // A copy is passed because getEntityNameImmapping removes resolved numbers from the set
           // it receives, while cosmicEntityTaskBillTypes is still needed afterwards for joining.
           Set<String> entitys = cosmicEntityTaskBillTypes.stream().collect(Collectors.toSet());
           Map<String, Map<String, String>> entityNameImmapping = this.getEntityNameImmapping(entitys);
           menuNamesImmapping.putAll(this.joinMenuNameImmapping(cosmicEntityTaskBillTypes, null, entityNameImmapping));
       }
       
       if(!outerNoEntityTaskBillTypes.isEmpty()) {
           Set<String> sources = outerNoEntityTaskBillTypes.stream().map(item -> item.split("&")[1]).collect(Collectors.toSet());
           Map<String, Map<String, String>> sourceNameImmapping = this.getSourceNameImmapping(sources, SOURCESYSTEM);

           // Only "3&" bill types with a third segment contribute a business type; shorter ones
           // are skipped again when the names are joined.
           Set<String> bizTypes = outerNoEntityTaskBillTypes.stream().map(item -> item.split("&")).filter(parts -> parts.length > 2).map(parts -> parts[2]).collect(Collectors.toSet());
           Map<String, Map<String, String>> bizTypeNameImmapping = this.getSourceNameImmapping(bizTypes, SOURCEBIZ);
           menuNamesImmapping.putAll(this.joinMenuNameImmapping(outerNoEntityTaskBillTypes, sourceNameImmapping, bizTypeNameImmapping));
       }
       
       if(!outerEntityTaskBillTypes.isEmpty()) {
           Set<String> sources = outerEntityTaskBillTypes.stream().map(item -> item.split("&")[1]).collect(Collectors.toSet());
           Map<String, Map<String, String>> sourceNameImmapping = this.getSourceNameImmapping(sources, SOURCESYSTEM);

           Set<String> entitys = outerEntityTaskBillTypes.stream().map(item -> item.split("&")).filter(parts -> parts.length > 2).map(parts -> parts[2]).collect(Collectors.toSet());
           // getEntityNameImmapping falls back to the raw number, so every requested entity gets
           // at least a name in the current language.
           Map<String, Map<String, String>> entityNameImapping = this.getEntityNameImmapping(entitys);
           menuNamesImmapping.putAll(this.joinMenuNameImmapping(outerEntityTaskBillTypes, sourceNameImmapping ,entityNameImapping));
       }
       
       return menuNamesImmapping;
   }
   
   /**
    * Loads wf_taskthirdsource rows whose number column is in the given set and copies each row's
    * locale-string name into a plain language-to-name map. When several rows share a number, the
    * first loaded row wins.
    */
   private Map<String, Map<String, String>> getSourceNameImmapping(Set<String> sources, String type) {
       Map<String, Map<String, String>> sourceNameImmapping = new HashMap<String, Map<String, String>>();
       String number = SOURCESYSTEM.equals(type) ? "sysnumber" : "biznumber";
       String name = SOURCESYSTEM.equals(type) ? "sysname" : "bizname";
       QFilter[] filters = new QFilter[] {new QFilter(number, "in", sources)};
       DynamicObject[] sourceSystems = BusinessDataServiceHelper.load("wf_taskthirdsource", number + "," + name , filters);
       if(sourceSystems != null && sourceSystems.length > 0) {
           for(DynamicObject sourceSystem : sourceSystems) {
               String numberValue = sourceSystem.getString(number);
               if (!sourceNameImmapping.containsKey(numberValue)) {
                   ILocaleString sourceSystemNames = sourceSystem.getLocaleString(name);                   
                   Set<Map.Entry<String, String>> entries = sourceSystemNames.entrySet();
                   Map<String, String> nameImmapping = new HashMap<String, String>(entries.size());
                   for(Map.Entry<String, String> entry : entries) {
                       nameImmapping.put(entry.getKey(), entry.getValue());
                   }
                   sourceNameImmapping.put(numberValue, nameImmapping);
               }
           }
       }
       return sourceNameImmapping;
   }
   
   
   /**
    * 根据业务对象数据获取单据名称
    * @param billTypes 单据类型标识集合
    * @return billType: {lang: name}
    */
   private Map<String, Map<String, String>> getEntityNameImmapping(Set<String> billTypes) {
       // Resolves entity display names in up to three stages, removing each resolved number from
       // billTypes, so the caller's set is modified. The first stage reads form metadata, from
       // either the runtime metadata cache or the bos_formmeta table with extension overrides. The
       // second reads bos_billtype names for what is left. The third maps any remaining number to
       // itself under the request language.
       Map<String, Map<String, String>> entityNameMapping = new HashMap<String, Map<String, String>>(billTypes.size());

       String navigationMenuNameType = this.getNavigationMenuNameType();
       
       try {
           
           if (METADATACACHE.equalsIgnoreCase(navigationMenuNameType)) {
               // Only numbers that exist in bos_formmeta are looked up in the metadata cache; the
               // query returns just their numbers.
               QFilter[] filters = new QFilter[] {new QFilter(NUMBER, "in", billTypes.toArray())};
               DynamicObject[] formmetaObjects = BusinessDataServiceHelper.load("bos_formmeta", "id, "+NUMBER, filters);
               
               if (formmetaObjects != null && formmetaObjects.length > 0) {
                   List<String> entityMetas = new ArrayList<>(formmetaObjects.length);
                   for (DynamicObject formmeta : formmetaObjects) {
                       entityMetas.add(formmeta.getString(NUMBER));
                   }
                   for (String number : entityMetas) {
                       // A failure for one number is logged, and that number stays in billTypes so
                       // the bos_billtype stage can still name it.
                       try {
                           MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
                           this.wrapNameMapping(null, dataEntityType, number, entityNameMapping);
                           billTypes.remove(number);
                       } catch (Exception e) {
                           this.log.info(String.format("getEntityName-exception and number=%s", number));
                       }
                   }
               }
           } else {
               
               // Maps each base form metadata id to its number, so extension rows found by
               // masterid can be written back under the base number.
               Map<String, String> idNumbers = new HashMap<>();
               
               QFilter[] filters = new QFilter[] {new QFilter(NUMBER, "in", billTypes.toArray())};
               DynamicObject[] formmetas = BusinessDataServiceHelper.load("bos_formmeta", "id, number, name", filters);
               
               if(formmetas != null && formmetas.length > 0) {
                   for(DynamicObject formmeta : formmetas) {
                       String number = formmeta.getString(NUMBER);
                       String id = formmeta.getString("id");
                       
                       // The base form's own name is recorded first, so it stands when the form
                       // has no extension.
                       this.wrapNameMapping(formmeta, null, number, entityNameMapping);
                       idNumbers.put(id, number);
                       billTypes.remove(number);
                   }
                   Set<String> ids = idNumbers.keySet();
                   QFilter[] filter1 = new QFilter[] {new QFilter("masterid", "in", ids)};
                   // Loads extension metadata whose masterid points at one of the base forms,
                   // newest createdate first.
                   DynamicObject[] extendFormmetas = BusinessDataServiceHelper.load("bos_formmeta", "id, number, masterid, inheritpath, name", filter1, "createdate desc");
                   if(extendFormmetas != null && extendFormmetas.length > 0) {
                       Map<String, DynamicObject> extendFormmetaMapping = new HashMap<String, DynamicObject>();
                       // Picks one extension per base form. The first row seen per masterid (the
                       // newest) is kept unless a later row has strictly more comma-separated
                       // inheritpath segments, so the deepest extension wins and ties keep the
                       // newest. Example: a newer "a,b" and an older "a,b,c" leave "a,b,c" (3 >
                       // 2).
                       for(DynamicObject extendFormmeta : extendFormmetas) {
                           String masterId = extendFormmeta.getString("masterid");
                           if (!extendFormmetaMapping.containsKey(masterId)) {
                               extendFormmetaMapping.put(masterId, extendFormmeta);
                           } else {
                               String[] inheritpaths = extendFormmeta.getString("inheritpath").split(",");
                               if (inheritpaths.length > extendFormmetaMapping.get(masterId).getString("inheritpath").split(",").length) {
                                   extendFormmetaMapping.put(masterId, extendFormmeta);
                               }
                           }
                       }
                       Set<Map.Entry<String, DynamicObject>> entries = extendFormmetaMapping.entrySet();
                       for(Map.Entry<String, DynamicObject> entry : entries) {
                           // The chosen extension's name overwrites the base name under the base
                           // form's number.
                           String number = idNumbers.get(entry.getKey());
                           DynamicObject targetExtendFormat = entry.getValue();
                           this.wrapNameMapping(targetExtendFormat, null, number, entityNameMapping);
                       }
                   }
               }
           }
           
       } catch (Exception e) {
           this.log.info(String.format("getEntityName-exception: %s", WfUtils.getExceptionStacktrace(e)));
       }
       
       if(billTypes.isEmpty()) {
           return entityNameMapping;
       }
       
       QFilter[] filters2 = new QFilter[] {new QFilter(NUMBER, "in", billTypes.toArray())};
       // Second stage: bill type definitions whose number matches a still-unresolved entry supply
       // its name.
       DynamicObject[] billTypeObjects = BusinessDataServiceHelper.load("bos_billtype", "number, billformid, name", filters2);
       
       for (DynamicObject billTypeObject : billTypeObjects) {
           String number = billTypeObject.getString(NUMBER);
           this.wrapNameMapping(billTypeObject, null, number, entityNameMapping);
           billTypes.remove(number);
       }
       if(billTypes.isEmpty()) {
           return entityNameMapping;
       }
       
       // Last stage: each remaining number maps to itself under the current request language only.
       for(String billType : billTypes) {
           Map<String, String> names = new HashMap<String, String>();
           names.put(RequestContext.get().getLang().toString(), billType);
           entityNameMapping.put(billType, names);
       }
       
       return entityNameMapping;
   }
   
   /**
    * Fills one number's language-to-name map. The names come from the object's "name" locale
    * string when an object is given, and from the entity type's display name otherwise. Each
    * language takes its own item, then the default item, then the number. Nothing is put into
    * entityNameMapping when the locale string is null.
    */
   private Map<String, String> wrapNameMapping(DynamicObject entityObject, MainEntityType dataEntityType, String number, 
           Map<String, Map<String, String>> entityNameMapping) {
       Map<String, String> names = new HashMap<String, String>();
       ILocaleString entityName = null;
       if(entityObject != null) {
           entityName = entityObject.getLocaleString("name");
       } else {
           entityName = dataEntityType.getDisplayName();
       }
       if(entityName != null) {
           Set<String> nameLangs = entityName.keySet();
           for(String lang : nameLangs) {
               String nameItem = entityName.getItem(lang);
               if(WfUtils.isNotEmpty(nameItem)) {
                   names.put(lang, nameItem);
               } else {
                   String defaultName = entityName.getDefaultItem();
                   if(WfUtils.isNotEmpty(defaultName)) {
                       names.put(lang, defaultName);
                   } else {
                       names.put(lang, number);
                   }
               }
           }
           entityNameMapping.put(number, names);
       }
       return names;
   }
   
   /**
    * 拼接菜单名称
    * @param billTypes {billType: sourceSystem or sourceBiz}
    * @param sourceNameImmapping source: {lang: name}
    * @param bizTypeNameImmapping bizType: {lang: name}
    * @return billType: {lang: name}
    */
   private Map<String, Map<String, String>> joinMenuNameImmapping(Set<String> billTypes, Map<String, Map<String, String>> sourceNameImmapping , Map<String, Map<String, String>> bizTypeNameImmapping) {
       // Builds the final menu names in two modes. Without source names, the name is just the
       // business-type or entity name of the last segment. With source names, at least three
       // segments are required and the name is "source_biz" per language. Bill types whose lookup
       // maps are missing or empty are logged and left out, so they are not cached either.
       Map<String, Map<String, String>> menuNameImapping = new HashMap<String, Map<String, String>>(billTypes.size());
       Lang[] supportLangs = WfComMultiLangUtil.getSupportLangs();
       for(String billType : billTypes) {
           String[] split = billType.split("&");
           // Source-based bill types need a third segment to hold the business type or entity
           // number; shorter ones are skipped.
           if(sourceNameImmapping != null && split.length < 3) {
               logger.error(String.format("joinMenuName is error and skip, billType[%s]", billType));
               continue;
           }
           String source = null;
           Map<String, String> sourceName = null;
           String bizType = null;
           Map<String, String> bizTypeName = null;
           
           if(sourceNameImmapping != null) {
               source = split[1];
               sourceName = sourceNameImmapping.get(source);
               bizType = split[2];
               bizTypeName = bizTypeNameImmapping.get(bizType);
           } else {
               // The last segment is the business type for "1&leave" ("leave"), and the whole
               // string for an entity number such as "bos_x" that has no '&'.
               bizType = split[split.length - 1];
               bizTypeName = bizTypeNameImmapping.get(bizType);
           }           
           
           if(WfUtils.isEmptyForMap(bizTypeName) || (sourceNameImmapping != null && WfUtils.isEmptyForMap(sourceName))) {
               logger.error(String.format("joinMenuName is source or biztypeName empty and skip, billType[%s]", billType));
               continue;
           }
           
           Map<String, String> menuName = new HashMap<String, String>();
           // Every supported language gets a value. A missing translation falls back to the
           // "GLang" entry, then to the raw segment. Example: "3&sysA&leave" with sysA {zh_CN: S}
           // and leave {GLang: L} gives zh_CN "S_L".
           for (Lang lang : supportLangs) {
               String langTag = lang.name();
               String sName = "";
               if (sourceName != null) {
                   sName = sourceName.get(langTag);
                   if (WfUtils.isEmpty(sName)) {
                       if (WfUtils.isNotEmpty(sourceName.get("GLang"))) {
                           sName = sourceName.get("GLang");
                       } else {
                           sName = source;
                       }
                   }
               }

               String btName = bizTypeName.get(langTag);
               if (WfUtils.isEmpty(btName)) {
                   if (WfUtils.isNotEmpty(bizTypeName.get("GLang"))) {
                       btName = bizTypeName.get("GLang");
                   } else {
                       btName = bizType;
                   }
               }
               menuName.put(langTag, sourceName != null ? sName + "_" + btName : btName);
           }
           menuNameImapping.put(billType, menuName);
       }
       return menuNameImapping;
   }
    
    /**
     * Labels one child node in the request language, falling back to getBackUpName and then to the
     * bill type itself. Also sets the sort key: bill types whose first segment is "3" or "4" get
     * prefix "3&", and all others get "1&", so those external entries sort after the rest.
     */
    private void wrapTaskCenterNavigationEntityNames (TaskCenterNavigationEntity children, Map<String, Map<String, String>> menuNameImapping) {
        String lang = RequestContext.get().getLang().toString();
        String name, billType = children.getNumber();

        String[] billTypeItem = billType.split("&");
        // Example: "4&sysA&bos_x" named "A_B" gets sort name "3&A_B", and "bos_x" named "Order"
        // gets "1&Order".
        String namePrefix = !billTypeItem[0].equals("3") && !billTypeItem[0].equals("4") ? "1&" : "3&";
        
        Map<String, String> nameImapping = menuNameImapping.get(billType);
        if(nameImapping != null && !nameImapping.isEmpty()) {
            if(nameImapping.containsKey(lang)) {
                name = nameImapping.get(lang);
            } else {
                name = getBackUpName(nameImapping);
            }
            
            if(WfUtils.isEmpty(name)) {
                name = billType;
            }
        } else {
            logger.error(String.format("second child menu[%s] no name", billType));
            name = billType;
        }

        String sortName = namePrefix + name;
        // The name is stored as a single-value locale string, so only the resolved language's text
        // reaches the node.
        children.setName(new LocaleString(name));
        children.setSortName(sortName);
    }
    
    /**
     * Backup name order is "GLang", then zh_CN; it returns null when neither key exists, and the
     * caller then uses the bill type.
     */
    private String getBackUpName(Map<String, String> nameImapping) {
        String name = null;
        if(nameImapping.containsKey("GLang")) {
            name = nameImapping.get("GLang");
        } else if(nameImapping.containsKey(ZH_CN)) {
            name = nameImapping.get(ZH_CN);
        }
        return name;
    }
    
    /**
     * Sorts only the children of each general node by their sort name; the order of the four
     * top-level nodes is left as built.
     */
    private void sortGeneralNavigationNodes(List<TaskCenterNavigationEntity> generalNavigationNodes) {
        for (TaskCenterNavigationEntity generalNavigationNode : generalNavigationNodes) {
            List<TaskCenterNavigationEntity> chaildNavigationNodes = generalNavigationNode.getChildren();
            if (chaildNavigationNodes != null && !chaildNavigationNodes.isEmpty()) {
                Collections.sort(chaildNavigationNodes, new Comparator<TaskCenterNavigationEntity>() {
                    @Override
                    public int compare(TaskCenterNavigationEntity t1, TaskCenterNavigationEntity t2) {
                        String sortName1 = t1.getSortName(), sortName2 = t2.getSortName();
                        // When either sort name is empty the pair is logged and the first node is
                        // treated as the smaller one.
                        if(WfUtils.isEmpty(sortName1) || WfUtils.isEmpty(sortName2)) {
                            GetMCNavigationDataCmd.logger.info("mcenter menuSort [%s-%s][%s-%s]", t1.getNumber(), t1.getName(), t2.getNumber(), t2.getName());
                            return -10;
                        }
                        return sortName1.compareTo(sortName2);
                    }
                });
            }
        }
    }

    /**
     * Delegates counting to the quantity summary service, passing the already-merged summary list
     * together with the data type and bill type.
     */
    private int getQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos , String dataType, String billType) {
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        return service.getQuantitySummaryCount(quantitySummaryInfos, dataType, billType);
    }

    /**
     * 私有类型消息引用图标
     */
    private static final String[] messaeTypeArrays = { MCNavigationItemSvg.ALARM.getNumber(), 
                                                      MCNavigationItemSvg.MESSAGE.getNumber(), 
                                                      MCNavigationItemSvg.WARNING.getNumber(), 
                                                      MCNavigationItemSvg.NOTICE.getNumber(),
                                                      MCNavigationItemSvg.ACTIVITY.getNumber()};
    
    /**
     * Returns false only for the alarm, message, warning and notice numbers (case-insensitive).
     * Activity, empty, null and any other number count as custom, so they use the generic
     * "customtype" images.
     */
    private boolean checkCustomType(String typeNumber) {
        
        boolean isCustomType = Boolean.TRUE;
        if (WfUtils.isNotEmpty(typeNumber)) {
            for (String messageType : messaeTypeArrays) {
                if ( messageType.equalsIgnoreCase(typeNumber) && !MCNavigationItemSvg.ACTIVITY.getNumber().equalsIgnoreCase(typeNumber) ) {
                    isCustomType = Boolean.FALSE;

                    break;
                }
            }
        }
        return isCustomType;
    }

    /**
     * Builds the four fixed top-level task nodes: to handle, handled, in-progress applications and
     * finished applications. Each gets localized text, icons and children from summary rows of its
     * own data type, and the children are sorted before returning.
     */
    private List<TaskCenterNavigationEntity> getGeneralNavigationNodes(List<QuantitySummaryInfo> quantitySummaryInfos, Map<String, Map<String, String>> menuNameImapping) {

        List<TaskCenterNavigationEntity> taskCenterNavigationEntities = new ArrayList();
        TaskCenterNavigationEntity toHandleNode = new TaskCenterNavigationEntityImpl();
        toHandleNode.setName(new LocaleString(ResManager.loadKDString("待办任务", "GetMCNavigationDataCmd_1", "bos-wf-engine", new Object[0])));
        toHandleNode.setCategory(NavigationTreeNode.NavigationMenuCategory.GENERAL.getNumber());
        toHandleNode.setNumber("wf_task");
        toHandleNode.setMenuSvg(MCNavigationItemSvg.TOHANDLE.getSvgValue());
        toHandleNode.setImgSrc("private/wf/navigation/toHandle.png");
        toHandleNode.setHoverImgSrc("private/wf/navigation/toHandle_L.png");
        // The data type strings passed here are matched case-insensitively against each summary
        // row's data type in getGeneralChildren.
        toHandleNode.setChildren(getGeneralChildren(quantitySummaryInfos, "tohandle" , menuNameImapping));
        taskCenterNavigationEntities.add(toHandleNode);
        TaskCenterNavigationEntity handledNode = new TaskCenterNavigationEntityImpl();
        handledNode.setName(new LocaleString(ResManager.loadKDString("已办任务", "GetMCNavigationDataCmd_2", "bos-wf-engine", new Object[0])));
        handledNode.setCategory(NavigationTreeNode.NavigationMenuCategory.GENERAL.getNumber());
        handledNode.setNumber("wf_hitaskinst");
        handledNode.setMenuSvg(MCNavigationItemSvg.HANDLED.getSvgValue());
        handledNode.setImgSrc("private/wf/navigation/handled11.png");
        handledNode.setHoverImgSrc("private/wf/navigation/handled_L.png");
        handledNode.setChildren(getGeneralChildren(quantitySummaryInfos, "handled" , menuNameImapping));
        taskCenterNavigationEntities.add(handledNode);
        TaskCenterNavigationEntity toApplyNode = new TaskCenterNavigationEntityImpl();
        toApplyNode.setName(new LocaleString(ResManager.loadKDString("在办申请", "GetMCNavigationDataCmd_3", "bos-wf-engine", new Object[0])));
        toApplyNode.setCategory(NavigationTreeNode.NavigationMenuCategory.GENERAL.getNumber());
        toApplyNode.setNumber("wf_execution");
        toApplyNode.setMenuSvg(MCNavigationItemSvg.TOAPPLY.getSvgValue());
        toApplyNode.setImgSrc("private/wf/navigation/toApply.png");
        toApplyNode.setHoverImgSrc("private/wf/navigation/toApply_L.png");
        toApplyNode.setChildren(getGeneralChildren(quantitySummaryInfos, "toapply" , menuNameImapping));
        taskCenterNavigationEntities.add(toApplyNode);
        TaskCenterNavigationEntity applyedNode = new TaskCenterNavigationEntityImpl();
        applyedNode.setName(new LocaleString(ResManager.loadKDString("已办申请", "GetMCNavigationDataCmd_4", "bos-wf-engine", new Object[0])));
        applyedNode.setCategory(NavigationTreeNode.NavigationMenuCategory.GENERAL.getNumber());
        applyedNode.setNumber("wf_hiprocinst");
        applyedNode.setMenuSvg(MCNavigationItemSvg.APPLYED.getSvgValue());
        applyedNode.setImgSrc("private/wf/navigation/applyed.png");
        applyedNode.setHoverImgSrc("private/wf/navigation/applyed_L.png");
        applyedNode.setChildren(getGeneralChildren(quantitySummaryInfos, "applyed" , menuNameImapping));
        taskCenterNavigationEntities.add(applyedNode);
        sortGeneralNavigationNodes(taskCenterNavigationEntities);
        return taskCenterNavigationEntities;
    }

    /**
     * 获取首页任务树下级children.
     * @param quantitySummaryInfos
     * @param dataType
     * @param menuNameImapping
     * @return
     */
    private List<TaskCenterNavigationEntity> getGeneralChildren(List<QuantitySummaryInfo> quantitySummaryInfos, String dataType, Map<String, Map<String, String>> menuNameImapping) {

        // One child is created per matching summary row with a positive count and a non-empty bill
        // type, in list order. Two rows with the same bill type would give two children.
        List<TaskCenterNavigationEntity> navigationChildren = new ArrayList();

        for (int i = 0; i < quantitySummaryInfos.size(); ++i) {

            QuantitySummaryInfo qsInfo = quantitySummaryInfos.get(i);

            if (dataType.equalsIgnoreCase(qsInfo.getDataType())) {

                int quantitysum = qsInfo.getQuantitysum();
                String billType = qsInfo.getBillType();

                if (quantitysum > 0 && WfUtils.isNotEmpty(billType)) {

                    TaskCenterNavigationEntity child = new TaskCenterNavigationEntityImpl();

                    // The parent id is the data type string's hash code widened to long, so every
                    // child of one section shares it; the value may be negative.
                    child.setParentid(dataType.hashCode() + 0L);
                    child.setNumber(billType);
                    child.setCount(quantitysum);
                    wrapTaskCenterNavigationEntityNames(child, menuNameImapping);
                    navigationChildren.add(child);
                }
            }
        }

        return navigationChildren;
    }

    /**
     * Builds the single delegate node. Its count comes from the first summary row whose data type
     * is exactly "delegate"; it is 0 when there is no such row, and a negative sum is clamped to
     * 0.
     */
    private List<TaskCenterNavigationEntity> getDelegateNavigationNodes(List<QuantitySummaryInfo> quantitySummaryInfos) {

        List<TaskCenterNavigationEntity> delegateNodes = new ArrayList();
        TaskCenterNavigationEntity delegateNode = new TaskCenterNavigationEntityImpl();
        delegateNode.setName(WfUtils.getPromptWordLocaleString("我的委托", "GetMCNavigationDataCmd_6", "bos-wf-engine"));
        delegateNode.setNumber("delegate");
        delegateNode.setMenuSvg(MCNavigationItemSvg.DELEGATE.getSvgValue());
        delegateNode.setCategory(NavigationTreeNode.NavigationMenuCategory.DELEGATE.getNumber());
        int delegateCount = 0;
        for(int i = 0; i < quantitySummaryInfos.size(); ++i){
            QuantitySummaryInfo qsInfo = quantitySummaryInfos.get(i);
            if("delegate".equals(qsInfo.getDataType())){
                delegateCount = qsInfo.getQuantitysum();
                break;
            }
        }

        delegateCount = delegateCount < 0 ? 0 : delegateCount;
        delegateNode.setCount(delegateCount);
        delegateNode.setImgSrc("private/wf/navigation/wdwt.png");
        delegateNode.setHoverImgSrc("private/wf/navigation/wdwt_hover.png");
        delegateNodes.add(delegateNode);
        return delegateNodes;
    }

    /**
     * Builds the single transfer node in the same way, counting from the first row with data type
     * exactly "transfer"; unlike the delegate node it sets no images.
     */
    private List<TaskCenterNavigationEntity> getTransferNavigationNodes(List<QuantitySummaryInfo> quantitySummaryInfos) {
        List<TaskCenterNavigationEntity> transferNodes = new ArrayList();
        TaskCenterNavigationEntity transferNode = new TaskCenterNavigationEntityImpl();
        transferNode.setName(ResManager.getLocaleString("我的转交", "GetMCNavigationDataCmd_5", "bos-wf-engine"));
        transferNode.setNumber("transfer");
        transferNode.setMenuSvg(MCNavigationItemSvg.TRANSFER.getSvgValue());
        transferNode.setCategory(NavigationTreeNode.NavigationMenuCategory.TRANSFER.getNumber());
        int transferCount = 0;
        for(int i = 0; i < quantitySummaryInfos.size(); ++i){
            QuantitySummaryInfo qsInfo = quantitySummaryInfos.get(i);
            if("transfer".equals(qsInfo.getDataType())){
                transferCount = qsInfo.getQuantitysum();
                break;
            }
        }
        transferCount = transferCount < 0 ? 0 : transferCount;
        transferNode.setCount(transferCount);
        transferNodes.add(transferNode);
        return transferNodes;
    }

    /**
     * Loads the user's saved navigation rules and sets each one's custom icon, category and count.
     * The count comes from the first "custom" summary row whose bill type equals the rule id as a
     * string, and is clamped at 0. The flat list is then reversed and assembled into a tree by
     * parent id.
     */
    private List<TaskCenterNavigationEntity> getCustomNavigationNodes(CommandContext commandContext, List<QuantitySummaryInfo> quantitySummaryInfos, Long userId) {

        List<TaskCenterNavigationEntity> customNodes = commandContext.getTaskCenterNavigationEntityManager().getNavigationByUserid(userId);

        if (WfUtils.isNotEmptyForCollection(customNodes)) {
            for(TaskCenterNavigationEntity customNode : customNodes) {

                customNode.setMenuSvg(MCNavigationItemSvg.CUSTOM.getSvgValue());
                customNode.setCategory(NavigationTreeNode.NavigationMenuCategory.CUSTOM.getNumber());

                String ruleId = customNode.getId().toString();
                int cutomCount = 0;

                for(int i = 0; i < quantitySummaryInfos.size(); ++i) {
                    QuantitySummaryInfo qsInfo = quantitySummaryInfos.get(i);
                    if ("custom".equals(qsInfo.getDataType()) 
                        && ruleId.equals(qsInfo.getBillType())) {
                        cutomCount = qsInfo.getQuantitysum();
                        break;
                    }
                }
                cutomCount = cutomCount < 0 ? 0 : cutomCount;
                customNode.setCount(cutomCount);
            }
        }

        // Reversing first makes roots and children appear in the reverse of the load order,
        // because tree building keeps list order.
        Collections.reverse(customNodes);
        customNodes = serializationTaskCenterNavigationEntitys(customNodes);
        
        return customNodes;
    }
    
    /**
     * Builds one node per configured message menu type, with parent id 1 and a count from the
     * service for data type "msg" and the type number. Custom types use the shared "customtype"
     * images while built-in ones use images named after their number. The nodes are sorted by
     * ascending message type id.
     */
    private List<TaskCenterNavigationEntity> getMsgNavigationNodes(List<QuantitySummaryInfo> quantitySummaryInfos) {
        List<TaskCenterNavigationEntity> msgNodes = new ArrayList();
        List<MessageMenuConfigObject> menuConfigObjects = MenuConfigUtil.getMessageMenuConfig();
        if (menuConfigObjects.size() > 0) {
            for(MessageMenuConfigObject msgType : menuConfigObjects) {
                TaskCenterNavigationEntity msgNode = new TaskCenterNavigationEntityImpl();
                msgNode.setId((Long) msgType.getMsgtypeid());
                msgNode.setNumber(msgType.getNumber());
                msgNode.setName(msgType.getName());
                msgNode.setCategory(NavigationTreeNode.NavigationMenuCategory.MESSAGE.getNumber());
                msgNode.setParentid(Long.valueOf(1L));
                String number = msgNode.getNumber();
                msgNode.setCount(this.getQuantitySummary(quantitySummaryInfos, "msg", number));
                String ImgNumber = this.checkCustomType(number) ? "customtype" : number;
                msgNode.setImgSrc("private/wf/navigation/" + ImgNumber + ".png");
                msgNode.setHoverImgSrc("private/wf/navigation/" + ImgNumber + "_hover.png");
                msgNode.setMenuSvg(MCNavigationItemSvg.getSvgByMsgType(number));
                msgNodes.add(msgNode);
            }
        }
        // Compares ids numerically: -1, 1, or 0 for equal ids, so equal ids keep their relative
        // order in the stable sort.
        Collections.sort(msgNodes, new Comparator<TaskCenterNavigationEntity>() {
            @Override
            public int compare(TaskCenterNavigationEntity node1, TaskCenterNavigationEntity node2) {
                Long nodeId1 = node1.getId();
                Long nodeId2 = node2.getId();
                if (nodeId1 < nodeId2) {
                    return -1;
                } else {
                    return nodeId1 > nodeId2 ? 1 : 0;
                }
            }
        });
        return msgNodes;
    }

    /**
     * Turns a flat node list into a tree. Nodes with parent id 0 become roots and every other node
     * is a candidate descendant. Only roots are returned, so a node whose parent chain never
     * reaches a root is dropped.
     */
    private List<TaskCenterNavigationEntity> serializationTaskCenterNavigationEntitys(List<TaskCenterNavigationEntity> allNodes) {
        if (allNodes == null || allNodes.isEmpty()) {
            return allNodes;
        }
        List<TaskCenterNavigationEntity> roots = (List) allNodes.stream().filter(item -> {
            return 0L == item.getParentid().longValue();
        }).collect(Collectors.toList());
        // CollectionUtils.subtract returns a new list and compares by equals, so the roots are
        // removed from the candidate pool without changing allNodes.
        List<TaskCenterNavigationEntity> notRoots = (List) CollectionUtils.subtract(allNodes, roots);

        TaskCenterNavigationEntity root;
        // The for-update clause runs after the body has taken the next root, so each root gets its
        // children right after it is fetched.
        for (Iterator rootIterator = roots.iterator(); rootIterator.hasNext(); root.setChildren(this.findChildren(root, notRoots))) {
            root = (TaskCenterNavigationEntity) rootIterator.next();
        }

        return roots;
    }

    /**
     * Collects the nodes whose parent id equals the root's id, then recurses for each child. Each
     * recursion searches only the remaining pool without that level's children, so the pool
     * shrinks at every depth and the recursion ends even when parent ids form a cycle.
     */
    private List<TaskCenterNavigationEntity> findChildren(TaskCenterNavigationEntity root, List<TaskCenterNavigationEntity> notRoots) {
        List<TaskCenterNavigationEntity> children = new ArrayList();
        Iterator nodeIterator = notRoots.iterator();

        while (nodeIterator.hasNext()) {
            TaskCenterNavigationEntity node = (TaskCenterNavigationEntity) nodeIterator.next();
            if (node.getParentid().equals(root.getId())) {
                children.add(node);
            }
        }

        List<TaskCenterNavigationEntity> notChildren = (List) CollectionUtils.subtract(notRoots, children);
        Iterator childIterator = children.iterator();

        while (childIterator.hasNext()) {
            TaskCenterNavigationEntity child = (TaskCenterNavigationEntity) childIterator.next();
            List<TaskCenterNavigationEntity> tmpChildren = this.findChildren(child, notChildren);
            child.setChildren(tmpChildren);
        }

        return children;
    }
    
    /**
     * Reads the msg.mcNavigationMenuNameType setting from wf_confcenter through the cache; the
     * default is "metadataTable". Any lookup failure is logged and keeps the default, and any
     * value other than "metadataCache" selects the table-based name lookup.
     */
    private String getNavigationMenuNameType() {
        String entityMetaNameType = "metadataTable";
        try {
            QFilter qs = new QFilter("key", "=", "msg.mcNavigationMenuNameType");
            DynamicObject ret = BusinessDataServiceHelper.loadSingleFromCache("wf_confcenter", "value", new QFilter[] { qs });
            if (ret != null) {
                entityMetaNameType = ret.getString("value");
            }
        } catch (Exception e) {
            logger.info("getNavigationMenuNameType function has exception:" + WfUtils.getExceptionStacktrace(e));
        }
        return entityMetaNameType;
    }
}
