/*
 * Holds one stored row, its table id and its JSON text, which toString returns.
 */
package com.valtavik.rtc.livevideo.report;

public final class ReportRecord {

    public long id;
    public String info;

    ReportRecord(long id, String info) {
        this.id = id;
        this.info = info;
    }

    @Override
    public final String toString() {
        return info;
    }

}
