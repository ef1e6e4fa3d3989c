/*
 * Validates provision plan records for an operation. onPreparePropertys asks for extra fields to
 * be loaded, and onAddValidators registers two validators that run over the same batch of data
 * entities. The first checks each record in turn: valid tax system, tax area within the system's
 * country, valid tax type, month-aligned validity dates, and no overlap with stored or same-batch
 * plans. It reports the first failure for that record. The second runs only for imports, blocking
 * overrides of preset records and enforcing rules between the dimension fields.
 */
package kd.taxc.tctb.opplugin.baseinfo.plan;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxarea.TaxcAreaDataServiceHelper;
import kd.taxc.common.util.DateUtils;
import kd.taxc.tctb.business.provision.ProvisionPlanBusiness;
import kd.taxc.util.TaxValidGetUtils;

public class ProvistonPlanOp extends AbstractOperationServicePlugIn {
    /**
     * Tax type numbers allowed to carry dimension-based provision fields; the second validator
     * matches them against taxtype.number.
     */
    private static final String[] TAX_TYPE = new String[]{"007","008","009"};
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys are added to the load list so the validators can read the fields from each
        // data entity.
        e.getFieldKeys().add("taxsystem.countryid");
        e.getFieldKeys().add("systemset");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("enddate");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // Fetched once per validate call, before the loop, so every record in the batch is
                // checked against the same lists.
                List<Long> validTaxationsys = TaxValidGetUtils.getValidTaxationsys();
                Map<Long, DynamicObject> taxationsysMap = TaxValidGetUtils.getTaxationsysMap();

