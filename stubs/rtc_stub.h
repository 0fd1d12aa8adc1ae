/*
 * Plain stand-in for the native library ChuangRtcKit: the real-time media engine and the client of
 * its media servers, which cannot be had here. It is no media engine. It keeps, in this process,
 * the state the Java side needs (the room, its published and played streams, their last frame and
 * PCM) and answers the way the Java side expects, computed from what the Java side hands it. One
 * process plays both sides: what is published in a room can be played back from it (loopback).
 *
 * This header holds what the parts share: rtc_room.c (session, room, publish, play, controls),
 * rtc_media.c (frames, audio, snapshots, custom render, sound levels) and rtc_mix.c (stream
 * mixing, network speed test).
 */
#ifndef RTC_STUB_H
#define RTC_STUB_H

#include <jni.h>
#include <pthread.h>
#include <stddef.h>

#define RTC_MAX_STREAMS 16
#define RTC_MAX_PLAYS 16
#define RTC_ID_LEN 260
#define RTC_CHANNELS 2

/* Message codes of LiveVideoRoomJNI.onNativeMessage: application | action(status) | message. */
#define RTC_PUBLISH 1179648
#define RTC_PLAY 2228224
#define RTC_ROOM 3276800
#define RTC_DEVICE 4325376

/* ChuangVideoPixelFormat codes */
#define RTC_FMT_NV12 2
#define RTC_FMT_BGRA 3
#define RTC_FMT_I420 4
#define RTC_FMT_NV21 5

typedef struct {
    int used;
    char id[RTC_ID_LEN];
    char room[RTC_ID_LEN];
    char uid[RTC_ID_LEN];
    int channel;
    int width, height, bitrate;
    int audio_only, audio_mute, video_mute, flip, render_mode, buffer_type;
    /* counted since the last stats report, and in total */
    long frames, video_bytes, audio_bytes;
    long total_video_bytes, total_audio_bytes;
    /* the last raw frame, as handed over */
    unsigned char *frame;
    size_t frame_cap;
    int frame_len, frame_w, frame_h, frame_fmt, has_frame;
    /* the last PCM chunk (16-bit), after mixing */
    short *pcm;
    size_t pcm_cap;
    int pcm_samples, sample_rate, channels, has_audio;
    jobject capture;            /* the AudioCapture made for custom audio capture, or NULL */
} rtc_stream;

typedef struct {
    int used;
    char id[RTC_ID_LEN];
    int got_video, got_audio, w, h;
    int audio_mute, video_mute, fill_mode, flip_mode;
} rtc_play;

typedef struct {
    pthread_mutex_t lock;
    JavaVM *vm;
    int initialized;
    char version[256];
    int latency_mode, log_level, aec, ans, agc, network_down, foreground;
    int logged_in, role;
    char app[RTC_ID_LEN], room[RTC_ID_LEN], user[RTC_ID_LEN];
    rtc_stream streams[RTC_MAX_STREAMS];
    rtc_play plays[RTC_MAX_PLAYS];
    struct { int enabled, rate, channels; } audio_source[RTC_CHANNELS];
    int audio_mixing[RTC_CHANNELS];
    int render_audio, render_rate, render_channels;
    int render_type, render_buffer_type, render_format;
    int level_on, level_interval, level_vad;
    long long level_next_ms, stats_next_ms;
    int mix_on;
    /* global references, taken in initSDKNative from the SDK's own class loader */
    jclass jni_cls, media_cls, sources_cls, capture_cls, bitmap_cls, config_cls, channel_cls;
    jclass mixing_data_cls, capture_level_cls, play_level_cls, level_info_cls, list_cls;
    jclass speed_msg_cls, speed_quality_cls, frame_param_cls, encoded_param_cls, byte_buffer_cls;
    jmethodID on_native_message, dispatch_message;
} rtc_engine;

extern rtc_engine rtc;

/* rtc_room.c */
long long rtc_now_ms(void);
JNIEnv *rtc_env(void);
void rtc_send(JNIEnv *env, int code, const char *json);
void rtc_sendf(JNIEnv *env, int code, const char *fmt, ...);
void rtc_json_escape(const char *src, char *dst, size_t cap);
void rtc_copy_jstring(JNIEnv *env, jstring s, char *dst, size_t cap);
rtc_stream *rtc_find_stream(const char *id);
rtc_stream *rtc_stream_on_channel(int channel);
rtc_play *rtc_find_play(const char *id);
int rtc_stream_json(const rtc_stream *s, char *dst, size_t cap);
void rtc_dispatch(JNIEnv *env, jobject message, int application, int action, int type, const char *stream);
jobject rtc_new(JNIEnv *env, jclass cls, const char *sig, ...);
jclass rtc_global_class(JNIEnv *env, jclass old, const char *name);

/* rtc_media.c */
void rtc_media_tick(JNIEnv *env, long long now);
void rtc_stream_release(JNIEnv *env, rtc_stream *s);
void rtc_media_cache(JNIEnv *env);

/* rtc_mix.c */
void rtc_mix_reset(void);

#endif
