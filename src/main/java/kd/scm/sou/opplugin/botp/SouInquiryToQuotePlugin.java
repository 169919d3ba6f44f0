/*
 * Finishes quote bills produced by a push conversion. afterConvert numbers and resets quotes made
 * from sou_inquiry. Unless the quote_source option is "sou", it also fills the contact person from
 * the current user's business-person record, picks a default supplier narrowed by the inquiry's
 * quote scope, and sends the bills through the remote autoFillLastPriceMap service. For "sou" it
 * only sets origin "2". The final list is parsed back into the target entity set.
 */
package kd.scm.sou.opplugin.botp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.common.util.BillPushAssistUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.JacksonJsonUtil;

public class SouInquiryToQuotePlugin extends AbstractConvertPlugIn {

  private static Log log = LogFactory.getLog(SouInquiryToQuotePlugin.class);

  @Override
  public void afterConvert(AfterConvertEventArgs e) {
    Long contacterId = null;
    long orgId = 0;
    long currUserId = RequestContext.get().getCurrUserId();

    OperateOption option = this.getOption();
    Map<String, String> autoBillNoMap = new HashMap<String, String>();
    // 来源
    String appId = null;
    // When quote_source is missing, appId stays null and the non-"sou" branch below runs.
    if (option.getVariables().containsKey("quote_source")) {
      appId = option.getVariableValue("quote_source");
    }
    if(option.containsVariable("autoBillNoMap")) {
    	String autoBillNoMapStr = option.getVariableValue("autoBillNoMap");
    	// If the JSON fails to parse, the error is logged and the empty map stays in use, so
    	// conversion goes on without preset numbers.
    	try{
    		autoBillNoMap = JacksonJsonUtil.fromJSON(autoBillNoMapStr, Map.class);
    	}catch (IOException ioe){
    		log.error("autoFillNos json Exception："+ ioe.getMessage());
    	}
    }
    
    ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
    ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());

    // 是否询价单创建供应商协同报价单,并编码规则自动生成单号
    String srcEntityKey = getSrcMainType().toString();
    String tgtEntityKey = getTgtMainType().toString();
    boolean isInquiryToQuote =
        srcEntityKey.equals("sou_inquiry") && tgtEntityKey.equals("sou_quote");

    List<DynamicObject> bills = new ArrayList<DynamicObject>(16);
    for (ExtendedDataEntity entity : entitys) {
      DynamicObject bill = entity.getDataEntity();
      // A number from the quo_quote code rule is fetched only when the mapped bill has none, so a
      // number set by field mapping is kept.
      if (isInquiryToQuote && StringUtils.isBlank(bill.getString("billno"))) {
        String readNumber = CodeRuleServiceHelper.getNumber("quo_quote", bill,
            bill.getString("org.id"));
        bill.set("billno", readNumber);
      }
      // orgId is overwritten on every pass, so the contact lookup below uses the organization of
      // the last bill.
      orgId = bill.getLong("org.id");
      if (isInquiryToQuote) {
        // 报价状态改为空
        bill.set("bizstatus", null);
      }
      bills.add(bill);
    }

