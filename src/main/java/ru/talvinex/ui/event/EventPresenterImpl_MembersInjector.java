/*
 * Fills the statistics and configuration fields of an EventPresenterImpl from two providers, as a
 * dagger MembersInjector. The providers are held from the constructor or the static create
 * factory. Each injectMembers call asks both providers for a value, statistics first, and assigns
 * them straight to the presenter's fields.
 */
package ru.talvinex.ui.event;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.talvinex.controller.configaration.GlobalConfiguration;
import ru.talvinex.srstatistic.LSSRStatistics;

public final class EventPresenterImpl_MembersInjector implements MembersInjector<EventPresenterImpl> {
  private final Provider<LSSRStatistics> statisticsProvider;

  private final Provider<GlobalConfiguration> configurationProvider;

  public EventPresenterImpl_MembersInjector(
      Provider<LSSRStatistics> statisticsProvider,
      Provider<GlobalConfiguration> configurationProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider
    // surfaces later, at injectMembers.
    assert statisticsProvider != null;
    this.statisticsProvider = statisticsProvider;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
  }

  public static MembersInjector<EventPresenterImpl> create(
      Provider<LSSRStatistics> statisticsProvider,
      Provider<GlobalConfiguration> configurationProvider) {
    return new EventPresenterImpl_MembersInjector(statisticsProvider, configurationProvider);
  }

  @Override
  public void injectMembers(EventPresenterImpl instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.statistics = statisticsProvider.get();
    instance.configuration = configurationProvider.get();
  }
}
