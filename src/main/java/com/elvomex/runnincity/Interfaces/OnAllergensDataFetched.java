package com.elvomex.runnincity.Interfaces;

import com.elvomex.runnincity.Model.POJO.Route.Allergens.RouteAllergenData;

/**
 * Pollen data of a route, or the failure.
 */
public interface OnAllergensDataFetched {
    void onSuccess(RouteAllergenData data);

    void onFailure(Exception e);
}
