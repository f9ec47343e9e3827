/*
 * Kinds of data a statistics tab consumes; LSSRContentInfo gives each tab one.
 */
package ru.talvinex.srstatistic

enum class LSSRDataType {
    LineupData, StatisticData, MatchData, TournamentData, Video
}
