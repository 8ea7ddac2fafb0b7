/*
 * Gson-mapped pollution summary for a route: an overall air quality index from the "globalAQI"
 * field and a category label from "categorie". Both fields are reference types, so absent JSON
 * fields stay null.
 */
package com.elvomex.runnincity.Model.POJO.Route.Pollution;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RoutePollutionData implements Serializable {

    @SerializedName("globalAQI")
    @Expose
    private Integer globalAQI;

    @SerializedName("categorie")
    @Expose
    private String categorie;

    public Integer getGlobalAQI() {
        return globalAQI;
    }

    public void setGlobalAQI(Integer globalAQI) {
        this.globalAQI = globalAQI;
    }

    public String getCategorie() {
        return categorie;
    }

    public void setCategorie(String categorie) {
        this.categorie = categorie;
    }
}
