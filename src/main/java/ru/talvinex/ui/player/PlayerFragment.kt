/*
 * Streams a live event's video in a VideoView and fills the views around it with match data that
 * the presenter sends back through the PlayerView callbacks. onViewCreated reads the URL and event
 * id that newInstance put in the arguments, starts preparing the stream and asks the presenter for
 * the event. showMatchData and showMatchStat look their views up on each call and do nothing once
 * the view is gone. The playback position is the shared state: onPause stores it,
 * onSaveInstanceState keeps it across recreation, and the prepared listener seeks back to it. The
 * error view's visibility also tells onResume not to start a failed stream.
 */
package ru.talvinex.ui.player

import ag.sportradar.android.sdk.models.SRMatch
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import ru.talvinex.R
import ru.talvinex.api.model.line.Event
import ru.talvinex.helper.LSCartManagerHelper
import ru.talvinex.helper.LSEventType
import ru.talvinex.ui.base.BaseFragment
import ru.talvinex.ui.common.view.LSPlayerBlockView
import ru.talvinex.ui.common.view.LSPlayerTimelineView

/**
 * Plays the stream of a live event and shows under it the event's teams and score, the match
 * timeline when statistics exist, and its markets, whose outcomes go to the Live coupon.
 */
class PlayerFragment : BaseFragment<PlayerPresenter>(), PlayerView {

    /**
     * Argument and saved-state keys: newInstance writes the first two and onViewCreated reads them
     * back; STATE_POSITION carries the position through recreation.
     */
    companion object {
        private const val ARG_ID = "arg_id"
        private const val ARG_URL = "arg_url"
        private const val STATE_POSITION = "state_position"

        /**
         * id is the nid of the live event, url the stream to play.
         */
        @JvmStatic
        fun newInstance(id: String?, url: String?): PlayerFragment {
            // Either value may be null: a null url ends in the error view, and a null id means no
            // match data is requested.
            val fragment = PlayerFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_ID, id)
                putString(ARG_URL, url)
            }
            return fragment
        }
    }

    /**
     * These references are set in onViewCreated and cleared in onDestroyView, so callbacks that
     * arrive later find null and skip their work.
     */
    private var videoView: VideoView? = null
    private var progressView: View? = null
    private var errorView: View? = null
    /**
     * Playback position in ms, kept over pauses and recreation.
     */
    private var position = 0

    override fun createPresenter(): PlayerPresenter = PlayerPresenter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_player, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a saved bundle, as on first creation, playback starts from 0.
        position = savedInstanceState?.getInt(STATE_POSITION, 0) ?: 0
        progressView = view.findViewById<View>(R.id.playerProgress)
        errorView = view.findViewById<View>(R.id.playerErrorView)

        // The cart view shows the Live coupon count; it is refreshed whenever the block view
        // reports a changed outcome, and once here so it is right before any data arrives.
        view.findViewById<View>(R.id.playerCartView)!!.setOnClickListener { presenter?.showCart() }
        view.findViewById<LSPlayerBlockView>(R.id.playerBlockView)!!.setOnCardItemChangedListener(
                object : LSPlayerBlockView.OnCardItemChangedListener {
                    override fun onCardItemChanged() {
                        updateCartCount()
                    }
                })
        updateCartCount()

        val url = arguments?.getString(ARG_URL)
        val player = view.findViewById<VideoView>(R.id.playerVideoView)!!
        videoView = player
        // showPlayError makes the error view visible, and that also keeps onResume from calling
        // start.
        if (url.isNullOrEmpty()) {
            showPlayError()
        } else {
            val mediaController = MediaController(requireContext())
            mediaController.setAnchorView(player)
            player.setMediaController(mediaController)
            // Runs once the stream is prepared: it hides the spinner and seeks back, so a stored
            // position of 42000 resumes 42 s in, while 0 plays from the start.
            player.setOnPreparedListener {
                progressView?.visibility = View.GONE
                if (position > 0) player.seekTo(position)
            }
            player.setOnErrorListener { _: MediaPlayer?, _: Int, _: Int ->
                showPlayError()
                // Handled here: no system error dialog.
                true
            }
            // Preparation starts here; playback itself begins in onResume.
            player.setVideoURI(Uri.parse(url))
        }

        // The presenter's results come back through showMatchData and showMatchStat.
        arguments?.getString(ARG_ID)?.let { presenter?.loadData(it) }
    }

    override fun onResume() {
        super.onResume()
        if (errorView?.visibility != View.VISIBLE) {
            videoView?.start()
        }
    }

    override fun onPause() {
        super.onPause()
        videoView?.let {
            // A player that is not prepared yet reports 0, which would wipe a restored position,
            // so only a positive value replaces it.
            if (it.currentPosition > 0) position = it.currentPosition
            it.pause()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_POSITION, position)
    }

    override fun onDestroyView() {
        // The player is stopped before the references are dropped, so nothing keeps playing after
        // the view is destroyed.
        videoView?.stopPlayback()
        videoView = null
        progressView = null
        errorView = null
        super.onDestroyView()
    }

    override fun showMatchData(event: Event?) {
        // The presenter may answer after the view has been destroyed, and then there is nothing to
        // fill.
        val root = view ?: return
        val blockView = root.findViewById<LSPlayerBlockView>(R.id.playerBlockView)!!
        val teamsView = root.findViewById<TextView>(R.id.playerTeamsView)!!
        val scoreView = root.findViewById<TextView>(R.id.playerScoreView)!!
        val timeView = root.findViewById<TextView>(R.id.playerTimeView)!!

        if (event == null) {
            // The event has left the live line: only the video stays.
            teamsView.text = null
            scoreView.text = null
            timeView.text = null
            blockView.visibility = View.GONE
            return
        }

        teamsView.text = event.title
        val score = event.fullTimeScore
        // Scores 2 and 1 show as "2:1"; without a full-time score the field is cleared.
        scoreView.text = if (score != null) "${score.scoreTeam1}:${score.scoreTeam2}" else null
        timeView.text = event.matchTime
        blockView.visibility = View.VISIBLE
        blockView.updateContent(event.sortedBlocks)
        // The blocks were just rebuilt from the event, so the coupon count is shown again.
        updateCartCount()
    }

    override fun showMatchStat(stat: SRMatch) {
        // The timeline is made visible only when statistics arrive; without a view the call is
        // dropped.
        val timelineView = view?.findViewById<LSPlayerTimelineView>(R.id.playerTimelineView) ?: return
        timelineView.visibility = View.VISIBLE
        timelineView.update(stat)
    }

    private fun updateCartCount() {
        val cartView = view?.findViewById<TextView>(R.id.playerCartView) ?: return
        cartView.text = getString(R.string.player_fragment_cart, LSCartManagerHelper.getCart(LSEventType.Live).cartCount)
    }

    private fun showPlayError() {
        // Clears the spinner too, because a failed stream never reaches the prepared listener.
        progressView?.visibility = View.GONE
        errorView?.visibility = View.VISIBLE
    }
}
