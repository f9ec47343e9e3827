/*
 * Lets a fragment fetch the emblem cache and cart from its host.
 */
package ru.talvinex.ui.base

import ru.talvinex.cart.LSCartManagerBase
import ru.talvinex.srstatistic.LSEmblemCache

interface BaseContent {

    fun getEmblemCache(): LSEmblemCache?

    fun getCartManager(): LSCartManagerBase?

}
