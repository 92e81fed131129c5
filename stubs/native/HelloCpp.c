/*
 * Stand-in for the handheld tread scanner and its native middleware library (libHelloCpp), which are
 * not to be had. It implements the natives of com.seldevo.middlewaredemo.AndroidMwCommWrapper and opens
 * no socket: the IP the app passes is only recorded, and answered from any address unless the property
 * scanner.address (else SCANNER_ADDRESS) places the scanner at one. What it scans comes from a text file named by the
 * Java system property scanner.input, else the environment variable SCANNER_INPUT: one tyre a line, its
 * tread depths in mm separated by commas (e.g. 5.2,4.8,4.9,5.1), or ButtonPress for the scanner's own
 * button. Each Start handshake takes the next line. Messages reach the app through callFromCPP2 from
 * one worker thread, in order, as the middleware's comm thread sends them.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_com_seldevo_middlewaredemo_AndroidMwCommWrapper_##name
#define QMAX 64
#define SCAN_MS 200 /* time between the Start reply and the scan's first message */

typedef struct { int image, delay_ms, last; char text[1100]; } event;

static JavaVM *jvm;
static jobject wrapper;
static jmethodID callback;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queued = PTHREAD_COND_INITIALIZER;
static event queue[QMAX];
static int q_head, q_len, thread_up, pending;
static char rcv_dir[1024], raw_name[256] = "Temp.raw", ip[256], input[1024], checked[9];
static int port, connected, cursor, battery = 100, fw_pct, fw_running, ext_open;

static void utf(JNIEnv *env, jstring s, char *out, size_t n) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Caller holds lock. */
static void push(int image, int delay_ms, const char *text, int last) {
    if (q_len == QMAX) return;
    event *e = &queue[(q_head + q_len++) % QMAX];
    e->image = image; e->delay_ms = delay_ms; e->last = last;
    snprintf(e->text, sizeof e->text, "%s", text);
    pthread_cond_signal(&queued);
}

/* Writes the scan's raw file (its depths) where FileNameRawSet and IntializeRscvDirectory said. */
static void receive_image(const char *depths, char *msg, size_t n) {
    char path[1400];
    pthread_mutex_lock(&lock);
    size_t len = strlen(rcv_dir);
    snprintf(path, sizeof path, "%s%s%s", rcv_dir, len && rcv_dir[len - 1] != '/' ? "/" : "", raw_name);
    pthread_mutex_unlock(&lock);
    FILE *f = fopen(path, "w");
    if (f == NULL || fprintf(f, "%s\n", depths) < 0 || fclose(f) != 0)
        snprintf(msg, n, "Invalid Scan. Error undetermined!");
    else
        snprintf(msg, n, "ImageReceived=%s", path);
}

static void *comm_thread(void *arg) {
    JNIEnv *env;
    char msg[1500];
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    for (;;) {
        pthread_mutex_lock(&lock);
        while (q_len == 0) pthread_cond_wait(&queued, &lock);
        event e = queue[q_head];
        q_head = (q_head + 1) % QMAX; q_len--;
        pthread_mutex_unlock(&lock);
        if (e.delay_ms) usleep(e.delay_ms * 1000);
        if (e.image) receive_image(e.text, msg, sizeof msg);
        else snprintf(msg, sizeof msg, "%s", e.text);
        pthread_mutex_lock(&lock);
        if (e.last) pending = 0;
        jobject w = wrapper ? (*env)->NewLocalRef(env, wrapper) : NULL;
        pthread_mutex_unlock(&lock);
        if (w == NULL) continue;
        /* No lock held: the app calls FileNameRawSet back from inside callFromCPP2. */
        jstring s = (*env)->NewStringUTF(env, msg);
        (*env)->CallVoidMethod(env, w, callback, s);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
        (*env)->DeleteLocalRef(env, s);
        (*env)->DeleteLocalRef(env, w);
    }
    return arg;
}

