/*
 * Binds Api to the shared instance from Api.getInstance, once per singleton component.
 */
package ru.talvinex.di

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import ru.talvinex.api.Api

@Module
class NetworkModule {

    @Singleton
    @Provides
    fun provideNetwork(): Api = Api.getInstance()
}
