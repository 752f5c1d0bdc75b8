/*
 * Stand-in for the Cocos2d-x game engine's native side (not the real engine).
 * Each native method prints its name and arguments as one line,
 * "ClassSimpleName.method(arg1, arg2)", to the file named by COCOS_ENGINE_LOG
 * (appended) when it is set, else to stdout.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void emit(const char *fmt, ...)
{
    const char *path = getenv("COCOS_ENGINE_LOG");
    FILE *out = (path != NULL && path[0] != '\0') ? fopen(path, "a") : stdout;
    va_list ap;

    if (out == NULL) {
        return;
    }
    va_start(ap, fmt);
    vfprintf(out, fmt, ap);
    va_end(ap);
    fputc('\n', out);
    fflush(out);
    if (out != stdout) {
        fclose(out);
    }
}

#define BOOL_TEXT(b) ((b) ? "true" : "false")

/* Prints fmt with the one string argument s (or "null"). */
static void emit_string(JNIEnv *env, const char *fmt, jstring s)
{
    const char *text = s != NULL ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;

    emit(fmt, text != NULL ? text : "null");
    if (text != NULL) {
        (*env)->ReleaseStringUTFChars(env, s, text);
    }
}

/* com.common.android.ads.jni.BannerAdsJni */

JNIEXPORT void JNICALL Java_com_common_android_ads_jni_BannerAdsJni_nativeInit(JNIEnv *env, jobject self)
{
    emit("BannerAdsJni.nativeInit()");
}

JNIEXPORT void JNICALL Java_com_common_android_ads_jni_BannerAdsJni_nativeOnBannerClicked(JNIEnv *env, jobject self)
{
    emit("BannerAdsJni.nativeOnBannerClicked()");
}

JNIEXPORT void JNICALL Java_com_common_android_ads_jni_BannerAdsJni_nativeOnBannerLoaded(JNIEnv *env, jobject self)
{
    emit("BannerAdsJni.nativeOnBannerLoaded()");
}

JNIEXPORT void JNICALL Java_com_common_android_ads_jni_BannerAdsJni_nativeOnBannerExpanded(JNIEnv *env, jobject self)
{
    emit("BannerAdsJni.nativeOnBannerExpanded()");
}

JNIEXPORT void JNICALL Java_com_common_android_ads_jni_BannerAdsJni_nativeOnBannerCollapsed(JNIEnv *env, jobject self)
{
    emit("BannerAdsJni.nativeOnBannerCollapsed()");
}

JNIEXPORT void JNICALL Java_com_common_android_ads_jni_BannerAdsJni_nativeOnBannerFailed(JNIEnv *env, jobject self, jstring errorCode)
{
    emit_string(env, "BannerAdsJni.nativeOnBannerFailed(%s)", errorCode);
}

/* com.common.android.ads.jni.RewardedAdsJni */

JNIEXPORT void JNICALL Java_com_common_android_ads_jni_RewardedAdsJni_nativeInit(JNIEnv *env, jobject self)
{
    emit("RewardedAdsJni.nativeInit()");
}

JNIEXPORT void JNICALL Java_com_common_android_ads_jni_RewardedAdsJni_nativeOnRewardedClicked(JNIEnv *env, jobject self)
{
    emit("RewardedAdsJni.nativeOnRewardedClicked()");
}

JNIEXPORT void JNICALL Java_com_common_android_ads_jni_RewardedAdsJni_nativeOnRewardedLoaded(JNIEnv *env, jobject self)
{
    emit("RewardedAdsJni.nativeOnRewardedLoaded()");
}

JNIEXPORT void JNICALL Java_com_common_android_ads_jni_RewardedAdsJni_nativeOnRewardedExpanded(JNIEnv *env, jobject self)
{
    emit("RewardedAdsJni.nativeOnRewardedExpanded()");
}

JNIEXPORT void JNICALL Java_com_common_android_ads_jni_RewardedAdsJni_nativeOnRewardedCollapsed(JNIEnv *env, jobject self)
{
    emit("RewardedAdsJni.nativeOnRewardedCollapsed()");
}

JNIEXPORT void JNICALL Java_com_common_android_ads_jni_RewardedAdsJni_nativeOnRewardedFailed(JNIEnv *env, jobject self, jstring errorCode)
{
    emit_string(env, "RewardedAdsJni.nativeOnRewardedFailed(%s)", errorCode);
}

JNIEXPORT void JNICALL Java_com_common_android_ads_jni_RewardedAdsJni_nativeOnRewarded(JNIEnv *env, jobject self, jstring adUnitId, jint amount, jboolean isAllviewed)
{
    const char *unit = adUnitId != NULL ? (*env)->GetStringUTFChars(env, adUnitId, NULL) : NULL;

    emit("RewardedAdsJni.nativeOnRewarded(%s, %d, %s)", unit != NULL ? unit : "null", (int) amount, BOOL_TEXT(isAllviewed));
    if (unit != NULL) {
        (*env)->ReleaseStringUTFChars(env, adUnitId, unit);
    }
}

/* com.common.android.iap.SSCIAPHelper */

JNIEXPORT void JNICALL Java_com_common_android_iap_SSCIAPHelper_queryFailed(JNIEnv *env, jobject self, jint sunResp)
{
    emit("SSCIAPHelper.queryFailed(%d)", (int) sunResp);
}

JNIEXPORT void JNICALL Java_com_common_android_iap_SSCIAPHelper_NativeSetupFinished(JNIEnv *env, jobject self, jboolean availble)
{
    emit("SSCIAPHelper.NativeSetupFinished(%s)", BOOL_TEXT(availble));
}

JNIEXPORT void JNICALL Java_com_common_android_iap_SSCIAPHelper_nativeInit(JNIEnv *env, jobject self)
{
    emit("SSCIAPHelper.nativeInit()");
}

JNIEXPORT void JNICALL Java_com_common_android_iap_SSCIAPHelper_nativeFinalize(JNIEnv *env, jobject self)
{
    emit("SSCIAPHelper.nativeFinalize()");
}

/* com.common.android.system.SystemFunction */

JNIEXPORT void JNICALL Java_com_common_android_system_SystemFunction_nativeInit(JNIEnv *env, jobject self)
{
    emit("SystemFunction.nativeInit()");
}

/* com.common.android.permission.PermissionJNI (static) */

JNIEXPORT void JNICALL Java_com_common_android_permission_PermissionJNI_nativeInit(JNIEnv *env, jclass clazz)
{
    emit("PermissionJNI.nativeInit()");
}
