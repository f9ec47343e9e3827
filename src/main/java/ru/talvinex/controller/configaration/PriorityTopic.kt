/*
 * Pairs two Long-keyed tables of int-to-int maps, named live and line.
 */
package ru.talvinex.controller.configaration

import android.support.v4.util.LongSparseArray
import android.util.SparseIntArray

data class PriorityTopic(val live : LongSparseArray<SparseIntArray>, val line : LongSparseArray<SparseIntArray>)
