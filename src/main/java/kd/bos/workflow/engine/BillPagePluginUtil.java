/*
 * Builds the choice lists and selected values for a workflow node's PC and mobile bill page
 * pickers, resolves multi-language display names for a chosen mobile option id, fills custom
 * parameters for picker dialogs, and loads bill attachments with encrypted full URLs. The list
 * builders collect maps with "id" and "name" keys, and getBillPages wraps them with a selected
 * value under SELECTEDVALUE and DATAITEMS. Mobile option ids carry their kind in their shape:
 * "<pcId>_mob", "<formNumber>&mfm", the bill summary prefix plus "_@_" plus a key, or "<number>$".
 * getBillPageMulLanNameByTypeForMob reads these shapes back in a fixed order. The only shared
 * state is the logger, held in two fields.
 */
package kd.bos.workflow.engine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.utils.MobileFormUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicFormMappingEntity;
import kd.bos.workflow.engine.impl.util.BillSummaryType;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 
 * 页面选择插件工具类
 */

public class BillPagePluginUtil {
	//移动动态表单
	public static final String MODEITYPE="modelType";
	/**
	 * Suffix added to a dynamic form number to mark a mobile-version dynamic form option; it is
	 * cut off again when the name is resolved.
	 */
	public final static String MODEITYPE_MOBILEFORMMODEL="&mfm";
	public final static String MODEITYPE_DYNAMICFORMMODEL="&dfm";
	private static final String NUMBER = "number";
	private static final Log logger = LogFactory.getLog(BillPagePluginUtil.class);
	public static final String SELECTEDVALUE = "selectedvalue";
	public static final String DATAITEMS = "dataitems";	
	public static final String SELECTVALUES = "selectValues";
	/**
	 * Suffix that marks options taken from the wf_mbillsummary_cfg configuration, e.g. number
	 * "S001" gives id "S001$".
	 */
	public static final String NEWMBILLSUMMARYKEY = "$";
	/**
	 * Separates the bill summary prefix from the summary key. It is used both to build ids and to
	 * split them with String.split, which reads it as a regex. It has no regex metacharacters, so
	 * it matches literally.
	 */
	public static final String SPLITCHAR ="_@_";
	private static final String QUERYNAME = "name";
	private static final String BILL_TYPE = "billtype";
	private static final String DYNAMIC_FORM_NUMBER_NAME = "dynamicformnumber.name";
	/**
	 * Same class logger as logger. This field is used for the debug messages on early returns, and
	 * logger is used for caught exceptions.
	 */
	private static Log log = LogFactory.getLog(BillPagePluginUtil.class);
	
	/**
	 * 获取PC页面的已经设置好PC动态表单
	 * @param formKey
	 * @param entityId
	 * @return
	 */
	public static Map<String,Object> getBillPagesForPC(String formKey,String entityId){
		// A null entityId returns an empty map with neither SELECTEDVALUE nor DATAITEMS set, so
		// callers must handle both keys being absent.
		if(entityId == null){
			log.debug("NodeTemplate,There is't entityId");
			return new HashMap<String, Object>();
		}
		ManagementService service=ServiceFactory.getService(WorkflowService.class).getManagementService();
		//1.动态表单
		List<Map<String, Object>> items = service.getBillPageByType(entityId, "BillFormModel");
		// The selected value is formKey when it is non-empty, otherwise the first item's id, or ""
		// when there are no items.
		return getBillPages(items, formKey);
	}
	/**
	 * 获取移动端页面的已经设置好的动态表单移动动态表单单据摘要
	 * @param nodeType
	 * @param formKey
	 * @param mobileFormKey
	 * @param entityId
	 * @param billPagesForPC 
	 * @return
	 */
	public static Map<String, Object> getBillPagesForMob(String nodeType, String formKey, String mobileFormKey,
			String entityId, String entityNumber,  String entityName, List<Map<String, Object>> billPagesForPC) {
		// Same early return as the PC variant: an empty map without list or selection keys.
		if(entityId == null){
			log.debug("NodeTemplate,There is't entityId");
			return new HashMap<String, Object>();
		}
		// Bill summary options are added only when BpmnModelUtil.instanceofAuditTask accepts
		// nodeType.
		List<Map<String, Object>> mobileItems = getBillPagesForMob(billPagesForPC, entityId,
				BpmnModelUtil.instanceofAuditTask(nodeType), entityNumber, mobileFormKey);
		return getBillPages(mobileItems, mobileFormKey);
	}
	/**
	 * 获取移动端单据页面列表
	 * @param billPagesForPC
	 * @param entityId
	 * @param addBillSummary
	 * @param entityNumber
	 * @param mobileFormKey
	 * @return
	 */

