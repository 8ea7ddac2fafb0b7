/*
 * Gson-mapped set of four pollen readings under the JSON keys olive, graminales, ragweed and
 * birch. The readings are boxed Integers, so a field missing from the JSON stays null. The class
 * is Serializable so it can travel inside RouteAllergenData.
 */
package com.elvomex.runnincity.Model.POJO.Route.Allergens;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Allergens implements Serializable {

    @SerializedName("olive")
    @Expose
    private Integer olive;
    @SerializedName("graminales")
    @Expose
    private Integer graminales;
    @SerializedName("ragweed")
    @Expose
    private Integer ragweed;
    @SerializedName("birch")
    @Expose
    private Integer birch;

    public Integer getOlive() {
        return olive;
    }

    public void setOlive(Integer olive) {
        this.olive = olive;
    }

    public Integer getGraminales() {
        return graminales;
    }

    public void setGraminales(Integer graminales) {
        this.graminales = graminales;
    }

    public Integer getRagweed() {
        return ragweed;
    }

    public void setRagweed(Integer ragweed) {
        this.ragweed = ragweed;
    }

    public Integer getBirch() {
        return birch;
    }

    public void setBirch(Integer birch) {
        this.birch = birch;
    }
    @Override
    public String toString() {
        // Null readings print as the text null, so the output shows which fields the JSON left
        // absent.
        return "Allergens{" + "olive=" + olive + ", graminales=" + graminales + ", ragweed=" + ragweed + ", birch=" + birch + '}';
    }


}
