/*
 * Stand-in for the native speech recognition engine behind com.ibm.speech.recognition.RecoImpl
 * (libibmreco.so), which cannot be had. It has a built-in registry of tasks, users and
 * enrollments, runs each instance's event loop in events(), and "hears" its audio as text:
 * the bytes from the audio host (AudioServer's protocol, or a URL read through AudJava), one
 * utterance per line. An utterance is matched against the enabled grammars (the FSG files
 * vtbnfcjs.c compiles) and vocabularies, else dictated to an enabled topic, else rejected, and
 * reported through the callbacks. It also holds AudJava's natives, which write to its trace.
 */
#define ENGINE_NAME "ibmreco"
#include "common.h"
#include "bnf.h"
#include <ctype.h>
#include <netdb.h>
#include <strings.h>
#include <sys/socket.h>
#include <unistd.h>

/* ---------------------------------------------------------------- registry */

static const char *tasks[][3] = {	/* task, language, description */
	{ "EN_US_OFFICE", "EN_US", "US English office" },
	{ "EN_US_GENERAL", "EN_US", "US English general" },
	{ "EN_UK_GENERAL", "EN_UK", "UK English general" },
	{ "GR_GR_GENERAL", "GR_GR", "German general" },
};
static const char *users[][3] = {	/* user id, user, description */
	{ "U1", "alice", "Alice" },
	{ "U2", "bob", "Bob" },
};
static const char *enrollments[][4] = {	/* user id, enroll id, language, description */
	{ "U1", "E1", "EN_US", "at the desk" },
	{ "U1", "E2", "EN_UK", "in London" },
	{ "U2", "E3", "EN_US", "office" },
	{ "U2", "E4", "FR_FR", "bureau" },
	{ "U2", "E5", "GR_GR", "Buero" },
};
static const char *defaults[3] = { "U1", "E1", "EN_US_GENERAL" };	/* user, enrollment, task */
#define COUNT(a) ((int)(sizeof a / sizeof a[0]))

/* ---------------------------------------------------------------- instances */

enum { GRAMMAR, VOCAB, TOPIC };

/* a grammar, vocabulary or dictation topic the engine knows by name */
typedef struct entry {
	char *name;
	int kind, enabled;
	bnf *g;
	char **phrase;		/* a vocabulary's phrases, or the words a topic does not hear */
	int nphrase;
	struct entry *link;
} entry;

enum { FOCUS, AUDIO, DECODER };

/* a callback that a call from Java asked for */
typedef struct request {
	int kind, flag;
	struct request *link;
} request;

typedef struct inst {
	jweak self;
	struct inst *link;
	pthread_mutex_t m;
	pthread_cond_t c;
	int dead, mic, decoder, focus, save_audio;
	char *audio_host;
	int audio_started;
	char *heard;		/* all the audio read, as text */
	size_t nheard, pos;
	entry *entries;
	request *req, *req_tail;
	long long start;
	struct said {		/* each word dictated; its tag is its place here, from 1 */
		char *word, *alts;
		int saved;
	} *said;
	int nsaid;
} inst;

static inst *insts;
static pthread_mutex_t insts_lock = PTHREAD_MUTEX_INITIALIZER;

static inst *get(JNIEnv *env, jobject self)
{
	inst *in;
	pthread_mutex_lock(&insts_lock);
	for (in = insts; in; in = in->link)
		if ((*env)->IsSameObject(env, in->self, self))
			break;
	pthread_mutex_unlock(&insts_lock);
	if (!in)
		throw_new(env, "java/lang/IllegalStateException", "no engine instance");
	return in;
}

