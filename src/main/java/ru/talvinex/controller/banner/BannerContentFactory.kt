/*
 * Defines how a caller requests banner content, given a context and an optional listener.
 */
package ru.talvinex.controller.banner

import android.content.Context

interface BannerContentFactory {

    fun requestBannerContent(context: Context, listener: BannerContentFactoryResponse?)
}
