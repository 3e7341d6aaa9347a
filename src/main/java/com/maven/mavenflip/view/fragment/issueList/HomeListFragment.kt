package com.maven.mavenflip.view.fragment.issueList

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.view.activity.IssueDetailActivity
import com.maven.mavenflip.view.activity.IssueListActivity
import com.maven.mavenflip.view.adapter.IssueListHomeAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A fragment that shows the home list of issues in a grid.
 */
class HomeListFragment : Fragment() {
    private var adapter: IssueListHomeAdapter? = null
    private var recyclerView: RecyclerView? = null
    var listener: RecyclerView.OnScrollListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_issue_list_home, container, false)

        recyclerView = view.findViewById(R.id.recycler_issue_list)

        // The listener is stored in a property so the delayed re-add can add the same instance it
        // removed.
        listener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Detach while notifying the activity, then reattach after a short delay
                recyclerView.removeOnScrollListener(this)

                (requireActivity() as IssueListActivity).onScroll(dy > 0)

                println("SCROLLING $dy")

                // The re-add runs on the main thread 250 ms later, so a fast scroll produces at
                // most one activity callback per 250 ms window.
                recyclerView.postDelayed({ recyclerView.addOnScrollListener(listener!!) }, 250)
            }
        }

        recyclerView?.addOnScrollListener(listener!!)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registration is paired with unregistering in onDestroyView, so events only arrive while
        // the view is alive.
        EventBus.getDefault().register(this)

        createRecycler()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, createRecycler calls leave the recycler untouched because every access is
        // null-safe.
        recyclerView = null
        EventBus.getDefault().unregister(this)
    }

    /**
     * Sticky delivery means an update posted before this fragment registered still rebuilds the
     * list once the view exists.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventUpdatedCompleted) {
        createRecycler()
    }

    private fun createRecycler() {
        val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
            .create(IssueViewModel::class.java)


        // Each call builds a new adapter from a freshly created view model, so the grid shows the
        // issue list as it stands at that moment.
        adapter = IssueListHomeAdapter(viewModel.getIssues(), { issue ->
            val intent = Intent(activity, IssueDetailActivity::class.java)
            val bundle = Bundle()
            // The detail screen receives the issue's database id under the key "id_issue".
            bundle.putInt("id_issue", issue.dbId)
            intent.putExtras(bundle)
            activity?.startActivity(intent)
        })

        recyclerView?.adapter = adapter
        // Two columns per row.
        recyclerView?.layoutManager = GridLayoutManager(requireContext(), 2)
    }

    companion object {
        /**
         * The fragment argument representing the section number for the
         * fragment.
         */
        private const val ARG_SECTION_NUMBER = "section_number"

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        @JvmStatic
        fun newInstance(sectionNumber: Int): HomeListFragment {
            return HomeListFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SECTION_NUMBER, sectionNumber)
                }
            }
        }
    }
}
