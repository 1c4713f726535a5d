/*
 * Stand-in for the native Go engine libkataengine_eigen (can't be had here): the real library is a
 * neural-net Go engine. This plain C file implements the JNI methods of
 * com.brinotra.lumingo.engine.KataEngineEigen. It reads the SGF position file the app writes,
 * replays it (captures, suicide illegal, simple ko), scores the position with an area count plus a
 * simple stone influence, ranks the legal moves of the side to move by that score and answers in
 * the report format that report/ReportParser.kt reads. Winrate and lead are White's view. No
 * search runs: a session's visits grow with its running wall time (60/s per search thread).
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o libkataengine_eigen.so stubs/engine/kataengine_stub.c -lm
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define BS 19
#define NP (BS * BS)
#define PASS NP
#define MAXROWS 8
#define PVLEN 4
#define VISITS_PER_THREAD_S 60.0

static const char COLS[] = "ABCDEFGHJKLMNOPQRST";
static const int WEIGHT[5] = {16, 8, 4, 2, 1};

typedef struct { int pt, visits, npv, pv[PVLEN]; double key, lead, score, policy; } Row;

typedef struct {
    signed char b[NP];   /* 0 empty, 1 black, 2 white */
    int toMove, ko, oppPassed, moves;
    double komi;
    Row rows[MAXROWS];
    int nrows, children;
} Result;

static long evals; /* board evaluations of the current call ("nn rows") */

/* ---- board ---- */

static int nbrs(int p, int *out) {
    int x = p % BS, y = p / BS, n = 0;
    if (x > 0) out[n++] = p - 1;
    if (x < BS - 1) out[n++] = p + 1;
    if (y > 0) out[n++] = p - BS;
    if (y < BS - 1) out[n++] = p + BS;
    return n;
}

/* Collects the group at p into grp (returns its size); *libs gets its liberty count. */
static int group(const signed char *b, int p, int *grp, int *libs) {
    char seen[NP], lib[NP];
    int n = 1, i, k, nb[4];
    memset(seen, 0, sizeof seen);
    memset(lib, 0, sizeof lib);
    grp[0] = p;
    seen[p] = 1;
    *libs = 0;
    for (i = 0; i < n; i++) {
        int c = nbrs(grp[i], nb);
        for (k = 0; k < c; k++) {
            int q = nb[k];
            if (b[q] == 0) { if (!lib[q]) { lib[q] = 1; (*libs)++; } }
            else if (b[q] == b[p] && !seen[q]) { seen[q] = 1; grp[n++] = q; }
        }
    }
    return n;
}

/* Plays color at p. Returns 0 when occupied or suicide (board unchanged), else 1; *ko gets the
 * new simple-ko point or -1. */
static int play(signed char *b, int p, int color, int *ko) {
    int nb[4], grp[NP], c, k, i, libs, captured = 0, capPt = -1, size;
    if (b[p] != 0) return 0;
    b[p] = (signed char)color;
    c = nbrs(p, nb);
    for (k = 0; k < c; k++) {
        int q = nb[k];
        if (b[q] == 3 - color) {
            int n = group(b, q, grp, &libs);
            if (libs == 0) {
                for (i = 0; i < n; i++) b[grp[i]] = 0;
                captured += n;
                capPt = q;
            }
        }
    }
    size = group(b, p, grp, &libs);
    if (libs == 0) { b[p] = 0; return 0; }
    if (ko) *ko = (captured == 1 && size == 1 && libs == 1) ? capPt : -1;
    return 1;
}

static int ownEye(const signed char *b, int p, int color) {
    int nb[4], c = nbrs(p, nb), k;
    for (k = 0; k < c; k++) if (b[nb[k]] != color) return 0;
    return 1;
}

/* Black area minus White area: stones plus empty points under clear influence; a stone whose
 * point the other colour dominates counts as dead (for the other side). */
