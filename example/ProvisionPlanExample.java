/* The start: does the host platform's part for ProvistonPlanOp on a JSON file and prints each record's messages. */
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctb.opplugin.baseinfo.plan.ProvistonPlanOp;

public class ProvisionPlanExample {
    public static void main(String[] args) throws Exception {
        // args[0] is the input path; the file needs store and records, and variables is optional.
        JsonObject input = JsonParser.parseString(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8)).getAsJsonObject();
        // UTF-8 with auto-flush on stdout, so non-ASCII messages print the same whatever the
        // platform charset is.
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        List<List<String>> messages = run(input, out);
        for (int i = 0; i < messages.size(); i++) {
            // Index i pairs the messages with the same input record because run keeps record
            // order; a record without number fails here.
            String number = input.getAsJsonArray("records").get(i).getAsJsonObject().get("number").getAsString();
            (messages.get(i).isEmpty() ? List.of("ok") : messages.get(i)).forEach(message -> out.println(number + ": " + message));
        }
    }

    /** Fills the store, prints the plug-in's field keys and returns each record's messages in input order. */
    public static List<List<String>> run(JsonObject input, PrintStream out) {
        Map<String, List<DynamicObject>> store = new HashMap<>();
        input.getAsJsonObject("store").entrySet().forEach(e -> store.put(e.getKey(), toCollection(e.getValue().getAsJsonArray())));
        // Replaces the helper's static store, so every load during this run sees only this input.
        BusinessDataServiceHelper.setStore(store);

        ProvistonPlanOp op = new ProvistonPlanOp();
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        op.onPreparePropertys(prepare);
        out.println("fields: " + String.join(",", prepare.getFieldKeys()));

        OperateOption option = new OperateOption();
        // Every variable value is read with getAsString, so an object or array value throws.
        if (input.has("variables")) {
            input.getAsJsonObject("variables").entrySet().forEach(e -> option.getVariables().put(e.getKey(), e.getValue().getAsString()));
        }
        // The same ExtendedDataEntity instances go to every validator and are later the keys for
        // reading their messages back, so they must not be rebuilt between validation and
        // collection.
        ExtendedDataEntity[] entities = toCollection(input.getAsJsonArray("records")).stream()
                .map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        AddValidatorsEventArgs add = new AddValidatorsEventArgs();
        op.onAddValidators(add);
        // Each validator is initialized and then validated once, in the order onAddValidators
        // added them.
        for (AbstractValidator validator : add.getValidators()) {
            validator.initialize(entities, option);
            validator.validate();
        }
        // For each entity, the messages of all validators are joined in validator order; an entity
        // with none gets an empty list, which main prints as ok.
        return Stream.of(entities).map(entity -> add.getValidators().stream()
                .flatMap(validator -> validator.getErrorMessages(entity).stream()).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    /**
     * Every element must be a JSON object, otherwise the cast throws ClassCastException.
     */
    private static DynamicObjectCollection toCollection(JsonArray array) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        array.forEach(element -> collection.add((DynamicObject) toValue(element)));
        return collection;
    }

    /**
     * Maps recursively: objects to DynamicObject, arrays to collections, booleans as they are,
     * whole numbers to Long, yyyy-MM-dd text to Date and other text to String; a JSON null throws
     * in getAsJsonPrimitive.
     */
    private static Object toValue(JsonElement element) {
        if (element.isJsonObject()) {
            DynamicObject record = new DynamicObject();
            element.getAsJsonObject().entrySet().forEach(e -> record.set(e.getKey(), toValue(e.getValue())));
            return record;
        }
        if (element.isJsonArray()) {
            return toCollection(element.getAsJsonArray());
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        String text = primitive.getAsString();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            // A fractional number such as 1.5 throws NumberFormatException.
            return Long.valueOf(text);
        }
        // Only the shape is checked, so 2024-13-01 matches and LocalDate.parse then throws.
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            // Midnight in the JVM default zone, the same zone Calendar.getInstance uses in
            // DateUtils, so DateUtils reads back the day as written.
            return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        return text;
    }
}
