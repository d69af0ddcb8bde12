/*
 * Stand-in for the RBA SDK's native connector library "rbaconnector" (the vendor's native SDK is
 * not available here), together with a simulated terminal behind it. It implements the 22 JNI
 * natives of com.fenterio.commerce.rbaconnector.RbaOperation.
 *
 * Ids: message, parameter and result ids cross JNI as the ordinals of the Java enums
 * com.alnolix.rba_sdk.MESSAGE_ID / PARAMETER_ID / ERROR_ID (RbaIdUtil). The names of those enums
 * are read once through JNI, and this file works with the names, so it follows the Java numbering.
 *
 * Connection: getVersion reports "Simulator". connect with autodetect reports
 * deviceFound(name, type) from a native thread; setDeviceToUse(name) then reports connected() from
 * another native thread. A connect to a given address (BT name, "address:port") is answered the
 * same way, the address being the name (IP); over IP that connect opens the link, as a TCP connect
 * does, so the terminal answers messages before setDeviceToUse reports it connected. The terminal hangs
 * on USB (USB-HID, USB, serial); over Bluetooth it answers only as RBASIM_BT_NAME and over IP
 * (connectViaIp, TCP settings) only at RBASIM_IP ("address:port"); no socket is ever opened.
 * M97 (reboot) reports disconnected(); the next connect finds the terminal again.
 *
 * Messages: processMessageWithParameters keeps the request parameters, lets the terminal act on
 * them and fills the response parameters (getStringParam) before it returns. Answers that come
 * from the cardholder (card read, key press, PIN, signature, the EMV exchange, card removal) are
 * queued and delivered one after the other by a single dispatcher thread attached to the JVM,
 * through MessageNotificationWrapper.message(int); their parameters and tags are set right before
 * each delivery. EMV tags are kept per message (getTagParam hands out and removes the next one,
 * resetTagParam removes one or all).
 *
 * The terminal keeps a configuration table (M60/M61), a variable table (M28/M29), a file table
 * (M62, downloadFile, createNewFileOnDevice), the session keys (M03: hex, 16/32/48 digits), the
 * amount (M13) and the transaction type (M14). It is a US unit (7,44) with the contact chip reader
 * on and contactless off; it confirms M00 with an M00 event, answers a form (M24, a "24." custom
 * message with buttons) with a press of its first button. A chip card whose service code's third
 * digit is 0, 3, 5, 6 or 7 (ISO 7813) gets online PIN: an M33_01 event reports step O while the PIN
 * is entered, the authorization request carries the PIN block (tag 99, as M31's PIN data); any other
 * asks for no CVM up to 50.00, for a signature above. The test card it presents is configured by
 * environment variables, each overridden by the Java system property of the same name (read again
 * at each card read):
 * RBASIM_CARD_PAN (default 4761739001010010), RBASIM_CARD_NAME (CARDHOLDER/TEST),
 * RBASIM_CARD_EXPIRY (YYMM, 3012), RBASIM_CARD_SERVICE_CODE (201), RBASIM_CARD_ENTRY
 * (swipe | chip | auto | none; auto inserts the chip when an amount is set and the smart card reader
 * is enabled, otherwise swipes; none presents no card), RBASIM_PIN (1234), and the unit's model
 * RBASIM_MODEL (iPP320; iPP320V4 is a V4 unit, with the daily reboot). The system property
 * RBASIM_FACTORY_RESET, taken once, makes the unit forget its configuration. Track data, card variables and EMV tags are built
 * from these; the card variables and tracks show the PAN masked (first 6, last 4), a swipe's tracks come
 * encrypted in P23's track 3 (encryption type 11) by XOR with keyed checksums under their KSN, and the chip's
 * tags carry the PAN. MAC values and cryptograms are keyed checksums (FNV-1a) over the key and the data:
 * the simulated terminal holds no real keys. RBASIM_TRACE=1 traces every message on stderr.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define MAX_REQ 128
#define MAX_TAGS 48
#define MAX_ENTRIES 256

/* ---------------------------------------------------------------- JVM and callbacks */

static JavaVM *jvm;
static jobject logCb, connCb, msgCb;
static jmethodID midLog, midConnected, midDisconnected, midDeviceFound, midConnFailed, midMessage;
static int logLevel = -1;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---------------------------------------------------------------- id tables (enum names) */

typedef struct {
    char **names;
    int count;
} Names;

static Names msgNames, paramNames, errNames, statusNames;

static void load_names(JNIEnv *env, const char *cls, Names *out) {
    if (out->names) {
        return;
    }
    jclass c = (*env)->FindClass(env, cls);
    if (!c) {
        (*env)->ExceptionClear(env);
        return;
    }
    char sig[256];
    snprintf(sig, sizeof sig, "()[L%s;", cls);
    jmethodID values = (*env)->GetStaticMethodID(env, c, "values", sig);
    jobjectArray arr = (jobjectArray)(*env)->CallStaticObjectMethod(env, c, values);
    jclass enumClass = (*env)->FindClass(env, "java/lang/Enum");
    jmethodID nameMid = (*env)->GetMethodID(env, enumClass, "name", "()Ljava/lang/String;");
    int n = (*env)->GetArrayLength(env, arr);
    char **names = calloc(n, sizeof(char *));
    for (int i = 0; i < n; i++) {
        jobject e = (*env)->GetObjectArrayElement(env, arr, i);
        jstring s = (jstring)(*env)->CallObjectMethod(env, e, nameMid);
        const char *u = (*env)->GetStringUTFChars(env, s, NULL);
        names[i] = strdup(u);
        (*env)->ReleaseStringUTFChars(env, s, u);
        (*env)->DeleteLocalRef(env, s);
        (*env)->DeleteLocalRef(env, e);
    }
    out->count = n;
    out->names = names;
}

static void load_tables(JNIEnv *env) {
    load_names(env, "com/alnolix/rba_sdk/MESSAGE_ID", &msgNames);
    load_names(env, "com/alnolix/rba_sdk/PARAMETER_ID", &paramNames);
    load_names(env, "com/alnolix/rba_sdk/ERROR_ID", &errNames);
    load_names(env, "com/alnolix/rba_sdk/RBA_API$ConnectionStatus", &statusNames);
}

static int find_name(const Names *t, const char *name) {
    for (int i = 0; i < t->count; i++) {
        if (strcmp(t->names[i], name) == 0) {
            return i;
        }
    }
    return -1;
}

static const char *name_of(const Names *t, int id) {
    return (id >= 0 && id < t->count) ? t->names[id] : "";
}

static int err(const char *name) {
    int i = find_name(&errNames, name);
    return i < 0 ? 1 : i;
}

#define OK err("RESULT_SUCCESS")

/* ---------------------------------------------------------------- small helpers */

static char *xstrdup(const char *s) {
    return s ? strdup(s) : NULL;
}

static int starts(const char *s, const char *prefix) {
    return s && strncmp(s, prefix, strlen(prefix)) == 0;
}

static const char *envor(const char *name, const char *def) {
    const char *v = getenv(name);
    return (v && *v) ? v : def;
}

static void sleep_ms(int ms) {
    struct timespec ts = {ms / 1000, (long)(ms % 1000) * 1000000L};
    nanosleep(&ts, NULL);
}

static uint64_t fnv1a(uint64_t h, const void *data, size_t len) {
    const unsigned char *p = data;
    for (size_t i = 0; i < len; i++) {
        h ^= p[i];
        h *= 0x100000001b3ULL;
    }
    return h;
}

static uint64_t keyed_sum(const char *key, const void *data, size_t len) {
    uint64_t h = 0xcbf29ce484222325ULL;
    if (key) {
        h = fnv1a(h, key, strlen(key));
    }
    return fnv1a(h, data, len);
}

static int is_hex(const char *s) {
    if (!s || !*s) {
        return 0;
    }
    for (; *s; s++) {
        if (!((*s >= '0' && *s <= '9') || (*s >= 'A' && *s <= 'F') || (*s >= 'a' && *s <= 'f'))) {
            return 0;
        }
    }
    return 1;
}

/* ---------------------------------------------------------------- response parameters */

static char **params; /* by PARAMETER_ID ordinal */

static void pset(const char *name, const char *value) {
    int i = find_name(&paramNames, name);
    if (i < 0) {
        return;
    }
    free(params[i]);
    params[i] = xstrdup(value);
}

