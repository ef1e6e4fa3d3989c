/*
 * Drives ProvistonPlanOp through ProvisionPlanExample.run. Each call builds one input from the
 * fixed STORE, a stored-plan list, option variables and records derived from PLAN, then compares
 * the message lists per record in record order. Gson's lenient parsing accepts the unquoted keys
 * and single quotes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Inputs are lenient JSON. */
class ProvistonPlanOpTest {
    /**
     * Tax system 2 is disabled and 3 has no country; types 7 and 1 are enabled under system 1, 8
     * is disabled, and 9 belongs to system 3; areas 100 and 101 carry group ids 10 and 11 in
     * countries 86 and 33.
     */
    private static final String STORE = """
            bastax_taxationsys: [{id: 1, name: 'CN', enable: '1', countryid: {id: 86}},
                {id: 2, name: 'Old', enable: '0', countryid: {id: 86}}, {id: 3, enable: '1'}],
            bastax_taxtype: [{id: 7, enable: '1', taxsystem: {id: 1}}, {id: 1, enable: '1', taxsystem: {id: 1}},
                {id: 8, enable: '0', taxsystem: {id: 1}}, {id: 9, enable: '1', taxsystem: {id: 3}}],
            bastax_taxarea: [{id: 100, country: {id: 86}, group: {id: 10}}, {id: 101, country: {id: 33}, group: {id: 11}}]
            """;
    /**
     * Enabled and open-ended from 2024-01-01, with type 7 under system 1 and taxarea id 10; on the
     * bare STORE it yields no messages.
     */
    private static final String PLAN = """
            {id: 1, number: 'P1', enable: '1', taxsystem: {id: 1, name: 'CN'}, taxarea: {id: 10},
             taxtype: {id: 7, number: '007'}, startdate: '2024-01-01'}""";
    /**
     * Field overrides, not an object: through plan() the stored plan keeps PLAN's system, area,
     * type and enable, so its key matches PLAN and it spans 2023-01-01 to 2024-06-30.
     */
    private static final String STORED = "id: 9, number: 'S1', startdate: '2023-01-01', enddate: '2024-06-30'";
    private static final String DUPLICATE = "当前有效期内，该税种已存在可用的计提方案。";

    /** PLAN with the given fields replaced. */
    private static String plan(String fields) {
        // Parsed anew on each call so the constant stays untouched; add replaces keys that are
        // already present.
        JsonObject plan = JsonParser.parseString(PLAN).getAsJsonObject();
        JsonParser.parseString("{" + fields + "}").getAsJsonObject().entrySet().forEach(e -> plan.add(e.getKey(), e.getValue()));
        return plan.toString();
    }

    private static List<List<String>> run(String storedPlan, String variables, String... records) {
        String json = "{store: {" + STORE + ", itp_proviston_plan: [" + storedPlan + "]}, variables: {" + variables
                + "}, records: [" + String.join(",", records) + "]}";
        return ProvisionPlanExample.run(JsonParser.parseString(json).getAsJsonObject(), new PrintStream(new ByteArrayOutputStream()));
    }

    /** On a store without plans. */
    private static List<String> check(String fields) {
        return run("", "", plan(fields)).get(0);
    }

