package kd.bos.workflow.bizflow.graph.handler;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;

/**
 * 业务关联图卡片处理接口，处理不同种类卡片的操作事件
 */
public interface IBillRelationCardHandler {

	/**
	 * 加载卡片内容。根据单据不同属性，加载卡片文本、点击事件
	 * 
	 * @param relation
	 *            卡片对应的单据关联信息
	 * @param relMap
	 * @param billMap
	 * @param graphData
	 *            卡片图数据
	 */
	void setCardContent(BillRelation relation, Map<String, BillRelation> relMap, Map<String, CardBillInfo> billMap,
			BillRelationGraphData graphData);

	/**
	 * 点击实体卡片/悬浮框，打开实体端
	 * 
	 * @param view
	 * @param param
	 *            点击参数
	 */
	void clickHyperLink(IFormView view, Map<String, Object> param);

	/**
	 * 选中卡片时，触发的选中事件回调
	 * 
	 * @param view
	 * @param param
	 *            点击卡片参数
	 */
	void selectCard(IFormView view, Map<String, Object> param);

	/**
	 * 点击空白，卡片取消选中时，触发的取消选中事件回调
	 * 
	 * @param view
	 * @param param
	 *            点击卡片参数
	 */
	void deselectCard(IFormView view, Map<String, Object> param);

}
