/*
 * Orders events by ascending finBetDate; on equal dates, priority 1 goes ahead of any other value,
 * and matching priorities fall back to title.
 */
package ru.talvinex.api.model.line.comparator

import ru.talvinex.api.model.line.Event

class LineEventComparator : Comparator<Event> {
    override fun compare(lhs: Event?, rhs: Event?): Int {
        var compareResult = 0

        if (lhs == null || rhs == null) {
            return compareResult
        }

        val rhsDate = rhs.finBetDate
        // A missing date on either side makes the pair compare as equal, and the priority and
        // title checks are skipped.
        if (rhsDate != null) {
            compareResult = lhs.finBetDate?.compareTo(rhsDate) ?: 0
        } else {
            return compareResult
        }

        if (compareResult == 0) {
            if (lhs.priority == rhs.priority) {
                compareResult = lhs.title?.compareTo(rhs.title!!) ?: 0
            } else if (lhs.priority == 1L) {
                compareResult = -1
            } else if (rhs.priority == 1L) {
                compareResult = 1
            }
        }
        return compareResult
    }
}
