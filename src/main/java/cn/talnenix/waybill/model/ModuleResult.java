package cn.talnenix.waybill.model;

/**
 * Result handed back to a Weex page: whether the job worked, a message and optional data.
 */
public class ModuleResult<T> {
    private boolean success;
    private String msg;
    private T data;

    public ModuleResult(boolean success, String msg, T data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public ModuleResult(boolean success, String msg) {
        this(success, msg, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ModuleResult{success=" + success + ", msg='" + msg + "', data=" + data + "}";
    }
}
