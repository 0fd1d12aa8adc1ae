/*
 * Plain stand-in for the native library ChuangRtcKit (see rtc_stub.h), part 2: the frames and
 * audio of published streams. Frames handed over per channel handle are counted for the stats
 * and the players' first-frame and size events; the last raw frame is kept for snapshots and the
 * players' custom video render. PCM from custom audio capture (mixed with the mixing handler's
 * data) is what the sound-level monitor measures and what custom audio render hands back.
 * Pixel formats are converted with Debian's libyuv.
 */
#include "rtc_stub.h"

#include <libyuv.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ROOM_FN(name) Java_com_valtavik_rtc_livevideo_jni_LiveVideoRoomJNI_##name
#define MEDIA_FN(name) Java_com_valtavik_rtc_livevideo_video_VideoMediaEngine_##name

void rtc_media_cache(JNIEnv *env)
{
    rtc.sources_cls = rtc_global_class(env, rtc.sources_cls, "com/valtavik/rtc/livevideo/audio/AudioSourceRegistry");
    rtc.capture_cls = rtc_global_class(env, rtc.capture_cls, "com/valtavik/rtc/livevideo/audio/AudioCapture");
    rtc.bitmap_cls = rtc_global_class(env, rtc.bitmap_cls, "android/graphics/Bitmap");
    rtc.config_cls = rtc_global_class(env, rtc.config_cls, "android/graphics/Bitmap$Config");
    rtc.channel_cls = rtc_global_class(env, rtc.channel_cls, "com/valtavik/rtc/enums/ChuangPublishChannel");
    rtc.mixing_data_cls = rtc_global_class(env, rtc.mixing_data_cls, "com/valtavik/rtc/livevideo/audio/LiveVideoAudioMixingData");
    rtc.capture_level_cls = rtc_global_class(env, rtc.capture_level_cls, "com/valtavik/rtc/livevideo/message/CaptureAudioSoundLevelMessage");
    rtc.play_level_cls = rtc_global_class(env, rtc.play_level_cls, "com/valtavik/rtc/livevideo/message/PlayAudioSoundLevelMessage");
    rtc.level_info_cls = rtc_global_class(env, rtc.level_info_cls, "com/valtavik/rtc/livevideo/audio/LiveVideoSoundLevelInfo");
    rtc.list_cls = rtc_global_class(env, rtc.list_cls, "java/util/List");
    rtc.speed_msg_cls = rtc_global_class(env, rtc.speed_msg_cls, "com/valtavik/rtc/livevideo/message/NetworkSpeedTestMessage");
    rtc.speed_quality_cls = rtc_global_class(env, rtc.speed_quality_cls, "com/valtavik/rtc/livevideo/network/LiveVideoNetworkSpeedQuality");
    rtc.frame_param_cls = rtc_global_class(env, rtc.frame_param_cls, "com/valtavik/rtc/livevideo/video/VideoFrameParam");
    rtc.encoded_param_cls = rtc_global_class(env, rtc.encoded_param_cls, "com/valtavik/rtc/livevideo/video/VideoEncodedFrameParam");
    rtc.byte_buffer_cls = rtc_global_class(env, rtc.byte_buffer_cls, "java/nio/ByteBuffer");
}

void rtc_stream_release(JNIEnv *env, rtc_stream *s)
{
    if (s->capture != NULL) {
        (*env)->DeleteGlobalRef(env, s->capture);
    }
    free(s->frame);
    free(s->pcm);
    memset(s, 0, sizeof *s);
}

static void check(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* The bytes of a direct or array-backed ByteBuffer from its position, copied to dst. */
static int buffer_bytes(JNIEnv *env, jobject buffer, unsigned char *dst, int len)
{
    unsigned char *direct = (*env)->GetDirectBufferAddress(env, buffer);
    if (direct != NULL) {
        if ((*env)->GetDirectBufferCapacity(env, buffer) < len) {
            return 0;
        }
        memcpy(dst, direct, (size_t)len);
        return 1;
    }
    jclass cls = (*env)->GetObjectClass(env, buffer);
    jboolean has = (*env)->CallBooleanMethod(env, buffer, (*env)->GetMethodID(env, cls, "hasArray", "()Z"));
    int ok = 0;
    if (has) {
        jbyteArray array = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, cls, "array", "()[B"));
        jint offset = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, "arrayOffset", "()I"));
        jint pos = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, "position", "()I"));
        if ((*env)->GetArrayLength(env, array) - offset - pos >= len) {
            (*env)->GetByteArrayRegion(env, array, offset + pos, len, (jbyte *)dst);
            ok = 1;
        }
        (*env)->DeleteLocalRef(env, array);
    }
    check(env);
    (*env)->DeleteLocalRef(env, cls);
    return ok;
}

static uint32_t fourcc(int fmt)
{
    switch (fmt) {
    case RTC_FMT_NV12: return FOURCC_NV12;
    case RTC_FMT_NV21: return FOURCC_NV21;
    case RTC_FMT_BGRA: return FOURCC_ARGB;
    case RTC_FMT_I420: return FOURCC_I420;
    default: return 0;
    }
}

static size_t frame_size(int fmt, int w, int h)
{
    return fmt == RTC_FMT_BGRA ? (size_t)w * h * 4 : (size_t)w * h * 3 / 2;
}

