/*
 * Finds the main dispatcher once, when the class is initialized, from MainDispatcherFactory
 * services found by ServiceLoader. The factory with the highest loadPriority builds the dispatcher
 * from the full list of factories. If no factory is found, or creation yields null or throws, the
 * error handling in MainDispatchers throws, so a failure surfaces as an error thrown from class
 * initialization.
 */
package coroutines.internal;

import coroutines.MainDispatcher;
import sequences.Sequences;

import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

public final class MainDispatcherLoader {

    public static final MainDispatcherLoader instance = new MainDispatcherLoader();

    public static final MainDispatcher dispatcher;

    private MainDispatcherLoader() {
    }

    static {
        SystemProps.systemProp("kotlinx.coroutines.fast.service.loader", true);
        // instance is declared above this block, so it is already set when loadMainDispatcher runs
        // here.
        dispatcher = instance.loadMainDispatcher();
    }

    private final MainDispatcher loadMainDispatcher() {
        try {
            List factories = Sequences.toMutableList(Sequences.asSequence(ServiceLoader.load(MainDispatcherFactory.class, MainDispatcherFactory.class.getClassLoader()).iterator()));
            Iterator it = factories.iterator();
            Object chosen;
            // Pick the factory with the highest load priority
            if (!it.hasNext()) {
                chosen = null;
            } else {
                chosen = it.next();
                // The comparison is strict, so among equal priorities the earliest factory in
                // service order wins. For example, priorities 1, 3, 3 pick the second factory.
                if (it.hasNext()) {
                    int priority = ((MainDispatcherFactory) chosen).loadPriority();
                    do {
                        Object next = it.next();
                        int nextPriority = ((MainDispatcherFactory) next).loadPriority();
                        if (priority < nextPriority) {
                            chosen = next;
                            priority = nextPriority;
                        }
                    } while (it.hasNext());
                }
            }
            MainDispatcherFactory factory = (MainDispatcherFactory) chosen;
            if (factory != null) {
                MainDispatcher mainDispatcher = MainDispatchers.createDispatcher(factory, factories);
                if (mainDispatcher != null) {
                    return mainDispatcher;
                }
            }
            // Mask 3 drops both arguments, so this throws an IllegalStateException. The catch
            // below catches it and rethrows the same exception unchanged.
            MainDispatchers.handleMissingDispatcherDefault(null, null, 3, null);
        } catch (Throwable cause) {
            // Mask 2 keeps the cause, which is rethrown as is.
            MainDispatchers.handleMissingDispatcherDefault(cause, null, 2, null);
        }
        return null;
    }
}
