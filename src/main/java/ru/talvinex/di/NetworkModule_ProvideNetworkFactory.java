/*
 * Provides Api through NetworkModule. Each get calls provideNetwork and throws a
 * NullPointerException on null; whether the instance is reused depends on the component holding
 * this factory.
 */
package ru.talvinex.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.talvinex.api.Api;

public final class NetworkModule_ProvideNetworkFactory implements Factory<Api> {
  private final NetworkModule module;

  public NetworkModule_ProvideNetworkFactory(NetworkModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Api get() {
    return Preconditions.checkNotNull(
        module.provideNetwork(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Api> create(NetworkModule module) {
    return new NetworkModule_ProvideNetworkFactory(module);
  }
}
