/*
 * Marks a stream update as an addition, code 0, or a deletion, code 1; getStreamUpdateType
 * converts a received code back to the constant.
 */
package com.valtavik.rtc.enums;

/**
 * 流更新类型
 */
public enum ChuangStreamUpdateType {

    /**
     * 新增流
     */
    ADD(0),

    /**
     * 删除流
     */
    DELETE(1);

    private int value;

    ChuangStreamUpdateType(int value) {
        this.value = value;
    }

    public final int value(){
        return this.value;
    }

    /**
     * Unknown codes return null, so callers must check before treating the result as ADD or
     * DELETE.
     */
    public static ChuangStreamUpdateType getStreamUpdateType(int value){
        try {
            if (ADD.value == value)
                return ADD;
            else if (DELETE.value == value)
                return DELETE;

            return null;
        }catch (Exception e){
            throw new RuntimeException("The enumeration cannot be found");
        }
    }
}
