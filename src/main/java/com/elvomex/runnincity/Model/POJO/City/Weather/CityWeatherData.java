/*
 * Holds one parsed weather reply read-only: Gson fills the private fields by reflection, and
 * callers read them through getters only, since there are no setters. The boxed types let a key
 * missing from the reply stay null instead of becoming 0 or false, so callers must check for null
 * before unboxing.
 */
package com.elvomex.runnincity.Model.POJO.City.Weather;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a city's current weather:
 * {"temperature":{"value":21.6,"units":"C"},"iconCode":3,"isDayTime":true}.
 */
public class CityWeatherData {

    @SerializedName("temperature")
    @Expose
    private Temperature temperature;

    @SerializedName("iconCode")
    @Expose
    private Integer iconCode;

    @SerializedName("isDayTime")
    @Expose
    private Boolean isDayTime;

    public Temperature getTemperature() {
        return temperature;
    }

    public Integer getIconCode() {
        return iconCode;
    }

    public Boolean getIsDayTime() {
        return isDayTime;
    }

    /**
     * Static, so Gson can build it without an enclosing CityWeatherData instance.
     */
    public static class Temperature {

        @SerializedName("value")
        @Expose
        private Double value;

        @SerializedName("units")
        @Expose
        private String units;

        public Double getValue() {
            return value;
        }

        public String getUnits() {
            return units;
        }
    }
}
