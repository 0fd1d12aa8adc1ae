/*
 * Plain stand-in for the native library ChuangRtcKit (see rtc_stub.h), part 3: stream mixing,
 * checked against the streams published in the room, and the network speed test, measured on
 * this machine's loopback (127.0.0.1), bounded in time and size.
 */
#include "rtc_stub.h"

#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define ROOM_FN(name) Java_com_valtavik_rtc_livevideo_jni_LiveVideoRoomJNI_##name
#define MIX_FN(name) Java_com_valtavik_rtc_livevideo_jni_LiveVideoMixStreamJNI_##name

/* Longest run of one direction of the speed test, and the most it sends. */
#define SPEED_TEST_MS 400
#define SPEED_TEST_MAX_BYTES (4 * 1024 * 1024)

void rtc_mix_reset(void)
{
    rtc.mix_on = 0;
}

static int check_mix(JNIEnv *env, jobject config)
{
    jclass cls = (*env)->GetObjectClass(env, config);
    int w = (*env)->GetIntField(env, config, (*env)->GetFieldID(env, cls, "width", "I"));
    int h = (*env)->GetIntField(env, config, (*env)->GetFieldID(env, cls, "height", "I"));
    int bitrate = (*env)->GetIntField(env, config, (*env)->GetFieldID(env, cls, "videoBitrateKbps", "I"));
    jstring address = (*env)->GetObjectField(env, config, (*env)->GetFieldID(env, cls, "rtmpAddress", "Ljava/lang/String;"));
    jobjectArray infos = (*env)->GetObjectField(env, config, (*env)->GetFieldID(env, cls, "mixStreams",
                                                "[Lcom/valtavik/rtc/livevideo/liveroom/mixstream/LiveVideoStreamMixInfo;"));
    (*env)->DeleteLocalRef(env, cls);
    char target[1100];
    rtc_copy_jstring(env, address, target, sizeof target);
    if (strncmp(target, "rtmp://", 7) != 0) {
        return 13001;
    }
    int count = infos ? (*env)->GetArrayLength(env, infos) : 0;
    if (count == 0 || w <= 0 || h <= 0 || bitrate <= 0) {
        return 13007;
    }
    if (count > 9) {
        return 13003;
    }
    if (w > 1920 || h > 1920 || (w & 1) || (h & 1)) {
        return 13006;
    }
    int code = 0;
    pthread_mutex_lock(&rtc.lock);
    int published = 0;
    for (int i = 0; i < RTC_MAX_STREAMS; i++) {
        published |= rtc.streams[i].used && strcmp(rtc.streams[i].uid, rtc.user) == 0;
    }
    if (!rtc.logged_in || !published) {
        code = 13004;
    }
    pthread_mutex_unlock(&rtc.lock);
    for (int i = 0; i < count && code == 0; i++) {
        jobject info = (*env)->GetObjectArrayElement(env, infos, i);
        jclass icls = (*env)->GetObjectClass(env, info);
        char id[RTC_ID_LEN + 8];
        jstring jid = (*env)->GetObjectField(env, info, (*env)->GetFieldID(env, icls, "streamID", "Ljava/lang/String;"));
        rtc_copy_jstring(env, jid, id, sizeof id);
        if (strlen(id) > 256) {
            code = 13002;
        } else {
            pthread_mutex_lock(&rtc.lock);
            rtc_stream *s = rtc_find_stream(id);
            if (s == NULL || strcmp(s->room, rtc.room) != 0) {
                code = 13005;
            }
            pthread_mutex_unlock(&rtc.lock);
        }
        (*env)->DeleteLocalRef(env, jid);
        (*env)->DeleteLocalRef(env, icls);
        (*env)->DeleteLocalRef(env, info);
    }
    return code;
}

/*
 * 1300 when mixing goes from off to on, 1301 with the fault of a config that does not fit the
 * room; a config while mixing is already on only replaces the one in use.
 */
