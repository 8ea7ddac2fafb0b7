// Stand-in for the maps SDK (not served): label languages of the map; kept only (no labels drawn).
package com.zentatec.ngx.map;

import com.zentatec.ngx.SKMaps;

public class SKMapInternationalizationSettings {
    public enum SKMapInternationalizationOption { MAP_INTERNATIONALIZATION_OPTION_INTL, MAP_INTERNATIONALIZATION_OPTION_LOCAL }

    private SKMaps.SKLanguage primaryLanguage;
    private SKMaps.SKLanguage fallbackLanguage;
    private SKMapInternationalizationOption firstLabelOption;
    private SKMapInternationalizationOption secondLabelOption;
    private boolean showBothLabels;

    public void setPrimaryLanguage(SKMaps.SKLanguage primaryLanguage) {
        this.primaryLanguage = primaryLanguage;
    }

    public SKMaps.SKLanguage getPrimaryLanguage() {
        return primaryLanguage;
    }

    public void setFallbackLanguage(SKMaps.SKLanguage fallbackLanguage) {
        this.fallbackLanguage = fallbackLanguage;
    }

    public void setFirstLabelOption(SKMapInternationalizationOption firstLabelOption) {
        this.firstLabelOption = firstLabelOption;
    }

    public void setSecondLabelOption(SKMapInternationalizationOption secondLabelOption) {
        this.secondLabelOption = secondLabelOption;
    }

    public void setShowBothLabels(boolean showBothLabels) {
        this.showBothLabels = showBothLabels;
    }
}
