package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.host.Values;

/**
 * Stand-in for the host platform: imports the bills of a file into a bill form. Plug-ins override
 * save to check and drop bills before they are stored.
 */
public class BatchImportPlugin {
    private String billFormId;

    /**
     * Imports the bills: each starts on the line after the previous bill's lines, the first on
     * line 1, and takes as many lines as its longest entry (at least one). A forced batch is saved
     * in one call, otherwise each bill in its own call. The data of the result is the saved ids.
     */
    public ApiResult importRows(String billFormId, JSONArray bills, ImportEntityMapping mapping, ImportLogger logger) {
        this.billFormId = billFormId;
        List<ImportBillData> rows = new ArrayList<>();
        int line = 1;
        for (Object item : bills) {
            JSONObject bill = (JSONObject) item;
            rows.add(new ImportBillData(bill, line, mapping));
            int lines = 1;
            for (Object value : bill.values()) {
                if (value instanceof JSONArray) {
                    lines = Math.max(lines, ((JSONArray) value).size());
                }
            }
            line += lines;
        }
        if (isForceBatch()) {
            return save(rows, logger);
        }
        List<Object> ids = new ArrayList<>();
        for (ImportBillData row : rows) {
            ApiResult result = save(new ArrayList<>(List.of(row)), logger);
            if (!result.getSuccess()) {
                return result;
            }
            ids.addAll((List<?>) result.getData());
        }
        return ApiResult.success(ids);
    }

    public String getBillFormId() {
        return billFormId;
    }

    protected boolean isForceBatch() {
        return false;
    }

    /** The fields a user may pick to match imported bills with stored ones; none by default. */
    public List<ComboItem> getOverrideFieldsConfig() {
        return new ArrayList<>();
    }

    /**
     * Saves the bills through the bill form's save operation, run as an import (option
     * "importtype"): entry rows are numbered ("seq"), base data named by its number (or by its
     * "importprop") is read from the store, and each message of the operation is logged on the
     * first line of its bill, a refused bill counting as failed.
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        DynamicObject[] bills = new DynamicObject[rowdatas.size()];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = resolve(Store.fromJson(billFormId, rowdatas.get(i).getData()));
            bills[i].set("id", Values.isEmptyId(bills[i].getPkValue()) ? Store.newId() : bills[i].getPkValue());
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("importtype", "new");
        OperationResult result = Host.executeOperate("save", billFormId, bills, option);
        Set<Integer> refused = new HashSet<>();
        for (ValidationErrorInfo info : result.getAllErrorOrValidateInfo()) {
            logger.log(rowdatas.get(info.getDataEntityIndex()).getStartIndex(), info.getMessage());
            if (info.getLevel() != ErrorLevel.Warning && refused.add(info.getDataEntityIndex())) {
                logger.fail();
            }
        }
        return ApiResult.success(new ArrayList<>(result.getSuccessPkIds()));
    }

    private static DynamicObject resolve(DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    row.set("seq", row.get("seq") == null ? seq : row.get("seq"));
                    resolve(row);
                    seq++;
                }
            } else if (e.getValue() instanceof DynamicObject && Values.isEmptyId(((DynamicObject) e.getValue()).getPkValue())) {
                DynamicObject ref = (DynamicObject) e.getValue();
                String prop = ref.get("importprop") == null ? "number" : ref.getString("importprop");
                Store.loadAll(ref.getDynamicObjectType().getName()).stream().filter(s -> Values.same(s.get(prop), ref.get(prop)))
                        .findFirst().ifPresent(e::setValue);
            }
        }
        return obj;
    }
}