/* A raw frame as I420 into dst (w*h*3/2 bytes), rotated by 0..3 quarter turns; 0 on failure. */
static int to_i420(const unsigned char *src, int fmt, int w, int h, int turns, unsigned char *dst)
{
    int ow = (turns & 1) ? h : w, oh = (turns & 1) ? w : h;
    uint8_t *y = dst, *u = dst + ow * oh, *v = u + (ow / 2) * (oh / 2);
    static const enum RotationMode modes[] = {kRotate0, kRotate90, kRotate180, kRotate270};
    return fourcc(fmt) != 0 && ConvertToI420(src, frame_size(fmt, w, h), y, ow, u, ow / 2, v, ow / 2, 0, 0, w, h, w, h,
                                              modes[turns & 3], fourcc(fmt)) == 0;
}

/* The planes of an I420 frame in the given format; returns the plane count. */
static int from_i420(const unsigned char *i420, int w, int h, int fmt, unsigned char **planes, int *sizes, int *strides)
{
    const uint8_t *y = i420, *u = i420 + w * h, *v = u + (w / 2) * (h / 2);
    if (fmt == RTC_FMT_BGRA) {
        sizes[0] = w * h * 4;
        strides[0] = w * 4;
        planes[0] = malloc((size_t)sizes[0]);
        I420ToARGB(y, w, u, w / 2, v, w / 2, planes[0], w * 4, w, h);
        return 1;
    }
    if (fmt == RTC_FMT_NV12 || fmt == RTC_FMT_NV21) {
        sizes[0] = w * h;
        sizes[1] = w * h / 2;
        strides[0] = strides[1] = w;
        planes[0] = malloc((size_t)sizes[0]);
        planes[1] = malloc((size_t)sizes[1]);
        (fmt == RTC_FMT_NV12 ? I420ToNV12 : I420ToNV21)(y, w, u, w / 2, v, w / 2, planes[0], w, planes[1], w, w, h);
        return 2;
    }
    sizes[0] = w * h;
    sizes[1] = sizes[2] = w * h / 4;
    strides[0] = w;
    strides[1] = strides[2] = w / 2;
    for (int i = 0; i < 3; i++) {
        planes[i] = malloc((size_t)sizes[i]);
    }
    memcpy(planes[0], y, (size_t)sizes[0]);
    memcpy(planes[1], u, (size_t)sizes[1]);
    memcpy(planes[2], v, (size_t)sizes[2]);
    return 3;
}

/* Hands a played stream's frame, in the render config's format, to VideoMediaEngine's renderer. */
static void remote_render(JNIEnv *env, const char *id, const unsigned char *frame, int fmt, int w, int h, int render_fmt)
{
    jmethodID get = (*env)->GetStaticMethodID(env, rtc.media_cls, "getSecondaryRenderer",
                                              "()Lcom/valtavik/rtc/livevideo/video/ILiveVideoCustomVideoRender;");
    jobject renderer = (*env)->CallStaticObjectMethod(env, rtc.media_cls, get);
    unsigned char *i420 = malloc(frame_size(RTC_FMT_I420, w, h));
    if (renderer == NULL || !to_i420(frame, fmt, w, h, 0, i420)) {
        free(i420);
        return;
    }
    unsigned char *planes[3];
    int sizes[3], strides[3];
    int count = from_i420(i420, w, h, render_fmt, planes, sizes, strides);
    free(i420);
    jobjectArray buffers = (*env)->NewObjectArray(env, count, rtc.byte_buffer_cls, NULL);
    jintArray jsizes = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, jsizes, 0, count, sizes);
    jobject param = rtc_new(env, rtc.frame_param_cls, "()V");
    (*env)->SetIntField(env, param, (*env)->GetFieldID(env, rtc.frame_param_cls, "format", "I"), render_fmt);
    (*env)->SetIntField(env, param, (*env)->GetFieldID(env, rtc.frame_param_cls, "width", "I"), w);
    (*env)->SetIntField(env, param, (*env)->GetFieldID(env, rtc.frame_param_cls, "height", "I"), h);
    jintArray jstrides = (*env)->GetObjectField(env, param, (*env)->GetFieldID(env, rtc.frame_param_cls, "stride", "[I"));
    (*env)->SetIntArrayRegion(env, jstrides, 0, count, strides);
    jmethodID allocate = (*env)->GetStaticMethodID(env, rtc.byte_buffer_cls, "allocateDirect", "(I)Ljava/nio/ByteBuffer;");
    for (int i = 0; i < count; i++) {
        jobject b = (*env)->CallStaticObjectMethod(env, rtc.byte_buffer_cls, allocate, sizes[i]);
        memcpy((*env)->GetDirectBufferAddress(env, b), planes[i], (size_t)sizes[i]);
        (*env)->SetObjectArrayElement(env, buffers, i, b);
        (*env)->DeleteLocalRef(env, b);
        free(planes[i]);
    }
    jstring jid = (*env)->NewStringUTF(env, id);
    jclass cls = (*env)->GetObjectClass(env, renderer);
    jmethodID on = (*env)->GetMethodID(env, cls, "onRenderRawDataByteBuffer",
                                       "([Ljava/nio/ByteBuffer;[ILcom/valtavik/rtc/livevideo/video/VideoFrameParam;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, renderer, on, buffers, jsizes, param, jid);
    check(env);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, jid);
    (*env)->DeleteLocalRef(env, jstrides);
    (*env)->DeleteLocalRef(env, param);
    (*env)->DeleteLocalRef(env, jsizes);
    (*env)->DeleteLocalRef(env, buffers);
    (*env)->DeleteLocalRef(env, renderer);
}

