/*
 * Stand-in for the native thread helper behind com.ibm.speech.util.WinThread (libibmutil.so),
 * which cannot be had: start() runs the object's run() on a new native thread attached to the
 * JVM; p() prints a line naming the native thread it is called on.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/syscall.h>
#include <unistd.h>

typedef struct {
	JavaVM *vm;
	jobject target;
} job;

static void *thread_main(void *arg)
{
	job *j = arg;
	JNIEnv *env;
	if ((*j->vm)->AttachCurrentThread(j->vm, (void **)&env, NULL) == JNI_OK) {
		jclass cls = (*env)->GetObjectClass(env, j->target);
		jmethodID run = (*env)->GetMethodID(env, cls, "run", "()V");
		if (run)
			(*env)->CallVoidMethod(env, j->target, run);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		(*env)->DeleteGlobalRef(env, j->target);
		(*j->vm)->DetachCurrentThread(j->vm);
	}
	free(j);
	return NULL;
}

JNIEXPORT void JNICALL Java_com_ibm_speech_util_WinThread_start(JNIEnv *env, jobject self)
{
	job *j = malloc(sizeof *j);
	pthread_t t;
	(*env)->GetJavaVM(env, &j->vm);
	j->target = (*env)->NewGlobalRef(env, self);
	if (pthread_create(&t, NULL, thread_main, j)) {
		jclass c = (*env)->FindClass(env, "java/lang/IllegalStateException");
		(*env)->DeleteGlobalRef(env, j->target);
		free(j);
		(*env)->ThrowNew(env, c, "cannot create a native thread");
		return;
	}
	pthread_detach(t);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_util_WinThread_p(JNIEnv *env, jobject self)
{
	printf("p() on native thread %ld of process %ld\n", (long)syscall(SYS_gettid), (long)getpid());
	fflush(stdout);
}
