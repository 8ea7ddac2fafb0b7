/*
 * Gson-mapped route allergen payload whose nested Allergens object can be flattened into a
 * string-keyed map. The map is not part of the JSON. It stays null until addAllergenInMap or
 * setAllergensMap fills it.
 */
package com.elvomex.runnincity.Model.POJO.Route.Allergens;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elvomex.runnincity.Model.Allergies;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RouteAllergenData implements Serializable {

    @SerializedName("allergens")
    @Expose
    private Allergens allergens;

    private Map<String,Integer> allergensMap;

    public Allergens getAllergens() {
        return allergens;
    }

    public void setAllergens(Allergens allergens) {
        this.allergens = allergens;
    }

    public Map<String,Integer> getAllergensMap() {
        return this.allergensMap;
    }

    public void setAllergensMap(Map<String,Integer> allergensMap) { this.allergensMap = allergensMap;}

    /**
     * Replaces any previous map with a fresh one, so allergens must be set before this is called.
     * The map ends up with exactly three entries, birch, olive and graminales, each possibly null.
     * Ragweed is not copied into it.
     */
    public void addAllergenInMap() {
        allergensMap = new HashMap<>();
        allergensMap.put(Allergies.Companion.getKEY_BIRCH(),allergens.getBirch());
        allergensMap.put(Allergies.Companion.getKEY_OLIVE(),allergens.getOlive());
        allergensMap.put(Allergies.Companion.getKEY_GRAMINALES(),allergens.getGraminales());
    }

}
