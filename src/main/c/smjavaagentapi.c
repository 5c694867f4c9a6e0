/*
 * smjavaagentapi: the native methods of talbevel.siteminder.javaagent.AgentAPI. Each turns the
 * Java objects into the C Agent API's structs (smagentapi.h), calls it, and writes the results back.
 */
#include <jni.h>
#include <stddef.h>
#include <stdlib.h>
#include <string.h>
#include "smagentapi.h"

#define J(name) JNIEXPORT jint JNICALL Java_talbevel_siteminder_javaagent_AgentAPI_javaagent_1api_1##name
#define STRING "Ljava/lang/String;"

/* A Java field and where it lives in the C struct: 'S' a String in a char[SM_STR], 'I' an int. */
typedef struct { const char *name; char type; size_t offset; } Field;
#define S(type, name) { #name, 'S', offsetof(type, name) }
#define I(type, name) { #name, 'I', offsetof(type, name) }

static const Field resourceFields[] = { S(SmResourceContextDef, agent), S(SmResourceContextDef, server),
	S(SmResourceContextDef, resource), S(SmResourceContextDef, action), { NULL, 0, 0 } };
static const Field realmFields[] = { S(SmRealmDef, name), S(SmRealmDef, domOid), S(SmRealmDef, oid),
	I(SmRealmDef, credentials), S(SmRealmDef, formLocation), { NULL, 0, 0 } };
static const Field sessionFields[] = { I(SmSessionDef, reason), I(SmSessionDef, idleTimeout), I(SmSessionDef, maxTimeout),
	I(SmSessionDef, currentServerTime), I(SmSessionDef, sessionStartTime), I(SmSessionDef, sessionLastTime),
	S(SmSessionDef, id), S(SmSessionDef, spec), { NULL, 0, 0 } };
static const Field credentialFields[] = { I(SmUserCredentials, reason), S(SmUserCredentials, name),
	S(SmUserCredentials, password), S(SmUserCredentials, certUserDN), S(SmUserCredentials, certIssuerDN), { NULL, 0, 0 } };
static const Field serverFields[] = { S(SmServerDef, serverIpAddress), I(SmServerDef, connectionMin),
	I(SmServerDef, connectionMax), I(SmServerDef, connectionStep), I(SmServerDef, timeout), I(SmServerDef, authorizationPort),
	I(SmServerDef, authenticationPort), I(SmServerDef, accountingPort), { NULL, 0, 0 } };
static const Field managementFields[] = { I(SmManagementContextDef, command), S(SmManagementContextDef, data), { NULL, 0, 0 } };
static const Field tunnelFields[] = { S(SmTunnelServiceRequest, library), S(SmTunnelServiceRequest, function),
	S(SmTunnelServiceRequest, parameter), { NULL, 0, 0 } };

static jfieldID handleField;
static jmethodID addAttributeMethod, addServerDefMethod;

/* Looks up AgentAPI's handle field and the methods that hand results back. */
JNIEXPORT void JNICALL Java_talbevel_siteminder_javaagent_AgentAPI_initialize(JNIEnv *env, jclass cls)
{
	handleField = (*env)->GetFieldID(env, cls, "handle", "I");
	addAttributeMethod = (*env)->GetMethodID(env, (*env)->FindClass(env, "talbevel/siteminder/javaagent/AttributeList"),
		"addAttribute", "(IIILjava/lang/String;[B)V");
	addServerDefMethod = (*env)->GetMethodID(env, (*env)->FindClass(env, "talbevel/siteminder/javaagent/InitDef"),
		"addServerDef", "(Ljava/lang/String;IIIIIII)V");
}

/* Returns the handle that init stored in the AgentAPI object. */
static int handle(JNIEnv *env, jobject self)
{
	return (*env)->GetIntField(env, self, handleField);
}

/* Looks up a field of o's class. */
static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *signature)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, signature);
}

