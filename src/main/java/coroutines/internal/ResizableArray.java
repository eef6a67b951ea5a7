/*
 * An array of atomic slots that grows on a write past its end. Reads past the end return null
 * instead of throwing. The current array sits in a volatile field, and growth publishes a fully
 * filled copy.
 */
package coroutines.internal;


import java.util.concurrent.atomic.AtomicReferenceArray;

public final class ResizableArray {
    private volatile AtomicReferenceArray<Object> array;

    public ResizableArray(int size) {
        this.array = new AtomicReferenceArray<>(size);
    }

    public final int size() {
        return this.array.length();
    }

    public final Object get(int index) {
        AtomicReferenceArray<Object> current = this.array;
        // An index at or past the current length reads as null, the same as an empty slot.
        if (index < current.length()) {
            return current.get(index);
        }
        return null;
    }

    public final void set(int index, Object obj) {
        AtomicReferenceArray<Object> current = this.array;
        int length = current.length();
        if (index < length) {
            current.set(index, obj);
            return;
        }
        // The array doubles, or grows just enough for the index when doubling is too small. With
        // length 4, index 5 gives 8 and index 9 gives 10; with length 0, index 0 gives 1.
        int newSize = Math.max(index + 1, length * 2);
        AtomicReferenceArray<Object> newArray = new AtomicReferenceArray<>(newSize);
        for (int i = 0; i < length; i++) {
            newArray.set(i, current.get(i));
        }
        newArray.set(index, obj);
        // The old slots are copied before the new array is stored, so a reader never sees a new
        // array with missing entries.
        this.array = newArray;
    }
}
