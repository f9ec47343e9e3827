/*
 * Defines the tabs of the event statistics screen. Each constant ties together a fragment class, a
 * title, a tab icon and the kind of data that tab shows. The constructor turns the title resource
 * into text once, when the enum class is first initialized.
 */
package ru.talvinex.srstatistic

import android.support.annotation.DrawableRes
import android.support.annotation.StringRes

import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.ui.event.srevent.SRBaseFragment
import ru.talvinex.ui.event.srevent.SRStatisticsFragment
import ru.talvinex.ui.event.srevent.SRTeamLineUpFragment
import ru.talvinex.ui.event.srevent.SRTeamTableFragment
import ru.talvinex.ui.event.srevent.SRTranslationFragment
import ru.talvinex.ui.event.srevent.SRVideoFragment

enum class LSSRContentInfo {
    TranslationContent(SRTranslationFragment::class.java,
            R.string.sr_tab_translation,
            R.drawable.ic_tab_timeline,
            LSSRDataType.MatchData),
    StatisticsContent(SRStatisticsFragment::class.java,
            R.string.sr_tab_stat,
            R.drawable.ic_tab_statistics,
            LSSRDataType.StatisticData),
    TeamLineUpContent(SRTeamLineUpFragment::class.java,
            R.string.sr_tab_line_up,
            R.drawable.ic_tab_lineups,
            LSSRDataType.LineupData),
    TeamTableContent(SRTeamTableFragment::class.java,
            R.string.sr_tab_table,
            R.drawable.ic_tab_livetable,
            LSSRDataType.TournamentData),
    VideoContent(SRVideoFragment::class.java,
            R.string.sr_tab_video,
            R.drawable.ic_tab_video,
            LSSRDataType.Video);
    /**
     * The fragment class is stored rather than an instance, so callers create a new fragment per
     * tab from it.
     */
    val contentClass: Class<out SRBaseFragment>
    val contentTitle: String

    @DrawableRes
    val icon: Int
    val contentDataType: LSSRDataType

    private constructor(contentClass: Class<out SRBaseFragment>,
                        @StringRes aTitle: Int,
                        @DrawableRes aImage: Int,
                        attachedDataArray: LSSRDataType) {
        this.contentClass = contentClass
        this.contentDataType = attachedDataArray
        this.icon = aImage
        // The application singleton must already exist when any constant is first touched. The
        // title string is resolved once here and kept in a val, so a later locale change does not
        // update contentTitle.
        val context = LSApplication.getInstance()
        this.contentTitle = context.getString(aTitle)
    }
}