/* Copies a Java string into buf (SM_STR bytes); null gives "". */
static void cstr(JNIEnv *env, jstring s, char *buf)
{
	const char *chars;
	buf[0] = '\0';
	if (s == NULL)
		return;
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	strncat(buf, chars, SM_STR - 1);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Copies o's String field into buf; a null o gives "". */
static void getString(JNIEnv *env, jobject o, const char *name, char *buf)
{
	jstring s = o ? (jstring)(*env)->GetObjectField(env, o, field(env, o, name, STRING)) : NULL;
	cstr(env, s, buf);
	(*env)->DeleteLocalRef(env, s);
}

/* Sets o's String field. */
static void setString(JNIEnv *env, jobject o, const char *name, const char *value)
{
	jstring s = (*env)->NewStringUTF(env, value);
	(*env)->SetObjectField(env, o, field(env, o, name, STRING), s);
	(*env)->DeleteLocalRef(env, s);
}

/* Copies o's byte[] field into a new buffer that the caller frees; a null o or array gives an empty one. */
static void getBytes(JNIEnv *env, jobject o, const char *name, SmBuffer *b)
{
	jbyteArray a = o ? (jbyteArray)(*env)->GetObjectField(env, o, field(env, o, name, "[B")) : NULL;
	b->length = a ? (*env)->GetArrayLength(env, a) : 0;
	b->data = malloc(b->length + 1);
	if (a)
		(*env)->GetByteArrayRegion(env, a, 0, b->length, (jbyte *)b->data);
}

/* Returns a new Java byte array holding the buffer. */
static jbyteArray newBytes(JNIEnv *env, const SmBuffer *b)
{
	jbyteArray a = (*env)->NewByteArray(env, b->length);
	(*env)->SetByteArrayRegion(env, a, 0, b->length, (const jbyte *)b->data);
	return a;
}

/* Copies o's fields into the struct s, zeroed first; a null o leaves it zeroed. */
static void readFields(JNIEnv *env, jobject o, const Field *f, void *s, size_t size)
{
	memset(s, 0, size);
	for (; o && f->name; f++)
		if (f->type == 'S')
			getString(env, o, f->name, (char *)s + f->offset);
		else
			*(int *)((char *)s + f->offset) = (*env)->GetIntField(env, o, field(env, o, f->name, "I"));
}

/* Copies the struct s into o's fields. */
static void writeFields(JNIEnv *env, jobject o, const Field *f, const void *s)
{
	for (; o && f->name; f++)
		if (f->type == 'S')
			setString(env, o, f->name, (const char *)s + f->offset);
		else
			(*env)->SetIntField(env, o, field(env, o, f->name, "I"), *(const int *)((const char *)s + f->offset));
}

/* Reads the ResourceContextDef, RealmDef and SessionDef that most calls take. */
static void readContext(JNIEnv *env, jobject resourceContext, jobject realmDef, jobject sessionDef, SmResourceContextDef *rc,
	SmRealmDef *realm, SmSessionDef *session)
{
	readFields(env, resourceContext, resourceFields, rc, sizeof *rc);
	readFields(env, realmDef, realmFields, realm, sizeof *realm);
	readFields(env, sessionDef, sessionFields, session, sizeof *session);
}

/* Reads an AttributeList into l; its oids and values are copies that freeAttributes releases. */
static void readAttributes(JNIEnv *env, jobject list, SmAttributeList *l)
{
	jclass cls = list ? (*env)->GetObjectClass(env, list) : NULL;
	int i, count = list ? (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, cls, "getAttributeCount", "()I")) : 0;
	char oid[SM_STR];
	l->count = 0;
	for (i = 0; i < count && i < SM_MAX_ATTRS; i++, l->count++)
	{
		SmAttribute *a = &l->attrs[i];
		jobject attribute = (*env)->CallObjectMethod(env, list, (*env)->GetMethodID(env, cls, "getAttributeAt",
			"(I)Ltalbevel/siteminder/javaagent/Attribute;"), i);
		a->id = (*env)->GetIntField(env, attribute, field(env, attribute, "id", "I"));
		a->ttl = (*env)->GetIntField(env, attribute, field(env, attribute, "ttl", "I"));
		a->flags = (*env)->GetIntField(env, attribute, field(env, attribute, "flags", "I"));
		getString(env, attribute, "oid", oid);
		a->oid = strdup(oid);
		getBytes(env, attribute, "value", &a->value);
		(*env)->DeleteLocalRef(env, attribute);
	}
}

/* Releases the copies that readAttributes made. */
static void freeAttributes(SmAttributeList *l)
{
	int i;
	for (i = 0; i < l->count; i++)
	{
		free(l->attrs[i].oid);
		free(l->attrs[i].value.data);
	}
}

/* Adds each attribute of l to the AttributeList list. */
static void writeAttributes(JNIEnv *env, jobject list, const SmAttributeList *l)
{
	int i;
	for (i = 0; list && i < l->count; i++)
	{
		const SmAttribute *a = &l->attrs[i];
		jstring oid = (*env)->NewStringUTF(env, a->oid);
		jbyteArray value = newBytes(env, &a->value);
		(*env)->CallVoidMethod(env, list, addAttributeMethod, a->id, a->ttl, a->flags, oid, value);
		(*env)->DeleteLocalRef(env, oid);
		(*env)->DeleteLocalRef(env, value);
	}
}

