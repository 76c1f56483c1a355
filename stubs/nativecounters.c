/*
 * STAND-IN for the hardware performance counter libraries nativeperfctr (perfctr) and
 * nativeperfmon2 (perfmon2), which need counter hardware and kernel interfaces not available here.
 * It implements only the natives the Java classes call (initalize, setevent, start, readctr, stop)
 * for usi.hpc.PerfCounter, PCOverhead, PerfMon2 and PMOverhead. The counter counts the process's
 * CPU time in nanoseconds while it is started; the event code selects nothing, and setting it
 * clears the counter as programming a new event would. The same file builds both libraries.
 */
#include <jni.h>
#include <time.h>

static jlong now(void) {
	struct timespec ts;
	clock_gettime(CLOCK_PROCESS_CPUTIME_ID, &ts);
	return (jlong) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

#define COUNTER_NATIVES(CLASS) \
	static jlong CLASS##_counted, CLASS##_startedAt; \
	static int CLASS##_running; \
	JNIEXPORT void JNICALL Java_usi_hpc_##CLASS##_initalize(JNIEnv *env, jobject self) { \
		CLASS##_counted = 0; CLASS##_running = 0; \
	} \
	JNIEXPORT void JNICALL Java_usi_hpc_##CLASS##_setevent(JNIEnv *env, jobject self, jlong event) { \
		CLASS##_counted = 0; CLASS##_startedAt = now(); \
	} \
	JNIEXPORT void JNICALL Java_usi_hpc_##CLASS##_start(JNIEnv *env, jobject self) { \
		if (!CLASS##_running) { CLASS##_startedAt = now(); CLASS##_running = 1; } \
	} \
	JNIEXPORT jlong JNICALL Java_usi_hpc_##CLASS##_readctr(JNIEnv *env, jobject self) { \
		return CLASS##_counted + (CLASS##_running ? now() - CLASS##_startedAt : 0); \
	} \
	JNIEXPORT void JNICALL Java_usi_hpc_##CLASS##_stop(JNIEnv *env, jobject self) { \
		if (CLASS##_running) { CLASS##_counted += now() - CLASS##_startedAt; CLASS##_running = 0; } \
	}

COUNTER_NATIVES(PerfCounter)
COUNTER_NATIVES(PCOverhead)
COUNTER_NATIVES(PerfMon2)
COUNTER_NATIVES(PMOverhead)
