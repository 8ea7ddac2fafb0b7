/*
 * Represents a language by its code and shows its name written in that language. The nested enum
 * holds one fixed Language for each of six supported codes, built when the enum is first loaded.
 * Equality and hashing depend on the code alone.
 */
package com.elvomex.runnincity.Model;

import java.util.Locale;

public class Language {

    /**
     * le code de la langue
     */
    private String code;

    /**
     * le nom de la langue
     */
    private String name;

    /**
     * les objets Language disponibles
     */
    public enum LanguageAvailable {
        french(new Language("fr")),
        english(new Language("en")),
        spanish(new Language("es")),
        italian(new Language("it")),
        german(new Language("de")),
        dutch(new Language("nl"));


        private Language value;
        LanguageAvailable(Language value) { this.value = value; }

        /**
         * Maps a code to its enum constant; any other code returns null, and a null code throws
         * because switching on a null String fails.
         */
        public static LanguageAvailable getEnumByCode(String code) {
            switch (code) {
                case "fr" : return french;
                case "en" : return english;
                case "es" : return spanish;
                case "it" : return italian;
                case "de" : return german;
                case "nl" : return dutch;
                default: return null;
            }
        }

        public Language getLanguage() {
            return value;
        }
    };

    /**
     * Derives the display name in the language itself, then capitalizes only the first letter,
     * e.g. "fr" gives "français", which becomes "Français". A code the Locale cannot name gives an
     * empty string, and substring(0, 1) then throws.
     */
    public Language(String code) {
        this.code =  code;
        Locale language = new Locale(code);
        String name = language.getDisplayLanguage(language);
        String first = name.substring(0, 1).toUpperCase();
        String final_name = first + name.substring(1).toLowerCase();
        this.name = final_name;
    }

    /**
     * Two languages are equal when their codes match, whatever their names.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Language) {
            return (((Language) obj).code.equals(this.code));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null code hashes to 7 * 17 = 119; otherwise the code's hash is added to that.
        int result = 17;
        result =  7 * result + (code != null ? code.hashCode() : 0);
        return result;
    }

    public String getCode() {
        return code;
    }

    /**
     * Changing the code changes equality and the hash, so do not call this while the object is
     * stored in a hash-based collection.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
