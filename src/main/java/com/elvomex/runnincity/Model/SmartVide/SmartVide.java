/*
 * A city fact (smart vide) with an id, a localized description and a played flag. One constructor
 * builds it from a Firebase snapshot, taking the snapshot key as id and the Description in the
 * user's language. The other builds a custom one with an English-only description.
 * SmartVideGenerator sets the played flag so each instance is served once, and both constructors
 * start it unplayed.
 */
package com.elvomex.runnincity.Model.SmartVide;

import com.google.firebase.database.DataSnapshot;
import com.elvomex.runnincity.Util.AppUtils;
import com.elvomex.runnincity.Util.LanguageUtils;

public class SmartVide {

    //region Variable

    private String id;
    private  LanguageUtils description;
    private Boolean isAlreadyPlayed;

    //endregion

    //region Constructor
    public SmartVide(DataSnapshot smartVide)
    {
        id = smartVide.getKey();
        //Will fetch all information with the locale language
        description = AppUtils.getInstance().fetchParameterWithUserLanguage(smartVide,"Description");
        isAlreadyPlayed = false;



    }

    // Custom smartvide
    public SmartVide(String id, String description){
        this.id = id;
        this.description = new LanguageUtils("EN", description);
        isAlreadyPlayed = false;
    }
    //endregion

    // region Getter
    public String getId() {return id;}
    public LanguageUtils getDescription() {return description;}
    public Boolean isAlreadyPlayed(){
        return isAlreadyPlayed;
    }
    // endregion

    // region Setter

    public void setDescription(LanguageUtils description){
        this.description = description;
    }

    public void setAlreadyPlayed(Boolean alreadyPlayed) {isAlreadyPlayed = alreadyPlayed;}

    // endregion
}
