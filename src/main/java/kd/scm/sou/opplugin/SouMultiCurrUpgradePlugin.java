/*
 * Migrates existing supplier quotes to per-entry currency data during a platform upgrade, reading
 * and writing the quote, quote entry and inquiry tables directly through DB on the route named by
 * dbKey. beforeExecuteSqlWithResult wraps upgrade and turns its progress text into the upgrade
 * log. upgrade loads every quote id, then works through them in pages of 1000. In each page,
 * entries of quotes priced in the inquiry's currency get that currency and a rate of 1. Quotes
 * priced in a different currency get their header totals converted with a cached exchange rate,
 * and their header currency switched to the inquiry's. getExrate, dealList and flushValue supply
 * the rates, the SQL IN lists and the rounded amounts.
 */
package kd.scm.sou.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class SouMultiCurrUpgradePlugin implements IUpgradeService {
	private static Log logger = LogFactory.getLog(SouMultiCurrUpgradePlugin.class);
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// The result starts at level warning; on success the progress text collected by upgrade,
		// plus a closing message, becomes its log.
		result.setEl("warning");
		StringBuilder pProcessInfo = new StringBuilder();
		try {
            result.setLog(ResManager.loadKDString("开始执行多币种旧数据升级。", "SouMultiCurrUpgradePlugin_1",
            		"scm-sou-opplugin", new Object[0]));
            // upgrade appends its progress lines to pProcessInfo, and the same builder feeds both
            // the log and, on failure, the error info.
            boolean upgradeResult = this.upgrade(pProcessInfo, dbKey);
            if (upgradeResult) {
            	result.setSuccess(true);
            } else {
            	result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(pProcessInfo.append(ResManager.loadKDString("旧数据升级执行完毕。",
            		"SouMultiCurrUpgradePlugin_2", "scm-sou-opplugin", new Object[0])).toString());
		} catch (Exception e) {
			// Any exception is logged and rethrown as KDBizException carrying the collected text
			// plus the exception message, so the caller gets the exception instead of the result
			// object.
			result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
			result.setSuccess(false);
			String errorInfo = ResManager.loadKDString("旧数据升级执行异常。", "SouMultiCurrUpgradePlugin_3",
					"scm-sou-opplugin", new Object[0]);
			logger.error(errorInfo, e);
			throw new KDBizException(result.getErrorInfo());
		}
		return result;
	}

	/**
	 * Returns true once every page has been processed, and also at once when there are no quotes;
	 * progress messages are appended to pProcessInfo.
	 */
	public boolean upgrade(StringBuilder pProcessInfo, String dbKey) {
		int pageSize = 1000;
        pProcessInfo.append(ResManager.loadKDString("获取总数据量", "SouMultiCurrUpgradePlugin_4",
                "scm-sou-opplugin", new Object[0])).append("\n");
        DBRoute queryRoute = new DBRoute(dbKey);
        List<Object> idList = new ArrayList<>();
        // Ids are ordered by fid so the paging below splits one fixed, sorted list; rows with a
        // null fid are dropped.
        try (DataSet ds = queryDataSet(queryRoute, "select fid from t_pur_quote order by fid");) {
            ds.forEach(row -> {
                if (row.get("fid") != null) {
                    idList.add(row.get("fid"));
                }
            });
        }
        int count = 0;
        if (null != idList) {
            count = idList.size();
        }
        if (0 >= count) {
            return true;
        }
        pProcessInfo.append(MessageFormat.format(ResManager.loadKDString("共获取{0}条数据。", "SouMultiCurrUpgradePlugin_5",
                "scm-sou-opplugin", new Object[0]), count)).append("\n");
        // Ceiling division: 2500 ids give 2 full pages and a remainder of 500, so totalPages
        // becomes 3.
        int totalPages = count / pageSize;
        if (count % pageSize != 0) {
            totalPages = totalPages + 1;
        }
        // Rates are cached for the whole run, not per page, keyed by quote currency, inquiry
        // currency, rate date and exchange type.
        Map<String, BigDecimal> multCurrRateMap = new HashMap<>();
        // Quotes whose header currency equals that of their inquiry, joined on the inquiry bill
        // number; the page's IN list is appended when the query runs.
        String sameCurrSql = "select i.fid fid,i.FCurrID fcurr from t_pur_quote i "
        		+ "inner join t_pur_inquiry q on i.finquiryno = q.fbillno where i.fcurrid = q.fcurrid and i.fid in";
        // Quotes priced in a currency other than their inquiry's that still have at least one
        // entry with fquotecurr 0; DISTINCT collapses the repeated rows that the entry join
        // produces.
        String unequalCurrSql = "select distinct i.fid fid,i.finquiryno finquiryno from t_pur_quote i "
        		+ "inner join t_pur_inquiry q on i.finquiryno = q.fbillno inner join "
        		+ "T_PUR_QUOTENTRY b on i.fid=b.fid "
        		+ "where i.fcurrid != q.fcurrid and b.fquotecurr = 0 and i.fid in";
        List<Object> subIdList = null;
        for(int pageIndex=0;pageIndex<totalPages;pageIndex++) {
        	List<Object> unequalIdList = new ArrayList<>();
        	List<Object> unequalInquiryNoList = new ArrayList<>();
        	DBRoute dbRoute = new DBRoute(dbKey);
        	// On the last page the end index is clamped: with 2500 ids, page 2 takes subList(2000,
        	// 2500).
        	if ((pageIndex+1)*pageSize > idList.size()) {
        		subIdList = idList.subList(pageIndex*pageSize,idList.size());
        	} else {
        		subIdList = idList.subList(pageIndex*pageSize, (pageIndex+1)*pageSize);
        	}
        	if (subIdList.size()>0) {
        		List<Object[]> sameIdList = new ArrayList<>();
            	// The same IN list serves both the same-currency and the different-currency query
            	// for this page.
            	String idStr = dealList(subIdList);
            	DataSet ds1 = queryDataSet(dbRoute,sameCurrSql+idStr);
            	try {
            		ds1.forEach(row -> {
                		if (row.get("fid") != null) {
                			Object[] objects = new Object[2];
                			objects[0] = row.get("fcurr");
                			objects[1] = row.get("fid");
                			sameIdList.add(objects);
                		}
                	});
            	} finally {
            		if (ds1 != null) {
 	                   ds1.close();
 	                }
            	}
            	if (sameIdList.size()>0) {
            		// Only entries still at fquotecurr 0 are touched, so entries that already
            		// carry a currency keep it and a rerun changes nothing.
            		String updateSql = "update T_PUR_QUOTENTRY set fquotecurr = ?,fexrate=1 where fid = ? and fquotecurr = 0";
                	updateData(dbRoute,updateSql,sameIdList);
            	}
            	DataSet ds2 = queryDataSet(dbRoute,unequalCurrSql+idStr);
            	try {
            		ds2.forEach(row -> {
                		if (row.get("fid") != null) {
                			unequalIdList.add(row.get("fid"));
                		}
						if (row.get("finquiryno") != null) {
                			unequalInquiryNoList.add(row.get("finquiryno"));
                		}
                	});
            	} finally {
            		if (ds2 != null) {
 	                   ds2.close();
 	                }
            	}
            	// Ids drive the amounts query and inquiry numbers drive the inquiry lookup; each
            	// list must be non-empty so that dealList yields a real IN list.
            	if((unequalIdList.size()>0) && (unequalInquiryNoList.size()>0)) {
            		String uneqIdStr = dealList(unequalIdList);
            		List<Object[]> unequalQuoteRows = new ArrayList<>();
            		DataSet ds3 = queryDataSet(dbRoute,"select i.fid,i.fsumtaxamount,i.fsumamount,i.fsumtax,i.finquiryno,i.fratedate,i.fcurrid  from t_pur_quote i where i.fid in"+uneqIdStr);
            		try {
            			ds3.forEach(row -> {
                    		if (row.get("fid") != null) {
                    			Object[] objects = new Object[7];
                    			objects[0] = row.get("fsumtaxamount");
                    			objects[1] = row.get("fsumamount");
                    			objects[2] = row.get("fsumtax");
                    			objects[3] = row.get("fcurrid");
                    			objects[4] = row.get("fid");
								objects[5] = row.get("finquiryno");
								objects[6] = row.get("fratedate");
                    			unequalQuoteRows.add(objects);
                    		}
                    	});
                	} finally {
                		if (ds3 != null) {
     	                   ds3.close();
     	                }
                	}
            		// Maps each inquiry bill number to {bill number, currency id, exchange type
            		// id} for lookup by the quote's inquiry number.
            		String selectSql = "select fbillno,FCurrID,FExchTypeID from T_PUR_INQUIRY where fbillno in "+dealList(unequalInquiryNoList);
            		Map<String,Object[]> billNoCurrMap = new HashMap<>(64);
            		DataSet ds4 = queryDataSet(dbRoute,selectSql);
            		try {
            			ds4.forEach(row -> {
        					Object[] objs = new Object[3];
        					objs[0] = row.getString("fbillno");
        					objs[1] = row.getLong("FCurrID");
							objs[2] = row.getLong("FExchTypeID");
        					billNoCurrMap.put(row.getString("fbillno"),objs);
            			});
        			} finally {
        				if (ds4 != null) {
        	               ds4.close();
        	            }
        			}
            		List<Object[]> quoteList = new ArrayList<>(unequalQuoteRows.size());
            		List<Object[]> entryList = new ArrayList<>(unequalQuoteRows.size());
            		Object[] quoteObj = null;
            		Object[] entryObj = null;
            		Object[] inquiry = null;
            		Long inquiryCurrId = null;
            		Long quotecurr = null;
            		BigDecimal rate = null;
            		String key = null;
            		for (Object[] obj:unequalQuoteRows) {
            			inquiry = billNoCurrMap.get(obj[5]);
						// A quote whose inquiry number finds no inquiry row is left out of both
						// updates.
						if (inquiry == null){
							continue;
						}
						 inquiryCurrId = (Long) obj[3];
            			 rate = BigDecimal.ONE;
            			 quotecurr = (Long) obj[3];
            			 if (inquiry != null){
            			 	inquiryCurrId = (Long)inquiry[1];
            			 }
            			// With no quote currency the rate stays 1 and the totals are written back
            			// unchanged.
            			if (quotecurr!= null) {
            				key = quotecurr.toString()+"-"+inquiryCurrId.toString()+"-"+obj[6]+"-"+inquiry[2];
            				rate = multCurrRateMap.get(key);
            				if (rate == null) {
								// The rate uses the quote's rate date and the inquiry's exchange
								// type. A missing rate falls back to 1 and is cached, so that pair
								// is not looked up again for the same rate date and exchange type.
								rate = getExrate(quotecurr, inquiryCurrId, (Date) obj[6], (Long) inquiry[2]);
            					rate = rate == null? BigDecimal.ONE: rate;
            					multCurrRateMap.put(key,rate);
            				}
            				// Converts the tax-included total, the total and the tax; for example,
            				// 100 at rate 0.15 becomes 15.00000000.
            				obj[0] = flushValue((BigDecimal) obj[0], rate);
            				obj[1] = flushValue((BigDecimal) obj[1], rate);
            				obj[2] = flushValue((BigDecimal) obj[2], rate);
            			}
            			// Header row: the converted totals, the inquiry's currency as the new
            			// header currency, and the quote id.
            			quoteObj = new Object[5];
            			quoteObj[0] = obj[0];
            			quoteObj[1] = obj[1];
            			quoteObj[2] = obj[2];
            			quoteObj[3] = inquiryCurrId;
            			quoteObj[4] = obj[4];
            			quoteList.add(quoteObj);
            			// Entry row: the quote's former header currency becomes each entry's quote
            			// currency, stored with the rate used for the totals.
            			entryObj = new Object[3];
            			entryObj[0] = obj[3];
            			entryObj[1] = rate;
            			entryObj[2] = obj[4];
            			entryList.add(entryObj);
            		}
            		if (entryList.size()>0) {
            			// Unlike the same-currency update, this one has no fquotecurr = 0 filter,
            			// so every entry of the quote is rewritten. Once the header currency
            			// equals the inquiry's, the quote no longer matches the different-currency
            			// query, so a rerun does not convert it twice.
            			String updateSql = "update T_PUR_QUOTENTRY set fquotecurr = ?,fexrate=? where fid = ?";
                    	updateData(dbRoute,updateSql,entryList);
            		}
            		if (quoteList.size()>0) {
            			String updateQuoteSql = "update t_pur_quote set fsumtaxamount = ?, fsumamount = ? ,fsumtax = ?,FCurrID = ? where fid= ?";
                    	updateData(dbRoute,updateQuoteSql,quoteList);
            		}
            	}
        	}
        }
		return true;
	}

	/**
	 * Returns null when any id is missing, which the caller turns into a rate of 1. Equal
	 * currencies give 1 without a lookup; otherwise the platform rate for that exchange type,
	 * currency pair and date is returned.
	 */
	private BigDecimal getExrate(Long quoteCurr,Long curr,Date ratedate,Long exchtype) {
		if (quoteCurr == null || curr == null || exchtype==null ) {
			return null;
		} else {
			return quoteCurr.compareTo(curr) == 0 ? BigDecimal.ONE : BaseDataServiceHelper.getExchangeRate(exchtype,quoteCurr, curr,ratedate);
		}
	}

	/**
	 * Runs a query with no bound parameters; each caller closes the DataSet it gets back.
	 */
	private DataSet queryDataSet(DBRoute dbRoute,String s) {
	    return DB.queryDataSet("SouMultiCurrUpgradePlugin.beforeExecuteSqlWithResult", dbRoute,s, (Object[]) null);
	}

	/**
	 * Runs one batched statement with one parameter array per row, its values in the order of the
	 * placeholders.
	 */
	private void updateData(DBRoute dbRoute,String updateSql,List<Object[]> params) {
		DB.executeBatch(dbRoute, updateSql, params);
	}

	/**
	 * Builds a parenthesised IN list: ids [1, 2] give (1,2) and strings A and B give ('A','B').
	 * Every caller passes a non-empty list.
	 */
	private String dealList(List<Object> subIdList) {
		List<String> list = subIdList.stream().map(value -> {
		    if (value instanceof String) {
		        // escape single quotes inside string literals
		        return "'" + ((String) value).replace("'", "''") + "'";
		    } else {
		        return String.valueOf(value);
		    }
		}).collect(Collectors.toList());
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("(").append(String.join(",", list)).append(")");
		return stringBuilder.toString();
	}
	
	/**
	 * A null value stays null, and a rate of zero or below leaves the value as is. Otherwise the
	 * result is rounded half-up (RoundingMode.HALF_UP) to 8 decimals.
	 */
	private BigDecimal flushValue(BigDecimal value, BigDecimal rate) {
		if (value != null) {
			if (rate.compareTo(BigDecimal.ZERO)>0) {
				value = value.multiply(rate).setScale(8, RoundingMode.HALF_UP);
			}
		}
		return value;
	}

}
