/*
 * Plain stand-in for the native library ChuangRtcKit (see rtc_stub.h), part 1: the engine's
 * session, the room and its published streams, publish, play and the controls around them.
 * Answers reach Java through LiveVideoRoomJNI.onNativeMessage with the message codes that its
 * handlers switch on; every answer is computed from what the Java side handed over.
 */
#include "rtc_stub.h"

#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define JNI_FN(cls, name) Java_com_valtavik_rtc_livevideo_jni_##cls##_##name

rtc_engine rtc = {.lock = PTHREAD_MUTEX_INITIALIZER};

/* A native that only keeps the value it is handed. */
#define STORE_FN(name, type, field)                                                 \
    JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, name)(JNIEnv *env, jclass cls, type value) \
    {                                                                               \
        (void)env; (void)cls;                                                       \
        rtc.field = value;                                                          \
    }

static pthread_t ticker;
static int ticker_started;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)reserved;
    rtc.vm = vm;
    return JNI_VERSION_1_6;
}

long long rtc_now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* The calling thread's JNIEnv; threads of the stand-in attach as daemons. */
JNIEnv *rtc_env(void)
{
    JNIEnv *env = NULL;
    if ((*rtc.vm)->GetEnv(rtc.vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) {
        (*rtc.vm)->AttachCurrentThreadAsDaemon(rtc.vm, (void **)&env, NULL);
    }
    return env;
}

void rtc_send(JNIEnv *env, int code, const char *json)
{
    jstring s = (*env)->NewStringUTF(env, json);
    (*env)->CallStaticVoidMethod(env, rtc.jni_cls, rtc.on_native_message, code, s);
    (*env)->DeleteLocalRef(env, s);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

void rtc_sendf(JNIEnv *env, int code, const char *fmt, ...)
{
    char buf[8192];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    rtc_send(env, code, buf);
}

void rtc_json_escape(const char *src, char *dst, size_t cap)
{
    size_t n = 0;
    for (; *src && n + 7 < cap; src++) {
        unsigned char c = (unsigned char)*src;
        if (c == '"' || c == '\\') {
            dst[n++] = '\\';
            dst[n++] = (char)c;
        } else if (c < 0x20) {
            n += (size_t)snprintf(dst + n, cap - n, "\\u%04x", c);
        } else {
            dst[n++] = (char)c;
        }
    }
    dst[n] = 0;
}

void rtc_copy_jstring(JNIEnv *env, jstring s, char *dst, size_t cap)
{
    dst[0] = 0;
    if (s == NULL) {
        return;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c != NULL) {
        snprintf(dst, cap, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

rtc_stream *rtc_find_stream(const char *id)
{
    for (int i = 0; i < RTC_MAX_STREAMS; i++) {
        if (rtc.streams[i].used && strcmp(rtc.streams[i].id, id) == 0) {
            return &rtc.streams[i];
        }
    }
    return NULL;
}

rtc_stream *rtc_stream_on_channel(int channel)
{
    for (int i = 0; i < RTC_MAX_STREAMS; i++) {
        if (rtc.streams[i].used && rtc.streams[i].channel == channel) {
            return &rtc.streams[i];
        }
    }
    return NULL;
}

rtc_play *rtc_find_play(const char *id)
{
    for (int i = 0; i < RTC_MAX_PLAYS; i++) {
        if (rtc.plays[i].used && strcmp(rtc.plays[i].id, id) == 0) {
            return &rtc.plays[i];
        }
    }
    return NULL;
}

/* One entry of a stream list, with every key stream/StreamListParser requires. */
int rtc_stream_json(const rtc_stream *s, char *dst, size_t cap)
{
    return snprintf(dst, cap,
                    "{\"streamName\":\"%s\",\"publishAddress\":\"127.0.0.1:0\",\"width\":%d,\"height\":%d,"
                    "\"streamType\":0,\"removeReason\":0,\"streamStat\":%d,\"uidString\":\"%s\"}",
                    s->id, s->width, s->height, s->audio_only ? 1 : 0, s->uid);
}

/* A room message 1210 with one stream added (type 0) or removed (type 1). */
static void send_stream_update(JNIEnv *env, const rtc_stream *s, int type)
{
    char entry[1024];
    rtc_stream_json(s, entry, sizeof entry);
    rtc_sendf(env, RTC_ROOM + 1210, "{\"type\":%d,\"streams\":[%s]}", type, entry);
}

jobject rtc_new(JNIEnv *env, jclass cls, const char *sig, ...)
{
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", sig);
    va_list ap;
    va_start(ap, sig);
    jobject o = (*env)->NewObjectV(env, cls, ctor, ap);
    va_end(ap);
    return o;
}

/* Sets the LiveVideoMessage fields and hands the message to LiveVideoRoomJNI.dispatchMessage. */
void rtc_dispatch(JNIEnv *env, jobject message, int application, int action, int type, const char *stream)
{
    jclass cls = (*env)->GetObjectClass(env, message);
    (*env)->SetIntField(env, message, (*env)->GetFieldID(env, cls, "application", "I"), application);
    (*env)->SetIntField(env, message, (*env)->GetFieldID(env, cls, "action", "I"), action);
    (*env)->SetIntField(env, message, (*env)->GetFieldID(env, cls, "type", "I"), type);
    jstring id = (*env)->NewStringUTF(env, stream ? stream : "");
    (*env)->SetObjectField(env, message, (*env)->GetFieldID(env, cls, "streamID", "Ljava/lang/String;"), id);
    (*env)->CallStaticVoidMethod(env, rtc.jni_cls, rtc.dispatch_message, message);
    (*env)->DeleteLocalRef(env, id);
    (*env)->DeleteLocalRef(env, cls);
}

jclass rtc_global_class(JNIEnv *env, jclass old, const char *name)
{
    if (old != NULL) {
        (*env)->DeleteGlobalRef(env, old);
    }
    jclass local = (*env)->FindClass(env, name);
    if (local == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass global = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return global;
}

static void *tick_loop(void *arg)
{
    (void)arg;
    JNIEnv *env = rtc_env();
    for (;;) {
        usleep(20000);
        rtc_media_tick(env, rtc_now_ms());
    }
    return NULL;
}

static void clear_session(JNIEnv *env)
{
    for (int i = 0; i < RTC_MAX_STREAMS; i++) {
        if (rtc.streams[i].used) {
            rtc_stream_release(env, &rtc.streams[i]);
        }
    }
    memset(rtc.plays, 0, sizeof rtc.plays);
    rtc.logged_in = 0;
    rtc.room[0] = 0;
}

/* A fresh engine: the classes the stand-in calls back are taken from the SDK's class loader. */
JNIEXPORT jboolean JNICALL JNI_FN(LiveVideoRoomJNI, initSDKNative)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&rtc.lock);
    rtc.jni_cls = rtc_global_class(env, rtc.jni_cls, "com/valtavik/rtc/livevideo/jni/LiveVideoRoomJNI");
    rtc.media_cls = rtc_global_class(env, rtc.media_cls, "com/valtavik/rtc/livevideo/video/VideoMediaEngine");
    rtc.on_native_message = (*env)->GetStaticMethodID(env, cls, "onNativeMessage", "(ILjava/lang/String;)V");
    rtc.dispatch_message = (*env)->GetStaticMethodID(env, cls, "dispatchMessage",
                                                     "(Lcom/valtavik/rtc/livevideo/message/LiveVideoMessage;)V");
    rtc_media_cache(env);
    clear_session(env);
    rtc.initialized = 1;
    rtc.network_down = 0;
    rtc.level_on = 0;
    rtc.level_interval = 100;
    rtc.mix_on = 0;
    memset(rtc.audio_source, 0, sizeof rtc.audio_source);
    memset(rtc.audio_mixing, 0, sizeof rtc.audio_mixing);
    rtc.render_audio = 0;
    rtc.render_type = 0;
    if (!ticker_started) {
        ticker_started = pthread_create(&ticker, NULL, tick_loop, NULL) == 0;
    }
    pthread_mutex_unlock(&rtc.lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, setVersionNative)(JNIEnv *env, jclass cls, jstring version)
{
    (void)cls;
    pthread_mutex_lock(&rtc.lock);
    rtc_copy_jstring(env, version, rtc.version, sizeof rtc.version);
    pthread_mutex_unlock(&rtc.lock);
}

JNIEXPORT jstring JNICALL JNI_FN(LiveVideoRoomJNI, getSDKVersion)(JNIEnv *env, jclass cls)
{
    (void)cls;
    char version[256];
    pthread_mutex_lock(&rtc.lock);
    snprintf(version, sizeof version, "%s", rtc.version);
    pthread_mutex_unlock(&rtc.lock);
    return (*env)->NewStringUTF(env, version);
}

STORE_FN(setLatencyModeNative, jint, latency_mode)

STORE_FN(setLogLevel, jint, log_level)

JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, noticeNetworkStateChangeNative)(JNIEnv *env, jclass cls, jboolean up)
{
    (void)env; (void)cls;
    rtc.network_down = !up;
}

/* FNV-1a over "appId:userId", kept positive. */
JNIEXPORT jlong JNICALL JNI_FN(LiveVideoRoomJNI, getSDKUidNative)(JNIEnv *env, jclass cls, jstring app, jstring user)
{
    (void)cls;
    char a[RTC_ID_LEN], u[RTC_ID_LEN], both[2 * RTC_ID_LEN + 2];
    rtc_copy_jstring(env, app, a, sizeof a);
    rtc_copy_jstring(env, user, u, sizeof u);
    snprintf(both, sizeof both, "%s:%s", a, u);
    uint64_t h = 1469598103934665603ULL;
    for (const char *p = both; *p; p++) {
        h = (h ^ (unsigned char)*p) * 1099511628211ULL;
    }
    return (jlong)(h & 0x7fffffffffffffffULL);
}

/* 1200 with the streams published in that room, or 1201 when the engine cannot log in. */
JNIEXPORT jboolean JNICALL JNI_FN(LiveVideoRoomJNI, loginRoomNative)(JNIEnv *env, jclass cls, jstring app, jstring room,
                                                                  jstring user, jint role)
{
    (void)cls;
    char list[RTC_MAX_STREAMS * 1024 + 64];
    int refused = 0;
    pthread_mutex_lock(&rtc.lock);
    if (!rtc.initialized) {
        refused = 10001;
    } else if (rtc.network_down) {
        refused = 11012;
    } else {
        rtc_copy_jstring(env, app, rtc.app, sizeof rtc.app);
        rtc_copy_jstring(env, room, rtc.room, sizeof rtc.room);
        rtc_copy_jstring(env, user, rtc.user, sizeof rtc.user);
        rtc.role = role;
        rtc.logged_in = 1;
        size_t n = (size_t)snprintf(list, sizeof list, "{\"status\":0,\"streams\":[");
        int first = 1;
        for (int i = 0; i < RTC_MAX_STREAMS; i++) {
            rtc_stream *s = &rtc.streams[i];
            if (s->used && strcmp(s->room, rtc.room) == 0) {
                n += (size_t)snprintf(list + n, sizeof list - n, first ? "" : ",");
                n += (size_t)rtc_stream_json(s, list + n, sizeof list - n);
                first = 0;
            }
        }
        snprintf(list + n, sizeof list - n, "]}");
    }
    pthread_mutex_unlock(&rtc.lock);
    if (refused) {
        rtc_sendf(env, RTC_ROOM + 1201, "{\"status\":%d}", refused);
        return JNI_FALSE;
    }
    rtc_send(env, RTC_ROOM + 1200, list);
    return JNI_TRUE;
}

/* Ends the session; 1204 answers the user's own logout (type 0). */
JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, logoutRoomNative)(JNIEnv *env, jclass cls, jint type)
{
    (void)cls;
    pthread_mutex_lock(&rtc.lock);
    clear_session(env);
    pthread_mutex_unlock(&rtc.lock);
    if (type == 0) {
        rtc_send(env, RTC_ROOM + 1204, "{\"status\":0}");
    }
}

static jobject channel_handler(JNIEnv *env)
{
    jmethodID get = (*env)->GetStaticMethodID(env, rtc.media_cls, "getCaptureHandler",
                                              "()Lcom/valtavik/rtc/livevideo/callback/ILiveVideoCustomVideoCaptureHandler;");
    return (*env)->CallStaticObjectMethod(env, rtc.media_cls, get);
}

/* Starts or stops the custom capture handler of a channel, if one is set. */
static void capture_handler(JNIEnv *env, int channel, int start)
{
    jobject handler = channel_handler(env);
    if (handler == NULL) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, handler);
    if (start) {
        (*env)->CallBooleanMethod(env, handler, (*env)->GetMethodID(env, cls, "onStart", "(I)Z"), channel);
    } else {
        (*env)->CallVoidMethod(env, handler, (*env)->GetMethodID(env, cls, "onStop", "(I)V"), channel);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, handler);
}

static void channel_handle(JNIEnv *env, int channel, int put)
{
    if (put) {
        jmethodID m = (*env)->GetStaticMethodID(env, rtc.media_cls, "putChannelHandle", "(IJ)V");
        (*env)->CallStaticVoidMethod(env, rtc.media_cls, m, channel, (jlong)(channel + 1));
    } else {
        jmethodID m = (*env)->GetStaticMethodID(env, rtc.media_cls, "removeChannelHandle", "(I)V");
        (*env)->CallStaticVoidMethod(env, rtc.media_cls, m, channel);
    }
}

static int int_field(JNIEnv *env, jobject o, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    jint v = (*env)->GetIntField(env, o, (*env)->GetFieldID(env, cls, name, "I"));
    (*env)->DeleteLocalRef(env, cls);
    return v;
}

static int bool_field(JNIEnv *env, jobject o, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    jboolean v = (*env)->GetBooleanField(env, o, (*env)->GetFieldID(env, cls, name, "Z"));
    (*env)->DeleteLocalRef(env, cls);
    return v;
}

static jobject object_field(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    jobject v = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, cls, name, sig));
    (*env)->DeleteLocalRef(env, cls);
    return v;
}