static void psetf(const char *name, const char *fmt, ...) {
    char buf[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    pset(name, buf);
}

/* ---------------------------------------------------------------- request parameters */

typedef struct {
    char name[64];
    char *value;
} Req;

typedef struct {
    Req items[MAX_REQ];
    int count;
} ReqList;

static const char *req_nth(const ReqList *r, const char *name, int n) {
    for (int i = 0; i < r->count; i++) {
        if (strcmp(r->items[i].name, name) == 0 && n-- == 0) {
            return r->items[i].value;
        }
    }
    return NULL;
}

static const char *req(const ReqList *r, const char *name) {
    return req_nth(r, name, 0);
}

static void req_free(ReqList *r) {
    for (int i = 0; i < r->count; i++) {
        free(r->items[i].value);
    }
    r->count = 0;
}

/* ---------------------------------------------------------------- tags per message */

typedef struct {
    int tag;
    unsigned char *data;
    int len;
} Tag;

typedef struct {
    Tag tags[MAX_TAGS];
    int count;
} TagList;

static TagList *tagStore; /* by MESSAGE_ID ordinal */

static TagList *tags_of(const char *msg) {
    int i = find_name(&msgNames, msg);
    return i < 0 ? NULL : &tagStore[i];
}

static void tags_clear(TagList *t) {
    for (int i = 0; i < t->count; i++) {
        free(t->tags[i].data);
    }
    t->count = 0;
}

static void tags_remove(TagList *t, int index) {
    free(t->tags[index].data);
    memmove(&t->tags[index], &t->tags[index + 1], (t->count - index - 1) * sizeof(Tag));
    t->count--;
}

static void tags_add(TagList *t, int tag, const unsigned char *data, int len) {
    if (!t || t->count >= MAX_TAGS) {
        return;
    }
    Tag *g = &t->tags[t->count++];
    g->tag = tag;
    g->len = len;
    g->data = malloc(len > 0 ? len : 1);
    if (len > 0) {
        memcpy(g->data, data, len);
    }
}

static const Tag *tags_find(const TagList *t, int tag) {
    for (int i = 0; t && i < t->count; i++) {
        if (t->tags[i].tag == tag) {
            return &t->tags[i];
        }
    }
    return NULL;
}

/* ---------------------------------------------------------------- key/value tables */

typedef struct {
    char *key;
    char *value;
} Entry;

typedef struct {
    Entry e[MAX_ENTRIES];
    int count;
} Table;

static Table config, variables, files;

static const char *table_get(const Table *t, const char *key) {
    for (int i = 0; i < t->count; i++) {
        if (strcmp(t->e[i].key, key) == 0) {
            return t->e[i].value;
        }
    }
    return NULL;
}

static void table_put(Table *t, const char *key, const char *value) {
    for (int i = 0; i < t->count; i++) {
        if (strcmp(t->e[i].key, key) == 0) {
            free(t->e[i].value);
            t->e[i].value = xstrdup(value ? value : "");
            return;
        }
    }
    if (t->count < MAX_ENTRIES) {
        t->e[t->count].key = strdup(key);
        t->e[t->count].value = xstrdup(value ? value : "");
        t->count++;
    }
}

/* ---------------------------------------------------------------- terminal state */

enum { CARD_OUT, CARD_INSERTED };

static struct {
    int initialized;
    int connected;
    int linkOnly; /* IP link open, connected() not reported yet */
    int rebooting;
    char deviceName[64];
    char amount[16];
    char txnType[8];
    char pinKey[64];
    char form[64];
    int cardState;
    int emvActive;
    int emvStarted;
    int emvCompleted;
    int authRequestPending;
    int authRequestSent;
    int authResponseReceived;
    int onlinePinEntry; /* the cardholder is entering the PIN for an online PIN CVM */
    int atc;
    unsigned long ksnCounter;
    unsigned long swipes;
    unsigned long reboots;
    unsigned long signatures;
    unsigned long generation; /* bumped by resets: queued answers of older requests are dropped */
} T;

static struct {
    char pan[24], name[32], expiry[8], serviceCode[8], entry[8], pin[16];
} card;

/* A setting: the Java system property of that name when set (tests of one JVM vary the card), else
   the environment variable, else the default. */
static void setting(JNIEnv *env, const char *name, const char *def, char *out, size_t n) {
    snprintf(out, n, "%s", envor(name, def));
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key);
    if (v) {
        const char *u = (*env)->GetStringUTFChars(env, v, NULL);
        if (*u) {
            snprintf(out, n, "%s", u);
        }
        (*env)->ReleaseStringUTFChars(env, v, u);
        (*env)->DeleteLocalRef(env, v);
    }
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, sys);
}

static char model[16];

/* the unit's model and the card the cardholder presents next */
static void load_settings(JNIEnv *env) {
    setting(env, "RBASIM_MODEL", "iPP320", model, sizeof model);
    setting(env, "RBASIM_CARD_PAN", "4761739001010010", card.pan, sizeof card.pan);
    setting(env, "RBASIM_CARD_NAME", "CARDHOLDER/TEST", card.name, sizeof card.name);
    setting(env, "RBASIM_CARD_EXPIRY", "3012", card.expiry, sizeof card.expiry);
    setting(env, "RBASIM_CARD_SERVICE_CODE", "201", card.serviceCode, sizeof card.serviceCode);
    setting(env, "RBASIM_CARD_ENTRY", "auto", card.entry, sizeof card.entry);
    setting(env, "RBASIM_PIN", "1234", card.pin, sizeof card.pin);
}

static void table_clear(Table *t) {
    for (int i = 0; i < t->count; i++) {
        free(t->e[i].key);
        free(t->e[i].value);
    }
    t->count = 0;
}

static void init_terminal(void);

/* The system property RBASIM_FACTORY_RESET, taken once (it is cleared): the unit forgets its
   configuration, as from the factory. */
static void factory_reset_if_asked(JNIEnv *env) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID clear = (*env)->GetStaticMethodID(env, sys, "clearProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "RBASIM_FACTORY_RESET");
    jstring was = (jstring)(*env)->CallStaticObjectMethod(env, sys, clear, key);
    if (was) {
        init_terminal();
        (*env)->DeleteLocalRef(env, was);
    }
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, sys);
}

static void init_terminal(void) {
    table_clear(&config);
    table_clear(&variables);
    table_clear(&files);
    T.atc = 1;
    T.ksnCounter = 1;
    strcpy(T.form, "");
    /* factory configuration (group,index) of the simulated unit */
    table_put(&config, "13,23", "1");   /* hardware reference set */
    table_put(&config, "14,1", "");     /* no custom configuration loaded */
    table_put(&config, "7,44", "0");    /* country: US */
    table_put(&config, "7,3", "1");     /* one language */
    table_put(&config, "7,46", "0");
    table_put(&config, "9,5", "0");
    table_put(&config, "6,7", "0");     /* key management: master/session */
    table_put(&config, "19,1", "1");    /* EMV contact reader enabled */
    table_put(&config, "8,1", "0");     /* contactless reader disabled */
    table_put(&config, "14,6", "E0F8C8"); /* EMV terminal capabilities baseline */
    /* variables */
    table_put(&variables, "25", " ");
    table_put(&variables, "409", "1");
    table_put(&variables, "410", "1");
    table_put(&variables, "500", "0");
}

/* ---------------------------------------------------------------- logging */

/* Traces go to the SDK log callback (log level INFO and up) and, with RBASIM_TRACE set, to stderr. */
static void sim_log(JNIEnv *env, const char *fmt, ...) {
    char buf[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    if (getenv("RBASIM_TRACE")) {
        fprintf(stderr, "%s\n", buf);
    }
    if (!logCb || logLevel < 2 || !env) {
        return;
    }
    jstring s = (*env)->NewStringUTF(env, buf);
    (*env)->CallVoidMethod(env, logCb, midLog, s);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, s);
}

/* ---------------------------------------------------------------- native threads */

static JNIEnv *attach(void) {
    JNIEnv *env = NULL;
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL) != JNI_OK) {
        return NULL;
    }
    return env;
}

typedef struct {
    int kind; /* 0 deviceFound, 1 connected, 2 disconnected, 3 connection failed */
    char name[64];
    int type;
    int delayMs;
} ConnJob;

