/*
 * Names the three user roles, anchor 1, audience 2 and interaction 3, and converts between each
 * role and its code.
 */
package com.valtavik.rtc.enums;

import java.io.Serializable;

/**
 * 用户角色
 */
public enum ChuangUserRole implements Serializable {
    /**
     * 主播
     */
    ANCHOR(1),

    /**
     * 观众
     */
    AUDIENCE(2),

    /**
     * 副播
     */
    INTERACTION(3);

    /**
     * Java serializes enum constants by name, not by this code, so renaming a constant breaks
     * restoring a serialized role even if the code stays the same.
     */
    private int value;

    ChuangUserRole(int value) {
        this.value = value;
    }

    public final int value(){
        return value;
    }

    /**
     * Codes begin at 1, so 0 returns null.
     */
    public static ChuangUserRole getUserRole(int value){
        try{
            if(ANCHOR.value == value)
                return ANCHOR;
            else if (AUDIENCE.value == value)
                return AUDIENCE;
            else if (INTERACTION.value == value)
                return INTERACTION;
            return null;
        }catch (Exception e){
            throw new RuntimeException("The enumeration cannot be found");
        }
    }
}
