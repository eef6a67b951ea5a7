/*
 * Helpers for main dispatcher loading. createDispatcher runs a factory and sends any failure to
 * handleMissingDispatcher. That method always throws: an IllegalStateException when there is no
 * cause, or the cause itself, rethrown unchecked. isMissingDispatcher tests whether a dispatcher's
 * immediate form is a MissingMainDispatcher.
 */
package coroutines.internal;

import core.NothingValueException;
import coroutines.MainDispatcher;

import java.util.List;

public abstract class MainDispatchers {
    public static final boolean isMissingDispatcher(MainDispatcher dispatcher) {
        return dispatcher.getImmediate() instanceof MissingMainDispatcher;
    }

    public static final Void missingMainDispatcherError() {
        throw new IllegalStateException("Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'");
    }

    /**
     * A throwable from the factory never returns to the caller, since handleMissingDispatcher
     * always throws. A null from the factory is returned as is.
     */
    public static final MainDispatcher createDispatcher(MainDispatcherFactory mainDispatcherFactory, List list) {
        try {
            return mainDispatcherFactory.createDispatcher(list);
        } catch (Throwable cause) {
            return handleMissingDispatcher(cause, mainDispatcherFactory.hintOnError());
        }
    }

    static final MissingMainDispatcher handleMissingDispatcher(Throwable cause, String hint) {
        if (cause == null) {
            missingMainDispatcherError();
            throw new NothingValueException();
        }
        throw sneakyThrow(cause);
    }

    // Default-argument bridge: bit 1 drops the throwable, bit 2 drops the hint
    static MissingMainDispatcher handleMissingDispatcherDefault(Throwable cause, String hint, int mask, Object marker) {
        // For example, mask 3 passes null for both arguments, while mask 2 keeps the cause and
        // passes a null hint.
        return handleMissingDispatcher((mask & 1) != 0 ? null : cause, (mask & 2) != 0 ? null : hint);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
