/*
 * Declares Retrofit GET endpoints under sports_user. Each returns an unsent Call that the caller
 * must execute or enqueue.
 */
package com.elvomex.runnincity.Service

import com.elvomex.runnincity.Model.POJO.Decathlon.DecathlonUser
import com.elvomex.runnincity.Model.POJO.Decathlon.DecathlonUserEmail
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.HeaderMap

/**
 * Decathlon API 호출 인터페이스
 */
interface DecathlonAPIRepository {

    /**
     * The caller supplies the headers for every request, since none are fixed here.
     */
    @GET("sports_user/contacts")
    fun getUserContactInfo(@HeaderMap header: Map<String, String>): Call<DecathlonUserEmail>

    @GET("sports_user/identity")
    fun getUserProfile(@HeaderMap header: Map<String, String>): Call<DecathlonUser>

}
