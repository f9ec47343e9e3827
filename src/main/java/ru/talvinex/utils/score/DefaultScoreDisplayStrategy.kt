/*
 * Shows a score as it is: the two team values go into the pair unchanged, first team first.
 */
package ru.talvinex.utils.score

import ru.talvinex.api.model.line.Score
import ru.talvinex.ui.common.view.LSScoreListView

class DefaultScoreDisplayStrategy : LSScoreListView.ScoreDisplayStrategy {
    override fun prepareScore(score: Score): Pair<String, String> = Pair(score.scoreTeam1, score.scoreTeam2)
}
