/*
 * Plain stand-in for the native library ChuangRtcKit (the real-time media engine and the client of its
 * media servers), which cannot be had here. It is no media engine: it keeps the state the Java side needs
 * in this process and answers as the Java side expects (see README.md). One process plays both sides:
 * what is published in a room can be played back from it (loopback).
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_valtavik_rtc_livevideo_jni_LiveVideoRoomJNI_initSDKNative(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return JNI_TRUE;
}
