/*
 * Provides screens with edition data, page text and video library listings, fetched from web
 * services, plus the issues stored in the local repository. Each network method creates its own
 * MutableLiveData, enqueues an asynchronous call on the service from MavenFlipApp.getService(1,
 * ...), and returns the LiveData at once, before any data arrives. The callback later posts either
 * the parsed result or null. Null is posted on failure, on a missing body, and, for the video
 * calls, on an error body, so observers must treat null as "no data". No state is kept between
 * calls.
 */
package com.maven.mavenflip.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.db.Repository
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Videoteca
import com.maven.mavenflip.model.VideotecaCategory
import com.maven.mavenflip.parser.IssuesXmlParser
import com.maven.mavenflip.parser.PagesXmlParser
import com.squareup.okhttp.ResponseBody
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

class IssueViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Delivers the whole response body as one string. postValue is used so the value can be set
     * from whichever thread runs the callback.
     */
    fun getPageText(url: String): LiveData<String> {
        val data = MutableLiveData<String>()
        val service = MavenFlipApp.getService(1, getApplication())
        service.getGeneric(url)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
                        val body = response?.body()
                        if (body != null) {
                            val bodyReader = body.charStream()
                            // readText reads the body to its end in memory, so very large pages
                            // are held entirely as one string.
                            val text = bodyReader.readText()
                            data.postValue(text)
                        } else {
                            data.postValue(null)
                        }
                    }

                    override fun onFailure(t: Throwable?) {
                        data.postValue(null)
                    }
                })
        return data
    }

    /**
     * Unlike the other methods this one is synchronous and runs on the caller's thread. It opens
     * the repository, reads every issue, and closes the repository before returning the list.
     */
    fun getIssues(): MutableList<Issue> {
        val repository = Repository(getApplication(), true)
        repository.open()
        val issues = repository.getAllIssue()
        repository.closeDB()
        return issues
    }

    fun getIssue(ed: String): LiveData<Issue> {
        val data = MutableLiveData<Issue>()
        val cd = getApplication<Application>().resources.getString(R.string.cd)
        // The cd value comes from resources and ed is inserted as given, without encoding. For ed
        // "42" the query ends with "?cd=<cd>&ed=42".
        val url = "${getApplication<Application>().resources.getString(R.string.urlWebservicePublish)}?cd=$cd&ed=$ed"
        val service = MavenFlipApp.getService(1, getApplication())
        service.getGeneric(url)
                .enqueue(object : Callback<ResponseBody?> {
                    override fun onResponse(response: Response<ResponseBody?>?, retrofit: Retrofit?) {
                        val body = response?.body()
                        if (body != null) {
                            val issueXmlParser = IssuesXmlParser()
                            val issues = issueXmlParser.parseXml(body.byteStream())
                            // Only the first parsed issue is posted; an empty parse result posts
                            // null instead of an empty issue.
                            if (issues.size > 0) {
                                data.postValue(issues[0])
                            } else {
                                data.postValue(null)
                            }
                        } else {
                            data.postValue(null)
                        }
                    }

                    override fun onFailure(t: Throwable?) {
                        data.postValue(null)
                    }
                })
        return data
    }

    /**
     * Calls the same URL as getIssue, but PagesXmlParser turns the response into a single Issue
     * with its page data rather than a list of issues.
     */
    fun getPages(ed: String): LiveData<Issue> {
        val data = MutableLiveData<Issue>()
        val cd = getApplication<Application>().resources.getString(R.string.cd)
        val url = "${getApplication<Application>().resources.getString(R.string.urlWebservicePublish)}?cd=$cd&ed=$ed"
        val service = MavenFlipApp.getService(1, getApplication())
        service.getGeneric(url)
                .enqueue(object : Callback<ResponseBody?> {
                    override fun onResponse(response: Response<ResponseBody?>?, retrofit: Retrofit?) {
                        val body = response?.body()
                        if (body != null) {
                            val pagesXmlParser = PagesXmlParser()
                            val issue = pagesXmlParser.parseXml(body.byteStream())
                            // The parser's result is posted as is, with no check for an empty or
                            // partial issue.
                            data.postValue(issue)
                        } else {
                            data.postValue(null)
                        }
                    }

                    override fun onFailure(t: Throwable?) {
                        data.postValue(null)
                    }
                })
        return data
    }

    fun getVideoteca(page: Int, idCategory: Int?, uri: String): LiveData<MutableList<Videoteca>> {
        val app = getApplication<Application>()
        val data = MutableLiveData<MutableList<Videoteca>>()
        val cd = app.resources.getString(R.string.newLayoutIssueEP)
        // A missing category becomes "0". Otherwise the id is sent as text, so idCategory 5
        // becomes "5".
        val category = if (idCategory == null) "0" else idCategory.toString()
        // The page number is sent as text, and "S" is passed as a fixed argument on every request.
        MavenFlipApp.getService(1, app).getVideoteca(uri, cd, "S", page.toString(), category)
                .enqueue(object : Callback<MutableList<Videoteca>> {
                    override fun onResponse(response: Response<MutableList<Videoteca>>?, retrofit: Retrofit?) {
                        // An error body marks a non-successful HTTP response, which is reported as
                        // null. Otherwise the deserialized body is posted, and it may itself be
                        // null.
                        if (response?.errorBody() != null) {
                            data.postValue(null)
                        } else {
                            data.postValue(response!!.body())
                        }
                    }

                    override fun onFailure(t: Throwable?) {
                        data.postValue(null)
                    }
                })

        return data
    }

    /**
     * Follows the same request and callback pattern as getVideoteca, but sends no page or
     * category, so it returns the full category list for the given uri.
     */
    fun getVideotecaCategory(uri: String): LiveData<MutableList<VideotecaCategory>> {
        val app = getApplication<Application>()
        val data = MutableLiveData<MutableList<VideotecaCategory>>()
        val cd = app.resources.getString(R.string.newLayoutIssueEP)
        MavenFlipApp.getService(1, app).getVideotecaCategory(uri, cd, "S")
                .enqueue(object : Callback<MutableList<VideotecaCategory>> {
                    override fun onResponse(response: Response<MutableList<VideotecaCategory>>?, retrofit: Retrofit?) {
                        if (response?.errorBody() != null) {
                            data.postValue(null)
                        } else {
                            data.postValue(response!!.body())
                        }
                    }

                    override fun onFailure(t: Throwable?) {
                        data.postValue(null)
                    }
                })

        return data
    }
}
