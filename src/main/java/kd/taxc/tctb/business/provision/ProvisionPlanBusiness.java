package kd.taxc.tctb.business.provision;

import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Uniqueness of provision plans: one enabled plan per tax system, area and type at any date. */
public class ProvisionPlanBusiness {
    public static String getUniqueDimKeys(DynamicObject plan) {
        return plan.getLong("taxsystem.id") + "_" + plan.getLong("taxarea.id") + "_" + plan.getLong("taxtype.id");
    }

    /** Whether another of plans has the plan's key and an overlapping validity range. */
    public static boolean hasDateDuplicate(DynamicObject plan, List<DynamicObject> plans, boolean onlyEnabled) {
        if (onlyEnabled && !isEnabled(plan)) {
            return false;
        }
        return plans.stream().anyMatch(other -> other != plan && (!onlyEnabled || isEnabled(other)) && conflicts(plan, other));
    }

    /** Whether a stored enabled plan with another id has the plan's key and an overlapping range. */
    public static boolean checkGroupFieldUnique(DynamicObject plan) {
        DynamicObject[] stored = BusinessDataServiceHelper.load("itp_proviston_plan",
                "id,taxsystem,taxarea,taxtype,startdate,enddate", new QFilter[]{new QFilter("enable", "=", "1"),
                        new QFilter("taxsystem.id", "=", plan.getLong("taxsystem.id")), new QFilter("taxtype.id", "=", plan.getLong("taxtype.id"))});
        return Stream.of(stored).anyMatch(other -> other.getLong("id") != plan.getLong("id") && conflicts(plan, other));
    }

    private static boolean isEnabled(DynamicObject plan) {
        return "1".equals(plan.getString("enable"));
    }

    private static boolean conflicts(DynamicObject plan, DynamicObject other) {
        return getUniqueDimKeys(plan).equals(getUniqueDimKeys(other))
                && startsBy(plan, other.getDate("enddate")) && startsBy(other, plan.getDate("enddate"));
    }

    /** Whether the plan starts by the end; no end is open. */
    private static boolean startsBy(DynamicObject plan, Date end) {
        return end == null || !plan.getDate("startdate").after(end);
    }
}
