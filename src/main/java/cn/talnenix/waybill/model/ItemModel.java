package cn.talnenix.waybill.model;

/**
 * A named value, such as a map app's name and its package.
 */
public class ItemModel<T> {
    private String name;
    private T value;

    public ItemModel(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }
}
