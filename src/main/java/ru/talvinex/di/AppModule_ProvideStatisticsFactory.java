/*
 * Dagger factory that calls AppModule.provideStatistics on every get and turns a null result into
 * a NullPointerException with the given message. It does no caching of its own.
 */
package ru.talvinex.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.talvinex.srstatistic.LSSRStatistics;

public final class AppModule_ProvideStatisticsFactory implements Factory<LSSRStatistics> {
  private final AppModule module;

  public AppModule_ProvideStatisticsFactory(AppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public LSSRStatistics get() {
    return Preconditions.checkNotNull(
        module.provideStatistics(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * DaggerAppComponent wraps the returned factory in DoubleCheck, which is what makes statistics a
   * single shared instance.
   */
  public static Factory<LSSRStatistics> create(AppModule module) {
    return new AppModule_ProvideStatisticsFactory(module);
  }
}
