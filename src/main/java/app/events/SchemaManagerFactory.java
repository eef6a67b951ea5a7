/*
 * Provides a SchemaManager by taking the module from its provider on each get and passing it to
 * SchemaManagerModule.provideSchemaManager, whose result is checked for null before it is
 * returned; create is a static shorthand for the constructor.
 */
package app.events;

import app.inject.Factory;

import app.inject.Preconditions;

import app.persistence.SchemaManager;

import app.modules.ApplicationModule;

import app.provider.Provider;

@SuppressWarnings("all")
public final class SchemaManagerFactory implements Factory<SchemaManager> {
  private final Provider<ApplicationModule> moduleProvider;

  public SchemaManagerFactory(Provider<ApplicationModule> moduleProvider) {
    this.moduleProvider = moduleProvider;
  }

  @Override
  public SchemaManager get() {
    return provideSchemaManager(moduleProvider.get());
  }

  public static SchemaManagerFactory create(Provider<ApplicationModule> moduleProvider) {
    return new SchemaManagerFactory(moduleProvider);
  }

  public static SchemaManager provideSchemaManager(ApplicationModule module) {
    return Preconditions.checkNotNull(
        SchemaManagerModule.provideSchemaManager(module),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
