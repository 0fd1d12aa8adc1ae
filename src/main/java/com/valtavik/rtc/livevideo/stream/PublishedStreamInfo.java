package com.valtavik.rtc.livevideo.stream;

public final class PublishedStreamInfo extends LiveStreamInfo {
    /**
     * StreamListParser always overwrites this default with the JSON value.
     */
    public String publishAddress = "0.0.0.0:0000";

    public PublishedStreamInfo() {

    }


    private String getPublishAddress() {
        return this.publishAddress;
    }

}
