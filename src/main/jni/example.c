/*
 * Voice engine: main() loads the recording (16-bit PCM mono, 44100 Hz); its
 * first call runs the engine loop, which every ~5 ms renders the samples due
 * since it started: the playing voice to org.fmod.FMODAudioDevice.write, the
 * saving voice to a WAV file. One mutex guards all state; Java is never
 * called while it is held.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define RATE 44100
#define NFX 24
#define TWO_PI 6.283185307179586
#define JNI(name) JNICALL Java_com_valdelia_voicechanger_MainActivity_##name

/* One effect: playback speed plus processing at the source timeline. */
typedef struct {
    double speed;
    int reverse, echo_ms, ring_hz, trem_hz, lp_hz, hp_hz, dist;
} Effect;

static const Effect fx[NFX] = {
    /* speed    rev echo ring trem    lp   hp dist */
    {1.0,        0,   0,   0,   0,    0,   0, 0}, /*  0 Normal */
    {1.0 / 2,    0,   0,   0,   0,    0,   0, 0}, /*  1 Slow */
    {1.0,        0, 250,   0,   0,    0,   0, 0}, /*  2 Echo */
    {1.0 / 2,    0,   0,   0,   0,    0,   0, 1}, /*  3 Monster */
    {5.0 / 3,    0,   0,   0,   0,    0,   0, 0}, /*  4 Chipmunk */
    {1.0,        0,   0,  60,   0,    0,   0, 0}, /*  5 Robot */
    {1.0,        1,   0,   0,   0,    0,   0, 0}, /*  6 Reverse */
    {1.0,        0,   0, 400,   0,    0,   0, 0}, /*  7 Alien */
    {9.0 / 10,   0,   0,   0,   3,    0,   0, 0}, /*  8 Drunk */
    {1.0,        0, 400,   0,   0,    0,   0, 0}, /*  9 Cave */
    {1.0,        0,   0,   0,   6,  600,   0, 0}, /* 10 Underwater */
    {1.0,        0,   0,   0,   0, 3400, 300, 0}, /* 11 Telephone */
    {2.0,        0,   0,   0,   0,    0,   0, 0}, /* 12 Fast */
    {1.0,        0,   0,   0,   0, 4000, 500, 1}, /* 13 Radio */
    {1.0,        1, 300,   0,   0,    0,   0, 0}, /* 14 Ghost */
    {9.0 / 5,    0,   0,   0,   0,    0,   0, 0}, /* 15 Helium */
    {1.0,        0,  40,   0,   0,    0,   0, 0}, /* 16 Choir */
    {2.0 / 3,    0,   0,   0,   0, 1500,   0, 1}, /* 17 Zombie */
    {1.0,        0,   0,   0,   0,    0, 800, 1}, /* 18 Megaphone */
    {1.0,        0,   0,   0,  10,    0,   0, 0}, /* 19 Nervous */
    {1.0,        0, 100, 150,   0,    0,   0, 0}, /* 20 Martian */
    {1.0,        0,   0,   0,  25,    0,   0, 0}, /* 21 Fan */
    {1.0 / 2,    0, 200,   0,   0,    0,   0, 0}, /* 22 Giant */
    {1.0,        0,   0,   0,   0,    0,   0, 0}, /* 23 Low Battery */
};

/* A voice reads a processed buffer at a fractional position. */
typedef struct {
    short *buf;                 /* NULL when idle */
    int len;
    double pos, speed;
} Voice;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static short *snd;              /* loaded recording, NULL when none */
static int snd_len;
static Voice play, save;
static int toggle = -1;         /* effect last started by playSound */
static FILE *save_fp;
static uint32_t save_bytes;
static int looping, destroyed, paused;
static short play_out[RATE], save_out[RATE];   /* used by the loop only */

#define LOCKED(stmt) do { pthread_mutex_lock(&lock); stmt; pthread_mutex_unlock(&lock); } while (0)

static short clamp16(double x)
{
    long v = lrint(x);
    return (short)(v > 32767 ? 32767 : v < -32768 ? -32768 : v);
}

