/*
 * Stand-in for the evriBex haptic core (libevribex-native-lib), the renderer of tact files to
 * motor values, which is not in this repo. It is not that renderer: it keeps the registered events
 * and the playing entries and computes CoreWrapper's answers from them. A registered event plays
 * for a stand-in length (EVENT_MILLIS times the duration ratio) and drives no motor; dots and
 * paths drive the 20 motors of their position. Arguments are read as HapticPlayerImpl passes them.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define NAME 128
#define MOTORS 20
#define MAX_EVENTS 512
#define MAX_ENTRIES 256
#define EVENT_MILLIS 500
#define FN(name) Java_com_evribex_core_CoreWrapper_##name

typedef struct { char app[NAME]; char key[NAME]; } event_t;

/* One playing entry: key is what it plays under, event the registered event (or the key). */
typedef struct {
    int used;
    char app[NAME], key[NAME], event[NAME], position[NAME];
    int requestId;
    int values[MOTORS];
    long long end;
} entry_t;

static event_t events[MAX_EVENTS];
static int eventCount;
static entry_t entries[MAX_ENTRIES];
static int nextRequestId = 1;
static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;

static long long now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static void cstr(JNIEnv *env, jstring s, char *out) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    strncpy(out, c, NAME - 1);
    out[NAME - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static int alive(const entry_t *e) { return e->used && now() < e->end; }

static void reset(void) {
    eventCount = 0;
    memset(entries, 0, sizeof entries);
}

static int registered(const char *app, const char *key) {
    for (int i = 0; i < eventCount; i++)
        if (!strcmp(events[i].app, app) && !strcmp(events[i].key, key)) return 1;
    return 0;
}

static void addEvent(const char *app, const char *key) {
    if (registered(app, key) || eventCount == MAX_EVENTS) return;
    strcpy(events[eventCount].app, app);
    strcpy(events[eventCount].key, key);
    eventCount++;
}

/* A new entry replaces the one with the same app, key and position, else takes a free slot. */
static entry_t *start(const char *app, const char *key, const char *event, const char *position,
                      int requestId, long long millis) {
    entry_t *slot = NULL;
    for (int i = 0; i < MAX_ENTRIES; i++) {
        entry_t *e = &entries[i];
        if (e->used && !strcmp(e->app, app) && !strcmp(e->key, key) && !strcmp(e->position, position)) {
            slot = e;
            break;
        }
        if (slot == NULL && !alive(e)) slot = e;
    }
    if (slot == NULL) return NULL;
    memset(slot, 0, sizeof *slot);
    slot->used = 1;
    strcpy(slot->app, app);
    strcpy(slot->key, key);
    strcpy(slot->event, event);
    strcpy(slot->position, position);
    slot->requestId = requestId;
    slot->end = now() + millis;
    return slot;
}

static int playEvent(const char *app, const char *event, const char *key, int requestId, float durationRatio) {
    if (!registered(app, event)) return -1;
    start(app, key, event, "", requestId, (long long) (EVENT_MILLIS * (durationRatio > 0 ? durationRatio : 1)));
    return requestId;
}

/* Registers the "key" of each object directly inside the mapping's "hapticMappings" array. */
static void registerMappings(const char *app, const char *json) {
    const char *p = strstr(json, "\"hapticMappings\"");
    if (p == NULL || (p = strchr(p, '[')) == NULL) return;
    int depth = 0;
    for (; *p; p++) {
        if (*p == '[' || *p == '{') {
            depth++;
        } else if (*p == ']' || *p == '}') {
            if (--depth == 0) return;
        } else if (*p == '"') {
            const char *s = ++p;
            while (*p && *p != '"') p += (*p == '\\' && p[1]) ? 2 : 1;
            if (!*p) return;
            if (depth != 2 || p - s != 3 || strncmp(s, "key", 3)) continue;
            const char *q = p + 1;
            while (*q == ' ' || *q == '\n' || *q == '\t' || *q == '\r') q++;
            if (*q++ != ':') continue;
            while (*q == ' ' || *q == '\n' || *q == '\t' || *q == '\r') q++;
            if (*q++ != '"') continue;
            char key[NAME];
            int n = 0;
            while (*q && *q != '"' && n < NAME - 1) key[n++] = *q++;
            key[n] = 0;
            addEvent(app, key);
        }
    }
}

JNIEXPORT void JNICALL FN(initialize)(JNIEnv *env, jobject self, jstring app, jstring apiKey, jstring mapping) {
    char a[NAME];
    cstr(env, app, a);
    if (mapping == NULL) return;
    const char *json = (*env)->GetStringUTFChars(env, mapping, NULL);
    pthread_mutex_lock(&mutex);
    registerMappings(a, json);
    pthread_mutex_unlock(&mutex);
    (*env)->ReleaseStringUTFChars(env, mapping, json);
}

JNIEXPORT void JNICALL FN(startModule)(JNIEnv *env, jobject self, jstring path) {
    pthread_mutex_lock(&mutex);
    reset();
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL FN(stopModule)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mutex);
    reset();
    pthread_mutex_unlock(&mutex);
}