	public static List<Map<String, Object>> getBillPagesForMob(List<Map<String, Object>> billPagesForPC, String entityId,
			boolean addBillSummary, String entityNumber, String mobileFormKey) {
		ManagementService service = ServiceFactory.getService(WorkflowService.class).getManagementService();
		// When the caller has no PC pages, they are loaded here so the derived "_mob" forms can
		// still be found.
		if(null == billPagesForPC ||0 == billPagesForPC.size()){
			billPagesForPC = service.getBillPageByType(entityId, "BillFormModel");
		}
		List<Map<String, Object>> mobileItems = new ArrayList<Map<String, Object>>(2);
		String mobilePageId = null;
		Map<String, Object> item = null;
		Object name = null;
		for (Map<String, Object> map : billPagesForPC) {
			item = new HashMap<>();
			// Derives the mobile form id from the PC id, e.g. "a_bill" becomes "a_bill_mob". It is
			// offered only when form metadata exists for that id.
			mobilePageId = map.get("id")+"_mob";
			if (isExistForFormId(mobilePageId)) {
				item.put("id", mobilePageId);
				// The PC entry's nameOnly is the fallback caption when the mobile form has no
				// caption of its own.
				name = map.get("nameOnly");
				item.put("name",
						String.format(
								ResManager.loadKDString("%1$s_移动表单(%2$s)", "BillPagePluginUtil_1",
										"bos-wf-engine"),
								getCaptainForFormPage(mobilePageId, null == name ? null : name.toString()),
								mobilePageId));
				mobileItems.add(item);
			}
		}
		
		// Mobile pages defined as such come after the forms derived from PC pages.
		List<Map<String, Object>> items = service.getBillPageByType(entityId, "MobileBillFormModel");
		mobileItems.addAll(items);

		// A one-element set, because the mapping lookup takes a set of entity numbers.
		Set<String> entryBills = new HashSet<String>(1);
		entryBills.add(entityNumber);
		List<DynamicFormMappingEntity> entityNumbers = service
				.getEnableDynamicFormMappingEntitiesByEntityNumbers(entryBills);
		Object dynamicFormNumber = null;
		DynamicObject dynamicFormNumberObj = null;
		for (DynamicFormMappingEntity entity : entityNumbers) {
			item = new HashMap<>();
			// Null mappings and mappings without a dynamic form are skipped, so they never produce
			// an option.
			if (null != entity) {
				dynamicFormNumberObj = entity.getDynamicFormNumber();
				if (null == dynamicFormNumberObj) {
					continue;
				}
				dynamicFormNumber = dynamicFormNumberObj.get(NUMBER);
				// The option id is the dynamic form number plus "&mfm", e.g. "f01&mfm".
				item.put("id", dynamicFormNumber + MODEITYPE_MOBILEFORMMODEL);
				item.put("name",
						String.format(ResManager.loadKDString("%1$s_移动版的动态表单(%2$s)", "BillPagePluginUtil_3",
								"bos-wf-engine"), dynamicFormNumberObj.getLocaleString("name").getLocaleValue(),
								dynamicFormNumber));
				mobileItems.add(item);
			}
		}

		// Any exception while loading summaries is logged and the list built so far is returned,
		// so page options are not lost.
		try {
			// Non-audit nodes stop here, without any bill summary options.
			if (!addBillSummary) {
				return mobileItems;
			}
			// 单据摘要设置
			Map<String, String> billSummarys = MobileFormUtils.getBillSummarys(entityNumber);
			if (null != billSummarys && 0 != billSummarys.size()) {
				Set<Map.Entry<String, String>> billEntrySet = billSummarys.entrySet();
				Iterator<Map.Entry<String, String>> billIterator = billEntrySet.iterator();
				String billSummaryKey = null;
				boolean isSetSelecedValue = false;
				while (billIterator.hasNext()) {
					Map.Entry<String, String> billEntry = billIterator.next();
					// Builds an id such as the BILLSUMMARY prefix + "_@_" + "k1"; step 4 of the
					// name lookup splits it again.
					billSummaryKey = TaskUtils.BILLSUMMARY + SPLITCHAR + billEntry.getKey();
					item = new HashMap<>();
					item.put("id", billSummaryKey);
					item.put("name",
							String.format(ResManager.loadKDString("%1$s_单据摘要(%2$s)", "BillPagePluginUtil_2",
									"bos-wf-engine"), billEntry.getValue(), billEntry.getKey()));
					mobileItems.add(item);
                    if(!isSetSelecedValue && WfUtils.isNotEmpty(mobileFormKey) && mobileFormKey.equals(TaskUtils.BILLSUMMARY)) {
                    	mobileFormKey = billSummaryKey;
                    	isSetSelecedValue = true;
                    }
				}
			}
			// 新移动单据摘要
			QFilter qfilter1 = new QFilter(BILL_TYPE, "=", entityNumber);
			QFilter qfilter2 = new QFilter("enable", "=", "1");
			QFilter qfilter3 = new QFilter("scene", "=", BillSummaryType.mobileSummary.name());
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("wf_mbillsummary_cfg", "number,name,summarytpl",
					new QFilter[] {qfilter1, qfilter2,qfilter3});

			for (DynamicObject dynamicObject : dynamicObjects) {
				item = new HashMap<>();
				// Appends "$" to the config number so the name lookup can recognise this kind of
				// option.
				item.put("id", dynamicObject.get(NUMBER) + NEWMBILLSUMMARYKEY);
				item.put("name",
						String.format(ResManager.loadKDString("%1$s_单据摘要(%2$s)", "BillPagePluginUtil_2",
								"bos-wf-engine"), dynamicObject.getLocaleString("name").getLocaleValue(),
								dynamicObject.get(NUMBER)));
				mobileItems.add(item);
			}
			
		} catch (Exception e) {
			logger.info(WfUtils.getExceptionStacktrace(e));
		}
		return mobileItems;
	}
	/**
	 * 获取单据页面的名称值
	 * 
	 * @param entityId
	 * @param entityNumber
	 * @param comboId
	 * @return
	 */
	public static ILocaleString getBillPageMulLanNameByTypeForMob(ILocaleString billPagesForPC,String entityId, String entityNumber,
			String comboId) {
		//1.pc动态表单
		if (WfUtils.isNotEmpty(billPagesForPC)) {
			// When a PC page name is given, the result is always the derived mobile form name for
			// entityNumber + "_mob", and comboId is not looked at.
			String mobilePageId = entityNumber + "_mob";
			// The template's first argument is the form caption, or billPagesForPC when the
			// caption is empty; the second is the page id.
			LocaleString nameTpl = ResManager.getLocaleString("%1$s_移动表单(%2$s)", "BillPagePluginUtil_1", "bos-wf-engine");
			ILocaleString mulMmobilePageId = WfMultiLangUtils
					.getMultiLangValue(new ILocaleString[] { new LocaleString(mobilePageId) });
			return WfMultiLangUtils.replaceILocaleString(nameTpl,
					getMulCaptainForFormPage(mobilePageId, billPagesForPC), mulMmobilePageId);
		}
		//2.移动动态表单
		ILocaleString billPagesForMob = getBillPageMulLanNameByType(entityId, "MobileBillFormModel", entityNumber);
		if (WfUtils.isNotEmpty(billPagesForMob)) {
			return billPagesForMob;
		}
		//3.移动版的动态表单
		if(comboId.endsWith(MODEITYPE_MOBILEFORMMODEL)) {
			// Strips the suffix by length, e.g. "f01&mfm" (7 chars) minus "&mfm" (4) gives index 3
			// and number "f01".
			int idx =comboId.length()-MODEITYPE_MOBILEFORMMODEL.length();
			String dynamicFormNumber = comboId.substring(0, idx);
			ILocaleString mapName=getEnableDynamicFormMappingEntitieNameByEntityNumberAndDyFormNum(entityNumber, dynamicFormNumber);
			if(WfUtils.isNotEmpty(mapName)) {
				 LocaleString nameTpl = ResManager.getLocaleString("%1$s_移动版的动态表单(%2$s)", "BillPagePluginUtil_3", "bos-wf-engine"); 
				 ILocaleString dynamicFormNumberMul = WfMultiLangUtils.getMultiLangValue(new ILocaleString[] { new LocaleString(dynamicFormNumber) });
				 return WfMultiLangUtils.replaceILocaleString(nameTpl, mapName, dynamicFormNumberMul);
			}
		}	
		//4.单据摘要
		try {
			// A summary id splits into the prefix and the key, and only the key (index 1) is used.
			// An id without the separator gives one part and falls through to step 5.
			String[] split = comboId.split(SPLITCHAR);
			if (split.length > NumberUtils.INTEGER_ONE) {
				String num = split[1];
				ILocaleString mapName = getBillSummaryNameByBillTypeNum(entityNumber, num);
				if (WfUtils.isNotEmpty(mapName)) {
					LocaleString nameTpl = ResManager.getLocaleString("%1$s_单据摘要(%2$s)", "BillPagePluginUtil_2", "bos-wf-engine");
					ILocaleString mulNum = WfMultiLangUtils.getMultiLangValue(new ILocaleString[] { new LocaleString(num) });
					return WfMultiLangUtils.replaceILocaleString(nameTpl, mapName, mulNum);
				}
			}
			//5.移动单据摘要
			if(!comboId.endsWith(NEWMBILLSUMMARYKEY)) return null;
			// Cuts off the one-character "$" suffix, e.g. "S001$" becomes "S001".
			String number = comboId.substring(0, comboId.length()-NEWMBILLSUMMARYKEY.length());
			ILocaleString queryName = getMBillSummaryMulNameByEntityNumNum(entityNumber, number);
			if(!WfUtils.isNotEmpty(queryName)) return null;
			LocaleString nameTpl = ResManager.getLocaleString("%1$s_单据摘要(%2$s)", "BillPagePluginUtil_2", "bos-wf-engine");
			ILocaleString mulNum = WfMultiLangUtils.getMultiLangValue(new ILocaleString[] { new LocaleString(number) });
			return WfMultiLangUtils.replaceILocaleString(nameTpl, queryName,mulNum);
		} catch (Exception e) {
			logger.info(WfUtils.getExceptionStacktrace(e));
		}
		return null;
	}
	/**
	 * 获取单据页面列表
	 * 
	 * @param entityId
	 * @param modelType
	 * @return
	 */
	public static ILocaleString getBillPageMulLanNameByType(String entityId, String modelType,String number) {
		// The form must belong to entityId, have the given model type and number, and have a type
		// other than "2".
		QFilter entityIdFilter = new QFilter("basedatafield", "=", entityId);
		QFilter billFormModelFilter = new QFilter(MODEITYPE, "=", modelType);
		// A bill form request also accepts plain base form models.
		if ("BillFormModel".equals(modelType)) {
			// 包括普通表单
			billFormModelFilter.or(new QFilter(MODEITYPE, "=", "BaseFormModel"));
		}
		QFilter billTypeFilter = new QFilter("type", "!=", "2");
		QFilter numberFilter = new QFilter(NUMBER, "=", number);
		QFilter[] billFilters = new QFilter[] { entityIdFilter, billFormModelFilter, numberFilter, billTypeFilter };
		// Only the name property is loaded, because only the name is returned.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_formmeta", QUERYNAME, billFilters);
		if (WfUtils.isNullObject(dynamicObject)) {
			return null;
		}
		ILocaleString billPages = dynamicObject.getLocaleString(QUERYNAME);
		// Appends "(number)" to the value in each language in place, e.g. "Expense" becomes
		// "Expense(EX01)". The old value returned by setValue is not used.
		billPages.entrySet().forEach(t->{
			String s = t.setValue(t.getValue()+"("+number+")");
		});
		return billPages;
	}