/* Applies effect f to n source samples; returns a new buffer of n samples. */
static short *build(const Effect *f, const short *src, int n)
{
    short *out = malloc((n + 1) * sizeof *out);
    double lp = 0, hp = 0, prev = 0;
    double a_lp = 1 - exp(-TWO_PI * f->lp_hz / RATE);
    double a_hp = exp(-TWO_PI * f->hp_hz / RATE);
    int i, d = f->echo_ms * RATE / 1000;

    if (!out)
        return NULL;
    for (i = 0; i < n; i++) {
        double x = src[f->reverse ? n - 1 - i : i], t = (double)i / RATE;

        if (f->dist)
            x = 32767 * tanh(3 * x / 32767);
        if (f->lp_hz)
            x = lp += a_lp * (x - lp);
        if (f->hp_hz) {
            double in = x;
            x = hp = a_hp * (hp + x - prev);
            prev = in;
        }
        if (f->ring_hz)
            x *= sin(TWO_PI * f->ring_hz * t);
        if (f->trem_hz)
            x *= 0.6 + 0.4 * sin(TWO_PI * f->trem_hz * t);
        if (d && i >= d)
            x += 0.5 * out[i - d];
        out[i] = clamp16(x);
    }
    return out;
}

static void stop(Voice *v)
{
    free(v->buf);
    v->buf = NULL;
}

/* Starts effect e of the loaded sound on v (lock held, snd set). */
static void start(Voice *v, int e)
{
    stop(v);
    v->buf = build(&fx[e], snd, snd_len);
    v->len = snd_len;
    v->pos = 0;
    v->speed = fx[e].speed;
}

/* Renders up to n samples of v into out; the voice stops at its end. */
static int render(Voice *v, short *out, int n)
{
    int k = 0;

    while (k < n && v->buf) {
        int i = (int)v->pos;
        double frac = v->pos - i;
        short a, b;

        if (i >= v->len) {
            stop(v);
            break;
        }
        a = v->buf[i];
        b = i + 1 < v->len ? v->buf[i + 1] : a;
        out[k++] = frac ? clamp16(a + frac * (b - a)) : a;
        v->pos += v->speed;
    }
    return k;
}

static void stop_play(void)
{
    stop(&play);
    toggle = -1;
}

/* Replaces the loaded sound; what plays stops (lock held). */
static void set_sound(short *s, int len)
{
    free(snd);
    snd = s;
    snd_len = len;
    stop_play();
}

/* Writes v little-endian in the given number of bytes. */
static void put(FILE *f, uint32_t v, int bytes)
{
    for (; bytes > 0; bytes--, v >>= 8)
        fputc((int)(v & 255), f);
}

static void wav_header(FILE *f, uint32_t data)
{
    fwrite("RIFF", 1, 4, f);
    put(f, 36 + data, 4);
    fwrite("WAVEfmt ", 1, 8, f);
    put(f, 16, 4); put(f, 1, 2); put(f, 1, 2);  /* fmt size, PCM, mono */
    put(f, RATE, 4); put(f, RATE * 2, 4);       /* sample and byte rate */
    put(f, 2, 2); put(f, 16, 2);                /* block align, bits */
    fwrite("data", 1, 4, f);
    put(f, data, 4);
}

/* Ends the save: final header sizes, then close (lock held). */
static void end_save(void)
{
    stop(&save);
    if (!save_fp)
        return;
    rewind(save_fp);
    wav_header(save_fp, save_bytes);
    fclose(save_fp);
    save_fp = NULL;
}

static uint32_t le32(const unsigned char *p)
{
    return p[0] | p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24;
}

/* Reads the samples of a RIFF/WAVE file's data chunk; NULL on failure. */
static short *load_wav(const char *path, int *len)
{
    FILE *f = fopen(path, "rb");
    unsigned char *raw = NULL;
    short *s = NULL;
    size_t size = 0, pos = 12, i;
    long end;

    if (!f)
        return NULL;
    if (fseek(f, 0, SEEK_END) == 0 && (end = ftell(f)) >= 12 &&
        fseek(f, 0, SEEK_SET) == 0 && (raw = malloc(size = end)) &&
        fread(raw, 1, size, f) == size &&
        !memcmp(raw, "RIFF", 4) && !memcmp(raw + 8, "WAVE", 4)) {
        while (pos + 8 <= size) {           /* walk the chunks */
            size_t n = le32(raw + pos + 4);

            pos += 8;
            if (n > size - pos)
                n = size - pos;             /* clamp to what the file holds */
            if (!memcmp(raw + pos - 8, "data", 4)) {
                n /= 2;
                if ((s = malloc((n + 1) * sizeof *s)))
                    for (i = 0; i < n; i++)
                        s[i] = (short)(raw[pos + 2 * i] | raw[pos + 2 * i + 1] << 8);
                *len = (int)n;
                break;
            }
            pos += n + (n & 1);             /* chunks are word aligned */
        }
    }
    free(raw);
    fclose(f);
    return s;
}