static void *conn_thread(void *arg) {
    ConnJob *job = arg;
    sleep_ms(job->delayMs);
    JNIEnv *env = attach();
    if (env && connCb) {
        switch (job->kind) {
        case 0: {
            jstring s = (*env)->NewStringUTF(env, job->name);
            (*env)->CallVoidMethod(env, connCb, midDeviceFound, s, job->type);
            break;
        }
        case 1:
            (*env)->CallVoidMethod(env, connCb, midConnected);
            break;
        case 2:
            /* the terminal goes down (reboot) a moment after it acknowledged the request */
            pthread_mutex_lock(&lock);
            T.connected = 0;
            T.generation++;
            pthread_mutex_unlock(&lock);
            (*env)->CallVoidMethod(env, connCb, midDisconnected);
            break;
        default:
            (*env)->CallVoidMethod(env, connCb, midConnFailed);
            break;
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
    }
    (*jvm)->DetachCurrentThread(jvm);
    free(job);
    return NULL;
}

static void notify_connection(int kind, const char *name, int type, int delayMs) {
    ConnJob *job = calloc(1, sizeof *job);
    job->kind = kind;
    job->type = type;
    job->delayMs = delayMs;
    if (name) {
        snprintf(job->name, sizeof job->name, "%s", name);
    }
    pthread_t t;
    pthread_attr_t a;
    pthread_attr_init(&a);
    pthread_attr_setdetachstate(&a, PTHREAD_CREATE_DETACHED);
    pthread_create(&t, &a, conn_thread, job);
    pthread_attr_destroy(&a);
}

/* ---------------------------------------------------------------- the event dispatcher */

typedef void (*Action)(void);

typedef struct Event {
    char msg[64];
    int delayMs;
    unsigned long generation;
    Action action; /* sets the answer's parameters and tags; runs under the lock */
    int always;    /* a direct response to a POS message: not dropped by later resets */
    unsigned long seq;
    struct Event *next;
} Event;

static Event *queueHead;
static pthread_cond_t queueCond = PTHREAD_COND_INITIALIZER;
static pthread_cond_t deliveredCond = PTHREAD_COND_INITIALIZER;
static unsigned long postedSeq, deliveredSeq;
static pthread_t dispatcherThread;
static int dispatcherStarted;

static void post_event(const char *msg, int delayMs, Action action, int always) {
    Event *e = calloc(1, sizeof *e);
    snprintf(e->msg, sizeof e->msg, "%s", msg);
    e->delayMs = delayMs;
    e->action = action;
    e->always = always;
    e->generation = T.generation;
    e->seq = ++postedSeq;
    Event **p = &queueHead;
    while (*p) {
        p = &(*p)->next;
    }
    *p = e;
    pthread_cond_signal(&queueCond);
}

/* A request/response message: the call returns once the terminal's answer has been delivered
   (at most 2 s; not when called from the dispatcher thread itself). Called with the lock held. */
static void await_delivery(unsigned long seq) {
    if (pthread_equal(pthread_self(), dispatcherThread)) {
        return;
    }
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += 2;
    while (deliveredSeq < seq) {
        if (pthread_cond_timedwait(&deliveredCond, &lock, &until) != 0) {
            return;
        }
    }
}

/* an answer of the cardholder's side: dropped when a reset or offline message comes first */
static void post(const char *msg, int delayMs, Action action) {
    post_event(msg, delayMs, action, 0);
}

static void *dispatcher(void *unused) {
    (void)unused;
    JNIEnv *env = attach();
    for (;;) {
        pthread_mutex_lock(&lock);
        while (!queueHead) {
            pthread_cond_wait(&queueCond, &lock);
        }
        Event *e = queueHead;
        queueHead = e->next;
        pthread_mutex_unlock(&lock);

        sleep_ms(e->delayMs);

        pthread_mutex_lock(&lock);
        int deliver = T.connected && (e->always || e->generation == T.generation);
        if (deliver && e->action) {
            e->action();
        }
        int id = find_name(&msgNames, e->msg);
        pthread_mutex_unlock(&lock);

        if (deliver && id >= 0 && msgCb) {
            sim_log(env, "[simulated terminal] -> %s", e->msg);
            (*env)->CallVoidMethod(env, msgCb, midMessage, id);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
        }
        pthread_mutex_lock(&lock);
        deliveredSeq = e->seq;
        pthread_cond_broadcast(&deliveredCond);
        pthread_mutex_unlock(&lock);
        free(e);
    }
    return NULL;
}

/* ---------------------------------------------------------------- card data */

/* the PAN as the terminal shows it: first 6 and last 4 digits, the rest as '*' */
static void masked_pan(char *out, size_t n) {
    size_t len = strlen(card.pan);
    snprintf(out, n, "%s", card.pan);
    for (size_t i = 6; i + 4 < len && i < n - 1; i++) {
        out[i] = '*';
    }
}

static void track1(char *out, size_t n, const char *pan) {
    snprintf(out, n, "B%s^%s^%s%s0000000000", pan, card.name, card.expiry, card.serviceCode);
}

static void track2(char *out, size_t n, const char *pan) {
    snprintf(out, n, "%s=%s%s0000000000", pan, card.expiry, card.serviceCode);
}

/* a swipe's encrypted tracks as KSN:type:length:data, the tracks XORed with the keyed checksum of the 8-byte block's number
   under the KSN (the terminal's own scheme, in the slot of encryption type 11) */
static void encrypted_tracks(char *out, size_t n) {
    char t1[128], t2[128], clear[260], ksn[24], block[16];
    track1(t1, sizeof t1, card.pan);
    track2(t2, sizeof t2, card.pan);
    snprintf(clear, sizeof clear, "%s|%s", t1, t2);
    snprintf(ksn, sizeof ksn, "FFFF9876543210%06lX", T.ksnCounter++);
    size_t len = strlen(clear);
    int at = snprintf(out, n, "%s:11:%zu:", ksn, len);
    for (size_t i = 0; i < len && at + 3 < (int)n; i++) {
        snprintf(block, sizeof block, "%zu", i / 8);
        at += snprintf(out + at, n - at, "%02X", (unsigned)(((unsigned char)clear[i] ^ (keyed_sum(ksn, block, strlen(block)) >> (56 - 8 * (i % 8)))) & 0xFF));
    }
}

static int bcd(const char *digits, unsigned char *out, int bytes) {
    /* right-aligned numeric (n) field of the given byte length */
    int len = (int)strlen(digits);
    memset(out, 0, bytes);
    for (int i = 0; i < len && i < bytes * 2; i++) {
        int d = digits[len - 1 - i] - '0';
        int pos = bytes - 1 - i / 2;
        out[pos] |= (i % 2) ? (unsigned char)(d << 4) : (unsigned char)d;
    }
    return bytes;
}

static int cn(const char *digits, unsigned char *out) {
    /* left-aligned compressed numeric, padded with F */
    int len = (int)strlen(digits);
    int bytes = (len + 1) / 2;
    for (int i = 0; i < bytes; i++) {
        int hi = digits[2 * i] == '=' ? 0xD : digits[2 * i] - '0';
        int lo = 2 * i + 1 < len ? (digits[2 * i + 1] == '=' ? 0xD : digits[2 * i + 1] - '0') : 0xF;
        out[i] = (unsigned char)((hi << 4) | lo);
    }
    return bytes;
}

static void put_card_variables(const char *entry) {
    char t1[128], t2[128], expiry[8], pan[24];
    masked_pan(pan, sizeof pan);
    track1(t1, sizeof t1, pan);
    track2(t2, sizeof t2, pan);
    /* the card's YYMM as the terminal reports the expiry date variable */
    snprintf(expiry, sizeof expiry, "%s", card.expiry);
    const char *ids[][2] = {
        {"398", pan}, {"399", card.name}, {"400", expiry}, {"401", pan}, {"402", card.name},
        {"403", expiry}, {"406", t1}, {"407", t2}, {"394", card.serviceCode}, {"413", card.serviceCode},
        {"395", "11"}, {"414", "11"}, {"404", entry}};
    for (size_t i = 0; i < sizeof ids / sizeof ids[0]; i++) {
        table_put(&variables, ids[i][0], ids[i][1]);
    }
}

/* ---------------------------------------------------------------- asynchronous answers */

static char pendingEntry; /* 'M' swipe or 'S' chip for the running card read */

static void act_card_read(void) {
    char encrypted[600];
    pset("P23_RES_EXIT_TYPE", "0");
    if (pendingEntry == 'S') {
        T.cardState = CARD_INSERTED;
        put_card_variables("S");
        pset("P23_RES_CARD_SOURCE", "S");
        pset("P23_RES_TRACK1", "");
        pset("P23_RES_TRACK2", "");
        pset("P23_RES_TRACK3", "");
    } else {
        T.swipes++;
        encrypted_tracks(encrypted, sizeof encrypted);
        put_card_variables("M");
        pset("P23_RES_CARD_SOURCE", "M");
        pset("P23_RES_TRACK1", table_get(&variables, "406"));  /* the masked tracks of the card variables */
        pset("P23_RES_TRACK2", table_get(&variables, "407"));
        pset("P23_RES_TRACK3", encrypted);
    }
    pset("P23_RES_CARD_TYPE", "");
}

static void act_card_inserted(void) {
    T.cardState = CARD_INSERTED;
    pset("P09_RES_CARD_TYPE", "");
    pset("P09_RES_CARD_STATUS", "I");
}

static void act_card_removed(void) {
    T.cardState = CARD_OUT;
    T.emvActive = 0;
    pset("P09_RES_CARD_TYPE", "");
    pset("P09_RES_CARD_STATUS", "R");
    pset("P33_01_RES_F1_CHIP_CARD", "-"); /* the EMV status read last follows the card out */
}

static char pendingKey[32];

static void act_form_entry(void) {
    pset("P24_RES_EXIT_TYPE", "0");
    pset("P24_RES_KEYID", pendingKey);
    pset("P24_RES_BUTTON_STATE", "");
}

/* PIN block and its KSN: keyed checksum over PIN and PAN under the loaded PIN session key */
static void pin_data(char *data, size_t n) {
    char in[64];
    snprintf(in, sizeof in, "%s|%s", card.pin, card.pan);
    snprintf(data, n, "%016llX" "FFFF9876543210%06lX", (unsigned long long)keyed_sum(T.pinKey, in, strlen(in)), T.ksnCounter++);
}

static void act_pin_entry(void) {
    char data[64];
    pin_data(data, sizeof data);
    pset("P31_RES_STATUS", "0");
    pset("P31_RES_PIN_DATA", data);
}

static void act_signature(void) {
    T.signatures++;
    pset("P20_RES_STATUS", "0");
    pset("P20_RES_KEY", "");
    pset("P20_RES_DATA", "");
    table_put(&variables, "712", "0");
}

/* EMV tags of the inserted test card and the running transaction */

static void add_hex(TagList *t, int tag, const char *hex) {
    unsigned char b[64];
    int n = (int)strlen(hex) / 2;
    for (int i = 0; i < n; i++) {
        unsigned int v;
        sscanf(hex + 2 * i, "%2x", &v);
        b[i] = (unsigned char)v;
    }
    tags_add(t, tag, b, n);
}

static void add_text(TagList *t, int tag, const char *text) {
    tags_add(t, tag, (const unsigned char *)text, (int)strlen(text));
}

static void add_num(TagList *t, int tag, const char *digits, int bytes) {
    unsigned char b[16];
    tags_add(t, tag, b, bcd(digits, b, bytes));
}

static const char *emv_txn_type(void) {
    /* 9C: 20 refund for a return, 00 purchase otherwise */
    return strcmp(T.txnType, "03") == 0 ? "20" : "00";
}

static void add_card_tags(TagList *t) {
    unsigned char b[32];
    char t2[64], expiry[8];
    add_hex(t, 0x4F, "A0000000031010");
    add_text(t, 0x50, "VISA CREDIT");
    tags_add(t, 0x5A, b, cn(card.pan, b));
    snprintf(expiry, sizeof expiry, "%s31", card.expiry);
    add_num(t, 0x5F24, expiry, 3);
    add_text(t, 0x5F20, card.name);
    snprintf(t2, sizeof t2, "%s=%s%s", card.pan, card.expiry, card.serviceCode);
    tags_add(t, 0x57, b, cn(t2, b));
    add_hex(t, 0x5F34, "01");
    add_hex(t, 0x84, "A0000000031010");
}

static void add_transaction_tags(TagList *t) {
    char date[8], tm[8];
    time_t now = time(NULL);
    struct tm lt;
    localtime_r(&now, &lt);
    strftime(date, sizeof date, "%y%m%d", &lt);
    strftime(tm, sizeof tm, "%H%M%S", &lt);
    add_num(t, 0x9F02, T.amount[0] ? T.amount : "0", 6);
    add_num(t, 0x9F03, "0", 6);
    add_hex(t, 0x9C, emv_txn_type());
    add_num(t, 0x9A, date, 3);
    add_num(t, 0x9F21, tm, 3);
    /* terminal country and currency from the unit's country setting (7,44: 0 US, 1 Canada) */
    const char *country = table_get(&config, "7,44");
    const char *code = (country && strcmp(country, "1") == 0) ? "0124" : "0840";
    add_hex(t, 0x9F1A, code);
    add_hex(t, 0x5F2A, code);
}

static void add_cryptogram(TagList *t, const char *cid) {
    char in[128], hex[17], atc[5];
    snprintf(in, sizeof in, "%s|%s|%s|%d|%s", card.pan, T.amount, emv_txn_type(), T.atc, cid);
    snprintf(hex, sizeof hex, "%016llX", (unsigned long long)keyed_sum("card", in, strlen(in)));
    add_hex(t, 0x9F26, hex);
    add_hex(t, 0x9F27, cid);
    snprintf(atc, sizeof atc, "%04X", T.atc & 0xFFFF);
    add_hex(t, 0x9F36, atc);
}

static void act_emv_auth_request(void);
static void post(const char *msg, int delayMs, Action action);

/* ISO 7813: a service code whose third digit is 0, 3, 5, 6 or 7 asks for a PIN */
static int card_wants_pin(void) {
    return strlen(card.serviceCode) >= 3 && strchr("03567", card.serviceCode[2]) != NULL;
}

static void act_emv_status(void);

/* the cardholder enters the PIN: the terminal reports the online PIN step while it is entered */
static void act_online_pin_entry(void) {
    T.onlinePinEntry = 1;
    act_emv_status();
}

/* the EMV kernel asks for authorization once it has the amount, after the PIN of a PIN card */
static void request_authorization_when_amount_known(void) {
    if (T.emvActive && T.emvStarted && T.amount[0] && !T.authRequestPending && !T.authRequestSent) {
        T.authRequestPending = 1;
        if (card_wants_pin()) {
            post("M33_01_EMV_STATUS", 300, act_online_pin_entry);
        }
        post("M33_03_EMV_AUTHORIZATION_REQUEST", card_wants_pin() ? 800 : 300, act_emv_auth_request);
    }
}

/* CVM results: enciphered PIN online for a PIN card; else no CVM up to the CVM limit of 50.00, a signature above it */
static const char *cvm_results(void) {
    return card_wants_pin() ? "420300" : atol(T.amount) <= 5000 ? "1F0302" : "1E0300";
}

static void act_emv_preparation(void) {
    TagList *t = tags_of("M33_02_EMV_TRANSACTION_PREPARATION_RESPONSE");
    if (!t) {
        return;
    }
    tags_clear(t);
    T.emvStarted = 1;
    add_card_tags(t);
    add_transaction_tags(t);
    add_hex(t, 0x82, "1800");
    add_hex(t, 0x9F33, "E0F8C8");
    pset("P33_02_RES_STATUS", "00");
    request_authorization_when_amount_known();
}

static void act_emv_auth_request(void) {
    char un[9];
    TagList *t = tags_of("M33_03_EMV_AUTHORIZATION_REQUEST");
    if (!t) {
        return;
    }
    tags_clear(t);
    T.atc++;
    T.authRequestPending = 0;
    T.authRequestSent = 1;
    if (T.onlinePinEntry) {
        char data[64];
        pin_data(data, sizeof data);
        add_text(t, 0x99, data); /* the PIN block for the host */
        T.onlinePinEntry = 0;
    }
    add_card_tags(t);
    add_transaction_tags(t);
    add_hex(t, 0x82, "1800");
    add_hex(t, 0x95, "0000008000");
    add_hex(t, 0x9B, "E800");
    add_hex(t, 0x9F10, "06010A03A00000");
    snprintf(un, sizeof un, "%08X", (unsigned int)rand());
    add_hex(t, 0x9F37, un);
    add_hex(t, 0x9F34, cvm_results());
    add_cryptogram(t, "80"); /* ARQC: go online */
}

static char authResponseCode[8];

static void act_emv_confirmation(void) {
    TagList *t = tags_of("M33_05_EMV_AUTHORIZATION_CONFIRMATION");
    if (!t) {
        return;
    }
    tags_clear(t);
    int approved = strcmp(authResponseCode, "00") == 0;
    T.emvCompleted = 1;
    add_card_tags(t);
    add_transaction_tags(t);
    add_text(t, 0x8A, authResponseCode);
    add_hex(t, 0x95, "0000008000");
    add_hex(t, 0x9B, "F800");
    add_cryptogram(t, approved ? "40" : "00"); /* TC when approved, AAC when declined */
    add_hex(t, 0x9F34, cvm_results());
    add_text(t, 0x1003, approved ? "A" : "D");  /* confirmation response code */
    add_text(t, 0x1005, strcmp(emv_txn_type(), "20") == 0 ? "01" : "00"); /* purchase / refund */
    pset("P33_05_RES_STATUS", "00");
}

/* ---------------------------------------------------------------- the terminal */

static const char *enabled_devices;

static void card_read(const ReqList *r) {
    const char *devices = req(r, "P23_REQ_ENABLE_DEVICES");
    enabled_devices = devices;
    int chipAllowed = !devices || strchr(devices, 'S') != NULL;
    int swipeAllowed = !devices || strchr(devices, 'M') != NULL;
    const char *mode = card.entry;
    char entry;
    if (strcmp(mode, "none") == 0) {
        return; /* no card presented: the read waits */
    }
    if (strcmp(mode, "chip") == 0) {
        entry = 'S';
    } else if (strcmp(mode, "swipe") == 0) {
        entry = 'M';
    } else {
        entry = (chipAllowed && (T.amount[0] || !swipeAllowed)) ? 'S' : 'M';
    }
    if ((entry == 'S' && !chipAllowed) || (entry == 'M' && !swipeAllowed)) {
        return; /* the cardholder's card can't be read with the enabled readers: no answer */
    }
    pendingEntry = entry;
    if (entry == 'S') {
        post("M09_SET_ALLOWED_PAYMENT", 400, act_card_inserted);
    }
    post("M23_CARD_READ", 800, act_card_read);
}

static void form_entry_button(const char *text) {
    /* the cardholder presses the first button shown on the form ("B<button>,S"); a button
       "btn<x>" reports the key <x> in upper case, any other button its own name */
    const char *b = strstr(text, "\x1c" "B");
    if (!b) {
        return;
    }
    b += 2;
    if (starts(b, "btn")) {
        b += 3;
    }
    size_t n = strcspn(b, ",\x1c");
    if (n >= sizeof pendingKey) {
        n = sizeof pendingKey - 1;
    }
    for (size_t i = 0; i < n; i++) {
        pendingKey[i] = (b[i] >= 'a' && b[i] <= 'z') ? (char)(b[i] - 32) : b[i];
    }
    pendingKey[n] = 0;
    post("M24_FORM_ENTRY", 500, act_form_entry);
}

/* cancels what the cardholder side is doing; a hard reset also forgets amount and type */
static void reset_transaction(int hard) {
    T.generation++;
    if (hard) {
        T.amount[0] = 0;
        T.txnType[0] = 0;
    }
    T.emvActive = T.emvStarted = T.emvCompleted = 0;
    T.authRequestPending = T.authRequestSent = T.authResponseReceived = T.onlinePinEntry = 0;
}

static void act_emv_status(void) {
    const char *names[] = {
        "P33_01_RES_F4_LANGUAGE_SELECTED", "P33_01_RES_F5_APP_SELECTED", "P33_01_RES_F6_APP_CONFIRMED",
        "P33_01_RES_F7_REWARD_REQ_RECEIVED", "P33_01_RES_F8_PAYMENT_TYPE_RECEIVED", "P33_01_RES_F9_AMOUNT_CONFIRMED",
        "P33_01_RES_F10_LAST_PIN_TRY", "P33_01_RES_F11_OFFLINE_PIN_ENTERED", "P33_01_RES_F12_ACCOUNT_TYPE_SELECTED",
        "P33_01_RES_F16_TRANSACTION_CANCELLED", "P33_01_RES_F17_CARD_CANNOT_READ", "P33_01_RES_F18_CARD_OR_APP_BLOCKED",
        "P33_01_RES_F19_ERROR_DETECTED", "P33_01_RES_F20_PREMATURE_CARD_REMOVAL", "P33_01_RES_F21_CARD_NOT_SUPPORTED",
        "P33_01_RES_F22_MAC_VERIFICATION", "P33_01_RES_F23_POST_CONFIRM_START_TO_WAIT",
        "P33_01_RES_F24_SIGNATURE_REQUEST", "P33_01_RES_F26_EMV_FLOW_SUSPENDED", "P33_01_RES_F27_ONLINE_PIN_REQUESTED",
        "P33_01_RES_F29_RESERVED", "P33_01_RES_F30_RESERVED", "P33_01_RES_F31_EMV_CASHBACK",
        "P33_01_RES_F32_CONTACTLESS_STATUS", "P33_01_RES_F33_CONTACTLESS_ERROR"};
    pset("P33_01_RES_STATUS", "00");
    pset("P33_01_RES_EMVH_CURRENT_PACKET_NBR", "0");
    pset("P33_01_RES_EMVH_PACKET_TYPE", "0");
    pset("P33_01_RES_TRANSACTION_CODE", T.emvStarted ? emv_txn_type() : "");
    pset("P33_01_RES_F1_CHIP_CARD", T.cardState == CARD_INSERTED ? "I" : "-");
    pset("P33_01_RES_F2_EMV_STARTED", T.emvStarted ? "Y" : "N");
    pset("P33_01_RES_F3_EMV_COMPLETED", T.emvCompleted ? "Y" : "N");
    for (size_t i = 0; i < sizeof names / sizeof names[0]; i++) {
        pset(names[i], "N");
    }
    pset("P33_01_RES_F13_AUTH_REQ_SENT", T.authRequestSent ? "Y" : "N");
    pset("P33_01_RES_F14_AUTH_RES_RECEIVED", T.authResponseReceived ? "Y" : "N");
    pset("P33_01_RES_F15_CONFIRMATION_RES_SENT", T.emvCompleted ? "Y" : "N");
    pset("P33_01_RES_F25_TRANSACTION_PREPARATION_SENT", T.emvStarted ? "Y" : "N");
    pset("P33_01_RES_F27_ONLINE_PIN_REQUESTED", T.onlinePinEntry ? "Y" : "N");
    pset("P33_01_RES_F28_CURRENT_EMV_STEP", T.onlinePinEntry ? "O" : "");
}

static void write_config(const ReqList *r) {
    int ok = 1;
    for (int n = 0;; n++) {
        const char *g = req_nth(r, "P60_REQ_GROUP_NUM", n);
        const char *i = req_nth(r, "P60_REQ_INDEX_NUM", n);
        const char *d = req_nth(r, "P60_REQ_DATA_CONFIG_PARAM", n);
        if (!g || !i) {
            if (n == 0) {
                ok = 0;
            }
            break;
        }
        char key[32];
        snprintf(key, sizeof key, "%s,%s", g, i);
        table_put(&config, key, d);
    }
    pset("P60_RES_STATUS", ok ? "2" : "3");
}

static void read_config(const ReqList *r) {
    const char *g = req(r, "P61_REQ_GROUP_NUM");
    const char *i = req(r, "P61_REQ_INDEX_NUM");
    char key[32];
    snprintf(key, sizeof key, "%s,%s", g ? g : "", i ? i : "");
    const char *v = table_get(&config, key);
    pset("P61_RES_GROUP_NUM", g);
    pset("P61_RES_INDEX_NUM", i);
    if (v) {
        pset("P61_RES_STATUS", "2");
        pset("P61_RES_DATA_CONFIG_PARAMETER", v);
    } else {
        pset("P61_RES_STATUS", "4"); /* no such parameter on this unit */
        pset("P61_RES_DATA_CONFIG_PARAMETER", "");
    }
}

static void get_variable(const ReqList *r) {
    const char *id = req(r, "P29_REQ_VARIABLE_ID");
    char buf[32];
    const char *v = NULL;
    if (id && strcmp(id, "201") == 0) {
        time_t now = time(NULL);
        struct tm lt;
        localtime_r(&now, &lt);
        strftime(buf, sizeof buf, "%H%M%S", &lt);
        v = buf;
    } else if (id) {
        v = table_get(&variables, id);
    }
    pset("P29_RES_VARIABLE_ID", id);
    pset("P29_RES_STATUS", v ? "2" : "6");
    pset("P29_RES_VARIABLE_DATA", v ? v : "");
}

static void set_variable(const ReqList *r) {
    const char *id = req(r, "P28_REQ_VARIABLE_ID");
    if (!id) {
        pset("P28_RES_STATUS", "5");
        return;
    }
    table_put(&variables, id, req(r, "P28_REQ_VARIABLE_DATA"));
    pset("P28_RES_STATUS", "2");
}

static void unit_data(void) {
    pset("P07_RES_APPLICATION_VERSION", "SIMRBA01");
    pset("P07_RES_DEVICE", model);
    pset("P07_RES_UNIT_SERIAL_NUMBER", "SIM00000001");
    pset("P07_RES_RAM_SIZE", "32");
    pset("P07_RES_FLASH_SIZE", "128");
    pset("P07_RES_DIGITIZER_VERSION", "");
    pset("P07_RES_SECURITY_MODULE_VERSION", "SIM");
    pset("P07_RES_OS_VERSION", "SIM");
    pset("P07_RES_EFTL_VERSION", "");
    pset("P07_RES_EFTP_VERSION", "");
    pset("P07_RES_PCI_VERSION", "");
    pset("P07_RES_MOB_DEV_BATTERY_CHRG_STAT", "");
    pset("P07_RES_MOB_DEV_BATTERY_LEVEL", "");
}

static void health_stat(void) {
    psetf("P08_RES_COUNT_MSR_SWIPES", "%lu", T.swipes);
    pset("P08_RES_COUNT_BAD_TRACK1_READS", "0");
    pset("P08_RES_COUNT_BAD_TRACK2_READS", "0");
    pset("P08_RES_COUNT_BAD_TRACK3_READS", "0");
    psetf("P08_RES_COUNT_SIGNATURES", "%lu", T.signatures);
    psetf("P08_RES_COUNT_REBOOT", "%lu", T.reboots);
    pset("P08_RES_DEVICE_NAME", model);
    pset("P08_RES_MANUFACTURING_SERIAL_NUMBER", "SIM00000001");
    pset("P08_RES_MANUFACTURE_DATE", "");
    pset("P08_RES_MANUFACTURE_ID", "");
    pset("P08_RES_CPEM_TYPE", "");
    pset("P08_RES_PEN_STATUS", "");
    pset("P08_RES_APP_NAME", "RBA");
    pset("P08_RES_APP_VERSION", "SIMRBA01");
    pset("P08_RES_SECURITY_LIB_VERSION", "");
    pset("P08_RES_TDA_VERSION", "");
    pset("P08_RES_DIGITIZER_VERSION", "");
    pset("P08_RES_S2_MSR_ENABLED", "1");
    pset("P08_RES_S2_SMART_ENABLED", "1");
    pset("P08_RES_S2_BARCODE_ENABLED", "0");
    pset("P08_RES_S2_BLUETOOTH_CONNECTED", "0");
    pset("P08_RES_S2_BLUETOOTH_SEARCHING", "0");
    pset("P08_RES_S2_DISPLAY_LIGHT_ENABLED", "1");
}

static void mac_calculation(const ReqList *r) {
    const char *key = req(r, "P80_REQ_ENCR_MAC_SESSION_KEY");
    const char *data = req(r, "P80_REQ_MAC_DATA");
    const char *length = req(r, "P80_REQ_SESSION_KEY_LENGTH");
    size_t expected = length && strcmp(length, "2") == 0 ? 32 : 16;
    if (!key || !data || !is_hex(key) || strlen(key) != expected) {
        pset("P80_RES_STATUS", "1");
        pset("P80_RES_MAC_VALUE", "");
        pset("P80_RES_KSN", "");
        return;
    }
    if (strspn(key, "0") == strlen(key)) {
        /* no session key given: DUKPT, the MAC key comes from the next key serial number */
        char ksn[32];
        snprintf(ksn, sizeof ksn, "FFFF9876543210%06lX", T.ksnCounter++);
        psetf("P80_RES_MAC_VALUE", "%08llX", (unsigned long long)(keyed_sum(ksn, data, strlen(data)) >> 32));
        pset("P80_RES_KSN", ksn);
    } else {
        psetf("P80_RES_MAC_VALUE", "%08llX", (unsigned long long)(keyed_sum(key, data, strlen(data)) >> 32));
        pset("P80_RES_KSN", "");
    }
    pset("P80_RES_STATUS", "0");
}

static long file_size(const char *path) {
    struct stat st;
    return (path && stat(path, &st) == 0 && S_ISREG(st.st_mode)) ? (long)st.st_size : -1;
}

static int store_file(const char *src, const char *dst) {
    long size = file_size(src);
    if (size < 0) {
        pset("P62_RES_STATUS", "9"); /* file could not be read */
        pset("P62_RES_FILE_LENGTH", "0");
        return 0;
    }
    char len[32];
    snprintf(len, sizeof len, "%ld", size);
    table_put(&files, dst ? dst : src, len);
    pset("P62_RES_STATUS", "0");
    pset("P62_RES_FILE_LENGTH", len);
    return 1;
}

static void act_reboot(void);

static int handle_message(const char *msg, const ReqList *r) {
    if (strcmp(msg, "M00_OFFLINE") == 0) {
        T.generation++;
        post_event("M00_OFFLINE", 0, NULL, 1); /* the terminal confirms it went offline */
        await_delivery(postedSeq);
    } else if (strcmp(msg, "M03_SET_SESSION_KEY") == 0) {
        const char *key = req(r, "P03_REQ_SESSION_KEY");
        size_t n = key ? strlen(key) : 0;
        if (is_hex(key) && (n == 16 || n == 32 || n == 48)) {
            snprintf(T.pinKey, sizeof T.pinKey, "%s", key);
            pset("P03_RES_SESSION_KEY_STATUS", "0");
        } else {
            pset("P03_RES_SESSION_KEY_STATUS", "1");
        }
    } else if (strcmp(msg, "M07_UNIT_DATA") == 0) {
        unit_data();
    } else if (strcmp(msg, "M08_HEALTH_STAT") == 0) {
        health_stat();
    } else if (strcmp(msg, "M10_HARD_RESET") == 0 || strcmp(msg, "M15_SOFT_RESET") == 0) {
        reset_transaction(msg[2] == '0');
        T.form[0] = 0;
    } else if (strcmp(msg, "M11_STATUS") == 0) {
        pset("P11_RES_STATUS_INDICATOR", T.form[0] ? "1" : "0");
        pset("P11_RES_CURRENT_FORM_NAME", T.form);
        pset("P11_RES_CURRENT_DISPLAY_TEXT", "");
    } else if (strcmp(msg, "M13_AMOUNT") == 0) {
        const char *a = req(r, "P13_REQ_AMOUNT");
        snprintf(T.amount, sizeof T.amount, "%s", a ? a : "");
        request_authorization_when_amount_known();
    } else if (strcmp(msg, "M14_SET_TXN_TYPE") == 0) {
        const char *t = req(r, "P14_REQ_TXN_TYPE");
        snprintf(T.txnType, sizeof T.txnType, "%s", t ? t : "");
    } else if (strcmp(msg, "M20_SIGNATURE") == 0) {
        post("M20_SIGNATURE", 800, act_signature);
    } else if (strcmp(msg, "M23_CARD_READ") == 0) {
        const char *form = req(r, "P23_REQ_FORM_NAME");
        snprintf(T.form, sizeof T.form, "%s", form ? form : "CARD");
        card_read(r);
    } else if (strcmp(msg, "M24_FORM_ENTRY") == 0) {
        const char *form = req(r, "P24_REQ_FORM_NUMBER");
        snprintf(T.form, sizeof T.form, "%s", form ? form : "");
        snprintf(pendingKey, sizeof pendingKey, "Y");
        post("M24_FORM_ENTRY", 500, act_form_entry);
    } else if (strcmp(msg, "M28_SET_VARIABLE") == 0) {
        set_variable(r);
    } else if (strcmp(msg, "M29_GET_VARIABLE") == 0) {
        get_variable(r);
    } else if (strcmp(msg, "M31_PIN_ENTRY") == 0) {
        post("M31_PIN_ENTRY", 800, act_pin_entry);
    } else if (strcmp(msg, "M33_00_EMV_TRANSACTION_INITIATION") == 0) {
        if (T.cardState != CARD_INSERTED) {
            return err("RESULT_ERROR_INVALID_RESPONSE");
        }
        T.emvActive = 1;
        T.emvStarted = T.emvCompleted = T.authRequestPending = T.authRequestSent = T.authResponseReceived = T.onlinePinEntry = 0;
        post("M33_02_EMV_TRANSACTION_PREPARATION_RESPONSE", 300, act_emv_preparation);
    } else if (strcmp(msg, "M33_01_EMV_STATUS") == 0) {
        act_emv_status();
    } else if (strcmp(msg, "M33_04_EMV_AUTHORIZATION_RESPONSE") == 0) {
        const TagList *in = tags_of(msg);
        const Tag *code = tags_find(in, 0x8A);
        snprintf(authResponseCode, sizeof authResponseCode, "%.*s", code ? (code->len > 2 ? 2 : code->len) : 2,
                 code ? (const char *)code->data : "Z3");
        T.authResponseReceived = 1;
        if (T.emvActive) {
            post("M33_05_EMV_AUTHORIZATION_CONFIRMATION", 400, act_emv_confirmation);
            post_event("M09_SET_ALLOWED_PAYMENT", 1500, act_card_removed, 1); /* the cardholder takes the card, whatever the POS does */
        }
    } else if (strcmp(msg, "M33_07_EMV_TERMINAL_CAPABILITIES") == 0) {
        TagList *t = tags_of(msg);
        const Tag *cap = tags_find(t, 0x9F33);
        if (cap) {
            table_put(&config, "emv,9F33", ""); /* remember that the POS set its own capabilities */
        } else if (t && t->count == 0) {
            add_hex(t, 0x9F33, "E0F8C8");
        }
    } else if (strcmp(msg, "M60_CONFIGURATION_WRITE") == 0) {
        write_config(r);
    } else if (strcmp(msg, "M61_CONFIGURATION_READ") == 0) {
        read_config(r);
    } else if (strcmp(msg, "M62_FILE_WRITE") == 0) {
        if (!store_file(req(r, "P62_REQ_OS_FILE_NAME"), req(r, "P62_REQ_FILE_NAME"))) {
            return err("RESULT_ERROR_FILE_OPERATION");
        }
    } else if (strcmp(msg, "M65_RETRIEVE_FILE") == 0) {
        const char *name = req(r, "P65_REQ_FILE_NAME");
        const char *len = name ? table_get(&files, name) : NULL;
        pset("P65_RES_RESULT", len ? "0" : "1");
        pset("P65_RES_DATA", "");
        pset("P65_RES_TOTAL_NUMBER_OF_BLOCKS", len ? "1" : "0");
        pset("P65_RES_BLOCK_NUMBER", len ? "1" : "0");
        pset("P65_RES_CRC", "");
        pset("P65_RES_DATA_TYPE", req(r, "P65_REQ_DATA_TYPE"));
    } else if (strcmp(msg, "M80_MAC_CALCULATION") == 0 || strcmp(msg, "M81_MAC_VERIFICATION") == 0) {
        mac_calculation(r);
    } else if (strcmp(msg, "M97_REBOOT") == 0) {
        act_reboot();
    }
    return OK;
}

static void act_reboot(void) {
    T.rebooting = 1;
    T.reboots++;
    T.cardState = CARD_OUT;
    reset_transaction(1);
    notify_connection(2, NULL, 0, 1000);
}

/* ---------------------------------------------------------------- JNI: reading Java carriers */

static void read_params(JNIEnv *env, jobject list, ReqList *out) {
    out->count = 0;
    if (!list) {
        return;
    }
    jclass listClass = (*env)->FindClass(env, "java/util/List");
    jmethodID size = (*env)->GetMethodID(env, listClass, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;");
    jclass pc = (*env)->FindClass(env, "com/fenterio/commerce/rbaconnector/ParamData");
    jfieldID fId = (*env)->GetFieldID(env, pc, "parameterId", "I");
    jfieldID fData = (*env)->GetFieldID(env, pc, "data", "Ljava/lang/String;");
    jfieldID fOp = (*env)->GetFieldID(env, pc, "operationType", "I");
    int n = (*env)->CallIntMethod(env, list, size);
    for (int i = 0; i < n; i++) {
        jobject p = (*env)->CallObjectMethod(env, list, get, i);
        if (!p) {
            continue;
        }
        int id = (*env)->GetIntField(env, p, fId);
        int op = (*env)->GetIntField(env, p, fOp);
        jstring js = (jstring)(*env)->GetObjectField(env, p, fData);
        const char *name = name_of(&paramNames, id);
        char *value = NULL;
        if (js) {
            const char *u = (*env)->GetStringUTFChars(env, js, NULL);
            value = strdup(u);
            (*env)->ReleaseStringUTFChars(env, js, u);
        }
        if (op == 1) {
            /* reset: drop what the list held under this id so far */
            for (int k = 0; k < out->count; k++) {
                if (strcmp(out->items[k].name, name) == 0) {
                    free(out->items[k].value);
                    memmove(&out->items[k], &out->items[k + 1], (out->count - k - 1) * sizeof(Req));
                    out->count--;
                    k--;
                }
            }
            free(value);
        } else if (op == 0 && req(out, name)) {
            /* set: replaces the first occurrence */
            for (int k = 0; k < out->count; k++) {
                if (strcmp(out->items[k].name, name) == 0) {
                    free(out->items[k].value);
                    out->items[k].value = value;
                    break;
                }
            }
        } else if (out->count < MAX_REQ) {
            snprintf(out->items[out->count].name, sizeof out->items[0].name, "%s", name);
            out->items[out->count].value = value;
            out->count++;
        } else {
            free(value);
        }
        if (js) {
            (*env)->DeleteLocalRef(env, js);
        }
        (*env)->DeleteLocalRef(env, p);
    }
}

static void read_tags(JNIEnv *env, jobject list) {
    if (!list) {
        return;
    }
    jclass listClass = (*env)->FindClass(env, "java/util/List");
    jmethodID size = (*env)->GetMethodID(env, listClass, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;");
    jclass tc = (*env)->FindClass(env, "com/fenterio/commerce/rbaconnector/TagParamData");
    jfieldID fMsg = (*env)->GetFieldID(env, tc, "messageId", "I");
    jfieldID fTag = (*env)->GetFieldID(env, tc, "tag", "I");
    jfieldID fData = (*env)->GetFieldID(env, tc, "data", "[B");
    jfieldID fOp = (*env)->GetFieldID(env, tc, "operationType", "I");
    int n = (*env)->CallIntMethod(env, list, size);
    for (int i = 0; i < n; i++) {
        jobject p = (*env)->CallObjectMethod(env, list, get, i);
        if (!p) {
            continue;
        }
        int msg = (*env)->GetIntField(env, p, fMsg);
        int tag = (*env)->GetIntField(env, p, fTag);
        int op = (*env)->GetIntField(env, p, fOp);
        jbyteArray data = (jbyteArray)(*env)->GetObjectField(env, p, fData);
        if (msg >= 0 && msg < msgNames.count) {
            TagList *t = &tagStore[msg];
            if (op == 1) {
                if (tag < 0) {
                    tags_clear(t);
                } else {
                    for (int k = t->count - 1; k >= 0; k--) {
                        if (t->tags[k].tag == tag) {
                            tags_remove(t, k);
                        }
                    }
                }
            } else {
                int len = data ? (*env)->GetArrayLength(env, data) : 0;
                unsigned char *b = malloc(len > 0 ? len : 1);
                if (len > 0) {
                    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)b);
                }
                if (op == 0) {
                    for (int k = t->count - 1; k >= 0; k--) {
                        if (t->tags[k].tag == tag) {
                            tags_remove(t, k);
                        }
                    }
                }
                tags_add(t, tag, b, len);
                free(b);
            }
        }
        if (data) {
            (*env)->DeleteLocalRef(env, data);
        }
        (*env)->DeleteLocalRef(env, p);
    }
}

static char *jstr(JNIEnv *env, jstring s) {
    if (!s) {
        return NULL;
    }
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

/* ---------------------------------------------------------------- JNI natives */

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_fenterio_commerce_rbaconnector_RbaOperation_##name

NATIVE(jint, initialize_1)(JNIEnv *env, jclass cls, jobject log, jobject conn, jobject msg) {
    (void)cls;
    load_tables(env);
    if (!msgNames.names || !paramNames.names || !errNames.names) {
        return 1;
    }
    pthread_mutex_lock(&lock);
    (*env)->GetJavaVM(env, &jvm);
    if (logCb) {
        (*env)->DeleteGlobalRef(env, logCb);
    }
    if (connCb) {
        (*env)->DeleteGlobalRef(env, connCb);
    }
    if (msgCb) {
        (*env)->DeleteGlobalRef(env, msgCb);
    }
    logCb = log ? (*env)->NewGlobalRef(env, log) : NULL;
    connCb = conn ? (*env)->NewGlobalRef(env, conn) : NULL;
    msgCb = msg ? (*env)->NewGlobalRef(env, msg) : NULL;
    if (log) {
        midLog = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, log), "log", "(Ljava/lang/String;)V");
    }
    if (conn) {
        jclass c = (*env)->GetObjectClass(env, conn);
        midConnected = (*env)->GetMethodID(env, c, "connected", "()V");
        midDisconnected = (*env)->GetMethodID(env, c, "disconnected", "()V");
        midDeviceFound = (*env)->GetMethodID(env, c, "deviceFound", "(Ljava/lang/String;I)V");
        midConnFailed = (*env)->GetMethodID(env, c, "deviceConnectionFailed", "()V");
    }
    if (msg) {
        midMessage = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, msg), "message", "(I)V");
    }
    if (!T.initialized) {
        params = calloc(paramNames.count, sizeof(char *));
        tagStore = calloc(msgNames.count, sizeof(TagList));
        srand((unsigned int)time(NULL));
        load_settings(env);
        init_terminal();
        T.initialized = 1;
    }
    if (!dispatcherStarted) {
        pthread_create(&dispatcherThread, NULL, dispatcher, NULL);
        pthread_detach(dispatcherThread);
        dispatcherStarted = 1;
    }
    pthread_mutex_unlock(&lock);
    return OK;
}

