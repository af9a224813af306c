/*
 * Works out the user ids that take part in a business event from a JSON list of participant rules,
 * each tagged person, entity, event or Plugin. The public methods walk that list: they read fixed
 * ids, resolve base data fields on the business object (directly through entry rows, or by
 * expression through ExpressionCalculatorUtil) and evaluate event expressions. Plugin rules are
 * gathered during the walk and handed to a remote event plugin once the list is done. The current
 * method returns ids per business key and merges plugin results per key, while the deprecated pair
 * works on one object and fills a single id set.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtUtils;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.exception.BECEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public class EventParticipantCalculatorUtil {
	
	/**
	 * Key of a rule map that holds the rule's ids or its expression.
	 */
	public final static  String VALUE = "value";
	
	/**
	 * Prefix of the message used when an entity expression fails to evaluate.
	 */
	private static final String ERRORDESCRIPTION = "Error while evaluating expression: ";

	private static Log log = LogFactory.getLog(EventParticipantCalculatorUtil.class);
	
	/**
	 * Returns the ids gathered from all rules for each business key; the JSON is parsed again for
	 * every key, so the same rules are applied to each business object. Ids are collected in a
	 * set, so duplicates across rules collapse and list order follows the set, not the rules. An
	 * empty rule string gives every key an empty list.
	 */
	public static Map<String, List<Long>> participantCalculator(String returnDataList, KDBizEvent event, List<String> businesskeys, String entityNumber, EventDispatchContext edContext) {
		Map<String, List<Long>> combineResult = new HashMap<String, List<Long>>(16);
		Map<String, List<Long>> participantMap = new HashMap<String, List<Long>>(16);
		// Shared across all business keys: Plugin rules from every key are merged here, later
		// entries overwriting earlier ones, and the plugin is called once after the loop.
		Map<String, Object> pluginMap = new HashMap<String, Object>();
		for(String businesskey : businesskeys) {
			HashSet<Long> userSet = new HashSet<Long>();
			if(!WfUtils.isEmpty(returnDataList)) {
				List<Map<String, Object>> participants = SerializationUtils.fromJsonString(returnDataList, List.class);
				for(Map<String, Object> participant : participants) {
					String type = (String) participant.get("type");
					Object object = participant.get(VALUE);
					
					if("person".equals(type)) {
						// Fixed ids, e.g. value "5, 6,,5" gives 5 and 6: parts are trimmed, empty
						// parts skipped and repeats dropped; a non-numeric part throws
						// NumberFormatException out of the method.
						String[] ids= String.valueOf(object).split(",");
						List<Long> list = new ArrayList<Long>();
						for(int j = 0; j < ids.length; j++) {
							String id = ids[j].trim();
							if(!id.isEmpty() && !list.contains(Long.valueOf(id))) {
								list.add(Long.valueOf(id));
							}
						}
						//将list变成set,去重
						userSet.addAll(list);
					}else if("entity".equals(type)) {
						// A missing business object skips this rule for this key without adding
						// ids.
						DynamicObject obj = EvtUtils.findBusinessObject(businesskey, entityNumber);
						BusinessModelVariableScope scope = new BusinessModelVariableScope(businesskey, entityNumber);
						if(obj != null) {
							try {
								String express = (String) participant.get(VALUE);
								String[] channelArray = new String[0];
								if(StringUtils.isNotBlank(express)) {
									// e.g. "entity.entry.user" splits into three parts and
									// "entity.entry.subentry.user" into four; any other count goes
									// straight to the expression fallback.
									channelArray = express.split("\\.");
								}
								boolean flag = false;
								//分录人员字段：${entity.分录.字段}
								if(channelArray.length == 3 && obj.get(channelArray[1]) instanceof DynamicObjectCollection) {
									DynamicObjectCollection  entryEntityCollection =  (DynamicObjectCollection) obj.get(channelArray[1]);
									if(entryEntityCollection != null && entryEntityCollection.getDynamicObjectType() instanceof EntryType) {
										for(int i = 0 ; i < entryEntityCollection.size();i++) {
											DynamicObject dynamicObject = entryEntityCollection.get(i);
											DynamicObject  dyObject =  (DynamicObject)dynamicObject.get(channelArray[2]);
											if(dyObject != null) {
												// The row's field must hold a base data object; its
												// primary key, read as text, becomes the id.
												userSet.add(Long.valueOf(String.valueOf(dyObject.getPkValue())));
											}
										}
										// Marks the rule as resolved, even when no row had a
										// value, so the expression fallback is not run.
										flag = true;
									}
								}else if(channelArray.length == 4 && obj.get(channelArray[1]) instanceof DynamicObjectCollection) {
									//计算出分录值
									DynamicObjectCollection  entryEntityCollection =  (DynamicObjectCollection) obj.get(channelArray[1]);
									//判断一级分录的类型
									if(entryEntityCollection != null && entryEntityCollection.getDynamicObjectType() instanceof EntryType) {
										//获得一级分录
										for(int i = 0 ; i < entryEntityCollection.size();i++) {
											//依次计算出二级分录
											DynamicObject dynamicObject = entryEntityCollection.get(i);
											// Rows whose second-level field is not a collection
											// are passed over; flag becomes true only if some row
											// held a sub-entry collection.
											if(dynamicObject != null && dynamicObject.get(channelArray[2]) instanceof DynamicObjectCollection) {
												DynamicObjectCollection  subEntryEntityCollection =  (DynamicObjectCollection) dynamicObject.get(channelArray[2]);
												//判断二级分录的类型
												if(subEntryEntityCollection != null && 
																	subEntryEntityCollection.getDynamicObjectType() instanceof SubEntryType) {
													for(int j = 0 ; j < subEntryEntityCollection.size();j++) {
														DynamicObject dyObject =  (DynamicObject)(subEntryEntityCollection.get(j).get(channelArray[3]));
														if(dyObject != null) {
															userSet.add(Long.valueOf(String.valueOf(dyObject.getPkValue())));
														}
													}
													flag = true;
												}
											}
										}
									}
								}
								// No entry path matched, so the whole value is evaluated as an
								// expression, e.g. "entity.creator" becomes
								// "${entity.creator.id}".
								if(!flag) {
									entityParticipantCalculator(obj, scope, userSet, object);
								}
							} catch (Exception e) {
								// Any failure in the direct walk, such as a cast of a field that
								// is not an object, falls back to expression evaluation; ids added
								// before the failure stay in the set.
								entityParticipantCalculator(obj, scope, userSet, object);
							}
						}
					}else if("event".equals(type)) {
						// A value "v" is evaluated as "${v.id}".
						String eventValue = "${" + object + ".id}";
						Object id = null;
						DynamicObject obj = null;
						VariableScope scope = null;
						// Entity events are evaluated against the stored business object; other
						// events have no object and read their variables from the dispatch
						// context's event JSON.
						if(event instanceof EntityEvent) {
							obj = EvtUtils.findBusinessObject(businesskey, entityNumber);
							if(obj == null){
								log.debug(String.format("单据event可能已被删除-%s", businesskey));
								// Skips only this rule for this key; the remaining rules are still
								// processed.
								continue;
							}
							scope = new BusinessModelVariableScope(businesskey, entityNumber);
						}else {
							String json = edContext.getJson();
							 scope = new EventModelVariableScope(json);
						}
						
						
						// A String, a Long or any other single value is parsed as one id; a List
						// is added element by element as it stands, and null adds nothing.
						id = ExpressionCalculatorUtil.parseValue(obj, scope, eventValue, new HashMap<>());
						if(id instanceof String) {
							userSet.add(Long.valueOf(String.valueOf(id)));
						}else if(id instanceof Long) {
							userSet.add(Long.valueOf(String.valueOf(id)));
						}else if(id instanceof List) {
							List<Long> idList = (List<Long>) id;
							for(int i = 0; i < idList.size(); i++) {
								userSet.add(idList.get(i));
							}
						}else if(id != null) {
							userSet.add(Long.valueOf(String.valueOf(id)));
						}
					} else if("Plugin".equals(type)) {
						pluginMap.putAll(participant);
					}
				}
			}
			// Every key gets an entry, which is empty if no rule yielded ids.
			participantMap.put(businesskey,new LinkedList<Long>(userSet));	
		}
		// With plugin rules, each key's result is the union of its rule ids and the plugin ids for
		// that key; keys the plugin does not return keep only their rule ids. Example: the rules
		// give key "1001" ids 5 and 6 and the plugin gives [6, 7], so the result holds 5, 6 and 7.
		if (null != pluginMap && !pluginMap.isEmpty()) {
			Map<String, List<Long>> pluginCalculator = pluginCalculator(pluginMap, edContext, businesskeys);
			Set<String> set = participantMap.keySet();
			Iterator<String> i = set.iterator();
			while (i.hasNext()){
				String s1 = i.next();
				Set<Long>combineSet=new HashSet<Long>();
				combineSet.addAll(participantMap.get(s1));
				if(pluginCalculator != null && pluginCalculator.get(s1) != null) {
					combineSet.addAll(pluginCalculator.get(s1));
				}else{
					log.debug(String.format("插件解析参与人为空-%s",s1));
				}
				List<Long> combineList=new ArrayList<Long>(combineSet);
				combineResult.put(s1, combineList);
				}		
		}else{//插件参与人为空时，直接赋值
			// Without plugin rules, the per-key lists are returned as built.
			combineResult = participantMap;
		}
		return combineResult;
	}

	/**
	 * Evaluates "${value.id}" against the object and scope and adds the result to userSet: a List
	 * adds each element, any other non-null value is parsed as one id, and null adds nothing.
	 * Evaluation failures are rethrown as BECEngineException naming the expression.
	 */
	private static void entityParticipantCalculator(DynamicObject obj, VariableScope scope, HashSet<Long> userSet, Object object) {
		String entityValue = "${" + object + ".id}";
		Object id = null;
		try {
			id = ExpressionCalculatorUtil.parseValue(obj, scope, entityValue, new HashMap<>());
		} catch(Exception e) {
			throw new BECEngineException(ERRORDESCRIPTION + entityValue, e);
		}
		if(id != null) {
			if(id instanceof List) {
				List<Long> idList = (List<Long>) id;
				for(int i = 0; i < idList.size(); i++) {
					userSet.add(idList.get(i));
				}	
			} else {
			    userSet.add(Long.valueOf(String.valueOf(id)));
			}
		}
	}

	/**
	 * Calls the configured plugin remotely and returns ids per business key. The rule's "class"
	 * entry is itself JSON with "appid" and "class"; a blank app id falls back to the entity's app
	 * for entity events, and to "wf" otherwise. The plugin is first asked for calculateUserIds,
	 * whose result is expected to be a map keyed by business key. On a RuntimeException, including
	 * a failed cast of that result, calcUserIds is tried and its single list is given to every
	 * key. A failure there, or any other exception, becomes a KDException carrying the first
	 * error's message.
	 */
	private static Map<String, List<Long>> pluginCalculator(Map<String, Object> pluginMap, EventDispatchContext edContext, List<String> businesskeys) {
		Map<String, List<Long>> participantMap=new HashMap<String, List<Long>>();
		HashSet<Long> userSet = new HashSet<Long>();
		
		KDBizEvent event = edContext.getEvent();
		
		String pluginJson = (String) pluginMap.get("class");
		Map<String,Object> participantsMap=SerializationUtils
		                                   .fromJsonString(pluginJson,Map.class);
		String appId= (String)participantsMap.get("appid");

		if(WfUtils.isEmpty(appId)&&event instanceof EntityEvent){
			String entityNumber=((EntityEvent) event).getEntityNumber();
			MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
			appId = dt.getAppId();
		}else if(WfUtils.isEmpty(appId)) {
			appId="wf";
		}
		String plugin= (String)participantsMap.get("class");
        Object ids;
        try {
        		ids = DispatchServiceHelper.invokeBOSServiceByAppId(appId,IEventService.class.getSimpleName(),
        				"invokeEventPlugin", new Object[]{plugin, "calculateUserIds", new Object[]{event}});
        		participantMap.putAll(((Map<String, List<Long>>)ids));
        		return participantMap;
        }catch (RuntimeException e) {
    			log.debug("通过插件计算人员时,插件中没实现IEventService接口的calculateUserIds方法。");
    			try {
    			    ids = DispatchServiceHelper.invokeBOSServiceByAppId(appId,IEventService.class.getSimpleName(),
    						"invokeEventPlugin", new Object[]{plugin, "calcUserIds", new Object[]{event}});
    			    List<Long> idList = (List<Long>) ids;
					for(int i = 0; i < idList.size(); i++) {
						  userSet.add(idList.get(i));
					}
					for(String businesskey : businesskeys) {
						participantMap.put(businesskey, new ArrayList<Long>(userSet));
					}
					return participantMap;
    			} catch (Exception e2) {
    				throw new KDException(e, WFErrorCode.bizEventError(), String.format(ResManager.loadKDString("通过插件解析人员失败：%s", "EventMicroServiceJobHandler_24", "bos-wf-engine", new Object[0]), e.getMessage()));
    			} 
    		} catch (Exception e) {
    			throw new KDException(e, WFErrorCode.bizEventError(), String.format(ResManager.loadKDString("通过插件解析人员失败：%s", "EventMicroServiceJobHandler_24", "bos-wf-engine", new Object[0]), e.getMessage()));
    		} 
	}

	/**
	 * Older single-object form: rules are evaluated against the given object and scope, and all
	 * ids go into one list. Entity rules are skipped when obj is null, and Plugin ids are added
	 * into the same set.
	 */
	@Deprecated
	public static List<Long> participantCalculator(String returnDataList, DynamicObject obj, VariableScope scope, EventDispatchContext edContext) {
		HashSet<Long> userSet = new HashSet<Long>();
		if(!WfUtils.isEmpty(returnDataList)) {
			List<Map<String, Object>> participants = SerializationUtils.fromJsonString(returnDataList, List.class);
			Map<String, Object> pluginMap = new HashMap<String, Object>();
			for(Map<String, Object> participant : participants) {
				String type = (String) participant.get("type");
				Object object = participant.get(VALUE);
				
				if("person".equals(type)) {
					String[] ids= String.valueOf(object).split(",");
					List<Long> list = new ArrayList<Long>();
					for(int j = 0; j < ids.length; j++) {
						String id = ids[j].trim();
						if(!id.isEmpty() && !list.contains(Long.valueOf(id))) {
							list.add(Long.valueOf(id));
						}
					}
					//将list变成set,去重
					userSet.addAll(list);
				}else if("entity".equals(type) && obj != null){
					try {
						String express = (String) participant.get(VALUE);
						String[] channelArray = new String[0];
						if(StringUtils.isNotBlank(express)) {
							channelArray = express.split("\\.");
						}
						boolean flag = false;
						//分录人员字段：${entity.分录.字段}
						if(channelArray.length == 3 && obj.get(channelArray[1]) instanceof DynamicObjectCollection) {
							DynamicObjectCollection  entryEntityCollection =  (DynamicObjectCollection) obj.get(channelArray[1]);
							if(entryEntityCollection != null && entryEntityCollection.getDynamicObjectType() instanceof EntryType) {
								for(int i = 0 ; i < entryEntityCollection.size();i++) {
									DynamicObject dynamicObject = entryEntityCollection.get(i);
									DynamicObject  dyObject =  (DynamicObject)dynamicObject.get(channelArray[2]);
									if(dyObject != null) {
										userSet.add(Long.valueOf(String.valueOf(dyObject.getPkValue())));
									}
								}
								flag = true;
							}
						}else if(channelArray.length == 4 && obj.get(channelArray[1]) instanceof DynamicObjectCollection) {
							//计算出分录值
							DynamicObjectCollection  entryEntityCollection =  (DynamicObjectCollection) obj.get(channelArray[1]);
							//判断一级分录的类型
							if(entryEntityCollection != null && entryEntityCollection.getDynamicObjectType() instanceof EntryType) {
								//获得一级分录
								for(int i = 0 ; i < entryEntityCollection.size();i++) {
									//依次计算出二级分录
									DynamicObject dynamicObject = entryEntityCollection.get(i);
									if(dynamicObject != null && dynamicObject.get(channelArray[2]) instanceof DynamicObjectCollection) {
										DynamicObjectCollection  subEntryEntityCollection =  (DynamicObjectCollection) dynamicObject.get(channelArray[2]);
										//判断二级分录的类型
										if(subEntryEntityCollection != null && 
															subEntryEntityCollection.getDynamicObjectType() instanceof SubEntryType) {
											for(int j = 0 ; j < subEntryEntityCollection.size();j++) {
												DynamicObject dyObject =  (DynamicObject)(subEntryEntityCollection.get(j).get(channelArray[3]));
												if(dyObject != null) {
													userSet.add(Long.valueOf(String.valueOf(dyObject.getPkValue())));
												}
											}
											flag = true;
										}
									}
								}
							}
						}
						if(!flag) {
							entityParticipantCalculator(obj, scope, userSet, object);
						}
					} catch (Exception e) {
						entityParticipantCalculator(obj, scope, userSet, object);
					}
				}else if("event".equals(type)) {
					String eventValue = "${" + object + ".id}";
					Object id = null;
					// Unlike the keyed form, the event expression is evaluated with the supplied
					// obj and scope whatever the event type.
					id = ExpressionCalculatorUtil.parseValue(obj, scope, eventValue, new HashMap<>());
					if(id instanceof String) {
						userSet.add(Long.valueOf(String.valueOf(id)));
					}else if(id instanceof Long) {
						userSet.add(Long.valueOf(String.valueOf(id)));
					}else if(id instanceof List) {
						// Every element of a list result is kept; an empty list adds nothing.
						for(Object item : (List<?>) id) {
							userSet.add(Long.valueOf(String.valueOf(item)));
						}
					}else if(id != null) {
						userSet.add(Long.valueOf(String.valueOf(id)));
					}
				} else if("Plugin".equals(type)) {
					pluginMap.putAll(participant);
				}
			}
			if (null != pluginMap && !pluginMap.isEmpty()) {
				// Adds the plugin's ids straight into userSet.
				pluginCalculator(pluginMap, edContext, userSet, obj);
			}
		}
		return new ArrayList<Long>(userSet);
	}

	/**
	 * Older plugin call: for an entity event with an object, the event's own business key list is
	 * emptied and refilled with that object's key before the call, so the event keeps that change
	 * afterwards. Only calcUserIds is invoked; a non-List result adds nothing, and exceptions pass
	 * to the caller.
	 */
	@Deprecated
	private static void pluginCalculator(Map<String, Object> pluginMap, EventDispatchContext edContext,
			HashSet<Long> userSet, DynamicObject obj) {
		KDBizEvent event = edContext.getEvent();
				
		if(event instanceof EntityEvent&&obj!=null){
			List<String>businesskeys=((EntityEvent) event).getBusinesskeys();
			businesskeys.clear();
			businesskeys.add(String.valueOf(obj.getPkValue()));		
			((EntityEvent) event).setBusinesskeys(businesskeys);
		}
		// The rule's "class" entry is JSON whose own "class" names the plugin and whose "appid"
		// names its app; a blank app id falls back as in the keyed form.
		String plugin = (String) pluginMap.get("class");
		Map<String,Object> participantsMap=SerializationUtils
		                                   .fromJsonString(plugin,Map.class);
		String appId= (String)participantsMap.get("appid");
		plugin= (String)participantsMap.get("class");
		if(WfUtils.isEmpty(appId)&&event instanceof EntityEvent){
			String entityNumber=((EntityEvent) event).getEntityNumber();
			appId = EntityMetadataCache.getDataEntityType(entityNumber).getAppId();
		}else if(WfUtils.isEmpty(appId)) {
			appId="wf";
		}
		Object ids = DispatchServiceHelper.invokeBOSServiceByAppId(appId,IEventService.class.getSimpleName(),
				"invokeEventPlugin", new Object[]{plugin,"calcUserIds",new Object[]{event}});
		if(ids instanceof List) {
			List<Long> idList = (List<Long>) ids;
			for(int i = 0; i < idList.size(); i++) {
				userSet.add(idList.get(i));
			}
		}
	}
}