/* The engine loop: runs on the thread of the first main() until destroy. */
static void engine(JNIEnv *env)
{
    jclass cls = (*env)->FindClass(env, "org/fmod/FMODAudioDevice");
    jmethodID write = cls ? (*env)->GetStaticMethodID(env, cls, "write", "([SI)V") : NULL;
    struct timespec t0, now, nap = {0, 5000000};
    int64_t done = 0;

    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    clock_gettime(CLOCK_MONOTONIC, &t0);
    for (;;) {
        int64_t due;
        int np = 0, ns, k;

        nanosleep(&nap, NULL);
        clock_gettime(CLOCK_MONOTONIC, &now);
        due = (int64_t)((now.tv_sec - t0.tv_sec + (now.tv_nsec - t0.tv_nsec) * 1e-9) * RATE) - done;
        if (due > RATE) {                   /* late: at most 1 s per tick */
            done += due - RATE;
            due = RATE;
        }
        done += due;

        pthread_mutex_lock(&lock);
        if (destroyed)
            break;                          /* with the lock held */
        if (!paused)
            np = render(&play, play_out, (int)due);
        ns = render(&save, save_out, (int)due);
        for (k = 0; k < ns && save_fp; k++)
            put(save_fp, (uint16_t)save_out[k], 2);
        save_bytes += 2 * ns;
        pthread_mutex_unlock(&lock);

        if (np > 0 && write) {              /* unlocked: call into Java */
            jshortArray arr = (*env)->NewShortArray(env, np);

            if (arr) {
                (*env)->SetShortArrayRegion(env, arr, 0, np, play_out);
                (*env)->CallStaticVoidMethod(env, cls, write, arr, np);
                (*env)->DeleteLocalRef(env, arr);
            }
            if ((*env)->ExceptionCheck(env))
                (*env)->ExceptionClear(env);
        }
    }
    set_sound(NULL, 0);
    end_save();
    looping = 0;
    pthread_mutex_unlock(&lock);
    if (cls)
        (*env)->DeleteLocalRef(env, cls);
}

/* Voice v now runs at speed f/10 (Low Battery). */
static void set_speed(Voice *v, int f)
{
    LOCKED(if (f > 0) v->speed = f / 10.0);
}

JNIEXPORT void JNI(main)(JNIEnv *env, jobject self, jstring jpath)
{
    const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    int len = 0, run;
    short *s = path ? load_wav(path, &len) : NULL;

    if (path)
        (*env)->ReleaseStringUTFChars(env, jpath, path);
    pthread_mutex_lock(&lock);
    set_sound(s, len);
    run = !looping;                         /* the first call runs the loop */
    looping = 1;
    pthread_mutex_unlock(&lock);
    if (run)
        engine(env);
}

JNIEXPORT void JNI(playSound)(JNIEnv *env, jobject self, jint i)
{
    pthread_mutex_lock(&lock);
    if (snd && i >= 0 && i < NFX) {
        if (toggle == i) {
            stop_play();
        } else {
            start(&play, i);
            toggle = i;
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNI(saveSound)(JNIEnv *env, jobject self, jint i, jstring jpath)
{
    const char *path;
    FILE *f;

    i -= 100;
    if (i < 0 || i >= NFX || !jpath || !(path = (*env)->GetStringUTFChars(env, jpath, NULL)))
        return;
    pthread_mutex_lock(&lock);
    end_save();
    if (snd && (f = fopen(path, "wb"))) {
        wav_header(f, 0);
        save_fp = f;
        save_bytes = 0;
        start(&save, i);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
}

JNIEXPORT void JNI(releaseSound)(JNIEnv *env, jobject self) { LOCKED(stop_play()); }
JNIEXPORT void JNI(releaseSave)(JNIEnv *env, jobject self) { LOCKED(end_save()); }
JNIEXPORT void JNI(release)(JNIEnv *env, jobject self) { LOCKED(set_sound(NULL, 0)); }
JNIEXPORT void JNI(setStateCreate)(JNIEnv *env, jobject self) { LOCKED(destroyed = paused = 0); }
JNIEXPORT void JNI(setStateDestroy)(JNIEnv *env, jobject self) { LOCKED(destroyed = 1); }
JNIEXPORT void JNI(setStateStart)(JNIEnv *env, jobject self) { LOCKED(paused = 0); }
JNIEXPORT void JNI(setStateStop)(JNIEnv *env, jobject self) { LOCKED(paused = 1); }

JNIEXPORT void JNI(updateFreq)(JNIEnv *env, jobject self, jint f) { set_speed(&play, f); }
JNIEXPORT void JNI(updateFreqSave)(JNIEnv *env, jobject self, jint f) { set_speed(&save, f); }