/*
 * Counts a frame of the stream on a channel handle; tells its players of the first frame and of
 * a new size. Returns the stream's index, or -1 when no stream publishes on that handle.
 */
static int count_frame(JNIEnv *env, jlong handle, int len, int w, int h)
{
    char id[RTC_ID_LEN];
    int first = 0, resized = 0, index = -1;
    pthread_mutex_lock(&rtc.lock);
    rtc_stream *s = handle > 0 ? rtc_stream_on_channel((int)handle - 1) : NULL;
    if (s != NULL) {
        index = (int)(s - rtc.streams);
        s->frames++;
        s->video_bytes += len;
        s->total_video_bytes += len;
        rtc_play *p = s->video_mute ? NULL : rtc_find_play(s->id);
        if (p != NULL) {
            first = !p->got_video;
            resized = p->w != w || p->h != h;
            p->got_video = 1;
            p->w = w;
            p->h = h;
        }
        snprintf(id, sizeof id, "%s", s->id);
    }
    pthread_mutex_unlock(&rtc.lock);
    if (first) {
        rtc_sendf(env, RTC_PLAY + 105, "{\"streamID\":\"%s\",\"status\":0}", id);
    }
    if (resized) {
        rtc_sendf(env, RTC_PLAY + 107, "{\"streamID\":\"%s\",\"width\":%d,\"height\":%d}", id, w, h);
    }
    return index;
}

JNIEXPORT void JNICALL MEDIA_FN(sendVideoCaptureDataNative)(JNIEnv *env, jclass cls, jlong handle, jobject egl, jint texture,
                                                            jobject data, jint len, jint fmt, jint w, jint h, jint rotation,
                                                            jfloatArray matrix, jlong ts)
{
    (void)cls; (void)egl; (void)texture; (void)rotation; (void)matrix; (void)ts;
    int raw = data != NULL && len > 0 && w > 0 && h > 0 && fourcc(fmt) != 0 && (size_t)len >= frame_size(fmt, w, h);
    unsigned char *copy = raw ? malloc((size_t)len) : NULL;
    if (raw && !buffer_bytes(env, data, copy, len)) {
        raw = 0;
    }
    int index = count_frame(env, handle, raw ? len : w * h * 4, w, h);
    char id[RTC_ID_LEN];
    int render = 0, render_fmt = 0;
    pthread_mutex_lock(&rtc.lock);
    if (index >= 0 && raw) {
        rtc_stream *s = &rtc.streams[index];
        if (s->frame_cap < (size_t)len) {
            free(s->frame);
            s->frame = malloc((size_t)len);
            s->frame_cap = (size_t)len;
        }
        memcpy(s->frame, copy, (size_t)len);
        s->frame_len = len;
        s->frame_w = w;
        s->frame_h = h;
        s->frame_fmt = fmt;
        s->has_frame = 1;
        snprintf(id, sizeof id, "%s", s->id);
        render = !s->video_mute && rtc.render_type != 0 && rtc.render_buffer_type == 1 && rtc_find_play(id) != NULL;
        render_fmt = rtc.render_format;
    }
    pthread_mutex_unlock(&rtc.lock);
    if (render) {
        remote_render(env, id, copy, fmt, w, h, render_fmt);
    }
    free(copy);
}

/* Encoded frames are counted, and handed to the render of a player that asks for encoded data. */
JNIEXPORT void JNICALL MEDIA_FN(sendCustomVideoCaptureEncodedDataNative)(JNIEnv *env, jclass cls, jlong handle, jobject data,
                                                                         jint len, jobject param, jint rotation, jlong ts)
{
    (void)cls;
    jclass pcls = (*env)->GetObjectClass(env, param);
    int w = (*env)->GetIntField(env, param, (*env)->GetFieldID(env, pcls, "width", "I"));
    int h = (*env)->GetIntField(env, param, (*env)->GetFieldID(env, pcls, "height", "I"));
    jboolean key = (*env)->GetBooleanField(env, param, (*env)->GetFieldID(env, pcls, "isKeyframe", "Z"));
    (*env)->DeleteLocalRef(env, pcls);
    int index = count_frame(env, handle, len > 0 ? len : 0, w, h);
    char id[RTC_ID_LEN];
    pthread_mutex_lock(&rtc.lock);
    int render = index >= 0 && rtc.render_type != 0 && rtc.render_buffer_type == 3 && rtc_find_play(rtc.streams[index].id) != NULL;
    if (render) {
        snprintf(id, sizeof id, "%s", rtc.streams[index].id);
    }
    pthread_mutex_unlock(&rtc.lock);
    if (!render) {
        return;
    }
    jmethodID get = (*env)->GetStaticMethodID(env, rtc.media_cls, "getSecondaryRenderer",
                                              "()Lcom/valtavik/rtc/livevideo/video/ILiveVideoCustomVideoRender;");
    jobject renderer = (*env)->CallStaticObjectMethod(env, rtc.media_cls, get);
    if (renderer == NULL) {
        return;
    }
    jobject out = rtc_new(env, rtc.encoded_param_cls, "()V");
    (*env)->SetIntField(env, out, (*env)->GetFieldID(env, rtc.encoded_param_cls, "width", "I"), w);
    (*env)->SetIntField(env, out, (*env)->GetFieldID(env, rtc.encoded_param_cls, "height", "I"), h);
    (*env)->SetIntField(env, out, (*env)->GetFieldID(env, rtc.encoded_param_cls, "rotation", "I"), rotation);
    (*env)->SetBooleanField(env, out, (*env)->GetFieldID(env, rtc.encoded_param_cls, "isKeyframe", "Z"), key);
    jstring jid = (*env)->NewStringUTF(env, id);
    jclass rcls = (*env)->GetObjectClass(env, renderer);
    jmethodID on = (*env)->GetMethodID(env, rcls, "onRenderEncodedData",
                                       "(Ljava/nio/ByteBuffer;ILcom/valtavik/rtc/livevideo/video/VideoEncodedFrameParam;JLjava/lang/String;)V");
    (*env)->CallVoidMethod(env, renderer, on, data, len, out, ts, jid);
    check(env);
    (*env)->DeleteLocalRef(env, rcls);
    (*env)->DeleteLocalRef(env, jid);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, renderer);
}

