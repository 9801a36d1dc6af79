/* The SDK's native library sinaauth: Parameters' four settings, each read from the environment. */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return value == NULL ? NULL : (*env)->NewStringUTF(env, value);
}

JNIEXPORT jstring JNICALL Java_com_sina_sinaauth_Parameters_getSecretKey(JNIEnv *env, jclass cls) {
    return setting(env, "SINAAUTH_SECRET_KEY");
}

JNIEXPORT jstring JNICALL Java_com_sina_sinaauth_Parameters_getSecretIv(JNIEnv *env, jclass cls) {
    return setting(env, "SINAAUTH_SECRET_IV");
}

JNIEXPORT jstring JNICALL Java_com_sina_sinaauth_Parameters_getHttpUrl(JNIEnv *env, jclass cls) {
    return setting(env, "SINAAUTH_HTTP_URL");
}

JNIEXPORT jstring JNICALL Java_com_sina_sinaauth_Parameters_getLogOutUrl(JNIEnv *env, jclass cls) {
    return setting(env, "SINAAUTH_LOGOUT_URL");
}
