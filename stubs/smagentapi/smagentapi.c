/*
 * Stand-in for the SiteMinder C Agent API and the policy server behind it, in-process: the
 * policy comes from the file named by SM_POLICY (see policy.conf), sessions live in memory.
 */
#include "smagentapi.h"
#include <dlfcn.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_LINES 256
#define MAX_WORDS 9
#define MAX_SESSIONS 256
#define MAX_HANDLES 64

/* A policy line split into words, word[0] being its kind; missing words are "". */
typedef struct { char *text, *word[MAX_WORDS]; int handedOut; } PolicyLine;

/* A session that login opened, with the attributes that updateAttributes set. */
typedef struct
{
	int live, idleTimeout, maxTimeout, attrCount;
	long start, last;
	char id[SM_STR], spec[SM_STR], user[SM_STR], userDN[SM_STR];
	SmAttribute attrs[SM_MAX_ATTRS];
} Session;

static PolicyLine policy[MAX_LINES];
static int policyCount, handles[MAX_HANDLES], lastHandle, lastSession;
static Session sessions[MAX_SESSIONS];
static SmBuffer keys[SM_CACHE_FLUSH_ALL - SM_AFFILIATE_KEY_UPDATE];

/* Reads the policy file named by SM_POLICY; returns 0 when it can't be read. */
static int load(void)
{
	const char *path = getenv("SM_POLICY");
	FILE *f = path ? fopen(path, "r") : NULL;
	char line[4 * SM_STR], *w;
	int n;
	if (f == NULL)
		return 0;
	while (policyCount > 0)
		free(policy[--policyCount].text);
	while (policyCount < MAX_LINES && fgets(line, sizeof line, f))
	{
		PolicyLine *p = &policy[policyCount];
		p->text = strdup(line);
		p->handedOut = 0;
		for (n = 0, w = strtok(p->text, " \t\r\n"); n < MAX_WORDS; w = strtok(NULL, " \t\r\n"))
			p->word[n++] = w ? w : "";
		if (p->word[0][0] == '\0' || p->word[0][0] == '#')
			free(p->text);
		else
			policyCount++;
	}
	fclose(f);
	return 1;
}

/* Finds the policy line of that kind whose words 1 to 3 are those given (NULL matches any). */
static PolicyLine *find(const char *kind, const char *w1, const char *w2, const char *w3)
{
	int i;
	for (i = 0; i < policyCount; i++)
	{
		char **w = policy[i].word;
		if (!strcmp(w[0], kind) && (!w1 || !strcmp(w[1], w1)) && (!w2 || !strcmp(w[2], w2)) && (!w3 || !strcmp(w[3], w3)))
			return &policy[i];
	}
	return NULL;
}

/* Finds the slot that holds the handle (0: a free slot), or NULL. */
static int *slot(int handle)
{
	int i;
	for (i = 0; i < MAX_HANDLES; i++)
		if (handles[i] == handle)
			return &handles[i];
	return NULL;
}

/* Tells whether init gave the handle and unInit has not ended it. */
static int connected(int handle)
{
	return handle != 0 && slot(handle) != NULL;
}

/* Tells whether the session is open and within its idle and max timeouts. */
static int alive(const Session *s)
{
	long now = time(NULL);
	return s->live && now - s->last <= s->idleTimeout && now - s->start <= s->maxTimeout;
}

/* Finds the live session with the id and spec of def. */
static Session *findSession(const SmSessionDef *def)
{
	int i;
	for (i = 0; i < MAX_SESSIONS; i++)
		if (alive(&sessions[i]) && !strcmp(sessions[i].id, def->id) && !strcmp(sessions[i].spec, def->spec))
			return &sessions[i];
	return NULL;
}

/* Ends a session and drops its attributes. */
static void endSession(Session *s)
{
	s->live = 0;
	while (s->attrCount > 0)
	{
		s->attrCount--;
		free(s->attrs[s->attrCount].oid);
		free(s->attrs[s->attrCount].value.data);
	}
}

/* Adds an attribute that points at value to out, when there is room. */
static void put(SmAttributeList *out, int id, const char *oid, const void *value, int length)
{
	SmAttribute *a = &out->attrs[out->count];
	if (out->count == SM_MAX_ATTRS)
		return;
	out->count++;
	a->id = id;
	a->ttl = a->flags = 0;
	a->oid = (char *)oid;
	a->value.data = (unsigned char *)value;
	a->value.length = length;
}

