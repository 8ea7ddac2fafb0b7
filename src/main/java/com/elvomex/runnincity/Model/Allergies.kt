/*
 * Maps allergy ids AL0 to AL10 to default pollen names and to localized display strings, and
 * scores route allergen data against the allergies the user has enabled. Every member sits in the
 * companion object, so callers use them without an instance. getAllergenIndexBasedOnUserInfo joins
 * route data, keyed by default name, with User.getInstance().allergens, keyed by id, and uses
 * getAllergyDefaultNameById to bridge the two. The display lookups read strings through
 * ApplicationRunner.instance, so that instance must exist before they run.
 */
package com.elvomex.runnincity.Model

import com.elvomex.runnincity.ApplicationRunner
import com.elvomex.runnincity.Model.POJO.Route.Allergens.RouteAllergenData
import com.elvomex.runnincity.R

class Allergies {
    companion object{
        var allergensMap = HashMap<String, Int>()
        /**
         * These keys match the default names that getAllergyDefaultNameById returns and that
         * getAllergyNameByDefaultName accepts.
         */
        var KEY_ALDER = "alder"
        var KEY_ASH = "ash"
        var KEY_BIRCH = "birch"
        var KEY_COTTONWOOD = "cottonwood"
        var KEY_ELM = "elm"
        var KEY_GRAMINALES = "graminales"
        var KEY_JPN_CEDAR_CYPRESS = "jpn_cedar_cypress"
        var KEY_JUNIPER = "juniper"
        var KEY_MAPLE = "maple"
        var KEY_OAK = "oak"
        var KEY_OLIVE = "olive"

//Returns the highest allergen index among the allergies enabled by the user
        fun getAllergenIndexBasedOnUserInfo(allergens: RouteAllergenData): Int {
            // When the route's map is null, addAllergenInMap is called on the route data before
            // the map is read below.
            if (allergens.allergensMap == null) allergens.addAllergenInMap()
            // A route with no allergen entries scores 0, the same result as a route with no
            // enabled matches.
            if (allergens.allergensMap.isEmpty()) return  0
            var allergenIndex = 0
            // Each route entry is compared with every user allergen after that allergen's id is
            // translated to a default name. For route {birch: 3, oak: 5} and user {AL2: true, AL9:
            // false}, only birch matches, so the result is 3.
            allergens.allergensMap.forEach { entry ->
                User.getInstance().allergens.forEach { e ->
                    if (getAllergyDefaultNameById(e.key) == entry.key){
                        // Only allergens whose flag equals true count; a false flag skips the
                        // entry even if its route value is higher.
                        if (e.value == true){
                            // Null route values are skipped, and the running maximum only grows,
                            // so iteration order doesn't change the result.
                            if (entry.value != null && entry.value > allergenIndex) allergenIndex = entry.value
                        }
                    }
                }
            }
            return allergenIndex
        }

        /**
         * Builds a new map on every call, from id to localized name, with eleven entries. Because
         * it is a HashMap, iteration order does not follow AL0 to AL10.
         */
        fun getAllergiesList(): HashMap<String, String>{
            var allergiesMap = HashMap<String, String>()
            allergiesMap["AL0"] = ApplicationRunner.instance.getString(R.string.alder)
            allergiesMap["AL1"] = ApplicationRunner.instance.getString(R.string.ash)
            allergiesMap["AL2"] = ApplicationRunner.instance.getString(R.string.birch)
            allergiesMap["AL3"] = ApplicationRunner.instance.getString(R.string.cottonwood)
            allergiesMap["AL4"] = ApplicationRunner.instance.getString(R.string.elm)
            allergiesMap["AL5"] = ApplicationRunner.instance.getString(R.string.maple)
            allergiesMap["AL6"] = ApplicationRunner.instance.getString(R.string.olive)
            allergiesMap["AL7"] = ApplicationRunner.instance.getString(R.string.juniper)
            allergiesMap["AL8"] = ApplicationRunner.instance.getString(R.string.jpn_cedar_cypress)
            allergiesMap["AL9"] = ApplicationRunner.instance.getString(R.string.oak)
            allergiesMap["AL10"] = ApplicationRunner.instance.getString(R.string.graminales)

            return allergiesMap
        }

        /**
         * Returns the localized name for an id such as "AL9", or an empty string for any other id.
         */
        fun getAllergyNameById(id: String): String{
            var displayName = ""
            when(id){
                "AL0" -> displayName = ApplicationRunner.instance.getString(R.string.alder)
                "AL1" -> displayName = ApplicationRunner.instance.getString(R.string.ash)
                "AL2" -> displayName = ApplicationRunner.instance.getString(R.string.birch)
                "AL3" -> displayName = ApplicationRunner.instance.getString(R.string.cottonwood)
                "AL4" -> displayName = ApplicationRunner.instance.getString(R.string.elm)
                "AL5" -> displayName = ApplicationRunner.instance.getString(R.string.maple)
                "AL6" -> displayName = ApplicationRunner.instance.getString(R.string.olive)
                "AL7" -> displayName = ApplicationRunner.instance.getString(R.string.juniper)
                "AL8" -> displayName = ApplicationRunner.instance.getString(R.string.jpn_cedar_cypress)
                "AL9" -> displayName = ApplicationRunner.instance.getString(R.string.oak)
                "AL10" -> displayName = ApplicationRunner.instance.getString(R.string.graminales)
            }
            return displayName
        }

        /**
         * Takes a default name such as "oak" rather than an id and returns its localized name, or
         * an empty string if the name is not recognized.
         */
        fun getAllergyNameByDefaultName(id: String):String{
            var displayName = ""
            when(id){
                "alder" -> displayName = ApplicationRunner.instance.getString(R.string.alder)
                "ash" -> displayName = ApplicationRunner.instance.getString(R.string.ash)
                "birch" -> displayName = ApplicationRunner.instance.getString(R.string.birch)
                "cottonwood" -> displayName = ApplicationRunner.instance.getString(R.string.cottonwood)
                "elm" -> displayName = ApplicationRunner.instance.getString(R.string.elm)
                "maple" -> displayName = ApplicationRunner.instance.getString(R.string.maple)
                "olive" -> displayName = ApplicationRunner.instance.getString(R.string.olive)
                "juniper" -> displayName = ApplicationRunner.instance.getString(R.string.juniper)
                "jpn_cedar_cypress" -> displayName = ApplicationRunner.instance.getString(R.string.jpn_cedar_cypress)
                "oak" -> displayName = ApplicationRunner.instance.getString(R.string.oak)
                "graminales" -> displayName = ApplicationRunner.instance.getString(R.string.graminales)
            }
            return displayName
        }

        /**
         * Bridges user allergen ids to the keys used by route data. The id-to-allergen pairing
         * must stay the same as in getAllergiesList and getAllergyNameById. Unknown ids give an
         * empty string.
         */
        fun getAllergyDefaultNameById(id: String): String{
            var defaultName = ""
            when(id){
                "AL0" -> defaultName = "alder"
                "AL1" -> defaultName = "ash"
                "AL2" -> defaultName = "birch"
                "AL3" -> defaultName = "cottonwood"
                "AL4" -> defaultName = "elm"
                "AL5" -> defaultName = "maple"
                "AL6" -> defaultName = "olive"
                "AL7" -> defaultName = "juniper"
                "AL8" -> defaultName = "jpn_cedar_cypress"
                "AL9" -> defaultName = "oak"
                "AL10" -> defaultName = "graminales"
            }
            return defaultName
        }
    }
}
