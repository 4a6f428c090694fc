/*
 * Maps a menu item id back to its constant by ordinal.
 */
package com.example.myandroid;

/**
 * Items of the menu that fillMenu builds below API 17; each item id is the constant's ordinal.
 * IUNKNOWN stands for any other id, which onOptionsItemSelected hands to the superclass.
 */
enum MenuId {
    IEXIT, ISAVE, IVERSION, IAIRPLANE, IMAPVIEW, ISATELLITE, ICENTERVIEW, IDONTCENTER,
    ISMALLSTEP, ILARGESTEP, ISHORTTIME, ILONGTIME, IUNKNOWN;

    static MenuId fromId(int id) {
        // Any id outside 0 to 11 gives IUNKNOWN, so fromId(999) and fromId(-1) both return
        // IUNKNOWN.
        if (id < 0 || id >= IUNKNOWN.ordinal()) return IUNKNOWN;
        return values()[id];
    }
}