static int evaluate(const signed char *b) {
    int infl[NP], p, score = 0;
    memset(infl, 0, sizeof infl);
    for (p = 0; p < NP; p++) {
        int s, x, y, dx, dy;
        if (!b[p]) continue;
        s = b[p] == 1 ? 1 : -1;
        x = p % BS;
        y = p / BS;
        for (dy = -4; dy <= 4; dy++)
            for (dx = -4; dx <= 4; dx++) {
                int d = abs(dx) + abs(dy), qx = x + dx, qy = y + dy;
                if (d > 4 || qx < 0 || qy < 0 || qx >= BS || qy >= BS) continue;
                infl[qy * BS + qx] += s * WEIGHT[d];
            }
    }
    for (p = 0; p < NP; p++) {
        if (b[p]) {
            int s = b[p] == 1 ? 1 : -1;
            score += s * infl[p] < 0 ? -s : s;
        } else {
            score += infl[p] >= 3 ? 1 : infl[p] <= -3 ? -1 : 0;
        }
    }
    evals++;
    return score;
}

static int stoneCount(const signed char *b) {
    int p, n = 0;
    for (p = 0; p < NP; p++) n += b[p] != 0;
    return n;
}

/* Ranking key of every legal move of color (keys[PASS] for pass, -1e9 when illegal); after[] gets
 * the evaluation after each move. Returns the number of legal moves including pass. */
static int scan(const signed char *b, int color, int ko, int oppPassed, double komi,
                double *keys, int *after) {
    signed char t[NP];
    int p, legal = 1, now = evaluate(b), s = color == 1 ? 1 : -1;
    int opening = stoneCount(b) < 30;
    double leadNow = s * (now - komi);
    for (p = 0; p < NP; p++) {
        int x = p % BS, y = p / BS, e;
        keys[p] = -1e9;
        if (b[p] || p == ko || ownEye(b, p, color)) continue;
        memcpy(t, b, NP);
        if (!play(t, p, color, NULL)) continue;
        legal++;
        after[p] = evaluate(t);
        keys[p] = s * (after[p] - now);
        if (opening) {
            e = x < y ? x : y;
            if (BS - 1 - x < e) e = BS - 1 - x;
            if (BS - 1 - y < e) e = BS - 1 - y;
            keys[p] += e == 2 || e == 3 ? 2.0 : e == 0 ? -3.0 : e == 1 ? -1.5 : 0.0;
        }
    }
    /* Pass wins when no move gains half a point, or two points once the opponent passed and we lead. */
    keys[PASS] = oppPassed && leadNow > 0 ? 2.0 : 0.5;
    after[PASS] = now;
    return legal;
}

static int bestOf(const double *keys) {
    int p, best = PASS;
    for (p = 0; p < NP; p++) if (keys[p] > keys[best]) best = p;
    return best;
}

/* ---- SGF ---- */

static int sgfPoint(const char *v) {
    if (strlen(v) < 2 || v[0] < 'a' || v[0] > 's' || v[1] < 'a' || v[1] > 's') return PASS;
    return (v[1] - 'a') * BS + (v[0] - 'a');
}

/* A decimal number with a '.' point, whatever the process locale (strtod follows it). */
static double parseNumber(const char *v) {
    double sign = 1, n = 0, scale = 1;
    while (*v == ' ') v++;
    if (*v == '-' || *v == '+') sign = *v++ == '-' ? -1 : 1;
    for (; *v >= '0' && *v <= '9'; v++) n = n * 10 + (*v - '0');
    if (*v == '.')
        for (v++; *v >= '0' && *v <= '9'; v++) n += (*v - '0') * (scale /= 10);
    return sign * n;
}

/* Reads the main line of the SGF at path and replays up to `moves` move nodes into r.
 * Returns "" or an error text. */
