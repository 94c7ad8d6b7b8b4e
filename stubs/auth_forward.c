/*
 * Stand-in for the vendor's tunnel client library (libauth_forward.so). It implements the native
 * methods of com.garsadex.vpn.auth.GarsadexAuth against a plain line protocol: one TCP connection
 * to the gateway, one request line per login ("<auth type> <user name>") and one answer line back,
 * "OK" or the reason of the refusal. Results go to GarsadexAuth.vpnCallback in the calling thread,
 * or, for the non-blocking calls, to GarsadexNbAuth.vpnCallback from a thread of this library.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>

/* Values of com.garsadex.vpn.IVpnDelegate. */
enum { AUTH_TYPE_CERTIFICATE = 0, AUTH_TYPE_PASSWORD = 1, AUTH_TYPE_HARDID = 4, AUTH_TYPE_USBKEY = 5, AUTH_TYPE_NONE = 17 };
enum { RESULT_VPN_INIT_FAIL = -2, RESULT_VPN_AUTH_FAIL = -1, RESULT_VPN_NONE = 0, RESULT_VPN_INIT_SUCCESS = 1,
       RESULT_VPN_AUTH_SUCCESS = 2, RESULT_VPN_AUTH_LOGOUT = 3 };
enum { VPN_STATUS_UNSTART = 0, VPN_STATUS_INITING = 1, VPN_STATUS_INIT_OK = 2, VPN_STATUS_LOGINING = 3, VPN_STATUS_OK = 5 };
static const int authTypes[] = { 0, 1, 2, 3, 4, 5, 6, 7, 16, 17 };

/* The login parameter keys of IVpnDelegate, in the order of the enum below. */
static const char *keys[] = { "NamePasswordAuth.name", "NamePasswordAuth.password", "HardIdAuth.harid",
    "CertAuth.Certs.PassWord", "CertAuth.Certs.P12File", "CertAuth.Certs.PEM.KeyFile", "CertAuth.Certs.Cert.KeyFile",
    "CertAuth.Certs.PEM.KeyConten", "CertAuth.Certs.Cert.KeyConten", "KeyAuth.Pin.Code" };
enum { USERNAME, PASSWORD, HARDID, CERT_PASSWORD, P12_FILE, PEM_KEY_FILE, PEM_CERT_FILE, PEM_KEY_CONTENT,
       PEM_CERT_CONTENT, USBKEY_CODE, NKEYS };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER; /* guards the state below */
static pthread_mutex_t io = PTHREAD_MUTEX_INITIALIZER;   /* one login request and its answer at a time */
static JavaVM *vm;
static jclass callbackClass[2];                          /* [0] GarsadexAuth, [1] GarsadexNbAuth */
static jmethodID callback[2];
static int status = VPN_STATUS_UNSTART, sock = -1, loginType = AUTH_TYPE_NONE;
static unsigned generation; /* moved on by each init, login, cancel and quit: older jobs report nothing */
static char *values[NKEYS];
static char err[256];

/* A piece of work and the result it reports: INIT connects, LOGIN asks the gateway, REPORT only reports. */
enum { INIT, LOGIN, REPORT };
struct job { int op, async, result, type, port; unsigned host, generation; };

/* Sets the error text and refuses a call that can't start; called with the lock held. */
static int refuse(const char *text) {
    snprintf(err, sizeof err, "%s", text);
    pthread_mutex_unlock(&lock);
    return -1;
}

static int has(int key) { return values[key] && values[key][0]; }
static int readable(int key) { return has(key) && access(values[key], R_OK) == 0; }

/* The first login parameter that the auth type needs and lacks, or -1 when none is missing. */
static int missing(int type) {
    switch (type) {
    case AUTH_TYPE_PASSWORD: return !has(USERNAME) ? USERNAME : !has(PASSWORD) ? PASSWORD : -1;
    case AUTH_TYPE_HARDID: return has(HARDID) ? -1 : HARDID;
    case AUTH_TYPE_USBKEY: return has(USBKEY_CODE) ? -1 : USBKEY_CODE;
    case AUTH_TYPE_CERTIFICATE:
        if (has(P12_FILE)) return !readable(P12_FILE) ? P12_FILE : !has(CERT_PASSWORD) ? CERT_PASSWORD : -1;
        if (!has(PEM_KEY_CONTENT) && !readable(PEM_KEY_FILE)) return PEM_KEY_FILE;
        return !has(PEM_CERT_CONTENT) && !readable(PEM_CERT_FILE) ? PEM_CERT_FILE : -1;
    }
    return -1;
}

