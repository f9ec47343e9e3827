/*
 * Bundles nine content link strings into one immutable value that is compared and copied field by
 * field.
 */
package ru.talvinex.controller.configaration.data

data class ContentUrl(
        val termsAndConditions: String,
        val bettingRules: String,
        val underAgeGambling: String,
        val bankingCards: String,
        val beeline: String,
        val mts: String,
        val megafon: String,
        val qiwi: String,
        val license: String
)
