/*
 * Resolves property lookups in workflow EL expressions against business bill data and related
 * records. getValue dispatches on the base object. With no base and the name "model", it returns
 * the bill from the first source that yields one: the transient variable, the business model
 * scope, the pre-computation context, the task's transient bill, then the command cache or the
 * database. With a DynamicObject, collection or list base, it reads the named property from each
 * object and reloads a fuller object when that property or an entry is not loaded; a base tagged
 * with a macro extension parameter is instead read as comma-separated primary keys whose records
 * are loaded. Reads go through buildFuctionArgs, which fills the argument description on top of
 * the WFElContext stack and sets the formatValue flag that formatReturnValue obeys.
 */
package kd.bos.workflow.engine.impl.el;

import de.odysseus.el.context.WFElContext;
import de.odysseus.el.function.ArgsDescription;

import java.beans.FeatureDescriptor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.el.ELContext;
import javax.el.ELResolver;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 取单据模型数据的ELResovler, 
 *
 */
public class BusinessModelElResolver extends ELResolver{

	 protected static Log logger = LogFactory.getLog(BusinessModelElResolver.class);

	 //默认的model参数名
	 public static final String MODEL_KEY = "model";

	 /**
	  * Both the transient variables read here ("lang", "model") and the runtime type of this scope
	  * decide where the model bill is taken from.
	  */
	 protected VariableScope variableScope;

	 public BusinessModelElResolver(VariableScope variableScope) {
	   this.variableScope = variableScope;
	 }

	 //flag to format Amount, date type
	 private boolean formatValue = true;

