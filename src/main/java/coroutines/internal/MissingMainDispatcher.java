/*
 * An abstract main dispatcher that also implements Delay; isMissingDispatcher tests for this type.
 */
package coroutines.internal;

import coroutines.Delay;
import coroutines.MainDispatcher;

abstract class MissingMainDispatcher extends MainDispatcher implements Delay {
}
