/* SolmeLor-native: the statistics behind solmelor.datagathering.jni.SniffNative, read from /proc. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	char *data;
	size_t len;
	size_t cap;
} Text;

/* Appends the whole file at path to text; a file that cannot be opened adds nothing. */
static void append_file(Text *text, const char *path) {
	FILE *f = fopen(path, "r");
	size_t n;
	if (f == NULL) {
		return;
	}
	do {
		if (text->cap - text->len < 4096) {
			char *grown = realloc(text->data, text->cap * 2 + 4096);
			if (grown == NULL) {
				break;
			}
			text->data = grown;
			text->cap = text->cap * 2 + 4096;
		}
		n = fread(text->data + text->len, 1, text->cap - text->len - 1, f);
		text->len += n;
	} while (n > 0);
	fclose(f);
}

static const char *CPU[] = { "/proc/stat", NULL };
static const char *NET[] = { "/proc/net/dev", NULL };
static const char *NETCON[] = { "/proc/net/tcp", "/proc/net/tcp6", "/proc/net/udp", "/proc/net/udp6", NULL };
static const char *PSTAT[] = { "/proc/self/status", NULL };

static void append_files(Text *text, const char **paths) {
	for (; *paths != NULL; paths++) {
		append_file(text, *paths);
	}
}

static jstring to_jstring(JNIEnv *env, Text *text) {
	jstring result;
	if (text->data == NULL) {
		return (*env)->NewStringUTF(env, "");
	}
	text->data[text->len] = '\0';
	result = (*env)->NewStringUTF(env, text->data);
	free(text->data);
	return result;
}

static jstring read_files(JNIEnv *env, const char **paths) {
	Text text = { NULL, 0, 0 };
	append_files(&text, paths);
	return to_jstring(env, &text);
}

JNIEXPORT jstring JNICALL Java_solmelor_datagathering_jni_SniffNative_getAll(JNIEnv *env, jclass clazz) {
	Text text = { NULL, 0, 0 };
	append_files(&text, CPU);
	append_files(&text, NET);
	append_files(&text, NETCON);
	append_files(&text, PSTAT);
	return to_jstring(env, &text);
}

JNIEXPORT jstring JNICALL Java_solmelor_datagathering_jni_SniffNative_getCpu(JNIEnv *env, jclass clazz) {
	return read_files(env, CPU);
}

JNIEXPORT jstring JNICALL Java_solmelor_datagathering_jni_SniffNative_getNet(JNIEnv *env, jclass clazz) {
	return read_files(env, NET);
}

JNIEXPORT jstring JNICALL Java_solmelor_datagathering_jni_SniffNative_getNetCon(JNIEnv *env, jclass clazz) {
	return read_files(env, NETCON);
}

JNIEXPORT jstring JNICALL Java_solmelor_datagathering_jni_SniffNative_getPstat(JNIEnv *env, jclass clazz) {
	return read_files(env, PSTAT);
}
