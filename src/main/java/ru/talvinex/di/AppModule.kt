/*
 * Supplies the application-level bindings from the LSApplication instance passed to its
 * constructor; all three are @Singleton, so each one is created once per AppComponent.
 */
package ru.talvinex.di

import android.content.Context
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import ru.talvinex.LSApplication
import ru.talvinex.controller.configaration.GlobalConfiguration
import ru.talvinex.srstatistic.LSSRStatistics

@Module
class AppModule(private val app: LSApplication) {

    @Singleton
    @Provides
    fun provideApplicationContext(): Context = app

    @Singleton
    @Provides
    fun provideStatistics(): LSSRStatistics = LSSRStatistics()

    /**
     * The configuration object is read from the application once and then cached, so later changes
     * to app.configuration are not seen here.
     */
    @Singleton
    @Provides
    fun provideConfiguration(): GlobalConfiguration = app.configuration
}
