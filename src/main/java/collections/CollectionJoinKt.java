/*
 * Joins a list into text: elements divided by a separator, wrapped in a prefix and postfix,
 * optionally cut off after limit elements with a truncation marker, and optionally mapped by a
 * transform. The mask overload fills in defaults and calls the seven-argument overload. That
 * overload builds into a new StringBuilder through joinListTo, which walks the list by index and
 * passes each kept element to appendElement. Anything thrown while appending is rethrown unchanged
 * through sneakyThrow.
 */
package collections;

import functions.ElementTransform;

import java.io.IOException;
import java.util.List;

public abstract class CollectionJoinKt {
    /**
     * With a transform, its result is cast to CharSequence, and any other type throws
     * ClassCastException. Without one, text and null go in directly, a Character as a single char,
     * and anything else through String.valueOf.
     */
    private static final void appendElement(Appendable appendable, Object element, ElementTransform transform) throws IOException {
        if (transform != null) {
            appendable.append((CharSequence)transform.invoke(element));
        } else {
            if (element == null || element instanceof CharSequence) {
                // Appendable writes the four characters null for a null sequence, so a null
                // element prints as null.
                appendable.append((CharSequence)element);
                return;
            }

            if (element instanceof Character) {
                appendable.append(((Character)element).charValue());
                return;
            }

            appendable.append(String.valueOf(element));
        }

    }

    static private Appendable joinListTo(List list, Appendable buffer, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, ElementTransform transform) {
        try {
            buffer.append(prefix);
            int count = 0;
            int size = list.size();

            for (int index = 0; index < size; ++index) {
                Object element = list.get(index);
                // The separator is written before the limit check, and a negative limit keeps
                // every element. Example: limit 2 on [a, b, c] writes a, b and a separator, breaks
                // on the third element, then adds the marker, giving "a, b, ..." with the
                // defaults.
                ++count;
                if (count > 1) {
                    buffer.append(separator);
                }

                if (limit >= 0 && count > limit) {
                    break;
                }

                appendElement(buffer, element, transform);
            }

            if (limit >= 0 && count > limit) {
                buffer.append(truncated);
            }

            buffer.append(postfix);
            return buffer;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final String joinToString(List list, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, ElementTransform transform) {
        return joinListTo(list, new StringBuilder(), separator, prefix, postfix, limit, truncated, transform).toString();
    }

    // Fills in the defaults for every argument whose bit is set in the mask.
    public static String joinToString(List list, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, ElementTransform transform, int mask, Object unused) {
        // Example: mask 62 sets the bits 2 through 32, so only the caller's separator is kept; the
        // limit default of -1 means no limit.
        if ((mask & 1) != 0) {
            separator = ", ";
        }

        if ((mask & 2) != 0) {
            prefix = "";
        }

        if ((mask & 4) != 0) {
            postfix = "";
        }

        if ((mask & 8) != 0) {
            limit = -1;
        }

        if ((mask & 16) != 0) {
            truncated = "...";
        }

        if ((mask & 32) != 0) {
            transform = null;
        }

        return joinToString(list, separator, prefix, postfix, limit, truncated, transform);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at run time and the original Throwable is thrown
        // as it is; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
