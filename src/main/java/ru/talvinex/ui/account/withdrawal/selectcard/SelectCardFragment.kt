/*
 * Loads the user's saved cards and returns to the previous screen once one is tapped.
 * onViewCreated sets up the action bar and the list, shows the progress view, then asks the
 * presenter for data. The presenter answers through showCardLis, which hides the progress and
 * installs a new adapter. A tap marks the card in the adapter, hands it to the presenter, then
 * pops the back stack, in that order, so the card reaches the presenter before this screen leaves.
 */
package ru.talvinex.ui.account.withdrawal.selectcard

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.ui.base.BaseFragment

/**
 * The user's saved cards for a card withdrawal. Picking one stores it for the withdrawal screen
 * and goes back to it.
 */
class SelectCardFragment : BaseFragment<SelectCardPresenter>(), SelectCardView {

    companion object {

        @JvmStatic fun newInstance(): SelectCardFragment = SelectCardFragment()
    }

    private var mListView: RecyclerView? = null
    private var mProgress: View? = null

    override fun createPresenter(): SelectCardPresenter = SelectCardPresenterImpl()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_select_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (requireActivity() as? AppCompatActivity)?.supportActionBar?.apply {
            setDisplayShowCustomEnabled(false)
            setDisplayShowTitleEnabled(true)
            setTitle(R.string.acc_select_card_title)
            // Up navigation is turned on only on phones; on a tablet the action bar's home
            // settings are left as they are.
            if (!LSApplication.getInstance().isTablet()) {
                setDisplayShowHomeEnabled(true)
                setDisplayHomeAsUpEnabled(true)
            }
        }

        mProgress = view.findViewById(R.id.selectCardProgress)
        mListView = view.findViewById<RecyclerView>(R.id.selectCardList)?.apply {
            layoutManager = LinearLayoutManager(context)
        }

        // Progress stays visible from here until showCardLis hides it.
        mProgress?.visibility = View.VISIBLE
        presenter?.onViewCreated()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Views are released with the view hierarchy; every later use goes through ?. and does
        // nothing until the views are created again.
        mListView = null
        mProgress = null
    }

    override fun showCardLis(cards: List<String>, selected: String?) {
        mProgress?.visibility = View.GONE
        val adapter = SelectCardAdapter(cards, selected)
        adapter.setOnSelectCardItemClickListener { card ->
            adapter.selectedCard = card
            adapter.notifyDataSetChanged()
            presenter?.onSelectCard(card)
            // Back to the withdrawal screen, which shows the stored card.
            fragmentManager?.popBackStack()
        }
        mListView?.adapter = adapter
    }
}