/* Reads one line into line; on a failure or a closed connection line holds the error and 0 is returned. */
static int read_line(int fd, char *line, size_t size) {
    size_t n = 0;
    ssize_t r;
    char c;
    while ((r = recv(fd, &c, 1, 0)) == 1 && c != '\n')
        if (c != '\r' && n < size - 1) line[n++] = c;
    line[n] = 0;
    if (r == 1) return 1;
    snprintf(line, size, "%s", r < 0 ? strerror(errno) : "connection closed by the gateway");
    return 0;
}

static void report(int async, int result, int type) {
    JNIEnv *env;
    if (callback[async] && (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) == JNI_OK)
        (*env)->CallStaticVoidMethod(env, callbackClass[async], callback[async], result, type);
}

/* Does the job, reports its result unless a later call made it stale, and returns that result. */
static int run(struct job *j) {
    int result = j->result;
    if (j->op == INIT) {
        struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons(j->port), .sin_addr.s_addr = htonl(j->host) };
        int fd = socket(AF_INET, SOCK_STREAM, 0), e = errno;
        if (fd >= 0 && connect(fd, (struct sockaddr *)&addr, sizeof addr) != 0) { e = errno; close(fd); fd = -1; }
        pthread_mutex_lock(&lock);
        if (j->generation != generation) { if (fd >= 0) close(fd); result = RESULT_VPN_NONE; }
        else if (fd >= 0) { sock = fd; status = VPN_STATUS_INIT_OK; result = RESULT_VPN_INIT_SUCCESS; }
        else { status = VPN_STATUS_UNSTART; snprintf(err, sizeof err, "%s", strerror(e)); result = RESULT_VPN_INIT_FAIL; }
        pthread_mutex_unlock(&lock);
    } else if (j->op == LOGIN) {
        char line[256];
        int ok = 0;
        pthread_mutex_lock(&io);
        pthread_mutex_lock(&lock);
        int fd = j->generation == generation ? sock : -1;
        if (fd >= 0) {
            snprintf(line, sizeof line, values[USERNAME] ? "%d %s\n" : "%d\n", j->type, values[USERNAME]);
            if (send(fd, line, strlen(line), MSG_NOSIGNAL) < 0) { snprintf(line, sizeof line, "%s", strerror(errno)); fd = -1; }
        }
        pthread_mutex_unlock(&lock);
        if (fd >= 0) ok = read_line(fd, line, sizeof line) && strcmp(line, "OK") == 0;
        pthread_mutex_unlock(&io);
        pthread_mutex_lock(&lock);
        if (j->generation != generation) result = RESULT_VPN_NONE;
        else if (ok) { status = VPN_STATUS_OK; loginType = j->type; result = RESULT_VPN_AUTH_SUCCESS; }
        else { status = VPN_STATUS_INIT_OK; snprintf(err, sizeof err, "%s", line); }
        pthread_mutex_unlock(&lock);
    }
    if (result != RESULT_VPN_NONE) report(j->async, result, j->type);
    return result;
}

static void *run_attached(void *arg) {
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
    run(arg);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    (*vm)->DetachCurrentThread(vm);
    free(arg);
    return NULL;
}

/* Runs the job in the calling thread, 0 meaning success, or hands it to a thread and returns 0. */
static int start(struct job j) {
    pthread_t thread;
    if (!j.async) return run(&j) > 0 ? 0 : -1;
    struct job *copy = malloc(sizeof j);
    *copy = j;
    if (pthread_create(&thread, NULL, run_attached, copy) != 0) { free(copy); return -1; }
    pthread_detach(thread);
    return 0;
}

#define METHOD(type, name, ...) \
    JNIEXPORT type JNICALL Java_com_garsadex_vpn_auth_GarsadexAuth_##name(JNIEnv *env, jobject self, __VA_ARGS__)

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

/* Looks the callback classes up here, where GarsadexAuth's class loader is on the stack. */
JNIEXPORT jint JNICALL Java_com_garsadex_vpn_auth_GarsadexAuth_garsadexHook(JNIEnv *env, jobject self) {
    static const char *names[] = { "com/garsadex/vpn/auth/GarsadexAuth", "com/garsadex/vpn/auth/GarsadexNbAuth" };
    for (int i = 0; i < 2; i++) {
        if (callback[i]) continue;
        jclass c = (*env)->FindClass(env, names[i]);
        if (!c) return -1;
        callbackClass[i] = (*env)->NewGlobalRef(env, c);
        callback[i] = (*env)->GetStaticMethodID(env, c, "vpnCallback", "(II)V");
    }
    return 0;
}

