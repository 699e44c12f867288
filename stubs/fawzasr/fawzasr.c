/*
 * STAND-IN for libfawzasr, the on-device speech recognition engine that FawzAsrNative loads.
 * The real engine cannot be had. This one recognises no speech: it exports the same five JNI
 * natives so the app's code runs, and does plain work on its input. open() checks that the model
 * file can be read; transcribeWav() parses the RIFF/WAVE bytes it is given (16-bit PCM) and
 * returns a line describing that audio (format, duration, peak level), or NULL for audio it
 * cannot read or a transcription that was cancelled; setFitCtx() caps the audio it looks at;
 * cancel() stops a running transcription from another thread; close() frees the handle.
 * The Maven build compiles it for the build machine into target/native/libfawzasr.so.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    long model_bytes;
    int w8;
    int context_ms;
    int fit_ms;
    volatile int cancelled;
} engine;

static uint32_t le32(const unsigned char *p) {
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t) p[3] << 24);
}

static uint16_t le16(const unsigned char *p) {
    return (uint16_t) (p[0] | (p[1] << 8));
}

JNIEXPORT jlong JNICALL Java_app_torvelix_fawz_FawzAsrNative_open(
        JNIEnv *env, jclass cls, jstring emb, jboolean w8, jint context_ms) {
    if (emb == NULL) return 0;
    const char *path = (*env)->GetStringUTFChars(env, emb, NULL);
    if (path == NULL) return 0;
    FILE *model = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, emb, path);
    if (model == NULL) return 0;
    fseek(model, 0, SEEK_END);
    long size = ftell(model);
    fclose(model);
    engine *e = calloc(1, sizeof *e);
    if (e == NULL) return 0;
    e->model_bytes = size;
    e->w8 = w8 ? 1 : 0;
    e->context_ms = context_ms;
    return (jlong) (intptr_t) e;
}

JNIEXPORT jstring JNICALL Java_app_torvelix_fawz_FawzAsrNative_transcribeWav(
        JNIEnv *env, jclass cls, jlong ptr, jbyteArray wav, jstring arabic_verbs, jint prompt) {
    engine *e = (engine *) (intptr_t) ptr;
    if (e == NULL || wav == NULL) return NULL;
    e->cancelled = 0;
    jsize len = (*env)->GetArrayLength(env, wav);
    unsigned char *b = malloc(len > 0 ? (size_t) len : 1);
    if (b == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, wav, 0, len, (jbyte *) b);

    int channels = 0, rate = 0, bits = 0, format = 0;
    size_t data = 0, data_len = 0;
    if (len >= 12 && memcmp(b, "RIFF", 4) == 0 && memcmp(b + 8, "WAVE", 4) == 0) {
        size_t at = 12;
        while (at + 8 <= (size_t) len) {
            size_t size = le32(b + at + 4);
            size_t body = at + 8;
            if (memcmp(b + at, "fmt ", 4) == 0 && size >= 16 && body + 16 <= (size_t) len) {
                format = le16(b + body);
                channels = le16(b + body + 2);
                rate = (int) le32(b + body + 4);
                bits = le16(b + body + 14);
            } else if (memcmp(b + at, "data", 4) == 0) {
                data = body;
                data_len = size < (size_t) len - body ? size : (size_t) len - body;
                break;
            }
            if (size > (size_t) len - body) break;
            /* Chunks are padded to an even size. */
            at = body + size + (size & 1);
        }
    }
    if (format != 1 || bits != 16 || channels < 1 || rate < 1 || data == 0) {
        free(b);
        return NULL;
    }

    size_t frames = data_len / (2 * (size_t) channels);
    /* A fit context (else the model context) caps the audio taken, from its start. */
    int cap_ms = e->fit_ms > 0 ? e->fit_ms : e->context_ms;
    size_t cap = cap_ms > 0 ? (size_t) cap_ms * (size_t) rate / 1000 : frames;
    size_t used = frames < cap ? frames : cap;
    int peak = 0;
    for (size_t i = 0; i < used * (size_t) channels; i++) {
        if ((i & 4095) == 0 && e->cancelled) {
            free(b);
            return NULL;
        }
        int v = (int16_t) le16(b + data + 2 * i);
        if (v < 0) v = -v;
        if (v > peak) peak = v;
    }
    free(b);

    char text[160];
    snprintf(text, sizeof text, "%d Hz, %d ch, %lu ms of %lu ms, peak %d%%",
             rate, channels, (unsigned long) (used * 1000 / (size_t) rate),
             (unsigned long) (frames * 1000 / (size_t) rate), peak * 100 / 32768);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL Java_app_torvelix_fawz_FawzAsrNative_setFitCtx(
        JNIEnv *env, jclass cls, jlong ptr, jint ms) {
    engine *e = (engine *) (intptr_t) ptr;
    if (e != NULL) e->fit_ms = ms;
}

JNIEXPORT void JNICALL Java_app_torvelix_fawz_FawzAsrNative_cancel(
        JNIEnv *env, jclass cls, jlong ptr) {
    engine *e = (engine *) (intptr_t) ptr;
    if (e != NULL) e->cancelled = 1;
}

JNIEXPORT void JNICALL Java_app_torvelix_fawz_FawzAsrNative_close(
        JNIEnv *env, jclass cls, jlong ptr) {
    free((engine *) (intptr_t) ptr);
}