static void registerProject(JNIEnv *env, jstring app, jstring key) {
    char a[NAME], k[NAME];
    cstr(env, app, a);
    cstr(env, key, k);
    pthread_mutex_lock(&mutex);
    addEvent(a, k);
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL FN(registerProject)(JNIEnv *env, jobject self, jstring app, jstring key, jint id, jstring project) {
    registerProject(env, app, key);
}

JNIEXPORT void JNICALL FN(registerProjectReflected)(JNIEnv *env, jobject self, jstring app, jstring key, jint id, jstring project) {
    registerProject(env, app, key);
}

JNIEXPORT jboolean JNICALL FN(isRegistered)(JNIEnv *env, jobject self, jstring app, jstring key, jint id) {
    char a[NAME], k[NAME];
    cstr(env, app, a);
    cstr(env, key, k);
    pthread_mutex_lock(&mutex);
    int result = registered(a, k);
    pthread_mutex_unlock(&mutex);
    return result;
}

JNIEXPORT jobjectArray JNICALL FN(getEventList)(JNIEnv *env, jobject self, jstring app) {
    char a[NAME];
    cstr(env, app, a);
    pthread_mutex_lock(&mutex);
    int n = 0;
    const char *keys[MAX_EVENTS];
    for (int i = 0; i < eventCount; i++)
        if (!strcmp(events[i].app, a)) keys[n++] = events[i].key;
    jobjectArray result = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++)
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, keys[i]));
    pthread_mutex_unlock(&mutex);
    return result;
}

JNIEXPORT jint JNICALL FN(playWithRequestId)(JNIEnv *env, jobject self, jstring app, jstring key, jint requestId,
                                             jfloat intensity, jfloat duration, jfloat offsetX, jfloat offsetY) {
    char a[NAME], k[NAME];
    cstr(env, app, a);
    cstr(env, key, k);
    pthread_mutex_lock(&mutex);
    int result = playEvent(a, k, k, requestId, duration);
    pthread_mutex_unlock(&mutex);
    return result;
}

JNIEXPORT jint JNICALL FN(play)(JNIEnv *env, jobject self, jstring app, jstring key,
                                jfloat intensity, jfloat duration, jfloat offsetX, jfloat offsetY) {
    return FN(playWithRequestId)(env, self, app, key, __sync_fetch_and_add(&nextRequestId, 1), intensity, duration, offsetX, offsetY);
}

JNIEXPORT void JNICALL FN(submitRegisteredWithTime)(JNIEnv *env, jobject self, jstring app, jstring key, jint id, jint time) {
    FN(playWithRequestId)(env, self, app, key, id, 1, 1, 0, 0);
}

