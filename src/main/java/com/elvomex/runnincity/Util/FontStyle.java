/*
 * Names four font weights, from light to bold, with no attached values.
 */
package com.elvomex.runnincity.Util;

public enum FontStyle {
    light ,
    book ,
    medium,
    bold
}
