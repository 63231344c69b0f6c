/*
 * Stand-in for the native text-to-speech engine behind com.ibm.speech.synthesis.SynthImpl
 * (libibmsynth.so), which cannot be had. It holds a few built-in voices, runs each
 * instance's event loop in events(), and voices the text given to speakLocally word by word
 * at the current rate: each word is written as a text line on standard output (and in the
 * trace), with the voice and settings it is spoken with.
 */
#define ENGINE_NAME "ibmsynth"
#include "common.h"
#include <ctype.h>

typedef struct {
	const char *name, *mfg, *product, *language, *country, *style;
	int age, gender;
	float rate, vol, pitch, range;
} voice;

/* the built-in voices; the name is also the speaker that \Vce=Speaker=name\ selects */
static const voice voices[] = {
	{ "Adult Male", "IBM", "IBM text to speech", "en", "US", "business", 35, 2, 170, 1, 110, 30 },
	{ "Adult Female", "IBM", "IBM text to speech", "en", "US", "business", 30, 1, 175, 1, 210, 45 },
	{ "Child", "IBM", "IBM text to speech", "en", "US", "casual", 8, 0, 160, 1, 290, 50 },
	{ "Elder Male", "IBM", "IBM text to speech", "en", "US", "casual", 70, 2, 150, 1, 100, 25 },
	{ "UK Female", "IBM", "IBM text to speech", "en", "GB", "business", 40, 1, 165, 1, 200, 40 },
	{ "German Male", "IBM", "IBM text to speech", "de", "DE", "business", 45, 2, 160, 1, 105, 30 },
	{ "Robot", "Acme", "Acme voices", "en", "US", "robotic", 20, 0, 120, 1, 90, 5 },
};
#define NVOICES ((int)(sizeof voices / sizeof voices[0]))

/* what speakLocally's text is made of */
enum { WORD, MARK, PAUSE, RESET, RATE, VOLUME, PITCH, VOICE };

typedef struct {
	int kind, off, len, value;
} element;

typedef struct text {
	jchar *chars;
	element *el;
	int nel, next;
	struct text *link;
} text;

typedef struct {
	pthread_mutex_t m;
	pthread_cond_t c;
	int dead, cursor, selected, services, paused;
	text *head, *tail;
	int voice, rate, vol, pitch;
	long long due;
} inst;

static inst **insts;
static int ninsts;
static pthread_mutex_t insts_lock = PTHREAD_MUTEX_INITIALIZER;

static inst *get(JNIEnv *env, jobject self)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "cpp_this", "I");
	int i = (*env)->GetIntField(env, self, f);
	inst *in;
	pthread_mutex_lock(&insts_lock);
	in = i > 0 && i <= ninsts ? insts[i - 1] : NULL;
	pthread_mutex_unlock(&insts_lock);
	if (!in)
		throw_new(env, "java/lang/IllegalStateException", "no engine instance");
	return in;
}

/* the voice a modeID names: the bytes "VOX" and the voice's index */
static int voice_of(JNIEnv *env, jbyteArray id)
{
	jbyte b[4];
	if (!id || (*env)->GetArrayLength(env, id) != 4)
		return -1;
	(*env)->GetByteArrayRegion(env, id, 0, 4, b);
	if (memcmp(b, "VOX", 3) || b[3] < 0 || b[3] >= NVOICES)
		return -1;
	return b[3];
}

static void use_voice(inst *in, int v)
{
	in->voice = v;
	in->rate = (int)voices[v].rate;
	in->vol = (int)(voices[v].vol * 65535);
	in->pitch = (int)voices[v].pitch;
}

static void utf8(const jchar *s, int n, char *out, int size)
{
	int i, k = 0;
	for (i = 0; i < n && k < size - 4; i++) {
		jchar c = s[i];
		if (c < 0x80) {
			out[k++] = (char)c;
		} else if (c < 0x800) {
			out[k++] = (char)(0xc0 | (c >> 6));
			out[k++] = (char)(0x80 | (c & 0x3f));
		} else {
			out[k++] = (char)(0xe0 | (c >> 12));
			out[k++] = (char)(0x80 | ((c >> 6) & 0x3f));
			out[k++] = (char)(0x80 | (c & 0x3f));
		}
	}
	out[k] = 0;
}

static void free_text(text *t)
{
	free(t->chars);
	free(t->el);
	free(t);
}

static int number(const char *s, int *value)
{
	char *end;
	long v;
	if (!isdigit((unsigned char)*s))
		return 0;
	v = strtol(s, &end, 10);
	*value = (int)v;
	return *end == 0;
}