/* Keeps the wrapper whose callFromCPP2 receives the messages; returns 1 if one was kept before. */
static int capture(JNIEnv *env, jobject self) {
    (*env)->GetJavaVM(env, &jvm);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "callFromCPP2", "(Ljava/lang/String;)V");
    jobject g = (*env)->NewGlobalRef(env, self);
    pthread_mutex_lock(&lock);
    jobject old = wrapper;
    wrapper = g; callback = m;
    pthread_mutex_unlock(&lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
    return old != NULL;
}

JNIEXPORT jint JNICALL FN(Init)(JNIEnv *env, jobject self) {
    return capture(env, self);
}

JNIEXPORT jint JNICALL FN(LaunchThreads)(JNIEnv *env, jobject self) {
    pthread_t t;
    capture(env, self);
    pthread_mutex_lock(&lock);
    if (!thread_up && pthread_create(&t, NULL, comm_thread, NULL) == 0) {
        pthread_detach(t);
        thread_up = 1;
    }
    int rc = thread_up ? 0 : -1;
    pthread_mutex_unlock(&lock);
    return rc;
}

/* A setting as it is now: the Java system property, else the environment variable. */
static void setting(JNIEnv *env, const char *property, const char *variable, char *out, size_t n) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, property);
    utf(env, (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key), out, n);
    if (out[0] == 0 && getenv(variable) != NULL) snprintf(out, n, "%s", getenv(variable));
}

JNIEXPORT jint JNICALL FN(OpenCommunicationChannel)(JNIEnv *env, jobject self, jstring channel, jint p) {
    char c[256], at[256];
    utf(env, channel, c, sizeof c);
    /* A scanner placed at one address (scanner.address, else SCANNER_ADDRESS) answers only there. */
    setting(env, "scanner.address", "SCANNER_ADDRESS", at, sizeof at);
    if (p <= 0 || (at[0] && strcmp(at, c) != 0)) return -1;
    pthread_mutex_lock(&lock);
    snprintf(ip, sizeof ip, "%s", c);
    port = p; connected = 1;
    push(0, 0, "Connecting..", 0);
    push(0, 0, "Connected", 0);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(CloseCommunicationChannel)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int rc = connected ? 0 : -1;
    connected = 0;
    pthread_mutex_unlock(&lock);
    return rc;
}

JNIEXPORT jint JNICALL FN(IsChannelConnected)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int rc = connected;
    pthread_mutex_unlock(&lock);
    return rc;
}

/* The index-th non-blank line of the file, with its blanks removed. */
static int read_line(const char *path, int index, char *line, size_t n) {
    FILE *f = path[0] ? fopen(path, "r") : NULL;
    int found = 0;
    if (f == NULL) return 0;
    while (!found && fgets(line, n, f)) {
        char *w = line;
        for (char *r = line; *r; r++)
            if (*r != ' ' && *r != '\t' && *r != '\r' && *r != '\n') *w++ = *r;
        *w = 0;
        found = line[0] && index-- == 0;
    }
    fclose(f);
    return found;
}

JNIEXPORT jstring JNICALL FN(SendHandShakeCommand2)(JNIEnv *env, jobject self, jstring command, jint timeout) {
    char cmd[64], path[1024] = "", line[1024], reply[64] = "RESPCMD_ERR";
    utf(env, command, cmd, sizeof cmd);
    if (strcmp(cmd, "Start") == 0) setting(env, "scanner.input", "SCANNER_INPUT", path, sizeof path);
    pthread_mutex_lock(&lock);
    if (!connected) {
        /* no scanner on the channel */
    } else if (strcmp(cmd, "Start") == 0) {
        strcpy(reply, "RESPCMD_OK");
        if (strcmp(path, input) != 0) {
            snprintf(input, sizeof input, "%s", path);
            cursor = 0;
        }
        /* An armed scanner whose scan has not been sent yet takes no second line. */
        if (!pending && read_line(input, cursor, line, sizeof line)) {
            cursor++; pending = 1;
            if (strcmp(line, "ButtonPress") == 0) {
                push(0, SCAN_MS, "ButtonPress", 1);
            } else {
                char results[1100];
                snprintf(results, sizeof results, "Results=%s", line);
                push(0, SCAN_MS, "Valid Scan", 0);
                push(0, 0, results, 0);
                push(1, 0, line, 1);
                if (battery > 1) battery--;
            }
        }
    } else if (strcmp(cmd, "Battery") == 0) {
        snprintf(reply, sizeof reply, "%d", battery);
    } else if (strcmp(cmd, "FW_Version") == 0) {
        strcpy(reply, "1.0.75");
    } else if (strcmp(cmd, "Buzz") == 0) {
        strcpy(reply, "RESPCMD_OK");
    } else if (strcmp(cmd, "Shutdown") == 0) {
        strcpy(reply, "RESPCMD_OK");
        connected = 0;
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, reply);
}

