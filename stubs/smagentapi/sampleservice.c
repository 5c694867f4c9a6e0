/*
 * Stand-in tunnel service for the SiteMinder stand-in (smagentapi.c): a sample library that
 * tunnel() loads, built as target/libsmsampleservice.so.
 */
#include "smagentapi.h"
#include <ctype.h>
#include <stdio.h>

/* Returns the data upper-cased, with a status message that names the parameter. */
int upperCase(const char *parameter, const SmBuffer *data, char *status, SmBuffer *output)
{
	int i;
	for (i = 0; i < data->length; i++)
		output->data[i] = (unsigned char)toupper(data->data[i]);
	output->length = data->length;
	snprintf(status, SM_STR, "upper-cased for %s", parameter);
	return SM_SUCCESS;
}