JNIEXPORT void JNICALL MEDIA_FN(notifyVideoSourceDumperReInitImageCaptureNative)(JNIEnv *env, jclass cls, jlong handle)
{
    (void)env; (void)cls; (void)handle;
}

JNIEXPORT void JNICALL MEDIA_FN(notifyReInitMediaCodecDrawerNative)(JNIEnv *env, jclass cls, jlong handle)
{
    (void)env; (void)cls; (void)handle;
}

JNIEXPORT void JNICALL MEDIA_FN(notifyFirstVideoFrameNative)(JNIEnv *env, jclass cls, jlong handle)
{
    (void)env; (void)cls; (void)handle;
}

/* A Bitmap (ARGB_8888) of the stream's last raw frame, or NULL. */
static jobject snapshot(JNIEnv *env, const char *id)
{
    pthread_mutex_lock(&rtc.lock);
    rtc_stream *s = rtc_find_stream(id);
    int w = 0, h = 0, ok = 0;
    uint32_t *argb = NULL;
    if (s != NULL && s->has_frame) {
        w = s->frame_w;
        h = s->frame_h;
        unsigned char *i420 = malloc(frame_size(RTC_FMT_I420, w, h));
        argb = malloc((size_t)w * h * 4);
        ok = to_i420(s->frame, s->frame_fmt, w, h, 0, i420)
             && I420ToARGB(i420, w, i420 + w * h, w / 2, i420 + w * h + (w / 2) * (h / 2), w / 2, (uint8_t *)argb, w * 4, w, h) == 0;
        free(i420);
    }
    pthread_mutex_unlock(&rtc.lock);
    if (!ok) {
        free(argb);
        return NULL;
    }
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, pixels, 0, w * h, (const jint *)argb);
    free(argb);
    jfieldID f = (*env)->GetStaticFieldID(env, rtc.config_cls, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
    jobject config = (*env)->GetStaticObjectField(env, rtc.config_cls, f);
    jmethodID create = (*env)->GetStaticMethodID(env, rtc.bitmap_cls, "createBitmap",
                                                 "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    jobject bitmap = (*env)->CallStaticObjectMethod(env, rtc.bitmap_cls, create, pixels, w, h, config);
    check(env);
    (*env)->DeleteLocalRef(env, config);
    (*env)->DeleteLocalRef(env, pixels);
    return bitmap;
}

/* takeSnapshotCallBack(id, 0, bitmap), or (id, 12028, null) when there is no frame. */
static void take_snapshot(JNIEnv *env, jstring jid, jobject callback, int played)
{
    char id[RTC_ID_LEN];
    rtc_copy_jstring(env, jid, id, sizeof id);
    pthread_mutex_lock(&rtc.lock);
    int allowed = !played || rtc_find_play(id) != NULL;
    pthread_mutex_unlock(&rtc.lock);
    jobject bitmap = allowed ? snapshot(env, id) : NULL;
    if (callback == NULL) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, callback);
    jmethodID m = (*env)->GetMethodID(env, cls, "takeSnapshotCallBack", "(Ljava/lang/String;ILandroid/graphics/Bitmap;)V");
    jstring out = (*env)->NewStringUTF(env, id);
    (*env)->CallVoidMethod(env, callback, m, out, bitmap != NULL ? 0 : 12028, bitmap);
    check(env);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL ROOM_FN(takePublishSnapshotNative)(JNIEnv *env, jclass cls, jstring id, jobject callback)
{
    (void)cls;
    take_snapshot(env, id, callback, 0);
}

JNIEXPORT void JNICALL ROOM_FN(takePlaySnapshotNative)(JNIEnv *env, jclass cls, jstring id, jobject callback)
{
    (void)cls;
    take_snapshot(env, id, callback, 1);
}

JNIEXPORT void JNICALL ROOM_FN(setEnableInternalVideoRenderNative)(JNIEnv *env, jclass cls, jobject config)
{
    (void)cls;
    jclass c = (*env)->GetObjectClass(env, config);
    pthread_mutex_lock(&rtc.lock);
    rtc.render_type = (*env)->GetIntField(env, config, (*env)->GetFieldID(env, c, "videoRenderType", "I"));
    rtc.render_buffer_type = (*env)->GetIntField(env, config, (*env)->GetFieldID(env, c, "bufferType", "I"));
    rtc.render_format = (*env)->GetIntField(env, config, (*env)->GetFieldID(env, c, "bufferFormat", "I"));
    pthread_mutex_unlock(&rtc.lock);
    (*env)->DeleteLocalRef(env, c);
}

/* Raw camera frames converted to the custom render format, into the app's planes. */
JNIEXPORT void JNICALL Java_com_valtavik_rtc_ChuangLiveEngineImpl_convertCameraDataToCustomBufferNative(
        JNIEnv *env, jobject self, jobject buffer, jint w, jint h, jobjectArray planes, jint src_fmt, jint dst_fmt)
{
    (void)self;
    unsigned char *src = (*env)->GetDirectBufferAddress(env, buffer);
    if (src == NULL || planes == NULL || w <= 0 || h <= 0) {
        return;
    }
    unsigned char *i420 = malloc(frame_size(RTC_FMT_I420, w, h));
    if (to_i420(src, src_fmt, w, h, 0, i420)) {
        unsigned char *out[3];
        int sizes[3], strides[3];
        int count = from_i420(i420, w, h, dst_fmt, out, sizes, strides);
        for (int i = 0; i < count; i++) {
            jobject b = i < (*env)->GetArrayLength(env, planes) ? (*env)->GetObjectArrayElement(env, planes, i) : NULL;
            unsigned char *dst = b ? (*env)->GetDirectBufferAddress(env, b) : NULL;
            if (dst != NULL && (*env)->GetDirectBufferCapacity(env, b) >= sizes[i]) {
                memcpy(dst, out[i], (size_t)sizes[i]);
            }
            if (b) {
                (*env)->DeleteLocalRef(env, b);
            }
            free(out[i]);
        }
    }
    free(i420);
}

/*
 * The camera's NV21 preview, in place, as the given pixel format (I420 here), h wide and w tall:
 * the frame that the capture then announces. The camera gives its frame wider than tall, whichever
 * way round w and h come (a landscape capture hands them swapped), so it is turned a quarter
 * clockwise only where the announced frame stands upright; direction 2 adds a half turn.
 */
JNIEXPORT void JNICALL Java_com_valtavik_rtc_livevideo_camera_SurfaceViewCameraCapture_rotateCameraCaptureData(
        JNIEnv *env, jclass cls, jobject data, jint w, jint h, jint mode, jint direction, jint fmt)
{
    (void)cls; (void)mode;
    unsigned char *buf = (*env)->GetDirectBufferAddress(env, data);
    if (buf == NULL || w <= 0 || h <= 0 || (*env)->GetDirectBufferCapacity(env, data) < (jlong)frame_size(RTC_FMT_I420, w, h)) {
        return;
    }
    int camera_w = w > h ? w : h, camera_h = w > h ? h : w;
    unsigned char *i420 = malloc(frame_size(RTC_FMT_I420, w, h));
    if (to_i420(buf, RTC_FMT_NV21, camera_w, camera_h, (h == camera_w ? 0 : 1) + (direction == 2 ? 2 : 0), i420)) {
        if (fmt == RTC_FMT_I420) {
            memcpy(buf, i420, frame_size(RTC_FMT_I420, w, h));
        } else {
            unsigned char *out[3];
            int sizes[3], strides[3], n = 0;
            int count = from_i420(i420, h, w, fmt, out, sizes, strides);
            for (int i = 0; i < count; i++) {
                memcpy(buf + n, out[i], (size_t)sizes[i]);
                n += sizes[i];
                free(out[i]);
            }
        }
    }
    free(i420);
}

/* ------------------------------------------------------------------ audio */

JNIEXPORT void JNICALL ROOM_FN(setCustomAudioCaptureSourceConfigNative)(JNIEnv *env, jclass cls, jboolean enable, jint rate,
                                                                      jint channels, jint publish_channel)
{
    (void)env; (void)cls;
    if (publish_channel < 0 || publish_channel >= RTC_CHANNELS) {
        return;
    }
    pthread_mutex_lock(&rtc.lock);
    rtc.audio_source[publish_channel].enabled = enable;
    rtc.audio_source[publish_channel].rate = rate;
    rtc.audio_source[publish_channel].channels = channels;
    pthread_mutex_unlock(&rtc.lock);
}

/* An AudioCapture for a publishing stream whose channel has a custom audio source. */
void rtc_start_audio_capture(JNIEnv *env, rtc_stream *s)
{
    pthread_mutex_lock(&rtc.lock);
    int channel = s->channel, rate = rtc.audio_source[channel].rate, channels = rtc.audio_source[channel].channels;
    pthread_mutex_unlock(&rtc.lock);
    jobject capture = rtc_new(env, rtc.capture_cls, "(IIIIZI)V", rate, channels, 16, rate / 100, JNI_FALSE, channel);
    if (capture == NULL) {
        check(env);
        return;
    }
    (*env)->CallVoidMethod(env, capture, (*env)->GetMethodID(env, rtc.capture_cls, "setNativeObject", "(J)V"), (jlong)(channel + 1));
    pthread_mutex_lock(&rtc.lock);
    s->capture = (*env)->NewGlobalRef(env, capture);
    s->sample_rate = rate;
    s->channels = channels;
    pthread_mutex_unlock(&rtc.lock);
    (*env)->CallBooleanMethod(env, capture, (*env)->GetMethodID(env, rtc.capture_cls, "startCapture", "()Z"));
    check(env);
    (*env)->DeleteLocalRef(env, capture);
}

JNIEXPORT void JNICALL ROOM_FN(enableAudioMixingNative)(JNIEnv *env, jclass cls, jboolean enable, jint channel)
{
    (void)env; (void)cls;
    if (channel >= 0 && channel < RTC_CHANNELS) {
        rtc.audio_mixing[channel] = enable;
    }
}

/*
 * Asks the mixing handler for as many samples as were captured and adds them to pcm. A negative
 * answer from the handler means it has no data.
 */
static void mix_in(JNIEnv *env, int channel, short *pcm, int samples, int rate, int channels)
{
    jmethodID get = (*env)->GetStaticMethodID(env, rtc.sources_cls, "getMixingHandler",
                                              "()Lcom/valtavik/rtc/livevideo/audio/ILiveVideoAudioMixingHandler;");
    jobject handler = (*env)->CallStaticObjectMethod(env, rtc.sources_cls, get);
    if (handler == NULL || channels <= 0) {
        return;
    }
    jobject data = rtc_new(env, rtc.mixing_data_cls, "(IIII)V", rate, channels, 16, samples / channels);
    jfieldID f = (*env)->GetStaticFieldID(env, rtc.channel_cls, channel == 0 ? "MAIN" : "AUX",
                                         "Lcom/valtavik/rtc/enums/ChuangPublishChannel;");
    jobject ch = (*env)->GetStaticObjectField(env, rtc.channel_cls, f);
    jclass hcls = (*env)->GetObjectClass(env, handler);
    jmethodID on = (*env)->GetMethodID(env, hcls, "onAudioMixingData",
                                       "(Lcom/valtavik/rtc/enums/ChuangPublishChannel;Lcom/valtavik/rtc/livevideo/audio/LiveVideoAudioMixingData;)I");
    jint got = (*env)->CallIntMethod(env, handler, on, ch, data);
    check(env);
    jobject pcm_buffer = (*env)->GetObjectField(env, data, (*env)->GetFieldID(env, rtc.mixing_data_cls, "pcmData", "Ljava/nio/ByteBuffer;"));
    short *extra = pcm_buffer ? (*env)->GetDirectBufferAddress(env, pcm_buffer) : NULL;
    if (got >= 0 && extra != NULL && (*env)->GetDirectBufferCapacity(env, pcm_buffer) >= (jlong)samples * 2) {
        for (int i = 0; i < samples; i++) {
            int sum = pcm[i] + extra[i];
            pcm[i] = (short)(sum > 32767 ? 32767 : sum < -32768 ? -32768 : sum);
        }
    }
    (*env)->DeleteLocalRef(env, hcls);
    (*env)->DeleteLocalRef(env, ch);
    (*env)->DeleteLocalRef(env, data);
    (*env)->DeleteLocalRef(env, handler);
}

/* PCM (16-bit) pushed by custom audio capture for the stream on the handle's channel. */
JNIEXPORT void JNICALL Java_com_valtavik_rtc_livevideo_audio_AudioCapture_deliverExternalCaptureDataToNative(
        JNIEnv *env, jobject self, jlong handle, jobject buffer, jint len)
{
    (void)self;
    if (handle <= 0 || buffer == NULL || len <= 1) {
        return;
    }
    int channel = (int)handle - 1, samples = len / 2;
    short *pcm = malloc((size_t)samples * 2);
    if (!buffer_bytes(env, buffer, (unsigned char *)pcm, samples * 2)) {
        free(pcm);
        return;
    }
    pthread_mutex_lock(&rtc.lock);
    rtc_stream *s = rtc_stream_on_channel(channel);
    int mixing = channel < RTC_CHANNELS && rtc.audio_mixing[channel];
    int rate = s ? s->sample_rate : 0, channels = s ? s->channels : 0;
    pthread_mutex_unlock(&rtc.lock);
    if (s == NULL) {
        free(pcm);
        return;
    }
    if (mixing) {
        mix_in(env, channel, pcm, samples, rate, channels);
    }
    char id[RTC_ID_LEN];
    int first = 0;
    pthread_mutex_lock(&rtc.lock);
    s = rtc_stream_on_channel(channel);
    if (s != NULL) {
        if (s->pcm_cap < (size_t)samples) {
            free(s->pcm);
            s->pcm = malloc((size_t)samples * 2);
            s->pcm_cap = (size_t)samples;
        }
        memcpy(s->pcm, pcm, (size_t)samples * 2);
        s->pcm_samples = samples;
        s->has_audio = 1;
        s->audio_bytes += samples * 2;
        s->total_audio_bytes += samples * 2;
        rtc_play *p = s->audio_mute ? NULL : rtc_find_play(s->id);
        if (p != NULL && !p->got_audio) {
            p->got_audio = first = 1;
        }
        snprintf(id, sizeof id, "%s", s->id);
    }
    pthread_mutex_unlock(&rtc.lock);
    free(pcm);
    if (first) {
        rtc_sendf(env, RTC_PLAY + 106, "{\"streamID\":\"%s\",\"status\":0}", id);
    }
}

/* The microphone path: the stand-in has no microphone of its own to mix, so this is the same. */
JNIEXPORT void JNICALL Java_com_valtavik_rtc_livevideo_audio_AudioCapture_deliverAudioDataToNative(
        JNIEnv *env, jobject self, jlong handle, jobject buffer, jint len)
{
    Java_com_valtavik_rtc_livevideo_audio_AudioCapture_deliverExternalCaptureDataToNative(env, self, handle, buffer, len);
}

JNIEXPORT void JNICALL ROOM_FN(setCustomAudioRenderConfigNative)(JNIEnv *env, jclass cls, jboolean enable, jint rate, jint channels)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&rtc.lock);
    rtc.render_audio = enable;
    rtc.render_rate = rate;
    rtc.render_channels = channels;
    pthread_mutex_unlock(&rtc.lock);
}

