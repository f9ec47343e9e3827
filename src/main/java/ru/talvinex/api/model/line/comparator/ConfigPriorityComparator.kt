/*
 * Orders Ttl items so that ids listed in the configured map come before anything else, then by
 * each item's own priority and title; a null map skips straight to the priority step.
 */
package ru.talvinex.api.model.line.comparator

import android.util.SparseIntArray
import ru.talvinex.api.model.Ttl

/**
 * Элементы, чей id есть в priority, идут первыми в порядке индексов,
 * остальные — по убыванию priority, затем по названию
 */
class ConfigPriorityComparator<T: Ttl>(val priority: SparseIntArray?) : Comparator<T> {
    override fun compare(lhs: T?, rhs: T?): Int {

        if (lhs == null || rhs == null) {
            return 0
        }

        if (priority != null) {
            // Map values are positions, and -1 marks an unlisted id: with {7→0, 3→1}, comparing id
            // 3 with id 7 gives 1, so 7 sorts first.
            val idxLhs = priority.get(lhs.id.toInt(), -1)
            val idxRhs = priority.get(rhs.id.toInt(), -1)

            if (idxLhs != -1 && idxRhs != -1) {
                return idxLhs.compareTo(idxRhs)
            }
            if (idxLhs != -1) {
                return -1
            }
            if (idxRhs != -1) {
                return 1
            }
        }

        if (lhs.priority == rhs.priority) {
            return rhs.title?.let { lhs.title?.compareTo(it) ?: 0 } ?: 0
        }

        // Equal priorities were handled above, so here a higher lhs priority returns -1 and sorts
        // earlier.
        return if (lhs.priority <= rhs.priority) 1 else -1
    }
}
