/*
 * Stand-in for the native speech engine's grammar compiler (libvtbnfcjs.so), which cannot be
 * had: RecoImpl.compile(bnfPath, dir). It reads the BNF that IBMRuleGrammar.toBNF writes and,
 * for each start rule <<name>> = <name>., writes dir/<name>.fsg: that start rule and every
 * rule it reaches, in the same notation, for ibmreco's defineGrammar to load. A start rule
 * that reaches an undefined rule, or a rule that can reach itself before any word (left
 * recursion, which no finite-state grammar holds), gets no file. Its trace goes to the Java
 * side's RecoImpl.dbg.
 */
#include <jni.h>
#include "bnf.h"

static JNIEnv *trace_env;

static void trace(const char *fmt, ...)
{
	char buf[2048];
	va_list ap;
	jclass cls = (*trace_env)->FindClass(trace_env, "com/ibm/speech/recognition/RecoImpl");
	jmethodID m = (*trace_env)->GetStaticMethodID(trace_env, cls, "dbg", "(Ljava/lang/String;)V");
	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);
	(*trace_env)->CallStaticVoidMethod(trace_env, cls, m, (*trace_env)->NewStringUTF(trace_env, buf));
}

/* marks in seen the rules n reaches; 0 when one of them is not defined */
static int reach(bnf *g, bnode *n, char *seen)
{
	int i, ok = 1;
	if (n->kind == B_REF) {
		brule *r = bnf_find(g, n->text);
		if (!r) {
			trace("vtbnfcjs: undefined rule <%s>", n->text);
			return 0;
		}
		if (seen[r - g->rule])
			return 1;
		seen[r - g->rule] = 1;
		return reach(g, r->body, seen);
	}
	for (i = 0; i < n->nkid; i++)
		ok &= reach(g, n->kid[i], seen);
	return ok;
}

/* whether n can match no word at all */
static int nullable(bnf *g, bnode *n, char *busy)
{
	int i;
	brule *r;
	if (n->quant == '?' || n->quant == '*')
		return 1;
	switch (n->kind) {
	case B_EMPTY:
		return 1;
	case B_TOKEN:
		return 0;
	case B_REF:
		r = bnf_find(g, n->text);
		if (busy[r - g->rule])
			return 0;
		busy[r - g->rule] = 1;
		i = nullable(g, r->body, busy);
		busy[r - g->rule] = 0;
		return i;
	case B_SEQ:
		for (i = 0; i < n->nkid; i++)
			if (!nullable(g, n->kid[i], busy))
				return 0;
		return 1;
	default:
		for (i = 0; i < n->nkid; i++)
			if (nullable(g, n->kid[i], busy))
				return 1;
		return 0;
	}
}

/* whether n can start with a reference to the rule target */
static int leftmost(bnf *g, bnode *n, brule *target, char *seen, char *busy)
{
	int i;
	brule *r;
	switch (n->kind) {
	case B_REF:
		r = bnf_find(g, n->text);
		if (r == target)
			return 1;
		if (seen[r - g->rule])
			return 0;
		seen[r - g->rule] = 1;
		return leftmost(g, r->body, target, seen, busy);
	case B_SEQ:
		for (i = 0; i < n->nkid; i++) {
			if (leftmost(g, n->kid[i], target, seen, busy))
				return 1;
			if (!nullable(g, n->kid[i], busy))
				return 0;
		}
		return 0;
	case B_ALT:
		for (i = 0; i < n->nkid; i++)
			if (leftmost(g, n->kid[i], target, seen, busy))
				return 1;
		return 0;
	default:
		return 0;
	}
}

static void write_node(FILE *f, bnode *n)
{
	int i;
	switch (n->kind) {
	case B_TOKEN:
		fprintf(f, "\"%s\"", n->text);
		break;
	case B_EMPTY:
		fputs("\"\"", f);
		break;
	case B_REF:
		fprintf(f, "<%s>", n->text);
		break;
	default:
		fputs("(", f);
		for (i = 0; i < n->nkid; i++) {
			fputs(i == 0 ? " " : n->kind == B_ALT ? " | " : " ", f);
			write_node(f, n->kid[i]);
		}
		fputs(" )", f);
	}
	if (n->quant)
		fprintf(f, " %c", n->quant);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_recognition_RecoImpl_compile(JNIEnv *env, jobject self, jstring jbnf, jstring jdir)
{
	const char *path = (*env)->GetStringUTFChars(env, jbnf, NULL);
	const char *dir = (*env)->GetStringUTFChars(env, jdir, NULL);
	char *text = bnf_read_file(path), err[200];
	bnf *g = text ? bnf_parse(text, err, sizeof err) : NULL;
	int i, j;
	trace_env = env;
	if (!text)
		trace("vtbnfcjs: cannot read %s", path);
	else if (!g)
		trace("vtbnfcjs: %s: %s", path, err);
	for (i = 0; g && i < g->nstart; i++) {
		brule *start = bnf_find(g, g->start[i]);
		char *seen = calloc(g->nrule, 1), *busy = calloc(g->nrule, 1);
		char out[4096];
		int ok = start != NULL;
		FILE *f;
		if (ok) {
			seen[start - g->rule] = 1;
			ok = reach(g, start->body, seen);
		}
		for (j = 0; ok && j < g->nrule; j++) {
			char *left = calloc(g->nrule, 1);
			if (seen[j] && leftmost(g, g->rule[j].body, &g->rule[j], left, busy)) {
				trace("vtbnfcjs: <%s> is left recursive", g->rule[j].name);
				ok = 0;
			}
			free(left);
		}
		snprintf(out, sizeof out, "%s/%s.fsg", dir, g->start[i]);
		if (ok && (f = fopen(out, "w"))) {
			fprintf(f, "//%s, compiled from %s\n<<%s>> = <%s>.\n", g->start[i], path,
				g->start[i], g->start[i]);
			for (j = 0; j < g->nrule; j++)
				if (seen[j]) {
					fprintf(f, "<%s> = ", g->rule[j].name);
					write_node(f, g->rule[j].body);
					fputs(" .\n", f);
				}
			fclose(f);
			trace("vtbnfcjs: wrote %s", out);
		} else
			trace("vtbnfcjs: no FSG for <%s>", g->start[i]);
		free(seen);
		free(busy);
	}
	bnf_free(g);
	free(text);
	(*env)->ReleaseStringUTFChars(env, jbnf, path);
	(*env)->ReleaseStringUTFChars(env, jdir, dir);
}