/* The last PCM of the played, unmuted streams, summed, repeated to fill len bytes; else silence. */
JNIEXPORT void JNICALL ROOM_FN(fetchCustomAudioRenderPCMDataNative)(JNIEnv *env, jclass cls, jobject buffer, jint len)
{
    (void)cls;
    short *out = (*env)->GetDirectBufferAddress(env, buffer);
    if (out == NULL || len <= 0 || (*env)->GetDirectBufferCapacity(env, buffer) < len) {
        return;
    }
    int samples = len / 2;
    memset(out, 0, (size_t)len);
    pthread_mutex_lock(&rtc.lock);
    for (int i = 0; rtc.render_audio && i < RTC_MAX_PLAYS; i++) {
        rtc_play *p = &rtc.plays[i];
        rtc_stream *s = p->used && !p->audio_mute ? rtc_find_stream(p->id) : NULL;
        if (s == NULL || !s->has_audio || s->audio_mute || s->pcm_samples == 0) {
            continue;
        }
        for (int n = 0; n < samples; n++) {
            int sum = out[n] + s->pcm[n % s->pcm_samples];
            out[n] = (short)(sum > 32767 ? 32767 : sum < -32768 ? -32768 : sum);
        }
    }
    pthread_mutex_unlock(&rtc.lock);
}

