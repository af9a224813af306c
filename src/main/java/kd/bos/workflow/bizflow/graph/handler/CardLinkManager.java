/*
 * Opens bill forms from graph card links, either one bill in view mode or a bill list limited to
 * given primary keys. Both paths finish in setCommonParameter, which ignores licensing, opens a
 * new main tab and decides access from the permission strategy given at construction. The none
 * strategy grants the right outright. Any other strategy asks the permission service whether the
 * entity needs checking in the resolved app. If it does, the opened form is told to skip the app
 * check and to check rights against the entity's own app.
 */
package kd.bos.workflow.bizflow.graph.handler;

import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.BillCirculateRelationConstants;

public class CardLinkManager {
	private Log logger = LogFactory.getLog(getClass());
	/**
	 * Only an exact match with the none constant skips permission checks; any other value,
	 * including null, goes through the permission service.
	 */
	private String permStrategy;
	
	public CardLinkManager() {
		// With no argument the strategy is the string all, which takes the permission-service path
		// unless it equals the none constant.
		this("all");
	}
	
	public CardLinkManager(String permStrategy) {
		this.permStrategy = permStrategy;
	}
	
	/**
	 * 点击超链接时显示【单据详情界面】
	 * 
	 * @param view 视图对象
	 * @param entityNumber 实体编码
	 * @param businessKey 主键值
	 */
	public void clickShowSingleBillLink(IFormView view, String entityNumber, String businessKey){
		BillShowParameter showParameter = new BillShowParameter();
		// Both the bill status and the form status are set to VIEW, so the bill opens read-only.
		showParameter.setBillStatus(BillOperationStatus.VIEW);
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setFormId(entityNumber);
		showParameter.setPkId(businessKey);
		
		setCommonParameter(view, showParameter, entityNumber);
		
		view.showForm(showParameter);
	}
	
	/**
	 * 点击超链接时显示【单据列表界面】
	 * 
	 * @param view 视图对象
	 * @param title 列表标题
	 * @param entityNumber 实体编码
	 * @param ids 主键值集合
	 */
	public void clickShowBillListLink(IFormView view, String title, String entityNumber, List<String> ids){
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId(entityNumber);
		
		ListFilterParameter filterParameter = new ListFilterParameter();
		Class<?> pkType = null;
		// The primary-key type lookup is best effort: if loading metadata fails, the error is
		// logged, pkType stays null, and the ids are passed as strings.
		try {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			pkType = entityType.getPrimaryKey().getPropertyType();
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
		if (ids == null || ids.isEmpty()) {
			// A null or empty id list becomes the always-false filter 1 != 1, so the list opens
			// with no rows instead of every bill.
			filterParameter.setFilter(new QFilter("1", "!=", 1));
			showParameter.setListFilterParameter(filterParameter);
		} else if (pkType != null && (long.class.isAssignableFrom(pkType) || Long.class.isAssignableFrom(pkType))) {
			// For long or Long keys the strings are converted first, so for example "123" is added
			// as the Long 123 and can match a numeric primary key; BizFlowUtil does the
			// conversion.
			List<Long> longIds = BizFlowUtil.getLongBusinessKeys(ids);
			for (Long id : longIds) {
				showParameter.addLinkQueryPkId(id);
			}
		}  else {
			for (String id : ids) {
				showParameter.addLinkQueryPkId(id);
			}
		}
		// The localized pattern holds a single %s, which the given title fills to form the tab
		// caption.
		showParameter.setCaption(String.format(ResManager.loadKDString("%s列表", "CardLinkManager_1", "bos-wf-engine", new Object[0]), title));
		setCommonParameter(view, showParameter, entityNumber);
		
		view.showForm(showParameter);
	}

	private void setCommonParameter(IFormView view, FormShowParameter showParameter, String entityNumber) {
		// Every form opened here gets the license-ignore flag and opens in a new main tab,
		// whatever the strategy.
		showParameter.setCustomParam("isIgnoreLicense", Boolean.TRUE);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		if (BillCirculateRelationConstants.PERMSTRATEGY_NONE.equals(permStrategy)) {
			showParameter.setHasRight(true);
		} else {
			// The app id is resolved from the entity number and the hosting form's app id;
			// BizFlowGraphUtil decides which one is used.
			String appId = BizFlowGraphUtil.getAppId(entityNumber, view.getFormShowParameter().getAppId());
			PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
			boolean notNeedCheckPerm = permissionService.notNeedCheckPermForEntityInApp(appId, entityNumber);
			if (notNeedCheckPerm) {
				showParameter.setHasRight(true);
			} else {
				// Tells the opened form not to check rights against the hosting app, so the
				// entity's own app set next becomes the basis of the check.
				showParameter.setCustomParam("PERM_IGNORE_CHECKAPP", true);
				// 填充实体所属应用的appId，权限仍按该应用校验
				String originalAppId = BizAppServiceHelp.getAppIdByFormNum(entityNumber);
				showParameter.setCustomParam("checkRightAppId", originalAppId);
			}
		}
	}
}