static char *jstr(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;
	if (!s)
		return NULL;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static entry *find(inst *in, const char *name)
{
	entry *e;
	for (e = in->entries; e; e = e->link)
		if (!strcmp(e->name, name))
			return e;
	return NULL;
}

static void drop(inst *in, const char *name)
{
	entry **p, *e;
	int i;
	for (p = &in->entries; (e = *p); p = &e->link)
		if (!strcmp(e->name, name)) {
			*p = e->link;
			bnf_free(e->g);
			for (i = 0; i < e->nphrase; i++)
				free(e->phrase[i]);
			free(e->phrase);
			free(e->name);
			free(e);
			return;
		}
}

/* a new entry, replacing one of the same name; the list keeps the order of definition */
static entry *define(inst *in, const char *name, int kind)
{
	entry *e = calloc(1, sizeof *e), **p;
	drop(in, name);
	e->name = strdup(name);
	e->kind = kind;
	for (p = &in->entries; *p; p = &(*p)->link)
		;
	*p = e;
	return e;
}

static void post(inst *in, int kind, int flag)
{
	request *r = calloc(1, sizeof *r);
	r->kind = kind;
	r->flag = flag;
	pthread_mutex_lock(&in->m);
	if (in->req_tail)
		in->req_tail->link = r;
	else
		in->req = r;
	in->req_tail = r;
	pthread_cond_signal(&in->c);
	pthread_mutex_unlock(&in->m);
}

static void add_word(entry *e, const char *w)
{
	e->phrase = realloc(e->phrase, (e->nphrase + 1) * sizeof *e->phrase);
	e->phrase[e->nphrase++] = strdup(w);
}

static int has_word(entry *e, const char *w)
{
	int i;
	for (i = 0; i < e->nphrase; i++)
		if (!strcasecmp(e->phrase[i], w))
			return i + 1;
	return 0;
}

static void remove_word(entry *e, const char *w)
{
	int i = has_word(e, w);
	if (i) {
		free(e->phrase[i - 1]);
		e->phrase[i - 1] = e->phrase[--e->nphrase];
	}
}

/* ---------------------------------------------------------------- audio */

static void heard(inst *in, const char *buf, size_t n)
{
	pthread_mutex_lock(&in->m);
	in->heard = realloc(in->heard, in->nheard + n + 1);
	memcpy(in->heard + in->nheard, buf, n);
	in->nheard += n;
	in->heard[in->nheard] = 0;
	pthread_mutex_unlock(&in->m);
}

static int read_full(int fd, void *buf, size_t n)
{
	size_t got = 0;
	while (got < n) {
		ssize_t r = read(fd, (char *)buf + got, n - got);
		if (r <= 0)
			return 0;
		got += r;
	}
	return 1;
}

static void put_int(unsigned char *p, unsigned v)
{
	p[0] = v >> 24;
	p[1] = v >> 16;
	p[2] = v >> 8;
	p[3] = v;
}

static unsigned get_int(const unsigned char *p)
{
	return (unsigned)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

/* AudioServer's protocol: RECORD_START, then RECORD_DATA until RECORD_STOP or end of stream */
static int read_audnet(inst *in, const char *hostport)
{
	char host[256], *colon;
	struct addrinfo hints, *ai;
	unsigned char hdr[8];
	int fd, ok = 0;
	snprintf(host, sizeof host, "%s", hostport);
	if (!(colon = strrchr(host, ':')))
		return 0;
	*colon = 0;
	memset(&hints, 0, sizeof hints);
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, colon + 1, &hints, &ai))
		return 0;
	fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
	if (fd >= 0 && !connect(fd, ai->ai_addr, ai->ai_addrlen)) {
		trace("audio: connected to %s", hostport);
		put_int(hdr, 8);
		put_int(hdr + 4, 1);
		ok = write(fd, hdr, 8) == 8;
		while (ok && read_full(fd, hdr, 8)) {
			unsigned len = get_int(hdr), type = get_int(hdr + 4);
			char *data;
			if (type == 2 || len < 8)
				break;
			data = malloc(len - 8);
			if (!read_full(fd, data, len - 8)) {
				free(data);
				break;
			}
			if (type == 4)
				heard(in, data, len - 8);
			free(data);
		}
		trace("audio: %lu bytes", (unsigned long)in->nheard);
	}
	if (fd >= 0)
		close(fd);
	freeaddrinfo(ai);
	return ok;
}

/* AudJava: create, connect to the URL, then getPCM until -1, taking the bytes of its buf */
static int read_audjava(JNIEnv *env, inst *in, const char *url)
{
	jclass cls = (*env)->FindClass(env, "com/ibm/speech/recognition/AudJava");
	jobject a = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	jmethodID pcm = (*env)->GetMethodID(env, cls, "getPCM", "()I");
	jfieldID buf = (*env)->GetFieldID(env, cls, "buf", "[B");
	jfieldID is = (*env)->GetFieldID(env, cls, "is", "Ljava/io/InputStream;");
	jbyte data[65536];
	jint n;
	(*env)->CallVoidMethod(env, a, (*env)->GetMethodID(env, cls, "create", "(Ljava/lang/String;)V"),
		new_string(env, in->audio_host));
	(*env)->CallVoidMethod(env, a, (*env)->GetMethodID(env, cls, "connect",
		"(Ljava/lang/String;Ljava/lang/String;)V"), new_string(env, url), new_string(env, ""));
	if ((*env)->ExceptionCheck(env) || !(*env)->GetObjectField(env, a, is))
		return 0;
	while ((n = (*env)->CallIntMethod(env, a, pcm)) >= 0 && !(*env)->ExceptionCheck(env)) {
		jbyteArray b = (*env)->GetObjectField(env, a, buf);
		if (n > (jint)sizeof data)
			n = sizeof data;
		(*env)->GetByteArrayRegion(env, b, 0, n, data);
		heard(in, (char *)data, n);
		(*env)->DeleteLocalRef(env, b);
	}
	trace("audio: %lu bytes from %s", (unsigned long)in->nheard, url);
	return 1;
}

/* reads the audio host named by audioHost: wav;<dll>;;<address> */
static void read_audio(JNIEnv *env, inst *in)
{
	const char *host = in->audio_host, *addr;
	int ok = 0;
	if (!host)
		return;
	addr = strstr(host, ";;");
	if (addr && strstr(host, "audnet.dll"))
		ok = read_audnet(in, addr + 2);
	else if (addr && strstr(host, "audjava.dll"))
		ok = read_audjava(env, in, addr + 2);
	if (!ok) {
		char msg[512];
		snprintf(msg, sizeof msg, "cannot read audio from %s", host);
		trace("audio: %s", msg);
		throw_new(env, "java/io/IOException", msg);
	}
}

/* ---------------------------------------------------------------- matching */

typedef struct cont {
	bnode *n;
	int from, repeat;
	struct cont *next;
} cont;