/* ------------------------------------------------------------------ sound levels and stats */

JNIEXPORT void JNICALL ROOM_FN(startAudioSoundLevelUpdateNative)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&rtc.lock);
    rtc.level_on = 1;
    rtc.level_next_ms = rtc_now_ms() + rtc.level_interval;
    pthread_mutex_unlock(&rtc.lock);
}

JNIEXPORT void JNICALL ROOM_FN(stopAudioSoundLevelUpdateNative)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    rtc.level_on = 0;
}

JNIEXPORT void JNICALL ROOM_FN(setAudioSoundLevelCallbackIntervalNative)(JNIEnv *env, jclass cls, jint interval)
{
    (void)env; (void)cls;
    rtc.level_interval = interval > 0 ? interval : 100;
}

JNIEXPORT void JNICALL ROOM_FN(setAudioSoundLevelSmoothNative)(JNIEnv *env, jclass cls, jint factor)
{
    (void)env; (void)cls; (void)factor;
}

JNIEXPORT void JNICALL ROOM_FN(setAudioSoundLevelEnableVadNative)(JNIEnv *env, jclass cls, jboolean vad)
{
    (void)env; (void)cls;
    rtc.level_vad = vad;
}

/* 0..100: the RMS of the last PCM chunk against full scale. */
static int sound_level(const rtc_stream *s)
{
    if (!s->has_audio || s->pcm_samples == 0 || s->audio_mute) {
        return 0;
    }
    double sum = 0;
    for (int i = 0; i < s->pcm_samples; i++) {
        sum += (double)s->pcm[i] * s->pcm[i];
    }
    return (int)lround(100.0 * sqrt(sum / s->pcm_samples) / 32768.0);
}

