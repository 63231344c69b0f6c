/*
 * Stand-in for the native speech engine's grammar format: reads and writes the BNF that
 * IBMRuleGrammar.toBNF writes, which is also the notation of the compiled FSG files.
 *
 *   //comment
 *   <<start.rule>> = <start.rule>.
 *   <start.rule> = "word" ( "a" | "b" ) ? <other.rule> * "" .
 *
 * Included by vtbnfcjs.c (the compiler) and ibmreco.c (the recognizer).
 */
#ifndef STUB_BNF_H
#define STUB_BNF_H

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { B_TOKEN, B_EMPTY, B_REF, B_SEQ, B_ALT };

typedef struct bnode {
	int kind, quant;	/* quant: 0, '?', '*' or '+' */
	char *text;		/* the word, or the rule referred to */
	struct bnode **kid;
	int nkid;
} bnode;

typedef struct {
	char *name;
	bnode *body;
} brule;

typedef struct {
	brule *rule;
	int nrule;
	char **start;		/* the start rules: <<name>> = <name>. */
	int nstart;
} bnf;

typedef struct {
	const char *s;
	int line;
	char text[1024];
} blex;

enum { T_END, T_NAME, T_START, T_WORD, T_SYM, T_BAD };

/* the next token; names and words go to l->text, a symbol is returned as T_SYM + its char */
static int bnf_token(blex *l)
{
	const char *p;
	size_t n;
	for (;;) {
		while (*l->s == ' ' || *l->s == '\t' || *l->s == '\r' || *l->s == '\n')
			if (*l->s++ == '\n')
				l->line++;
		if (l->s[0] == '/' && l->s[1] == '/') {
			while (*l->s && *l->s != '\n')
				l->s++;
			continue;
		}
		break;
	}
	if (!*l->s)
		return T_END;
	if (l->s[0] == '<' && l->s[1] == '<') {
		p = strstr(l->s, ">>");
		if (!p || (n = p - l->s - 2) >= sizeof l->text)
			return T_BAD;
		memcpy(l->text, l->s + 2, n);
		l->text[n] = 0;
		l->s = p + 2;
		return T_START;
	}
	if (*l->s == '<' || *l->s == '"') {
		char close = *l->s == '<' ? '>' : '"';
		p = strchr(l->s + 1, close);
		if (!p || (n = p - l->s - 1) >= sizeof l->text || memchr(l->s, '\n', p - l->s))
			return T_BAD;
		memcpy(l->text, l->s + 1, n);
		l->text[n] = 0;
		l->s = p + 1;
		return close == '>' ? T_NAME : T_WORD;
	}
	if (strchr("=.()|?*+", *l->s))
		return T_SYM + *l->s++;
	return T_BAD;
}

static int bnf_peek(blex *l)
{
	blex copy = *l;
	return bnf_token(&copy);
}

static bnode *bnf_node(int kind, const char *text)
{
	bnode *n = calloc(1, sizeof *n);
	n->kind = kind;
	n->text = text ? strdup(text) : NULL;
	return n;
}

static void bnf_add(bnode *n, bnode *kid)
{
	n->kid = realloc(n->kid, (n->nkid + 1) * sizeof *n->kid);
	n->kid[n->nkid++] = kid;
}

static void bnf_free_node(bnode *n)
{
	int i;
	if (!n)
		return;
	for (i = 0; i < n->nkid; i++)
		bnf_free_node(n->kid[i]);
	free(n->kid);
	free(n->text);
	free(n);
}

static void bnf_free(bnf *g)
{
	int i;
	if (!g)
		return;
	for (i = 0; i < g->nrule; i++) {
		free(g->rule[i].name);
		bnf_free_node(g->rule[i].body);
	}
	for (i = 0; i < g->nstart; i++)
		free(g->start[i]);
	free(g->rule);
	free(g->start);
	free(g);
}

static bnode *bnf_alternatives(blex *l);