typedef struct {
	bnf *g;
	char **w;
	int nw;
	const char **out;	/* the grammar's spelling of each word matched */
} matcher;

static int m_node(matcher *mt, bnode *n, int at, cont *k);
static int m_inner(matcher *mt, bnode *n, int at, cont *k);

static int m_cont(matcher *mt, int at, cont *k)
{
	cont again;
	if (!k)
		return at == mt->nw;
	if (!k->repeat)
		return m_node(mt, k->n, at, k->next);
	if (m_cont(mt, at, k->next))
		return 1;
	if (at == k->from)	/* a repeat that matched no word is not tried again */
		return 0;
	again = *k;
	again.from = at;
	return m_inner(mt, k->n, at, &again);
}

static int m_node(matcher *mt, bnode *n, int at, cont *k)
{
	cont rep;
	switch (n->quant) {
	case '?':
		return m_inner(mt, n, at, k) || m_cont(mt, at, k);
	case '*':
		if (m_cont(mt, at, k))
			return 1;
		/* fall through */
	case '+':
		rep.n = n;
		rep.from = at;
		rep.repeat = 1;
		rep.next = k;
		return m_inner(mt, n, at, &rep);
	default:
		return m_inner(mt, n, at, k);
	}
}

static int m_inner(matcher *mt, bnode *n, int at, cont *k)
{
	brule *r;
	int i;
	switch (n->kind) {
	case B_TOKEN:
		if (at < mt->nw && !strcasecmp(mt->w[at], n->text)) {
			mt->out[at] = n->text;
			return m_cont(mt, at + 1, k);
		}
		return 0;
	case B_EMPTY:
		return m_cont(mt, at, k);
	case B_REF:
		r = bnf_find(mt->g, n->text);
		return r && m_node(mt, r->body, at, k);
	case B_SEQ:
		if (n->nkid == 0)
			return m_cont(mt, at, k);
		{
			cont chain[n->nkid];
			for (i = n->nkid - 1; i > 0; i--) {
				chain[i].n = n->kid[i];
				chain[i].repeat = 0;
				chain[i].next = k;
				k = &chain[i];
			}
			return m_node(mt, n->kid[0], at, k);
		}
	default:
		for (i = 0; i < n->nkid; i++)
			if (m_node(mt, n->kid[i], at, k))
				return 1;
		return 0;
	}
}

/* the words of an utterance, each the best of its alternatives best|alt|alt */
static int split(char *line, char **w, char **alts, int max)
{
	int n = 0;
	char *save, *t;
	for (t = strtok_r(line, " \t\r", &save); t && n < max; t = strtok_r(NULL, " \t\r", &save)) {
		char *bar = strchr(t, '|');
		if (bar)
			*bar++ = 0;
		if (alts)
			alts[n] = bar;
		w[n++] = t;
	}
	return n;
}

/* the text the grammar matches for the words, or NULL */
static char *match_grammar(entry *e, char **w, int nw)
{
	matcher mt;
	brule *start = e->g->nstart ? bnf_find(e->g, e->g->start[0]) : NULL;
	char *text;
	int i;
	if (!start || nw == 0)
		return NULL;
	mt.g = e->g;
	mt.w = w;
	mt.nw = nw;
	mt.out = calloc(nw, sizeof *mt.out);
	if (!m_node(&mt, start->body, 0, NULL)) {
		free(mt.out);
		return NULL;
	}
	text = calloc(1, 1);
	for (i = 0; i < nw; i++) {
		text = realloc(text, strlen(text) + strlen(mt.out[i]) + 2);
		if (i)
			strcat(text, " ");
		strcat(text, mt.out[i]);
	}
	free(mt.out);
	return text;
}

/* the phrase of the vocabulary that the words say, or NULL */
static char *match_vocab(entry *e, char **w, int nw)
{
	int i, j, n, same;
	for (i = 0; i < e->nphrase; i++) {
		char *copy = strdup(e->phrase[i]), *p[256];
		n = split(copy, p, NULL, 256);
		same = n == nw && n > 0;
		for (j = 0; same && j < n; j++)
			same = !strcasecmp(p[j], w[j]);
		free(copy);
		if (same)
			return strdup(e->phrase[i]);
	}
	return NULL;
}

/* ---------------------------------------------------------------- dictation */

#define WORD_CAPITALIZE 0x1
#define WORD_JOINPREVIOUS 0x2
#define WORD_JOINNEXT 0x4
#define WORD_DIGIT 0x8

typedef struct {
	char *word;
	int tag, flags, start, end;
} token;

static int word_flags(const char *w, const char *before)
{
	const char *p;
	int f = 0;
	for (p = w; isdigit((unsigned char)*p); p++)
		;
	if (!*p)
		f |= WORD_DIGIT;
	if (*w == '\'')
		f |= WORD_JOINPREVIOUS;
	if (!strcmp(w, "-"))
		f |= WORD_JOINPREVIOUS | WORD_JOINNEXT;
	if (before && (!strcasecmp(before, "period") || !strcasecmp(before, "question-mark")))
		f |= WORD_CAPITALIZE;
	return f;
}

