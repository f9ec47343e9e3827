/*
 * Turns a tennis score into display text: when either side's number exceeds 40, the higher side
 * shows "A", and otherwise both raw strings pass through. A null side counts as 0.
 */
package ru.talvinex.utils.score

import ru.talvinex.api.model.line.Score
import ru.talvinex.ui.common.view.LSScoreListView

class TennisScoreDisplayStrategy: LSScoreListView.ScoreDisplayStrategy {
    override fun prepareScore(score: Score): Pair<String, String> {
        var scoreTeam1 = score.scoreTeam1
        var scoreTeam2 = score.scoreTeam2

        val team1Score = if (score.scoreTeam1 != null ) Integer.parseInt(score.scoreTeam1) else 0
        val team2Score = if (score.scoreTeam2 != null ) Integer.parseInt(score.scoreTeam2) else 0

        if (team1Score > 40 || team2Score > 40) {
            // On a tie above 40 the else branch gives "A" to the second team, and 50 against 40
            // shows "A" and "40".
            if (team1Score > team2Score) scoreTeam1 = "A"
            else scoreTeam2 = "A"
        }

        return Pair(scoreTeam1, scoreTeam2)
    }
}
