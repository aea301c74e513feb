/*
 * Stand-in for the mesh SDK's native library "native-lib" (loaded by MeshCommon, which declares
 * its 13 native methods). The product's native code is not here; this plain C version, written
 * from its Java callers, lets the Java code run.
 *
 * NO REAL CRYPTOGRAPHY: every "encrypt" and "decrypt" step copies the bytes unchanged, and the
 * handshakes below carry the home id and password in the clear.
 *
 * Frames are the SDK's own: byte 0 is 1 (command) or 2 (response), byte 1 the opcode.
 * - genCreateData, genCreateDataCidPid, sendEncry, processData: the bytes unchanged, except for
 *   the handshake frames below, which processData consumes (returns an empty array, so the Java
 *   code drops them) and answers through MeshCommon.sendData(mac, frame, length).
 * - setHomeidPassword, setHomeidVariablePassword: keep the credentials (MeshService passes the
 *   home id first, then the password); the variable password, when set, is the one sent.
 * - Central login (PlMeshCentral sends {1, 0x20} when deviceSecurity is on): the device answers
 *   {2, 0x20, 0}; this library sends {1, 0x16, 1, homeid[4], password...}; the device's
 *   {2, 0x16, status} reaches the Java code. {2, 0x20, status != 0} reaches it too (wrong
 *   password).
 * - Peripheral login of a device that opens with {1, 0x19, homeid[4], password...}: matching
 *   credentials are answered with {2, 0x19, 0} to that device and consumed; others reach the Java
 *   code, which reports a wrong password.
 * - Provisioning (MeshService.API_add_device with a level above 1; provisionInit, then the phone
 *   sends {1, 0x31, 0}): the device answers {2, 0x31, 1, capabilities...}, handed to
 *   MeshCommon.ProcessEvent(0, capabilities); provisionSetOOb sends
 *   {1, 0x31, 2, type, size, action, password...}; provisionOobInput sends {1, 0x31, 3, oob...};
 *   the device's {2, 0x31, 4} is answered with {1, 0x31, 5, homeid[4], password...}; its result,
 *   {2, 0x31, 8} (added) or {2, 0x31, 9, reason}, reaches the Java code.
 * - meshExited and deviceDisconnected end a provisioning in progress; meshNumChanged has nothing
 *   to do here.
 */
#include <jni.h>
#include <string.h>

#define PWD_MAX 32

static unsigned char homeid[4];
static unsigned char pwd[PWD_MAX];
static int pwd_len = 4;
static unsigned char peer[6];      /* the device of the last frame processed */
static int provisioning;           /* 1 between provisionInit and the end of the link */

static jbyteArray to_array(JNIEnv *env, const unsigned char *buf, int len)
{
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL && len > 0)
        (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) buf);
    return out;
}

/* Copies at most max bytes of arr into buf; returns how many, 0 for null. */
static int from_array(JNIEnv *env, jbyteArray arr, unsigned char *buf, int max)
{
    int len;
    if (arr == NULL)
        return 0;
    len = (*env)->GetArrayLength(env, arr);
    if (len > max)
        len = max;
    (*env)->GetByteArrayRegion(env, arr, 0, len, (jbyte *) buf);
    return len;
}

/* A copy of the first length bytes of arr (no more than it holds); null for null. */
static jbyteArray copy_of(JNIEnv *env, jbyteArray arr, jint length)
{
    jint have;
    jbyteArray out;
    jbyte *src;
    if (arr == NULL || length < 0)
        return NULL;
    have = (*env)->GetArrayLength(env, arr);
    if (length > have)
        length = have;
    out = (*env)->NewByteArray(env, length);
    if (out == NULL)
        return NULL;
    src = (*env)->GetByteArrayElements(env, arr, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, length, src);
    (*env)->ReleaseByteArrayElements(env, arr, src, JNI_ABORT);
    return out;
}

/* MeshCommon.sendData(byte[] mac, byte[] data, int length) */
static void send_frame(JNIEnv *env, jobject thiz, const unsigned char *frame, int len)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "sendData", "([B[BI)V");
    if (mid != NULL)
        (*env)->CallStaticVoidMethod(env, cls, mid, to_array(env, peer, 6), to_array(env, frame, len), (jint) len);
}

/* MeshCommon.ProcessEvent(short event, byte[] data, int length) */
static void process_event(JNIEnv *env, jobject thiz, jshort event, const unsigned char *data, int len)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "ProcessEvent", "(S[BI)V");
    if (mid != NULL)
        (*env)->CallStaticVoidMethod(env, cls, mid, event, to_array(env, data, len), (jint) len);
}

