/*
 * Pairs any object with an int, both set only in the constructor.
 */
package sdk.util;

public class ValuePair {
    Object value;
    int number;

    public ValuePair(Object value, int number) {
        this.value = value;
        this.number = number;
    }

    public Object getValue() {
        return value;
    }

    public int getNumber() {
        return number;
    }
}
