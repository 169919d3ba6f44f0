/*
 * A deprecated write-back plugin. Both of its overrides only call the base class, so it behaves
 * exactly like AbstractWriteBackPlugIn.
 */
package kd.scm.sou.opplugin.botp;

import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeCreateArticulationRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeTrackEventArgs;

/**
 * 标题寻源单反写插件
 */
@Deprecated
public class TitleWriteBackInquiryCopyPlugin extends AbstractWriteBackPlugIn {

	@Override
	public void beforeTrack(BeforeTrackEventArgs e) {
		super.beforeTrack(e);

	}

	@Override
	public void beforeCreateArticulationRow(BeforeCreateArticulationRowEventArgs e) {
		super.beforeCreateArticulationRow(e);
	}
}
