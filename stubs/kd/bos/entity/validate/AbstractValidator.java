/* Stand-in for the host platform: base of validators. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private final Map<ExtendedDataEntity, List<String>> messages = new HashMap<>();

    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option) {
        this.dataEntities = dataEntities;
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        messages.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    public List<String> getErrorMessages(ExtendedDataEntity dataEntity) {
        return messages.getOrDefault(dataEntity, List.of());
    }

    public abstract void validate();
}
