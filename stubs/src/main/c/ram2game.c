/*
 * STAND-IN for the native half of the game "ram2" (the cocos2d-x C++ game), which can't be had
 * here. It implements the app's native methods: each call is printed and handed to the Java
 * recorder com.zalvavex.stubs.NativeCalls as "method tag|text".
 */
#include <jni.h>
#include <stdio.h>

static void record(JNIEnv *env, const char *method, jstring a, const char *b) {
    const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : "";
    char line[4096];
    snprintf(line, sizeof line, "%s %s|%s", method, sa, b ? b : "");
    if (a) (*env)->ReleaseStringUTFChars(env, a, sa);
    printf("[native game] %s\n", line);
    fflush(stdout);
    jclass rec = (*env)->FindClass(env, "com/zalvavex/stubs/NativeCalls");
    if (rec == NULL) return;
    jmethodID m = (*env)->GetStaticMethodID(env, rec, "record", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, rec, m, (*env)->NewStringUTF(env, line));
}

static void record2(JNIEnv *env, const char *method, jstring tag, jstring text) {
    const char *st = text ? (*env)->GetStringUTFChars(env, text, NULL) : "";
    record(env, method, tag, st);
    if (text) (*env)->ReleaseStringUTFChars(env, text, st);
}

JNIEXPORT void JNICALL Java_com_zalvavex_inapp_ElexPurchase_onElexStatus(JNIEnv *env, jclass c, jstring tag, jstring msg) {
    record2(env, "onElexStatus", tag, msg);
}

JNIEXPORT void JNICALL Java_com_zalvavex_inapp_GooglePurchase_onGooglePayStatus(JNIEnv *env, jclass c, jstring tag, jstring msg) {
    record2(env, "onGooglePayStatus", tag, msg);
}

JNIEXPORT void JNICALL Java_com_zalvavex_ext_DeviceHelper_invokeC(JNIEnv *env, jclass c, jint what, jstring text) {
    char num[16];
    snprintf(num, sizeof num, "%d", (int) what);
    record2(env, "invokeC", (*env)->NewStringUTF(env, num), text);
}
