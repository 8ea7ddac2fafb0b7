/*
 * Maps each language code, written as the enum constant name, to a display name and a flag image
 * address. ItemRecyclerViewAdapter finds the constant with valueOf, so a Language code must match
 * a constant name exactly, case included.
 */
package com.elvomex.runnincity.Fragment.LanguagesFragment;

public enum FlagsCountries {

    fr("french","http://flags.fmcdn.net/data/flags/w1160/fr.png"),
    en("english","http://flags.fmcdn.net/data/flags/w1160/gb.png"),
    es("spanish","http://flags.fmcdn.net/data/flags/w1160/es.png"),
    it("italian","http://flags.fmcdn.net/data/flags/w1160/it.png"),
    de("german","http://flags.fmcdn.net/data/flags/w1160/de.png"),
    nl("dutch","http://flags.fmcdn.net/data/flags/w1160/nl.png");

    private final String name;
    private final String linkToIMG;
    FlagsCountries(String name, String linkToIMG) {
        this.name = name;
        this.linkToIMG = linkToIMG;
    }
    public String getName() {
        return name;
    }
    public String getlinkToIMG() { return linkToIMG; }

}