/* Audits the action of the user. */
J(audit)(JNIEnv *env, jobject self, jint h, jstring userDN, jstring action, jobject resourceContext, jobject realmDef,
	jobject sessionDef)
{
	char dn[SM_STR], act[SM_STR];
	SmResourceContextDef rc;
	SmRealmDef realm;
	SmSessionDef session;
	cstr(env, userDN, dn);
	cstr(env, action, act);
	readContext(env, resourceContext, realmDef, sessionDef, &rc, &realm, &session);
	return sm_audit(h, dn, act, &rc, &realm, &session);
}

/* Authorizes the session for the resource; fills the session and the attributes. */
J(authorize)(JNIEnv *env, jobject self, jstring userDN, jstring sessionToken, jobject resourceContext, jobject realmDef,
	jobject sessionDef, jobject attrs)
{
	char dn[SM_STR], token[SM_STR];
	SmResourceContextDef rc;
	SmRealmDef realm;
	SmSessionDef session;
	SmAttributeList out = { 0 };
	int result;
	cstr(env, userDN, dn);
	cstr(env, sessionToken, token);
	readContext(env, resourceContext, realmDef, sessionDef, &rc, &realm, &session);
	result = sm_authorize(handle(env, self), dn, token, &rc, &realm, &session, &out);
	if (result == SM_YES)
		writeFields(env, sessionDef, sessionFields, &session);
	writeAttributes(env, attrs, &out);
	return result;
}

/* Runs a management command; its results go into attrs. */
J(doManagement)(JNIEnv *env, jobject self, jobject mctx, jobject attrs)
{
	SmManagementContextDef context;
	SmAttributeList out = { 0 };
	int result;
	readFields(env, mctx, managementFields, &context, sizeof context);
	result = sm_doManagement(handle(env, self), &context, &out);
	writeAttributes(env, attrs, &out);
	return result;
}

/* Reads the host configuration file configValue into initInfo. */
J(getConfig)(JNIEnv *env, jobject self, jobject initInfo, jstring configName, jstring configValue)
{
	SmInitDef init = { { 0 } };
	char name[SM_STR], value[SM_STR];
	int i, result;
	cstr(env, configName, name);
	cstr(env, configValue, value);
	result = sm_getConfig(&init, name, value);
	if (result != SM_SUCCESS)
		return result;
	setString(env, initInfo, "m_hostName", init.hostName);
	setString(env, initInfo, "m_sharedSecret", init.sharedSecret);
	(*env)->SetBooleanField(env, initInfo, field(env, initInfo, "m_failOver", "Z"), (jboolean)init.failOver);
	for (i = 0; i < init.serverCount; i++)
	{
		SmServerDef *s = &init.servers[i];
		jstring address = (*env)->NewStringUTF(env, s->serverIpAddress);
		(*env)->CallVoidMethod(env, initInfo, addServerDefMethod, address, s->connectionMin, s->connectionMax,
			s->connectionStep, s->timeout, s->authorizationPort, s->authenticationPort, s->accountingPort);
		(*env)->DeleteLocalRef(env, address);
	}
	return result;
}

/* Returns the largest buffer that transact takes. */
J(getMaxTransactBufSize)(JNIEnv *env, jobject self)
{
	return sm_getMaxTransactBufSize(handle(env, self));
}

/* Returns the largest data that tunnel takes. */
J(getMaxTunnelBufSize)(JNIEnv *env, jobject self)
{
	return sm_getMaxTunnelBufSize(handle(env, self));
}

/* Connects with the host name, shared secret and servers of params; on SUCCESS stores the handle. */
J(init)(JNIEnv *env, jobject self, jobject params)
{
	SmInitDef init = { { 0 } };
	jclass cls = (*env)->GetObjectClass(env, params);
	int i, h = 0, result, count = (*env)->CallIntMethod(env, params, (*env)->GetMethodID(env, cls, "getServerCount", "()I"));
	getString(env, params, "m_hostName", init.hostName);
	getString(env, params, "m_sharedSecret", init.sharedSecret);
	init.failOver = (*env)->GetBooleanField(env, params, field(env, params, "m_failOver", "Z"));
	for (i = 0; i < count && i < SM_MAX_SERVERS; i++, init.serverCount++)
	{
		jobject server = (*env)->CallObjectMethod(env, params, (*env)->GetMethodID(env, cls, "getServerAt",
			"(I)Ltalbevel/siteminder/javaagent/ServerDef;"), i);
		readFields(env, server, serverFields, &init.servers[i], sizeof init.servers[i]);
		(*env)->DeleteLocalRef(env, server);
	}
	result = sm_init(&init, &h);
	if (result == SM_SUCCESS)
		(*env)->SetIntField(env, self, handleField, h);
	return result;
}