METHOD(jint, nVpnInit, jlong host, jint port, jboolean isAsync) {
    pthread_mutex_lock(&lock);
    if (status != VPN_STATUS_UNSTART) return refuse("the tunnel is already initialised");
    status = VPN_STATUS_INITING;
    struct job j = { INIT, isAsync, RESULT_VPN_NONE, AUTH_TYPE_NONE, port, (unsigned)host, ++generation };
    pthread_mutex_unlock(&lock);
    return start(j);
}

METHOD(jint, nSetLoginParam, jstring key, jstring param, jboolean isAsync) {
    const char *k = key ? (*env)->GetStringUTFChars(env, key, NULL) : "";
    int i = 0;
    while (i < NKEYS && strcmp(k, keys[i])) i++;
    pthread_mutex_lock(&lock);
    if (i == NKEYS) snprintf(err, sizeof err, "unknown login parameter '%s'", k);
    else {
        free(values[i]);
        values[i] = NULL;
        if (param) {
            const char *v = (*env)->GetStringUTFChars(env, param, NULL);
            values[i] = strdup(v);
            (*env)->ReleaseStringUTFChars(env, param, v);
        }
    }
    pthread_mutex_unlock(&lock);
    if (key) (*env)->ReleaseStringUTFChars(env, key, k);
    return i == NKEYS ? -1 : 0;
}

METHOD(jint, nVpnLogin, jint authType, jboolean isAsync) {
    int known = 0;
    for (int i = 0; i < sizeof authTypes / sizeof *authTypes; i++) known |= authTypes[i] == authType;
    pthread_mutex_lock(&lock);
    if (status != VPN_STATUS_INIT_OK) return refuse("the tunnel is not initialised, or a login is under way or done");
    if (!known) return refuse("unknown auth type");
    struct job j = { LOGIN, isAsync, RESULT_VPN_AUTH_FAIL, authType, 0, 0, ++generation };
    int m = missing(authType);
    if (m < 0) status = VPN_STATUS_LOGINING;
    else { j.op = REPORT; snprintf(err, sizeof err, "login parameter %s is missing or unreadable", keys[m]); }
    pthread_mutex_unlock(&lock);
    return start(j);
}

METHOD(jint, nVpnCancelLogin, jboolean isAsync) {
    pthread_mutex_lock(&lock);
    if (status != VPN_STATUS_LOGINING) return refuse("no login is under way");
    status = VPN_STATUS_INIT_OK;
    generation++;
    pthread_mutex_unlock(&lock);
    return 0;
}

METHOD(jint, nVpnLogout, jboolean isAsync) {
    pthread_mutex_lock(&lock);
    if (status != VPN_STATUS_OK) return refuse("not logged in");
    status = VPN_STATUS_INIT_OK;
    struct job j = { REPORT, isAsync, RESULT_VPN_AUTH_LOGOUT, loginType };
    pthread_mutex_unlock(&lock);
    return start(j);
}

METHOD(jint, nVpnQuit, jboolean isAsync) {
    pthread_mutex_lock(&lock);
    generation++;
    if (sock >= 0) { shutdown(sock, SHUT_RDWR); close(sock); sock = -1; }
    for (int i = 0; i < NKEYS; i++) { free(values[i]); values[i] = NULL; }
    status = VPN_STATUS_UNSTART;
    pthread_mutex_unlock(&lock);
    return 0;
}

METHOD(jint, nVpnQueryStatus, jboolean isAsync) {
    pthread_mutex_lock(&lock);
    int s = status;
    pthread_mutex_unlock(&lock);
    return s;
}

METHOD(jstring, nVpnGeterr, jboolean isAsync) {
    pthread_mutex_lock(&lock);
    jstring text = (*env)->NewStringUTF(env, err);
    pthread_mutex_unlock(&lock);
    return text;
}

/* The machine's id, or its host name where it has none. */
METHOD(jstring, nVpnQueryHardID, jboolean isAsync) {
    char id[256] = "";
    FILE *f = fopen("/etc/machine-id", "r");
    if (!f || !fgets(id, sizeof id, f) || id[0] == '\n') gethostname(id, sizeof id);
    if (f) fclose(f);
    id[strcspn(id, "\n")] = 0;
    return (*env)->NewStringUTF(env, id);
}

METHOD(jstring, nVpnGetVersion, jboolean isAsync) {
    return (*env)->NewStringUTF(env, "auth_forward stand-in 1.0");
}