/* Plays the registered key under its alternative key. */
JNIEXPORT void JNICALL FN(submitRegisteredWithOption)(JNIEnv *env, jobject self, jstring app, jstring key, jint id,
                                                      jstring altKey, jint endNumber, jfloat intensity,
                                                      jfloat duration, jfloat offsetX, jfloat offsetY) {
    char a[NAME], k[NAME], alt[NAME];
    cstr(env, app, a);
    cstr(env, key, k);
    cstr(env, altKey, alt);
    pthread_mutex_lock(&mutex);
    playEvent(a, k, alt[0] ? alt : k, id, duration);
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL FN(submitDotArray)(JNIEnv *env, jobject self, jstring app, jstring key, jint requestId,
                                          jstring position, jintArray values, jint durationMillis) {
    char a[NAME], k[NAME], pos[NAME];
    cstr(env, app, a);
    cstr(env, key, k);
    cstr(env, position, pos);
    jsize n = (*env)->GetArrayLength(env, values);
    jint *v = (*env)->GetIntArrayElements(env, values, NULL);
    pthread_mutex_lock(&mutex);
    entry_t *e = start(a, k, k, pos, requestId, durationMillis);
    for (int i = 0; e != NULL && i < n && i < MOTORS; i++) e->values[i] = v[i];
    pthread_mutex_unlock(&mutex);
    (*env)->ReleaseIntArrayElements(env, values, v, JNI_ABORT);
}

/* Each point drives the nearest motor of a 4 x 5 grid: x across, y down, both 0..1. */
JNIEXPORT void JNICALL FN(submitPathArray)(JNIEnv *env, jobject self, jstring app, jstring key, jint requestId,
                                           jstring position, jfloatArray xs, jfloatArray ys,
                                           jintArray intensities, jint durationMillis) {
    char a[NAME], k[NAME], pos[NAME];
    cstr(env, app, a);
    cstr(env, key, k);
    cstr(env, position, pos);
    jsize n = (*env)->GetArrayLength(env, intensities);
    jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
    jfloat *y = (*env)->GetFloatArrayElements(env, ys, NULL);
    jint *v = (*env)->GetIntArrayElements(env, intensities, NULL);
    pthread_mutex_lock(&mutex);
    entry_t *e = start(a, k, k, pos, requestId, durationMillis);
    for (int i = 0; e != NULL && i < n; i++) {
        int col = (int) (x[i] * 3 + 0.5f), row = (int) (y[i] * 4 + 0.5f);
        col = col < 0 ? 0 : col > 3 ? 3 : col;
        row = row < 0 ? 0 : row > 4 ? 4 : row;
        if (v[i] > e->values[row * 4 + col]) e->values[row * 4 + col] = v[i];
    }
    pthread_mutex_unlock(&mutex);
    (*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, ys, y, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, intensities, v, JNI_ABORT);
}

JNIEXPORT jbyteArray JNICALL FN(getPositionStatus)(JNIEnv *env, jobject self, jstring position) {
    char pos[NAME];
    jbyte status[MOTORS] = {0};
    cstr(env, position, pos);
    pthread_mutex_lock(&mutex);
    for (int i = 0; i < MAX_ENTRIES; i++) {
        if (!alive(&entries[i]) || strcmp(entries[i].position, pos)) continue;
        for (int m = 0; m < MOTORS; m++)
            if (entries[i].values[m] > status[m]) status[m] = (jbyte) entries[i].values[m];
    }
    pthread_mutex_unlock(&mutex);
    jbyteArray result = (*env)->NewByteArray(env, MOTORS);
    (*env)->SetByteArrayRegion(env, result, 0, MOTORS, status);
    return result;
}

JNIEXPORT jboolean JNICALL FN(checkHaptics)(JNIEnv *env, jobject self) {
    int playing = 0;
    pthread_mutex_lock(&mutex);
    for (int i = 0; i < MAX_ENTRIES; i++) {
        if (alive(&entries[i])) playing = 1;
        else entries[i].used = 0;
    }
    pthread_mutex_unlock(&mutex);
    return playing;
}

/* What the matching entries of the queries and stops compare. */
enum { ANY, BY_KEY, BY_EVENT, BY_REQUEST };

static int matches(const entry_t *e, int by, const char *app, const char *name, int requestId) {
    if (by == ANY) return 1;
    if (strcmp(e->app, app)) return 0;
    if (by == BY_KEY) return !strcmp(e->key, name);
    if (by == BY_EVENT) return !strcmp(e->event, name);
    return e->requestId == requestId;
}

static jboolean query(JNIEnv *env, int by, jstring app, jstring name, int requestId, int stop) {
    char a[NAME], n[NAME];
    cstr(env, app, a);
    cstr(env, name, n);
    int found = 0;
    pthread_mutex_lock(&mutex);
    for (int i = 0; i < MAX_ENTRIES; i++) {
        if (!alive(&entries[i]) || !matches(&entries[i], by, a, n, requestId)) continue;
        found = 1;
        if (stop) entries[i].used = 0;
    }
    pthread_mutex_unlock(&mutex);
    return found;
}

JNIEXPORT jboolean JNICALL FN(isAnythingPlaying)(JNIEnv *env, jobject self) {
    return query(env, ANY, NULL, NULL, 0, 0);
}

JNIEXPORT jboolean JNICALL FN(isPlaying)(JNIEnv *env, jobject self, jstring app, jstring key, jint id) {
    return query(env, BY_KEY, app, key, 0, 0);
}

JNIEXPORT jboolean JNICALL FN(isPlayingByRequestId)(JNIEnv *env, jobject self, jstring app, jint requestId) {
    return query(env, BY_REQUEST, app, NULL, requestId, 0);
}

JNIEXPORT jboolean JNICALL FN(isPlayingByEventId)(JNIEnv *env, jobject self, jstring app, jstring event) {
    return query(env, BY_EVENT, app, event, 0, 0);
}

JNIEXPORT void JNICALL FN(turnOffAll)(JNIEnv *env, jobject self) {
    query(env, ANY, NULL, NULL, 0, 1);
}

JNIEXPORT void JNICALL FN(turnOff__Ljava_lang_String_2I)(JNIEnv *env, jobject self, jstring app, jint requestId) {
    query(env, BY_REQUEST, app, NULL, requestId, 1);
}

JNIEXPORT void JNICALL FN(turnOff__Ljava_lang_String_2Ljava_lang_String_2I)(JNIEnv *env, jobject self, jstring app, jstring key, jint id) {
    query(env, BY_KEY, app, key, 0, 1);
}

JNIEXPORT void JNICALL FN(stopByEventId)(JNIEnv *env, jobject self, jstring app, jstring event) {
    query(env, BY_EVENT, app, event, 0, 1);
}
