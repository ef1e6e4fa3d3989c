/*
 * Reads tax-system and tax-type records through BusinessDataServiceHelper.load and reduces them to
 * id lists or an id map. The id lists keep only records whose enable equals the string "1", while
 * the map takes every tax system.
 */
package kd.taxc.util;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Reads the enabled tax systems and tax types. */
public class TaxValidGetUtils {
    private static final QFilter ENABLED = new QFilter("enable", "=", "1");

    public static List<Long> getValidTaxationsys() {
        return ids(BusinessDataServiceHelper.load("bastax_taxationsys", "id", new QFilter[]{ENABLED}));
    }

    public static Map<Long, DynamicObject> getTaxationsysMap() {
        // With no filters, disabled tax systems are in the map too; Collectors.toMap throws
        // IllegalStateException if two records share an id.
        return Stream.of(BusinessDataServiceHelper.load("bastax_taxationsys", "id,name,countryid", new QFilter[0]))
                .collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
    }

    /**
     * Ids of enabled types whose taxsystem.id equals the argument.
     */
    public static List<Long> getValidTaxType(Long taxsystemId) {
        return ids(BusinessDataServiceHelper.load("bastax_taxtype", "id",
                new QFilter[]{ENABLED, new QFilter("taxsystem.id", "=", taxsystemId)}));
    }

    private static List<Long> ids(DynamicObject[] records) {
        return Stream.of(records).map(o -> o.getLong("id")).collect(Collectors.toList());
    }
}
