/*
 * Picks a relation-graph provider for a bill and returns the related bills and the links between
 * them. Calls by entity number and business key are packed into a BillRelationParameter and routed
 * through one protected dispatcher. That dispatcher chooses between voucher and ordinary
 * providers, and between cross-tenant and local variants, using a configuration flag read on each
 * call. Calls by a selected entry row skip the dispatcher and always use the entry-row provider,
 * which has no voucher or cross-tenant branch.
 */
package kd.bos.workflow.bizflow.graph.util;

import java.util.List;

import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationParameter;
import kd.bos.workflow.bizflow.graph.model.SelectedRowData;
import kd.bos.workflow.bizflow.graph.provider.BusinessKeyEntryRelationGraphProvider;
import kd.bos.workflow.bizflow.graph.provider.BusinessKeyRelationGraphProvider;
import kd.bos.workflow.bizflow.graph.provider.CrossTenantBusinessKeyRelationGraphProvider;
import kd.bos.workflow.bizflow.graph.provider.CrossTenantVoucherRelationGraphProvider;
import kd.bos.workflow.bizflow.graph.provider.IRelationGraphProvider;
import kd.bos.workflow.bizflow.graph.provider.VoucherRelationGraphProvider;
import kd.bos.workflow.engine.WfConfigurationUtil;

public class BOTPRelationGraphUtil {

	// 暂不支持通过代码初始化实例，只通过 getBillRelations 的静态方法来返回值
	private BOTPRelationGraphUtil() {

	}

	/**
	 * 根据实体编码和数据Id取得这条数据所有相关的单据及关系
	 *
	 * @param entityNumber 实体编码
	 * @param businessKey  业务数据Id
	 * @param tip          已废弃，不再使用
	 * @return 单据及关系
	 */
	@Deprecated
	public static List<BillRelation> getBillRelations(final String entityNumber, final String businessKey,
			final StringBuilder tip) {
		// Delegates with loadOtherRelations set to false, so the provider is asked only for the
		// bill's own relation chain.
		return getBillRelations(entityNumber, businessKey, tip, false);
	}

	/**
	 * 根据实体编码和数据Id取得这条数据所有相关的单据及关系
	 *
	 * @param entityNumber       实体编码
	 * @param businessKey        业务数据Id
	 * @param tip                已废弃，不再使用
	 * @param loadOtherRelations 是否加载其他关系
	 * @return 单据及关系
	 */
	@Deprecated
	public static List<BillRelation> getBillRelations(final String entityNumber, final String businessKey,
			final StringBuilder tip, boolean loadOtherRelations) {
		// Packs the loose arguments into a parameter object so that this overload shares the
		// provider choice made in the protected dispatcher.
		BillRelationParameter parameter = new BillRelationParameter();
		parameter.setEntityNumber(entityNumber);
		parameter.setBusinessKey(businessKey);
		parameter.setLoadOtherRelations(loadOtherRelations);
		return getBillRelations(parameter);
	}

	/**
	 * 根据这个单据的entry的特定行，通过选择的方式展示链路
	 */
	@Deprecated
	public static List<BillRelation> getBillRelations(final String entityNumber, final SelectedRowData rowData,
			final StringBuilder tip, boolean loadOtherRelations) {
		// This path builds its provider directly and never consults the cross-tenant
		// configuration.
		final BusinessKeyEntryRelationGraphProvider relationGraphProvider = new BusinessKeyEntryRelationGraphProvider(
				entityNumber, rowData);
		return relationGraphProvider.getBillRelations(loadOtherRelations);
	}

	/**
	 * 根据实体编码和数据Id取得这条数据所有相关的单据及关系
	 *
	 * @param parameter 查询参数
	 * @return 单据及关系
	 */
	protected static List<BillRelation> getBillRelations(final BillRelationParameter parameter) {
		String entityNumber = parameter.getEntityNumber();
		String businessKey = parameter.getBusinessKey();
		boolean loadOtherRelations = parameter.isLoadOtherRelations();
		// The flag is read on every call rather than cached in this class.
		boolean crossTenant = WfConfigurationUtil.isBillRelationGraphCrossTenant();
		IRelationGraphProvider graphProvider = null;
		// The voucher test runs before the cross-tenant flag, so "gl_voucher" always gets a
		// voucher provider and the flag only picks its variant. For example, "gl_voucher" with the
		// flag true yields CrossTenantVoucherRelationGraphProvider, while any other entity with
		// the flag true yields CrossTenantBusinessKeyRelationGraphProvider.
		if ("gl_voucher".equals(entityNumber)) { // 凭证使用专用的关系图提供者
			graphProvider = getVoucherRelationGraphProvider(entityNumber, businessKey, crossTenant);
		} else if (crossTenant) {
			graphProvider = new CrossTenantBusinessKeyRelationGraphProvider(entityNumber, businessKey);
		} else {
			graphProvider = new BusinessKeyRelationGraphProvider(entityNumber, businessKey);
		}
		// Every branch above assigns graphProvider, so its null initial value is never used here.
		return graphProvider.getBillRelations(loadOtherRelations);
	}

	private static IRelationGraphProvider getVoucherRelationGraphProvider(String entityNumber, String businessKey,
			boolean crossTenant) {
		// Called only for the voucher entity; the cross-tenant flag passed in decides between the
		// two voucher providers.
		if (crossTenant) {
			return new CrossTenantVoucherRelationGraphProvider(entityNumber, businessKey);
		} else {
			return new VoucherRelationGraphProvider(entityNumber, businessKey);
		}
	}

	/**
	 * 根据这个单据的entry的特定行，通过选择的方式展示链路
	 */
	public static List<BillRelation> getBillRelations(final String entityNumber, final SelectedRowData rowData,
			final boolean loadOtherRelations) {
		// Builds the same entry-row provider as the deprecated overload, without the StringBuilder
		// argument.
		final BusinessKeyEntryRelationGraphProvider relationGraphProvider = new BusinessKeyEntryRelationGraphProvider(
				entityNumber, rowData);
		return relationGraphProvider.getBillRelations(loadOtherRelations);
	}

}