/* Writes {1, op, step, homeid[4], password...} into frame; returns its length. */
static int credentials_frame(unsigned char *frame, unsigned char op, unsigned char step)
{
    frame[0] = 1;
    frame[1] = op;
    frame[2] = step;
    memcpy(frame + 3, homeid, 4);
    memcpy(frame + 7, pwd, pwd_len);
    return 7 + pwd_len;
}

JNIEXPORT jstring JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_helloFromJNI(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "native-lib stand-in, no cryptography");
}

JNIEXPORT jbyteArray JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_genCreateData(JNIEnv *env, jobject thiz, jbyteArray data, jint length)
{
    return copy_of(env, data, length);
}

JNIEXPORT jbyteArray JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_genCreateDataCidPid(JNIEnv *env, jobject thiz, jbyteArray data, jint cid, jint pid)
{
    return copy_of(env, data, data == NULL ? 0 : (*env)->GetArrayLength(env, data));
}

JNIEXPORT void JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_provisionInit(JNIEnv *env, jobject thiz, jbyteArray serialized, jint len)
{
    provisioning = 1;
}

JNIEXPORT void JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_provisionOobInput(JNIEnv *env, jobject thiz, jbyteArray input, jint len)
{
    unsigned char frame[3 + PWD_MAX] = {1, 0x31, 3};
    int n = from_array(env, input, frame + 3, len < PWD_MAX ? len : PWD_MAX);
    if (provisioning)
        send_frame(env, thiz, frame, 3 + n);
}

JNIEXPORT void JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_provisionSetOOb(JNIEnv *env, jobject thiz, jint type, jint size,
        jint action, jbyteArray password, jint passwordLen)
{
    unsigned char frame[6 + PWD_MAX] = {1, 0x31, 2, (unsigned char) type, (unsigned char) size, (unsigned char) action};
    int n = from_array(env, password, frame + 6, passwordLen < PWD_MAX ? passwordLen : PWD_MAX);
    if (provisioning)
        send_frame(env, thiz, frame, 6 + n);
}

JNIEXPORT jbyteArray JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_sendEncry(JNIEnv *env, jobject thiz, jbyteArray dest, jbyteArray data, jint length)
{
    return copy_of(env, data, length);
}

JNIEXPORT jbyteArray JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_processData(JNIEnv *env, jobject thiz, jbyteArray mac, jbyteArray data, jint length)
{
    unsigned char in[256], frame[8 + PWD_MAX];
    int n = from_array(env, data, in, length < (int) sizeof in ? length : (int) sizeof in);

    if (mac != NULL)
        from_array(env, mac, peer, 6);
    if (n >= 3 && in[0] == 2 && in[1] == 0x20 && in[2] == 0) {
        send_frame(env, thiz, frame, credentials_frame(frame, 0x16, 1));
        return to_array(env, in, 0);
    }
    if (n >= 2 && in[0] == 1 && in[1] == 0x19 && n == 6 + pwd_len
            && memcmp(in + 2, homeid, 4) == 0 && memcmp(in + 6, pwd, pwd_len) == 0) {
        unsigned char welcome[3] = {2, 0x19, 0};
        send_frame(env, thiz, welcome, 3);
        return to_array(env, in, 0);
    }
    if (provisioning && n >= 3 && in[0] == 2 && in[1] == 0x31 && in[2] == 1) {
        process_event(env, thiz, 0, in + 3, n - 3);
        return to_array(env, in, 0);
    }
    if (provisioning && n >= 3 && in[0] == 2 && in[1] == 0x31 && in[2] == 4) {
        send_frame(env, thiz, frame, credentials_frame(frame, 0x31, 5));
        return to_array(env, in, 0);
    }
    if (n >= 3 && in[0] == 2 && in[1] == 0x31 && (in[2] == 8 || in[2] == 9))
        provisioning = 0;
    return copy_of(env, data, length);
}

JNIEXPORT void JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_setHomeidPassword(JNIEnv *env, jobject thiz, jbyteArray home, jbyteArray password)
{
    from_array(env, home, homeid, 4);
    pwd_len = from_array(env, password, pwd, 4);
}

JNIEXPORT void JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_setHomeidVariablePassword(JNIEnv *env, jobject thiz, jbyteArray home,
        jbyteArray password, jint length)
{
    from_array(env, home, homeid, 4);
    pwd_len = from_array(env, password, pwd, length < PWD_MAX ? length : PWD_MAX);
}

JNIEXPORT void JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_meshNumChanged(JNIEnv *env, jobject thiz, jbyteArray data, jint len)
{
}

JNIEXPORT void JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_meshExited(JNIEnv *env, jobject thiz)
{
    provisioning = 0;
}

JNIEXPORT void JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_deviceDisconnected(JNIEnv *env, jobject thiz, jbyteArray mac)
{
    unsigned char gone[6];
    if (from_array(env, mac, gone, 6) == 6 && memcmp(gone, peer, 6) == 0)
        provisioning = 0;
}