	/**
	 * 获取已启用的移动版动态表单根据动态表单编码和单据编码
	 * @param entityNumber
	 * @param dynamicFormNumber
	 * @return
	 */
	public static ILocaleString getEnableDynamicFormMappingEntitieNameByEntityNumberAndDyFormNum(String entityNumber,String dynamicFormNumber) {
		// Matches mappings that are enabled, have a status other than "0", belong to the entity
		// and point at the given dynamic form. The name comes from the referenced form through the
		// dotted property.
		QFilter qfilter1 = new QFilter("entitynumber", "=", entityNumber);
		QFilter qfilter2 = new QFilter("enable", "=", "1");
		QFilter qfilter3 = new QFilter("status", "!=", "0");
		QFilter qfilter4 = new QFilter("dynamicformnumber.number", "=", dynamicFormNumber);
		QFilter[] qFilters =new QFilter[] {qfilter1, qfilter2,qfilter4,qfilter3};
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_dynamicformmapping", DYNAMIC_FORM_NUMBER_NAME, qFilters);
		if (WfUtils.isNullObject(dynamicObject)) {
			return null;
		}
		return dynamicObject.getLocaleString(DYNAMIC_FORM_NUMBER_NAME);
	}
	/**
	 * 获取单据摘要名称根据编码和单据编码
	 * @param formNumber
	 * @param number
	 * @return
	 */
	public static ILocaleString getBillSummaryNameByBillTypeNum(String formNumber,String number) {
		QFilter filter = new QFilter(BILL_TYPE, "=", formNumber);
		QFilter numFilter = new QFilter(NUMBER, "=", number);
		// Only configurations whose status is "C" are accepted.
		QFilter statusFilter = new QFilter("status", "=", "C");
		QFilter[] qFilters =new QFilter[] {filter, numFilter,statusFilter};
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_mobileformconfig", QUERYNAME, qFilters);
		if (WfUtils.isNullObject(dynamicObject)) {
			return null;
		}
		return dynamicObject.getLocaleString(QUERYNAME);
	}
	/**
	 * 根据单据实体编码和编码获取移动端的单据摘要的名称
	 * @param entityNumber
	 * @param number
	 * @return
	 */
	public static ILocaleString getMBillSummaryMulNameByEntityNumNum(String entityNumber,String number) {
		// Same filters as the list built in getBillPagesForMob, plus the number, so every "$" id
		// produced there can be named here.
		QFilter qfilter1 = new QFilter(BILL_TYPE, "=", entityNumber);
		QFilter qfilter2 = new QFilter("enable", "=", "1");
		QFilter qfilter3 = new QFilter("scene", "=", BillSummaryType.mobileSummary.name());
		QFilter qfilter4 = new QFilter(NUMBER, "=", number);
		QFilter[] qFilters =new QFilter[] {qfilter1, qfilter2, qfilter3, qfilter4};
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_mbillsummary_cfg", QUERYNAME, qFilters);
		if (WfUtils.isNullObject(dynamicObject)) {
			return null;
		}
		return dynamicObject.getLocaleString(QUERYNAME);
	}
	/**
	 * 获取操作页面
	 * @param items
	 * @param formKey
	 * @return
	 */
	private static Map<String, Object> getBillPages(List<Map<String, Object>> items, String formKey) {
		Map<String, Object> actionPages = new HashMap<String, Object>();
		// The selection is worked out from the same list that is stored under DATAITEMS.
		actionPages.put(SELECTEDVALUE, getSelectedValue(items, formKey));
		actionPages.put(DATAITEMS, items);
		return actionPages;
	}
	