/* Copies a session into the SessionDef that the caller gets back, and its user's DN into out. */
static void fillSession(const Session *s, SmSessionDef *def, SmAttributeList *out)
{
	def->reason = 0;
	def->idleTimeout = s->idleTimeout;
	def->maxTimeout = s->maxTimeout;
	def->currentServerTime = (int)time(NULL);
	def->sessionStartTime = (int)s->start;
	def->sessionLastTime = (int)s->last;
	snprintf(def->id, SM_STR, "%s", s->id);
	snprintf(def->spec, SM_STR, "%s", s->spec);
	put(out, SM_ATTR_USERDN, "", s->userDN, (int)strlen(s->userDN));
}

/* Appends a line to the policy's auditlog: SUCCESS, or FAILURE when it names none or can't be written. */
static int appendAudit(const char *format, ...)
{
	PolicyLine *log = find("auditlog", NULL, NULL, NULL);
	FILE *f = log ? fopen(log->word[1], "a") : NULL;
	va_list args;
	int written;
	if (f == NULL)
		return SM_FAILURE;
	va_start(args, format);
	written = vfprintf(f, format, args) >= 0;
	va_end(args);
	return fclose(f) == 0 && written ? SM_SUCCESS : SM_FAILURE;
}

/* Reads the host configuration file configValue (key=value lines) into init. */
int sm_getConfig(SmInitDef *init, const char *configName, const char *configValue)
{
	FILE *f = fopen(configValue, "r");
	char line[2 * SM_STR], *value;
	SmServerDef *s;
	if (f == NULL)
		return SM_FAILURE;
	while (fgets(line, sizeof line, f))
	{
		line[strcspn(line, "\r\n")] = '\0';
		if ((value = strchr(line, '=')) == NULL)
			continue;
		*value++ = '\0';
		s = &init->servers[init->serverCount];
		if (!strcmp(line, "hostname"))
			snprintf(init->hostName, SM_STR, "%s", value);
		else if (!strcmp(line, "sharedsecret"))
			snprintf(init->sharedSecret, SM_STR, "%s", value);
		else if (!strcmp(line, "failover"))
			init->failOver = !strcmp(value, "yes");
		else if (!strcmp(line, "policyserver") && init->serverCount < SM_MAX_SERVERS
			&& sscanf(value, "%511[^,],%d,%d,%d,%d,%d,%d,%d", s->serverIpAddress, &s->connectionMin, &s->connectionMax,
				&s->connectionStep, &s->timeout, &s->authorizationPort, &s->authenticationPort, &s->accountingPort) >= 1)
			init->serverCount++;
	}
	fclose(f);
	return init->serverCount > 0 ? SM_SUCCESS : SM_FAILURE;
}

/* Loads the policy and, when it knows init's host and shared secret, gives a new handle. */
int sm_init(const SmInitDef *init, int *handle)
{
	int *empty;
	if (!load() || init->serverCount == 0)
		return SM_NOCONNECTION;
	if (!find("host", init->hostName, init->sharedSecret, NULL) || (empty = slot(0)) == NULL)
		return SM_FAILURE;
	*handle = *empty = ++lastHandle;
	return SM_SUCCESS;
}

/* Fills realm with the realm whose resource prefix is the longest prefix of resource: YES; none: NO. */
int sm_isProtected(int handle, const char *resource, const SmResourceContextDef *rc, SmRealmDef *realm)
{
	PolicyLine *best = NULL;
	int i;
	if (!connected(handle))
		return SM_NOCONNECTION;
	for (i = 0; i < policyCount; i++)
	{
		char **w = policy[i].word;
		if (!strcmp(w[0], "realm") && w[8][0] && !strncmp(resource, w[8], strlen(w[8]))
			&& (best == NULL || strlen(w[8]) > strlen(best->word[8])))
			best = &policy[i];
	}
	if (best == NULL)
		return SM_NO;
	snprintf(realm->oid, SM_STR, "%s", best->word[1]);
	snprintf(realm->domOid, SM_STR, "%s", best->word[2]);
	snprintf(realm->name, SM_STR, "%s", best->word[3]);
	realm->credentials = atoi(best->word[4]);
	snprintf(realm->formLocation, SM_STR, "%s", strcmp(best->word[7], "-") ? best->word[7] : "");
	return SM_YES;
}

