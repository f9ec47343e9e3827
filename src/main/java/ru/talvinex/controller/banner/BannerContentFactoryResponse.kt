/*
 * Callback for parsed banner data. The factory calls it only with non-null values.
 */
package ru.talvinex.controller.banner

import ru.talvinex.api.model.banner.BannerData

interface BannerContentFactoryResponse {

    fun onResponse(content: BannerData?)
}
