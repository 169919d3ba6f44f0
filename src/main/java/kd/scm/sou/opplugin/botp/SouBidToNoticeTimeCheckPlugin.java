/*
 * Limits which bid bills can be pushed down into notices. Only bills whose enrollment deadline is
 * later than the current server time are offered, and users see a localized message explaining why
 * other bills were excluded.
 */
package kd.scm.sou.opplugin.botp;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 竞价单下推公告插件，设置条件，当报名截止时间大于当前时间，才可以下推公告
 * 
 */
public class SouBidToNoticeTimeCheckPlugin extends AbstractConvertPlugIn {

	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
		// This text is shown to users when bills are left out because of the condition below.
		e.setCustFilterDesc(ResManager.loadKDString("报名截止时间已过，不需要发布公告啦。", "SouBidToNoticePlugin_0", "scm-sou-opplugin", new Object[0]));
		Date now = TimeServiceHelper.now();
		// The text expression is what the conversion rule displays; the query filter added below
		// is what actually limits the rows.
		e.setCustFilterExpression(" enrolldate > NOW()");
		// Server time is used, so the cutoff does not depend on the client's clock.
		e.getCustQFilters().add(new QFilter("enrolldate", ">", now));
	}

}
