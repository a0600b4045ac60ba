/*
 * Stand-in for libVuforia and the viewer's AR glue on it (tracker, marker data, camera).
 * No camera and no tracking: it keeps the tracker and camera state so that the AR init steps
 * of FigureViewActivity reach the camera-running state. A detected marker is the device's part:
 * the host calls FigureViewActivity._onDetectedArMarker(tag).
 */
#include <jni.h>
#include <sys/stat.h>

#define FN(name) JNICALL Java_jp_co_ixmevo_AhR_FigureViewActivity_##name

static int trackerReady, appReady, dataSets, cameraRunning, camera, focusMode;

void FN(onQCARInitializedNative)(JNIEnv *env, jobject act) { }
void FN(initApplicationAR)(JNIEnv *env, jobject act) { appReady = 1; }
void FN(deinitApplicationAR)(JNIEnv *env, jobject act) { appReady = 0; }
jint FN(initTracker)(JNIEnv *env, jobject act) { trackerReady = 1; return 1; }
void FN(deinitTracker)(JNIEnv *env, jobject act) { trackerReady = 0; }
void FN(destroyTrackerData)(JNIEnv *env, jobject act) { dataSets = 0; }
void FN(startCamera)(JNIEnv *env, jobject act, jint c) { camera = c; cameraRunning = 1; }
void FN(stopCamera)(JNIEnv *env, jobject act) { cameraRunning = 0; }
jboolean FN(setFocusMode)(JNIEnv *env, jobject act, jint mode) { focusMode = mode; return JNI_TRUE; }

/* storage 1: a file among the app's assets, 2: an absolute path. 1 when the marker file is there. */
jint FN(loadTrackerData)(JNIEnv *env, jobject act, jstring jpath, jint storage)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	struct stat st;
	int found = 0;
	if (storage == 2) {
		found = stat(path, &st) == 0;
	} else if (storage == 1) {
		jclass ac = (*env)->GetObjectClass(env, act);
		jobject assets = (*env)->CallObjectMethod(env, act, (*env)->GetMethodID(env, ac, "getAssets", "()Landroid/content/res/AssetManager;"));
		jclass mc = (*env)->GetObjectClass(env, assets);
		jobject in = (*env)->CallObjectMethod(env, assets, (*env)->GetMethodID(env, mc, "open", "(Ljava/lang/String;)Ljava/io/InputStream;"), jpath);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env);
		} else {
			(*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, in), "close", "()V"));
			found = 1;
		}
	}
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	dataSets += found;
	return found;
}