static jobject level_info(JNIEnv *env, const char *id, int level)
{
    jobject info = rtc_new(env, rtc.level_info_cls, "()V");
    jstring jid = (*env)->NewStringUTF(env, id);
    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, rtc.level_info_cls, "streamID", "Ljava/lang/String;"), jid);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, rtc.level_info_cls, "soundLevel", "I"), level);
    (*env)->SetBooleanField(env, info, (*env)->GetFieldID(env, rtc.level_info_cls, "vad", "Z"), level > 1);
    (*env)->DeleteLocalRef(env, jid);
    return info;
}

/* 116 for the main published stream, 117 for the played ones, every interval. */
static void report_levels(JNIEnv *env)
{
    char capture_id[RTC_ID_LEN] = "", ids[RTC_MAX_PLAYS][RTC_ID_LEN];
    int capture_level = 0, levels[RTC_MAX_PLAYS], count = 0, has_capture = 0;
    pthread_mutex_lock(&rtc.lock);
    rtc_stream *main = rtc_stream_on_channel(0);
    if (main != NULL) {
        has_capture = 1;
        snprintf(capture_id, sizeof capture_id, "%s", main->id);
        capture_level = sound_level(main);
    }
    for (int i = 0; i < RTC_MAX_PLAYS; i++) {
        rtc_stream *s = rtc.plays[i].used ? rtc_find_stream(rtc.plays[i].id) : NULL;
        if (s != NULL) {
            snprintf(ids[count], RTC_ID_LEN, "%s", s->id);
            levels[count++] = rtc.plays[i].audio_mute ? 0 : sound_level(s);
        }
    }
    pthread_mutex_unlock(&rtc.lock);
    if (has_capture) {
        jobject msg = rtc_new(env, rtc.capture_level_cls, "()V");
        jobject info = level_info(env, capture_id, capture_level);
        (*env)->SetObjectField(env, msg, (*env)->GetFieldID(env, rtc.capture_level_cls, "soundLevelInfo",
                                                            "Lcom/valtavik/rtc/livevideo/audio/LiveVideoSoundLevelInfo;"), info);
        rtc_dispatch(env, msg, 1, 2, 116, capture_id);
        (*env)->DeleteLocalRef(env, info);
        (*env)->DeleteLocalRef(env, msg);
    }
    if (count > 0) {
        jobject msg = rtc_new(env, rtc.play_level_cls, "()V");
        jobject list = (*env)->GetObjectField(env, msg, (*env)->GetFieldID(env, rtc.play_level_cls, "soundLevelInfos", "Ljava/util/List;"));
        jmethodID add = (*env)->GetMethodID(env, rtc.list_cls, "add", "(Ljava/lang/Object;)Z");
        for (int i = 0; i < count; i++) {
            jobject info = level_info(env, ids[i], levels[i]);
            (*env)->CallBooleanMethod(env, list, add, info);
            (*env)->DeleteLocalRef(env, info);
        }
        rtc_dispatch(env, msg, 2, 2, 117, "");
        (*env)->DeleteLocalRef(env, list);
        (*env)->DeleteLocalRef(env, msg);
    }
    check(env);
}

