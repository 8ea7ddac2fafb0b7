/*
 * Keeps the city, route and statistic currently in use in public static fields, so any code can
 * read or replace them through these accessors or directly; nothing is synchronized.
 */
package com.elvomex.runnincity.Util;

import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.Model.Statistic;

public class AppDataHolder {

    /**
     * Each field is null until a setter or direct assignment runs, so getters can return null.
     */
    public static City currentCity;
    public static Route currentRoute;
    public static Statistic currentStatistics;

    public static City getCurrentCity() {
        return currentCity;
    }

    public static void setCurrentCity(City currentCity) {
        // The class name is needed because the parameter shadows the static field.
        AppDataHolder.currentCity = currentCity;
    }

    public static Route getCurrentRoute() {
        return currentRoute;
    }

    public static void setCurrentRoute(Route currentRoute) {
        AppDataHolder.currentRoute = currentRoute;
    }

    public static Statistic getCurrentStatistics() {
        return currentStatistics;
    }

    public static void setCurrentStatistics(Statistic currentStatistics) {
        AppDataHolder.currentStatistics = currentStatistics;
    }
}
