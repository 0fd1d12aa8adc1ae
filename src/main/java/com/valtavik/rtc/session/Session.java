/*
 * Holds a status code, an info string and a nested block of session parameters: app key, version,
 * app id, role, room name and timestamp, all kept as strings. Every field and accessor is private,
 * so only Session and its nested class can reach them.
 */
package com.valtavik.rtc.session;

public final class Session {

    /**
     * Being static nested, it needs no enclosing Session instance, and Java lets Session call
     * these private accessors.
     */
    public static final class SessionParams {

        private String appKey;

        private String getAppKey() {
            return appKey;
        }

        private void setAppKey(String appKey) {
            this.appKey = appKey;
        }

        private String version;

        private String getVersion() {
            return version;
        }

        private void setVersion(String version) {
            this.version = version;
        }

        private String appId;

        private String getAppId() {
            return appId;
        }

        private void setAppId(String appId) {
            this.appId = appId;
        }

        private String role;

        private String getRole() {
            return role;
        }

        private void setRole(String role) {
            this.role = role;
        }

        private String roomName;

        private String getRoomName() {
            return roomName;
        }

        private void setRoomName(String roomName) {
            this.roomName = roomName;
        }

        private String timestamp;

        private String getTimestamp() {
            return timestamp;
        }

        private void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * Kept as an int, with no range or meaning checked here.
     */
    private int status;

    private int getStatus() {
        return status;
    }

    private void setStatus(int status) {
        this.status = status;
    }

    private String info;

    private String getInfo() {
        return info;
    }

    private void setInfo(String info) {
        this.info = info;
    }

    /**
     * Stays null until setData is called, because nothing here creates a default parameter block.
     */
    private SessionParams data;

    private SessionParams getData() {
        return data;
    }

    private void setData(SessionParams data) {
        this.data = data;
    }

}