                // Holds the dimension keys of records already seen in this batch. A key is added
                // only when a record reaches the uniqueness step.
                Set<String> uniqueSet = new HashSet<>();
                // A snapshot of all records in the batch, passed to hasDateDuplicate so each
                // record can be compared with its peers.
                List<DynamicObject> objs = Stream.of(dataEntities).map(v -> v.getDataEntity()).collect(Collectors.toList());
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject currobj = dataEntity.getDataEntity();
                    DynamicObject taxsystem = currobj.getDynamicObject("taxsystem");
                    DynamicObject taxtype = currobj.getDynamicObject("taxtype");
                    // If the tax system is not valid, only this message is added and every later
                    // check for the record is skipped.
                    if(!validTaxationsys.contains(taxsystem.getLong("id"))){
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("不存在可用的税收制度:%s","ProvistonPlanOp_0","taxc-tctb-opplugin"), taxsystem.get("name")));
                    }else {
                        //系统不存在时，不校验
                        DynamicObject taxsystemDb = taxationsysMap.get(taxsystem.getLong("id"));
                        // The area check is skipped when the stored system or its country is
                        // missing. It is also skipped when the country yields no areas.
                        if (taxsystemDb != null && taxsystemDb.getDynamicObject("countryid") != null) {
                            DynamicObject country = taxsystemDb.getDynamicObject("countryid");
                            TaxResult<List<DynamicObject>> listTaxResult = TaxcAreaDataServiceHelper.loadTaxcAreaByCountryId(country.getLong("id"));
                            if (listTaxResult != null && !CollectionUtils.isEmpty(listTaxResult.getData())) {
                                // The record's taxarea id is compared against the group ids of the
                                // country's areas, not their own ids.
                                List<Long> areaGroupIds = listTaxResult.getData().stream().map(o -> o.getLong("group.id")).collect(Collectors.toList());
                                if (!areaGroupIds.contains(currobj.getDynamicObject("taxarea").getLong("id"))) {
                                    addErrorMessage(dataEntity,String.format(ResManager.loadKDString("不存在可用的税收辖区:%s","ProvistonPlanOp_1","taxc-tctb-opplugin"), currobj.getDynamicObject("taxarea").get("name")));
                                    // This continue skips the tax type and date checks, so a
                                    // record with a bad area gets only the area message.
                                    continue;
                                }
                            }
                        }
                        // Valid tax types are loaded per record, using that record's tax system
                        // id.
                        List<Long> validTaxType = TaxValidGetUtils.getValidTaxType(taxsystem.getLong("id"));
                        if(!validTaxType.contains(taxtype.getLong("id"))){
                            addErrorMessage(dataEntity,String.format(ResManager.loadKDString("税收制度%1$s下不存在可用的税种%2$s","ProvistonPlanOp_2","taxc-tctb-opplugin"), taxsystem.get("name"),taxtype.getString("name")));
                        }else {
                            Date startDate = currobj.getDate("startdate");
                            Date endDate = currobj.getDate("enddate");
                            //起始时间不为月初第一天，提示
                            if(!DateUtils.format(startDate).equalsIgnoreCase(DateUtils.getFirstDateOfMonthStr(startDate,"yyyy-MM-dd"))){
                                addErrorMessage(dataEntity,ResManager.loadKDString("有效期起需为月初1号。","ProvistonPlanOp_11","taxc-tctb-opplugin"));
                            }else{
                                //截止日期不为月末最后一天，提示
                                if(Objects.nonNull(endDate)) {
                                    if (!DateUtils.format(endDate).equalsIgnoreCase(DateUtils.getLastDateOfMonthStr(endDate, "yyyy-MM-dd"))) {
                                        addErrorMessage(dataEntity, ResManager.loadKDString("有效期止需为月末最后1天。", "ProvistonPlanOp_12", "taxc-tctb-opplugin"));
                                        // This continue, and the one below, skip the uniqueness
                                        // checks when the dates themselves are invalid.
                                        continue;
                                    }
                                    if (startDate.compareTo(endDate) > 0) {
                                        addErrorMessage(dataEntity, ResManager.loadKDString("有效期起不能大于有效期止。", "ProvistonPlanOp_13", "taxc-tctb-opplugin"));
                                        continue;
                                    }
                                }
                                // Only enabled records (enable "1") are tested against stored
                                // plans through checkGroupFieldUnique. A true result means a
                                // conflict.
                                if("1".equalsIgnoreCase(currobj.getString("enable"))&&ProvisionPlanBusiness.checkGroupFieldUnique(currobj)) {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("当前有效期内，该税种已存在可用的计提方案。", "ProvistonPlanOp_3", "taxc-tctb-opplugin"));
                                }else if(!uniqueSet.add(ProvisionPlanBusiness.getUniqueDimKeys(currobj))
                                        &&ProvisionPlanBusiness.hasDateDuplicate(currobj,objs,true)){
                                    addErrorMessage(dataEntity, ResManager.loadKDString("当前有效期内，该税种已存在可用的计提方案。", "ProvistonPlanOp_3", "taxc-tctb-opplugin"));
                                }

                            }
                        }
                    }
                }
            }
        });
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // This validator does nothing unless the operation option carries an "importtype"
                // variable.
                Map<String, String> variables = this.getOption().getVariables();
                if (variables.containsKey("importtype")) {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject currobj = dataEntity.getDataEntity();
                        if ("override".equals(variables.get("importtype")) || "overridenew".equals(variables.get("importtype"))) {
                            String number = currobj.getString("number");
                            // For override imports, the stored plan with the same number is loaded
                            // with only systemset. A stored value of "1" blocks the import, and
                            // the dimension checks are skipped for that record.
                            DynamicObject dyn = BusinessDataServiceHelper.loadSingle("itp_proviston_plan", "systemset", new QFilter[]{new QFilter("number", "=", number)});
                            if (dyn != null && "1".equalsIgnoreCase(dyn.getString("systemset"))) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("系统预设的数据不允许修改", "ProvistonPlanOp_4", "taxc-tctb-opplugin"));
                                continue;
                            }

                        }
                        DynamicObject taxtype = currobj.getDynamicObject("taxtype");
                        boolean isdimprovision = currobj.getBoolean("isdimprovision");
                        String provisiondimension = currobj.getString("provisiondimension");
                        DynamicObjectCollection businessdimension = currobj.getDynamicObjectCollection("businessdimension");
                        // The branches form one else-if chain, so each record gets at most one
                        // dimension message. This first branch rejects any dimension field on a
                        // tax type whose number is outside TAX_TYPE.
                        if(taxtype != null && !Arrays.asList(TAX_TYPE).contains(taxtype.getString("number")) && (isdimprovision ||StringUtils.isNotBlank(provisiondimension) ||  !CollectionUtils.isEmpty(businessdimension))){
                            addErrorMessage(dataEntity,ResManager.loadKDString("仅房产税、印花税、城镇土地使用税支持录入分维度计提、计提维度、业务维度字段","ProvistonPlanOp_10","taxc-tctb-opplugin"));
                        }
                        //当分维度计提为是时，必须存在计提维度字段
                        else if(isdimprovision && StringUtils.isBlank(provisiondimension)){
                            addErrorMessage(dataEntity,ResManager.loadKDString("分维度计提为是时，计提维度必填","ProvistonPlanOp_5","taxc-tctb-opplugin"));
                            //分维度计提为否时，不存在 计提维度和业务维度字段
                        }else if(!isdimprovision && (StringUtils.isNotBlank(provisiondimension) || businessdimension != null && businessdimension.size() > 0)){
                            addErrorMessage(dataEntity,ResManager.loadKDString("分维度计提不为是时，计提维度和业务维度不可填写","ProvistonPlanOp_7","taxc-tctb-opplugin"));
                            //计提维度选择业务维度的，必填业务维度
                        }else if(isdimprovision && !StringUtils.isBlank(provisiondimension) && provisiondimension.contains("businessdimension") && (businessdimension == null || businessdimension.size() == 0)){
                            addErrorMessage(dataEntity,ResManager.loadKDString("计提维度选择业务维度时，业务维度必填","ProvistonPlanOp_8","taxc-tctb-opplugin"));
                            //计提维度不是业务维度，不可填写业务维度
                        }else if((StringUtils.isBlank(provisiondimension) || !provisiondimension.contains("businessdimension")) && businessdimension != null && businessdimension.size() > 0){
                            addErrorMessage(dataEntity,ResManager.loadKDString("计提维度未选择业务维度时，业务维度不可填写","ProvistonPlanOp_9","taxc-tctb-opplugin"));
                        }
                    }
                }
            }
        });
    }
}
