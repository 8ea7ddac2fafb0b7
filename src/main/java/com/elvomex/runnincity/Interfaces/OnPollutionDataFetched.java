package com.elvomex.runnincity.Interfaces;

import com.elvomex.runnincity.Model.POJO.Route.Pollution.RoutePollutionData;

/**
 * Air quality data of a route, or the failure.
 */
public interface OnPollutionDataFetched {
    void onSuccess(RoutePollutionData data);

    void onFailure(Exception e);
}
