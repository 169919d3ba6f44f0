package kd.bos.host;

import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportEntityMapping;

/**
 * Stand-in for the host platform: imports spreadsheet rows, given as JSON
 * ({"mapping": {...}, "rows": [bills]}), through the import plug-in bound to the entity.
 */
public final class Imports {
    private Imports() {
    }

    public static String run(String entity, String rowsJson) throws ReflectiveOperationException {
        JSONObject json = JSON.parseObject(rowsJson);
        String className = Host.bindings().getJSONObject("imports").getString(entity);
        BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(className == null ? BatchImportPlugin.class.getName() : className)
                .getDeclaredConstructor().newInstance();
        ImportLogger logger = new ImportLogger();
        ApiResult result = plugin.importRows(entity, json.getJSONArray("rows"),
                ImportEntityMapping.fromJson(json.getJSONObject("mapping")), logger);
        StringBuilder text = new StringBuilder("success=").append(result.getSuccess()).append(" saved=").append(result.getData());
        text.append(" failed=").append(logger.getFailed());
        text.append(" override fields=").append(plugin.getOverrideFieldsConfig().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        logger.getMessages().forEach((line, messages) -> messages.forEach(m -> text.append("\n  row ").append(line).append(": ").append(m)));
        return text.toString();
    }
}
