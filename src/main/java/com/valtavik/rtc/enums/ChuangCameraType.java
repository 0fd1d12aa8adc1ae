/*
 * Tags the front and back camera with codes 1 and 0, and converts codes back to constants through
 * getCameraType.
 */
package com.valtavik.rtc.enums;

/**
 * Camera类型
 */
public enum ChuangCameraType {

        CAMERA_FRONT(1),
        /**
         * Declared after CAMERA_FRONT, so its ordinal() is 1 while its code is 0; store or send
         * value(), not ordinal().
         */
        CAMERA_BACK(0);
        private int value;

        ChuangCameraType(int value) {
            this.value = value;
        }

        public final int value(){
            return value;
        }

        public static ChuangCameraType getCameraType(int value){
            try {
                if (CAMERA_FRONT.value == value)
                    return CAMERA_FRONT;
                else if (CAMERA_BACK.value == value)
                    return CAMERA_BACK;
                return null;
            }catch (Exception e){
                throw new RuntimeException("The enumeration cannot be found");
            }
        }
}