/* the words the topic hears, as tokens with new tags and times (called with in->m held) */
static int dictate(inst *in, entry *topic, char **w, char **alts, int nw, token *tok)
{
	int i, n = 0, t0 = (int)(now_ms() - in->start);
	for (i = 0; i < nw; i++) {
		struct said *s;
		if (has_word(topic, w[i]))
			continue;
		in->said = realloc(in->said, (in->nsaid + 1) * sizeof *in->said);
		s = &in->said[in->nsaid++];
		s->word = strdup(w[i]);
		s->alts = alts[i] ? strdup(alts[i]) : NULL;
		s->saved = in->save_audio;
		tok[n].word = w[i];
		tok[n].tag = in->nsaid;
		tok[n].flags = word_flags(w[i], n ? tok[n - 1].word : NULL);
		tok[n].start = t0 + 300 * n + 1;
		tok[n].end = tok[n].start + 280;
		n++;
	}
	return n;
}

static jobject new_token(JNIEnv *env, const char *word, int tag, int flags, int start, int end)
{
	jclass cls = (*env)->FindClass(env, "com/ibm/speech/recognition/IBMResultToken");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;IIII)V");
	jobject t = (*env)->NewObject(env, cls, init, new_string(env, word), tag, flags, start, end);
	(*env)->DeleteLocalRef(env, cls);
	return t;
}

/* ---------------------------------------------------------------- the loop */

typedef struct {
	JNIEnv *env;
	jobject cb;
	jmethodID audio, volume, speech, decoder, focus, text, phrase, word, firm, infirm, completed, error;
} callbacks;

static void call(callbacks *c, jmethodID m, ...)
{
	va_list ap;
	va_start(ap, m);
	(*c->env)->CallVoidMethodV(c->env, c->cb, m, ap);
	va_end(ap);
	check_callback(c->env);
}

static void call_name(callbacks *c, jmethodID m, const char *name, int flag)
{
	jstring s = new_string(c->env, name);
	call(c, m, s, (jboolean)flag);
	(*c->env)->DeleteLocalRef(c->env, s);
}

static void call_names(callbacks *c, jmethodID m, const char *name, const char *text)
{
	jstring s = new_string(c->env, name), t = new_string(c->env, text);
	call(c, m, s, t);
	(*c->env)->DeleteLocalRef(c->env, s);
	(*c->env)->DeleteLocalRef(c->env, t);
}

/* one utterance: what it matches, reported through the callbacks (called with in->m held) */
static void utterance(inst *in, callbacks *c, char *line)
{
	char *w[256], *alts[256], *words = strdup(line), *text = NULL, *name = NULL, *reject = NULL;
	int nw = split(words, w, alts, 256), level = 0, ntok = 0, i;
	token tok[256];
	entry *e, *topic = NULL;
	for (i = 0; line[i]; i++)
		level += (unsigned char)line[i];
	level = i ? level / i * 10 / 255 : 0;
	for (e = in->entries; e && !text; e = e->link) {
		if (!e->enabled)
			continue;
		if (e->kind == TOPIC) {
			topic = topic ? topic : e;
			continue;
		}
		reject = reject ? reject : e->name;
		text = e->kind == GRAMMAR ? match_grammar(e, w, nw) : match_vocab(e, w, nw);
		if (text)
			name = strdup(e->name);
	}
	if (!text && topic && (ntok = dictate(in, topic, w, alts, nw, tok))) {
		name = strdup(topic->name);
		text = calloc(1, strlen(line) + 1);
		for (i = 0; i < ntok; i++)
			strcat(strcat(text, i ? " " : ""), tok[i].word);
	}
	reject = reject && !text ? strdup(reject) : NULL;
	pthread_mutex_unlock(&in->m);

	trace("heard \"%s\"", line);
	call(c, c->speech, (jboolean)1);
	call(c, c->volume, (jint)level);
	if (ntok) {
		JNIEnv *env = c->env;
		jclass cls = (*env)->FindClass(env, "com/ibm/speech/recognition/IBMResultToken");
		jobjectArray a = (*env)->NewObjectArray(env, ntok, cls, NULL);
		jstring n = new_string(env, name);
		for (i = 0; i < ntok; i++)
			(*env)->SetObjectArrayElement(env, a, i, new_token(env, tok[i].word, tok[i].tag,
				tok[i].flags, tok[i].start, tok[i].end));
		trace("%s dictates \"%s\"", name, text);
		call_names(c, c->infirm, name, text);
		call(c, c->text, n);
		call(c, c->firm, n, a);
		call(c, c->text, n);
		call(c, c->completed);
		(*env)->DeleteLocalRef(env, a);
		(*env)->DeleteLocalRef(env, n);
	} else if (text) {
		trace("%s matches \"%s\"", name, text);
		call_names(c, c->word, name, text);
		call_name(c, c->phrase, name, 1);
	} else if (reject) {
		trace("rejected by %s", reject);
		call_name(c, c->phrase, reject, 0);
	}
	call(c, c->speech, (jboolean)0);
	free(text);
	free(name);
	free(reject);
	free(words);
	pthread_mutex_lock(&in->m);
}

