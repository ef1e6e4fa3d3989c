package kd.taxc.bdtaxr.common.dto;

/** The result of a tax module service call. */
public class TaxResult<T> {
    private final T data;

    public TaxResult(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
