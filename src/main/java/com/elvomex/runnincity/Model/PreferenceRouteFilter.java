/*
 * Holds optional route-filter bounds for length and ascent plus one Boolean flag, all starting as
 * null. Plain getters and setters read and replace them. Nothing here checks that a minimum is not
 * above its maximum, and nothing gives the bounds a unit.
 */
package com.elvomex.runnincity.Model;

public class PreferenceRouteFilter {

    private Integer lengthMin;
    private Integer lengthMax;
    private Integer ascentMin;
    private Integer ascentMax;
    private Boolean agresSportif;

    /**
     * Every field is set to null explicitly, so an unset bound stays distinct from a bound of
     * zero.
     */
    public PreferenceRouteFilter(){
        lengthMin = null;
        lengthMax = null;
        ascentMin = null;
        ascentMax = null;
        agresSportif = null;
    }

    public Integer getLengthMin() {
        return lengthMin;
    }

    public void setLengthMin(Integer lengthMin) {
        this.lengthMin = lengthMin;
    }

    public Integer getLengthMax() {
        return lengthMax;
    }

    public void setLengthMax(Integer lengthMax) {
        this.lengthMax = lengthMax;
    }

    public Integer getAscentMin() {
        return ascentMin;
    }

    public void setAscentMin(Integer ascentMin) {
        this.ascentMin = ascentMin;
    }

    public Integer getAscentMax() {
        return ascentMax;
    }

    public void setAscentMax(Integer ascentMax) {
        this.ascentMax = ascentMax;
    }

    public Boolean getAgresSportif() {
        return agresSportif;
    }

    public void setAgresSportif(Boolean agresSportif) {
        this.agresSportif = agresSportif;
    }
}