	 /**
	  * 当base是null，property是"model"时，取业务数据作为base，然后作为base取值
	  */
	 @Override
	 public Object getValue(ELContext context, Object base, Object property) {
		 //mc_前缀的属性不在此解析
		 if (property.toString().startsWith("mc_")) {
			 // Returning null without marking the property resolved leaves names with the mc_
			 // prefix to the other resolvers in the chain.
			 return null;
		 }
		 //分录联合参数中已有的值直接返回
		 if (context instanceof WFElContext
				 && ((WFElContext) context).getEntryUnionParams().containsKey(property.toString())) {
			 // Entry union parameters are checked before the base is examined, so a key here
			 // shadows a property of the same name on any bill or row.
			 context.setPropertyResolved(true);
			 return ((WFElContext) context).getEntryUnionParams().get(property.toString());
		 }
		 // The language is used only when formatReturnValue turns a locale string into text; an
		 // empty "lang" variable falls back to the request context's language.
		 String lang = (String) this.variableScope.getTransientVariable("lang");
		 lang = WfUtils.isEmpty(lang) ? RequestContext.get().getLang().toString() : lang;

	   if (base == null && MODEL_KEY.equals(property)) {
	     //is to get modelObject
	     context.setPropertyResolved(true);
	     // A "model" transient variable set by the caller wins over every other source of the
	     // bill.
	     DynamicObject dynObj = (DynamicObject) variableScope.getTransientVariable(MODEL_KEY);
	     if (dynObj != null) {
	    	 logger.debug(String.format("\u8bb0\u5f55\u4f4d\u7f6e\u3010BusinessModelElResolver-getModelFromTransientVariable\u3011- \u8bb0\u5f55\u53d8\u91cf\u3010\u5355\u636e \u3011\u7684\u503c\u4e3a\u3010%s\u3011",dynObj.getPkValue()));
	       return dynObj;
	     }
	     if (variableScope instanceof BusinessModelVariableScope) {
	       DynamicObject model = ((BusinessModelVariableScope) variableScope).getModel();
	       if (model != null) {
	    	   logger.debug(String.format("\u8bb0\u5f55\u4f4d\u7f6e\u3010BusinessModelElResolver-getModelFromBusinessModel\u3011- \u8bb0\u5f55\u53d8\u91cf\u3010\u5355\u636e \u3011\u7684\u503c\u4e3a\uff1a\u3010%s\u3011",model.getPkValue()));
	         return model;
	       }
	     }

		 // During a pre-computation (the scope is the pre-computation execution, or a task running
		 // on one), the bill already parsed into the current command context is used instead of
		 // reading the database.
		 if (this.variableScope instanceof PreComputatorExecutionEntityImpl ||
				(this.variableScope instanceof TaskEntity && ((TaskEntity)this.variableScope).getExecution() instanceof PreComputatorExecutionEntityImpl)) {
			 CommandContext commandContext = Context.getCommandContext();
			 if (commandContext != null && commandContext.getParsedBusinessObject() != null) {
				 return commandContext.getParsedBusinessObject();
			 }
		 }

		 // Reached only when no parsed object was found above; a TaskEntityImpl on a
		 // pre-computation execution then uses the execution's transient bill.
		 if (this.variableScope instanceof TaskEntityImpl && ((TaskEntityImpl)this.variableScope).getExecution() instanceof PreComputatorExecutionEntityImpl) {
			 ExecutionEntity execution = ((TaskEntityImpl)this.variableScope).getExecution();
			 if (execution.getTransientBill() != null) {
				return  execution.getTransientBill(); 
			 }
		 }

	     // If the scope is not an IBusinessModel, both values stay null and are passed as null to
	     // the lookup below.
	     String businessKey = null;
	     String entityNumber = null;
	     if (variableScope instanceof IBusinessModel) {
	       businessKey = ((IBusinessModel) variableScope).getBusinessKey();
	       entityNumber = ((IBusinessModel) variableScope).getEntityNumber();
	     }
	     //从db中获取
	     try {
		     // The lookup uses the per-command cache during a next-node command, the command
		     // context's parsed object when fromContext matches, and otherwise a database load.
		     dynObj = getCacheDynamicObject(entityNumber,businessKey,null);

 	    	if(dynObj == null){
 	    		logger.debug(String.format("\u8bb0\u5f55\u53d8\u91cf\u3010%s\u3011\u7684\u503c\u4e3a","BusinessModelElResolver-getModelFromDBBy\u3010businesskey="+ businessKey + ",entitynumber=" + entityNumber +"\u3011,dynObj is not exist."));
			}else{
				logger.debug(String.format("\u8bb0\u5f55\u53d8\u91cf\u3010%s\u3011\u7684\u503c\u4e3a","BusinessModelElResolver-getModelFromDBBy\u3010businesskey="+ businessKey + ",entitynumber=" + entityNumber +"\u3011,dynObj is exist"));
			}

		     // A missing bill is raised as an error rather than returned as null; the message
		     // includes the expression being evaluated when the context is a WFElContext.
		     if (dynObj == null) {
			     String expression = "";
			     if(context instanceof WFElContext){
					 expression =  ((WFElContext) context).getCurrentExpression();
				 }
				 throw new WFObjectNotFoundException(String.format(
			             "it cannot find model object[%s] when evaluate [%s],maybe it is not exist.[%s][%s]", property,expression, entityNumber, businessKey));
		     }
		     return dynObj;
	     } catch (Exception e) {
	    	 // The exception is logged with its stack trace and rethrown unchanged, including the
	    	 // not-found exception thrown just above.
	    	 logger.info(WfUtils.getExceptionStacktrace(e),e);
	    	 throw e;
	     }
	   } else if (base instanceof DynamicObject) {
	     context.setPropertyResolved(true);
	     Object value = null;
	     DynamicObject tmp = (DynamicObject) base;
	     String prop = property.toString();
		 // The base may be replaced by a complete copy when the property is not on its loaded type
		 // or holds a top-level entry; function arguments are recorded on the way.
		 tmp = getFullDynamicObj(prop, tmp, context);
		 if (tmp == null) {
			 return null;
		 }
	     Object id = tmp.getPkValue();
	     String entitynumber = "";
	     boolean isMultiCombo = false;
	     if (tmp.getDataEntityType() != null) {
	       entitynumber = tmp.getDataEntityType().getName();
	       DataEntityPropertyCollection col = tmp.getDataEntityType().getProperties();
	       if (col != null) {
	         isMultiCombo = col.get(prop) instanceof MulComboProp;
	       }
	     }
	     value = tmp.get(prop);

	     //多选下拉值去掉首尾的逗号
	     if(value != null && isMultiCombo){
	    	 // Multi-select combo values carry a comma at both ends: ",A,B," becomes "A,B", ",A,"
	    	 // becomes "A", and ",," becomes an empty string; other values of length two or less
	    	 // are kept as they are.
	    	 String stringVal = String.valueOf(value);
	    	 if(stringVal.length()>2){
				 value = stringVal.substring(1, stringVal.length()-1);
			 }else if(stringVal.length() == 2 && ",,".equals(stringVal)){
				 value = "";
			 }
	     }
	     value = formatReturnValue(lang, value);

	     try {
		     //record the property type when the value is a dynobject
		     if ((context instanceof WFElContext) && (value instanceof DynamicObject)) {
		    	 // For an object-valued result, the property metadata is stored in the context; a
		    	 // failure here is only logged and the value is still returned.
		    	 IDataEntityProperty propertyType = tmp.getDataEntityType().getProperties().get(prop);
		    	 ((WFElContext) context).setExpLeftLastDynObjPropType(propertyType);
		     }
	     } catch (Exception e) {
	    	 logger.info(String.format("the property[%s] cannot be fetched,error msg is[%s]", property, WfUtils.getExceptionStacktrace(e)));
	     }


	     if (value instanceof DynamicObjectCollection) {
	    	 logger.debug(String.format("the property\u3010%s\u3011 size is [%s] is DynamicObjectCollection,src is [%s][%s]", property,((DynamicObjectCollection) value).size(), id, entitynumber));
	     } else if (value instanceof DynamicObject) {
	    	 logger.debug(String.format("the property\u3010%s\u3011 value is [%s] a DaynamicObject,src is [%s][%s]", property,((DynamicObject) value).getPkValue(), id, entitynumber));
	     }
	     return value;
	   } else if (base instanceof DynamicObjectCollection) {
	     context.setPropertyResolved(true);
	     DynamicObjectCollection coll = (DynamicObjectCollection) base;
	     // An empty collection yields null, whereas a non-empty one yields a list of values,
	     // possibly empty.
	     if (coll.isEmpty()) {
	       return null;
	     }
	     return getDynCollectVal((DynamicObjectCollection) base, property, lang, context);
	   } else if (base instanceof List) {
		   context.setPropertyResolved(true);

		   List<?> tmp = (List<?>)base;
		   boolean isResolved = false;
		   // An empty list is returned as it is and counts as resolved.
		   if (tmp.isEmpty()) {
			   return tmp;
		   }
		   List<Object> values = new ArrayList<>();

		   // The first element's type decides how the whole list is read; every later element is
		   // cast to that same type.
		   if (tmp.get(0) instanceof DynamicObject) {
			   isResolved = true;
			   Object value = null;
			   String prop = String.valueOf(property);
			   for (Object i : tmp) {
				   DynamicObject obj = (DynamicObject)i;
				   if (obj != null) {
					   // Null elements are skipped and null values after formatting are dropped,
					   // so the result can be shorter than the list.
					   obj = this.getFullDynamicObj(prop, obj, context);
					   value = obj.get(String.valueOf(property));
					   value = formatReturnValue(lang, value);
					   if (value != null) {
						   values.add(value);
					   }
				   }
			   }
		   } else if (tmp.get(0) instanceof DynamicObjectCollection) {
			   isResolved = true;
			   // Each inner collection's values are flattened into one result list.
			   for (Object i : tmp) {
				   DynamicObjectCollection colls = (DynamicObjectCollection)i;
				   values.addAll(getDynCollectVal(colls, property, lang, context));
			   }
		   } else if (tmp.get(0) instanceof String) {
			   // A list of strings is treated as primary keys only when a macro extension
			   // parameter was registered for this list object; otherwise the property is left
			   // unresolved and an empty list is returned.
			   Object extPropParam = this.getMarcoExtPropParams((WFElContext) context, base);
			   if (extPropParam != null) {
				   isResolved = true;
				   //如果是String，判断是否多个人，格式为：,111,222,
				   List<Object> pks = new ArrayList<>();
				   // Keys are de-duplicated across all strings: [",111,222,", "222"] splits into
				   // "", "111", "222" and then "222", giving keys ["111", "222"].
				   for (String s: (List<String>)tmp) {
					   if (s.contains(",")) {
						   //逗号拆分后可能含" "空字符串，先去掉
						   String[] pkTmp = s.split("\\,");
						   for (int j = 0; j < pkTmp.length; j++) {
							   if (WfUtils.isNotEmpty(pkTmp[j]) && !pks.contains(pkTmp[j])) {
								   pks.add(pkTmp[j]);
							   }
						   }
					   } else {
						   if (!pks.contains(s)) {
							   pks.add(s);
						   }
					   }
				   }
				   values.addAll(getMarcoExtPropValue(property, lang, extPropParam, pks, context));
			   } else {
				   isResolved = false;
			   }
		   }
		   // Lists whose first element is none of the types above leave isResolved false.
		   context.setPropertyResolved(isResolved);
		   return values;
	   } else {
		   // Any other non-null base, such as a single key string, is read as keys only when an
		   // extension parameter was registered for it.
		   Object extPropParam = this.getMarcoExtPropParams((WFElContext) context, base);
		   if (extPropParam != null && base != null) {
			   context.setPropertyResolved(true);
			   String s = base.toString();
			   List<Object> pks = new ArrayList<>();
			   // Unlike the list branch, duplicates are kept: ",111,222," gives ["111", "222"],
			   // but "111,111" gives two entries.
			   if (s.contains(",")) {
				   //逗号拆分后可能含" "空字符串，先去掉
				   String[] pkTmp = s.split("\\,");
				   for (int j = 0; j < pkTmp.length; j++) {
					   if (WfUtils.isNotEmpty(pkTmp[j])) {
						   pks.add(pkTmp[j]);
					   }
				   }
			   } else if (WfUtils.isNotEmpty(s)) {
				   pks.add(s);
			   }
			   // A base holding no key at all, such as "," or "", resolves to null.
			   if (pks.isEmpty()) {
				   return null;
			   }
			   return this.getMarcoExtPropValue(property, lang, extPropParam, pks, context);
		   }
	     // Reached for a null base or a base with no registered extension parameter; the property
	     // stays unresolved.
	     logger.debug(String.format("the property\u3010%s\u3011 value is [%s]", property, "null"));
	     return null;
	   }
	 }


