/*
 * A plain stand-in for the native game's folder mount, which is not rebuilt here. It lists the
 * tree through NativeFiles.children, as the game does, and returns NULL, or the message of the
 * Java exception that a listing raised.
 */
#include <jni.h>
#include <string.h>

static jstring list(JNIEnv *env, jobject files, jmethodID children, jstring id)
{
    jobjectArray values = (*env)->CallObjectMethod(env, files, children, id);
    jthrowable error = (*env)->ExceptionOccurred(env);
    if (error) {
        (*env)->ExceptionClear(env);
        jclass throwable = (*env)->FindClass(env, "java/lang/Throwable");
        jstring message = (*env)->CallObjectMethod(env, error,
            (*env)->GetMethodID(env, throwable, "getMessage", "()Ljava/lang/String;"));
        return message ? message : (*env)->CallObjectMethod(env, error,
            (*env)->GetMethodID(env, throwable, "toString", "()Ljava/lang/String;"));
    }
    jsize count = (*env)->GetArrayLength(env, values);
    for (jsize i = 0; i + 3 < count; i += 4) {
        jstring type = (*env)->GetObjectArrayElement(env, values, i + 3);
        const char *text = (*env)->GetStringUTFChars(env, type, NULL);
        int folder = strcmp(text, "d") == 0;
        (*env)->ReleaseStringUTFChars(env, type, text);
        (*env)->DeleteLocalRef(env, type);
        if (!folder) continue;
        jstring child = (*env)->GetObjectArrayElement(env, values, i);
        jstring failure = list(env, files, children, child);
        (*env)->DeleteLocalRef(env, child);
        if (failure) return failure;
    }
    (*env)->DeleteLocalRef(env, values);
    return NULL;
}

JNIEXPORT jstring JNICALL Java_org_cydavia_NativeFiles_mountTree(JNIEnv *env, jobject files,
    jstring treeDocumentId, jstring letter)
{
    jmethodID children = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, files),
        "children", "(Ljava/lang/String;)[Ljava/lang/String;");
    return list(env, files, children, treeDocumentId);
}
