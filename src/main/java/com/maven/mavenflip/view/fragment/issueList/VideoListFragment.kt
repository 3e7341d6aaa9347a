/*
 * Shows a paged list of videos that can be filtered by category, with the video or 360 set picked
 * by fragmentType. onCreateView finds the recycler and the spinner, and onViewCreated fills the
 * spinner with categories and loads page 1. Picking a category clears the shown list and reloads
 * page 1 with that filter. The adapter's load-more callback asks for the next page. page,
 * paginationEnd, categorySelect and adapter are shared state that loadData reads and updates, and
 * a short or null page stops further loads.
 */
package com.maven.mavenflip.view.fragment.issueList

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Videoteca
import com.maven.mavenflip.model.VideotecaCategory
import com.maven.mavenflip.view.activity.VideoActivity
import com.maven.mavenflip.view.adapter.IssueListVideoAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel

open class VideoListFragment : Fragment() {

    protected var recyclerView: RecyclerView? = null
    protected var dropdownCategory: Spinner? = null
    protected var adapter: IssueListVideoAdapter? = null
    /**
     * Both the category URL and the list URL are read from this, so it must hold its final value
     * before onViewCreated runs.
     */
    protected var fragmentType = VideoListFragmentType.ByVideo
    /**
     * A response with fewer items than this marks the last page. With 15, a 14-item page ends
     * paging.
     */
    private val paginationSize = 15
    private var page = 1
    private var paginationEnd = false

    /**
     * Null means no filter, and loadData then passes a null category id.
     */
    internal var categorySelect: VideotecaCategory? = null
    internal var listCategory: List<VideotecaCategory>? = null
    internal var spinnerAdapter: ArrayAdapter<String?>? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_issue_list_video, container, false)

        recyclerView       = root.findViewById(R.id.recycler_issue_list_video)
        dropdownCategory   = root.findViewById(R.id.dropdown_issue_category_list_video)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(ContextCompat.getColor(this.requireContext(), R.color.new_layout_issue_back_color))

        createDropdownCategory()

        // A view made again for the same fragment starts over: a new recycler from page 1.
        adapter = null
        page = 1
        paginationEnd = false
        loadData()
    }

    private fun createDropdownCategory() {
        ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application).create( IssueViewModel::class.java ).let {
            val categoryObserver: Observer<List<VideotecaCategory>> = Observer { listVideotecaCategory ->
                listVideotecaCategory?.let { listCategory ->
                    val spinnerItemList = listCategory.map { it.name }.toMutableList() as ArrayList<String?>
                    // The extra entry at position 0 matches no category name unless a category has
                    // that same text, so selecting it sets categorySelect to null and loads every
                    // category.
                    spinnerItemList.add(0, "Todas as categorias")

                    this.listCategory = listCategory

                    spinnerAdapter = ArrayAdapter(requireContext(), R.layout.it_issue_list_category, spinnerItemList)
                    spinnerAdapter?.setDropDownViewResource(R.layout.it_issue_list_category_dropdown)
                    dropdownCategory?.let {
                        it.adapter = spinnerAdapter
                        it.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                // Every selection restarts paging, including any the spinner makes
                                // by itself.
                                val value = dropdownCategory?.selectedItem as String
                                // Categories are matched by name, so with duplicate names the
                                // first match in the list wins.
                                this@VideoListFragment.categorySelect = this@VideoListFragment.listCategory?.find { it.name == value }

                                adapter?.listVideo?.clear()
                                page = 1
                                paginationEnd = false
                                loadData()
                            }

                            override fun onNothingSelected(parent: AdapterView<*>?) { }
                        }
                    }
                } ?: run {
                    Toast.makeText(requireContext(), "Erro ao carregar as categorias", Toast.LENGTH_LONG).show()
                }
            }
            // Video mode and 360 mode use different category URLs, so the spinner holds a
            // different set in each mode.
            if(fragmentType == VideoListFragmentType.ByVideo) it.getVideotecaCategory(requireActivity().resources.getString(R.string.newLayoutIssueVideotecaCategoryUrl)).observe(this, categoryObserver)
            else it.getVideotecaCategory(requireActivity().resources.getString(R.string.newLayoutIssueVideoteca360CategoryUrl)).observe(this, categoryObserver)
        }
    }

    private fun createRecycler(listVideo: List<Videoteca>) {
        adapter       = IssueListVideoAdapter(ArrayList(listVideo), { video ->
            val path = video.uri.split("v=")
            if(path.size > 1) {
                val callActivity = Intent(context, VideoActivity::class.java)
                val bundle       = Bundle()
                bundle.putString("href", video.uri)
                bundle.putInt("online", 1)
                bundle.putString("video_id", path[1].substringBefore("&"))
                callActivity.putExtras(bundle)
                context?.startActivity(callActivity)
            }
        }, {
            // The load-more callback does nothing once a short or null page has set paginationEnd.
            if (!paginationEnd) {
                page++
                loadData()
            }
        })

        recyclerView?.setBackgroundColor(ContextCompat.getColor(this.requireContext(), R.color.new_layout_issue_back_color))
        recyclerView?.adapter = adapter
        // A new LinearLayoutManager is set each time the adapter is rebuilt.
        recyclerView?.layoutManager = LinearLayoutManager(requireContext())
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
        fun newInstance(sectionNumber: Int): VideoListFragment {
            return VideoListFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SECTION_NUMBER, sectionNumber)
                }
            }
        }
    }

    internal fun loadData() {
        val url       = if(fragmentType == VideoListFragmentType.ByVideo) requireActivity().resources.getString(R.string.newLayoutIssueVideotecaUrl) else requireActivity().resources.getString(R.string.newLayoutIssueVideoteca360Url)
        // Captured so the handler below uses the page this request asked for, even if page changes
        // before the response arrives.
        val requestedPage = page
        // AndroidViewModelFactory.create makes a new IssueViewModel for each call, and each call
        // adds its own observer tied to the fragment's lifecycle.
        ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application).create(IssueViewModel::class.java).getVideoteca(page, categorySelect?.id, url).observe(this, Observer { listVideo ->
            listVideo?.let {
                // The first non-null response builds the adapter with a copy of the list. A page 1
                // replaces the shown list, so overlapping page-1 loads show each video once; later
                // pages are appended to that same list.
                if(adapter == null) createRecycler(listVideo)
                else {
                    if(requestedPage == 1) adapter?.listVideo?.clear()
                    adapter?.listVideo?.addAll(listVideo)
                    adapter?.notifyDataSetChanged()
                }
                // A null response also ends paging, so a failed load stops further page requests.
                if(listVideo.count() < paginationSize) paginationEnd = true
            } ?: run {
                paginationEnd = true
            }
        })
    }
}