/* an item: a word, a rule or a group in parentheses, with its quantifier */
static bnode *bnf_item(blex *l)
{
	bnode *n;
	int t = bnf_token(l);
	if (t == T_WORD)
		n = bnf_node(l->text[0] ? B_TOKEN : B_EMPTY, l->text);
	else if (t == T_NAME)
		n = bnf_node(B_REF, l->text);
	else if (t == T_SYM + '(') {
		n = bnf_alternatives(l);
		if (!n)
			return NULL;
		if (bnf_token(l) != T_SYM + ')') {
			bnf_free_node(n);
			return NULL;
		}
	} else
		return NULL;
	t = bnf_peek(l);
	if (t == T_SYM + '?' || t == T_SYM + '*' || t == T_SYM + '+') {
		bnf_token(l);
		if (n->quant) {
			bnode *group = bnf_node(B_SEQ, NULL);
			bnf_add(group, n);
			n = group;
		}
		n->quant = t - T_SYM;
	}
	return n;
}

static bnode *bnf_sequence(blex *l)
{
	bnode *n = bnf_node(B_SEQ, NULL);
	for (;;) {
		int t = bnf_peek(l);
		bnode *item;
		if (t == T_SYM + '|' || t == T_SYM + ')' || t == T_SYM + '.')
			return n;
		if (!(item = bnf_item(l))) {
			bnf_free_node(n);
			return NULL;
		}
		bnf_add(n, item);
	}
}

static bnode *bnf_alternatives(blex *l)
{
	bnode *n = bnf_node(B_ALT, NULL);
	for (;;) {
		bnode *seq = bnf_sequence(l);
		if (!seq) {
			bnf_free_node(n);
			return NULL;
		}
		bnf_add(n, seq);
		if (bnf_peek(l) != T_SYM + '|')
			return n;
		bnf_token(l);
	}
}

static brule *bnf_find(bnf *g, const char *name)
{
	int i;
	for (i = 0; i < g->nrule; i++)
		if (!strcmp(g->rule[i].name, name))
			return &g->rule[i];
	return NULL;
}

/* reads a whole BNF text; NULL with a message in err when it is malformed */
static bnf *bnf_parse(const char *text, char *err, size_t errsize)
{
	bnf *g = calloc(1, sizeof *g);
	blex l;
	l.s = text;
	l.line = 1;
	for (;;) {
		int t = bnf_token(&l);
		char name[1024];
		if (t == T_END)
			return g;
		strcpy(name, l.text);
		if (t == T_START) {
			if (bnf_token(&l) != T_SYM + '=' || bnf_token(&l) != T_NAME
				|| strcmp(l.text, name) || bnf_token(&l) != T_SYM + '.')
				break;
			g->start = realloc(g->start, (g->nstart + 1) * sizeof *g->start);
			g->start[g->nstart++] = strdup(name);
		} else if (t == T_NAME) {
			bnode *body;
			if (bnf_token(&l) != T_SYM + '=' || !(body = bnf_alternatives(&l)))
				break;
			if (bnf_token(&l) != T_SYM + '.') {
				bnf_free_node(body);
				break;
			}
			g->rule = realloc(g->rule, (g->nrule + 1) * sizeof *g->rule);
			g->rule[g->nrule].name = strdup(name);
			g->rule[g->nrule++].body = body;
		} else
			break;
	}
	snprintf(err, errsize, "syntax error in line %d", l.line);
	bnf_free(g);
	return NULL;
}

static char *bnf_read_file(const char *path)
{
	FILE *f = fopen(path, "rb");
	char *buf;
	long n;
	if (!f)
		return NULL;
	fseek(f, 0, SEEK_END);
	n = ftell(f);
	fseek(f, 0, SEEK_SET);
	buf = malloc(n + 1);
	n = (long)fread(buf, 1, n, f);
	buf[n] = 0;
	fclose(f);
	return buf;
}

#endif
