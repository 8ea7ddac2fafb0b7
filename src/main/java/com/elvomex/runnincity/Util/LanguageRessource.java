/*
 * Holds the spoken guidance phrases for one language, chosen once in the constructor and read back
 * through plain getters. The constructor resolves the language, then a single switch fills every
 * phrase field for that language. Some phrases are whole sentences ending with a period (low
 * battery, wrong way, pause, resume). Others are pieces with no closing punctuation, such as the
 * turn openers, the distance pattern and the short joining words, which only read as sentences
 * once they are put together. No setters exist, so an instance never changes after construction.
 */
package com.elvomex.runnincity.Util;

import com.elvomex.runnincity.Model.Language;

/**
 * The phrases the voice guidance speaks, in one of the languages the app supports.
 * getOnDistanceMeters holds a %s for the distance; getToCrossTheRoad starts with a space;
 * getuTurn ends with a space so that the next phrase can follow it directly.
 */
public class LanguageRessource {

    /**
     * The resolved language, never null: a null argument has already become english by the time
     * this field is set.
     */
    private final Language.LanguageAvailable selectedLanguage;

    /**
     * Each phrase field is assigned exactly once, by the constructor's switch, and every branch
     * assigns all twenty-one of them, so no getter on a constructed instance returns null. A new
     * case that forgets a field would leave that getter returning null.
     */
    private String lowBattery;
    /**
     * The sponsor pieces are spaced so they can be joined without extra spaces: the announcement
     * ends with a space, the joining word has a space on each side, and the closing piece starts
     * with ". ". In english, announcement + "A" + and + "B" + closing reads "This route is brought
     * to you by A and B. Find out more about them in the app."
     */
    private String annonceSponsor;
    private String and;
    private String moreSponsorInformations;
    private String routeReached;
    private String inversionRoute;
    private String wrongWay;
    /**
     * Starts with a capital letter and has no closing period, unlike the full sentences above it,
     * so a distance or another phrase can follow it within the same sentence.
     */
    private String continueStraight;
    /**
     * A String.format pattern with one %s. In english, String.format(getOnDistanceMeters(), 250)
     * gives "for 250 meters". %s uses the argument's text form, so a float 250.4f would be read
     * out as "250.4".
     */
    private String onDistanceMeters;
    private String uTurn;
    /**
     * Both words are lowercase and have no surrounding spaces, unlike the sponsor joining word, so
     * whatever puts them into a sentence must add the spaces itself.
     */
    private String then;
    private String turnLeft;
    private String turnRight;
    /**
     * Because of its leading space it can be appended straight to a turn phrase: in english, "Turn
     * left" + this gives "Turn left to cross the road".
     */
    private String toCrossTheRoad;
    private String onto;
    /**
     * These three, like the turn phrases, begin with a capital letter and have no closing period,
     * so they open a sentence that the rest of an announcement finishes.
     */
    private String right;
    private String left;
    private String front;
    private String startNavigation;
    private String pauseNavigation;
    private String resumeNavigation;