	 /**
	  * The extension parameter is used as an entity number. Keys become Long values when that
	  * entity's primary key is a LongProp, with blank keys dropped, and strings otherwise. All
	  * records are then loaded in one call.
	  */
	 private List<Object> getMarcoExtPropValue(Object property, String lang, Object extPropParam, List<Object> pks, ELContext context) {
		 //根据单据标识获取dynamicobjecttype
		 IDataEntityType type = ORM.create().getDataEntityType(String.valueOf(extPropParam));
		 List<Object> bpks = new ArrayList<>(pks.size());

		 ISimpleProperty fieldProp = type.getPrimaryKey();
		 if (fieldProp instanceof LongProp) {
			 for (Object itm : pks) {
				 if (itm != null && !"".equals(String.valueOf(itm).trim())) {
					 bpks.add(Long.valueOf(String.valueOf(itm)));
				 }
			 }
		 } else {
			 for (Object itm : pks) {
				 if (itm != null) {
					 bpks.add(String.valueOf(itm));
				 }
			 }
		 }

		 Object[] users = BusinessDataServiceHelper.load(bpks.toArray(), type);
		 // An empty load, or one whose first item is not a DynamicObject, is an error that lists
		 // the requested keys.
		 if (users == null || users.length == 0 || !(users[0] instanceof DynamicObject) ) {
			 throw new KDException(WFErrorCode.conditionParseError(), new Object[] { "can not find user -- pk:" + WfUtils.listToString(pks, ",") });
		 }
		 List<Object> values = new ArrayList<>();
		 String prop = String.valueOf(property);
		 for (int i = 0; i < users.length; i++) {
			 DynamicObject u = (DynamicObject) users[i];
			 // Arguments are built for the first record, and for every record when the innermost
			 // function is formatAmountDate or formatStandardAmountDate, so each record reaches
			 // that function's extra attributes.
			 if (i == 0 || needBuildFuctionArgs(context)) {
				 this.buildFuctionArgs(prop, u, (WFElContext)context);
			 }
			 Object value = u.get(prop);
			 value = formatReturnValue(lang, value);
			 if (value != null) {
				 values.add(value);
			 }
		 }
		 return values;
	 }

