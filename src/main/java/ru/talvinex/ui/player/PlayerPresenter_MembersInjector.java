/*
 * Sets the statistics field of a PlayerPresenter, asking statisticsProvider for a value on each
 * injectMembers call. create is the factory form of the constructor. A null presenter is rejected
 * with a NullPointerException before the provider is consulted.
 */
package ru.talvinex.ui.player;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.talvinex.srstatistic.LSSRStatistics;

public final class PlayerPresenter_MembersInjector implements MembersInjector<PlayerPresenter> {
  private final Provider<LSSRStatistics> statisticsProvider;

  public PlayerPresenter_MembersInjector(Provider<LSSRStatistics> statisticsProvider) {
    assert statisticsProvider != null;
    this.statisticsProvider = statisticsProvider;
  }

  public static MembersInjector<PlayerPresenter> create(Provider<LSSRStatistics> statisticsProvider) {
    return new PlayerPresenter_MembersInjector(statisticsProvider);
  }

  @Override
  public void injectMembers(PlayerPresenter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.statistics = statisticsProvider.get();
  }
}
