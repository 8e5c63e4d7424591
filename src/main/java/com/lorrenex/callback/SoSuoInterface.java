/*
 * Declares one GET on index.php; all its query parameters, such as g and m, come from the caller's
 * map.
 */
package com.lorrenex.callback;

import com.lorrenex.bean.SoSouInterfaceEntity;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * Retrofit API of the coupon categories (g=api&m=quancate).
 */
public interface SoSuoInterface {
    @GET("index.php")
    Call<SoSouInterfaceEntity> getSoSouInterfaceEntity(@QueryMap Map<String, String> map);
}