NATIVE(jstring, getVersion)(JNIEnv *env, jclass cls) {
    (void)cls;
    return (*env)->NewStringUTF(env, "Simulator");
}

NATIVE(void, saveCurrentTimeouts)(JNIEnv *env, jclass cls) {
    (void)env;
    (void)cls;
}

NATIVE(jint, shutdown_1)(JNIEnv *env, jclass cls) {
    (void)cls;
    load_tables(env);
    pthread_mutex_lock(&lock);
    T.connected = 0;
    T.generation++;
    pthread_mutex_unlock(&lock);
    return OK;
}

/* type: 0 USB (HID, USB, serial), 1 Bluetooth, 2 IP; where: BT name or "address:port" */
static jint start_connect(JNIEnv *env, int autodetect, int type, const char *where) {
    if (!T.initialized) {
        return err("RESULT_ERROR_NOT_INITIALIZED");
    }
    if (T.connected) {
        return err("RESULT_ERROR_ALREADY_CONNECTED");
    }
    /* The simulated terminal hangs on USB. Over Bluetooth it is reachable only as RBASIM_BT_NAME,
       over IP only at RBASIM_IP ("address:port"); no socket is opened either way. */
    const char *btName = getenv("RBASIM_BT_NAME");
    const char *ip = getenv("RBASIM_IP");
    int reachable = type == 0 || (type == 1 && btName && *btName && (autodetect || (where && strcmp(where, btName) == 0)))
                    || (type == 2 && ip && where && strcmp(where, ip) == 0);
    sim_log(env, "[simulated terminal] connect %s %s%s", type == 0 ? "USB" : type == 1 ? "BT" : "IP",
            autodetect ? "(autodetect)" : where ? where : "", reachable ? "" : ": no terminal there");
    if (!reachable) {
        return err(type == 2 ? "RESULT_ERROR_IO_COMMUNICATION" : "RESULT_ERROR_NOT_CONNECTED");
    }
    T.rebooting = 0;
    T.connected = T.linkOnly = type == 2;
    /* found, as by a search, also at a given address (BT name, IP "address:port"); setDeviceToUse connects */
    snprintf(T.deviceName, sizeof T.deviceName, "%s", type == 0 ? "SIM-iPP320-USB" : type == 1 ? btName : where);
    notify_connection(0, T.deviceName, type, 200);
    return OK;
}

