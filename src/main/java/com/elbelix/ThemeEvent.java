/*
 * Each constant is passed to ThemeListener.onThemeEvent with the button's selection, and the
 * listener's answer becomes the selection shown.
 */
package com.elbelix;

/**
 * What a dashboard reports to its listener: its buttons (eBtnEv*), the map's buttons (eMap*), the
 * stopwatch (eTim*, eAvgSpErr) and the group link (eAddQQ).
 */
public enum ThemeEvent {
    eBtnEvBle, eBtnEvGps, eBtnEvLam, eBtnEvTim, eBtnEvBat, eBtnEvRcl, eBtnEvSet, eBtnEvMct, eBtnEvErr, eBtnEvSwMap,
    eMapType0, eMapType1, eMapType2, eMapData0, eMapData1, eMapReDef, eMapReCar, eMapRecod,
    eTimReset, eTimColse, eAvgSpErr,
    eAddQQ
}
