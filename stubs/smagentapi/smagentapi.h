/*
 * Stand-in for the SiteMinder C Agent API and the policy server behind it: an in-process
 * replacement that reads its policy from the file named by SM_POLICY (see policy.conf).
 * Its only caller is src/main/c/smjavaagentapi.c; one function per native method of AgentAPI.
 */
#ifndef SMAGENTAPI_H
#define SMAGENTAPI_H

/* Return codes, as in AgentAPI. */
#define SM_SUCCESS 0
#define SM_YES 1
#define SM_NO 2
#define SM_CHALLENGE 3
#define SM_FAILURE -1
#define SM_NOCONNECTION -3

/* The largest buffers that transact and tunnel take. */
#define SM_MAX_TRANSACT_BUF 4096
#define SM_MAX_TUNNEL_BUF 65536

/* Sizes of the structs' strings, lists and hashes. */
#define SM_STR 512
#define SM_MAX_SERVERS 8
#define SM_MAX_ATTRS 32
#define SM_CERT_HASH_SIZE 20

/* Attribute ids, management commands and transaction types, as in the Java classes. */
#define SM_ATTR_STATUS_MESSAGE 158
#define SM_ATTR_SERVICE_DATA 164
#define SM_ATTR_USERDN 218
#define SM_MANAGEMENT_GET_AGENT_COMMANDS 1
#define SM_MANAGEMENT_SET_AGENT_INFO 3
#define SM_AFFILIATE_KEY_UPDATE 189
#define SM_CACHE_FLUSH_ALL 194
#define SM_CACHE_FLUSH_ALL_USERS 195
#define SM_CACHE_FLUSH_THIS_USER 196
#define SM_CACHE_FLUSH_ALL_REALMS 197
#define SM_CACHE_FLUSH_THIS_REALM 198

/* A byte buffer: BinaryBuffer.buff and the other byte arrays. */
typedef struct { int length; unsigned char *data; } SmBuffer;

/* An attribute; the stand-in's out lists point into its own memory, valid until the next call. */
typedef struct { int id, ttl, flags; char *oid; SmBuffer value; } SmAttribute;
typedef struct { int count; SmAttribute attrs[SM_MAX_ATTRS]; } SmAttributeList;

typedef struct
{
	char serverIpAddress[SM_STR];
	int connectionMin, connectionMax, connectionStep, timeout, authorizationPort, authenticationPort, accountingPort;
} SmServerDef;

typedef struct
{
	char hostName[SM_STR], sharedSecret[SM_STR];
	int failOver, serverCount;
	SmServerDef servers[SM_MAX_SERVERS];
} SmInitDef;

typedef struct { char agent[SM_STR], server[SM_STR], resource[SM_STR], action[SM_STR]; } SmResourceContextDef;
typedef struct { char name[SM_STR], domOid[SM_STR], oid[SM_STR]; int credentials; char formLocation[SM_STR]; } SmRealmDef;

typedef struct
{
	int reason, idleTimeout, maxTimeout, currentServerTime, sessionStartTime, sessionLastTime;
	char id[SM_STR], spec[SM_STR];
} SmSessionDef;

typedef struct
{
	int reason;
	char name[SM_STR], password[SM_STR], certUserDN[SM_STR], certIssuerDN[SM_STR];
	SmBuffer certBinary;
} SmUserCredentials;

typedef struct { int command; char data[SM_STR]; } SmManagementContextDef;
typedef struct { char library[SM_STR], function[SM_STR], parameter[SM_STR]; SmBuffer data; } SmTunnelServiceRequest;

/* A tunnel service function: writes a status message (SM_STR bytes at most) and its output
   (SM_MAX_TUNNEL_BUF bytes at most) and returns SM_SUCCESS or SM_FAILURE. */
typedef int (*SmTunnelService)(const char *parameter, const SmBuffer *data, char *status, SmBuffer *output);

int sm_getConfig(SmInitDef *init, const char *configName, const char *configValue);
int sm_init(const SmInitDef *init, int *handle);
int sm_isProtected(int handle, const char *resource, const SmResourceContextDef *rc, SmRealmDef *realm);
int sm_login(int handle, const char *userDN, const SmResourceContextDef *rc, const SmRealmDef *realm,
	const SmUserCredentials *credentials, SmSessionDef *session, SmAttributeList *out);
int sm_authorize(int handle, const char *userDN, const char *sessionToken, const SmResourceContextDef *rc,
	const SmRealmDef *realm, SmSessionDef *session, SmAttributeList *out);
int sm_audit(int handle, const char *userDN, const char *action, const SmResourceContextDef *rc,
	const SmRealmDef *realm, const SmSessionDef *session);
int sm_updateAttributes(int handle, const char *userDN, const char *userSessionSpec, const SmResourceContextDef *rc,
	const SmRealmDef *realm, const SmSessionDef *session, const SmAttributeList *in, SmAttributeList *out);
int sm_logout(int handle, const char *sessionToken, const SmSessionDef *session);
int sm_doManagement(int handle, const SmManagementContextDef *mctx, SmAttributeList *out);
int sm_transact(int handle, int type, const SmBuffer *buffer);
int sm_tunnel(int handle, short service, const char *library, const char *function, const SmResourceContextDef *rc,
	const SmTunnelServiceRequest *request, SmAttributeList *out);
/* hash->data holds SM_CERT_HASH_SIZE bytes. */
int sm_makeCertificateHash(int handle, const SmBuffer *cert, SmBuffer *hash);
int sm_getMaxTransactBufSize(int handle);
int sm_getMaxTunnelBufSize(int handle);
int sm_unInit(int handle);

#endif
