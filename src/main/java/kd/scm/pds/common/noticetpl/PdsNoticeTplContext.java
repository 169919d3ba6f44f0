package kd.scm.pds.common.noticetpl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A notice template (pds_noticetpl) and the source bill whose values fill it.
 */
public class PdsNoticeTplContext {

	private final DynamicObject noticeTpl;
	private final DynamicObject srcBill;

	public PdsNoticeTplContext(DynamicObject noticeTpl, DynamicObject srcBill) {
		this.noticeTpl = noticeTpl;
		this.srcBill = srcBill;
	}

	public DynamicObject getNoticeTpl() {
		return noticeTpl;
	}

	public DynamicObject getSrcBill() {
		return srcBill;
	}
}
