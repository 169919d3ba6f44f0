/*
 * Unaudit operation for sourcing notices. Inside the operation transaction it first reloads the
 * selected notices, sets every entry's reply status to "1", clears their reply entries and saves
 * them. It then clears the pinned flag istop of any selected notice that was pinned, reloading
 * those notices with only that field and updating them. Notices that are not pinned only go
 * through the reply reset.
 */
package kd.scm.sou.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 寻源通知单反审核
 */
public class SouNoticeUnAuditOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(SouNoticeUnAuditOp.class);
    /**是否置顶*/
    private static final String ISTOP = "istop";
    private static final String SOUNOTICE = "sou_notice";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// istop must be loaded here because the pinned filter below reads it from the operation's
		// entities, not from the database.
		fieldKeys.add(ISTOP);
		fieldKeys.add("entryentity");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Runs for every selected notice, pinned or not, before the pinned handling.
		handleReplyInfo(e);
		// 反审核时取消置顶数据的置顶状态
		//通知表当前的数据id
		List<Object> topRowsPkIds = Arrays.asList(e.getDataEntities()).stream().filter(row -> {
			Boolean isTop = (Boolean) row.get(ISTOP);
			return isTop == true;
		}).map(row -> row.getPkValue()).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(topRowsPkIds)){
			log.info("SouNoticeUnAuditOp  select untop data is null");
			return ;
		}
		//db当前的数据
		DynamicObject[] dbTops = BusinessDataServiceHelper.load(SOUNOTICE, ISTOP, new QFilter[]{new QFilter("id","in",topRowsPkIds)});
		if (dbTops.length == 0){
			log.info("SouNoticeUnAuditOp  db untop data is null");
			return ;
		}
		List<DynamicObject> dbTopsList = Arrays.asList(dbTops);
		dbTopsList.forEach(row -> {
			row.set(ISTOP, false);
		});
		SaveServiceHelper.update(dbTopsList.toArray(new DynamicObject[dbTopsList.size()]));

	}

	private void handleReplyInfo(BeginOperationTransactionArgs e) {
		List<Object> noticeIds = Arrays.stream(e.getDataEntities())
				.map(row -> row.getPkValue())
				.collect(Collectors.toList());
		// Reloaded from the database with the reply fields, since the operation's entities carry
		// only istop and entryentity.
		DynamicObject[] notices = BusinessDataServiceHelper.load(SOUNOTICE, getSelectedFields(),
				new QFilter[]{new QFilter("id", "in", noticeIds)});
		for (DynamicObject notice : notices) {
			// 重置分录回复状态
			DynamicObjectCollection entryentity = notice.getDynamicObjectCollection("entryentity");
			for (DynamicObject supEntry : entryentity) {
				supEntry.set("replystatus", "1");
			}
			// 清空回复内容
			notice.set("replyentity", null);
		}
		SaveServiceHelper.save(notices);
	}

	/**
	 * @return java.lang.String
	 * @Description 所有需要操作的字段
	 */
	private String getSelectedFields() {
		return ISTOP
				+ ",entryentity.replystatus,"
				+ "replyentity.attachment, "
				+ "replyentity.replyname, "
				+ "replyentity.replytime,"
				+ "replyentity.replytext";
	}
}
