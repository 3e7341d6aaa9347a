package com.maven.mavenflip.view.activity

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.util.extension.onItemClick
import com.maven.mavenflip.view.adapter.IssueListNavigationAdapter

/**
 * The "content" extra selects the list: "downloads" (the downloaded issues, read offline) or
 * "favorites" (the favourite pages, each opening the reader at that page).
 */
class MyDownloadsActivity : MavenFlipBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val recycler = RecyclerView(this)
        recycler.layoutManager = LinearLayoutManager(this)
        setContentView(recycler)

        val datasource = App.datasourcereadonly
        val issues = datasource.allIssue
        val rows: List<String>
        val readers: List<Intent>
        if (intent.getStringExtra("content") == "favorites") {
            title = getString(R.string.nav_issue_list_favorite)
            val titles = issues.associate { it.dbId to it.titulo }
            val pages = datasource.allFavoritePages
            rows = pages.map { "${titles[it.idIssue]} - ${getString(R.string.search_page, it.number)}" }
            readers = pages.map { page ->
                // The reader takes the page's position among its issue's pages.
                val position = datasource.getAllPage(page.idIssue, false).indexOfFirst { it.dbId == page.dbId }
                Intent(this, PdfViewActivity::class.java).putExtra("id_issue", page.idIssue).putExtra("page_number", position)
            }
        } else {
            title = getString(R.string.nav_issue_list_downloads)
            val downloaded = issues.filter { it.downloadStatus == 100 }
            rows = downloaded.map { it.titulo }
            readers = downloaded.map { Intent(this, PdfViewActivity::class.java).putExtra("id_issue", it.dbId) }
        }
        recycler.adapter = IssueListNavigationAdapter(rows)
        recycler.onItemClick { startActivity(readers[it]) }
    }
}