/* the next line heard, or NULL when no whole line is left */
static char *next_line(inst *in)
{
	char *start, *nl;
	while (in->pos < in->nheard) {
		start = in->heard + in->pos;
		nl = memchr(start, '\n', in->nheard - in->pos);
		if (!nl && in->audio_started != 2)
			return NULL;
		if (!nl)
			nl = in->heard + in->nheard;
		in->pos = nl - in->heard + (nl < in->heard + in->nheard);
		*nl = 0;
		while (*start == ' ' || *start == '\r')
			start++;
		if (*start)
			return start;
	}
	return NULL;
}

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_RecoImpl_events(JNIEnv *env, jobject self, jobject cb)
{
	inst *in = get(env, self);
	jclass cls;
	callbacks c;
	if (!in)
		return;
	cls = (*env)->GetObjectClass(env, cb);
	c.env = env;
	c.cb = cb;
	c.audio = (*env)->GetMethodID(env, cls, "audio", "(Z)V");
	c.volume = (*env)->GetMethodID(env, cls, "volume", "(I)V");
	c.speech = (*env)->GetMethodID(env, cls, "speech", "(Z)V");
	c.decoder = (*env)->GetMethodID(env, cls, "decoder", "(Z)V");
	c.focus = (*env)->GetMethodID(env, cls, "focus", "(Z)V");
	c.text = (*env)->GetMethodID(env, cls, "text", "(Ljava/lang/String;)V");
	c.phrase = (*env)->GetMethodID(env, cls, "phrase", "(Ljava/lang/String;Z)V");
	c.word = (*env)->GetMethodID(env, cls, "word", "(Ljava/lang/String;Ljava/lang/String;)V");
	c.firm = (*env)->GetMethodID(env, cls, "firm",
		"(Ljava/lang/String;[Lcom/ibm/speech/recognition/IBMResultToken;)V");
	c.infirm = (*env)->GetMethodID(env, cls, "infirm", "(Ljava/lang/String;Ljava/lang/String;)V");
	c.completed = (*env)->GetMethodID(env, cls, "completed", "()V");
	c.error = (*env)->GetMethodID(env, cls, "error", "(Ljava/lang/Throwable;)V");
	trace("events: loop starts");
	pthread_mutex_lock(&in->m);
	while (!in->dead) {
		request *r = in->req;
		char *line;
		if (r) {
			if (!(in->req = r->link))
				in->req_tail = NULL;
			if (r->kind == FOCUS)
				in->focus = r->flag;
			else if (r->kind == AUDIO)
				in->mic = r->flag;
			else
				in->decoder = r->flag;
			pthread_mutex_unlock(&in->m);
			call(&c, r->kind == FOCUS ? c.focus : r->kind == AUDIO ? c.audio : c.decoder,
				(jboolean)r->flag);
			free(r);
			pthread_mutex_lock(&in->m);
			continue;
		}
		if (in->mic && !in->audio_started) {
			in->audio_started = 1;
			pthread_mutex_unlock(&in->m);
			read_audio(env, in);
			if ((*env)->ExceptionCheck(env)) {
				jthrowable t = (*env)->ExceptionOccurred(env);
				(*env)->ExceptionClear(env);
				call(&c, c.error, t);
			}
			pthread_mutex_lock(&in->m);
			in->audio_started = 2;
			continue;
		}
		if (in->mic && in->decoder && in->focus && (line = next_line(in))) {
			utterance(in, &c, line);
			continue;
		}
		pthread_cond_wait(&in->c, &in->m);
	}
	pthread_mutex_unlock(&in->m);
	trace("events: loop ends");
}

/* ---------------------------------------------------------------- natives */

ENGINE_NATIVES(Java_com_ibm_speech_recognition_RecoImpl)

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_RecoImpl_initialize(JNIEnv *env, jobject self)
{
	inst *in = calloc(1, sizeof *in);
	in->self = (*env)->NewWeakGlobalRef(env, self);
	pthread_mutex_init(&in->m, NULL);
	pthread_cond_init(&in->c, NULL);
	in->start = now_ms();
	pthread_mutex_lock(&insts_lock);
	in->link = insts;
	insts = in;
	pthread_mutex_unlock(&insts_lock);
	trace("initialize");
}