void rtc_start_audio_capture(JNIEnv *env, rtc_stream *s);

/*
 * Reads the ChuangPublishConfig, registers the stream in the room, puts the channel's handle,
 * starts custom capture, answers publish 2 and tells the room (1210 add).
 */
JNIEXPORT jboolean JNICALL JNI_FN(LiveVideoRoomJNI, startPublishStreamNative)(JNIEnv *env, jclass cls, jobject config)
{
    (void)cls;
    char id[RTC_ID_LEN];
    jstring jid = object_field(env, config, "streamID", "Ljava/lang/String;");
    rtc_copy_jstring(env, jid, id, sizeof id);
    int channel = int_field(env, config, "publishChannel");
    jobject video = object_field(env, config, "videoConfig", "Lcom/valtavik/rtc/entity/ChuangVideoConfig;");
    int status = 0;
    rtc_stream *s = NULL;
    pthread_mutex_lock(&rtc.lock);
    if (!rtc.logged_in) {
        status = 12008;
    } else if ((s = rtc_find_stream(id)) != NULL && s->channel != channel) {
        status = 12007;
        s = NULL;
    } else {
        if (s == NULL) {
            for (int i = 0; i < RTC_MAX_STREAMS && s == NULL; i++) {
                if (!rtc.streams[i].used) {
                    s = &rtc.streams[i];
                }
            }
        }
        if (s == NULL) {
            status = 10010;
        } else {
            memset(s, 0, sizeof *s);
            s->used = 1;
            snprintf(s->id, sizeof s->id, "%s", id);
            snprintf(s->room, sizeof s->room, "%s", rtc.room);
            snprintf(s->uid, sizeof s->uid, "%s", rtc.user);
            s->channel = channel;
            s->audio_only = bool_field(env, config, "isAudioOnly");
            s->audio_mute = bool_field(env, config, "audioMute");
            s->video_mute = bool_field(env, config, "videoMute");
            s->flip = int_field(env, config, "videoFlipMode");
            s->render_mode = int_field(env, config, "videoRenderMode");
            s->buffer_type = int_field(env, config, "customVideoBufferType");
            if (video != NULL) {
                s->width = int_field(env, video, "encodeWidth");
                s->height = int_field(env, video, "encodeHeight");
                s->bitrate = int_field(env, video, "bitrateKbps");
            }
        }
    }
    int custom = s != NULL && s->buffer_type != 0;
    int audio_source = s != NULL && channel >= 0 && channel < RTC_CHANNELS && rtc.audio_source[channel].enabled;
    pthread_mutex_unlock(&rtc.lock);

    if (status != 0) {
        rtc_sendf(env, RTC_PUBLISH + 2, "{\"streamID\":\"%s\",\"status\":%d}", id, status);
        return JNI_FALSE;
    }
    channel_handle(env, channel, 1);
    if (custom) {
        capture_handler(env, channel, 1);
    }
    if (audio_source) {
        rtc_start_audio_capture(env, s);
    }
    rtc_sendf(env, RTC_PUBLISH + 2, "{\"streamID\":\"%s\",\"status\":0}", id);
    pthread_mutex_lock(&rtc.lock);
    rtc_stream copy = *s;
    pthread_mutex_unlock(&rtc.lock);
    send_stream_update(env, &copy, 0);
    return JNI_TRUE;
}