/* Opens a session for the user of the credentials in the realm named by realm->oid. */
int sm_login(int handle, const char *userDN, const SmResourceContextDef *rc, const SmRealmDef *realm,
	const SmUserCredentials *credentials, SmSessionDef *session, SmAttributeList *out)
{
	PolicyLine *user, *r = find("realm", realm->oid, NULL, NULL);
	Session *s = NULL;
	unsigned char token[16];
	int i;
	if (!connected(handle))
		return SM_NOCONNECTION;
	if (!credentials->name[0] && !credentials->certUserDN[0])
		return SM_CHALLENGE;
	user = credentials->name[0] ? find("user", credentials->name, credentials->password, NULL)
		: find("user", NULL, NULL, credentials->certUserDN);
	for (i = 0; i < MAX_SESSIONS && s == NULL; i++)
		if (!alive(&sessions[i]))
			s = &sessions[i];
	if (user == NULL || r == NULL || s == NULL || RAND_bytes(token, sizeof token) != 1)
		return SM_NO;
	endSession(s);
	s->live = 1;
	s->start = s->last = time(NULL);
	s->idleTimeout = atoi(r->word[5]);
	s->maxTimeout = atoi(r->word[6]);
	snprintf(s->id, SM_STR, "%d", ++lastSession);
	for (i = 0; i < (int)sizeof token; i++)
		sprintf(s->spec + 2 * i, "%02x", token[i]);
	snprintf(s->user, SM_STR, "%s", user->word[1]);
	snprintf(s->userDN, SM_STR, "%s", user->word[3]);
	fillSession(s, session, out);
	return SM_YES;
}

/* YES when the session is live and an allow line lets its user do rc->action in the realm. */
int sm_authorize(int handle, const char *userDN, const char *sessionToken, const SmResourceContextDef *rc,
	const SmRealmDef *realm, SmSessionDef *session, SmAttributeList *out)
{
	Session *s;
	if (!connected(handle))
		return SM_NOCONNECTION;
	if ((s = findSession(session)) == NULL || !find("allow", realm->oid, rc->action, s->user))
		return SM_NO;
	s->last = time(NULL);
	fillSession(s, session, out);
	return SM_YES;
}

/* Appends the audit line to the policy's auditlog. */
int sm_audit(int handle, const char *userDN, const char *action, const SmResourceContextDef *rc,
	const SmRealmDef *realm, const SmSessionDef *session)
{
	if (!connected(handle))
		return SM_NOCONNECTION;
	return appendAudit("%ld\t%s\t%s\t%s\t%s\t%s\t%s\n", (long)time(NULL), userDN, action, rc->agent, rc->resource,
		realm->oid, session->id);
}

/* Sets in's attributes on the live session, each replacing the one of the same id; out gets them all. */
int sm_updateAttributes(int handle, const char *userDN, const char *userSessionSpec, const SmResourceContextDef *rc,
	const SmRealmDef *realm, const SmSessionDef *session, const SmAttributeList *in, SmAttributeList *out)
{
	Session *s;
	SmAttribute *a;
	int i, j;
	if (!connected(handle))
		return SM_NOCONNECTION;
	if ((s = findSession(session)) == NULL)
		return SM_FAILURE;
	for (i = 0; i < in->count; i++)
	{
		for (j = 0; j < s->attrCount && s->attrs[j].id != in->attrs[i].id; j++)
			;
		if (j == SM_MAX_ATTRS)
			return SM_FAILURE;
		a = &s->attrs[j];
		if (j == s->attrCount)
			s->attrCount++;
		else
		{
			free(a->oid);
			free(a->value.data);
		}
		*a = in->attrs[i];
		a->oid = strdup(in->attrs[i].oid);
		a->value.data = malloc(a->value.length + 1);
		memcpy(a->value.data, in->attrs[i].value.data, a->value.length);
	}
	for (i = 0; i < s->attrCount; i++)
		out->attrs[out->count++] = s->attrs[i];
	return SM_SUCCESS;
}

/* Ends the live session. */
int sm_logout(int handle, const char *sessionToken, const SmSessionDef *session)
{
	Session *s;
	if (!connected(handle))
		return SM_NOCONNECTION;
	if ((s = findSession(session)) == NULL)
		return SM_FAILURE;
	endSession(s);
	return SM_SUCCESS;
}