JNIEXPORT jboolean JNICALL Java_com_ibm_speech_recognition_RecoImpl_VV98(JNIEnv *env, jobject self)
{
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_RecoImpl_connect(JNIEnv *env, jobject self, jstring user, jstring enroll, jstring task)
{
	char *u = jstr(env, user), *e = jstr(env, enroll), *t = jstr(env, task);
	if (u)
		trace("connected: user %s, enrollment %s, task %s", u, e, t);
	else
		trace("connected for queries");
	free(u);
	free(e);
	free(t);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_RecoImpl_deallocate(JNIEnv *env, jobject self)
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

#define POST(method, kind, flag) \
	JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_RecoImpl_##method(JNIEnv *env, jobject self) \
	{ \
		inst *in = get(env, self); \
		trace(#method); \
		if (in) \
			post(in, kind, flag); \
	}
POST(requestFocus, FOCUS, 1)
POST(releaseFocus, FOCUS, 0)
POST(micOn, AUDIO, 1)
POST(micOff, AUDIO, 0)
POST(decoderOn, DECODER, 1)
POST(decoderOff, DECODER, 0)

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_RecoImpl_audioHost(JNIEnv *env, jobject self, jstring host)
{
	inst *in = get(env, self);
	if (!in)
		return;
	free(in->audio_host);
	in->audio_host = jstr(env, host);
	trace("audioHost %s", in->audio_host);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_RecoImpl_audioSource(JNIEnv *env, jobject self, jstring source)
{
	char *s = jstr(env, source);
	trace("audioSource %s", s);
	free(s);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_RecoImpl_forceFinalize(JNIEnv *env, jobject self, jboolean flag)
{
	trace("forceFinalize %d", flag);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_RecoImpl_saveAudio(JNIEnv *env, jobject self, jboolean flag)
{
	inst *in = get(env, self);
	if (!in)
		return;
	pthread_mutex_lock(&in->m);
	in->save_audio = flag;
	pthread_mutex_unlock(&in->m);
	trace("saveAudio %d", flag);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_RecoImpl_defineGrammar(JNIEnv *env, jobject self, jstring name, jstring path, jboolean activate)
{
	inst *in = get(env, self);
	char *n = jstr(env, name), *p = jstr(env, path), *text, err[200];
	bnf *g = NULL;
	if (!in)
		return;
	if (!(text = bnf_read_file(p)))
		snprintf(err, sizeof err, "cannot read %s", p);
	else if ((g = bnf_parse(text, err, sizeof err)) && !g->nstart) {
		snprintf(err, sizeof err, "no start rule");
		bnf_free(g);
		g = NULL;
	}
	if (g) {
		entry *e;
		pthread_mutex_lock(&in->m);
		e = define(in, n, GRAMMAR);
		e->g = g;
		e->enabled = activate;
		pthread_mutex_unlock(&in->m);
		trace("defineGrammar %s from %s%s", n, p, activate ? ", enabled" : "");
	} else {
		char msg[512];
		snprintf(msg, sizeof msg, "grammar %s: %s", n, err);
		trace("defineGrammar: %s", msg);
		throw_new(env, "javax/speech/recognition/GrammarException", msg);
	}
	free(text);
	free(n);
	free(p);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_RecoImpl_undefine(JNIEnv *env, jobject self, jstring name)
{
	inst *in = get(env, self);
	char *n = jstr(env, name);
	if (in) {
		pthread_mutex_lock(&in->m);
		drop(in, n);
		pthread_mutex_unlock(&in->m);
		trace("undefine %s", n);
	}
	free(n);
}

/* enables or disables a grammar or vocabulary; any other name is a dictation topic */
static void enable(JNIEnv *env, jobject self, jstring name, int on)
{
	inst *in = get(env, self);
	char *n = jstr(env, name);
	if (in) {
		entry *e;
		pthread_mutex_lock(&in->m);
		if (!(e = find(in, n)))
			e = define(in, n, TOPIC);
		e->enabled = on;
		pthread_cond_signal(&in->c);
		pthread_mutex_unlock(&in->m);
		trace("%s %s", on ? "enable" : "disable", n);
	}
	free(n);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_RecoImpl_enable(JNIEnv *env, jobject self, jstring name)
{
	enable(env, self, name, 1);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_RecoImpl_disable(JNIEnv *env, jobject self, jstring name)
{
	enable(env, self, name, 0);
}

JNIEXPORT jstring JNICALL Java_com_ibm_speech_recognition_RecoImpl_tempFile(JNIEnv *env, jobject self, jstring suffix)
{
	static int serial;
	char path[512], *s = jstr(env, suffix);
	const char *dir = getenv("TMPDIR");
	pthread_mutex_lock(&insts_lock);
	snprintf(path, sizeof path, "%s/ibmreco%d_%d.%s", dir ? dir : "/tmp", (int)getpid(), ++serial, s);
	pthread_mutex_unlock(&insts_lock);
	free(s);
	return new_string(env, path);
}

JNIEXPORT jint JNICALL Java_com_ibm_speech_recognition_RecoImpl_engineTimeMillis(JNIEnv *env, jobject self)
{
	inst *in = get(env, self);
	return in ? (jint)(now_ms() - in->start) : 0;
}

/* the spoken forms of punctuation and commands, and what is written for them */
static const struct {
	const char *spoken, *written;
	int preceding, trailing, command, capitalization;
} dm[] = {
	{ "period", ".", 0, 1, 0, 0 },
	{ "comma", ",", 0, 1, 0, 0 },
	{ "question-mark", "?", 0, 1, 0, 0 },
	{ "open-quote", "\"", 1, 0, 0, 0 },
	{ "new-line", "\n", 0, 0, 1, 0 },
	{ "all-caps", "", 0, 0, 1, 2 },
};

JNIEXPORT jobjectArray JNICALL Java_com_ibm_speech_recognition_RecoImpl_getDM(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->FindClass(env, "com/ibm/speech/recognition/DM");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>",
		"(Ljava/lang/String;Ljava/lang/String;ZZZI)V");
	jobjectArray a = (*env)->NewObjectArray(env, COUNT(dm), cls, NULL);
	int i;
	for (i = 0; i < COUNT(dm); i++)
		(*env)->SetObjectArrayElement(env, a, i, (*env)->NewObject(env, cls, init,
			new_string(env, dm[i].spoken), new_string(env, dm[i].written),
			(jboolean)dm[i].preceding, (jboolean)dm[i].trailing, (jboolean)dm[i].command,
			(jint)dm[i].capitalization));
	return a;
}

/* ---------------------------------------------------------------- registry queries */

static jobject object(JNIEnv *env, const char *cls_name, const char **fields, const char **values, int n)
{
	jclass cls = (*env)->FindClass(env, cls_name);
	jobject o = (*env)->AllocObject(env, cls);
	int i;
	for (i = 0; i < n; i++)
		(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, cls, fields[i], "Ljava/lang/String;"),
			new_string(env, values[i]));
	return o;
}

JNIEXPORT jobject JNICALL Java_com_ibm_speech_recognition_RecoImpl_queryDefault(JNIEnv *env, jobject self)
{
	const char *fields[] = { "userId", "enrollId", "task" };
	return object(env, "com/ibm/speech/recognition/IBMEngineCentral$Default", fields, defaults, 3);
}

JNIEXPORT jobjectArray JNICALL Java_com_ibm_speech_recognition_RecoImpl_queryTasks(JNIEnv *env, jobject self)
{
	const char *fields[] = { "task", "language", "description" };
	jclass cls = (*env)->FindClass(env, "com/ibm/speech/recognition/IBMEngineCentral$Task");
	jobjectArray a = (*env)->NewObjectArray(env, COUNT(tasks), cls, NULL);
	int i;
	for (i = 0; i < COUNT(tasks); i++)
		(*env)->SetObjectArrayElement(env, a, i,
			object(env, "com/ibm/speech/recognition/IBMEngineCentral$Task", fields, tasks[i], 3));
	return a;
}

JNIEXPORT jobjectArray JNICALL Java_com_ibm_speech_recognition_RecoImpl_queryUsers(JNIEnv *env, jobject self)
{
	const char *fields[] = { "userId", "user", "description" };
	jclass cls = (*env)->FindClass(env, "com/ibm/speech/recognition/IBMEngineCentral$User");
	jobjectArray a = (*env)->NewObjectArray(env, COUNT(users), cls, NULL);
	int i;
	for (i = 0; i < COUNT(users); i++)
		(*env)->SetObjectArrayElement(env, a, i,
			object(env, "com/ibm/speech/recognition/IBMEngineCentral$User", fields, users[i], 3));
	return a;
}

JNIEXPORT jobjectArray JNICALL Java_com_ibm_speech_recognition_RecoImpl_queryEnrollIds(JNIEnv *env, jobject self, jstring user)
{
	const char *fields[] = { "enrollId", "language", "description" };
	const char *cname = "com/ibm/speech/recognition/IBMEngineCentral$EnrollId";
	char *u = jstr(env, user);
	int i, n = 0;
	jobjectArray a;
	for (i = 0; i < COUNT(enrollments); i++)
		n += u && !strcmp(enrollments[i][0], u);
	a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, cname), NULL);
	for (i = 0, n = 0; i < COUNT(enrollments); i++)
		if (u && !strcmp(enrollments[i][0], u))
			(*env)->SetObjectArrayElement(env, a, n++, object(env, cname, fields, enrollments[i] + 1, 3));
	free(u);
	return a;
}

/* ---------------------------------------------------------------- vocabularies and dictation */

static char **strings(JNIEnv *env, jobjectArray a, int *n)
{
	char **s;
	int i;
	*n = a ? (*env)->GetArrayLength(env, a) : 0;
	s = calloc(*n + 1, sizeof *s);
	for (i = 0; i < *n; i++)
		s[i] = jstr(env, (*env)->GetObjectArrayElement(env, a, i));
	return s;
}

static void free_strings(char **s, int n)
{
	int i;
	for (i = 0; i < n; i++)
		free(s[i]);
	free(s);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_RecoImpl_defineVocab(JNIEnv *env, jobject self, jstring name, jobjectArray phrases)
{
	inst *in = get(env, self);
	char *n = jstr(env, name), **p;
	int np, i;
	if (!in)
		return;
	p = strings(env, phrases, &np);
	if (np == 0) {
		trace("defineVocab %s: no phrases", n);
		throw_new(env, "javax/speech/recognition/GrammarException", "empty vocabulary");
	} else {
		entry *e;
		pthread_mutex_lock(&in->m);
		e = define(in, n, VOCAB);
		for (i = 0; i < np; i++)
			if (p[i] && *p[i])
				add_word(e, p[i]);
		pthread_mutex_unlock(&in->m);
		trace("defineVocab %s: %d phrases", n, np);
	}
	free_strings(p, np);
	free(n);
}

/* the topic a word list is for; a topic not enabled yet is defined disabled */
static entry *topic(inst *in, const char *name)
{
	entry *e = find(in, name);
	return e ? (e->kind == TOPIC ? e : NULL) : define(in, name, TOPIC);
}

static void vocab_words(JNIEnv *env, jobject self, jstring name, jobjectArray words, int add)
{
	inst *in = get(env, self);
	char *n = jstr(env, name), **w;
	int nw, i;
	entry *e;
	if (!in)
		return;
	w = strings(env, words, &nw);
	pthread_mutex_lock(&in->m);
	if ((e = topic(in, n)))
		for (i = 0; i < nw; i++) {
			if (add)
				remove_word(e, w[i]);
			else if (!has_word(e, w[i]))
				add_word(e, w[i]);
			trace("%s: %s %s", n, add ? "hears" : "does not hear", w[i]);
		}
	pthread_mutex_unlock(&in->m);
	free_strings(w, nw);
	free(n);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_RecoImpl_addToVocab(JNIEnv *env, jobject self, jstring name, jobjectArray words)
{
	vocab_words(env, self, name, words, 1);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_RecoImpl_removeFromVocab(JNIEnv *env, jobject self, jstring name, jobjectArray words)
{
	vocab_words(env, self, name, words, 0);
}

static void trace_words(JNIEnv *env, const char *what, jobjectArray words)
{
	int n, i;
	char **w = strings(env, words, &n), line[2048] = "";
	for (i = 0; i < n; i++)
		snprintf(line + strlen(line), sizeof line - strlen(line), " %s", w[i] ? w[i] : "null");
	trace("%s:%s", what, line);
	free_strings(w, n);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_RecoImpl_newContext(JNIEnv *env, jobject self, jobjectArray words)
{
	trace_words(env, "newContext", words);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_RecoImpl_train(JNIEnv *env, jobject self, jobjectArray words)
{
	trace_words(env, "train", words);
}

/* the alternatives the utterance gave for the words with these tags, one token each */
JNIEXPORT jobjectArray JNICALL Java_com_ibm_speech_recognition_RecoImpl_queryAlternates(JNIEnv *env, jobject self, jintArray tags)
{
	inst *in = get(env, self);
	jclass cls = (*env)->FindClass(env, "com/ibm/speech/recognition/IBMResultToken");
	jint *t;
	int n, i, count = 0;
	char *alts[256];
	jobjectArray a;
	if (!in)
		return NULL;
	n = (*env)->GetArrayLength(env, tags);
	t = (*env)->GetIntArrayElements(env, tags, NULL);
	pthread_mutex_lock(&in->m);
	for (i = 0; i < n; i++)
		if (t[i] > 0 && t[i] <= in->nsaid && in->said[t[i] - 1].alts) {
			char *copy = strdup(in->said[t[i] - 1].alts), *save, *alt;
			for (alt = strtok_r(copy, "|", &save); alt && count < 256; alt = strtok_r(NULL, "|", &save))
				alts[count++] = strdup(alt);
			free(copy);
		}
	pthread_mutex_unlock(&in->m);
	(*env)->ReleaseIntArrayElements(env, tags, t, JNI_ABORT);
	a = (*env)->NewObjectArray(env, count, cls, NULL);
	for (i = 0; i < count; i++) {
		(*env)->SetObjectArrayElement(env, a, i, new_token(env, alts[i], 0, 0, 0, 0));
		free(alts[i]);
	}
	trace("queryAlternates: %d", count);
	return a;
}

/* sounds the words with these tags, those heard while audio was saved */
JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_RecoImpl_playWords(JNIEnv *env, jobject self, jintArray tags)
{
	inst *in = get(env, self);
	jint *t;
	int n, i;
	char line[2048] = "";
	if (!in)
		return;
	n = (*env)->GetArrayLength(env, tags);
	t = (*env)->GetIntArrayElements(env, tags, NULL);
	pthread_mutex_lock(&in->m);
	for (i = 0; i < n; i++)
		if (t[i] > 0 && t[i] <= in->nsaid && in->said[t[i] - 1].saved)
			snprintf(line + strlen(line), sizeof line - strlen(line), "%s%s", *line ? " " : "",
				in->said[t[i] - 1].word);
	pthread_mutex_unlock(&in->m);
	(*env)->ReleaseIntArrayElements(env, tags, t, JNI_ABORT);
	if (*line)
		sound("ibmreco plays \"%s\"", line);
	else
		trace("playWords: no audio saved for those words");
}

/* ---------------------------------------------------------------- AudJava's natives: the trace */

static char aud_line[1024];
static size_t aud_len;

static void aud_flush(void)
{
	if (aud_len) {
		aud_line[aud_len] = 0;
		trace("AudJava: %s", aud_line);
		aud_len = 0;
	}
}

static void aud_put(char ch)
{
	if (ch == '\n' || aud_len == sizeof aud_line - 1)
		aud_flush();
	if (ch != '\n' && ch != '\r')
		aud_line[aud_len++] = ch;
}

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_AudJava_dbg(JNIEnv *env, jclass cls, jstring s)
{
	char *c = jstr(env, s);
	trace("AudJava: %s", c);
	free(c);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_AudJava_write___3BII(JNIEnv *env, jclass cls, jbyteArray buf, jint off, jint len)
{
	jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
	jint i;
	pthread_mutex_lock(&insts_lock);
	for (i = 0; i < len; i++)
		aud_put((char)b[off + i]);
	pthread_mutex_unlock(&insts_lock);
	(*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_AudJava_write__B(JNIEnv *env, jclass cls, jbyte b)
{
	pthread_mutex_lock(&insts_lock);
	aud_put((char)b);
	pthread_mutex_unlock(&insts_lock);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_AudJava_flush(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&insts_lock);
	aud_flush();
	pthread_mutex_unlock(&insts_lock);
}