	private static Object getSelectedValue(List<Map<String, Object>> items, String value) {
		Object selectedValue = "";
		// An empty list gives "" whatever value is. Otherwise a non-empty value is returned as it
		// is, even when no item has that id.
		if (!items.isEmpty()) {
			if (WfUtils.isEmptyString(value)) {
				selectedValue = items.get(0).get("id");
			} else {
				selectedValue = value;
			}
		}
		return selectedValue;
	}
	
	/**
	 * 操作上下文对象的构造
	 * formKey: 当前选中表单标识
	 * entityId：实体标识
	 * @param entityId 
	 * @param formKey 
	 * @param parameter 
	 * @param showSelChexkbox 
	 * @param selectValues 
	 * @return
	 */
	public static Map<String, Object> getParamstersOperation(Object formKey, 
			Object entityId, FormShowParameter parameter, Boolean showSelChexkbox, String selectValues){
        Map<String, Object> context = new HashMap<String, Object>();
		Map<String, Object> nodeProperties = new HashMap<String, Object>();
		nodeProperties.put("formKey", formKey);
		nodeProperties.put("entityId", entityId);
		context.put("nodeProperties", nodeProperties);
		// Writes into the FormShowParameter's own custom params map and returns that same map, so
		// the parameter itself is changed.
		Map<String, Object> params = parameter.getCustomParams();
		params.put("context", context);
		// The key is spelled "selchexkbox"; readers must use the same spelling.
		params.put("selchexkbox", showSelChexkbox);
		params.put(SELECTVALUES, selectValues);
		return params;
	}
	
