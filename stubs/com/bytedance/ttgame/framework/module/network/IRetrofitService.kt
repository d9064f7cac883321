// Stand-in for the host framework's Retrofit service: a Retrofit with the Gson converter.
package com.bytedance.ttgame.framework.module.network

import com.bytedance.ttgame.framework.module.spi.IService

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

interface IRetrofitService : IService {
    fun createNewRetrofit(baseUrl: String): Retrofit
}

class RetrofitService : IRetrofitService {
    override fun createNewRetrofit(baseUrl: String): Retrofit {
        return Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build()
    }
}
