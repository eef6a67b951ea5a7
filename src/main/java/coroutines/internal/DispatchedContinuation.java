/*
 * Wraps a delegate continuation in a scoped coroutine and hands the coroutine's result back to
 * that delegate. A resume passes the recovered result straight to the delegate. Completion passes
 * it through the intercepted delegate using ContinuationResumer.resumeCancellable. getCallerFrame
 * exposes the delegate as the caller frame only when it is itself a CoroutineStackFrame.
 */
package coroutines.internal;

import continuations.Continuation;
import continuations.CoroutineContext;
import coroutines.AbstractCoroutine;
import coroutines.CompletionState;
import intrinsics.Intrinsics;
import stackframes.CoroutineStackFrame;

public class DispatchedContinuation extends AbstractCoroutine implements CoroutineStackFrame {
    public final Continuation delegate;

    public DispatchedContinuation(CoroutineContext context, Continuation delegate) {
        super(context, true, true);
        this.delegate = delegate;
    }

    @Override
    protected final boolean isScopedCoroutine() {
        return true;
    }

    @Override
    public final CoroutineStackFrame getCallerFrame() {
        if (delegate instanceof CoroutineStackFrame) {
            return (CoroutineStackFrame) delegate;
        }
        return null;
    }

    @Override
    protected void afterResume(Object obj) {
        // The result is resumed directly on the delegate, not through its interceptor.
        delegate.resumeWith(CompletionState.recoverResult(obj, delegate));
    }

    @Override
    protected void afterCompletion(Object obj) {
        // Unlike afterResume, this goes through Intrinsics.intercepted, so the delegate resumes by
        // way of its intercepted continuation.
        ContinuationResumer.resumeCancellable(Intrinsics.intercepted(this.delegate), CompletionState.recoverResult(obj, this.delegate), null, 2, null);
    }
}
