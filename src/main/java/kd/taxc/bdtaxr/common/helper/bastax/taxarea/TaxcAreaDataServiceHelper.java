/*
 * Loads the tax-area records whose country.id equals the given id and wraps them in a TaxResult;
 * Arrays.asList gives a fixed-size list backed by the loaded array, so adding or removing elements
 * throws.
 */
package kd.taxc.bdtaxr.common.helper.bastax.taxarea;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcAreaDataServiceHelper {
    /** The tax areas of a country. */
    public static TaxResult<List<DynamicObject>> loadTaxcAreaByCountryId(Long countryId) {
        return new TaxResult<>(Arrays.asList(BusinessDataServiceHelper.load("bastax_taxarea", "id,name,group",
                new QFilter[]{new QFilter("country.id", "=", countryId)})));
    }
}
