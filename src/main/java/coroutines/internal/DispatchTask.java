/*
 * Declares an abstract concurrent node, marked NotCompleted, whose subclasses implement dispatch
 * with an index, cause and context.
 */
package coroutines.internal;

import continuations.CoroutineContext;
import coroutines.NotCompleted;

public abstract class DispatchTask extends ConcurrentNode implements NotCompleted {

    public abstract void dispatch(int index, Throwable cause, CoroutineContext context);
}
