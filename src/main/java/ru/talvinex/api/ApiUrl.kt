/*
 * Declares the endpoint addresses the API layer reads, each as a read-only string.
 */
package ru.talvinex.api

interface ApiUrl {
    val configUrl: String
    val liveUrl: String
    val lineUrl: String
    val fvlUrl: String
    val apiUrl: String
    val authUrl: String
    val pushUrl: String
    val bannerUrl: String
    val videoUrl: String
    val imgVideoTokenUrl: String
}
