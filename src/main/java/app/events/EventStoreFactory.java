/*
 * Supplies an EventStore by taking context, job scheduler, schema manager and module from their
 * providers on each get and passing them to EventStoreModule.provideEventStore. The static
 * provideEventStore wrapper checks the module's result for null before returning it, so a null
 * store is caught here rather than at its first use. create is a static shorthand for the
 * constructor.
 */
package app.events;

import app.inject.Factory;

import app.inject.Preconditions;

import app.persistence.EventStore;

import app.persistence.SchemaManager;

import app.jobs.JobScheduler;

import app.modules.ApplicationModule;

import android.content.Context;

import app.provider.Provider;

@SuppressWarnings("all")
public final class EventStoreFactory implements Factory<EventStore> {
  private final Provider<Context> contextProvider;

  /**
   * Holds the JobScheduler provider despite the name clockProvider; its value is passed as the
   * clock argument.
   */
  private final Provider<JobScheduler> clockProvider;

  private final Provider<SchemaManager> schemaManagerProvider;

  private final Provider<ApplicationModule> moduleProvider;

  public EventStoreFactory(
      Provider<Context> contextProvider,
      Provider<JobScheduler> clockProvider,
      Provider<SchemaManager> schemaManagerProvider,
      Provider<ApplicationModule> moduleProvider) {
    this.contextProvider = contextProvider;
    this.clockProvider = clockProvider;
    this.schemaManagerProvider = schemaManagerProvider;
    this.moduleProvider = moduleProvider;
  }

  @Override
  public EventStore get() {
    // Each call builds a store from fresh provider values; no instance is kept here.
    return provideEventStore(
        contextProvider.get(),
        clockProvider.get(),
        schemaManagerProvider.get(),
        moduleProvider.get());
  }

  public static EventStoreFactory create(
      Provider<Context> contextProvider,
      Provider<JobScheduler> clockProvider,
      Provider<SchemaManager> schemaManagerProvider,
      Provider<ApplicationModule> moduleProvider) {
    return new EventStoreFactory(
        contextProvider, clockProvider, schemaManagerProvider, moduleProvider);
  }

  public static EventStore provideEventStore(
      Context context, JobScheduler clock, SchemaManager schemaManager, ApplicationModule module) {
    // The module's result is handed to checkNotNull with this message.
    return Preconditions.checkNotNull(
        EventStoreModule.provideEventStore(context, clock, schemaManager, module),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