static const char *loadPosition(const char *path, int moves, Result *r, char *err, size_t errLen) {
    FILE *f = fopen(path, "rb");
    char *text, ident[8], val[256];
    long len;
    int i = 0, played = 0, lastColor = 0, pl = 0, ko = -1, lastPass = 0;
    memset(r, 0, sizeof *r);
    r->komi = 7.5;
    r->ko = -1;
    if (!f) { snprintf(err, errLen, "FAILED: position not readable: %.1000s", path); return err; }
    fseek(f, 0, SEEK_END);
    len = ftell(f);
    fseek(f, 0, SEEK_SET);
    text = malloc((size_t)(len > 0 ? len : 0) + 1);
    if (!text || (len > 0 && fread(text, 1, (size_t)len, f) != (size_t)len)) {
        fclose(f);
        free(text);
        snprintf(err, errLen, "FAILED: position not readable: %.1000s", path);
        return err;
    }
    fclose(f);
    text[len > 0 ? len : 0] = 0;
    ident[0] = 0;
    while (text[i]) {
        char ch = text[i];
        if (ch == ')') break; /* end of the first variation = end of the main line */
        if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
            int n = 0;
            while ((text[i] >= 'A' && text[i] <= 'Z') || (text[i] >= 'a' && text[i] <= 'z')) {
                if (text[i] <= 'Z' && n < 7) ident[n++] = text[i];
                i++;
            }
            ident[n] = 0;
            continue;
        }
        if (ch == '[') {
            int n = 0;
            i++;
            while (text[i] && text[i] != ']') {
                if (text[i] == '\\' && text[i + 1]) i++;
                if (n < (int)sizeof val - 1) val[n++] = text[i];
                i++;
            }
            val[n] = 0;
            if (text[i]) i++;
            if (!strcmp(ident, "SZ") && atoi(val) != BS) {
                snprintf(err, errLen, "FAILED: only 19x19 boards, SZ %d", atoi(val));
                free(text);
                return err;
            } else if (!strcmp(ident, "KM")) {
                r->komi = parseNumber(val);
            } else if (!strcmp(ident, "PL")) {
                pl = val[0] == 'W' || val[0] == 'w' ? 2 : 1;
            } else if (!strcmp(ident, "AB") || !strcmp(ident, "AW") || !strcmp(ident, "AE")) {
                int p = sgfPoint(val);
                if (p != PASS) r->b[p] = (signed char)(ident[1] == 'B' ? 1 : ident[1] == 'W' ? 2 : 0);
            } else if ((!strcmp(ident, "B") || !strcmp(ident, "W")) && played < moves) {
                int color = ident[0] == 'B' ? 1 : 2, p = sgfPoint(val);
                played++;
                lastColor = color;
                lastPass = p == PASS;
                if (p == PASS) {
                    ko = -1;
                } else if (!play(r->b, p, color, &ko)) {
                    snprintf(err, errLen, "FAILED: illegal move %d in position: %c%d", played,
                             COLS[p % BS], BS - p / BS);
                    free(text);
                    return err;
                }
            }
            continue;
        }
        i++;
    }
    free(text);
    r->moves = played;
    r->toMove = lastColor ? 3 - lastColor : pl ? pl : 1;
    r->ko = ko;
    r->oppPassed = lastPass;
    return "";
}

/* ---- analysis ---- */

static int cmpRow(const void *a, const void *b) {
    const Row *x = a, *y = b;
    return x->key < y->key ? 1 : x->key > y->key ? -1 : x->pt - y->pt;
}

/* Ranks the moves of the side to move and builds the rows. The pv continues with each side's own
 * best-ranked answer. A static count swings by a move's worth with the side to move, so lead is
 * the mean of the counts after the move and after the answer, scoreMean the same at the pv's end. */
static void analyse(Result *r) {
    static double keys[NP + 1], replyKeys[NP + 1];
    static int after[NP + 1], replyAfter[NP + 1];
    Row all[NP + 1];
    int p, n = 0, i;
    double sum = 0, top;
    r->children = scan(r->b, r->toMove, r->ko, r->oppPassed, r->komi, keys, after);
    top = keys[bestOf(keys)];
    for (p = 0; p <= NP; p++) {
        if (keys[p] < -1e8) continue;
        sum += exp((keys[p] - top) / 2.0);
        memset(&all[n], 0, sizeof all[n]);
        all[n].pt = p;
        all[n].key = keys[p];
        n++;
    }
    qsort(all, (size_t)n, sizeof all[0], cmpRow);
    r->nrows = n < MAXROWS ? n : MAXROWS;
    for (i = 0; i < r->nrows; i++) {
        Row *row = &r->rows[i];
        signed char t[NP];
        int color = r->toMove, ko = -1, ev[PVLEN];
        *row = all[i];
        row->policy = exp((row->key - top) / 2.0) / sum;
        memcpy(t, r->b, NP);
        if (row->pt != PASS) play(t, row->pt, color, &ko);
        ev[0] = after[row->pt];
        row->pv[row->npv++] = row->pt;
        while (row->npv < PVLEN && !(row->npv >= 2 && row->pv[row->npv - 1] == PASS &&
                                     row->pv[row->npv - 2] == PASS)) {
            int reply;
            color = 3 - color;
            scan(t, color, ko, row->pv[row->npv - 1] == PASS, r->komi, replyKeys, replyAfter);
            reply = bestOf(replyKeys);
            ev[row->npv] = replyAfter[reply];
            row->pv[row->npv++] = reply;
            if (reply != PASS) play(t, reply, color, &ko); else ko = -1;
        }
        row->lead = r->komi - (row->npv > 1 ? (ev[0] + ev[1]) / 2.0 : ev[0]);
        row->score = r->komi - (row->npv > 1 ? (ev[row->npv - 1] + ev[row->npv - 2]) / 2.0 : ev[0]);
    }
}

