/*
 * Immutable holder for four strings: federal law, rules, license and about.
 */
package ru.talvinex.controller.configaration

data class RuComContentUrl(val federalLaw : String, val rules : String, val license : String, val about : String)
