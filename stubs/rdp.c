/* Stand-in for the natives of rdp.LibFreeRDP, on Debian's FreeRDP 2. */
#include <jni.h>
#include <pthread.h>
#include <freerdp/freerdp.h>
#include <freerdp/addin.h>
#include <freerdp/gdi/gdi.h>
#include <freerdp/client/channels.h>
#include <freerdp/client/cmdline.h>
#include <freerdp/client/cliprdr.h>
#include <winpr/user.h>

#define F(n) Java_com_velderex_remote_rdp_LibFreeRDP_rdp_1client_1##n

typedef struct { rdpContext c; int id; CliprdrClientContext* clip; jchar* text; UINT32 len; } Ctx;

static JavaVM* vm;
static jclass cls;
static jmethodID mSuccess, mFailure, mDisconnecting, mDisconnected, mSettings, mAuth, mVerify, mUpdate,
	mResize, mClip;
static freerdp* tab[16];
static int up[16];
static pthread_mutex_t lk = PTHREAD_MUTEX_INITIALIZER;
static __thread JNIEnv* tenv;

#define ID(x) (((Ctx*)(x)->context)->id)
#define CB(m, ...) (*tenv)->CallStaticVoidMethod(tenv, cls, m, __VA_ARGS__)

static jstring js(const char* s) { return (*tenv)->NewStringUTF(tenv, s ? s : ""); }

static jobject sb(const char* s)
{
	jclass c = (*tenv)->FindClass(tenv, "java/lang/StringBuilder");
	return (*tenv)->NewObject(tenv, c, (*tenv)->GetMethodID(tenv, c, "<init>", "(Ljava/lang/String;)V"), js(s));
}

static void take(jobject b, char** dst)
{
	jclass c = (*tenv)->GetObjectClass(tenv, b);
	jstring s = (*tenv)->CallObjectMethod(tenv, b, (*tenv)->GetMethodID(tenv, c, "toString", "()Ljava/lang/String;"));
	const char* u = (*tenv)->GetStringUTFChars(tenv, s, NULL);
	free(*dst);
	*dst = _strdup(u);
	(*tenv)->ReleaseStringUTFChars(tenv, s, u);
}

static BOOL authenticate(freerdp* in, char** user, char** pass, char** dom)
{
	jobject u = sb(*user), d = sb(*dom), p = sb(*pass);
	if (!(*tenv)->CallStaticBooleanMethod(tenv, cls, mAuth, ID(in), 0, u, d, p))
		return FALSE;
	take(u, user);
	take(d, dom);
	take(p, pass);
	return TRUE;
}

static DWORD verify(freerdp* in, const char* host, UINT16 port, const char* cn, const char* subject,
	const char* issuer, const char* fp, DWORD flags)
{
	return (*tenv)->CallStaticBooleanMethod(tenv, cls, mVerify, ID(in), js(cn), js(subject), js(fp)) ? 2 : 0;
}

static BOOL begin_paint(rdpContext* c)
{
	c->gdi->primary->hdc->hwnd->invalid->null = TRUE;
	c->gdi->primary->hdc->hwnd->ninvalid = 0;
	return TRUE;
}

static BOOL end_paint(rdpContext* c)
{
	HGDI_RGN r = c->gdi->primary->hdc->hwnd->invalid;
	if (!r->null)
		CB(mUpdate, ((Ctx*)c)->id, r->x, r->y, r->w, r->h);
	return TRUE;
}

static BOOL resize(rdpContext* c)
{
	gdi_resize(c->gdi, c->settings->DesktopWidth, c->settings->DesktopHeight);
	CB(mResize, ((Ctx*)c)->id, c->settings->DesktopWidth, c->settings->DesktopHeight);
	return TRUE;
}

/* cliprdr: text only (CF_UNICODETEXT, UTF-16 like Java strings) */
static UINT send_formats(CliprdrClientContext* cl)
{
	CLIPRDR_FORMAT f = { CF_UNICODETEXT, NULL };
	CLIPRDR_FORMAT_LIST l = { CB_FORMAT_LIST };
	l.numFormats = ((Ctx*)cl->custom)->text ? 1 : 0;
	l.formats = &f;
	return cl->ClientFormatList(cl, &l);
}

