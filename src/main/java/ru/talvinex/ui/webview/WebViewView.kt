package ru.talvinex.ui.webview

import ru.talvinex.ui.base.BaseView

/**
 * Display callbacks the presenter chooses among: inline content, a POST request, a plain URL or a
 * PDF.
 */
interface WebViewView : BaseView {

    fun showData(title: String?, data: String)

    fun showPostUrl(title: String?, url: String, postData: ByteArray)

    fun showUrl(title: String?, url: String)

    fun showPdf(title: String?, urlPdf: String)

}
