package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.OperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Stand-in for the host platform: runs what the bindings (bindings.json) name for an entity's
 * operation or for a source and target entity's conversion, in the host's order.
 */
public final class Host {
    private static final Pattern NOW_EXPRESSION = Pattern.compile("\\s*(\\w+)\\s*(>=|<=|>|<|=)\\s*NOW\\(\\)\\s*", Pattern.CASE_INSENSITIVE);
    private static JSONObject bindings;

    private Host() {
    }

    /**
     * The bindings the host reads: "operations", "validators" ("entity.operation"), "conversions" and
     * "conversionEntries" ("source>target": which source entry fills which target entry).
     */
    public static synchronized JSONObject bindings() {
        if (bindings == null) {
            try (InputStream in = Host.class.getResourceAsStream("/bindings.json")) {
                bindings = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("bindings.json unreadable", e);
            }
        }
        return bindings;
    }

    public static List<String> bound(String kind, String key) {
        JSONObject group = bindings().getJSONObject(kind);
        return group.containsKey(key) ? group.getJSONArray(key).toJavaList(String.class) : Collections.emptyList();
    }

    /** Runs an operation on the stored bills of those ids. */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] ids, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = Store.loadCopy(entityName, Values.toBigDecimal(id).longValue());
            if (bill == null) {
                throw new IllegalArgumentException(entityName + " " + id + " is not stored");
            }
            bills.add(bill);
        }
        return executeOperate(operationKey, entityName, bills.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        Map<DynamicObject, JSONObject> loaded = new java.util.IdentityHashMap<>();
        Arrays.stream(bills).forEach(b -> loaded.put(b, Store.toJson(b, 0)));
        MainEntityType type = (MainEntityType) DynamicObjectType.of(entityName);
        String key = entityName + "." + operationKey;
        Map<String, Object> operateMeta = new HashMap<>();
        operateMeta.put("key", operationKey);
        operateMeta.put("type", operationKey);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : bound("operations", key)) {
            AbstractOperationServicePlugIn plugin = create(className);
            plugin.setContext(type, operateMeta, option);
            plugin.setOperationResult(result);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        prepare.getFieldKeys().forEach(field -> registerField(entityName, field));
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(addValidators));
        List<AbstractValidator> validators = new ArrayList<>(addValidators.getValidators());
        for (String className : bound("validators", key)) {
            validators.add(create(className));
        }
        List<ExtendedDataEntity> all = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            all.add(new ExtendedDataEntity(bills[i], i, 0));
        }
        List<Object> refused = new ArrayList<>();
        for (AbstractValidator validator : validators) {
            validator.setContext(entityName, operationKey, option, all.toArray(new ExtendedDataEntity[0]));
            validator.initializeConfiguration();
            validator.initialize();
            validator.validate();
            for (ValidationErrorInfo info : validator.getErrors()) {
                result.addErrorInfo(info);
                if (info.getLevel() != ErrorLevel.Warning) {
                    refused.add(info.getPkValue());
                }
            }
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        all.stream().filter(e -> !refused.contains(e.getBillPkId())).forEach(valid::add);
        if (valid.isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, valid);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        if (cancelled(before, result)) {
            return result;
        }
        // Unlike the host platform, which runs these steps inside a database transaction, this
        // stub opens no transaction between begin and end. Each valid bill is stored by takeEffect
        // before endOperationTransaction and afterExecuteOperationTransaction run. So an exception
        // thrown by a plug-in in either step leaves those bills stored, and nothing rolls back.
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, valid);
        plugins.forEach(p -> p.beginOperationTransaction(begin));
        if (cancelled(begin, result)) {
            return result;
        }
        for (ExtendedDataEntity entity : valid) {
            takeEffect(operationKey, entity.getDataEntity(), loaded.get(entity.getDataEntity()));
            result.getSuccessPkIds().add(entity.getBillPkId());
        }
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, valid);
        plugins.forEach(p -> p.endOperationTransaction(end));
        AfterOperationArgs after = new AfterOperationArgs(operationKey, valid);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        if (Boolean.TRUE.equals(operateMeta.get("logEnable"))) {
            // the operation log, written when a plug-in turns the operation's logEnable on
            DynamicObject log = new DynamicObject(DynamicObjectType.of("bos_operatelog"));
            log.set("entity", entityName);
            log.set("operation", operationKey);
            log.set("billids", result.getSuccessPkIds().toString());
            log.set("user", RequestContext.get().getUserId());
            log.set("time", TimeServiceHelper.now());
            Store.save(log);
        }
        return result;
    }

    private static boolean cancelled(OperationArgs args, OperationResult result) {
        if (args.isCancel()) {
            result.setSuccess(false);
            result.setMessage(args.getCancelMessage() == null ? "cancelled" : args.getCancelMessage());
            result.getSuccessPkIds().clear();
        }
        return args.isCancel();
    }

    /**
     * The operation's own effect: submit, audit and unaudit set the status; delete removes; others
     * store. A stored bill gets only the properties changed since it was loaded (as the host saves
     * what changed), so what plug-ins saved meanwhile in other properties stays.
     */
    private static void takeEffect(String operationKey, DynamicObject bill, JSONObject loaded) {
        String entity = bill.getDynamicObjectType().getName();
        switch (operationKey) {
            case "delete":
                Store.delete(entity, bill.getLong("id"));
                return;
            case "submit":
                bill.set("billstatus", "B");
                break;
            case "audit":
                bill.set("billstatus", "C");
                bill.set("auditor", Values.reference("bos_user", RequestContext.get().getCurrUserId()));
                bill.set("auditdate", TimeServiceHelper.now());
                break;
            case "unaudit":
                bill.set("billstatus", "A");
                bill.set("auditor", null);
                bill.set("auditdate", null);
                break;
            default:
                break;
        }
        DynamicObject stored = loaded == null ? null : Store.loadCopy(entity, bill.getLong("id"));
        if (stored != null) {
            JSONObject now = Store.toJson(bill, 0);
            for (String k : now.keySet()) {
                if (!loaded.containsKey(k) || !java.util.Objects.equals(now.get(k), loaded.get(k))) {
                    stored.values().put(k, bill.values().get(k));
                }
            }
        }
        Store.save(stored != null ? stored : bill);
    }

    private static void registerField(String entityName, String field) {
        int dot = field.indexOf('.');
        if (dot < 0) {
            DynamicObjectType.of(entityName).register(field);
        } else {
            DynamicObjectType.of(field.substring(0, dot)).register(field.substring(dot + 1).split("\\.")[0]);
        }
    }

    /** The bills a conversion built, and why the sources left out were left out. */
    public static final class PushResult {
        public final List<DynamicObject> targets = new ArrayList<>();
        public final List<String> reasons = new ArrayList<>();
    }

    /** Converts the stored source bills of those ids into target bills, which are stored and linked. */
    public static PushResult push(String sourceEntity, String targetEntity, Object[] ids, OperateOption option) {
        PushResult result = new PushResult();
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String className : bound("conversions", sourceEntity + ">" + targetEntity)) {
            AbstractConvertPlugIn plugin = create(className);
            plugin.setContext((MainEntityType) DynamicObjectType.of(sourceEntity), (BillEntityType) DynamicObjectType.of(targetEntity), option);
            plugins.add(plugin);
        }
        List<ListSelectedRow> selected = new ArrayList<>();
        Arrays.stream(ids).forEach(id -> selected.add(new ListSelectedRow(Values.toBigDecimal(id).longValue())));
        List<DynamicObject> sources = new ArrayList<>();
        for (ListSelectedRow row : selected) {
            DynamicObject source = Store.loadCopy(sourceEntity, (Long) row.getPrimaryKeyValue());
            if (source == null) {
                throw new IllegalArgumentException(sourceEntity + " " + row.getPrimaryKeyValue() + " is not stored");
            }
            sources.add(source);
        }
        for (AbstractConvertPlugIn plugin : plugins) {
            BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs(selected);
            plugin.beforeBuildRowCondition(condition);
            int before = sources.size();
            sources.removeIf(source -> !passes(source, condition));
            if (sources.size() < before) {
                result.reasons.add(condition.getCustFilterDesc());
            }
        }
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        for (int i = 0; i < sources.size(); i++) {
            DynamicObject source = sources.get(i);
            ExtendedDataEntity entity = new ExtendedDataEntity(map(source, targetEntity), i, 0);
            entity.setValue("ConvertSource", new ArrayList<>(Collections.singletonList(source)));
            entity.setValue("SourceRowsGroupKey", String.valueOf(source.getPkValue()));
            targets.add(entity);
        }
        if (sources.isEmpty()) {
            return result;
        }
        AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs(targets);
        plugins.forEach(p -> p.afterFieldMapping(mapped));
        AfterConvertEventArgs converted = new AfterConvertEventArgs(targets);
        plugins.forEach(p -> p.afterConvert(converted));
        for (ExtendedDataEntity entity : targets.FindByEntityKey(targetEntity)) {
            DynamicObject target = entity.getDataEntity();
            Store.save(target);
            @SuppressWarnings("unchecked")
            List<DynamicObject> from = (List<DynamicObject>) entity.getValue("ConvertSource");
            if (from != null) {
                from.forEach(s -> Store.link(sourceEntity, s.getLong("id"), targetEntity, target.getLong("id")));
            }
            result.targets.add(target);
        }
        return result;
    }

    private static boolean passes(DynamicObject source, BeforeBuildRowConditionEventArgs condition) {
        if (!QFilter.matchAll(condition.getCustQFilters().toArray(new QFilter[0]), source, null)) {
            return false;
        }
        String expression = condition.getCustFilterExpression();
        if (expression == null || expression.trim().isEmpty() || "true".equalsIgnoreCase(expression.trim())) {
            return true;
        }
        if ("false".equalsIgnoreCase(expression.trim())) {
            return false;
        }
        Matcher m = NOW_EXPRESSION.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("filter expression not understood: " + expression);
        }
        Date now = TimeServiceHelper.now();
        return new QFilter(m.group(1), m.group(2), now).match(source, null);
    }

    /** The plainest mapping: same-named fields, and entry rows by the conversion's entry rule or name, with the source ids. */
    private static DynamicObject map(DynamicObject source, String targetEntity) {
        DynamicObject target = new DynamicObject(DynamicObjectType.of(targetEntity));
        JSONObject entries = bindings().getJSONObject("conversionEntries").getJSONObject(source.getDynamicObjectType().getName() + ">" + targetEntity);
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            String name = e.getKey();
            if (Arrays.asList("id", "billno", "billstatus", "auditor", "auditdate").contains(name)) {
                continue;
            }
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(entries != null && entries.containsKey(name) ? entries.getString(name) : name);
                for (DynamicObject sourceRow : (DynamicObjectCollection) e.getValue()) {
                    DynamicObject row = rows.addNew();
                    sourceRow.values().forEach((k, v) -> {
                        if (!"id".equals(k)) {
                            row.set(k, v);
                        }
                    });
                    row.set("srcbillid", source.getPkValue());
                    row.set("srcentryid", sourceRow.getPkValue());
                }
            } else {
                target.set(name, e.getValue());
            }
        }
        target.set("billstatus", "A");
        target.set("srcbilltype", source.getDynamicObjectType().getName());
        target.set("srcbillid", source.getPkValue());
        return target;
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