	 /**
	  * The parameter is keyed as "procUser.<hashCode of base>" and removed once read, so it serves
	  * a single lookup; another getValue on the same base finds nothing and leaves the property
	  * unresolved.
	  */
	 private Object getMarcoExtPropParams(WFElContext wfElContext, Object base) {
		if (base == null) {
			return null;
		}
		//宏函数扩展信息的key：procUser.<base的hashCode>
	 	String key = String.format("%s.%s", "procUser", String.valueOf(base.hashCode()));
	 	Object extPropParam = wfElContext.getMarcoExtPropParam(key);
	 	if (extPropParam != null) {
	 		//清除内存中的扩展信息
	 		wfElContext.removeMarcoExtPropParam(key);
		}
		return extPropParam;
	}

	/**
	 * Only objects whose key text is non-empty and not "0" are reloaded. A reload happens when the
	 * property is absent from the loaded type, and again when its value is an entry collection
	 * (EntryType but not SubEntryType), so entry rows are read from the stored or cached bill.
	 * Function arguments are built for the object actually returned.
	 */
	private DynamicObject getFullDynamicObj(String prop, DynamicObject obj, ELContext context) {
		 String pk = String.valueOf(obj.getPkValue());
		 String entityNumber = obj.getDataEntityType().getName();
		 if(WfUtils.isNotEmpty(pk) && !"0".equals(pk)){
			 if (obj.getDataEntityType().getProperties().get(prop) == null) {
				 obj = getCacheDynamicObject(entityNumber,pk,obj);
			 }
			 DynamicObjectType dynObjType = null;
			 Object value = obj.get(prop);
			 if(value instanceof DynamicObjectCollection &&
					 (dynObjType = ((DynamicObjectCollection) value).getDynamicObjectType()) instanceof EntryType
					 && !(dynObjType  instanceof  SubEntryType)){
				 obj = getCacheDynamicObject(entityNumber,pk,obj);
			 }
		 }
		 this.buildFuctionArgs(prop, obj, (WFElContext)context);
		 return obj;
	 }