    if (!"sou".equals(appId)) {
      QFilter userFilter = new QFilter("user", "=", currUserId);
      QFilter enableFilter = new QFilter("enable", "=", "1");
      QFilter statusFilter = new QFilter("status", "=", "C");
      DynamicObjectCollection personDyns =
          QueryServiceHelper.query("scp_bizperson", "id,user,org.id",
              new QFilter[] {userFilter, enableFilter, statusFilter}, "id");
      if (personDyns != null && !personDyns.isEmpty()) {
        // Records are sorted by id and later matches overwrite earlier ones, so the matching
        // record with the highest id wins. If none match, contacterId stays null.
        for (DynamicObject personDyn : personDyns) {
          if (personDyn.getLong("org.id") == orgId) {
            contacterId = personDyn.getLong("id");
          }
        }
      }

      if (bills.size() == 0) {
        return;
      }
      // The first bill's organization and inquiry number stand for the whole batch when the
      // supplier list is built and filtered.
      DynamicObject quoteBill = bills.get(0);
      List<Long> supIdList =
          BizPartnerUtil.getSupplierByUserAndOrgOfBizPartner(quoteBill.getLong("org.id"));
      // 根据报价范围，对供应商进行过滤
      String inquiryno = quoteBill.getString("inquiryno");
      // 报价范围
      removeSups(inquiryno, supIdList);
      Map<Object, DynamicObject> supMap =
          BusinessDataServiceHelper.loadFromCache("bd_supplier", new QFilter[] {
              new QFilter("id", "in", supIdList)});

      for (DynamicObject bill : bills) {
        // The original contact, supplier and business partner are read before contacter_id is
        // overwritten. A default supplier is assigned only when all three were 0 and at least one
        // supplier is left.
        long contacter = bill.getLong("contacter_id");
        long supplier = bill.getLong("supplier_id");
        long bizpartner = bill.getLong("bizpartner_id");
        bill.set("contacter_id", contacterId);
        if (supIdList != null && supIdList.size() >= 1 && contacter == 0 && supplier == 0
            && bizpartner == 0) {
          bill.set("supplier", supMap.get(supIdList.get(0)));
          bill.set("bizpartner_id", BizPartnerUtil.getBizPartnerBySupplier(supIdList.get(0)));
          // 增加根据该生成的报价单生成询价单的轮次
          BillPushAssistUtil.processTurnsCountInfo("sou_inquiry",
              new DynamicObject[] {bill}, bill.getString("inquiryno"), supIdList);
        }
      }

      // The service result replaces the local list, so whatever it returns is what gets parsed
      // into the target set below.
      bills =
          (List<DynamicObject>) DispatchServiceHelper.invokeBizService("scm", "quo",
              "IQuoteAutoFillService", "autoFillLastPriceMap", new Object[] {bills, autoBillNoMap});
    } else {
      for (DynamicObject bill : bills) {
        bill.set("origin", "2");

      }
    }

    // Nothing is parsed when the list is null or empty. That includes the case where the service
    // above returns null.
    if ((bills != null) && (bills.size() > 0)) {
      e.getTargetExtDataEntitySet().Parse(bills.toArray(new DynamicObject[0]), getTgtMainType());
    }


  }

  /**
   * FUN:按询价单的报价范围过滤供应商
   * 
   * @param inquiryNo
   * @param supIdList
   */
  private void removeSups(String inquiryNo, List<Long> supIdList) {
    // Narrows supIdList in place, so the caller's list must be mutable. If the scope is not "2",
    // or the current round names no suppliers, the list is left unchanged. For example, turns "2"
    // with entries (S1,"1"), (S2,"2"), (S3,"2") and a list [S1,S2,S4] leaves [S2].
    QFilter filter = new QFilter("billno", "=", inquiryNo);
    DynamicObject inquiryBill = BusinessDataServiceHelper.loadSingle("sou_inquiry",
        "supscope,turns,entryentity.supplier,entryentity.entryturns", filter.toArray());
    String supscope = inquiryBill.getString("supscope");
    if (supscope == null || supscope.isEmpty() || !"2".equals(supscope)) { // 全部都是全部供应商
      return;
    }
    // 找到当前轮次指定的供应商的ID
    String turns = inquiryBill.getString("turns");
    ArrayList<Long> inscopeSups = new ArrayList<>();
    DynamicObjectCollection entryentity = inquiryBill.getDynamicObjectCollection("entryentity");
    Iterator<DynamicObject> iterator = entryentity.iterator();
    while (iterator.hasNext()) {
      DynamicObject entry = iterator.next();
      // Only entries whose entryturns string equals the bill's current turns count as in scope.
      if (turns.equals(entry.getString("entryturns"))) {
        inscopeSups.add(entry.getLong("supplier.id"));
      }
    }
    if (!inscopeSups.isEmpty()) {
      // 保留在inscopeSups中的供应商
      supIdList.removeIf(n -> !inscopeSups.contains(n));
    }
  }
}
