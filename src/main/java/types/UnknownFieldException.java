/*
 * Exception for a field index that isn't recognised; the int constructor puts the index in the
 * message.
 */
package types;

public final class UnknownFieldException extends ProtoException {
    public UnknownFieldException(int index) {
        this("An unknown field for index " + index);
    }

    public UnknownFieldException(String detailMessage) {
        super(detailMessage);
    }
}