JNIEXPORT jboolean JNICALL MIX_FN(startMixStreamNative)(JNIEnv *env, jclass cls, jobject config)
{
    (void)cls;
    if (config == NULL) {
        return JNI_FALSE;
    }
    int code = check_mix(env, config);
    pthread_mutex_lock(&rtc.lock);
    int started = code == 0 && !rtc.mix_on;
    if (code == 0) {
        rtc.mix_on = 1;
    }
    pthread_mutex_unlock(&rtc.lock);
    if (code != 0) {
        rtc_sendf(env, RTC_ROOM + 1301, "{\"status\":%d}", code);
    } else if (started) {
        rtc_send(env, RTC_ROOM + 1300, "{\"status\":0}");
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL MIX_FN(stopMixStreamNative)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    rtc_mix_reset();
}

/* ------------------------------------------------------------------ network speed test */

static volatile int speed_running;
static volatile int speed_stop;
static int speed_up, speed_down, speed_up_kbps, speed_down_kbps;

static long long now_us(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long)tv.tv_sec * 1000000 + tv.tv_usec;
}

typedef struct {
    int bandwidth, connect_ms, rtt, rtt_var, state;
    double lost;
} speed_result;

/* A connected pair of sockets over 127.0.0.1; returns the connect time in ms, or -1. */
static int loopback_pair(int *client, int *server)
{
    int listener = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    socklen_t len = sizeof addr;
    if (listener < 0 || bind(listener, (struct sockaddr *)&addr, sizeof addr) != 0 || listen(listener, 1) != 0
        || getsockname(listener, (struct sockaddr *)&addr, &len) != 0) {
        if (listener >= 0) {
            close(listener);
        }
        return -1;
    }
    long long start = now_us();
    *client = socket(AF_INET, SOCK_STREAM, 0);
    if (*client < 0 || connect(*client, (struct sockaddr *)&addr, sizeof addr) != 0) {
        close(listener);
        return -1;
    }
    *server = accept(listener, NULL, NULL);
    close(listener);
    if (*server < 0) {
        close(*client);
        return -1;
    }
    int one = 1;
    setsockopt(*client, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    setsockopt(*server, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    struct timeval timeout = {1, 0};
    setsockopt(*client, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    setsockopt(*server, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    return (int)((now_us() - start) / 1000);
}

/* One direction: ten 1-byte round trips for the rtt, then sending at the asked bitrate. */
static speed_result measure(int kbps)
{
    speed_result r = {0, 0, 0, 0, 3, 0.0};
    int client = -1, server = -1;
    int connect_ms = loopback_pair(&client, &server);
    if (connect_ms < 0) {
        return r;
    }
    r.connect_ms = connect_ms;
    long long rtts[10];
    int trips = 0;
    char byte = 1;
    for (; trips < 10 && !speed_stop; trips++) {
        long long t = now_us();
        if (send(client, &byte, 1, 0) != 1 || recv(server, &byte, 1, 0) != 1 || send(server, &byte, 1, 0) != 1
            || recv(client, &byte, 1, 0) != 1) {
            break;
        }
        rtts[trips] = now_us() - t;
    }
    if (trips > 0) {
        long long sum = 0, dev = 0;
        for (int i = 0; i < trips; i++) {
            sum += rtts[i];
        }
        long long mean = sum / trips;
        for (int i = 0; i < trips; i++) {
            dev += rtts[i] > mean ? rtts[i] - mean : mean - rtts[i];
        }
        r.rtt = (int)(mean / 1000);
        r.rtt_var = (int)(dev / trips / 1000);
    }
    /* paced sending: what the asked bitrate allows in each 20 ms, for SPEED_TEST_MS */
    static char chunk[65536], sink[65536];
    long long start = now_us(), sent = 0, received = 0;
    long long per_tick = (long long)kbps * 1000 / 8 / 50;
    while (!speed_stop && now_us() - start < SPEED_TEST_MS * 1000LL && sent < SPEED_TEST_MAX_BYTES) {
        for (long long left = per_tick; left > 0;) {
            ssize_t n = send(client, chunk, (size_t)(left < (long long)sizeof chunk ? left : (long long)sizeof chunk), 0);
            if (n <= 0) {
                break;
            }
            sent += n;
            left -= n;
            while (received < sent) {
                ssize_t m = recv(server, sink, sizeof sink, 0);
                if (m <= 0) {
                    break;
                }
                received += m;
            }
        }
        usleep(20000);
    }
    long long elapsed_ms = (now_us() - start) / 1000;
    close(client);
    close(server);
    if (elapsed_ms <= 0) {
        elapsed_ms = 1;
    }
    r.bandwidth = (int)(received * 8 / elapsed_ms);
    r.lost = sent > 0 ? (double)(sent - received) / sent : 0.0;
    r.state = speed_stop ? 2 : 1;
    return r;
}

static void report_speed(JNIEnv *env, speed_result r, int uplink)
{
    jobject quality = rtc_new(env, rtc.speed_quality_cls, "()V");
    jclass q = rtc.speed_quality_cls;
    (*env)->SetIntField(env, quality, (*env)->GetFieldID(env, q, "availableBandWidthKbps", "I"), r.bandwidth);
    (*env)->SetIntField(env, quality, (*env)->GetFieldID(env, q, "connectCost", "I"), r.connect_ms);
    (*env)->SetIntField(env, quality, (*env)->GetFieldID(env, q, "rtt", "I"), r.rtt);
    (*env)->SetIntField(env, quality, (*env)->GetFieldID(env, q, "rttVar", "I"), r.rtt_var);
    (*env)->SetIntField(env, quality, (*env)->GetFieldID(env, q, "state", "I"), r.state);
    (*env)->SetDoubleField(env, quality, (*env)->GetFieldID(env, q, "packetLostRate", "D"), r.lost);
    jobject msg = rtc_new(env, rtc.speed_msg_cls, "()V");
    (*env)->SetBooleanField(env, msg, (*env)->GetFieldID(env, rtc.speed_msg_cls, "isUpLink", "Z"), uplink);
    (*env)->SetObjectField(env, msg, (*env)->GetFieldID(env, rtc.speed_msg_cls, "quality",
                                                        "Lcom/valtavik/rtc/livevideo/network/LiveVideoNetworkSpeedQuality;"), quality);
    rtc_dispatch(env, msg, 4, 2, 1504, "");
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, quality);
}

static void *speed_loop(void *arg)
{
    (void)arg;
    JNIEnv *env = rtc_env();
    if (speed_up && !speed_stop) {
        report_speed(env, measure(speed_up_kbps), 1);
    }
    if (speed_down && !speed_stop) {
        report_speed(env, measure(speed_down_kbps), 0);
    }
    speed_running = 0;
    (*rtc.vm)->DetachCurrentThread(rtc.vm);
    return NULL;
}

JNIEXPORT void JNICALL ROOM_FN(startNetworkSpeedTestNative)(JNIEnv *env, jclass cls, jobject config)
{
    (void)cls;
    if (speed_running || config == NULL) {
        return;
    }
    jclass c = (*env)->GetObjectClass(env, config);
    speed_up = (*env)->GetBooleanField(env, config, (*env)->GetFieldID(env, c, "testUpLink", "Z"));
    speed_down = (*env)->GetBooleanField(env, config, (*env)->GetFieldID(env, c, "testDownLink", "Z"));
    speed_up_kbps = (*env)->GetIntField(env, config, (*env)->GetFieldID(env, c, "expectedUpLinkBitrateKbps", "I"));
    speed_down_kbps = (*env)->GetIntField(env, config, (*env)->GetFieldID(env, c, "exceptedDownLinkBitrateKbps", "I"));
    (*env)->DeleteLocalRef(env, c);
    speed_stop = 0;
    speed_running = 1;
    pthread_t thread;
    if (pthread_create(&thread, NULL, speed_loop, NULL) == 0) {
        pthread_detach(thread);
    } else {
        speed_running = 0;
    }
}

JNIEXPORT void JNICALL ROOM_FN(stopNetworkSpeedTestNative)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    speed_stop = 1;
}