NATIVE(jint, connect_1)(JNIEnv *env, jclass cls, jobject settings) {
    (void)cls;
    if (!settings) {
        return err("RESULT_ERROR_PARAMETER");
    }
    jclass c = (*env)->GetObjectClass(env, settings);
    int iface = (*env)->GetIntField(env, settings, (*env)->GetFieldID(env, c, "Interface_id", "I"));
    int autodetect = (*env)->GetIntField(env, settings, (*env)->GetFieldID(env, c, "AutoDetect", "I"));
    char *bt = jstr(env, (jstring)(*env)->GetObjectField(env, settings, (*env)->GetFieldID(env, c, "BT_Name", "Ljava/lang/String;")));
    char *addr = jstr(env, (jstring)(*env)->GetObjectField(env, settings, (*env)->GetFieldID(env, c, "IP_Address", "Ljava/lang/String;")));
    char *port = jstr(env, (jstring)(*env)->GetObjectField(env, settings, (*env)->GetFieldID(env, c, "Port_Num", "Ljava/lang/String;")));
    char where[256];
    snprintf(where, sizeof where, "%s:%s", addr ? addr : "", port ? port : "");
    /* 1 serial, 2 USB-HID, 8 USB: USB; 3 Bluetooth; 0 and 5 TCP/TLS */
    int type = iface == 3 ? 1 : (iface == 0 || iface == 5) ? 2 : 0;
    pthread_mutex_lock(&lock);
    jint r = start_connect(env, autodetect != 0, type, type == 1 ? bt : type == 2 ? where : NULL);
    pthread_mutex_unlock(&lock);
    free(bt);
    free(addr);
    free(port);
    return r;
}

