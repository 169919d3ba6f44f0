/*
 * Recalculates the base-unit quantities on the material entries of existing bills. The first bill
 * in the operation is used only as a set of settings: its bill type number names the entity to
 * scan, and its start and end dates bound the bill dates. Matching bill ids are read from a data
 * set in batches, and each batch is loaded, converted through the material's unit conversion and
 * saved. Quote bills also get their confirmed base quantity recalculated.
 */
package kd.scm.sou.opplugin;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public final class SouUpdateBaseQtyOp extends AbstractOperationServicePlugIn {
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billtype");
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");  
       }
	public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
		final DynamicObject[] dataEntities = e.getDataEntities();
		// Only the first entity is read; any further entities in the operation do not change which
		// bills are processed.
		final DynamicObject data = dataEntities[0];
		final DynamicObject billTypeObj = data.getDynamicObject("billtype");
		final String entityName = billTypeObj.getString("number");

		QFilter filter = new QFilter("billdate", ">=", data.getDate("startdate"));
		filter.and("billdate", "<=", data.getDate("enddate"));
		String baseunitstr = "materialentry.basicunit";
		String unitstr = "materialentry.unit";
		// This keeps only bills that have an entry whose unit differs from its basic unit; the
		// trailing true makes the second field path the compared value.
		QFilter filter2 = new QFilter(unitstr, "!=", baseunitstr, true);
		filter.and(filter2);
		// The query returns one row per matching entry, so one bill id can come back several
		// times; the set keeps each id only once within a batch.
		final Set<Long> ids = new HashSet<>(1024);
		try (DataSet dataset = QueryServiceHelper.queryDataSet("SouUpdateBaseQtyOp",
				entityName, "id", filter.toArray(), null);) {
			while (dataset.hasNext()) {
				ids.add(dataset.next().getLong("id"));
				// A batch is flushed once it passes 100 ids, so full batches hold 101 ids. For
				// example, 250 distinct ids are saved as 101, 101 and then 48.
				if (ids.size() > 100) {
					this.doSaveBaseQty(ids, entityName);
					ids.clear();
				}
			}
		}
		// Saves the ids left over after the last full batch; nothing is done when no bill matched.
		if (ids.size() > 0) {
			this.doSaveBaseQty(ids, entityName);
		}
	}

	private void doSaveBaseQty(final Set<Long> ids, final String entityName) {
		QFilter filter = new QFilter("id", "in", ids);

		String selector = "id,materialentry.material,materialentry.material.baseunit.*,materialentry.basicunit,materialentry.unit,materialentry.basicunit.precisionaccount,materialentry.basicunit.unitPrecision,materialentry.basicqty,materialentry.qty";
		// Quote bills also need the confirmed quantity fields, because they are recalculated
		// below.
		if ("sou_quote".equals(entityName)) {
			selector = "id,materialentry.cfmqty,materialentry.cfmbaseqty,materialentry.material,materialentry.material.baseunit.*,materialentry.basicunit,materialentry.unit,materialentry.basicunit.precisionaccount,materialentry.basicunit.unitPrecision,materialentry.basicqty,materialentry.qty";
		}

		DynamicObject[] billdatas = BusinessDataServiceHelper.load(entityName, selector, filter.toArray());
		DynamicObject material = null;
		DynamicObject baseunit = null;
		DynamicObject unit = null;
		for (DynamicObject bill : billdatas) {
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
			for (DynamicObject entry : entrys) {
				material = entry.getDynamicObject("material");
				baseunit = entry.getDynamicObject("basicunit");
				// When an entry has no basic unit, it takes the material's base unit, and that
				// unit is written back to the entry before it is used for the conversion.
				if (baseunit == null) {
					if (material != null) {
						baseunit = material.getDynamicObject("baseunit");
						entry.set("basicunit", baseunit);
					}
				}

				unit = entry.getDynamicObject("unit");
				// If the material, either unit or the quantity is missing, the base quantity is
				// stored as zero.
				BigDecimal baseqty = getDesQtyConv(material, unit, entry.getBigDecimal("qty"), baseunit);
				entry.set("basicqty", baseqty);
				if ("sou_quote".equals(entityName)) {
					BigDecimal cfmbaseqty = getDesQtyConv(material, unit, entry.getBigDecimal("cfmqty"), baseunit);
					entry.set("cfmbaseqty", cfmbaseqty);
				}

			}
		}
		// All bills in the batch are saved in one call, using the entity type of the first loaded
		// bill.
		BusinessDataServiceHelper.save(billdatas[0].getDataEntityType(), billdatas);
	}

	/**
	 * Returns zero unless the material, both units and the quantity are all present. When both
	 * units have the same primary key the quantity is returned unchanged. Otherwise the conversion
	 * is looked up by the material's master id, so 5 of a unit that converts at 12 per base unit
	 * gives 60.
	 */
	public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
		BigDecimal qty = BigDecimal.ZERO;
		if (material != null && srcUnit != null && desUnit != null && srcQty != null) {
			if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
				qty = srcQty;
			} else {
				Long materialId = material.getLong("masterid");
				qty = BaseDataServiceHelper.getDesmuCount(materialId, srcUnit.getLong("id"), srcQty, desUnit.getLong("id"));
			}
		} else {
			qty = BigDecimal.ZERO;
		}

		return qty;
	}
}