/* Hands out the policy's commands not yet handed out, or appends agent information to the auditlog. */
int sm_doManagement(int handle, const SmManagementContextDef *mctx, SmAttributeList *out)
{
	int i;
	if (!connected(handle))
		return SM_NOCONNECTION;
	if (mctx->command == SM_MANAGEMENT_SET_AGENT_INFO)
		return appendAudit("%ld\t%s\n", (long)time(NULL), mctx->data);
	if (mctx->command != SM_MANAGEMENT_GET_AGENT_COMMANDS)
		return SM_FAILURE;
	for (i = 0; i < policyCount && out->count < SM_MAX_ATTRS; i++)
		if (!strcmp(policy[i].word[0], "command") && !policy[i].handedOut)
		{
			policy[i].handedOut = 1;
			put(out, atoi(policy[i].word[1]), "", policy[i].word[2], (int)strlen(policy[i].word[2]));
		}
	return SM_SUCCESS;
}

/* Keeps a key update, or flushes sessions and reloads the policy as the transaction type says. */
int sm_transact(int handle, int type, const SmBuffer *buffer)
{
	SmBuffer *key;
	int i;
	if (!connected(handle))
		return SM_NOCONNECTION;
	if (buffer->length > SM_MAX_TRANSACT_BUF || type < SM_AFFILIATE_KEY_UPDATE || type > SM_CACHE_FLUSH_THIS_REALM)
		return SM_FAILURE;
	if (type < SM_CACHE_FLUSH_ALL)
	{
		key = &keys[type - SM_AFFILIATE_KEY_UPDATE];
		free(key->data);
		key->data = malloc(buffer->length + 1);
		memcpy(key->data, buffer->data, key->length = buffer->length);
	}
	for (i = 0; i < MAX_SESSIONS; i++)
		if (type == SM_CACHE_FLUSH_ALL || type == SM_CACHE_FLUSH_ALL_USERS || (type == SM_CACHE_FLUSH_THIS_USER
			&& (int)strlen(sessions[i].userDN) == buffer->length && !memcmp(sessions[i].userDN, buffer->data, buffer->length)))
			endSession(&sessions[i]);
	if (type == SM_CACHE_FLUSH_ALL || type >= SM_CACHE_FLUSH_ALL_REALMS)
		return load() ? SM_SUCCESS : SM_FAILURE;
	return SM_SUCCESS;
}

/* Calls request->function of the library request->library on the request's parameter and data. */
int sm_tunnel(int handle, short service, const char *library, const char *function, const SmResourceContextDef *rc,
	const SmTunnelServiceRequest *request, SmAttributeList *out)
{
	static char status[SM_STR];
	static unsigned char data[SM_MAX_TUNNEL_BUF];
	SmBuffer output = { 0, data };
	SmTunnelService call;
	void *lib;
	int result;
	if (!connected(handle))
		return SM_NOCONNECTION;
	if (request->data.length > SM_MAX_TUNNEL_BUF)
		return SM_FAILURE;
	status[0] = '\0';
	lib = dlopen(request->library, RTLD_NOW);
	call = lib ? (SmTunnelService)dlsym(lib, request->function) : NULL;
	if (call == NULL)
		snprintf(status, SM_STR, "%s", dlerror());
	result = call ? call(request->parameter, &request->data, status, &output) : SM_FAILURE;
	if (lib)
		dlclose(lib);
	put(out, SM_ATTR_STATUS_MESSAGE, "", status, (int)strlen(status));
	if (call)
		put(out, SM_ATTR_SERVICE_DATA, "", data, output.length);
	return result;
}

/* Puts the SHA-1 of the certificate's bytes into hash. */
int sm_makeCertificateHash(int handle, const SmBuffer *cert, SmBuffer *hash)
{
	unsigned int length = 0;
	if (!connected(handle))
		return SM_NOCONNECTION;
	if (cert->length == 0 || !EVP_Digest(cert->data, cert->length, hash->data, &length, EVP_sha1(), NULL))
		return SM_FAILURE;
	hash->length = (int)length;
	return SM_SUCCESS;
}

/* Returns the largest buffer that transact takes. */
int sm_getMaxTransactBufSize(int handle)
{
	return connected(handle) ? SM_MAX_TRANSACT_BUF : SM_NOCONNECTION;
}

/* Returns the largest data that tunnel takes. */
int sm_getMaxTunnelBufSize(int handle)
{
	return connected(handle) ? SM_MAX_TUNNEL_BUF : SM_NOCONNECTION;
}

/* Ends the handle. */
int sm_unInit(int handle)
{
	if (!connected(handle))
		return SM_NOCONNECTION;
	*slot(handle) = 0;
	return SM_SUCCESS;
}