NATIVE(jint, connectViaIp_1)(JNIEnv *env, jclass cls, jboolean secure, jstring ip, jint port, jobject attributes) {
    (void)cls;
    (void)secure;
    (void)attributes;
    if (!ip || port <= 0) {
        return err("RESULT_ERROR_PARAMETER");
    }
    char *a = jstr(env, ip);
    char where[256];
    snprintf(where, sizeof where, "%s:%d", a, (int)port);
    free(a);
    pthread_mutex_lock(&lock);
    jint r = start_connect(env, 0, 2, where);
    pthread_mutex_unlock(&lock);
    return r;
}

NATIVE(jint, connectViaSerial_1)(JNIEnv *env, jclass cls, jstring port) {
    (void)cls;
    if (!port) {
        return err("RESULT_ERROR_PARAMETER");
    }
    pthread_mutex_lock(&lock);
    jint r = start_connect(env, 0, 0, NULL);
    pthread_mutex_unlock(&lock);
    return r;
}

NATIVE(jboolean, setDeviceToUse_1)(JNIEnv *env, jclass cls, jstring name) {
    (void)cls;
    char *n = jstr(env, name);
    pthread_mutex_lock(&lock);
    int ok = n && T.initialized && !T.rebooting && strcmp(n, T.deviceName) == 0;
    if (ok && (!T.connected || T.linkOnly)) {
        T.connected = 1;
        T.linkOnly = 0;
        notify_connection(1, NULL, 0, 100);
    }
    pthread_mutex_unlock(&lock);
    free(n);
    return ok ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jint, disconnect_1)(JNIEnv *env, jclass cls) {
    (void)cls;
    load_tables(env);
    pthread_mutex_lock(&lock);
    jint r = T.connected ? OK : err("RESULT_ERROR_NOT_CONNECTED");
    T.connected = 0;
    T.generation++;
    pthread_mutex_unlock(&lock);
    return r;
}