static UINT monitor_ready(CliprdrClientContext* cl, const CLIPRDR_MONITOR_READY* m)
{
	CLIPRDR_GENERAL_CAPABILITY_SET g = { CB_CAPSTYPE_GENERAL, CB_CAPSTYPE_GENERAL_LEN, CB_CAPS_VERSION_2, CB_USE_LONG_FORMAT_NAMES };
	CLIPRDR_CAPABILITIES caps = { 0 };
	caps.cCapabilitiesSets = 1;
	caps.capabilitySets = (CLIPRDR_CAPABILITY_SET*)&g;
	((Ctx*)cl->custom)->clip = cl;
	cl->ClientCapabilities(cl, &caps);
	return send_formats(cl);
}

static UINT format_list(CliprdrClientContext* cl, const CLIPRDR_FORMAT_LIST* l)
{
	CLIPRDR_FORMAT_LIST_RESPONSE r = { 0 };
	CLIPRDR_FORMAT_DATA_REQUEST q = { 0 };
	UINT32 i;
	r.msgFlags = CB_RESPONSE_OK;
	cl->ClientFormatListResponse(cl, &r);
	for (i = 0; i < l->numFormats; i++)
		if (l->formats[i].formatId == CF_UNICODETEXT)
		{
			q.requestedFormatId = CF_UNICODETEXT;
			return cl->ClientFormatDataRequest(cl, &q);
		}
	return CHANNEL_RC_OK;
}

static UINT data_request(CliprdrClientContext* cl, const CLIPRDR_FORMAT_DATA_REQUEST* q)
{
	Ctx* x = cl->custom;
	CLIPRDR_FORMAT_DATA_RESPONSE r = { 0 };
	UINT rc;
	pthread_mutex_lock(&lk);
	r.msgFlags = x->text ? CB_RESPONSE_OK : CB_RESPONSE_FAIL;
	r.dataLen = x->len;
	r.requestedFormatData = (BYTE*)x->text;
	rc = cl->ClientFormatDataResponse(cl, &r);
	pthread_mutex_unlock(&lk);
	return rc;
}

static UINT data_response(CliprdrClientContext* cl, const CLIPRDR_FORMAT_DATA_RESPONSE* r)
{
	JNIEnv* e = tenv;
	const jchar* t = (const jchar*)r->requestedFormatData;
	jsize n = 0;
	if (r->msgFlags != CB_RESPONSE_OK)
		return CHANNEL_RC_OK;
	while (n < (jsize)r->dataLen / 2 && t[n])
		n++;
	/* the connection thread is attached already; a channel thread attaches for this call */
	if (!tenv)
		(*vm)->AttachCurrentThread(vm, (void**)&e, NULL);
	(*e)->CallStaticVoidMethod(e, cls, mClip, ((Ctx*)cl->custom)->id, (*e)->NewString(e, t, n));
	if (!tenv)
		(*vm)->DetachCurrentThread(vm);
	return CHANNEL_RC_OK;
}

static void channel_connected(void* c, ChannelConnectedEventArgs* e)
{
	CliprdrClientContext* cl = e->pInterface;
	if (strcmp(e->name, CLIPRDR_SVC_CHANNEL_NAME))
		return;
	cl->custom = c;
	cl->MonitorReady = monitor_ready;
	cl->ServerFormatList = format_list;
	cl->ServerFormatDataRequest = data_request;
	cl->ServerFormatDataResponse = data_response;
}

static BOOL pre_connect(freerdp* in)
{
	PubSub_SubscribeChannelConnected(in->context->pubSub, channel_connected);
	return freerdp_client_load_addins(in->context->channels, in->settings);
}

static BOOL post_connect(freerdp* in)
{
	if (!gdi_init(in, PIXEL_FORMAT_BGRA32))
		return FALSE;
	in->update->BeginPaint = begin_paint;
	in->update->EndPaint = end_paint;
	in->update->DesktopResize = resize;
	return TRUE;
}