    public LanguageRessource(Language.LanguageAvailable language) {
        // Resolving null before the switch matters: a switch on a null enum throws
        // NullPointerException, so without this line a null language would crash instead of
        // falling back to english.
        this.selectedLanguage = language == null ? Language.LanguageAvailable.english : language;
        // This switch is the only place phrases are set. To support another language, add a case
        // here that assigns every field, and keep the same spacing and capitalisation as the
        // existing cases so joined phrases still read correctly.
        switch (selectedLanguage) {
            case french:
                lowBattery = "Votre batterie est faible.";
                annonceSponsor = "Ce parcours vous est proposé par ";
                and = " et ";
                moreSponsorInformations = ". Découvrez-les dans l'application.";
                routeReached = "Vous êtes arrivé au départ du parcours.";
                inversionRoute = "Le sens du parcours a été inversé.";
                wrongWay = "Vous allez dans la mauvaise direction.";
                continueStraight = "Continuez tout droit";
                onDistanceMeters = "sur %s mètres";
                uTurn = "Faites demi-tour. ";
                then = "puis";
                turnLeft = "Tournez à gauche";
                turnRight = "Tournez à droite";
                toCrossTheRoad = " pour traverser la route";
                onto = "sur";
                right = "Sur votre droite";
                left = "Sur votre gauche";
                front = "Devant vous";
                startNavigation = "C'est parti, votre course commence.";
                pauseNavigation = "Course en pause.";
                resumeNavigation = "Reprise de la course.";
                break;
            case italian:
                lowBattery = "La batteria è quasi scarica.";
                annonceSponsor = "Questo percorso ti è offerto da ";
                and = " e ";
                moreSponsorInformations = ". Scoprili nell'app.";
                routeReached = "Sei arrivato all'inizio del percorso.";
                inversionRoute = "Il senso del percorso è stato invertito.";
                wrongWay = "Stai andando nella direzione sbagliata.";
                continueStraight = "Prosegui dritto";
                onDistanceMeters = "per %s metri";
                uTurn = "Torna indietro. ";
                then = "poi";
                turnLeft = "Gira a sinistra";
                turnRight = "Gira a destra";
                toCrossTheRoad = " per attraversare la strada";
                onto = "su";
                right = "Alla tua destra";
                left = "Alla tua sinistra";
                front = "Davanti a te";
                startNavigation = "Si parte, la tua corsa comincia.";
                pauseNavigation = "Corsa in pausa.";
                resumeNavigation = "La corsa riprende.";
                break;
            case spanish:
                lowBattery = "La batería está baja.";
                annonceSponsor = "Esta ruta te la ofrece ";
                and = " y ";
                moreSponsorInformations = ". Descúbrelos en la aplicación.";
                routeReached = "Has llegado al inicio de la ruta.";
                inversionRoute = "El sentido de la ruta se ha invertido.";
                wrongWay = "Vas en la dirección equivocada.";
                continueStraight = "Sigue recto";
                onDistanceMeters = "durante %s metros";
                uTurn = "Da media vuelta. ";
                then = "luego";
                turnLeft = "Gira a la izquierda";
                turnRight = "Gira a la derecha";
                toCrossTheRoad = " para cruzar la calle";
                onto = "hacia";
                right = "A tu derecha";
                left = "A tu izquierda";
                front = "Delante de ti";
                startNavigation = "Vamos, tu carrera empieza.";
                pauseNavigation = "Carrera en pausa.";
                resumeNavigation = "La carrera continúa.";
                break;
            case german:
                lowBattery = "Dein Akku ist fast leer.";
                annonceSponsor = "Diese Strecke wird dir präsentiert von ";
                and = " und ";
                moreSponsorInformations = ". Mehr dazu findest du in der App.";
                routeReached = "Du hast den Start der Strecke erreicht.";
                inversionRoute = "Die Laufrichtung wurde umgekehrt.";
                wrongWay = "Du läufst in die falsche Richtung.";
                continueStraight = "Weiter geradeaus";
                onDistanceMeters = "für %s Meter";
                uTurn = "Bitte umkehren. ";
                then = "dann";
                turnLeft = "Links abbiegen";
                turnRight = "Rechts abbiegen";
                toCrossTheRoad = " und die Straße überqueren";
                onto = "auf";
                right = "Rechts von dir";
                left = "Links von dir";
                front = "Vor dir";
                startNavigation = "Los geht's, dein Lauf beginnt.";
                pauseNavigation = "Lauf pausiert.";
                resumeNavigation = "Lauf wird fortgesetzt.";
                break;
            case dutch:
                lowBattery = "Je batterij is bijna leeg.";
                annonceSponsor = "Deze route wordt je aangeboden door ";
                and = " en ";
                moreSponsorInformations = ". Ontdek ze in de app.";
                routeReached = "Je bent bij het begin van de route.";
                inversionRoute = "De looprichting van de route is omgedraaid.";
                wrongWay = "Je loopt de verkeerde kant op.";
                continueStraight = "Ga rechtdoor";
                onDistanceMeters = "gedurende %s meter";
                uTurn = "Keer om. ";
                then = "dan";
                turnLeft = "Sla linksaf";
                turnRight = "Sla rechtsaf";
                toCrossTheRoad = " om de weg over te steken";
                onto = "naar";
                right = "Aan je rechterkant";
                left = "Aan je linkerkant";
                front = "Voor je";
                startNavigation = "Daar gaan we, je loop begint.";
                pauseNavigation = "Loop gepauzeerd.";
                resumeNavigation = "Loop hervat.";
                break;
            // Covers english and every enum value that has no case of its own. A language added to
            // the enum but not to this switch is therefore spoken in english, even though
            // getSelectedLanguage reports the new value.
            default:
                lowBattery = "Your battery is low.";
                annonceSponsor = "This route is brought to you by ";
                and = " and ";
                moreSponsorInformations = ". Find out more about them in the app.";
                routeReached = "You have reached the start of the route.";
                inversionRoute = "The direction of the route has been reversed.";
                wrongWay = "You are going the wrong way.";
                continueStraight = "Continue straight";
                onDistanceMeters = "for %s meters";
                uTurn = "Turn around. ";
                then = "then";
                turnLeft = "Turn left";
                turnRight = "Turn right";
                toCrossTheRoad = " to cross the road";
                onto = "onto";
                right = "On your right";
                left = "On your left";
                front = "In front of you";
                startNavigation = "Let's go, your run starts now.";
                pauseNavigation = "Run paused.";
                resumeNavigation = "Run resumed.";
                break;
        }
    }

    /**
     * Returns the language after null resolution, so it can differ from the constructor's
     * argument: null in gives english out.
     */
    public Language.LanguageAvailable getSelectedLanguage() {
        return selectedLanguage;
    }

    public String getLowBattery() {
        return lowBattery;
    }

    public String getAnnonceSponsor() {
        return annonceSponsor;
    }

    public String getAnd() {
        return and;
    }

    public String getMoreSponsorInformations() {
        return moreSponsorInformations;
    }

    public String getRouteReached() {
        return routeReached;
    }

    public String getInversionRoute() {
        return inversionRoute;
    }

    public String getWrongWay() {
        return wrongWay;
    }

    public String getContinueStraight() {
        return continueStraight;
    }

    public String getOnDistanceMeters() {
        return onDistanceMeters;
    }

    /**
     * Returns the phrase including its trailing space, so appending the next phrase directly
     * gives, in english, "Turn around. Continue straight".
     */
    public String getuTurn() {
        return uTurn;
    }

    public String getThen() {
        return then;
    }

    public String getTurnLeft() {
        return turnLeft;
    }

    public String getTurnRight() {
        return turnRight;
    }

    public String getToCrossTheRoad() {
        return toCrossTheRoad;
    }

    public String getOnto() {
        return onto;
    }

    public String getRight() {
        return right;
    }

    public String getLeft() {
        return left;
    }

    public String getFront() {
        return front;
    }

    public String getStartNavigation() {
        return startNavigation;
    }

    public String getPauseNavigation() {
        return pauseNavigation;
    }

    public String getResumeNavigation() {
        return resumeNavigation;
    }
}
