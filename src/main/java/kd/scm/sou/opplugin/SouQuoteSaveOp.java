package kd.scm.sou.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 供应商报价.保存插件
 *
 */
public class SouQuoteSaveOp extends AbstractOperationServicePlugIn {
}
