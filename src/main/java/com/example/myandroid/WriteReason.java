/*
 * Lists the reasons only. The tests find cell-log rows by these names placed between commas.
 */
package com.example.myandroid;

/**
 * Why a cell row was written; the name fills the row's "source" column.
 */
enum WriteReason {
    NOREASON, RESUME, PAUSE, DESTROY, SAVE, EXIT, TOUCH, BASE, SSI, DATA, CELLINFO, MMAP, GPS, NETWORK, WIFI
}
