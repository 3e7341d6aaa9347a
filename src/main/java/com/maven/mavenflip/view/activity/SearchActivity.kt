package com.maven.mavenflip.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.util.extension.onItemClick
import com.maven.mavenflip.view.adapter.IssueListNavigationAdapter

/**
 * Opened by the reader, it searches the text of the issue the reader shows (App.actualIssue) and
 * returns the chosen page's position as page_number; opened by another screen, it searches the
 * issues' titles and opens the chosen issue's detail.
 */
class SearchActivity : MavenFlipBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        title = getString(R.string.nav_issue_search)

        val issue = if (callingActivity?.className == PdfViewActivity::class.java.name) App.actualIssue else null
        val recycler = findViewById<RecyclerView>(R.id.recyclerSearch)
        recycler.layoutManager = LinearLayoutManager(this)
        // Page positions in the reader's issue, or the found issues' database ids.
        var found: List<Int> = emptyList()

        findViewById<EditText>(R.id.edtSearch).setOnEditorActionListener { view, _, _ ->
            val query = view.text.toString().trim()
            val rows: List<String>
            if (issue != null) {
                val pages = App.datasourcereadonly.getAllPage(issue.dbId, false)
                found = pages.indices.filter { pages[it].textContent.contains(query, true) }
                rows = found.map { getString(R.string.search_page, pages[it].number) }
            } else {
                val issues = App.datasourcereadonly.allIssue.filter { it.titulo.contains(query, true) }
                found = issues.map { it.dbId }
                rows = issues.map { it.titulo }
            }
            if (rows.isEmpty()) {
                Toast.makeText(this, R.string.search_no_result, Toast.LENGTH_SHORT).show()
            }
            recycler.adapter = IssueListNavigationAdapter(rows)
            true
        }

        recycler.onItemClick { position ->
            if (issue != null) {
                setResult(Activity.RESULT_OK, Intent().putExtra("page_number", found[position]))
            } else {
                startActivity(Intent(this, IssueDetailActivity::class.java).putExtra("id_issue", found[position]))
            }
            finish()
        }
    }
}