JNIEXPORT jstring JNICALL FN(VersionBB)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, FN(IsChannelConnected)(env, self) ? "1.0.75,2.1.0,3.2.1,1.0" : "RESPCMD_ERR");
}

JNIEXPORT jstring JNICALL FN(NetworkModeStation)(JNIEnv *env, jobject self, jstring ssid, jstring password) {
    return (*env)->NewStringUTF(env, FN(IsChannelConnected)(env, self) ? "RESPCMD_OK" : "RESPCMD_ERR");
}

/* The one scanner there is: this machine. */
JNIEXPORT jint JNICALL FN(Discover)(JNIEnv *env, jobject self, jint timeout) {
    return 1;
}

JNIEXPORT jstring JNICALL FN(DiscoverGetList)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "100001:127.0.0.1");
}

JNIEXPORT jint JNICALL FN(FileNameRawSet)(JNIEnv *env, jobject self, jstring fname) {
    char c[256];
    utf(env, fname, c, sizeof c);
    pthread_mutex_lock(&lock);
    snprintf(raw_name, sizeof raw_name, "%s", c);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(IntializeRscvDirectory)(JNIEnv *env, jobject self, jstring dir) {
    char c[1024];
    utf(env, dir, c, sizeof c);
    pthread_mutex_lock(&lock);
    snprintf(rcv_dir, sizeof rcv_dir, "%s", c);
    pthread_mutex_unlock(&lock);
    return 0;
}

/*
 * OBJ of the tread profile from the raw file's depths: per groove a 5 mm rib at the surface (z 0)
 * and a 3 mm groove floor at minus its depth, drawn 30 mm long. Vertex colours grade each floor
 * against the limits (hundredths of a mm): red under fail, amber under warn, green else. reverse
 * lays the grooves out the other way round.
 */
static int make_obj(JNIEnv *env, jstring jraw, jstring jobj, int warn, int fail, int reverse) {
    char raw[1024], obj[1024], buf[1024];
    double d[64], x[4 * 64 + 2], z[4 * 64 + 2];
    int n = 0, m = 0;
    utf(env, jraw, raw, sizeof raw);
    utf(env, jobj, obj, sizeof obj);
    FILE *f = fopen(raw, "r");
    if (f == NULL) return -1;
    if (fgets(buf, sizeof buf, f))
        for (char *t = strtok(buf, ",\r\n"); t && n < 64; t = strtok(NULL, ",\r\n")) d[n++] = atof(t);
    fclose(f);
    if (n == 0 || (f = fopen(obj, "w")) == NULL) return -1;
    for (int i = 0; i < n; i++) {
        double depth = d[reverse ? n - 1 - i : i];
        x[m] = 10 * i; z[m++] = 0;
        x[m] = 10 * i + 5; z[m++] = 0;
        x[m] = 10 * i + 6; z[m++] = -depth;
        x[m] = 10 * i + 9; z[m++] = -depth;
    }
    x[m] = 10 * n; z[m++] = 0;
    x[m] = 10 * n + 5; z[m++] = 0;
    fprintf(f, "# tread profile, %d grooves, depths in mm\n", n);
    for (int y = 0; y <= 30; y += 30)
        for (int j = 0; j < m; j++) {
            double h = -z[j] * 100;
            const char *rgb = z[j] == 0 ? "0.6 0.6 0.6" : h < fail ? "1 0 0" : h < warn ? "1 0.7 0" : "0 0.8 0";
            fprintf(f, "v %.2f %d %.2f %s\n", x[j], y, z[j], rgb);
        }
    for (int j = 1; j < m; j++) fprintf(f, "f %d %d %d %d\n", j, j + 1, m + j + 1, m + j);
    return fclose(f) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(CreateObjFileFromRaw)(JNIEnv *env, jobject self, jstring raw, jstring obj, jint warn100, jint fail100, jint reverse) {
    return make_obj(env, raw, obj, warn100, fail100, reverse);
}

JNIEXPORT jint JNICALL FN(CreateMixedData)(JNIEnv *env, jobject self, jstring cluster, jstring out, jint warn100, jint fail100, jint reverse) {
    return make_obj(env, cluster, out, warn100, fail100, reverse);
}

JNIEXPORT jint JNICALL FN(VehicleAdd)(JNIEnv *env, jobject self, jstring make, jstring model, jstring year, jstring odometer, jstring color, jstring owner, jstring plate) {
    return FN(IsChannelConnected)(env, self) ? 0 : -1;
}

/* The field check passes whenever the scanner is there; its date is kept as ddMMyyyy. */
JNIEXPORT jstring JNICALL FN(FieldCheck)(JNIEnv *env, jobject self) {
    time_t now = time(NULL);
    pthread_mutex_lock(&lock);
    int ok = connected;
    if (ok) strftime(checked, sizeof checked, "%d%m%Y", localtime(&now));
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, ok ? "Passed" : "Failed");
}

JNIEXPORT jstring JNICALL FN(FieldCheckTS)(JNIEnv *env, jobject self) {
    char c[9];
    pthread_mutex_lock(&lock);
    snprintf(c, sizeof c, "%s", connected ? checked : "");
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, c);
}