/* The reverse of a start; with notify, publish 4 and the room's 1210 delete follow. */
static void stop_publish(JNIEnv *env, jstring jid, int notify)
{
    char id[RTC_ID_LEN];
    rtc_copy_jstring(env, jid, id, sizeof id);
    if (id[0] == 0) {
        return;
    }
    pthread_mutex_lock(&rtc.lock);
    rtc_stream *s = rtc_find_stream(id);
    rtc_stream copy;
    if (s != NULL) {
        copy = *s;
        s->capture = NULL;
        rtc_stream_release(env, s);
    }
    pthread_mutex_unlock(&rtc.lock);
    if (s != NULL) {
        if (copy.capture != NULL) {
            jclass c = (*env)->GetObjectClass(env, copy.capture);
            (*env)->CallVoidMethod(env, copy.capture, (*env)->GetMethodID(env, c, "stopCapture", "()V"));
            (*env)->DeleteLocalRef(env, c);
            (*env)->DeleteGlobalRef(env, copy.capture);
        }
        channel_handle(env, copy.channel, 0);
        if (copy.buffer_type != 0) {
            capture_handler(env, copy.channel, 0);
        }
    }
    if (notify) {
        rtc_sendf(env, RTC_PUBLISH + 4, "{\"streamID\":\"%s\",\"status\":0}", id);
        if (s != NULL) {
            send_stream_update(env, &copy, 1);
        }
    }
}

JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, stopPublishStreamNative)(JNIEnv *env, jclass cls, jstring id)
{
    (void)cls;
    stop_publish(env, id, 1);
}

JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, stopPublishStreamNativeWithCode)(JNIEnv *env, jclass cls, jstring id, jint code)
{
    (void)cls; (void)code;
    stop_publish(env, id, 0);
}

/* 100 with status 0 for a stream published in the room, 10008 for any other. */
JNIEXPORT jboolean JNICALL JNI_FN(LiveVideoRoomJNI, startPlayStreamNativeWithConfig)(JNIEnv *env, jclass cls, jobject config,
                                                                                  jobject view)
{
    (void)cls; (void)view;
    char id[RTC_ID_LEN];
    jstring jid = object_field(env, config, "streamID", "Ljava/lang/String;");
    rtc_copy_jstring(env, jid, id, sizeof id);
    int status = 0;
    pthread_mutex_lock(&rtc.lock);
    rtc_stream *s = rtc_find_stream(id);
    rtc_play *p = rtc_find_play(id);
    if (!rtc.logged_in || s == NULL || strcmp(s->room, rtc.room) != 0) {
        status = 10008;
    } else if (p == NULL) {
        for (int i = 0; i < RTC_MAX_PLAYS && p == NULL; i++) {
            if (!rtc.plays[i].used) {
                p = &rtc.plays[i];
                memset(p, 0, sizeof *p);
                p->used = 1;
                snprintf(p->id, sizeof p->id, "%s", id);
            }
        }
        if (p == NULL) {
            status = 10010;
        }
    }
    if (p != NULL) {
        p->fill_mode = int_field(env, config, "fillMode");
        p->flip_mode = int_field(env, config, "flipMode");
    }
    pthread_mutex_unlock(&rtc.lock);
    rtc_sendf(env, RTC_PLAY + 100, "{\"streamID\":\"%s\",\"status\":%d}", id, status);
    return status == 0;
}

JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, updatePlayStreamNative)(JNIEnv *env, jclass cls, jstring id, jobject view)
{
    (void)env; (void)cls; (void)id; (void)view;
}

static int stop_play(JNIEnv *env, jstring jid, char *id)
{
    rtc_copy_jstring(env, jid, id, RTC_ID_LEN);
    pthread_mutex_lock(&rtc.lock);
    rtc_play *p = rtc_find_play(id);
    if (p != NULL) {
        p->used = 0;
    }
    pthread_mutex_unlock(&rtc.lock);
    return p != NULL;
}

JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, stopPlayStreamNative)(JNIEnv *env, jclass cls, jstring jid)
{
    (void)cls;
    char id[RTC_ID_LEN];
    if (stop_play(env, jid, id)) {
        rtc_sendf(env, RTC_PLAY + 110, "{\"streamID\":\"%s\",\"status\":0}", id);
    }
}

JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, stopPlayStreamNativeWithCode)(JNIEnv *env, jclass cls, jstring jid, jint code)
{
    (void)cls; (void)code;
    char id[RTC_ID_LEN];
    stop_play(env, jid, id);
}

/*
 * The same call mutes a published stream (its players hear of it as 111) and a played one (the
 * remote mute is stored).
 */
static void set_mute(JNIEnv *env, jstring jid, int mute, int video)
{
    char id[RTC_ID_LEN];
    rtc_copy_jstring(env, jid, id, sizeof id);
    int notify = 0;
    pthread_mutex_lock(&rtc.lock);
    rtc_stream *s = rtc_find_stream(id);
    rtc_play *p = rtc_find_play(id);
    if (s != NULL) {
        int *flag = video ? &s->video_mute : &s->audio_mute;
        notify = *flag != mute && p != NULL;
        *flag = mute;
    }
    if (p != NULL) {
        *(video ? &p->video_mute : &p->audio_mute) = mute;
    }
    pthread_mutex_unlock(&rtc.lock);
    if (notify) {
        int state = video ? (mute ? 203 : 204) : (mute ? 201 : 202);
        rtc_sendf(env, RTC_PLAY + 111, "{\"streamID\":\"%s\",\"status\":%d}", id, state);
    }
}

JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, setAudioMuteNative)(JNIEnv *env, jclass cls, jstring id, jboolean mute)
{
    (void)cls;
    set_mute(env, id, mute, 0);
}

JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, setVideoMuteNative)(JNIEnv *env, jclass cls, jstring id, jboolean mute)
{
    (void)cls;
    set_mute(env, id, mute, 1);
}

/* 109 to the players of the stream. */
JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, sendPublishStreamMessageNative)(JNIEnv *env, jclass cls, jstring jid,
                                                                             jstring message)
{
    (void)cls;
    char id[RTC_ID_LEN], raw[4096], escaped[8192];
    rtc_copy_jstring(env, jid, id, sizeof id);
    rtc_copy_jstring(env, message, raw, sizeof raw);
    rtc_json_escape(raw, escaped, sizeof escaped);
    pthread_mutex_lock(&rtc.lock);
    int played = rtc_find_stream(id) != NULL && rtc_find_play(id) != NULL;
    pthread_mutex_unlock(&rtc.lock);
    if (played) {
        rtc_sendf(env, RTC_PLAY + 109, "{\"streamID\":\"%s\",\"msg\":\"%s\",\"offset\":0}", id, escaped);
    }
}

/* Accepted for a stream of this session; the flip is kept with the stream. */
JNIEXPORT jboolean JNICALL JNI_FN(LiveVideoRoomJNI, setExternalVideoFlipNative)(JNIEnv *env, jclass cls, jstring jid, jint flip)
{
    (void)cls;
    char id[RTC_ID_LEN];
    rtc_copy_jstring(env, jid, id, sizeof id);
    if (flip < 0 || flip > 3) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&rtc.lock);
    rtc_stream *s = rtc_find_stream(id);
    if (s != NULL) {
        s->flip = flip;
    }
    pthread_mutex_unlock(&rtc.lock);
    return s != NULL;
}

JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, setVideoPublishConfigNative)(JNIEnv *env, jclass cls, jstring jid, jint w,
                                                                          jint h, jint bitrate)
{
    (void)cls;
    char id[RTC_ID_LEN];
    rtc_copy_jstring(env, jid, id, sizeof id);
    pthread_mutex_lock(&rtc.lock);
    rtc_stream *s = rtc_find_stream(id);
    if (s != NULL) {
        s->width = w;
        s->height = h;
        s->bitrate = bitrate;
    }
    pthread_mutex_unlock(&rtc.lock);
}

JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, setVideoRenderModeNative)(JNIEnv *env, jclass cls, jstring jid, jint mode)
{
    (void)cls;
    char id[RTC_ID_LEN];
    rtc_copy_jstring(env, jid, id, sizeof id);
    pthread_mutex_lock(&rtc.lock);
    rtc_stream *s = rtc_find_stream(id);
    rtc_play *p = rtc_find_play(id);
    if (s != NULL) {
        s->render_mode = mode;
    }
    if (p != NULL) {
        p->fill_mode = mode;
    }
    pthread_mutex_unlock(&rtc.lock);
}

JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, setVideoRenderFlipModeNative)(JNIEnv *env, jclass cls, jstring jid, jint mode)
{
    (void)cls;
    char id[RTC_ID_LEN];
    rtc_copy_jstring(env, jid, id, sizeof id);
    pthread_mutex_lock(&rtc.lock);
    rtc_play *p = rtc_find_play(id);
    if (p != NULL) {
        p->flip_mode = mode;
    }
    pthread_mutex_unlock(&rtc.lock);
}

STORE_FN(enableAECNative, jboolean, aec)

STORE_FN(enableANSNative, jboolean, ans)

STORE_FN(enableAGCNative, jboolean, agc)

/* The stream list of the current room, as a 1210 add. */
JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, sendRequestUserStreamList)(JNIEnv *env, jclass cls)
{
    (void)cls;
    for (int i = 0; i < RTC_MAX_STREAMS; i++) {
        pthread_mutex_lock(&rtc.lock);
        rtc_stream copy = rtc.streams[i];
        int listed = copy.used && rtc.logged_in && strcmp(copy.room, rtc.room) == 0;
        pthread_mutex_unlock(&rtc.lock);
        if (listed) {
            send_stream_update(env, &copy, 0);
        }
    }
}

JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, reportCrashMessageNative)(JNIEnv *env, jclass cls, jstring content)
{
    (void)env; (void)cls; (void)content;
}

JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, reportMessageNative)(JNIEnv *env, jclass cls, jint type, jstring content)
{
    (void)env; (void)cls; (void)type; (void)content;
}

JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, restartAudioRenderNative)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
}

JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, setAudioRecordConfigNative)(JNIEnv *env, jclass cls, jobject config, jint ch)
{
    (void)env; (void)cls; (void)config; (void)ch;
}

JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, startAudioRecordNative)(JNIEnv *env, jclass cls, jint ch)
{
    (void)env; (void)cls; (void)ch;
}

JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, stopAudioRecordNative)(JNIEnv *env, jclass cls, jint ch)
{
    (void)env; (void)cls; (void)ch;
}

/*
 * RC4 of the string's UTF-8 bytes with the key, written to exactly dstLength bytes of dst: a
 * shorter text is padded with encrypted zeros, a longer one cut.
 */
JNIEXPORT void JNICALL JNI_FN(LiveVideoRoomJNI, rc4EncryptNative)(JNIEnv *env, jclass cls, jstring src, jobject dst,
                                                               jint dst_len, jstring key, jint key_len)
{
    (void)cls;
    unsigned char *out = (*env)->GetDirectBufferAddress(env, dst);
    jlong cap = (*env)->GetDirectBufferCapacity(env, dst);
    if (out == NULL || dst_len <= 0 || dst_len > cap) {
        return;
    }
    const char *text = (*env)->GetStringUTFChars(env, src, NULL);
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    size_t text_len = strlen(text), klen = strlen(k);
    if (key_len > 0 && (size_t)key_len < klen) {
        klen = (size_t)key_len;
    }
    unsigned char S[256];
    for (int i = 0; i < 256; i++) {
        S[i] = (unsigned char)i;
    }
    for (int i = 0, j = 0; i < 256 && klen > 0; i++) {
        j = (j + S[i] + (unsigned char)k[i % klen]) & 0xff;
        unsigned char t = S[i]; S[i] = S[j]; S[j] = t;
    }
    for (int n = 0, i = 0, j = 0; n < dst_len; n++) {
        i = (i + 1) & 0xff;
        j = (j + S[i]) & 0xff;
        unsigned char t = S[i]; S[i] = S[j]; S[j] = t;
        unsigned char plain = (size_t)n < text_len ? (unsigned char)text[n] : 0;
        out[n] = plain ^ S[(S[i] + S[j]) & 0xff];
    }
    (*env)->ReleaseStringUTFChars(env, src, text);
    (*env)->ReleaseStringUTFChars(env, key, k);
}

/* The app's foreground state, as AppBackgroundListener reports it. */
JNIEXPORT void JNICALL Java_com_valtavik_rtc_livevideo_common_AppBackgroundListener_reportAppBecomingBackground(JNIEnv *env,
                                                                                                             jobject self)
{
    (void)env; (void)self;
    rtc.foreground = 0;
}

JNIEXPORT void JNICALL Java_com_valtavik_rtc_livevideo_common_AppBackgroundListener_reportAppBecomingForeground(JNIEnv *env,
                                                                                                             jobject self)
{
    (void)env; (void)self;
    rtc.foreground = 1;
}
