/*
 * Builds EventScheduler instances from five providers in the style of a dependency-injection
 * factory. Each get asks every provider for a value and passes them through the static
 * newEventScheduler, so this factory caches no scheduler and each get builds a new one. create is
 * a static shorthand for the constructor. The order executor, registry, store, job scheduler, work
 * scheduler must match EventScheduler's constructor, since two of the parameters are schedulers of
 * different types and the rest are distinct types as well.
 */
package app.events;

import app.inject.Factory;

import app.persistence.EventStore;

import app.jobs.JobScheduler;

import app.work.WorkScheduler;

import app.backends.BackendRegistry;

import java.util.concurrent.Executor;

import app.provider.Provider;

@SuppressWarnings("all")
public final class EventSchedulerFactory implements Factory<EventScheduler> {
  private final Provider<Executor> executorProvider;

  private final Provider<BackendRegistry> backendRegistryProvider;

  private final Provider<EventStore> eventStoreProvider;

  private final Provider<JobScheduler> jobSchedulerProvider;

  private final Provider<WorkScheduler> workSchedulerProvider;

  public EventSchedulerFactory(
      Provider<Executor> executorProvider,
      Provider<BackendRegistry> backendRegistryProvider,
      Provider<EventStore> eventStoreProvider,
      Provider<JobScheduler> schedulerProvider,
      Provider<WorkScheduler> workSchedulerProvider) {
    this.executorProvider = executorProvider;
    this.backendRegistryProvider = backendRegistryProvider;
    this.eventStoreProvider = eventStoreProvider;
    // The constructor parameter is named schedulerProvider but fills jobSchedulerProvider, and
    // create and newEventScheduler use the same shorter name.
    this.jobSchedulerProvider = schedulerProvider;
    this.workSchedulerProvider = workSchedulerProvider;
  }

  @Override
  public EventScheduler get() {
    // Providers are called in argument order, so the executor provider is asked first and the work
    // scheduler provider last.
    return newEventScheduler(
        executorProvider.get(),
        backendRegistryProvider.get(),
        eventStoreProvider.get(),
        jobSchedulerProvider.get(),
        workSchedulerProvider.get());
  }

  public static EventSchedulerFactory create(
      Provider<Executor> executorProvider,
      Provider<BackendRegistry> backendRegistryProvider,
      Provider<EventStore> eventStoreProvider,
      Provider<JobScheduler> schedulerProvider,
      Provider<WorkScheduler> workSchedulerProvider) {
    return new EventSchedulerFactory(
        executorProvider,
        backendRegistryProvider,
        eventStoreProvider,
        schedulerProvider,
        workSchedulerProvider);
  }

  public static EventScheduler newEventScheduler (
      Executor executor,
      BackendRegistry backendRegistry,
      EventStore eventStore,
      JobScheduler scheduler,
      WorkScheduler workScheduler) {
    // Usable without a factory instance when the dependencies are already at hand.
    return new EventScheduler(executor, backendRegistry, eventStore, scheduler, workScheduler);
  }
}
