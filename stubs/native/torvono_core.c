/*
 * Stand-in for the native engine core, which is not part of this project: not a game, only what
 * lets the Java side run. Each call logs one line through android.util.Log.i (tag TorvoNoCore),
 * except ndkGameRender and ndkGameUpdateAudioTrack. The audio is a 440 Hz square wave; the first
 * back press of a game asks it to quit, and the next render then returns false.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static volatile int sampleRate;
static volatile int quitPending;
static double phase;

static void logLine(JNIEnv *env, const char *format, ...) {
	char text[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(text, sizeof text, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "TorvoNoCore");
	jstring message = (*env)->NewStringUTF(env, text);
	(*env)->CallStaticIntMethod(env, log, info, tag, message);
	(*env)->DeleteLocalRef(env, message);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

static void logString(JNIEnv *env, const char *method, jstring value) {
	if (value == NULL) {
		logLine(env, "%s null", method);
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	logLine(env, "%s %s", method, chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

static void setAppClassLoader(JNIEnv *env, jobject loader) {
	quitPending = 0;
	logLine(env, "ndkGameSetAppClassLoader %s", loader == NULL ? "null" : "set");
}

static void setPaused(JNIEnv *env, jint state) {
	logLine(env, "ndkGameSetPaused %d", state);
}

/* TorvoNoEngineActivity */

JNIEXPORT jboolean JNICALL Java_com_torvono_TorvoNoEngineActivity_ndkGameOnBackPressed(JNIEnv *env, jclass cls) {
	logLine(env, "ndkGameOnBackPressed");
	if (quitPending) {
		return JNI_FALSE;
	}
	quitPending = 1;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_torvono_TorvoNoEngineActivity_ndkGameSetAppClassLoader(JNIEnv *env, jclass cls, jobject loader) {
	setAppClassLoader(env, loader);
}

JNIEXPORT void JNICALL Java_com_torvono_TorvoNoEngineActivity_ndkGameSetFreeRAMInMb(JNIEnv *env, jclass cls, jint value) {
	logLine(env, "ndkGameSetFreeRAMInMb %d", value);
}

/* EngineGLSurfaceView */

JNIEXPORT void JNICALL Java_com_torvono_EngineGLSurfaceView_ndkGameSetSaveDirPath(JNIEnv *env, jclass cls, jstring path) {
	logString(env, "ndkGameSetSaveDirPath", path);
}

JNIEXPORT void JNICALL Java_com_torvono_EngineGLSurfaceView_ndkGameSetAPKPath(JNIEnv *env, jclass cls, jstring path) {
	logString(env, "ndkGameSetAPKPath", path);
}

JNIEXPORT void JNICALL Java_com_torvono_EngineGLSurfaceView_ndkGameNotifyPointerEvent(JNIEnv *env, jclass cls, jint pointerId, jint x, jint y, jint eventType) {
	logLine(env, "ndkGameNotifyPointerEvent %d %d %d %d", pointerId, x, y, eventType);
}

JNIEXPORT void JNICALL Java_com_torvono_EngineGLSurfaceView_ndkGameDestroy(JNIEnv *env, jclass cls) {
	logLine(env, "ndkGameDestroy");
}

/* AudioTrackThread */

JNIEXPORT void JNICALL Java_com_torvono_AudioTrackThread_ndkGameAudioSetSampleRate(JNIEnv *env, jclass cls, jint rate) {
	sampleRate = rate;
	logLine(env, "ndkGameAudioSetSampleRate %d", rate);
}

JNIEXPORT void JNICALL Java_com_torvono_AudioTrackThread_ndkGameUpdateAudioTrack(JNIEnv *env, jclass cls, jshortArray buffer, jint bufferSize) {
	jshort *samples = (*env)->GetShortArrayElements(env, buffer, NULL);
	double step = sampleRate > 0 ? 440.0 / sampleRate : 0.0;
	double at = phase;
	for (jint i = 0; i < bufferSize; i++) {
		samples[i] = at < 0.5 ? 8000 : -8000;
		at += step;
		if (at >= 1.0) {
			at -= 1.0;
		}
	}
	phase = at;
	(*env)->ReleaseShortArrayElements(env, buffer, samples, 0);
}

/* EngineGLRenderer */

JNIEXPORT void JNICALL Java_com_torvono_EngineGLRenderer_ndkGameInit(JNIEnv *env, jclass cls) {
	quitPending = 0;
	logLine(env, "ndkGameInit");
}

JNIEXPORT void JNICALL Java_com_torvono_EngineGLRenderer_ndkGameResize(JNIEnv *env, jclass cls, jint width, jint height) {
	logLine(env, "ndkGameResize %d %d", width, height);
}

JNIEXPORT void JNICALL Java_com_torvono_EngineGLRenderer_ndkGameSetPaused(JNIEnv *env, jclass cls, jint state) {
	setPaused(env, state);
}

JNIEXPORT jboolean JNICALL Java_com_torvono_EngineGLRenderer_ndkGameRender(JNIEnv *env, jclass cls) {
	return quitPending ? JNI_FALSE : JNI_TRUE;
}

/* TorvoNoEngineNativeActivity */

JNIEXPORT void JNICALL Java_com_torvono_TorvoNoEngineNativeActivity_ndkGameSetAppClassLoader(JNIEnv *env, jclass cls, jobject loader) {
	setAppClassLoader(env, loader);
}

JNIEXPORT void JNICALL Java_com_torvono_TorvoNoEngineNativeActivity_ndkGameSetSaveDirPath(JNIEnv *env, jclass cls, jstring path) {
	logString(env, "ndkGameSetSaveDirPath", path);
}

JNIEXPORT void JNICALL Java_com_torvono_TorvoNoEngineNativeActivity_ndkGameSetAPKPath(JNIEnv *env, jclass cls, jstring path) {
	logString(env, "ndkGameSetAPKPath", path);
}

JNIEXPORT void JNICALL Java_com_torvono_TorvoNoEngineNativeActivity_ndkGameSetFreeRAMInMb(JNIEnv *env, jclass cls, jint value) {
	logLine(env, "ndkGameSetFreeRAMInMb %d", value);
}

JNIEXPORT void JNICALL Java_com_torvono_TorvoNoEngineNativeActivity_ndkGameSetIsXperiaPlay(JNIEnv *env, jclass cls, jint isXperiaPlay) {
	logLine(env, "ndkGameSetIsXperiaPlay %d", isXperiaPlay);
}

JNIEXPORT void JNICALL Java_com_torvono_TorvoNoEngineNativeActivity_ndkGameSetIsXperiaPlayKeyPadShown(JNIEnv *env, jclass cls, jint isKeyPadShown) {
	logLine(env, "ndkGameSetIsXperiaPlayKeyPadShown %d", isKeyPadShown);
}

JNIEXPORT void JNICALL Java_com_torvono_TorvoNoEngineNativeActivity_ndkGameSetPaused(JNIEnv *env, jclass cls, jint state) {
	setPaused(env, state);
}