NATIVE(jint, getConnectionStatus_1)(JNIEnv *env, jclass cls) {
    (void)cls;
    load_tables(env);
    int i = find_name(&statusNames, T.connected ? "CONNECTED" : "DISCONNECTED");
    return i < 0 ? 0 : i;
}

NATIVE(jint, processMessageWithParameters_1)(JNIEnv *env, jclass cls, jint messageId, jobject params_, jobject tagParams) {
    (void)cls;
    ReqList *r = calloc(1, sizeof *r);
    pthread_mutex_lock(&lock);
    jint result;
    const char *msg = name_of(&msgNames, messageId);
    if (!T.initialized) {
        result = err("RESULT_ERROR_NOT_INITIALIZED");
    } else if (!T.connected) {
        result = err("RESULT_ERROR_NOT_CONNECTED");
    } else if (!*msg) {
        result = err("RESULT_ERROR_PARAMETER");
    } else {
        read_params(env, params_, r);
        read_tags(env, tagParams);
        factory_reset_if_asked(env);
        if (strcmp(msg, "M07_UNIT_DATA") == 0 || strcmp(msg, "M23_CARD_READ") == 0) {
            load_settings(env);
        }
        result = handle_message(msg, r);
    }
    pthread_mutex_unlock(&lock);
    char detail[256] = "";
    for (int i = 0; i < r->count && strlen(detail) < 200; i++) {
        size_t at = strlen(detail);
        snprintf(detail + at, sizeof detail - at, " %s=%.24s", r->items[i].name, r->items[i].value ? r->items[i].value : "(null)");
    }
    sim_log(env, "[simulated terminal] <- %s%s : %s", msg, detail, name_of(&errNames, result));
    req_free(r);
    free(r);
    return result;
}

