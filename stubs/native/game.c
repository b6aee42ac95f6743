/*
 * Stand-in for the native engine libgame.so (Cocos2d-x and the game's C++ code), which is not
 * rebuilt here. It implements every native method that the Java code declares: each one logs one
 * line through android.util.Log.i with the tag "game", the method's name and then its arguments
 * separated by spaces (strings as they are, booleans as true/false, a byte array as its length).
 * getDownLoadState also returns 1: the stand-in has nothing left to download.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define LINE_SIZE 4096

static void say(JNIEnv *env, const char *line)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, line));
}

static void add(char *line, const char *word)
{
	strncat(line, " ", LINE_SIZE - strlen(line) - 1);
	strncat(line, word, LINE_SIZE - strlen(line) - 1);
}

static void addString(JNIEnv *env, char *line, jstring s)
{
	const char *chars;
	if (s == NULL) {
		add(line, "null");
		return;
	}
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	add(line, chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

static void addLong(char *line, long long n)
{
	char word[32];
	snprintf(word, sizeof word, "%lld", n);
	add(line, word);
}

static void addBoolean(char *line, jboolean b)
{
	add(line, b ? "true" : "false");
}

static void addBytes(JNIEnv *env, char *line, jbyteArray a)
{
	addLong(line, a == NULL ? 0 : (*env)->GetArrayLength(env, a));
}

JNIEXPORT void JNICALL Java_com_lanvezo_KingII2X_messageCallBack(JNIEnv *env, jclass c, jint opt)
{
	char line[LINE_SIZE] = "messageCallBack";
	addLong(line, opt);
	say(env, line);
}

JNIEXPORT jint JNICALL Java_com_lanvezo_tools_DownLoadResources_getDownLoadState(JNIEnv *env, jclass c)
{
	say(env, "getDownLoadState");
	return 1;
}

JNIEXPORT void JNICALL Java_com_lanvezo_tools_MFUpdate_updateFinish(JNIEnv *env, jclass c, jint resultCode)
{
	char line[LINE_SIZE] = "updateFinish";
	addLong(line, resultCode);
	say(env, line);
}

JNIEXPORT void JNICALL Java_com_lanvezo_tools_VideoDialog_onCompletionCallBack(JNIEnv *env, jclass c, jstring msg)
{
	char line[LINE_SIZE] = "onCompletionCallBack";
	addString(env, line, msg);
	say(env, line);
}

JNIEXPORT void JNICALL Java_com_lanvezo_tools_VideoDialog_onTouchCallBack(JNIEnv *env, jclass c, jstring msg)
{
	char line[LINE_SIZE] = "onTouchCallBack";
	addString(env, line, msg);
	say(env, line);
}

JNIEXPORT void JNICALL Java_com_lanvezo_tools_VideoDialog_onStopCallBack(JNIEnv *env, jclass c, jstring msg)
{
	char line[LINE_SIZE] = "onStopCallBack";
	addString(env, line, msg);
	say(env, line);
}

JNIEXPORT void JNICALL Java_com_bridevan_sdk_v360_SDK360_req360Exit(JNIEnv *env, jclass c)
{
	say(env, "req360Exit");
}

JNIEXPORT void JNICALL Java_com_bridevan_sdk_v360_SDK360_req360Login(JNIEnv *env, jclass c, jstring accessToken)
{
	char line[LINE_SIZE] = "req360Login";
	addString(env, line, accessToken);
	say(env, line);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxThreadJNI_nativeRun(JNIEnv *env, jclass c, jlong lptask, jstring arg, jboolean autorelease, jboolean isCancel)
{
	char line[LINE_SIZE] = "nativeRun";
	addLong(line, lptask);
	addString(env, line, arg);
	addBoolean(line, autorelease);
	addBoolean(line, isCancel);
	say(env, line);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_MFAssetsHelp_nativeCheckSDCard(JNIEnv *env, jclass c, jboolean isSDMounted, jstring bundlePath, jstring sdcardPath, jint processID, jint nMemKB)
{
	char line[LINE_SIZE] = "nativeCheckSDCard";
	addBoolean(line, isSDMounted);
	addString(env, line, bundlePath);
	addString(env, line, sdcardPath);
	addLong(line, processID);
	addLong(line, nMemKB);
	say(env, line);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxGLSurfaceView_nativeInsertText(JNIEnv *env, jclass c, jstring text)
{
	char line[LINE_SIZE] = "nativeInsertText";
	addString(env, line, text);
	say(env, line);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxRenderer_nativeOnSurfaceChanged(JNIEnv *env, jclass c, jint width, jint height)
{
	char line[LINE_SIZE] = "nativeOnSurfaceChanged";
	addLong(line, width);
	addLong(line, height);
	say(env, line);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxRenderer_nativeRender(JNIEnv *env, jclass c)
{
	say(env, "nativeRender");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_voice_MFMediaVoice_uploadVoiceData(JNIEnv *env, jclass c, jbyteArray data, jint length)
{
	char line[LINE_SIZE] = "uploadVoiceData";
	addBytes(env, line, data);
	addLong(line, length);
	say(env, line);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_voice_MFMediaVoice_recordingFinish(JNIEnv *env, jclass c, jstring filePath, jstring recordTime)
{
	char line[LINE_SIZE] = "recordingFinish";
	addString(env, line, filePath);
	addString(env, line, recordTime);
	say(env, line);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_voice_MFMediaVoice_playFinish(JNIEnv *env, jclass c, jstring filePath)
{
	char line[LINE_SIZE] = "playFinish";
	addString(env, line, filePath);
	say(env, line);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_capture_MFAlbumManager_returnImage(JNIEnv *env, jclass c, jbyteArray imageData)
{
	char line[LINE_SIZE] = "returnImage";
	addBytes(env, line, imageData);
	say(env, line);
}
