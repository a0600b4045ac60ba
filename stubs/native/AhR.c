/*
 * Stand-in for libAhR, the viewer's native 3D renderer (models, motions, physics, shadows).
 * Nothing is drawn: it keeps the state FigureViewActivity reads back (what was loaded, play
 * state, time position, animation length, camera state, display toggles), hands out plain
 * coloured frame buffers of the view's size and waits a frame's time in renderOneFrame.
 * The AR tracker part is in Vuforia.c.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) JNICALL Java_jp_co_ixmevo_AhR_FigureViewActivity_##name
#define FRAME_TIME (1.0f / 60)

static const float defaultCamera[6] = { 0, 10, 0, 0, 0, 40 };	/* target xyz, yaw, pitch, distance */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char loaded[8192];	/* "model|motion|bg <path>" lines since the last reset */
static int models, hasBg, playing, cameraMode, playWhenFound;
static int dropShadow, selfShadow, edge = 1, physics = 1, materialScheme, orientation;
static float position, length, camera[6] = { 0, 10, 0, 0, 0, 40 };
static float touchX, touchY;
static int touchMoved;

static uint32_t le16(const unsigned char *p) { return p[0] | p[1] << 8; }
static uint32_t le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }

/* Reads the central directory of a zip; returns its bytes and the entry count, or NULL. */
static unsigned char *zipDirectory(FILE *f, long *count)
{
	unsigned char tail[65557];
	long size, n, i;
	fseek(f, 0, SEEK_END);
	size = ftell(f);
	n = size < (long) sizeof tail ? size : (long) sizeof tail;
	fseek(f, size - n, SEEK_SET);
	if (fread(tail, 1, n, f) != (size_t) n)
		return NULL;
	for (i = n - 22; i >= 0; i--) {
		if (le32(tail + i) == 0x06054b50) {
			uint32_t dirSize = le32(tail + i + 12);
			unsigned char *dir = malloc(dirSize + 1);
			*count = le16(tail + i + 10);
			fseek(f, le32(tail + i + 16), SEEK_SET);
			if (fread(dir, 1, dirSize, f) == dirSize)
				return dir;
			free(dir);
			return NULL;
		}
	}
	return NULL;
}

/* Reads a file, or an entry when the path runs through "x.zip/entry" (names in Shift_JIS when sjis). */
static unsigned char *readAsset(JNIEnv *env, const char *path, jboolean sjis, size_t *len)
{
	const char *in = strstr(path, ".zip/");
	unsigned char *buf = NULL;
	if (in) {
		char *zip = strndup(path, in + 4 - path);
		jclass fc = (*env)->FindClass(env, "java/io/File"), cc = (*env)->FindClass(env, "java/nio/charset/Charset");
		jclass zc = (*env)->FindClass(env, "java/util/zip/ZipFile");
		jobject file = (*env)->NewObject(env, fc, (*env)->GetMethodID(env, fc, "<init>", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, zip));
		jobject cs = (*env)->CallStaticObjectMethod(env, cc, (*env)->GetStaticMethodID(env, cc, "forName", "(Ljava/lang/String;)Ljava/nio/charset/Charset;"),
				(*env)->NewStringUTF(env, sjis ? "Shift_JIS" : "UTF-8"));
		jobject zf = (*env)->NewObject(env, zc, (*env)->GetMethodID(env, zc, "<init>", "(Ljava/io/File;Ljava/nio/charset/Charset;)V"), file, cs);
		free(zip);
		if (!(*env)->ExceptionCheck(env)) {
			jobject entry = (*env)->CallObjectMethod(env, zf, (*env)->GetMethodID(env, zc, "getEntry", "(Ljava/lang/String;)Ljava/util/zip/ZipEntry;"),
					(*env)->NewStringUTF(env, in + 5));
			if (entry) {
				jobject is = (*env)->CallObjectMethod(env, zf, (*env)->GetMethodID(env, zc, "getInputStream", "(Ljava/util/zip/ZipEntry;)Ljava/io/InputStream;"), entry);
				jbyteArray bytes = (*env)->CallObjectMethod(env, is, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, is), "readAllBytes", "()[B"));
				*len = (*env)->GetArrayLength(env, bytes);
				buf = malloc(*len + 1);
				(*env)->GetByteArrayRegion(env, bytes, 0, *len, (jbyte *) buf);
			}
			(*env)->CallVoidMethod(env, zf, (*env)->GetMethodID(env, zc, "close", "()V"));
		}
		(*env)->ExceptionClear(env);
	} else {
		FILE *f = fopen(path, "rb");
		if (f) {
			fseek(f, 0, SEEK_END);
			*len = ftell(f);
			rewind(f);
			buf = malloc(*len + 1);
			if (fread(buf, 1, *len, f) != *len) {
				free(buf);
				buf = NULL;
			}
			fclose(f);
		}
	}
	return buf;
}