    @Test
    void preparesTheFieldsTheValidatorsRead() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProvisionPlanExample.run(JsonParser.parseString("{store: {}, records: []}").getAsJsonObject(), new PrintStream(out, true, StandardCharsets.UTF_8));
        // trim drops println's line end; the order of the keys is asserted too.
        assertEquals("fields: taxsystem.countryid,systemset,enable,startdate,enddate", out.toString(StandardCharsets.UTF_8).trim());
    }

    @Test
    void checksTaxSystemAreaAndType() {
        // Only the tax-system message is expected, though the start date is mid-month.
        assertEquals(List.of("不存在可用的税收制度:Old"), check("taxsystem: {id: 2, name: 'Old'}, startdate: '2024-01-15'"));
        assertEquals(List.of("不存在可用的税收辖区:Paris"), check("taxarea: {id: 11, name: 'Paris'}, startdate: '2024-01-15'"));
        // System 3 has no country, area 12 is in no store record and type 9 belongs to system 3,
        // yet no message is expected.
        assertEquals(List.of(), check("taxsystem: {id: 3}, taxarea: {id: 12}, taxtype: {id: 9}"));
        // Type 9 exists and is enabled, but under system 3, not CN.
        assertEquals(List.of("税收制度CN下不存在可用的税种Stamp"), check("taxtype: {id: 9, name: 'Stamp'}"));
        assertEquals(List.of("税收制度CN下不存在可用的税种Land"), check("taxtype: {id: 8, name: 'Land'}"));
    }

    @Test
    void checksMonthAlignedDates() {
        assertEquals(List.of("有效期起需为月初1号。"), check("startdate: '2024-01-15'"));
        // 2024 is a leap year, so February ends on the 29th.
        assertEquals(List.of("有效期止需为月末最后1天。"), check("enddate: '2024-02-28'"));
        assertEquals(List.of("有效期起不能大于有效期止。"), check("startdate: '2024-03-01', enddate: '2024-02-29'"));
        assertEquals(List.of(), check("enddate: '2024-02-29'"));
    }

    @Test
    void rejectsOverlapWithStoredEnabledPlan() {
        String stored = plan(STORED);
        // PLAN starts 2024-01-01 with no end, inside the stored range of 2023-01-01 to 2024-06-30.
        assertEquals(List.of(List.of(DUPLICATE)), run(stored, "", PLAN));
        // The stored plan has the same id as the record, so it counts as the record itself.
        assertEquals(List.of(List.of()), run(plan(STORED + ", id: 1"), "", PLAN));
        assertEquals(List.of(List.of()), run(plan(STORED + ", enable: '0'"), "", PLAN));
        // Starting the day after the stored end removes the overlap.
        assertEquals(List.of(List.of()), run(stored, "", plan("startdate: '2024-07-01'")));
        assertEquals(List.of(List.of()), run(stored, "", plan("enable: '0'")));
    }

    @Test
    void rejectsOverlapWithinTheBatchOnTheSecondRecord() {
        String second = "id: 2, number: 'P2', startdate: '2024-06-01'";
        // Both records are open-ended and overlap from 2024-06-01; only the later record gets the
        // message.
        assertEquals(List.of(List.of(), List.of(DUPLICATE)), run("", "", PLAN, plan(second)));
        assertEquals(List.of(List.of(), List.of()), run("", "", plan("enddate: '2024-05-31'"), plan(second)));
        assertEquals(List.of(List.of(), List.of()), run("", "", PLAN, plan(second + ", enable: '0'")));
    }

    @Test
    void blocksOverrideImportOfPresetPlans() {
        // Type 1 with dimensioned provision: under importtype 'new' this alone draws a message in
        // checksDimensionFieldsOnImport, but here, with no variables, none is expected.
        String dimensioned = plan("taxtype: {id: 1, number: '001'}, isdimprovision: true");
        // A disabled stored plan with the record's number P1 and systemset '1'.
        String preset = plan(STORED + ", number: 'P1', enable: '0', systemset: '1'");
        assertEquals(List.of(List.of("系统预设的数据不允许修改")), run(preset, "importtype: 'override'", dimensioned));
        assertEquals(List.of(List.of()), run(preset, "", dimensioned));
    }

    @Test
    void checksDimensionFieldsOnImport() {
        // Each row holds fields and the expected message, with null meaning no message; every row
        // runs with importtype 'new' on an empty plan list.
        String[][] cases = { // fields, message
            {"taxtype: {id: 1, number: '001'}, isdimprovision: true", "仅房产税、印花税、城镇土地使用税支持录入分维度计提、计提维度、业务维度字段"},
            {"isdimprovision: true", "分维度计提为是时，计提维度必填"},
            {"provisiondimension: 'org'", "分维度计提不为是时，计提维度和业务维度不可填写"},
            {"isdimprovision: true, provisiondimension: 'businessdimension'", "计提维度选择业务维度时，业务维度必填"},
            {"isdimprovision: true, provisiondimension: 'org', businessdimension: [{id: 1}]", "计提维度未选择业务维度时，业务维度不可填写"},
            {"isdimprovision: true, provisiondimension: 'businessdimension', businessdimension: [{id: 1}]", null},
        };
        for (String[] c : cases) {
            List<String> expected = c[1] == null ? List.of() : List.of(c[1]);
            assertEquals(List.of(expected), run("", "importtype: 'new'", plan(c[0])), c[0]);
        }
    }
}