NATIVE(jstring, getStringParam_1)(JNIEnv *env, jclass cls, jint id) {
    (void)cls;
    pthread_mutex_lock(&lock);
    const char *v = (params && id >= 0 && id < paramNames.count && params[id]) ? params[id] : "";
    jstring s = (*env)->NewStringUTF(env, v);
    pthread_mutex_unlock(&lock);
    return s;
}

NATIVE(jint, getTagParam_1)(JNIEnv *env, jclass cls, jint messageId, jobject out) {
    (void)cls;
    int tag = -1;
    pthread_mutex_lock(&lock);
    if (tagStore && messageId >= 0 && messageId < msgNames.count && tagStore[messageId].count > 0) {
        Tag *g = &tagStore[messageId].tags[0];
        tag = g->tag;
        if (out) {
            jbyteArray a = (*env)->NewByteArray(env, g->len);
            (*env)->SetByteArrayRegion(env, a, 0, g->len, (const jbyte *)g->data);
            jmethodID write = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "write", "([BII)V");
            (*env)->CallVoidMethod(env, out, write, a, 0, g->len);
            (*env)->DeleteLocalRef(env, a);
        }
        tags_remove(&tagStore[messageId], 0);
    }
    pthread_mutex_unlock(&lock);
    return tag;
}

NATIVE(jint, resetTagParam_1)(JNIEnv *env, jclass cls, jint messageId, jint tag) {
    (void)cls;
    load_tables(env);
    pthread_mutex_lock(&lock);
    if (tagStore && messageId >= 0 && messageId < msgNames.count) {
        TagList *t = &tagStore[messageId];
        if (tag < 0) {
            tags_clear(t);
        } else {
            for (int k = t->count - 1; k >= 0; k--) {
                if (t->tags[k].tag == tag) {
                    tags_remove(t, k);
                }
            }
        }
    }
    pthread_mutex_unlock(&lock);
    return OK;
}

NATIVE(jint, sendCustomMessage_1)(JNIEnv *env, jclass cls, jstring text, jboolean isBinary) {
    (void)cls;
    (void)isBinary;
    char *t = jstr(env, text);
    pthread_mutex_lock(&lock);
    jint r;
    if (!T.connected) {
        r = err("RESULT_ERROR_NOT_CONNECTED");
    } else if (!t) {
        r = err("RESULT_ERROR_PARAMETER");
    } else {
        if (starts(t, "24.")) {
            /* show a form: "24.<form>\x1c..." */
            size_t n = strcspn(t + 3, "\x1c");
            snprintf(T.form, sizeof T.form, "%.*s", (int)(n < sizeof T.form ? n : sizeof T.form - 1), t + 3);
            form_entry_button(t);
        }
        r = OK;
    }
    pthread_mutex_unlock(&lock);
    sim_log(env, "[simulated terminal] <- custom message %s : %s", t ? t : "(null)", name_of(&errNames, r));
    free(t);
    return r;
}

NATIVE(void, setDefaultLogLevel_1)(JNIEnv *env, jclass cls, jint level) {
    (void)env;
    (void)cls;
    logLevel = level;
}

NATIVE(jint, setProcessMessageSyncMode_1)(JNIEnv *env, jclass cls) {
    (void)cls;
    load_tables(env);
    return OK;
}

NATIVE(jint, setTimeouts_1)(JNIEnv *env, jclass cls, jint c, jint rd, jint s) {
    (void)cls;
    (void)c;
    (void)rd;
    (void)s;
    load_tables(env);
    return (c < 0 || rd < 0 || s < 0) ? err("RESULT_ERROR_PARAMETER") : OK;
}

NATIVE(jint, restoreTimeouts_1)(JNIEnv *env, jclass cls) {
    (void)cls;
    load_tables(env);
    return OK;
}

NATIVE(jint, downloadFile_1)(JNIEnv *env, jclass cls, jstring src, jstring dst, jboolean unpack, jboolean fast, jboolean upp) {
    (void)cls;
    (void)unpack;
    (void)fast;
    (void)upp;
    char *s = jstr(env, src), *d = jstr(env, dst);
    pthread_mutex_lock(&lock);
    jint r;
    if (!T.connected) {
        r = err("RESULT_ERROR_NOT_CONNECTED");
    } else {
        r = store_file(s, d) ? OK : err("RESULT_ERROR_FILE_OPERATION");
    }
    pthread_mutex_unlock(&lock);
    sim_log(env, "[simulated terminal] <- download %s : %s", s ? s : "(null)", name_of(&errNames, r));
    free(s);
    free(d);
    return r;
}

NATIVE(jint, createNewFileOnDevice_1)(JNIEnv *env, jclass cls, jstring contents, jstring dst, jboolean unpack, jboolean fast) {
    (void)cls;
    (void)unpack;
    (void)fast;
    char *c = jstr(env, contents), *d = jstr(env, dst);
    pthread_mutex_lock(&lock);
    jint r;
    if (!T.connected) {
        r = err("RESULT_ERROR_NOT_CONNECTED");
    } else if (!d || !c) {
        r = err("RESULT_ERROR_PARAMETER");
    } else {
        char len[32];
        snprintf(len, sizeof len, "%zu", strlen(c));
        table_put(&files, d, len);
        pset("P62_RES_STATUS", "0");
        pset("P62_RES_FILE_LENGTH", len);
        r = OK;
    }
    pthread_mutex_unlock(&lock);
    free(c);
    free(d);
    return r;
}

NATIVE(jint, activateFile_1)(JNIEnv *env, jclass cls, jstring name) {
    (void)cls;
    char *n = jstr(env, name);
    pthread_mutex_lock(&lock);
    jint r = !T.connected ? err("RESULT_ERROR_NOT_CONNECTED")
                          : (n && table_get(&files, n)) ? OK : err("RESULT_ERROR_FILE_OPERATION");
    pthread_mutex_unlock(&lock);
    free(n);
    return r;
}