/* Length in seconds of a VMD motion (30 frames a second): its last bone or morph key frame. */
static float motionLength(const unsigned char *d, size_t len)
{
	size_t p = 50, n, i, step;
	uint32_t last = 0;
	int table;
	if (len < 54 || memcmp(d, "Vocaloid Motion Data", 20))
		return 0;
	if (!memcmp(d, "Vocaloid Motion Data file", 25))
		p = 40;
	for (table = 0, step = 111; table < 2; table++, step = 23) {	/* bone key frames, then morph key frames */
		if (p + 4 > len)
			break;
		n = le32(d + p);
		p += 4;
		for (i = 0; i < n && p + step <= len; i++, p += step)
			if (le32(d + p + 15) > last)
				last = le32(d + p + 15);
	}
	return last / 30.0f;
}

static const char *ext(const char *path)
{
	const char *dot = strrchr(path, '.');
	return dot ? dot + 1 : "";
}

static void clearScene(void)
{
	pthread_mutex_lock(&lock);
	loaded[0] = 0;
	pthread_mutex_unlock(&lock);
	models = hasBg = 0;
	position = length = 0;
}

static void note(const char *kind, const char *path)
{
	pthread_mutex_lock(&lock);
	if (strlen(loaded) + strlen(kind) + strlen(path) + 3 < sizeof loaded)
		sprintf(loaded + strlen(loaded), "%s %s\n", kind, path);
	pthread_mutex_unlock(&lock);
}

void FN(loadAsset)(JNIEnv *env, jclass cls, jobject file, jboolean sjis)
{
	jmethodID getPath = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, file), "getAbsolutePath", "()Ljava/lang/String;");
	jstring jpath = (*env)->CallObjectMethod(env, file, getPath);
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	const char *e = ext(path);
	if (!strcasecmp(e, "pmd") || !strcasecmp(e, "pmx")) {
		models++;
		note("model", path);
	} else if (!strcasecmp(e, "vmd") || !strcasecmp(e, "vpd")) {
		size_t len = 0;
		unsigned char *data = readAsset(env, path, sjis, &len);
		length = data ? motionLength(data, len) : 0;
		position = 0;
		free(data);
		note("motion", path);
	} else if (!strcasecmp(e, "jpg") || !strcasecmp(e, "jpeg")) {
		hasBg = 1;
		note("bg", path);
	}
	(*env)->ReleaseStringUTFChars(env, jpath, path);
}

jboolean FN(IsUTF8Zip)(JNIEnv *env, jclass cls, jstring jpath)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	FILE *f = fopen(path, "rb");
	jboolean utf8 = JNI_FALSE;
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (f) {
		jmethodID isUTF8 = (*env)->GetStaticMethodID(env, cls, "isUTF8", "([B)Z");
		long count, i;
		unsigned char *dir = zipDirectory(f, &count), *p = dir;
		utf8 = dir != NULL;
		/* UTF-8 when every entry name is flagged UTF-8 (bit 11) or reads as UTF-8 */
		for (i = 0; dir && utf8 && i < count && le32(p) == 0x02014b50; i++) {
			uint32_t n = le16(p + 28);
			if (!(le16(p + 8) & 0x800)) {
				jbyteArray name = (*env)->NewByteArray(env, n);
				(*env)->SetByteArrayRegion(env, name, 0, n, (jbyte *) p + 46);
				utf8 = (*env)->CallStaticBooleanMethod(env, cls, isUTF8, name);
				(*env)->DeleteLocalRef(env, name);
			}
			p += 46 + n + le16(p + 30) + le16(p + 32);
		}
		free(dir);
		fclose(f);
	}
	return utf8;
}