/* Shares total visits among the rows: at least one each, the rest by a softmax of their keys
 * (wideRootNoise widens it). Rows left without visits are dropped. */
static double wideRootNoise = 0.0, playoutDoublingAdvantage = 0.0;

static void distribute(Result *r, long total) {
    double w[MAXROWS], sum = 0, temp = 1.5 + 20.0 * wideRootNoise;
    long rest, given = 0;
    int i, rows = r->nrows;
    if (total < rows) rows = (int)total;
    if (rows < 1) rows = 1;
    for (i = 0; i < rows; i++) { w[i] = exp((r->rows[i].key - r->rows[0].key) / temp); sum += w[i]; }
    rest = total - rows;
    if (rest < 0) rest = 0;
    for (i = 0; i < rows; i++) {
        r->rows[i].visits = 1 + (int)floor((double)rest * w[i] / sum);
        given += r->rows[i].visits;
    }
    r->rows[0].visits += (int)(total - given > 0 ? total - given : 0);
    for (i = rows; i < r->nrows; i++) r->rows[i].visits = 0;
}

/* ---- report text ---- */

typedef struct { char s[16384]; size_t n; } Buf;

static void put(Buf *o, const char *fmt, ...) {
    va_list ap;
    int k;
    if (o->n >= sizeof o->s - 1) return;
    va_start(ap, fmt);
    k = vsnprintf(o->s + o->n, sizeof o->s - o->n, fmt, ap);
    va_end(ap);
    if (k > 0) o->n += (size_t)k;
    if (o->n > sizeof o->s - 1) o->n = sizeof o->s - 1;
}

/* A number with `digits` decimals and a '.' point, whatever the process locale. */
static void num(Buf *o, double v, int digits) {
    long long scale = 1, r;
    int i;
    for (i = 0; i < digits; i++) scale *= 10;
    if (!(v == v)) v = 0;
    r = llround(fabs(v) * (double)scale);
    if (digits > 0)
        put(o, "%s%lld.%0*lld", v < 0 && r ? "-" : "", r / scale, digits, r % scale);
    else
        put(o, "%s%lld", v < 0 && r ? "-" : "", r);
}

static void point(Buf *o, int p) {
    if (p == PASS) put(o, "pass");
    else put(o, "%c%d", COLS[p % BS], BS - p / BS);
}

static void header(Buf *o, int searchThreads, int nnThreads) {
    put(o, "profile backend android-eigen, stand-in (area count with influence, no network), "
           "threads %d/%d\n", searchThreads, nnThreads);
    put(o, "params wideRootNoise ");
    num(o, wideRootNoise, 2);
    put(o, " playoutDoublingAdvantage ");
    num(o, playoutDoublingAdvantage, 2);
    put(o, "\n");
}

static void positionLine(Buf *o, const Result *r) {
    put(o, "position moves %d toMove %s komi ", r->moves, r->toMove == 1 ? "B" : "W");
    num(o, r->komi, 1);
    put(o, " ko ");
    if (r->ko >= 0) point(o, r->ko); else put(o, "none");
    put(o, "\n");
}

static void nnLine(Buf *o, long rows, double rate, double avg, double last, double window) {
    put(o, "nn %ld rows ", rows);
    num(o, rate, 1);
    put(o, " positions/s ");
    num(o, avg, 1);
    put(o, " avg ");
    num(o, last, 1);
    put(o, " last ");
    num(o, window, 3);
    put(o, "\n");
}

