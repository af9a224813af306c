/*
 * Turns raw values bound to expression function arguments into display form. getEnumText maps enum
 * codes to their localized names using the ValueMapItem list carried in the single argument
 * description, then joins the names with commas and removes duplicates. formatAmountDate and
 * formatStandardAmountDate look up the named property on the description's DynamicObject. They
 * format dates with formatSubDate and decimals with numberOrCurrencyFormatIncludeEntryType, and
 * differ only in the boolean they pass. For list values they walk the entry rows, pointing the
 * description at each row before recursing.
 */
package kd.bos.workflow.engine.impl.el.functions;

import de.odysseus.el.function.ArgsDescription;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;

public class FunctionParser {
	
	/**
	 * Returns "" when the description list is not exactly one item or the value is null, and
	 * raises RuntimeException for a value that is neither a List nor a String.
	 */
	public static String getEnumText(List<ArgsDescription> argsDescriptions,Object enumValue) {
		
		String returnVal = "";
		
		// 参数列表中必须且只能有一个元素
		if(argsDescriptions == null || argsDescriptions.size()!=1) return returnVal;
		
		if(enumValue==null) return returnVal;
		
		// The special value of the only description is expected to be the enum's code-to-name
		// list.
		List<ValueMapItem> combos = (List<ValueMapItem>) argsDescriptions.get(0).getSpecialVal();
		
		if(enumValue instanceof List) {
			List<?> tmp = (List<?>)enumValue;
			if(tmp.isEmpty()) return returnVal;
			StringBuilder sb = new StringBuilder();
			// Only the first element's type is checked. Each element is resolved through the
			// String branch, and the joined result is deduplicated again, so ["A","A,B"] yields
			// each name once.
			if(tmp.get(0) instanceof String) {
				for(Object i : tmp) {
					sb.append(',').append(getEnumText(argsDescriptions, String.valueOf(i)));
				}
				returnVal = sb.toString();
				if(returnVal.startsWith(",")) returnVal=returnVal.substring(1);
				return removeRepetition(returnVal);
			}
			throw new RuntimeException("Why, I can not understand, type is "+tmp.get(0).getClass().getName());
		}else if(enumValue instanceof String) {
			
			String enumValueStr = (String) enumValue;
			// One leading comma is dropped, so ",A,B" splits like "A,B".
			if(enumValueStr.startsWith(",")) enumValueStr=enumValueStr.substring(1);
			
			StringBuilder result = new StringBuilder();
			// Example with codes A→"Open" and B→"Closed": "A,B,A" becomes ",Open,Closed,Open",
			// loses its leading comma, and removeRepetition then returns "Open,Closed".
			if(enumValueStr.contains(",")) {
				String[] evs = enumValueStr.split("\\,");
				for (String i : evs) {
					result.append(',').append(getShowText(combos, i)); 
				}
			}else {
				result.append(getShowText(combos, enumValueStr));
			}
			
			returnVal = result.toString();
			if(returnVal.startsWith(",")) returnVal=returnVal.substring(1);
			
			return removeRepetition(returnVal);
		}else {
			throw new RuntimeException("Why, I can not understand, type is "+enumValue.getClass().getName());
		}
		
	}
	
	/**
	 * Linear search by code; an unmatched code is returned unchanged, so unknown values still
	 * show.
	 */
	private static String getShowText(List<ValueMapItem> combos,String v) {
		for(ValueMapItem i : combos) {
			if(v.equals(i.getValue())) {
				return i.getName().getLocaleValue();
			}
		}
		return v;
	}
	
	/**
	 * Keeps the first occurrence of each comma-separated item in order and drops empty items, e.g.
	 * "x,,y,x" gives "x,y". A value without commas, even an empty one, is returned as is.
	 */
	private static String removeRepetition(String value) {
		if(value.contains(",")) {
			LinkedHashSet<String> tmp = new LinkedHashSet<>();
			StringBuilder sb = new StringBuilder();
			for (String item : value.split("\\,")) {
				if(WfUtils.isNotEmpty(item) && !tmp.contains(item)) {
					tmp.add(item);
					sb.append(item).append(',');
				}
			}
			// Strips the trailing comma that each kept item leaves; if nothing was kept the result
			// is "".
			if (sb.length() > 0) {
				return sb.substring(0, sb.length()-1);
			}
			return sb.toString();
		}
		return value;
	}
	