void FN(resetScene)(JNIEnv *env, jclass cls) { clearScene(); }
void FN(resetSceneForLoading)(JNIEnv *env, jclass cls) { clearScene(); }
void FN(unapplyMotion)(JNIEnv *env, jclass cls) { position = length = 0; }
void FN(backdropOff)(JNIEnv *env, jclass cls) { hasBg = 0; }
void FN(idlePhysics)(JNIEnv *env, jclass cls) { }
void FN(idlePhysicsWithAnimation)(JNIEnv *env, jclass cls) { }
void FN(applyPhysicCache)(JNIEnv *env, jclass cls, jobject model, jobject motion, jboolean sjis) { }
jboolean FN(applyingCachedPhysicsResult)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
void FN(setOffsetPositionForModel)(JNIEnv *env, jclass cls, jint i, jfloat x, jfloat y, jfloat z) { }

void FN(seek)(JNIEnv *env, jclass cls, jfloat t) { position = t; }
jfloat FN(tell)(JNIEnv *env, jclass cls) { return position; }
void FN(rewind)(JNIEnv *env, jclass cls) { position = 0; }
jfloat FN(maximumAnimationLength)(JNIEnv *env, jclass cls) { return length; }
jboolean FN(isPlaying)(JNIEnv *env, jclass cls) { return playing; }
void FN(togglePlay)(JNIEnv *env, jclass cls) { playing = !playing; }
jboolean FN(qualified)(JNIEnv *env, jclass cls) { return JNI_TRUE; }

jfloatArray FN(cameraState)(JNIEnv *env, jclass cls)
{
	jfloatArray a = (*env)->NewFloatArray(env, 6);
	(*env)->SetFloatArrayRegion(env, a, 0, 6, camera);
	return a;
}

void FN(setCameraState)(JNIEnv *env, jclass cls, jfloatArray a)
{
	(*env)->GetFloatArrayRegion(env, a, 0, 6, camera);
}

void FN(resetView)(JNIEnv *env, jclass cls) { memcpy(camera, defaultCamera, sizeof camera); }
jboolean FN(cameraMode)(JNIEnv *env, jclass cls) { return cameraMode; }
void FN(setCameraMode)(JNIEnv *env, jclass cls, jboolean b) { cameraMode = b; }
void FN(setDisplayOrientation)(JNIEnv *env, jclass cls, jint i) { orientation = i; }
void FN(setDropShadow)(JNIEnv *env, jclass cls, jboolean b) { dropShadow = b; }
void FN(toggleDropShadow)(JNIEnv *env, jclass cls) { dropShadow = !dropShadow; }
void FN(setSelfShadow)(JNIEnv *env, jclass cls, jboolean b) { selfShadow = b; }
void FN(toggleSelfShadow)(JNIEnv *env, jclass cls) { selfShadow = !selfShadow; }
void FN(toggleEdge)(JNIEnv *env, jclass cls) { edge = !edge; }
void FN(togglePhysics)(JNIEnv *env, jclass cls) { physics = !physics; }
void FN(setMaterialScheme)(JNIEnv *env, jclass cls, jint i) { materialScheme = i; }
void FN(setIsToPlayWhenFoundARMaker)(JNIEnv *env, jclass cls, jboolean b) { playWhenFound = b; }
void FN(updateAccelerometer)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z) { }

void FN(initWindow)(JNIEnv *env, jclass cls, jobject assets, jobject surface) { }
void FN(initResource)(JNIEnv *env, jclass cls) { }
void FN(termWindow)(JNIEnv *env, jclass cls) { }
void FN(registerThread)(JNIEnv *env, jclass cls) { }
void FN(unregisterThread)(JNIEnv *env, jclass cls) { }

/* Waits for the display like a real frame; the motion time moves a frame on while playing. */
void FN(renderOneFrame)(JNIEnv *env, jclass cls)
{
	struct timespec frame = { 0, 16000000 };
	nanosleep(&frame, NULL);
	if (playing && length > 0) {
		position += FRAME_TIME;
		if (position > length)
			position -= length;
	}
}