/* one control sequence \cmd\ as an element; 0 when it is malformed */
static int control(const char *cmd, element *e)
{
	int i;
	if (!strcmp(cmd, "rst")) {
		e->kind = RESET;
		return 1;
	}
	if (!strncmp(cmd, "Vce=Speaker=", 12)) {
		for (i = 0; i < NVOICES; i++)
			if (!strcmp(voices[i].mfg, "IBM") && !strcmp(voices[i].name, cmd + 12)) {
				e->kind = VOICE;
				e->value = i;
				return 1;
			}
		return 0;
	}
	if (strlen(cmd) < 5 || cmd[3] != '=' || !number(cmd + 4, &e->value))
		return 0;
	if (!strncmp(cmd, "mrk", 3))
		e->kind = MARK;
	else if (!strncmp(cmd, "pau", 3))
		e->kind = PAUSE;
	else if (!strncmp(cmd, "spd", 3) && e->value > 0)
		e->kind = RATE;
	else if (!strncmp(cmd, "vol", 3))
		e->kind = VOLUME;
	else if (!strncmp(cmd, "pit", 3))
		e->kind = PITCH;
	else
		return 0;
	return 1;
}

static int space(jchar c)
{
	return c == ' ' || c == '\t' || c == '\r' || c == '\n';
}

/* splits the text into words, marks and settings; NULL (and a message) when malformed */
static text *parse(const jchar *s, int n, char *err, int errsize)
{
	text *t = calloc(1, sizeof *t);
	int i = 0, j;
	char cmd[256];
	t->chars = malloc((n + 1) * sizeof(jchar));
	memcpy(t->chars, s, n * sizeof(jchar));
	t->el = malloc((n + 1) * sizeof(element));
	while (i < n) {
		element e;
		if (s[i] == '\\') {
			for (j = i + 1; j < n && s[j] != '\\'; j++)
				;
			utf8(s + i + 1, j - i - 1, cmd, sizeof cmd);
			if (j >= n || !control(cmd, &e)) {
				snprintf(err, errsize, "malformed control sequence \\%s%s at %d",
					cmd, j >= n ? "" : "\\", i);
				free_text(t);
				return NULL;
			}
			e.off = i;
			e.len = j + 1 - i;
			t->el[t->nel++] = e;
			i = j + 1;
		} else if (s[i] == '`') {
			/* `[...] is a phonetic word, `x an engine mark-up: neither is a word */
			if (i + 1 < n && s[i + 1] == '[') {
				for (j = i; j < n && s[j] != ']'; j++)
					;
				i = j + 1;
			} else {
				while (i < n && !space(s[i]))
					i++;
			}
		} else if (space(s[i])) {
			i++;
		} else {
			for (j = i; j < n && !space(s[j]) && s[j] != '\\'; j++)
				;
			e.kind = WORD;
			e.off = i;
			e.len = j - i;
			t->el[t->nel++] = e;
			i = j;
		}
	}
	return t;
}

ENGINE_NATIVES(Java_com_ibm_speech_synthesis_SynthImpl)

JNIEXPORT void JNICALL Java_com_ibm_speech_synthesis_SynthImpl_initialize(JNIEnv *env, jobject self)
{
	inst *in = calloc(1, sizeof *in);
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "cpp_this", "I");
	pthread_mutex_init(&in->m, NULL);
	pthread_cond_init(&in->c, NULL);
	use_voice(in, 0);
	pthread_mutex_lock(&insts_lock);
	insts = realloc(insts, (ninsts + 1) * sizeof *insts);
	insts[ninsts++] = in;
	(*env)->SetIntField(env, self, f, ninsts);
	pthread_mutex_unlock(&insts_lock);
	trace("initialize: instance %d", ninsts);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_synthesis_SynthImpl_coInit(JNIEnv *env, jobject self)
{
	trace("coInit");
}

JNIEXPORT void JNICALL Java_com_ibm_speech_synthesis_SynthImpl_coUninit(JNIEnv *env, jobject self)
{
	trace("coUninit");
}

JNIEXPORT void JNICALL Java_com_ibm_speech_synthesis_SynthImpl_allocate(JNIEnv *env, jobject self)
{
	trace("allocate");
}

JNIEXPORT jobject JNICALL Java_com_ibm_speech_synthesis_SynthImpl_nextMode(JNIEnv *env, jobject self)
{
	inst *in = get(env, self);
	jclass cls;
	jobject mi;
	jbyteArray id;
	jbyte b[4] = { 'V', 'O', 'X', 0 };
	const voice *v;
	if (!in || in->cursor >= NVOICES)
		return NULL;
	b[3] = (jbyte)in->cursor;
	v = &voices[in->cursor++];
	cls = (*env)->FindClass(env, "com/ibm/speech/synthesis/MI");
	mi = (*env)->AllocObject(env, cls);
	id = (*env)->NewByteArray(env, 4);
	(*env)->SetByteArrayRegion(env, id, 0, 4, b);
	(*env)->SetObjectField(env, mi, (*env)->GetFieldID(env, cls, "modeID", "[B"), id);
#define STR(field, value) (*env)->SetObjectField(env, mi, \
		(*env)->GetFieldID(env, cls, field, "Ljava/lang/String;"), new_string(env, value))
	STR("modeName", v->name);
	STR("productName", v->product);
	STR("mfgName", v->mfg);
	STR("language", v->language);
	STR("dialect", v->country);
	STR("country", v->country);
	STR("speaker", v->name);
	STR("style", v->style);
