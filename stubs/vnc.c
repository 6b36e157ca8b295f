/* Stand-in for the natives of vnc.LibVNCClient, on Debian's libvncclient. */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <rfb/rfbclient.h>

typedef struct {
	int h, port, depth, listen, lport, rport, clip, up;
	volatile int stop;
	char *host, *pass, *rhost;
	rfbClient *cl;
	uint8_t *fb;
} Conn;

static Conn *conns[64];
static pthread_mutex_t mtx = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static JavaVM *vm;
static __thread JNIEnv *tenv;
static jclass cls, sbc;
static jmethodID mOk, mFail, mEnding, mEnd, mSettings, mAuth, mUpdate, mResize, mClip, sbNew, sbStr;

static void cb(jmethodID m, ...)
{
	va_list a;
	va_start(a, m);
	(*tenv)->CallStaticVoidMethodV(tenv, cls, m, a);
	va_end(a);
	(*tenv)->ExceptionDescribe(tenv);
}

static char *jdup(JNIEnv *e, jstring s)
{
	if (!s) return NULL;
	const char *t = (*e)->GetStringUTFChars(e, s, NULL);
	char *r = strdup(t);
	(*e)->ReleaseStringUTFChars(e, s, t);
	return r;
}

static char *password(rfbClient *cl)
{
	Conn *c = rfbClientGetClientData(cl, NULL);
	if (c->pass && *c->pass) return strdup(c->pass);
	JNIEnv *e = tenv;
	jobject u = (*e)->NewObject(e, sbc, sbNew), d = (*e)->NewObject(e, sbc, sbNew), p = (*e)->NewObject(e, sbc, sbNew);
	if (!(*e)->CallStaticBooleanMethod(e, cls, mAuth, c->h, 0, u, d, p)) return NULL;
	return jdup(e, (*e)->CallObjectMethod(e, p, sbStr));
}

static rfbBool mallocfb(rfbClient *cl)
{
	Conn *c = rfbClientGetClientData(cl, NULL);
	cl->frameBuffer = c->fb = realloc(c->fb, cl->width * cl->height * cl->format.bitsPerPixel / 8);
	if (c->up) cb(mResize, c->h, cl->width, cl->height);
	return TRUE;
}

static void gotupdate(rfbClient *cl, int x, int y, int w, int h)
{
	cb(mUpdate, ((Conn *)rfbClientGetClientData(cl, NULL))->h, x, y, w, h);
}

static void gotcut(rfbClient *cl, const char *text, int len)
{
	jchar *u = malloc(len * sizeof(jchar) + 1);
	for (int i = 0; i < len; i++) u[i] = (unsigned char)text[i];
	jstring s = (*tenv)->NewString(tenv, u, len);
	free(u);
	cb(mClip, ((Conn *)rfbClientGetClientData(cl, NULL))->h, s);
	(*tenv)->DeleteLocalRef(tenv, s);
}