/* The per-second numbers of one stream, as publish 1 or play 1 carries them. */
static void stats_json(const rtc_stream *s, long fps, long video_bytes, long audio_bytes, char *dst, size_t cap)
{
    long total = video_bytes + audio_bytes;
    snprintf(dst, cap,
             "{\"roomID\":0,\"streamID\":\"%s\",\"serverAddress\":\"127.0.0.1\",\"downloadSpeedKBps\":%.2f,"
             "\"uploadSpeedKBps\":%.2f,\"downloadBytesTotal\":%ld,\"uploadBytesTotal\":%ld,\"videoBitrateKbps\":%ld,"
             "\"audioBitrateKbps\":%ld,\"networkLost\":0,\"networkBitrateKbps\":%ld,\"reserveBitrateKbps\":0,"
             "\"retransmitBitrateKbps\":0,\"videoFps\":%ld,\"rtt\":0,\"rttVar\":0,\"isVideoWantKeyframe\":false,"
             "\"playDelayMS\":0,\"jitterBufferSizeMS\":0,\"remoteNetworkLoss\":0,\"remoteRtt\":0}",
             s->id, total / 1024.0, total / 1024.0, s->total_video_bytes + s->total_audio_bytes,
             s->total_video_bytes + s->total_audio_bytes, video_bytes * 8 / 1000, audio_bytes * 8 / 1000,
             total * 8 / 1000, fps);
}

static void report_stats(JNIEnv *env)
{
    char reports[RTC_MAX_STREAMS][1024];
    int played[RTC_MAX_STREAMS], count = 0;
    pthread_mutex_lock(&rtc.lock);
    for (int i = 0; i < RTC_MAX_STREAMS; i++) {
        rtc_stream *s = &rtc.streams[i];
        if (s->used) {
            stats_json(s, s->frames, s->video_bytes, s->audio_bytes, reports[count], sizeof reports[count]);
            played[count++] = rtc_find_play(s->id) != NULL;
            s->frames = s->video_bytes = s->audio_bytes = 0;
        }
    }
    pthread_mutex_unlock(&rtc.lock);
    for (int i = 0; i < count; i++) {
        rtc_send(env, RTC_PUBLISH + 1, reports[i]);
        if (played[i]) {
            rtc_send(env, RTC_PLAY + 1, reports[i]);
        }
    }
}

void rtc_media_tick(JNIEnv *env, long long now)
{
    pthread_mutex_lock(&rtc.lock);
    int ready = rtc.initialized && rtc.jni_cls != NULL;
    int levels = ready && rtc.level_on && now >= rtc.level_next_ms;
    int stats = ready && now >= rtc.stats_next_ms;
    if (levels) {
        rtc.level_next_ms = now + rtc.level_interval;
    }
    if (stats) {
        rtc.stats_next_ms = now + 1000;
    }
    pthread_mutex_unlock(&rtc.lock);
    if (levels) {
        report_levels(env);
    }
    if (stats) {
        report_stats(env);
    }
}
