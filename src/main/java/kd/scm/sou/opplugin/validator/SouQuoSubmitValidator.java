/*
 * Validates quote bills of entity sou_quote on submit. For each bill with a nonzero supplier,
 * validate loads the inquiry whose bill number matches the quote's inquiryno and asks the remote
 * verifyQuote service whether that supplier may quote. A refusal records the service's message and
 * skips the remaining checks. Otherwise beforeSubmit runs checkQuo, which counts priced rows and
 * collects exchange-rate errors, and fitNullValue, which builds a warning text about missing
 * prices or tax rates. From these results beforeSubmit adds at most one error or warning per bill.
 */
package kd.scm.sou.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.enums.TaxTypeEnum;

/**
 * 报价单提交校验
 */
public class SouQuoSubmitValidator extends AbstractValidator {
	@Override
	public String getEntityKey() {
		return this.entityKey;
	}

	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		// The key set here is what getEntityKey returns, which binds the validator to quote bills.
		this.entityKey = "sou_quote";
	}

	@Override
	public void validate() {
		// 开始校验
		for (ExtendedDataEntity obj : this.getDataEntities()) {
			// 获取当前报价单
			DynamicObject model = obj.getDataEntity();
			// 获取供应商id
			long supplierId = model.getLong("supplier_id");

			// A zero supplier id skips the remote check, but beforeSubmit still runs for that
			// bill.
			if (supplierId != 0) {
				// 获取询价单
				QFilter qFilter = new QFilter("billno", "=", model.getString("inquiryno"));
				DynamicObject[] inquiries = BusinessDataServiceHelper.load("sou_inquiry",
					"billno,isautofillprice,turns,supscope,entryentity.supplier,entryentity.supentrystatus,entryentity.supplierbizstatus,entryentity.canshow,entryentity.entryturns,entryentity.deadline",
					new QFilter[] {qFilter});
				// Only the first matching inquiry is passed on; when none is found, the bill goes
				// straight to beforeSubmit.
				if (inquiries != null && inquiries.length > 0) {
					List<Long> supplierIds = new ArrayList<>();
					supplierIds.add(supplierId);
					Map<String, Object> result = validateQuoteInfo(inquiries[0].getPkValue(), supplierIds);
					// Only a succed entry equal to the string "false" blocks the bill, and
					// continue keeps a rejected bill from also getting the row checks.
					if ("false".equals(result.get("succed"))) {
						this.addErrorMessage(obj, result.get("message").toString());
						continue;
					}
				}
			}

			beforeSubmit(model, obj);
		}
	}

	/**
	 * 供应商报价前的校验
	 */
	private Map<String,Object> validateQuoteInfo(Object inquiryId, List<Long> supplierIds) {
		// Calls verifyQuote of IQuoInquiryService in the scm quo app through dispatch and casts
		// the reply to a map whose succed and message entries the caller reads.
		return (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm", "quo", "IQuoInquiryService",
				"verifyQuote", new Object[] {inquiryId, supplierIds});
	}

	private void beforeSubmit(DynamicObject quoteBill, ExtendedDataEntity rowDataEntity) {
		boolean totalInquiry = quoteBill.getBoolean("totalinquiry");
		// 重新获取价格明细
		DynamicObjectCollection coll = quoteBill.getDynamicObjectCollection("materialentry");
		StringBuilder errorInfo = new StringBuilder();
		int quoCount = checkQuo(coll, errorInfo);
		String content = fitNullValue(quoteBill, coll);
		// Example: a whole-bill inquiry with 3 rows, of which 2 have a positive tax price and no
		// rate errors, gives quoCount 2 < 3, so the whole-bill error is raised. If rate errors
		// exist, the else branch reports those instead.
		if (coll.size() > quoCount && totalInquiry && StringUtils.isBlank((errorInfo.toString()))) {
			// 询价单是整单询价，必须对全部商品进行报价。
			this.addErrorMessage(rowDataEntity, ResManager.loadKDString("询价单是整单询价，必须对全部商品进行报价。",
				"SouQuoSubmitValidator_2", "scm-sou-opplugin"));
		} else if (content.length() > 0 || StringUtils.isNotBlank(errorInfo.toString()) || quoCount == 0) {
			// 弹出错误信息
			if (StringUtils.isNotBlank((errorInfo.toString()))) {
				// Rate errors outrank the zero-quote error, which in turn outranks the
				// fitNullValue text; that text is only added as a warning, not as an error.
				this.addErrorMessage(rowDataEntity, errorInfo.toString());
			} else if (quoCount == 0) {
				this.addErrorMessage(rowDataEntity,
					ResManager.loadKDString("请至少对一个商品进行有效报价。", "SouQuoSubmitValidator_3", "scm-sou-opplugin"));
			} else {
				this.addWarningMessage(rowDataEntity, content);
			}
		}
	}


	/**
	 * 检查报价数据
	 * 
	 * @param quoteEntries
	 *            报价明细
	 * @param errorInfo
	 *            存放校验信息
	 * @return 有效报价的行数
	 */
	private int checkQuo(DynamicObjectCollection quoteEntries, StringBuilder errorInfo) {
		int quoCount = 0;
		// i is the 1-based row number used in the messages.
		int i = 0;
		for (DynamicObject dynamicObject : quoteEntries) {
			i++;
			BigDecimal taxPrice = dynamicObject.getBigDecimal("taxprice");
			dynamicObject.getDynamicObject("quotecurr");
			BigDecimal rate = dynamicObject.getBigDecimal("exrate"); // 汇率
			// Only rows with a tax price above zero count as quoted. Such a row also needs an
			// exchange rate above zero, or a numbered line is appended to errorInfo; the row is
			// still counted either way.
			if (taxPrice != null && BigDecimal.ZERO.compareTo(taxPrice) < 0) {
				if (rate == null || rate.compareTo(BigDecimal.ZERO) <= 0) {
					errorInfo.append(MessageFormat
						.format(ResManager.loadKDString("第{0}行汇率为空,请与采购商联系维护汇率关系。", "SouQuoSubmitValidator_12",
							"scm-sou-opplugin"), i));
					errorInfo.append('\n');
				}
				quoCount++;
			}
		}
		return quoCount;
	}

	public String fitNullValue(DynamicObject quoteBill, DynamicObjectCollection coll) {
		// 获取价格与税的计算方式
		Object taxType = quoteBill.get("taxtype");
		int rowCount = 1;
		boolean isShowWarning = false;
		StringBuilder content = new StringBuilder();
		content.append(
			ResManager.loadKDString("商品明细分录有商品未填税率(税率为0)或报价：", "SouQuoSubmitValidator_8", "scm-sou-opplugin"));
		content.append('\n');
		StringBuilder contentRow = new StringBuilder();
		for (DynamicObject dynamicObject : coll) {
			contentRow.setLength(0);
			boolean isLineWarning = false;// 用于控制contentRow.length() > 5只输出内容不为空的行
			// Tax-inclusive pricing (taxtype "1" or the enum's inclusive value) requires a
			// positive tax price, and exclusive pricing ("2") requires a positive price. A
			// positive tax rate is required for every tax type.
			if ("1".equals(taxType) || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) { // 含税
				BigDecimal taxPrice = dynamicObject.getBigDecimal("taxprice");
				if (taxPrice == null || BigDecimal.ZERO.compareTo(taxPrice) >= 0) {
					contentRow.append(
						MessageFormat.format(ResManager.loadKDString("第{0}行含税单价为空。", "SouQuoSubmitValidator_9", "scm-quo-opplugin"),
							rowCount));
					isShowWarning = true;
					isLineWarning = true;
				}
			}
			if ("2".equals(taxType)) { // 不含税
				BigDecimal price = dynamicObject.getBigDecimal("price");
				if (price == null || BigDecimal.ZERO.compareTo(price) >= 0) {
					contentRow
						.append(MessageFormat.format(ResManager.loadKDString("第{0}行单价为空；", "SouQuoSubmitValidator_14", "scm-quo-opplugin"),
							rowCount));
					isShowWarning = true;
					isLineWarning = true;
				}
			}
			BigDecimal taxRate = dynamicObject.getBigDecimal("taxrate");
			if (taxRate == null || BigDecimal.ZERO.compareTo(taxRate) >= 0) {
				contentRow.append(
					MessageFormat.format(ResManager.loadKDString("第{0}行税率为空(税率为0)；", "SouQuoSubmitValidator_11", "scm-quo-opplugin"),
						rowCount));
				isShowWarning = true;
				isLineWarning = true;
			}
			if (isLineWarning) {
				// The row's last character, its closing punctuation, is replaced by a newline, so
				// each flagged row sits on its own line under the heading.
				if (contentRow.length() > 5) {
					content.append(contentRow.replace(contentRow.length() - 1, contentRow.length(), "\n"));
				}
			}
			rowCount++;
		}

		String mobTaxRateParam = getOption().getVariables().get("mobopvartaxrate");
		// The text is emptied when no row was flagged, so the heading alone never becomes a
		// warning. It is also emptied when the mobopvartaxrate operation variable is non-empty,
		// which suppresses the warning for that operation.
		if (!isShowWarning || StringUtils.isNotEmpty(mobTaxRateParam)) {
			content.setLength(0);
		}
		return content.toString();
	}
}