static void *run(void *p)
{
	Conn *c = p;
	int h = c->h, r = 1;
	(*vm)->AttachCurrentThread(vm, (void **)&tenv, NULL);
	rfbClient *cl = c->depth > 16 ? rfbGetClient(8, 3, 4) : rfbGetClient(5, 3, 2);
	if (c->depth > 16) {
		cl->format.redShift = 16; cl->format.greenShift = 8; cl->format.blueShift = 0;
	} else {
		cl->format.depth = 16; cl->format.greenMax = 63;
		cl->format.redShift = 11; cl->format.greenShift = 5; cl->format.blueShift = 0;
	}
	free(cl->serverHost);
	cl->serverHost = strdup(c->rhost ? c->rhost : c->host);
	cl->serverPort = c->rhost ? c->rport : c->port;
	if (c->rhost) { cl->destHost = strdup(c->host); cl->destPort = c->port; }
	rfbClientSetClientData(cl, NULL, c);
	cl->GetPassword = password;
	cl->MallocFrameBuffer = mallocfb;
	cl->GotFrameBufferUpdate = gotupdate;
	if (c->clip) cl->GotXCutText = gotcut;
	if (c->listen) {
		cl->listenPort = c->lport;
		cl->listenAddress = "127.0.0.1";
		cl->listen6Port = -1;
		while (!c->stop && !(r = listenForIncomingConnectionsNoFork(cl, 100000)));
	}
	if (r > 0 && !c->stop)
		r = rfbInitClient(cl, NULL, NULL);
	else {
		rfbClientCleanup(cl);
		r = 0;
	}
	if (!r) {
		free(c->fb);
		c->fb = NULL;
		cb(mFail, h);
		(*vm)->DetachCurrentThread(vm);
		return NULL;
	}
	pthread_mutex_lock(&mtx);
	c->cl = cl;
	c->up = 1;
	pthread_mutex_unlock(&mtx);
	cb(mOk, h);
	cb(mSettings, h, cl->width, cl->height, cl->format.bitsPerPixel);
	while (!c->stop) {
		r = cl->buffered ? 1 : WaitForMessage(cl, 100000);
		if (r < 0) break;
		if (!r) continue;
		pthread_mutex_lock(&mtx);
		r = HandleRFBServerMessage(cl);
		pthread_mutex_unlock(&mtx);
		if (!r) break;
	}
	cb(mEnding, h);
	pthread_mutex_lock(&mtx);
	c->cl = NULL;
	c->up = 0;
	rfbClientCleanup(cl);
	free(c->fb);
	c->fb = NULL;
	pthread_mutex_unlock(&mtx);
	cb(mEnd, h);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static Conn *get(int h)
{
	return h > 0 && h <= 64 ? conns[h - 1] : NULL;
}

#define JNI(ret, name, ...) JNIEXPORT ret JNICALL Java_com_velderex_remote_vnc_LibVNCClient_vnc_1client_1##name(JNIEnv *e, jclass k, ##__VA_ARGS__)

JNI(jint, new)
{
	if (!cls) {
		(*e)->GetJavaVM(e, &vm);
		cls = (*e)->NewGlobalRef(e, k);
		sbc = (*e)->NewGlobalRef(e, (*e)->FindClass(e, "java/lang/StringBuilder"));
		sbNew = (*e)->GetMethodID(e, sbc, "<init>", "()V");
		sbStr = (*e)->GetMethodID(e, sbc, "toString", "()Ljava/lang/String;");
		mOk = (*e)->GetStaticMethodID(e, k, "OnConnectionSuccess", "(I)V");
		mFail = (*e)->GetStaticMethodID(e, k, "OnConnectionFailure", "(I)V");
		mEnding = (*e)->GetStaticMethodID(e, k, "OnDisconnecting", "(I)V");
		mEnd = (*e)->GetStaticMethodID(e, k, "OnDisconnected", "(I)V");
		mSettings = (*e)->GetStaticMethodID(e, k, "OnSettingsChanged", "(IIII)V");
		mAuth = (*e)->GetStaticMethodID(e, k, "OnAuthenticate", "(IILjava/lang/StringBuilder;Ljava/lang/StringBuilder;Ljava/lang/StringBuilder;)Z");
		mUpdate = (*e)->GetStaticMethodID(e, k, "OnGraphicsUpdate", "(IIIII)V");
		mResize = (*e)->GetStaticMethodID(e, k, "OnGraphicsResize", "(III)V");
		mClip = (*e)->GetStaticMethodID(e, k, "OnComputerClipboardChanged", "(ILjava/lang/String;)V");
	}
	pthread_mutex_lock(&mtx);
	int i = 0;
	while (conns[i]) i++;
	conns[i] = calloc(1, sizeof(Conn));
	conns[i]->h = i + 1;
	pthread_mutex_unlock(&mtx);
	return i + 1;
}

JNI(void, free, jint h)
{
	pthread_mutex_lock(&mtx);
	Conn *c = get(h);
	if (c) {
		free(c->host); free(c->pass); free(c->rhost); free(c);
		conns[h - 1] = NULL;
	}
	pthread_mutex_unlock(&mtx);
}

JNI(jboolean, connect, jint h)
{
	pthread_t t;
	pthread_create(&t, NULL, run, get(h));
	pthread_detach(t);
	return JNI_TRUE;
}

JNI(jboolean, disconnect, jint h)
{
	pthread_mutex_lock(&mtx);
	Conn *c = get(h);
	if (c) c->stop = 1;
	pthread_mutex_unlock(&mtx);
	return JNI_TRUE;
}

JNI(void, cancel_1connection, jint h)
{
	Java_com_velderex_remote_vnc_LibVNCClient_vnc_1client_1disconnect(e, k, h);
}

JNI(void, set_1connection_1info, jint h, jstring host, jint port, jstring user, jstring pass, jint depth, jboolean listen, jint lport)
{
	Conn *c = get(h);
	free(c->host); free(c->pass);
	c->host = jdup(e, host);
	c->pass = jdup(e, pass);
	c->port = port;
	c->depth = depth;
	c->listen = listen;
	c->lport = lport;
}

JNI(void, set_1clipboard_1redirect, jint h, jboolean on)
{
	get(h)->clip = on;
}

JNI(void, set_1repeater_1info, jint h, jstring host, jint port)
{
	Conn *c = get(h);
	free(c->rhost);
	c->rhost = jdup(e, host);
	c->rport = port;
}

JNI(jboolean, update_1graphics, jint h, jobject bmp, jint x, jint y, jint w, jint ht)
{
	Conn *c = get(h);
	if (!c || !c->up) return JNI_FALSE;
	rfbClient *cl = c->cl;
	jint *px = malloc(w * ht * sizeof(jint));
	for (int j = 0; j < ht; j++)
		for (int i = 0; i < w; i++) {
			int o = (y + j) * cl->width + x + i;
			uint32_t v;
			if (cl->format.bitsPerPixel == 16) {
				uint16_t s = ((uint16_t *)c->fb)[o];
				v = (s >> 11) * 255 / 31 << 16 | ((s >> 5) & 63) * 255 / 63 << 8 | (s & 31) * 255 / 31;
			} else
				v = ((uint32_t *)c->fb)[o];
			px[j * w + i] = v | 0xFF000000;
		}
	jintArray a = (*e)->NewIntArray(e, w * ht);
	(*e)->SetIntArrayRegion(e, a, 0, w * ht, px);
	free(px);
	jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, bmp), "setPixels", "([IIIIIII)V");
	(*e)->CallVoidMethod(e, bmp, m, a, 0, w, x, y, w, ht);
	(*e)->DeleteLocalRef(e, a);
	return JNI_TRUE;
}