	/**
	 * Returns realValue unchanged when the description list is not a single item, the value is
	 * null, or no DynamicObject is attached; an empty list returns null instead.
	 */
	public static Object formatAmountDate(List<ArgsDescription> argsDescriptions,Object realValue) {
		
		if(argsDescriptions == null || argsDescriptions.size()!=1) return realValue;
		
		if(realValue==null) return realValue;
		
		Object fmtVal=null;
		
		ArgsDescription argsDescription = argsDescriptions.get(0);
		
		DynamicObject obj = argsDescription.getDynamicObj();
		if(obj == null) return realValue;
		
		String prop = argsDescription.getProperty();
		IDataEntityProperty property = obj.getDataEntityType().getProperties().get(prop);
		
		if( realValue instanceof List) {
			
			List<?> tmp = (List<?>)realValue;
			if(tmp.isEmpty()) return null;
			List<Object> amountDateObj=new ArrayList<>(tmp.size());
			
			// The extra attributes hold the entry rows that match the values by index, so the list
			// must have at least as many rows as there are values.
			List<Object> entryList = (List<Object>) argsDescription.getExtraAttributes();
			int len = tmp.size();
			for(int i=0;i<len;i++) {
				DynamicObject entryDynamicObject = null;
				if(WfUtils.isNotEmptyForCollection(entryList)) {
					entryDynamicObject = (DynamicObject) entryList.get(i);
				}
				// The shared description is repointed at row i, or at null when no rows are given,
				// which makes the recursive call return the element unchanged. After the loop it
				// still references the last row.
				argsDescription.setDynamicObj(entryDynamicObject);
				argsDescriptions.set(0, argsDescription);
				amountDateObj.add(formatAmountDate(argsDescriptions,tmp.get(i)));
			}
			
			fmtVal = amountDateObj;
		}else if( property instanceof DateTimeProp) {
			fmtVal = ExpressionCalculatorUtil.formatSubDate(realValue);
		}else if(property instanceof DecimalProp){
			fmtVal = ExpressionCalculatorUtil.numberOrCurrencyFormatIncludeEntryType(obj, prop,realValue,true);
		}else {
			fmtVal = realValue;
		}
		
		return fmtVal;
	}
	
	/**
	 * Same flow as formatAmountDate; the only difference is the false flag passed to
	 * numberOrCurrencyFormatIncludeEntryType.
	 */
	public static Object formatStandardAmountDate(List<ArgsDescription> argsDescriptions,Object realValue) {
		
		if(argsDescriptions == null || argsDescriptions.size()!=1) return realValue;
		
		if(realValue==null) return realValue;
		
		Object fmtVal=null;
		
		ArgsDescription argsDescription = argsDescriptions.get(0);
		
		DynamicObject obj = argsDescriptions.get(0).getDynamicObj();
		if(obj == null) return realValue;
		
		String prop = argsDescriptions.get(0).getProperty();
		IDataEntityProperty property = obj.getDataEntityType().getProperties().get(prop);
		
		if( realValue instanceof List<?>) {
			
			List<?> tmp = (List<?>)realValue;
			if(tmp.isEmpty()) return null;
			List<Object> amountDateObj=new ArrayList<>(tmp.size());
			
			List<Object> entryList = (List<Object>) argsDescription.getExtraAttributes();
			int len = tmp.size();
			for(int i=0;i<len;i++) {
				DynamicObject entryDynamicObject = null;
				if(WfUtils.isNotEmptyForCollection(entryList)) {
					entryDynamicObject = (DynamicObject) entryList.get(i);
				}
				argsDescription.setDynamicObj(entryDynamicObject);
				argsDescriptions.set(0, argsDescription);
				amountDateObj.add(formatStandardAmountDate(argsDescriptions,tmp.get(i)));
			}
			
			fmtVal = amountDateObj;
		}else if( property instanceof DateTimeProp) {
			fmtVal = ExpressionCalculatorUtil.formatSubDate(realValue);
		}else if(property instanceof DecimalProp){
			fmtVal = ExpressionCalculatorUtil.numberOrCurrencyFormatIncludeEntryType(obj, prop,realValue,false);
		}else {
			fmtVal = realValue;
		}
		
		return fmtVal;
	}
}