/* A drag turns the camera; a tap shows or hides the viewer's UI. */
jboolean FN(handleMotionEvent)(JNIEnv *env, jclass cls, jobject event)
{
	jclass ec = (*env)->GetObjectClass(env, event);
	jint action = (*env)->CallIntMethod(env, event, (*env)->GetMethodID(env, ec, "getActionMasked", "()I"));
	jfloat x = (*env)->CallFloatMethod(env, event, (*env)->GetMethodID(env, ec, "getX", "()F"));
	jfloat y = (*env)->CallFloatMethod(env, event, (*env)->GetMethodID(env, ec, "getY", "()F"));
	if (action == 0) {	/* ACTION_DOWN */
		touchMoved = 0;
	} else if (action == 2) {	/* ACTION_MOVE */
		if (touchMoved || abs((int) (x - touchX)) + abs((int) (y - touchY)) > 10) {
			touchMoved = 1;
			camera[3] += (x - touchX) * 0.5f;
			camera[4] += (y - touchY) * 0.5f;
		} else {
			return JNI_TRUE;
		}
	} else if (action == 1 && !touchMoved) {	/* ACTION_UP of a tap */
		(*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "toggleUIHidden", "()V"));
	}
	touchX = x;
	touchY = y;
	return JNI_TRUE;
}

/* The frame: a plain backdrop (or background picture) colour, and a bar for each loaded figure. */
static jintArray frame(JNIEnv *env, jclass cls, jint backdrop, int *w, int *h)
{
	jobject act = (*env)->GetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, "singleton", "Ljp/co/ixmevo/AhR/FigureViewActivity;"));
	jobject view = (*env)->GetObjectField(env, act, (*env)->GetFieldID(env, cls, "surfaceView", "Landroid/view/SurfaceView;"));
	jclass vc = (*env)->GetObjectClass(env, view);
	jint *px;
	jintArray a;
	int x, y;
	*w = (*env)->CallIntMethod(env, view, (*env)->GetMethodID(env, vc, "getWidth", "()I"));
	*h = (*env)->CallIntMethod(env, view, (*env)->GetMethodID(env, vc, "getHeight", "()I"));
	px = malloc(sizeof(jint) * *w * *h + 1);
	for (y = 0; y < *h; y++)
		for (x = 0; x < *w; x++)
			px[y * *w + x] = models && abs(2 * x - *w) < *w / 4 && y > *h * 15 / 100 && y < *h * 9 / 10
				? (jint) 0xFFE05A8C : backdrop;
	a = (*env)->NewIntArray(env, *w * *h);
	(*env)->SetIntArrayRegion(env, a, 0, *w * *h, px);
	free(px);
	return a;
}

jintArray FN(readFrameBuffer)(JNIEnv *env, jclass cls)
{
	int w, h;
	return frame(env, cls, hasBg ? (jint) 0xFF7FB2E5 : (jint) 0xFF404040, &w, &h);
}

/* The figure on a clear ground; size is the thumbnail's (figureHeight high), pivot its feet. */
jintArray FN(readFrameBufferForThumbnail)(JNIEnv *env, jclass cls, jintArray size, jfloatArray pivot, jint figureHeight)
{
	int w, h;
	jintArray a = frame(env, cls, 0, &w, &h);
	jint s[2] = { h ? figureHeight * w / h : 0, figureHeight };
	jfloat p[2] = { s[0] / 2.0f, figureHeight * 0.9f };
	(*env)->SetIntArrayRegion(env, size, 0, 2, s);
	(*env)->SetFloatArrayRegion(env, pivot, 0, 2, p);
	return a;
}

/* For tests: what the renderer was given to load since the last reset, one line each. */
jstring JNICALL Java_jp_co_ixmevo_AhR_FigureViewTest_loaded(JNIEnv *env, jclass cls)
{
	jstring s;
	pthread_mutex_lock(&lock);
	s = (*env)->NewStringUTF(env, loaded);
	pthread_mutex_unlock(&lock);
	return s;
}
