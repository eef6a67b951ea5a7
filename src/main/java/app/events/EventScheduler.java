/*
 * Accepts events for a named transport backend and hands them off asynchronously: send queues work
 * on the executor, which looks up the backend, lets it decorate the payload, then queues
 * persistence on the work scheduler. The persistence step asks the job scheduler to schedule the
 * event and then records it in the event store. The callback hears only the outcome of lookup and
 * queuing, so a null result means the work was queued, not that the event was stored.
 */
package app.events;

import app.transport.EventPayload;
import app.transport.TransportContext;
import app.transport.TransportRuntime;

import app.backends.BackendRegistry;
import app.backends.TransportBackend;

import app.persistence.EventStore;

import app.jobs.JobScheduler;

import app.work.WorkScheduler;

import app.callbacks.Callback;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class EventScheduler  implements EventSender {

  /**
   * The logger is named after TransportRuntime, so warnings from this class appear under that
   * logger name.
   */
  private static final Logger logger = Logger.getLogger(TransportRuntime.class.getName());

  private final Executor executor;
  private final BackendRegistry backendRegistry;
  private final EventStore eventStore;
  private final JobScheduler jobScheduler;

  private final WorkScheduler workScheduler;

  public EventScheduler(
      Executor executor,
      BackendRegistry backendRegistry,
      EventStore eventStore,
      JobScheduler jobScheduler,
      WorkScheduler workScheduler) {
    this.executor = executor;
    this.backendRegistry = backendRegistry;
    this.eventStore = eventStore;
    this.jobScheduler = jobScheduler;
    this.workScheduler = workScheduler;
  }

  /**
   * Runs later on the work scheduler, scheduling the job before writing to the store; the null
   * return only gives the lambda in scheduleEvent a value.
   */
  private Object persistEvent(final TransportContext transportContext, final EventPayload event) {
    jobScheduler.schedule(transportContext, event);
    eventStore.persist(transportContext, 1);
    return null;
  }

  /**
   * An unregistered backend name goes to the callback as an IllegalArgumentException and nothing
   * is queued. Exceptions from lookup, decoration or queuing go to the callback instead of
   * propagating, and if callback.onResult(null) itself throws, the catch calls the callback a
   * second time with that exception.
   */
  private void scheduleEvent(TransportContext transportContext, Callback callback, EventPayload event){
    try {
      TransportBackend backend = backendRegistry.get(transportContext.getBackendName());
      if (backend == null) {
        String message =
            String.format(
                "Transport backend '%s' is not registered", transportContext.getBackendName());
        logger.warning(message);
        callback.onResult(new IllegalArgumentException(message));
        return;
      }

      EventPayload newEvent = backend.decorate(event);
      workScheduler.schedule(()->persistEvent(transportContext, newEvent));
      callback.onResult(null);
    }catch (Exception ex){
      logger.warning("Error scheduling event " + ex.getMessage());
      callback.onResult(ex);
    }
  }

  @Override
  public void send( TransportContext transportContext,
      EventPayload event, Callback callback) {
    // Returns at once; lookup, decoration and the callback all run on the executor's thread.
    executor.execute(()->scheduleEvent(transportContext, callback, event));
  }
}
