/* Stand-in for the natives of jingle.LibAndroidJingle: no jingle (XMPP) sign-in or presence
   service exists here. The file named by JINGLE_ACCOUNT_FILE holds "user password" on its
   first line, then one roster entry "jid nick" a line. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define N 64
#define F(name) JNICALL Java_com_velderex_remote_jingle_LibAndroidJingle_android_1jingle_1##name
typedef struct { jint h, on, n; char buf[4096], *jid[32], *nick[32]; } Jingle;
static Jingle s[N];
static jint count;
static JavaVM *vm;
static jclass cls;
static jmethodID onLogin, onStatus, freeSession;

JNIEXPORT jint F(new)(JNIEnv *env, jclass c, jstring nick)
{
	(*env)->GetJavaVM(env, &vm);
	cls = (*env)->NewGlobalRef(env, c);
	onLogin = (*env)->GetStaticMethodID(env, c, "OnLoginComplete", "(IZ)V");
	onStatus = (*env)->GetStaticMethodID(env, c, "OnStatusUpdate",
		"(IZLjava/lang/String;Ljava/lang/String;)V");
	freeSession = (*env)->GetStaticMethodID(env, c, "freeSession", "(I)V");
	jint h = ++count;
	memset(&s[h % N], 0, sizeof(Jingle));
	s[h % N].h = h;
	return h;
}

static void *run(void *arg)
{
	jint h = (intptr_t)arg;
	Jingle *p = &s[h % N];
	JNIEnv *env;
	(*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
	(*env)->CallStaticVoidMethod(env, cls, onLogin, h, p->on);
	for (int i = 0; i < p->n; i++)
		(*env)->CallStaticVoidMethod(env, cls, onStatus, h, JNI_TRUE,
			(*env)->NewStringUTF(env, p->jid[i]), (*env)->NewStringUTF(env, p->nick[i]));
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

JNIEXPORT void F(login)(JNIEnv *env, jclass c, jint h, jstring user, jstring pass)
{
	Jingle *p = &s[h % N];
	const char *u = (*env)->GetStringUTFChars(env, user, NULL);
	const char *pw = (*env)->GetStringUTFChars(env, pass, NULL);
	char *name = getenv("JINGLE_ACCOUNT_FILE"), fu[128], fp[128], *l, *sv, *b;
	FILE *f = name ? fopen(name, "r") : NULL;
	size_t len = f ? fread(p->buf, 1, sizeof(p->buf) - 1, f) : 0;
	if (f)
		fclose(f);
	p->buf[len] = 0;
	p->n = 0;
	p->on = sscanf(p->buf, "%127s %127s", fu, fp) == 2 && !strcmp(fu, u) && !strcmp(fp, pw);
	b = strchr(p->buf, '\n');
	for (l = b ? strtok_r(b, "\n", &sv) : NULL; p->on && l && p->n < 32; l = strtok_r(NULL, "\n", &sv)) {
		char *sp = l + strcspn(l, " ");
		p->nick[p->n] = sp + !!*sp;
		*sp = 0;
		p->jid[p->n++] = l;
	}
	(*env)->ReleaseStringUTFChars(env, user, u);
	(*env)->ReleaseStringUTFChars(env, pass, pw);
	pthread_t t;
	pthread_create(&t, NULL, run, (void *)(intptr_t)h);
	pthread_detach(t);
}

JNIEXPORT jboolean F(isLogin)(JNIEnv *env, jclass c, jint h)
{
	return s[h % N].on;
}

JNIEXPORT void F(logout)(JNIEnv *env, jclass c, jint h)
{
	s[h % N].on = s[h % N].n = 0;
}

JNIEXPORT void F(free)(JNIEnv *env, jclass c, jint h)
{
	if (s[h % N].h == h)
		memset(&s[h % N], 0, sizeof(Jingle));
	(*env)->CallStaticVoidMethod(env, c, freeSession, h);
}

JNIEXPORT jobjectArray F(getRosters)(JNIEnv *env, jclass c, jint h)
{
	Jingle *p = &s[h % N];
	if (!p->on)
		return NULL;
	jclass sc = (*env)->FindClass(env, "java/lang/String");
	jobjectArray r = (*env)->NewObjectArray(env, p->n, (*env)->FindClass(env, "[Ljava/lang/String;"), NULL);
	for (int i = 0; i < p->n; i++) {
		jobjectArray e = (*env)->NewObjectArray(env, 2, sc, NULL);
		(*env)->SetObjectArrayElement(env, e, 0, (*env)->NewStringUTF(env, p->jid[i]));
		(*env)->SetObjectArrayElement(env, e, 1, (*env)->NewStringUTF(env, p->nick[i]));
		(*env)->SetObjectArrayElement(env, r, i, e);
	}
	return r;
}