static void* run(void* p)
{
	freerdp* in = p;
	rdpSettings* s = in->settings;
	int id = ID(in), ok;
	HANDLE h[64];
	DWORD n;
	(*vm)->AttachCurrentThread(vm, (void**)&tenv, NULL);
	if ((ok = freerdp_connect(in)))
	{
		RECTANGLE_16 r = { 0, 0, s->DesktopWidth, s->DesktopHeight };
		up[id] = 1;
		CB(mSuccess, id);
		CB(mSettings, id, s->DesktopWidth, s->DesktopHeight, s->ColorDepth);
		in->update->RefreshRect(in->context, 1, &r);
		while (!freerdp_shall_disconnect(in))
		{
			n = freerdp_get_event_handles(in->context, h, 64);
			if (!n || WaitForMultipleObjects(n, h, FALSE, 100) == WAIT_FAILED ||
				!freerdp_check_event_handles(in->context))
				break;
		}
		CB(mDisconnecting, id);
	}
	pthread_mutex_lock(&lk);
	up[id] = 0;
	pthread_mutex_unlock(&lk);
	freerdp_disconnect(in);
	gdi_free(in);
	CB(ok ? mDisconnected : mFailure, id);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

JNIEXPORT jint JNICALL F(new)(JNIEnv* e, jclass c)
{
	int i = 1;
	freerdp* in;
	if (!cls)
	{
		(*e)->GetJavaVM(e, &vm);
		cls = (*e)->NewGlobalRef(e, c);
		mSuccess = (*e)->GetStaticMethodID(e, c, "OnConnectionSuccess", "(I)V");
		mFailure = (*e)->GetStaticMethodID(e, c, "OnConnectionFailure", "(I)V");
		mDisconnecting = (*e)->GetStaticMethodID(e, c, "OnDisconnecting", "(I)V");
		mDisconnected = (*e)->GetStaticMethodID(e, c, "OnDisconnected", "(I)V");
		mSettings = (*e)->GetStaticMethodID(e, c, "OnSettingsChanged", "(IIII)V");
		mAuth = (*e)->GetStaticMethodID(e, c, "OnAuthenticate",
			"(IILjava/lang/StringBuilder;Ljava/lang/StringBuilder;Ljava/lang/StringBuilder;)Z");
		mVerify = (*e)->GetStaticMethodID(e, c, "OnVerifyCertificate",
			"(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
		mUpdate = (*e)->GetStaticMethodID(e, c, "OnGraphicsUpdate", "(IIIII)V");
		mResize = (*e)->GetStaticMethodID(e, c, "OnGraphicsResize", "(III)V");
		mClip = (*e)->GetStaticMethodID(e, c, "OnComputerClipboardChanged", "(ILjava/lang/String;)V");
		freerdp_register_addin_provider(freerdp_channels_load_static_addin_entry, 0);
	}
	while (tab[i])
		i++;
	in = freerdp_new();
	in->ContextSize = sizeof(Ctx);
	in->PreConnect = pre_connect;
	in->PostConnect = post_connect;
	in->Authenticate = authenticate;
	in->VerifyCertificateEx = verify;
	freerdp_context_new(in);
	((Ctx*)in->context)->id = i;
	tab[i] = in;
	return i;
}

JNIEXPORT void JNICALL F(free)(JNIEnv* e, jclass c, jint id)
{
	freerdp* in = tab[id];
	tab[id] = NULL;
	free(((Ctx*)in->context)->text);
	freerdp_context_free(in);
	freerdp_free(in);
}

static void set(JNIEnv* e, rdpSettings* s, size_t id, jstring v)
{
	const char* c = v ? (*e)->GetStringUTFChars(e, v, NULL) : NULL;
	freerdp_settings_set_string(s, id, c && *c ? c : NULL);
	if (c)
		(*e)->ReleaseStringUTFChars(e, v, c);
}

JNIEXPORT void JNICALL F(set_1connection_1info)(JNIEnv* e, jclass c, jint id, jstring host, jint port,
	jstring user, jstring pass, jstring dom, jint colors, jboolean clip)
{
	rdpSettings* s = tab[id]->settings;
	set(e, s, FreeRDP_ServerHostname, host);
	set(e, s, FreeRDP_Username, user);
	set(e, s, FreeRDP_Password, pass);
	set(e, s, FreeRDP_Domain, dom);
	freerdp_settings_set_uint32(s, FreeRDP_ServerPort, port);
	freerdp_settings_set_uint32(s, FreeRDP_ColorDepth, colors);
	freerdp_settings_set_bool(s, FreeRDP_RedirectClipboard, clip);
}

JNIEXPORT jboolean JNICALL F(connect)(JNIEnv* e, jclass c, jint id)
{
	pthread_t t;
	pthread_create(&t, NULL, run, tab[id]);
	pthread_detach(t);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL F(disconnect)(JNIEnv* e, jclass c, jint id)
{
	freerdp_abort_connect(tab[id]);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL F(cancel_1connection)(JNIEnv* e, jclass c, jint id)
{
	freerdp_abort_connect(tab[id]);
}

JNIEXPORT jboolean JNICALL F(update_1graphics)(JNIEnv* e, jclass c, jint id, jobject bmp, jint x, jint y,
	jint w, jint h)
{
	rdpGdi* g = tab[id]->context->gdi;
	jintArray a = (*e)->NewIntArray(e, w * h);
	jint* p = (*e)->GetIntArrayElements(e, a, NULL);
	int i, j;
	for (j = 0; j < h; j++)
		for (i = 0; i < w; i++)
			p[j * w + i] = *(UINT32*)(g->primary_buffer + (y + j) * g->stride + (x + i) * 4) | 0xFF000000;
	(*e)->ReleaseIntArrayElements(e, a, p, 0);
	(*e)->CallVoidMethod(e, bmp, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, bmp), "setPixels", "([IIIIIII)V"),
		a, 0, w, x, y, w, h);
	(*e)->DeleteLocalRef(e, a);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL F(send_1cursor_1event)(JNIEnv* e, jclass c, jint id, jint x, jint y, jint flags)
{
	pthread_mutex_lock(&lk);
	if (up[id])
		freerdp_input_send_mouse_event(tab[id]->input, flags, x, y);
	pthread_mutex_unlock(&lk);
}

JNIEXPORT void JNICALL F(send_1key_1event)(JNIEnv* e, jclass c, jint id, jint vk, jboolean down)
{
	pthread_mutex_lock(&lk);
	if (up[id])
		freerdp_input_send_keyboard_event_ex(tab[id]->input, down, GetVirtualScanCodeFromVirtualKeyCode(vk, 4));
	pthread_mutex_unlock(&lk);
}

JNIEXPORT void JNICALL F(send_1unicodekey_1event)(JNIEnv* e, jclass c, jint id, jint cp)
{
	pthread_mutex_lock(&lk);
	if (up[id])
	{
		freerdp_input_send_unicode_keyboard_event(tab[id]->input, 0, cp);
		freerdp_input_send_unicode_keyboard_event(tab[id]->input, KBD_FLAGS_RELEASE, cp);
	}
	pthread_mutex_unlock(&lk);
}

JNIEXPORT void JNICALL F(send_1clipboard_1data)(JNIEnv* e, jclass c, jint id, jstring s)
{
	Ctx* x = (Ctx*)tab[id]->context;
	jsize n = (*e)->GetStringLength(e, s);
	pthread_mutex_lock(&lk);
	free(x->text);
	x->text = calloc(n + 1, 2);
	x->len = (n + 1) * 2;
	(*e)->GetStringRegion(e, s, 0, n, x->text);
	pthread_mutex_unlock(&lk);
	if (x->clip)
		send_formats(x->clip);
}

JNIEXPORT jstring JNICALL F(get_1version)(JNIEnv* e, jclass c)
{
	return (*e)->NewStringUTF(e, freerdp_get_version_string());
}