JNI(void, send_1cursor_1event, jint h, jint x, jint y, jint flags)
{
	pthread_mutex_lock(&mtx);
	Conn *c = get(h);
	if (c && c->up) SendPointerEvent(c->cl, x, y, flags);
	pthread_mutex_unlock(&mtx);
}

static void key(int h, int sym, int down)
{
	pthread_mutex_lock(&mtx);
	Conn *c = get(h);
	if (c && c->up && sym) SendKeyEvent(c->cl, sym, down);
	pthread_mutex_unlock(&mtx);
}

JNI(void, send_1key_1event, jint h, jint vk, jboolean down)
{
	/* Windows virtual-key code, low byte of the X keysym 0xFFxx */
	static const unsigned char t[][2] = { {8, 8}, {9, 9}, {0x0D, 0x0D}, {0x1B, 0x1B}, {0x21, 0x55},
		{0x22, 0x56}, {0x23, 0x57}, {0x24, 0x50}, {0x25, 0x51}, {0x26, 0x52}, {0x27, 0x53},
		{0x28, 0x54}, {0x2E, 0xFF} };
	int sym = 0;
	for (int i = 0; i < sizeof t / 2; i++)
		if (t[i][0] == vk) sym = 0xFF00 | t[i][1];
	key(h, sym, down);
}

JNI(void, send_1unicodekey_1event, jint h, jint cp)
{
	int sym = cp < 0x100 ? cp : 0x01000000 | cp;
	key(h, sym, 1);
	key(h, sym, 0);
}

JNI(void, send_1clipboard_1data, jint h, jstring s)
{
	int n = (*e)->GetStringLength(e, s);
	const jchar *u = (*e)->GetStringChars(e, s, NULL);
	char *t = malloc(n + 1);
	for (int i = 0; i < n; i++) t[i] = u[i] < 0x100 ? u[i] : '?';
	(*e)->ReleaseStringChars(e, s, u);
	pthread_mutex_lock(&mtx);
	Conn *c = get(h);
	if (c && c->up) SendClientCutText(c->cl, t, n);
	pthread_mutex_unlock(&mtx);
	free(t);
}

JNI(jstring, get_1version)
{
	return (*e)->NewStringUTF(e, LIBVNCSERVER_VERSION);
}
