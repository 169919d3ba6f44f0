package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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

    /** Stores the bills as bills of the bill form. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        DynamicObject[] bills = new DynamicObject[rowdatas.size()];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = Store.fromJson(billFormId, rowdatas.get(i).getData());
        }
        return ApiResult.success(new ArrayList<>(Arrays.asList(SaveServiceHelper.save(bills))));
    }
}
