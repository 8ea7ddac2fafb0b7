/*
 * Declares the Retrofit GET endpoints of the cloud functions backend. Each path is relative to the
 * base URL of the handler that creates the interface. Every method sends the caller's ID token
 * plus one id as query parameters and returns an unsent Call for the services to enqueue.
 */
package com.elvomex.runnincity.Service;

import com.elvomex.runnincity.Model.POJO.City.Weather.CityWeatherData;
import com.elvomex.runnincity.Model.POJO.CustomToken;
import com.elvomex.runnincity.Model.POJO.Route.Allergens.RouteAllergenData;
import com.elvomex.runnincity.Model.POJO.Route.Pollution.RoutePollutionData;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CloudFunctionsRepository {

    /**
     * Interface fields are implicitly public static final, which makes them compile-time constants
     * usable inside the annotations below.
     */
    static String TEMPERATURE_CITY_PATH = "returnWeatherConditionForCity";
    static String POLLUTION_BREEZOMETER_PATH = "returnGlobalBreezometerAQIForRouteId";

    static String ALLERGENS_BREEZOMETER_PATH = "returnAllergenIndexForRouteId";

    static String TOKEN_DECATHLON_PATH="genCustomTokenDecatlon";

    @GET(TEMPERATURE_CITY_PATH)
    Call<CityWeatherData> getTemperatureCity(@Query("token") String token, @Query("idCity") String idCity);

    @GET(TOKEN_DECATHLON_PATH)
    Call<CustomToken> getCustomToken(@Query("token") String token, @Query("userID") String userID);

    @GET(POLLUTION_BREEZOMETER_PATH)
    Call<RoutePollutionData> getRoutePollutionValue(@Query("token") String token, @Query("idRoute") String idRoute);

    @GET(ALLERGENS_BREEZOMETER_PATH)
    Call<RouteAllergenData> getRouteAllergens(@Query("token") String token, @Query("idRoute") String idRoute);

}
