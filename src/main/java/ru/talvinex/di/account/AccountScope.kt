package ru.talvinex.di.account

import javax.inject.Scope
import kotlin.reflect.KClass

/**
 * Bindings that live as long as the component named by value.
 */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class AccountScope(val value: KClass<*>)
