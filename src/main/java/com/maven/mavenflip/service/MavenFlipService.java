package com.maven.mavenflip.service;

import com.maven.mavenflip.model.Videoteca;
import com.maven.mavenflip.model.VideotecaCategory;
import com.squareup.okhttp.ResponseBody;

import java.util.List;

import retrofit.Call;
import retrofit.http.GET;
import retrofit.http.Query;
import retrofit.http.Url;

/**
 * The publisher's web services that the app calls through Retrofit.
 */
public interface MavenFlipService {

    @GET
    Call<ResponseBody> getGeneric(@Url String url);

    @GET
    Call<List<Videoteca>> getVideoteca(@Url String url, @Query("cd") String cd, @Query("ativo") String active,
                                       @Query("pagina") String page, @Query("categoria") String category);

    @GET
    Call<List<VideotecaCategory>> getVideotecaCategory(@Url String url, @Query("cd") String cd, @Query("ativo") String active);
}
