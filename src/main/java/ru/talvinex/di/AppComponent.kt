/*
 * Dagger root component with application-wide singletons, built from NetworkModule and AppModule;
 * it injects the event and player presenters and exposes Context and statistics to callers.
 */
package ru.talvinex.di

import android.content.Context
import dagger.Component
import javax.inject.Singleton
import ru.talvinex.di.account.AccountComponent
import ru.talvinex.di.account.AccountModule
import ru.talvinex.srstatistic.LSSRStatistics
import ru.talvinex.ui.event.EventPresenterImpl
import ru.talvinex.ui.player.PlayerPresenter

@Singleton
@Component(modules = [(NetworkModule::class), (AppModule::class)])
interface AppComponent {
    /**
     * Creates a child AccountComponent that can also use every binding of this component, such as
     * Context and GlobalConfiguration.
     */
    fun plus(module: AccountModule): AccountComponent

    fun inject(presenter: EventPresenterImpl)
    fun inject(presenter: PlayerPresenter)

    fun getContext(): Context
    fun getStatistics(): LSSRStatistics
}