/* Asks whether the resource is protected; fills realmDef with the realm that protects it. */
J(isProtected)(JNIEnv *env, jobject self, jstring resource, jobject resourceContext, jobject realmDef)
{
	char res[SM_STR];
	SmResourceContextDef rc;
	SmRealmDef realm;
	int result;
	cstr(env, resource, res);
	readFields(env, resourceContext, resourceFields, &rc, sizeof rc);
	readFields(env, realmDef, realmFields, &realm, sizeof realm);
	result = sm_isProtected(handle(env, self), res, &rc, &realm);
	if (result == SM_YES)
		writeFields(env, realmDef, realmFields, &realm);
	return result;
}

/* Logs the user in with the credentials; fills the session and the attributes. */
J(login)(JNIEnv *env, jobject self, jstring userDN, jobject resourceContext, jobject realmDef, jobject credentials,
	jobject sessionDef, jobject attributes)
{
	char dn[SM_STR];
	SmResourceContextDef rc;
	SmRealmDef realm;
	SmUserCredentials cred;
	SmSessionDef session;
	SmAttributeList out = { 0 };
	int result;
	cstr(env, userDN, dn);
	readContext(env, resourceContext, realmDef, sessionDef, &rc, &realm, &session);
	readFields(env, credentials, credentialFields, &cred, sizeof cred);
	getBytes(env, credentials, "certBinary", &cred.certBinary);
	result = sm_login(handle(env, self), dn, &rc, &realm, &cred, &session, &out);
	free(cred.certBinary.data);
	if (result == SM_YES)
		writeFields(env, sessionDef, sessionFields, &session);
	writeAttributes(env, attributes, &out);
	return result;
}

/* Ends the session. */
J(logout)(JNIEnv *env, jobject self, jint h, jstring sessionToken, jobject sessionDef)
{
	char token[SM_STR];
	SmSessionDef session;
	cstr(env, sessionToken, token);
	readFields(env, sessionDef, sessionFields, &session, sizeof session);
	return sm_logout(h, token, &session);
}

/* Sets hash.buff to the SHA-1 of key.buff. */
J(makeCertificateHash)(JNIEnv *env, jobject self, jobject key, jobject hash)
{
	unsigned char digest[SM_CERT_HASH_SIZE];
	SmBuffer cert, out = { 0, digest };
	int result;
	getBytes(env, key, "buff", &cert);
	result = sm_makeCertificateHash(handle(env, self), &cert, &out);
	free(cert.data);
	if (result == SM_SUCCESS)
		(*env)->SetObjectField(env, hash, field(env, hash, "buff", "[B"), newBytes(env, &out));
	return result;
}

/* Runs the transaction of the given type on the request buffer. */
J(transact)(JNIEnv *env, jobject self, jint type, jobject requestBuf)
{
	SmBuffer buffer;
	int result;
	getBytes(env, requestBuf, "buff", &buffer);
	result = sm_transact(handle(env, self), type, &buffer);
	free(buffer.data);
	return result;
}

/* Calls the tunnel service that the request names; its results go into attrs. */
J(tunnel)(JNIEnv *env, jobject self, jint h, jshort service, jstring library, jstring function, jobject resource,
	jobject request, jobject attrs)
{
	char lib[SM_STR], fn[SM_STR];
	SmResourceContextDef rc;
	SmTunnelServiceRequest req;
	SmAttributeList out = { 0 };
	int result;
	cstr(env, library, lib);
	cstr(env, function, fn);
	readFields(env, resource, resourceFields, &rc, sizeof rc);
	readFields(env, request, tunnelFields, &req, sizeof req);
	getBytes(env, request, "data", &req.data);
	result = sm_tunnel(h, service, lib, fn, &rc, &req, &out);
	free(req.data.data);
	writeAttributes(env, attrs, &out);
	return result;
}

/* Ends the handle. */
J(unInit)(JNIEnv *env, jobject self)
{
	return sm_unInit(handle(env, self));
}

/* Sets the in attributes on the session; all of its attributes go into outAttr. */
J(updateAttributes)(JNIEnv *env, jobject self, jint h, jstring userDN, jstring userSessionSpec, jobject resourceContext,
	jobject realmDef, jobject sessionDef, jobject inAttr, jobject outAttr)
{
	char dn[SM_STR], spec[SM_STR];
	SmResourceContextDef rc;
	SmRealmDef realm;
	SmSessionDef session;
	SmAttributeList in, out = { 0 };
	int result;
	cstr(env, userDN, dn);
	cstr(env, userSessionSpec, spec);
	readContext(env, resourceContext, realmDef, sessionDef, &rc, &realm, &session);
	readAttributes(env, inAttr, &in);
	result = sm_updateAttributes(h, dn, spec, &rc, &realm, &session, &in, &out);
	writeAttributes(env, outAttr, &out);
	freeAttributes(&in);
	return result;
}