JNIEXPORT jboolean JNICALL FN(FWUpd)(JNIEnv *env, jobject self, jstring file) {
    char c[1024];
    utf(env, file, c, sizeof c);
    int ok = access(c, R_OK) == 0;
    pthread_mutex_lock(&lock);
    ok = ok && connected;
    fw_pct = ok ? 0 : -1;
    fw_running = ok;
    pthread_mutex_unlock(&lock);
    return ok;
}

/* Each call during an update reports 20 points more, up to 100. */
JNIEXPORT jint JNICALL FN(FwUpdPercent)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (fw_running && fw_pct < 100) fw_pct += 20;
    int rc = fw_pct;
    pthread_mutex_unlock(&lock);
    return rc;
}

static jboolean write_log(JNIEnv *env, jstring file, jstring text, int append) {
    char name[1024], line[2048];
    utf(env, file, name, sizeof name);
    utf(env, text, line, sizeof line);
    FILE *f = fopen(name, append ? "a" : "w");
    if (f == NULL) return JNI_FALSE;
    fprintf(f, "%s\n", line);
    return fclose(f) == 0;
}

JNIEXPORT jboolean JNICALL FN(LogErr)(JNIEnv *env, jobject self, jstring file, jstring text, jint append) {
    return write_log(env, file, text, append);
}

JNIEXPORT jboolean JNICALL FN(LogMsg)(JNIEnv *env, jobject self, jstring file, jstring text, jint append) {
    return write_log(env, file, text, append);
}

JNIEXPORT jboolean JNICALL FN(LogClear)(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(ExtCommInit)(JNIEnv *env, jobject self, jstring portName, jint p) {
    ext_open = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(ExtCommSend)(JNIEnv *env, jobject self, jstring data) {
    return ext_open ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(CallGuiFunction)(JNIEnv *env, jobject self, jstring msg, jstring info) {
    return 0;
}