#undef STR
	(*env)->SetIntField(env, mi, (*env)->GetFieldID(env, cls, "age", "I"), v->age);
	(*env)->SetIntField(env, mi, (*env)->GetFieldID(env, cls, "gender", "I"), v->gender);
	trace("nextMode: %s (%s_%s, %s)", v->name, v->language, v->country, v->mfg);
	return mi;
}

JNIEXPORT void JNICALL Java_com_ibm_speech_synthesis_SynthImpl_info(JNIEnv *env, jobject self, jbyteArray id, jobject parms)
{
	int v = voice_of(env, id);
	jclass cls = (*env)->GetObjectClass(env, parms);
	if (v < 0) {
		throw_new(env, "java/lang/IllegalArgumentException", "unknown mode");
		return;
	}
	(*env)->SetFloatField(env, parms, (*env)->GetFieldID(env, cls, "rate", "F"), voices[v].rate);
	(*env)->SetFloatField(env, parms, (*env)->GetFieldID(env, cls, "vol", "F"), voices[v].vol);
	(*env)->SetFloatField(env, parms, (*env)->GetFieldID(env, cls, "pitch", "F"), voices[v].pitch);
	(*env)->SetFloatField(env, parms, (*env)->GetFieldID(env, cls, "range", "F"), voices[v].range);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_synthesis_SynthImpl_select(JNIEnv *env, jobject self, jbyteArray id)
{
	inst *in = get(env, self);
	int v = voice_of(env, id);
	if (!in)
		return;
	if (v < 0) {
		throw_new(env, "java/lang/IllegalArgumentException", "unknown mode");
		return;
	}
	pthread_mutex_lock(&in->m);
	in->selected = v;
	use_voice(in, v);
	pthread_mutex_unlock(&in->m);
	trace("select: %s", voices[v].name);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_synthesis_SynthImpl_requestServiceQueue(JNIEnv *env, jobject self)
{
	inst *in = get(env, self);
	if (!in)
		return;
	pthread_mutex_lock(&in->m);
	in->services++;
	pthread_cond_signal(&in->c);
	pthread_mutex_unlock(&in->m);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_synthesis_SynthImpl_speakLocally(JNIEnv *env, jobject self, jstring s)
{
	inst *in = get(env, self);
	const jchar *chars;
	int n;
	text *t;
	char err[300];
	if (!in)
		return;
	n = (*env)->GetStringLength(env, s);
	chars = (*env)->GetStringChars(env, s, NULL);
	t = parse(chars, n, err, sizeof err);
	(*env)->ReleaseStringChars(env, s, chars);
	if (!t) {
		trace("speakLocally: %s", err);
		throw_new(env, "java/lang/IllegalArgumentException", err);
		return;
	}
	trace("speakLocally: %d words, marks and settings", t->nel);
	pthread_mutex_lock(&in->m);
	if (in->tail)
		in->tail->link = t;
	else
		in->head = t;
	in->tail = t;
	pthread_cond_signal(&in->c);
	pthread_mutex_unlock(&in->m);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_synthesis_SynthImpl_audioPause(JNIEnv *env, jobject self)
{
	inst *in = get(env, self);
	if (!in)
		return;
	trace("audioPause");
	pthread_mutex_lock(&in->m);
	in->paused = 1;
	pthread_mutex_unlock(&in->m);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_synthesis_SynthImpl_audioResume(JNIEnv *env, jobject self)
{
	inst *in = get(env, self);
	if (!in)
		return;
	trace("audioResume");
	pthread_mutex_lock(&in->m);
	in->paused = 0;
	pthread_cond_signal(&in->c);
	pthread_mutex_unlock(&in->m);
}

/* drops the text being voiced, and what is queued behind it, with their marks */
JNIEXPORT void JNICALL Java_com_ibm_speech_synthesis_SynthImpl_audioReset(JNIEnv *env, jobject self)
{
	inst *in = get(env, self);
	if (!in)
		return;
	trace("audioReset");
	pthread_mutex_lock(&in->m);
	while (in->head) {
		text *t = in->head;
		in->head = t->link;
		free_text(t);
	}
	in->tail = NULL;
	in->due = 0;
	pthread_mutex_unlock(&in->m);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_synthesis_SynthImpl_deallocate(JNIEnv *env, jobject self)
{
	inst *in = get(env, self);
	if (!in)
		return;
	trace("deallocate");
	pthread_mutex_lock(&in->m);
	in->dead = 1;
	pthread_cond_signal(&in->c);
	pthread_mutex_unlock(&in->m);
}

/* each word spelled letter by letter in the engine's phonetic symbols, stressed on the whole */
static const char *letters[26] = {
	"@", "b", "k", "d", "E", "f", "g", "h", "I", "J", "k", "l", "m",
	"n", "O", "p", "k", "r", "s", "t", "A", "v", "w", "ks", "j", "z"
};

JNIEXPORT jstring JNICALL Java_com_ibm_speech_synthesis_SynthImpl_phoneme(JNIEnv *env, jobject self, jstring s)
{
	const char *in = (*env)->GetStringUTFChars(env, s, NULL);
	size_t n = strlen(in), k = 0, i;
	char *out = malloc(n * 3 + 8);
	jstring r;
	for (i = 0; i < n; ) {
		if (!isalpha((unsigned char)in[i])) {
			i++;
			continue;
		}
		k += sprintf(out + k, "%s`[.1", k ? " " : "");
		for (; i < n && isalpha((unsigned char)in[i]); i++)
			k += sprintf(out + k, "%s", letters[tolower((unsigned char)in[i]) - 'a']);
		out[k++] = ']';
	}
	out[k] = 0;
	trace("phoneme: \"%s\" -> \"%s\"", in, out);
	(*env)->ReleaseStringUTFChars(env, s, in);
	r = new_string(env, out);
	free(out);
	return r;
}

/*
 * The event loop: serviceQueue() once per requestServiceQueue(), then the text is voiced one
 * element at a time: a word waits for the one before it to be spoken, at the current rate.
 */
JNIEXPORT void JNICALL Java_com_ibm_speech_synthesis_SynthImpl_events(JNIEnv *env, jobject self, jobject cb)
{
	inst *in = get(env, self);
	jclass cls;
	jmethodID service, bookmark, word;
	if (!in)
		return;
	cls = (*env)->GetObjectClass(env, cb);
	service = (*env)->GetMethodID(env, cls, "serviceQueue", "()V");
	bookmark = (*env)->GetMethodID(env, cls, "bookmark", "(I)V");
	word = (*env)->GetMethodID(env, cls, "wordPosition", "(I)V");
	trace("events: loop starts");
	pthread_mutex_lock(&in->m);
	while (!in->dead) {
		text *t = in->head;
		element e;
		long long now;
		char w[1024];
		if (in->services > 0) {
			in->services--;
			pthread_mutex_unlock(&in->m);
			(*env)->CallVoidMethod(env, cb, service);
			check_callback(env);
			pthread_mutex_lock(&in->m);
			continue;
		}
		if (t && t->next >= t->nel) {
			in->head = t->link;
			if (!in->head)
				in->tail = NULL;
			free_text(t);
			continue;
		}
		if (!t || in->paused) {
			pthread_cond_wait(&in->c, &in->m);
			continue;
		}
		now = now_ms();
		if (now < in->due) {
			wait_until(&in->c, &in->m, in->due);
			continue;
		}
		e = t->el[t->next++];
		switch (e.kind) {
		case WORD:
			utf8(t->chars + e.off, e.len, w, sizeof w);
			sound("%s says \"%s\" (rate %d, volume %d, pitch %d)",
				voices[in->voice].name, w, in->rate, in->vol, in->pitch);
			in->due = now + 60000 / in->rate;
			pthread_mutex_unlock(&in->m);
			(*env)->CallVoidMethod(env, cb, word, e.off);
			check_callback(env);
			pthread_mutex_lock(&in->m);
			break;
		case MARK:
			trace("mark %d", e.value);
			pthread_mutex_unlock(&in->m);
			(*env)->CallVoidMethod(env, cb, bookmark, e.value);
			check_callback(env);
			pthread_mutex_lock(&in->m);
			break;
		case PAUSE:
			in->due = now + e.value;
			break;
		case RESET:
			use_voice(in, in->selected);
			break;
		case VOICE:
			use_voice(in, e.value);
			trace("voice %s", voices[e.value].name);
			break;
		case RATE:
			in->rate = e.value;
			trace("rate %d", e.value);
			break;
		case VOLUME:
			in->vol = e.value;
			trace("volume %d", e.value);
			break;
		case PITCH:
			in->pitch = e.value;
			trace("pitch %d", e.value);
			break;
		}
	}
	pthread_mutex_unlock(&in->m);
	trace("events: loop ends");
}
