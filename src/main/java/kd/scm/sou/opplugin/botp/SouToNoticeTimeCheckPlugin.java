/*
 * Limits which source bills can be pushed to a notice to those whose quote end date is still in
 * the future, and gives a localized reason for the rows it drops.
 */
package kd.scm.sou.opplugin.botp;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;

public class SouToNoticeTimeCheckPlugin extends AbstractConvertPlugIn {
	/**
	 * 转公告时只取报价截止时间未过的单据
	 * @param e 操作事件参数
	 */
	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
		e.setCustFilterDesc(ResManager.loadKDString("报价截止时间已过，不需要发布公告啦。","SouInquiryToNoticePlugin_0", "scm-sou-opplugin", new Object[0]));
		Date now = TimeServiceHelper.now();
		// The rule is set both as an expression string and as a QFilter, and the QFilter compares
		// against TimeServiceHelper's current time.
		e.setCustFilterExpression(" enddate > NOW()");
		e.getCustQFilters().add(new QFilter("enddate", ">", now));
	}

}
