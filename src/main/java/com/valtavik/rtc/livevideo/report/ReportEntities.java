/*
 * Collects report records in a single mutable list. getInfo returns that list itself, so changes
 * made through it or through clearInfo are seen by every holder.
 */
package com.valtavik.rtc.livevideo.report;

import java.util.ArrayList;
import java.util.List;

/**
 * One upload of report records: the list of InfoBean that JsonUtils writes as "info".
 */
public class ReportEntities {
    private final List<InfoBean> info = new ArrayList<>();

    public final void addInfo(InfoBean infoBean) {
        info.add(infoBean);
    }

    public final void clearInfo() {
        info.clear();
    }

    public final List<InfoBean> getInfo() {
        return info;
    }

    /**
     * One stored report record.
     */
    public static class InfoBean {
        public InfoBean() {
        }
    }
}