	/**
	 * During a next-node command, results are cached per command under "rule_<entity>.<pk>", for
	 * example "rule_bill.100". On a miss the object is loaded and stored, falling back to
	 * sourceObj when the load finds nothing; a null stored this way is looked up again on the next
	 * call.
	 */
	private DynamicObject getCacheDynamicObject(String entityNumber,String pk, DynamicObject sourceObj){
		CommandContext commandContext = Context.getCommandContext();
		if( commandContext != null &&  commandContext.isGetNextNodeCmd()){
			String cacheKey = String.format("rule_%s.%s",entityNumber,pk);
			DynamicObject obj = (DynamicObject) commandContext.getCachedDynamicObj().get(cacheKey);
			if(obj == null){
				obj = WfUtils.findBusinessObject(pk, entityNumber);
				if(obj == null){
					obj = sourceObj;
				}
				commandContext.getCachedDynamicObj().put(cacheKey,obj);
			}
			return obj;
		}

		// Outside that command, the command context's parsed bill is reused when fromContext
		// accepts this entity and key; otherwise the bill is loaded, with sourceObj as the
		// fallback.
		if(commandContext != null && this.fromContext(entityNumber,pk,commandContext)){
			return commandContext.getParsedBusinessObject();
		}

		DynamicObject tmp = WfUtils.findBusinessObject(pk, entityNumber);
		if(tmp == null){
			tmp = sourceObj;
		}
		return tmp;
	}

