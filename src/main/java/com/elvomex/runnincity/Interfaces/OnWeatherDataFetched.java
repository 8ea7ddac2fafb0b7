package com.elvomex.runnincity.Interfaces;

import com.elvomex.runnincity.Model.POJO.City.Weather.CityWeatherData;

/**
 * Weather of a city, or the failure.
 */
public interface OnWeatherDataFetched {
    void onSuccess(CityWeatherData data);

    void onFailure(Exception e);
}