	/**
	 * 从操作页面返回值中提取信息（包括编码、标准等）
	 * @param value 返回值
	 * @param fieldName 属性名
	 * @return
	 */
	public static String getOperationInfosFromReturnValues(Object value,String fieldName){
		String operationInfo=null;
		StringBuilder sb = new StringBuilder();
		// A list of maps is joined with commas, e.g. [{number:a},{number:b}] gives "a,b". A
		// missing field appears as "null", and a non-String value fails the cast.
		if(value instanceof List){
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> realValue = (List<Map<String, Object>>)value;    
			for (Map<String, Object> map : realValue) {
                sb.append((String)map.get(fieldName)).append(',');
			}
		}else if(value instanceof Map){
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)value;
			sb.append((String)map.get(fieldName)).append(',');
		}
		//去除","
		if (WfUtils.isNotEmpty(sb.toString())) {
			String sbString = sb.toString();
			operationInfo = sbString.substring(0, sbString.length()-1);
		}
		return operationInfo;
	}
	
	/**
	 * 单据页面属性对话框上下文对象的构造
	 * entityName：实体名称
	 * entityNumber：实体编码
	 * formKey/mobilFormKey：当前选中表单标识
	 * formKeyText：表单文本
	 * fieldModified：是否更改了字段
	 * isMobile：pc or 移动
	 * selectedValues：当前选中表单标识
	 * @param entityName 
	 * @param entityNumber 
	 * @param formKey 
	 * @param formKeyText 
	 * @param parameter 
	 * @param fieldModified
	 * @param isMobile
	 * @param selectedValues 
	 * @return
	 */
	public static Map<String, Object> getParamstersForBillPageAttrCfg(Object entityName, Object entityNumber,
			Object formKey, Object formKeyText, FormShowParameter parameter, Boolean fieldModified, Boolean isMobile,
			Object selectedValues) {
		Map<String, Object> context = new HashMap<String, Object>();
        Map<String, Object> nodeProperties = new HashMap<String, Object>();
        nodeProperties.put("entityName", entityName);
        nodeProperties.put("entityNumber", entityNumber);
        // isMobile is unboxed, so null throws. Mobile stores the key under "mobilFormKey" and PC
        // under "formKey".
        if (isMobile) {
        	nodeProperties.put("mobilFormKey", formKey);
		} else {
			nodeProperties.put("formKey", formKey);
		}
        nodeProperties.put("formKeyText", formKeyText);
        // The key is the literal string with the dot, not a nested map.
        nodeProperties.put("billSetting.fieldModified", fieldModified);
        context.put("nodeProperties", nodeProperties);
        // Readers get "mobile" or "pc" to tell which picker opened the dialog.
        String openPageType= isMobile?"mobile":"pc";
        context.put("openPageType", openPageType);
		Map<String, Object> params = parameter.getCustomParams();
		params.put("context", context);
		// Like getParamstersOperation, this fills and returns the parameter's own custom params
		// map.
		params.put("value", selectedValues);
		return params;
	}

	/**
	 * 验证此表单在系统中是否存在
	 * @param formId 
	 * @return
	 */
	public static boolean isExistForFormId(String formId) {
		boolean exist = false;
		try {
			// A null or empty formId gives false without touching the cache. A failing lookup is
			// logged and also gives false.
			if (!WfUtils.isNotEmpty(formId)) {
				return exist;
			}
			FormConfig config = FormMetadataCache.getFormConfig(formId);
			return null != config;
		} catch (Exception e) {
			logger.info(WfUtils.getExceptionStacktrace(e));
		}
		return exist;
	}

	/**
	 * 获取表单的标题
	 * 
	 * @param formKey
	 * @return
	 */
	public static String getCaptainForFormPage(String formKey, String defaultCaptain) {
		// Falls back to defaultCaptain when the id is empty, the form or caption is missing, or
		// the lookup throws, so null can be returned.
		String wfCaptain = "";
		if (WfUtils.isNotEmpty(formKey)) {
			try {
				FormConfig config = FormMetadataCache.getFormConfig(formKey);
				if (null != config) {
					LocaleString captain = config.getCaption();
					if (null != captain) {
						wfCaptain = captain.getLocaleValue();
					}
				}
			} catch (Exception e) {
				logger.info(e.getMessage());
			}
		}
		if (WfUtils.isEmpty(wfCaptain)) {
			wfCaptain = defaultCaptain;
		}
		return wfCaptain;
	}

	/**
	 * Multi-language variant: returns the form's LocaleString caption itself, or defaultCaptain
	 * when the caption is empty or could not be read.
	 */
	public static ILocaleString getMulCaptainForFormPage(String formKey, ILocaleString defaultCaptain) {
		ILocaleString wfCaptain = new LocaleString();
		if (WfUtils.isNotEmpty(formKey)) {
			try {
				FormConfig config = FormMetadataCache.getFormConfig(formKey);
				if (null != config) {
					LocaleString captain = config.getCaption();
					if (null != captain) {
						wfCaptain = captain;
					}
				}
			} catch (Exception e) {
				logger.info(e.getMessage());
			}
		}
		if (WfUtils.isEmpty(wfCaptain)) {
			wfCaptain = defaultCaptain;
		}
		return wfCaptain;
	}
	
	//获取单据附件信息

	public static List<DynamicObject> getAttachments(String formId, Object pkId) {
		List<DynamicObject> resultLists = new ArrayList<>();
		// Attachment rows are matched by bill primary key (FInterID) and form id (FBillType).
		QFilter filter1 = new QFilter("FInterID", "=", pkId);
		QFilter filter2 = new QFilter("FBillType", "=", formId);
		QFilter[] filters = {filter1,filter2};
		DynamicObject[] objs = BusinessDataServiceHelper.load("bos_attachment", "FNUMBER,FATTACHMENTNAME,FATTACHMENTSIZE,FEXTNAME,FFILEID,fcreatetime", filters);
		//返回附件字段:fattachmentname- 名称;fextname - 扩展名
		resultLists = Arrays.asList(objs);
		
		if(resultLists.size()>0) {
			for (DynamicObject obj : resultLists) {
				String url=null;
				try {
					// The file id has its version removed and is URL-encoded as UTF-8, then made
					// into a full URL with encrypted session and written back into FFILEID.
					url = URLEncoder.encode(AttachmentServiceHelper.removeUrlVersion(String.valueOf(obj.get("FFileId"))),StandardCharsets.UTF_8.name());
				} catch (UnsupportedEncodingException e) {
					logger.info(WfUtils.getExceptionStacktrace(e));
				}
				String attUrl = EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(url));
				obj.set("FFILEID",attUrl);
			}
		}
		return resultLists;
	}

	
	public static List<DynamicObject> getAttachment(String formId, Object pkId){
		List<DynamicObject> resultLists = new ArrayList<>();

		// Every attachment field of the entity is scanned; each field's alias names the table
		// holding its links to attachment base data.
		MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
		Map<String, IDataEntityProperty> propCollections = type.getFields();
		for(Map.Entry<String,IDataEntityProperty> propMap:propCollections.entrySet()) {
			if(propMap.getValue() instanceof AttachmentProp){
				String tableName = ((AttachmentProp)propMap.getValue()).getAlias();
				DBRoute dBRoute = new DBRoute(type.getDBRouteKey());
				SqlParameter[] params = new SqlParameter[1];
				params[0] = new SqlParameter(":FId", Types.BIGINT,pkId);
				
				// The table name comes from entity metadata, and the row key is bound as a BIGINT
				// parameter.
				String sql = "SELECT FBasedataId FROM "+tableName+" WHERE FId = ?";

				List<Object> listBaseDataIds = getQueryResult(dBRoute, sql, params);				
				
				// Fields with no linked rows for this bill add nothing.
				if(listBaseDataIds.size()>0) {
					Object[] objs = listBaseDataIds.toArray();
					QFilter filter1 = new QFilter("id", "in", objs);
					QFilter[] filters = {filter1};
					DynamicObject[] objAtts = BusinessDataServiceHelper.load("bd_attachment","uid,name,size,type,url,createtime", filters);

					for(int i=0;i<objAtts.length;i++) {
						String path = objAtts[i].getString("url");
						// Only relative paths starting with "/" become encrypted full URLs; other
						// values stay as stored.
						if(path.startsWith("/")) {
							String url = null;
							try {
								url = URLEncoder.encode(path,StandardCharsets.UTF_8.name());
							} catch (UnsupportedEncodingException e) {
								logger.info(WfUtils.getExceptionStacktrace(e));
							}
			                String attUrl = EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(url));
			                objAtts[i].set("url", attUrl);
						}
					}
					
					// Results from all attachment fields are merged into one list.
					List<DynamicObject> attFieldLits = Arrays.asList(objAtts);
					resultLists.addAll(attFieldLits);
				}
			}
		}
		
		return resultLists;
	}

	/**
	 * Reads the first column of each row as a long. If an SQLException occurs while reading rows,
	 * it is logged and the rows read so far are returned.
	 */
	private static List<Object> getQueryResult(DBRoute dBRoute, String sql, SqlParameter[] params) {
		@SuppressWarnings("unchecked")
		List<Object> listBaseDataIds = DB.query(dBRoute,sql, params,new ResultSetHandler<List<Object>>() {
			@Override
			public List<Object> handle(ResultSet rs) {
				List<Object> list = new ArrayList<Object>();
				try {
					while(rs.next()) {
						list.add(rs.getLong(1));
					}
				} catch (SQLException e) {
					logger.info(WfUtils.getExceptionStacktrace(e));
				}
				return list;
			}

		});
		return listBaseDataIds;
	}
}