	private boolean fromContext(String entityNumber, String pk, CommandContext commandContext){
		return ExpressionCalculatorUtil.fromContext(entityNumber,pk,commandContext);
	}



	/**
	 * formatValue is reset to true on every call and is shared by all lookups on this resolver, so
	 * the last call before a read decides whether that read is formatted. Arguments are recorded
	 * only when the innermost description can be calculated, and only the first object and
	 * property are kept.
	 */
	private void buildFuctionArgs(String prop, DynamicObject obj, WFElContext wfElContext){
		ArgsDescription argsDescription = wfElContext.peekArgsDescription();
		// Values are formatted again once they are no longer read for a format function.
		formatValue = true;
		if (argsDescription != null && argsDescription.isCanCalculator()) {
			IDataEntityProperty property = obj.getDataEntityType().getProperties().get(prop);
			if (argsDescription.getDynamicObj() == null) {
				argsDescription.setDynamicObj(obj);
				argsDescription.setProperty(prop);
			}

			if ("formatAmountDate".equalsIgnoreCase(argsDescription.getMethodName()) ||
					"formatStandardAmountDate".equalsIgnoreCase(argsDescription.getMethodName())) {
				// The extra attributes are created as a list on first use, and each object read
				// for the format function is appended to them.
				Collection<Object> entryist;
				if (argsDescription.getExtraAttributes() != null) {
					entryist = (Collection<Object>) argsDescription.getExtraAttributes();
				} else {
					entryist = new ArrayList<>();
					argsDescription.setExtraAttributes(entryist);
				}
				entryist.add(obj);
				// While a formatAmountDate or formatStandardAmountDate argument is read, this flag
				// is false, so formatReturnValue returns values unchanged and the format function
				// gets raw dates, amounts and locale strings.
				formatValue = false;
			}

			// For combo fields the combo items are handed to the function as its special value.
			if (property instanceof ComboProp) {
				//是选项，就把选项设置进去
				argsDescription.setSpecialVal(((ComboProp) property).getComboItems());
			}
			return;
		}
	}

