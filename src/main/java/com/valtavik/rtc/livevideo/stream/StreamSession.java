/*
 * Records one stream's name, server address, playing flag and type, and splits the address into
 * host and port once at construction.
 */
package com.valtavik.rtc.livevideo.stream;

public final class StreamSession {

    private StreamSession(String streamName, String serverAddress, boolean playing,
                          int streamType) {
        this.streamName = streamName;
        this.playing = playing;
        this.serverAddress = serverAddress;
        this.streamType = streamType;

        // Splits on a single space, so "h 80" gives host "h" and port "80"; with no space host and
        // port stay null, parts past the second are ignored, and a null address throws.
        String[] parts = serverAddress.split(" ");
        if (parts.length > 1) {
            host = parts[0];
            port = parts[1];
        }
    }

    String streamName;
    boolean playing;
    String serverAddress;
    String host;
    String port;
    int streamType;

    private String getStreamName() {
        return this.streamName;
    }

    private boolean isPlaying() {
        return this.playing;
    }

    private void setPlaying(boolean playing) {
        this.playing = playing;
    }

    private String getServerAddress() {
        return this.serverAddress;
    }

    private String getHost() {
        return host;
    }

    private String getPort() {
        return port;
    }

    private int getStreamType() {
        return streamType;
    }
}