static void table(Buf *o, const Result *r) {
    int i, k;
    put(o, "move | visits | winLoss | scoreMean | lead | policy | pv\n");
    for (i = 0; i < r->nrows; i++) {
        const Row *row = &r->rows[i];
        int npv = row->visits >= 20 ? row->npv : row->npv < 2 ? row->npv : 2;
        if (row->visits <= 0) continue;
        point(o, row->pt);
        put(o, " | %d | ", row->visits);
        num(o, tanh(row->lead / 10.0), 4);
        put(o, " | ");
        num(o, row->score, 2);
        put(o, " | ");
        num(o, row->lead, 2);
        put(o, " | ");
        num(o, row->policy, 4);
        put(o, " | ");
        for (k = 0; k < npv; k++) {
            if (k) put(o, " ");
            point(o, row->pv[k]);
        }
        put(o, "\n");
    }
    put(o, "\n");
}

/* ---- JNI plumbing ---- */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (double)ts.tv_sec + ts.tv_nsec / 1e9;
}

static char *dupString(JNIEnv *env, jstring s) {
    const char *c;
    char *d;
    if (!s) return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return NULL;
    d = malloc(strlen(c) + 1);
    if (d) strcpy(d, c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static jstring answer(JNIEnv *env, Buf *o) {
    o->s[o->n] = 0;
    return (*env)->NewStringUTF(env, o->s);
}

/* Checks the model, loads and analyses the position. Returns 0 and writes the failure line into o. */
static int prepare(Buf *o, const char *model, const char *req, int moves, Result *r) {
    struct stat st;
    FILE *f;
    char err[1200];
    if (!model || stat(model, &st) != 0 || !S_ISREG(st.st_mode) || !(f = fopen(model, "rb"))) {
        put(o, "FAILED: model not readable: %.1000s\n", model ? model : "(null)");
        return 0;
    }
    fclose(f);
    if (!req) { put(o, "FAILED: position not readable: (null)\n"); return 0; }
    if (*loadPosition(req, moves, r, err, sizeof err)) { put(o, "%s\n", err); return 0; }
    analyse(r);
    return 1;
}

JNIEXPORT jstring JNICALL Java_com_brinotra_lumingo_engine_KataEngineEigen_nativeAnalyze(
        JNIEnv *env, jclass cls, jstring jmodel, jstring jreq, jint moves, jint visits,
        jint searchThreads, jint nnThreads) {
    static Result r;
    Buf *o = calloc(1, sizeof(Buf));
    char *model = dupString(env, jmodel), *req = dupString(env, jreq);
    double t0 = now(), secs;
    long total = visits > 0 ? visits : 1;
    jstring out;
    (void)cls;
    pthread_mutex_lock(&lock);
    evals = 0;
    header(o, searchThreads, nnThreads);
    if (prepare(o, model, req, moves, &r)) {
        distribute(&r, total);
        secs = now() - t0;
        if (secs < 0.001) secs = 0.001;
        positionLine(o, &r);
        put(o, "analyze %ld visits time ", total);
        num(o, secs, 3);
        put(o, " ");
        num(o, total / secs, 1);
        put(o, " visits/s %d children\n", r.children);
        nnLine(o, evals, evals / secs, evals / secs, evals / secs, secs);
        table(o, &r);
    }
    pthread_mutex_unlock(&lock);
    out = answer(env, o);
    free(o);
    free(model);
    free(req);
    return out;
}

/* The one search session: the position is analysed once at start; visits then grow with the
 * running wall time at a simulated rate per search thread. */
static struct {
    int active, paused;
    char *key, *model;
    Result r;
    double rate, runBefore, resumedAt, lastAt;
    long visits, lastVisits, baseVisits;
} S;

static double runSeconds(void) {
    return S.runBefore + (S.paused ? 0.0 : now() - S.resumedAt);
}

static void endSession(void) {
    free(S.key);
    free(S.model);
    memset(&S, 0, sizeof S);
}

/* Session report: advances the visit count (only while running), then session/nn lines and table. */
static void sessionReport(Buf *o, const char *state) {
    double run = runSeconds(), t = now(), window = t - S.lastAt, rate;
    long v = S.baseVisits + (long)(S.rate * run);
    if (v <= S.visits) v = S.paused ? S.visits : S.visits + 1;
    S.visits = v;
    rate = run >= 0.05 ? v / run : S.rate;
    positionLine(o, &S.r);
    put(o, "session ");
    num(o, run, 3);
    put(o, " %ld visits ", v);
    num(o, rate, 1);
    put(o, " visits/s %s\n", state);
    nnLine(o, v, rate, rate, window >= 0.05 ? (v - S.lastVisits) / window : 0.0, window);
    S.lastVisits = v;
    S.lastAt = t;
    distribute(&S.r, v);
    table(o, &S.r);
}

static jstring start(JNIEnv *env, jstring jmodel, jstring jreq, int moves, jstring jkey,
                     int searchThreads, int nnThreads, int refuseRunning) {
    Buf *o = calloc(1, sizeof(Buf));
    char *model = dupString(env, jmodel), *req = dupString(env, jreq), *key = dupString(env, jkey);
    jstring out;
    pthread_mutex_lock(&lock);
    header(o, searchThreads, nnThreads);
    if (S.active && refuseRunning && !S.paused) {
        put(o, "session already active\n");
    } else if (S.active && key && S.key && model && S.model && !strcmp(key, S.key) &&
               !strcmp(model, S.model)) {
        /* same position key: the paused search resumes where it stopped */
        if (S.paused) { S.paused = 0; S.resumedAt = now(); }
        sessionReport(o, "resumed");
    } else {
        static Result r;
        evals = 0;
        if (prepare(o, model, req, moves, &r)) {
            endSession();
            S.active = 1;
            S.r = r;
            S.key = key;
            S.model = model;
            key = model = NULL;
            S.rate = VISITS_PER_THREAD_S * (searchThreads > 0 ? searchThreads : 2);
            S.resumedAt = S.lastAt = now();
            S.baseVisits = r.nrows; /* the root's children are expanded once */
            sessionReport(o, "started");
        }
    }
    pthread_mutex_unlock(&lock);
    out = answer(env, o);
    free(o);
    free(model);
    free(req);
    free(key);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_brinotra_lumingo_engine_KataEngineEigen_nativeStartContinuous(
        JNIEnv *env, jclass cls, jstring jmodel, jstring jreq, jint moves, jint searchThreads,
        jint nnThreads) {
    (void)cls;
    return start(env, jmodel, jreq, moves, NULL, searchThreads, nnThreads, 1);
}

JNIEXPORT jstring JNICALL Java_com_brinotra_lumingo_engine_KataEngineEigen_nativeStartAnalysis(
        JNIEnv *env, jclass cls, jstring jmodel, jstring jreq, jint moves, jstring jkey,
        jint searchThreads, jint nnThreads) {
    (void)cls;
    return start(env, jmodel, jreq, moves, jkey, searchThreads, nnThreads, 0);
}

/* what: 0 snapshot, 1 pause, 2 stop */
static jstring sessionCall(JNIEnv *env, int what) {
    Buf *o = calloc(1, sizeof(Buf));
    jstring out;
    pthread_mutex_lock(&lock);
    if (!S.active) {
        put(o, "no session\n");
    } else if (what == 0) {
        sessionReport(o, S.paused ? "paused" : "running");
    } else if (what == 1) {
        if (!S.paused) { S.runBefore = runSeconds(); S.paused = 1; }
        sessionReport(o, "paused");
    } else {
        if (!S.paused) { S.runBefore = runSeconds(); S.paused = 1; }
        sessionReport(o, "stopped");
        endSession();
    }
    pthread_mutex_unlock(&lock);
    out = answer(env, o);
    free(o);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_brinotra_lumingo_engine_KataEngineEigen_nativeSnapshotContinuous(
        JNIEnv *env, jclass cls) {
    (void)cls;
    return sessionCall(env, 0);
}

JNIEXPORT jstring JNICALL Java_com_brinotra_lumingo_engine_KataEngineEigen_nativePauseAnalysis(
        JNIEnv *env, jclass cls) {
    (void)cls;
    return sessionCall(env, 1);
}

JNIEXPORT jstring JNICALL Java_com_brinotra_lumingo_engine_KataEngineEigen_nativeStopContinuous(
        JNIEnv *env, jclass cls) {
    (void)cls;
    return sessionCall(env, 2);
}

JNIEXPORT void JNICALL Java_com_brinotra_lumingo_engine_KataEngineEigen_nativeSetAnalysisParams(
        JNIEnv *env, jclass cls, jdouble noise, jdouble pda) {
    (void)env;
    (void)cls;
    pthread_mutex_lock(&lock);
    wideRootNoise = noise;
    playoutDoublingAdvantage = pda;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_brinotra_lumingo_engine_KataEngineEigen_nativeBackendIdentity(
        JNIEnv *env, jclass cls) {
    (void)cls;
    return (*env)->NewStringUTF(env, "android-eigen (stand-in)");
}