	/**
	 * 获取集合中各对象该property的值列表
	 */
	private List getDynCollectVal(DynamicObjectCollection col,Object property, String lang, ELContext context){
		// Entry and sub-entry collections are re-read from their bill through
		// getCacheDynamicObject before values are collected.
		ArrayList values = new ArrayList();
		if (col != null && !col.isEmpty()) {
			//子分录：从单据中重新取对应明细行的子分录
			if (col.getDynamicObjectType() instanceof SubEntryType) {
				// A sub-entry's parent is an entry row whose parent is the bill; after the bill is
				// reloaded, the row with the same key supplies the sub-entry, and the original
				// collection is kept when no row matches.
				DynamicObject entryItem = (DynamicObject)col.getParent();
				DynamicObject bill = (DynamicObject)entryItem.getParent();
				bill = getCacheDynamicObject(bill.getDataEntityType().getName(), bill.getPkValue().toString(),bill);

				DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryItem.getDataEntityType().getName());
				for (DynamicObject i : entry) {
					if (i.getPkValue().equals(entryItem.getPkValue())) {
						col = (DynamicObjectCollection)i.get(col.getDynamicObjectType().getName());
						break;
					}
				}
			} else if (col.getDynamicObjectType() instanceof EntryType) {
				//分录：从单据中重新取分录
				String fieldName = col.getDynamicObjectType().getName();
				// For an entry, the owning bill is reloaded and the entry is taken again by the
				// collection type's name.
				DynamicObject parent = (DynamicObject)col.getParent();
				parent = getCacheDynamicObject(parent.getDataEntityType().getName(), parent.getPkValue().toString(),parent);
				col = (DynamicObjectCollection)parent.get(fieldName);
			}
			Object value = null;
			for (DynamicObject obj : col) {
				//对象上没有该属性时加载完整对象
				if (obj.getDataEntityType().getProperties().get(property.toString()) == null) {
					obj = getAllPropertysObject(obj);
				}
				if (obj != null) {
					obj = getFullDynamicObj(String.valueOf(property), obj, context);
					value = obj.get(String.valueOf(property));
					value = formatReturnValue(lang, value);
					if (value != null) {
						values.add(value);
					}
				}
			}
		}
		return values;
	}


	/**
	 * Rows of a multi-select base data field hold the real record under "fbasedataid", and that
	 * record is what gets reloaded; a missing one yields null. An empty entity name or null key
	 * raises a condition-parse error.
	 */
	private DynamicObject getAllPropertysObject(DynamicObject dynObj){
		if (dynObj == null) {
			return null;
		}
		String entityNumber = "";
		Object pkValue = null;
 		if (this.isMulBasedata(dynObj)) {
 			//多人员时，字段fbasedataid才是mul的实体
			DynamicObject realObj =(DynamicObject)dynObj.get("fbasedataid");
			if (realObj == null) {
				return null;
			}
 			dynObj = realObj;
		}
		entityNumber = dynObj.getDataEntityType().getName();
		pkValue = dynObj.getPkValue();
		if(WfUtils.isNotEmpty(entityNumber) && pkValue != null){
			return getCacheDynamicObject(entityNumber,String.valueOf(pkValue),dynObj);
		}

		throw new KDException(WFErrorCode.conditionParseError(), new Object[] { "Oh, I am dreaming ???" });
	}

	private boolean isMulBasedata(DynamicObject dynObj) {
		// A row is multi-select base data when its type name is the name of a MulBasedataProp on
		// the parent's type.
		String fieldName = dynObj.getDynamicObjectType().getName();
		if (dynObj.getParent() instanceof DynamicObject) {
			IDataEntityType dataParentEntityType = ((DynamicObject) dynObj.getParent()).getDataEntityType();
			if (dataParentEntityType.getProperties().get(fieldName) instanceof MulBasedataProp) {
				return true;
			}
		}
		return false;
	}

	private Object formatReturnValue(String lang, Object value){
		// With formatting off, values pass through untouched, so format functions see raw dates
		// and locale strings. With it on, empty values become null, dates become "yyyy-MM-dd" text
		// using a new formatter on each call, and locale strings become the text for lang.
		if (this.formatValue) {
			if(WfUtils.isEmptyString(value)){
				value = null;
			}
             if(value instanceof Date){
            		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            		value = sdf.format(value);
            } else if (value instanceof ILocaleString) {
            	value = WfMultiLangUtils.getCurrentLang((ILocaleString)value, lang);
            }
		}
		return value;
	}

	 @Override
	 public boolean isReadOnly(ELContext context, Object base, Object property) {
	   // Every property is reported as read-only, and setValue only writes a debug log.
	   return true;
	 }

	 @Override
	 public void setValue(ELContext context, Object base, Object property, Object value) {
		 logger.debug("\u3010sonar\u5ba1\u8ba1\u3011\u4e0d\u80fd\u4e3a\u7a7a\u65b9\u6cd5");
	 }

	 @Override
	 public Class<?> getCommonPropertyType(ELContext context, Object base) {
	   return Object.class;
	 }

	 @Override
	 public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
	   // No feature descriptors are offered for design-time listing.
	   return null;
	 }

	 @Override
	 public Class<?> getType(ELContext context, Object base, Object property) {
	   return Object.class;
	 }

	 /**
	  * True only when the innermost function-argument description belongs to
	  * formatStandardAmountDate or formatAmountDate, compared without regard to case.
	  */
	 private boolean needBuildFuctionArgs(ELContext context) {
		if (context instanceof WFElContext) {
			if (((WFElContext) context).peekArgsDescription() != null) {
				String method = ((WFElContext) context).peekArgsDescription().getMethodName();
				return "formatStandardAmountDate".equalsIgnoreCase(method) ||
				"formatAmountDate".equalsIgnoreCase(method);
			}
		}
		return false;
	 }
}
