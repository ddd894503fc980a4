/*
 * Stand-in for the native library pupstream-nvx (the native methods of PUPStreamFactory). The
 * Maven build compiles it with the machine's gcc (x86 or Arm) into target/native/libpupstream-nvx.so
 * and hands that folder to the tests as java.library.path.
 *
 * Container form of a .pup file (this project's own), integers little-endian:
 *   0        "PUP1"
 *   4        u32 firmware id (FWID)
 *   8        version, 32 bytes UTF-8, NUL-padded
 *   40       u32 node count N
 *   44       N entries of 36 bytes: node path (32 bytes, NUL-padded, e.g. "/firmware"), u32 size
 *   44+36N   the nodes' bytes, back to back in table order
 * The info node (getNodeInfo) is the header, bytes 0 to 44+36N. A node request reads the nodes
 * at or under the given path ("/" reads them all) as one run of bytes, in table order; arm (the
 * form of node data the device asks for) is not used.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_lanvalio_puzzle_pupstream_PUPStreamFactory_##name
#define HDR 44
#define ENTRY 36

typedef struct { unsigned char *data; int len; int count; } pup_t;

static const char *errors[] = {"OK", "not a PUP1 container", "truncated container", "no such node",
                               "no stream"};

static unsigned u32(const unsigned char *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (unsigned) p[3] << 24;
}

static pup_t *get(JNIEnv *env, jobject stream) {
    pup_t *p = stream ? (*env)->GetDirectBufferAddress(env, stream) : NULL;
    return p && p->data ? p : NULL;
}

static int under(const pup_t *p, int i, const char *path) {
    const char *name = (const char *) p->data + HDR + i * ENTRY;
    size_t len = strnlen(name, 32), n = strlen(path);
    if (n && path[n - 1] == '/') n--;
    return len >= n && !memcmp(name, path, n) && (len == n || name[n] == '/');
}

/* Copies bytes [offset, offset + size) of the nodes under path into out (if any); returns the
   size of those nodes, or -3 when none matches. */
static int nodes(const pup_t *p, const char *path, unsigned char *out, int offset, int size) {
    int total = -3, pos = HDR + p->count * ENTRY;
    for (int i = 0; i < p->count; i++) {
        int sz = (int) u32(p->data + HDR + i * ENTRY + 32);
        if (under(p, i, path)) {
            int start = total < 0 ? 0 : total;
            total = start + sz;
            for (int k = 0; out && k < sz; k++)
                if (start + k >= offset && start + k < offset + size) out[start + k - offset] = p->data[pos + k];
        }
        pos += sz;
    }
    return total;
}

JNIEXPORT jint JNICALL FN(init)(JNIEnv *env, jclass c, jstring root, jstring version, jboolean debug) {
    return 0;
}

JNIEXPORT jobject JNICALL FN(allocate)(JNIEnv *env, jclass c) {
    return (*env)->NewDirectByteBuffer(env, calloc(1, sizeof(pup_t)), sizeof(pup_t));
}

JNIEXPORT void JNICALL FN(free)(JNIEnv *env, jclass c, jobject stream) {
    pup_t *p = (*env)->GetDirectBufferAddress(env, stream);
    free(p->data);
    p->data = NULL;
}

JNIEXPORT void JNICALL FN(dump)(JNIEnv *env, jclass c, jobject stream) {
    pup_t *p = get(env, stream);
    for (int i = 0; p && i < p->count; i++)
        printf("pup node %.32s: %u bytes\n", p->data + HDR + i * ENTRY, u32(p->data + HDR + i * ENTRY + 32));
}

JNIEXPORT jstring JNICALL FN(getArch)(JNIEnv *env, jclass c) {
#if defined(__aarch64__)
    return (*env)->NewStringUTF(env, "arm64-v8a");
#elif defined(__arm__)
    return (*env)->NewStringUTF(env, "armeabi-v7a");
#elif defined(__x86_64__)
    return (*env)->NewStringUTF(env, "x86_64");
#else
    return (*env)->NewStringUTF(env, "x86");
#endif
}

JNIEXPORT jint JNICALL FN(parse)(JNIEnv *env, jclass c, jobject stream, jbyteArray data, jint length) {
    pup_t *p = (*env)->GetDirectBufferAddress(env, stream);
    unsigned char *d = malloc(length > 0 ? length : 1);
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) d);
    int error = 0;
    if (length < HDR || memcmp(d, "PUP1", 4)) {
        error = 1;
    } else {
        long need = HDR + (long) u32(d + 40) * ENTRY;
        for (unsigned i = 0; i < u32(d + 40) && need <= length; i++) need += u32(d + HDR + i * ENTRY + 32);
        error = need > length ? 2 : 0;
    }
    if (error) {
        free(d);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), errors[error]);
        return -error;
    }
    free(p->data);
    p->data = d;
    p->len = length;
    p->count = (int) u32(d + 40);
    return 0;
}

JNIEXPORT jint JNICALL FN(parseID)(JNIEnv *env, jclass c, jobject stream) {
    pup_t *p = get(env, stream);
    return p ? (jint) u32(p->data + 4) : -4;
}

JNIEXPORT jstring JNICALL FN(parseVersion)(JNIEnv *env, jclass c, jobject stream) {
    char version[33] = "";
    pup_t *p = get(env, stream);
    if (p) memcpy(version, p->data + 8, 32);
    return (*env)->NewStringUTF(env, version);
}

JNIEXPORT jstring JNICALL FN(strerror)(JNIEnv *env, jobject thiz, jint error) {
    return (*env)->NewStringUTF(env, error <= 0 && error >= -4 ? errors[-error] : "unknown error");
}

JNIEXPORT jint JNICALL FN(getNodeInfoSize)(JNIEnv *env, jclass c, jobject stream) {
    pup_t *p = get(env, stream);
    return p ? HDR + p->count * ENTRY : -4;
}

JNIEXPORT jint JNICALL FN(getNodeInfo)(JNIEnv *env, jclass c, jobject stream, jbyteArray buffer, jint size) {
    pup_t *p = get(env, stream);
    if (!p) return -4;
    int n = HDR + p->count * ENTRY < size ? HDR + p->count * ENTRY : size;
    (*env)->SetByteArrayRegion(env, buffer, 0, n, (const jbyte *) p->data);
    return n;
}

JNIEXPORT jint JNICALL FN(getNodeSize)(JNIEnv *env, jclass c, jobject stream, jstring name, jint arm) {
    pup_t *p = get(env, stream);
    if (!p) return -4;
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    int size = nodes(p, path, NULL, 0, 0);
    (*env)->ReleaseStringUTFChars(env, name, path);
    return size;
}

JNIEXPORT jint JNICALL FN(getNodeData)(JNIEnv *env, jclass c, jobject stream, jstring name, jbyteArray buffer,
                                       jint offset, jint size, jint arm) {
    pup_t *p = get(env, stream);
    if (!p) return -4;
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    unsigned char *out = calloc(1, size > 0 ? size : 1);
    int total = nodes(p, path, out, offset, size);
    (*env)->ReleaseStringUTFChars(env, name, path);
    int n = total < 0 ? total : (total - offset < size ? total - offset : size);
    if (n > 0) (*env)->SetByteArrayRegion(env, buffer, 0, n, (const jbyte *) out);
    free(out);
    return n < 0 && total >= 0 ? 0 : n;
}
