/*
 * Stand-in for the native speech engine: what its libraries share (the trace, the sound
 * output as text lines, the engine clock, throwing Java exceptions). Included by the .c
 * files beside it; each library keeps its own copy of this state.
 */
#ifndef STUB_COMMON_H
#define STUB_COMMON_H

#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

#define ENGINE_VERSION "1.0.0.13"

#ifndef ENGINE_NAME
#define ENGINE_NAME "engine"
#endif

static int trace_on;
static FILE *trace_file;
static pthread_mutex_t out_lock = PTHREAD_MUTEX_INITIALIZER;

static void vline(FILE *f, const char *prefix, const char *fmt, va_list ap)
{
	fputs(prefix, f);
	vfprintf(f, fmt, ap);
	fputc('\n', f);
	fflush(f);
}

/* a line of the engine's trace, when it is on: to the dbgFile, else standard output */
static void trace(const char *fmt, ...)
{
	va_list ap;
	if (!trace_on)
		return;
	pthread_mutex_lock(&out_lock);
	va_start(ap, fmt);
	vline(trace_file ? trace_file : stdout, "[" ENGINE_NAME "] ", fmt, ap);
	va_end(ap);
	pthread_mutex_unlock(&out_lock);
}

/* what the engine sounds: always on standard output, and in the trace file too */
static void sound(const char *fmt, ...)
{
	va_list ap;
	pthread_mutex_lock(&out_lock);
	va_start(ap, fmt);
	vline(stdout, "", fmt, ap);
	va_end(ap);
	if (trace_on && trace_file) {
		va_start(ap, fmt);
		vline(trace_file, "[" ENGINE_NAME "] sound: ", fmt, ap);
		va_end(ap);
	}
	pthread_mutex_unlock(&out_lock);
}

static void set_trace(int on)
{
	trace_on = on;
}

static void set_trace_file(JNIEnv *env, jstring name)
{
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	FILE *f = fopen(s, "a");
	if (f) {
		pthread_mutex_lock(&out_lock);
		if (trace_file)
			fclose(trace_file);
		trace_file = f;
		pthread_mutex_unlock(&out_lock);
	}
	(*env)->ReleaseStringUTFChars(env, name, s);
}

static long long now_ms(void)
{
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return (long long)tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* wait on c until signalled or until the time `until` (ms), whichever is first */
static void wait_until(pthread_cond_t *c, pthread_mutex_t *m, long long until)
{
	struct timespec ts;
	ts.tv_sec = until / 1000;
	ts.tv_nsec = (until % 1000) * 1000000;
	pthread_cond_timedwait(c, m, &ts);
}

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
	jclass c = (*env)->FindClass(env, cls);
	if (c)
		(*env)->ThrowNew(env, c, msg);
}

/* a Java exception thrown by a callback is printed and cleared; the engine goes on */
static void check_callback(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static jstring new_string(JNIEnv *env, const char *s)
{
	return s ? (*env)->NewStringUTF(env, s) : NULL;
}

/* the static natives version(), dbg(flag) and dbgFile(name) of the class named by prefix */
#define ENGINE_NATIVES(prefix) \
	JNIEXPORT jstring JNICALL prefix##_version(JNIEnv *env, jclass cls) \
	{ \
		return new_string(env, ENGINE_VERSION); \
	} \
	JNIEXPORT void JNICALL prefix##_dbg(JNIEnv *env, jclass cls, jboolean flag) \
	{ \
		set_trace(flag); \
		trace("trace on"); \
	} \
	JNIEXPORT void JNICALL prefix##_dbgFile(JNIEnv *env, jclass cls, jstring name) \
	{ \
		set_trace_file(env, name); \
	}

#endif
