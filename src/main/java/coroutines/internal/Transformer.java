/*
 * An abstract object-to-object transform whose toString joins the simple class name and the hex
 * address of this with '@'.
 */
package coroutines.internal;

import coroutines.DebugStrings;

public abstract class Transformer {
    public abstract Object transform(Object obj);

    public String toString() {
        return DebugStrings.classSimpleName(this) + '@' + DebugStrings.hexAddress(this);
    }
}
